/*
 * Fetches the list of managed apps for a device token from a device-management server and turns
 * each JSON entry into a ManagedApp. getManagedApps sends the request to the base URL stored in
 * shared preferences, then hands each array element to parseApp. parseApp fills defaults and lets
 * parseExtInfo or parseBlobInfo override them, with loadImage downloading icons along the way. An
 * entry that fails to parse is logged and skipped, but a failed request or an unreadable top-level
 * response is thrown to the caller. Because loadImage opens URL connections, these calls must run
 * off Android's main thread.
 */
package com.tormetia.android.kiosk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tormetia.android.kiosk.ApplicationContext;
import com.tormetia.android.kiosk.R;
import com.tormetia.android.kiosk.models.ManagedApp;
import com.tormetia.appregistration.http.HttpRequest;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDMUtils {

    public static final String ACTION_QUERY_APPS = "query_app_list";
    public static final String ACTION_QUERY_MANAGED_APPS = "query_managed_app_list";

    private final String ACTION_GET_APPS = ".WhiteListApk";

    private final String ENDPOINT_DEVICE_API = "/deviceapi/managedevice";
    private final String ENDPOINT_DOWNLOAD = "/download?blobkey=";
    private final String TAG = "MDMService";

    private final String VALUE_MANAGED_APK = "ManagedAPK";
    private final String VALUE_ID = "id";
    private final String VALUE_ARTWORK = "artworkUrl60";
    private final String VALUE_BLOB_INFO = "blobInfo";
    private final String VALUE_BLOB_KEY = "blobKey";
    private final String VALUE_TOKEN_ID = "tokenid";
    private final String VALUE_IS_SYSTEM_APP = "isSystemApp";
    private final String VALUE_DEFAULT_VERSION = "N/A";
    private final String VALUE_VERSION = "version";
    private final String VALUE_BUNDLE = "bundle-version";
    private final String VALUE_TRACK_NAME = "trackName";
    private final String VALUE_NICK_NAME = "nickname";
    private final String VALUE_EXT_INFO = "extendedInfo";
    private final String VALUE_FILE_NAME = "fileName";
    private final String VALUE_PLIST = "plist";
    private final String VALUE_DICT = "dict";
    private final String VALUE_KEY = "key";
    private final String VALUE_STRING = "string";
    private final String VALUE_TITLE = "title";
    private final String VALUE_RESULTS = "results";
    private final String VALUE_ENT_ICON = "enterpriseIconURL";

    private static final String MANAGEMENT_FLAGS = "ManagementFlags";

    public static MDMUtils getMDMUtils() {
        return new MDMUtils();
    }

    /**
     * Rejects a null or empty token before any network work, so the caller gets
     * MissingTokenException rather than a server error.
     */
    public ArrayList<ManagedApp> getManagedApps(String tokenId, Context context) throws Exception {

        if (tokenId == null || tokenId.length() <= 0) {
            throw new MissingTokenException();
        }

        ArrayList<ManagedApp> apps = new ArrayList<ManagedApp>();

        HashMap<String, String> params = new HashMap<String, String>();

        params.put(VALUE_TOKEN_ID, tokenId);
        params.put(VALUE_ID, ACTION_GET_APPS);

        String response = HttpRequest.sendRequest(getBaseUrl(context) +
            ENDPOINT_DEVICE_API, "GET", null, params, null);

        // The response must be an object with a "ManagedAPK" array; if it is not, the
        // JSONException propagates and no apps are returned.
        JSONArray jsonApps = new JSONObject(response).getJSONArray(VALUE_MANAGED_APK);

        //loop each app
        for(int i = 0; i < jsonApps.length(); i++) {
            // The try is per element, so one malformed entry drops only that app, and the rest of
            // the list is still returned.
            try {
                JSONObject app = jsonApps.getJSONObject(i);

                ManagedApp mApp = parseApp(app, context);

                if(mApp != null) {
                    apps.add(mApp);
                }

            } catch (Exception ex) {
                //parse error
                MyLog.e(TAG, "Error parsing managed app", ex);
            }
        }
        return apps;
    }

    /**
     * Reads "baseurl" from a private preferences file named after the package plus "mokimanage";
     * it defaults to empty when unset. The same value prefixes both the API request and the blob
     * download URLs.
     */
    private String getBaseUrl(Context context) {
        SharedPreferences pref =
            context.getSharedPreferences(context.getPackageName() + "mokimanage", Context.MODE_PRIVATE);
        return pref.getString("baseurl", "");
    }

    /**
     * Order matters here: defaults are set first, then the extended or blob info overrides them,
     * and the nickname is applied last so it always wins as the name. If both "extendedInfo" and
     * "blobInfo" are present, only "extendedInfo" is used.
     */
    public ManagedApp parseApp(JSONObject json, Context context) throws Exception {

        ManagedApp app = new ManagedApp();

        //image
        String imageUrl = json.optString(VALUE_ENT_ICON);
        // optString gives an empty string when the key is absent, which makes loadImage fall back
        // to the bundled default icon.
        app.setImage(loadImage(imageUrl));

        //version
        app.setVersion(VALUE_DEFAULT_VERSION);

        //file name
        app.setFileName(json.optString(VALUE_FILE_NAME));

        //is system app
        app.setIsSystemApp(json.optBoolean(VALUE_IS_SYSTEM_APP, false));

        //remove on unenroll
        app.setRemoveOnUnEnroll(
            (json.optInt(MANAGEMENT_FLAGS, 0x0) & 0x01) > 0x00);

        //name, version, package name & blob url
        if(json.has(VALUE_EXT_INFO)) {

            // When results exist, this can replace the icon just loaded, so two images may be
            // fetched for one app.
            parseExtInfo(app, json);

        } else if(json.has(VALUE_BLOB_INFO)) {

            // Here the name becomes the blob's file name unless a nickname follows.
            parseBlobInfo(app, json, context);
        }

        //nick name
        String nickName = json.optString(VALUE_NICK_NAME);
        if(nickName.length() > 0) {
            app.setName(nickName);
        }
        return app;
    }

    /**
     * "extendedInfo" holds JSON as a string, so it is parsed a second time. The first entry of
     * "results" supplies the version, name and artwork; otherwise the plist dict is used. Missing
     * fields come back from optString as empty strings, which replace the "N/A" default.
     */
    private void parseExtInfo(ManagedApp app, JSONObject json) throws Exception {

        String ext = json.optString(VALUE_EXT_INFO);

        //strip out line breaks
        JSONObject extInfo = new JSONObject(ext.replace("\n", ""));

        JSONArray results = extInfo.optJSONArray(VALUE_RESULTS);
        if(results != null && results.length() > 0) {

            //get first
            JSONObject result = results.getJSONObject(0);

            //version
            app.setVersion(result.optString(VALUE_VERSION));

            //app name
            app.setName(result.optString(VALUE_TRACK_NAME));

            //app icon
            app.setImage(loadImage(result.optString(VALUE_ARTWORK)));

        } else {

            //plist -> dict holds parallel "key" and "string" arrays
            JSONObject plist = extInfo.optJSONObject(VALUE_PLIST);

            if(plist != null) {

                JSONObject dict = plist.optJSONObject(VALUE_DICT);

                if(dict != null) {

                    JSONArray keys = dict.optJSONArray(VALUE_KEY);
                    JSONArray values = dict.optJSONArray(VALUE_STRING);

                    // Each index pairs a key with the string at the same position. For example,
                    // keys ["title","bundle-version"] with strings ["Mail","2.1"] set the name to
                    // Mail and the version to 2.1, and any other keys are ignored.
                    for(int i = 0; i < keys.length(); i++) {

                        String key = keys.getString(i);

                        if(key.equals(VALUE_BUNDLE)) {

                            app.setVersion(values.getString(i));

                        } else if(key.equals(VALUE_TITLE)) {

                            app.setName(values.getString(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * "blobInfo" is also a JSON string. Its blobKey is appended to the base URL and the download
     * endpoint to form the URL the app is fetched from.
     */
    private void parseBlobInfo(ManagedApp app, JSONObject json, Context context) throws Exception {

        String blob = json.optString(VALUE_BLOB_INFO);

        JSONObject blobInfo = new JSONObject(blob);

        app.setBlobUrl(getBaseUrl(context) + ENDPOINT_DOWNLOAD +
                blobInfo.optString(VALUE_BLOB_KEY));

        app.setFileName(blobInfo.optString(VALUE_FILE_NAME));

        app.setPackageName(blobInfo.optString("package"));

        String name = app.getFileName();

        app.setName(name);
    }

    /**
     * An empty URL yields the default_app_icon resource. Any other URL is downloaded and decoded
     * into a bitmap, and a bad URL or a network failure throws to parseApp's caller.
     */
    private Drawable loadImage(String imageUrl) throws Exception {

        Drawable drawable;

        if(imageUrl.equals("")) {

            drawable = ApplicationContext.getContext().
                getResources().getDrawable(R.drawable.default_app_icon);
        } else {

            URL url = new URL(imageUrl);
            InputStream istm = url.openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(istm);
            istm.close();
            drawable = new BitmapDrawable(bmp);
        }

        return drawable;
    }

    /**
     * Thrown when no tokenId is present
     */
    public class MissingTokenException extends Exception {
        public MissingTokenException() {
            super("Error retrieving app list no app token");
        }
    }
}
