/*
 * Deletes the file at a path and returns false when File.delete fails.
 */
package com.obrobex.videoView;

import java.io.File;

public class FileUtils {

	/**
	 * 删除文件
	 */
	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}
}
