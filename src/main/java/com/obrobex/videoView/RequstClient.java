/*
 * Requests one ad from the ad server, fills the caller's AdResValue from the reply, and downloads
 * or pings URLs, all through one shared OkHttp client. post builds its JSON body with postData,
 * which nests the device, adunit, geo and user_info holders inside a postValue, signs it with
 * EncoderByMd5 and serializes it with Gson. The first ad in the reply is then copied field by
 * field into the AdResValue. get, downLoadVideo and post all use the same static client, whose
 * interceptor sets a fixed User-Agent. Each call uses execute(), so it blocks the calling thread
 * until the exchange ends.
 */
package com.obrobex.videoView;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequstClient {
    /**
     * Media type sent with the JSON body that postData produces.
     */
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Package-private and static, so one connection pool and interceptor serve every request made
     * through it. Only the connect timeout is set; read and write timeouts keep OkHttp's defaults.
     */
    static OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Linux; U; Android 7.1.1; zh-CN; GWSDK Build/SDK101) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36"))
            .build();

    /**
     * Application interceptor that replaces any User-Agent the request already carries with the
     * value given at construction.
     */
    public static class UserAgentInterceptor implements Interceptor {

        private final String userAgentHeaderValue;

        public UserAgentInterceptor(String userAgentHeaderValue) {
            this.userAgentHeaderValue = userAgentHeaderValue;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // removeHeader must come before addHeader. addHeader alone would keep an earlier
            // User-Agent and send two values.
            Request requestWithUserAgent = originalRequest.newBuilder()
                    .removeHeader("User-Agent")
                    .addHeader("User-Agent", userAgentHeaderValue)
                    .build();
            return chain.proceed(requestWithUserAgent);

        }
    }

    /**
     * Fires a blocking GET and ignores the reply; closing the response releases the connection. An
     * IOException is only printed, so the caller cannot tell whether the request went through.
     */
    public static void get(String url){
        Request request = new Request.Builder().url(url).build();
        try {
            mClient.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams the body of a successful response into file in 2 KB chunks and returns true. The
     * FileOutputStream truncates any existing file. A non-2xx status returns false without
     * touching file. An IOException deletes the partly written file and returns false.
     */
    public static boolean downLoadVideo(String videoUrl, File file) {
        Request request = new Request.Builder().url(videoUrl).build();
        // try-with-resources closes the response, and with it the body stream, on every path,
        // including the early return.
        try (Response response = mClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                InputStream is = response.body().byteStream();
                byte[] buf = new byte[2048];
                int len;
                FileOutputStream fos = new FileOutputStream(file);
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                fos.flush();
                is.close();
                fos.close();
                return true;
            }
        }catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
            return false;
    }

    /**
     * Returns Parameter.OK after filling adResValue, otherwise Parameter.ERROR. style is sent as
     * its decimal string, e.g. 3 becomes "3". The fields are written one by one, so if the JSON
     * fails midway, the fields set before the failure keep their new values.
     */
    public static int post(AdResValue adResValue, int style,String space_id, String appid, String category, String location, String sex,String year_birth, String tagName, String wight){

        String mStyle= String.valueOf(style);
        // location is stored on adResValue first and then read back for the body, so the object
        // and the request carry the same value.
        adResValue.setLocation(location);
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
                mStyle,
                space_id,
                adResValue.getLocation(),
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
        RequestBody body = RequestBody.create(JSON, postData);
        Request request = new Request.Builder()
                .url(Config.url)
                .post(body)
                .build();

            try (Response response = mClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    System.out.println("responseBody===" + responseBody);
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // optString yields an empty string when "ads" is absent, and that leads to
                    // ERROR. Otherwise the array's text is parsed again as a JSONArray.
                    String data = jsonObject.optString("ads");
                    if (!TextUtils.isEmpty(data)) {
                        JSONArray dataArray = new JSONArray(data);
                        // Only the first ad is used. An empty array makes getJSONObject(0) throw a
                        // JSONException, which ends as ERROR.
                        JSONObject jsonAds = dataArray.getJSONObject(0);
                            adResValue.setMainTitle(jsonAds.optString("mainTitle"));
                            adResValue.setSubTitle(jsonAds.optString("subTitle"));
                            // Monitor fields are JSON arrays read back as text, and only their
                            // first URL is kept. A missing field gives an empty string, which new
                            // JSONArray rejects, so the whole call returns ERROR.
                            JSONArray showMonitorUrlArray = new JSONArray(jsonAds.optString("showMonitorUrl"));
                            adResValue.setShowMonitorUrl(showMonitorUrlArray.get(0).toString());
                            adResValue.setLinkUrl(jsonAds.optString("linkUrl"));
                            JSONArray clickMonitorUrlArray = new JSONArray(jsonAds.optString("clickMonitorUrl"));
                            adResValue.setClickMonitorUrl(clickMonitorUrlArray.get(0).toString());
                            adResValue.setVideoUrl(jsonAds.optString("videoUrl"));
                            String creative_id = jsonAds.optString("creative_id");
                            adResValue.setCreative_id(creative_id);
                            // The file name is the upper-case MD5 hex of creative_id alone, since
                            // the other three inputs are empty strings.
                            adResValue.setFileName(EncoderByMd5(creative_id,"","",""));
                            //视频播放监控
                            JSONArray videoMonitorArray = new JSONArray(jsonAds.optString("videoMonitorUrl"));
                            ArrayList<AdMonitorValue> adMonitorValues = new ArrayList<>();
                            AdMonitorValue adMonitorValue = null;
                        // Each entry needs an int "type" and a string "url". getInt and getString
                        // throw on a missing key, which turns the whole call into ERROR.
                        for (int i = 0; i < videoMonitorArray.length(); i++) {
                                adMonitorValue = new AdMonitorValue(videoMonitorArray.getJSONObject(i).getInt("type"),videoMonitorArray.getJSONObject(i).getString("url"));
                                adMonitorValues.add(adMonitorValue);
                            }
                            adResValue.setAdMonitorValues(adMonitorValues);
                            adResValue.setBackground_image(jsonAds.optString("background_image"));
                            adResValue.setValid_time(jsonAds.optString("valid_time"));
                            adResValue.setStyle(jsonAds.optString("style"));
                            adResValue.setResource_url(jsonAds.optString("resource_url"));
                            // optInt gives 0 when videoDuration is missing or not numeric.
                            adResValue.setVideoDuration(jsonAds.optInt("videoDuration"));
                            adResValue.setBid(jsonAds.optString("bid"));
                            adResValue.setSpace_id(jsonAds.optString("space_id"));
                            return Parameter.OK;
                        }else {
                            return Parameter.ERROR;
                        }
                }else {
                    return Parameter.ERROR;
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                return Parameter.ERROR;
            }
        }


    /**
     * Builds the request JSON with exactly one space_info and one tag. auth_signature is the MD5
     * of id, app, ip and refresh_time joined without separators.
     */
    protected static String postData(String id, boolean is_test, String os, String imei, String imei_enc, String mac, String mac_enc, String udid, String udid_enc, String network_status, String style, String space_id, String location, String app, String platform, String category, String refresh_time, String ip, Double latitude, Double longitude, String sex, String year_birth, String tagName, String wight, String channel, String version) {
        device device = new device(os, imei,imei_enc,mac,mac_enc,udid,udid_enc,network_status);

        ArrayList<space_info> space_infos = new ArrayList<>();
        space_info space_info = new space_info(style, space_id, location);
        space_infos.add(space_info);

        adunit adunit = new adunit(space_infos, app, platform, category, refresh_time);
        geo geo = new geo(ip,latitude,longitude);
        ArrayList<tag> tags = new ArrayList<>();
        tag tag = new tag(tagName, wight);
        tags.add(tag);
        user_info user_info = new user_info(sex, year_birth, tags);
        String auth_signature = EncoderByMd5(id, app, ip, refresh_time);
        return new Gson().toJson(new postValue(id, is_test, device,adunit, geo, user_info, auth_signature, channel, version));
    }

    /**
     * Top-level request object. Gson takes the JSON keys from the field names of this class and
     * the nested holders, so renaming a field changes what the server receives. Gson's default
     * settings leave null fields out.
     */
    static class postValue {
        String id;
        boolean is_test;
        device device;
        adunit adunit;
        geo geo;
        user_info user_info;
        String auth_signature;
        String channel;
        String version;

        public postValue(String id, boolean is_test, device device, adunit adunit, geo geo, user_info user_info, String auth_signature, String channel, String version) {
            this.id = id;
            this.is_test = is_test;
            this.device = device;
            this.adunit = adunit;
            this.geo = geo;
            this.user_info = user_info;
            this.auth_signature = auth_signature;
            this.channel = channel;
            this.version = version;
        }
    }


    /**
     * The four strings are joined with no separator, so ("ab","c") and ("a","bc") hash the same,
     * and a null argument becomes the text "null". getBytes uses the platform default charset. If
     * hashing throws, the empty string is returned.
     */
    protected static String EncoderByMd5(String id,String app,String ip,String refresh_time) {
        String message = "" + id + app + ip + refresh_time;
        String md5str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] input = message.getBytes();
            byte[] buff = md.digest(input);
            md5str = bytesToHex(buff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5str;
    }

    @SuppressLint("DefaultLocale")
    public static String bytesToHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Java bytes are signed. Adding 256 maps -128..-1 to 128..255, e.g. -16 becomes 240,
            // which prints as "f0".
            int digital = bytes[i];
            if (digital < 0) {
                digital += 256;
            }
            // Pads values below 16 to two digits, e.g. 10 gives "0a". Every byte thus adds two
            // characters, so a 16-byte MD5 yields 32.
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        // Upper-cases the hex, e.g. "0a" becomes "0A".
        return md5str.toString().toUpperCase();
    }

    /**
     * JSON holder for the device identifiers and the network status.
     */
    static class device {
        String os;
        String imei;
        String imei_enc;
        String mac;
        String mac_enc;
        String udid;
        String udid_enc;
        String network_status;

        public device(String os, String imei, String imei_enc, String mac, String mac_enc, String udid, String udid_enc, String network_status) {
            this.os = os;
            this.imei = imei;
            this.imei_enc = imei_enc;
            this.mac = mac;
            this.mac_enc = mac_enc;
            this.udid = udid;
            this.udid_enc = udid_enc;
            this.network_status = network_status;
        }
    }

    /**
     * JSON holder for the ad slot request. space_info is a list, although post sends a single
     * entry.
     */
    static class adunit {
        ArrayList<space_info> space_info;
        String app;
        String platform;
        String category;
        String refresh_time;

        public adunit(ArrayList<space_info> space_info, String app, String platform, String category, String refresh_time){
            this.space_info = space_info;
            this.app = app;
            this.platform = platform;
            this.category = category;
            this.refresh_time = refresh_time;
        }
    }

    static class space_info {
        String  style;
        String space_id;
        String location;

        public space_info(String style, String space_id, String location) {
            this.style = style;
            this.space_id = space_id;
            this.location = location;
        }
        /**
         * Overload for an int style. It stores the decimal string, so both constructors produce
         * the same JSON type.
         */
        public space_info(int style, String space_id, String location) {
            this.style = String.valueOf(style);
            this.space_id = space_id;
            this.location = location;
        }
    }

    /**
     * The coordinates are boxed Doubles, so a null latitude or longitude is left out of the JSON
     * rather than sent as 0.
     */
    static class geo {
        String ip;
        Double latitude;
        Double longitude;

        public geo(String ip, Double latitude, Double longitude) {
            this.ip = ip;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * JSON holder for the user's sex, year_birth and tag list.
     */
    static class user_info {
        String sex;
        String year_birth;
        ArrayList<tag> tag;

        public user_info(String sex, String year_birth, ArrayList<tag> tag) {
            this.sex = sex;
            this.year_birth = year_birth;
            this.tag = tag;
        }
    }

    static class tag {
        String tagName;
        String wight;

        public tag(String tagName, String wight) {
            this.tagName = tagName;
            this.wight = wight;
        }
    }


}
