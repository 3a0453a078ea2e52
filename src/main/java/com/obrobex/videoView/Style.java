/*
 * Holds int constants that distinguish two video display styles.
 */
package com.obrobex.videoView;

public class Style {
    public final static int PEACOCK = 30;//视频孔雀屏样式(固定样式)
    public final static int INFORMATION_FLOW = 40;//视频信息流
}
