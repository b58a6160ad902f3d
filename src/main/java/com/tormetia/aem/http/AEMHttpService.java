package com.tormetia.aem.http;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tormetia.aem.data.model.Command;
import com.tormetia.aem.data.model.Log;
import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.utils.LoggingService;
import com.tormetia.appregistration.AppRegistration;
import com.tormetia.appregistration.http.HttpClientFactory;
import com.tormetia.asm.MokiASM;
import com.tormetia.manage.api.MokiManage;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * AEM's calls to the management server: heartbeats, status, tags, meta-data, remote commands and
 * the storage uploads of logs and screenshots. Server requests go through AppRegistration, so
 * they use its base URL ("baseurl" in the "<package>mokimanage" preferences), with the tenant
 * handle and device id as the query parameters "tenant" and "UDID".
 */
public class AEMHttpService {
    private static final String TAG = "AEMHttpService";
    private static final String ENDPOINT_HEARTBEAT = "/apps/heartbeat";
    private static final String ENDPOINT_STATUS = "/apps/status";
    private static final String ENDPOINT_TAGS = "/apps/tags";
    private static final String ENDPOINT_METADATA = "/apps/metadata";

    // Only @Expose fields are written, so a Log goes out as {"DeviceStatus":{...}}
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static void runHeartBeatWithStatus(String status, String tenantHandle, String deviceId,
                                              Context context, Log log) throws Exception {
        HashMap<String, String> params = deviceParams(tenantHandle, deviceId);
        params.put("status", status);
        send(ENDPOINT_HEARTBEAT, "PUT", params, gson.toJson(log), context);
    }

    public static void putStatus(Log log, String tenantHandle, String deviceId, Context context) throws Exception {
        send(ENDPOINT_STATUS, "PUT", deviceParams(tenantHandle, deviceId), gson.toJson(log), context);
    }

    public static void addTags(JSONArray tags, String tenantHandle, String deviceId, Context context) throws Exception {
        send(ENDPOINT_TAGS, "PUT", deviceParams(tenantHandle, deviceId), tags.toString(), context);
    }

    public static void putMetaData(String metaData, String tenantHandle, String deviceId, Context context) throws Exception {
        send(ENDPOINT_METADATA, "PUT", deviceParams(tenantHandle, deviceId), metaData, context);
    }

    public static void handleCommand(Command command, String tenantHandle, String deviceId,
                                     Context context, Log log) throws Exception {
        String name = command.getCommand();
        android.util.Log.i(TAG, "command " + name + " " + command.getCommandUUID());
        if (Command.SYNC_LOGS.equals(name)) {
            LoggingService.storeLog(context);
        } else if (Command.PULL_STATS.equals(name)) {
            // The server pulls the stored logs; the device keeps them
            LoggingService.storeLogAndDelete(context, false);
        } else if (Command.PULL.equals(name)) {
            MokiASM.sharedInstance("", context).pullSettings();
        } else if (Command.PUSH.equals(name)) {
            MokiASM.sharedInstance("", context).pushSettings(null);
        } else if (Command.PUSH_STATS.equals(name) || Command.PUSH_LOCATION.equals(name)) {
            putStatus(log, tenantHandle, deviceId, context);
        } else if (Command.PUSH_SCREENSHOT.equals(name)) {
            // Received by the screen in front, which takes and uploads the screenshot
            Intent intent = new Intent(MokiManage.SCREEN_SHOT_INTENT);
            intent.addCategory(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            // "error" and unknown commands leave nothing to do but report them
            android.util.Log.e(TAG, "command not carried out: " + name + " " + command.getCommandUUID());
        }
    }

    public static ServiceResponse requestGoogleCloudStorageUrls(String tenantHandle, String deviceId,
                                                                String[] fileNames, String endpoint,
                                                                Context context) throws Exception {
        String body = gson.toJson(Collections.singletonMap("fileNames", fileNames));
        String response = send(endpoint, "POST", deviceParams(tenantHandle, deviceId), body, context);
        return gson.fromJson(response, ServiceResponse.class);
    }

    public static boolean uploadLogToGoogleCloudStorage(List<Log> logs, String url, String auth) {
        return uploadToGoogleCloudStorage(url, auth, gson.toJson(logs).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * PUTs the bytes to the upload URL with the given auth value; true when the storage took them.
     */
    public static boolean uploadToGoogleCloudStorage(String url, String auth, byte[] data) {
        try {
            HttpPut put = new HttpPut(url);
            put.setHeader("Authorization", auth);
            put.setEntity(new ByteArrayEntity(data));
            HttpResponse response = HttpClientFactory.getThreadSafeClient().execute(put);
            EntityUtils.consume(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            return status >= 200 && status < 300;
        } catch (Exception e) {
            android.util.Log.e(TAG, "upload failed: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Tells the server whether the upload of fileName COMPLETED or FAILED; true when it took the
     * report.
     */
    public static boolean reportUploadStatusFor(String tenantHandle, String deviceId, String status,
                                                String fileName, String endpoint, Context context) {
        HashMap<String, String> report = new HashMap<String, String>();
        report.put("fileName", fileName);
        report.put("status", status);
        try {
            send(endpoint, "POST", deviceParams(tenantHandle, deviceId), gson.toJson(report), context);
            return true;
        } catch (Exception e) {
            android.util.Log.e(TAG, "upload status not reported: " + e.getMessage(), e);
            return false;
        }
    }

    public static HashMap<String, String> deviceParams(String tenantHandle, String deviceId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("tenant", tenantHandle);
        params.put("UDID", deviceId);
        return params;
    }

    /**
     * Sends JSON to the management server; tenant and device go in params (deviceParams).
     */
    public static String send(String endpoint, String method, HashMap<String, String> params,
                               String json, Context context) throws Exception {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The key the app stored is passed in case this is the first use of AppRegistration
        String apiKey = context.getSharedPreferences(context.getPackageName() + "mokimanage",
                Context.MODE_PRIVATE).getString("apiKey", "");
        return AppRegistration.sharedInstance(apiKey, context)
                .sendMessage(endpoint, method, params, headers, json);
    }
}
