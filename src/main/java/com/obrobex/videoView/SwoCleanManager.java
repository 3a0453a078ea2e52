/*
 * Deletes downloaded ad files: clearAll removes everything, and clearCache removes only the files
 * the ad server no longer lists. clearAll deletes three download directories recursively.
 * clearCache first asks the server for the ads of the given slots and turns each creative_id into
 * an expected file name. It then deletes every file in the slot's directory whose name is not one
 * of those names plus Config.FILE_FORMAT. The list lives in the fileNames field of the single
 * shared instance and is reset at the start of each clearCache call.
 */
package com.obrobex.videoView;

import android.os.Environment;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwoCleanManager {
    /**
     * Names the server still lists after the last clearCache. Null means the list could not be
     * obtained, and then nothing is deleted.
     */
    private ArrayList<String> fileNames ;
    private static SwoCleanManager cleanManager = new SwoCleanManager();

    private SwoCleanManager() {

    }

    public static SwoCleanManager getInstance() {

        return cleanManager;
    }
    /**
     * 清除本应用所有的数据
     *
     */
    public void clearAll() {

        // The first directory sits under external storage. The other two are used as the paths
        // Config gives.
        File appDir = new File(Environment.getExternalStorageDirectory(), Config.DOWNLOAD_DIRECTORY_NAME);
        deleteDirWihtFile(appDir);
        deleteDirWihtFile(new File(Config.DOWNLOAD_DIRECTORY_NAME_PEACOCK));
        deleteDirWihtFile(new File(Config.DOWNLOAD_DIRECTORY_NAME_INFORMATIONFLOW));
    }

    // 递归删除文件夹
    public void deleteDirWihtFile(File dir) {
        // Returns without doing anything for null, missing or non-directory input.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error, and the directory is then left as it is.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWihtFile(file); // 递规的方式删除文件夹
        }
        // delete succeeds only on an empty directory, so any file that failed to delete keeps this
        // directory in place.
        dir.delete();// 删除目录本身
    }


    /**
     * Makes a blocking network call on the calling thread before anything is deleted. The first
     * slot's style picks the directory: PEACOCK uses the PEACOCK directory, anything else the
     * information-flow one. An empty space_infos throws IndexOutOfBoundsException.
     */
    public void clearCache(ArrayList<SwoRequstClient.space_info> space_infos,String appid,String category, String sex,String year_birth, String tagName, String wight) {
        fileNames = null;
        String postData = postData(
                SwoAdVideo.getUUID(),
                Config.IS_TEST,
                Config.ANDROID,
                SwoAdVideo.imei,
                SwoAdVideo.imei_enc,
                SwoAdVideo.mac,
                SwoAdVideo.mac_enc,
                SwoAdVideo.udid,
                SwoAdVideo.udid_enc,
                SwoAdVideo.network_status,
                space_infos,
                appid,
                Config.ANDROID,
                category,
                SwoAdVideo.getTime(),
                SwoAdVideo.ip,
                SwoAdVideo.latitude,
                SwoAdVideo.longitude,
                sex,
                year_birth,
                tagName,
                wight,
                Config.CHANNEL,
                Config.VERSION
        );
        RequestBody body = RequestBody.create(SwoRequstClient.JSON, postData);
        Request request = new Request.Builder()
                .url(Config.url)
                .post(body)
                .build();

        try (Response response = SwoRequstClient.mClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseBody = response.body().string();
                System.out.println("responseBody===" + responseBody);
                JSONObject jsonObject = new JSONObject(responseBody);
                String data = jsonObject.optString("ads");
                // An absent "ads" or a failed response leaves fileNames null, so no file is
                // removed. An empty array gives an empty list, and then every file in the
                // directory is removed.
                if (!TextUtils.isEmpty(data)) {
                    JSONArray dataArray = new JSONArray(data);
                    fileNames = new ArrayList<>();
                    for(int i=0 ;i<dataArray.length();i++){
                        JSONObject jsonAds = dataArray.getJSONObject(i);
                        // Each ad's creative_id becomes the name its file is expected under, via
                        // SwoRequstClient.EncoderByMd5 with empty extra inputs.
                        String fileName = SwoRequstClient.EncoderByMd5(jsonAds.optString("creative_id"),"","");
                        fileNames.add(fileName);
                    }
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            fileNames = null;
        }
        File appDir;
        if(space_infos.get(0).style.equals(String.valueOf(Style.PEACOCK))){

            appDir = new File(Config.DOWNLOAD_DIRECTORY_NAME_PEACOCK);
        }else {
            appDir = new File(Config.DOWNLOAD_DIRECTORY_NAME_INFORMATIONFLOW);
        }
        // mkdir creates only the last level. If the parent is missing, list returns null and the
        // method ends.
        if (!appDir.exists()) appDir.mkdir();
        String[] targets = appDir.list();
        if(targets == null || fileNames == null) return;
        for (int i = 0; i < targets.length; i++) {
            boolean isEffective = false;
            for (int j = 0; j < fileNames.size(); j++) {
                // A file is kept only on an exact name match with a listed name plus
                // Config.FILE_FORMAT. Any other entry, subdirectory names included, is passed to
                // FileUtils.deleteFile.
                if(targets[i].equals(fileNames.get(j)+ Config.FILE_FORMAT)){
                    isEffective = true;
                    break;
                }
            }
            if(!isEffective){
                FileUtils.deleteFile(appDir.getAbsolutePath() + File.separator + targets[i]);
            }
        }
    }

    /**
     * Same request shape as a single-slot body, but it carries the caller's whole space_infos
     * list, so one request can cover several slots. The signature is computed from id, app and
     * refresh_time.
     */
    protected static String postData(String id, boolean is_test, String os, String imei, String imei_enc, String mac, String mac_enc, String udid, String udid_enc, String network_status, ArrayList<SwoRequstClient.space_info> space_infos, String app, String platform, String category, String refresh_time, String ip, Double latitude, Double longitude, String sex, String year_birth, String tagName, String wight, String channel, String version) {
        SwoRequstClient.device device = new SwoRequstClient.device(os, imei,imei_enc,mac,mac_enc,udid,udid_enc,network_status);
        SwoRequstClient.adunit adunit = new SwoRequstClient.adunit(space_infos, app, platform, category, refresh_time);
        SwoRequstClient.geo geo = new SwoRequstClient.geo(ip,latitude,longitude);
        ArrayList<SwoRequstClient.tag> tags = new ArrayList<>();
        SwoRequstClient.tag tag = new SwoRequstClient.tag(tagName, wight);
        tags.add(tag);
        SwoRequstClient.user_info user_info = new SwoRequstClient.user_info(sex, year_birth, tags);
        String auth_signature = SwoRequstClient.EncoderByMd5(id, app, refresh_time);
        return new Gson().toJson(new SwoRequstClient.postValue(id, is_test, device,adunit, geo, user_info, auth_signature, channel, version));
    }

}
