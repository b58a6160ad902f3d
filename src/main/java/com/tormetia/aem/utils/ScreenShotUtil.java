/*
 * Captures the window's decor view into a PNG at a fixed external-storage path and uploads it in
 * the background. takeScreenShot deletes the previous file, writes the new one, then posts the
 * shared UploadRunnable on a static Handler. The runnable re-posts itself every 5 seconds until
 * the file exists, then starts an AsyncTask that runs uploadScreenShot. Uploading reads the file
 * into the static imgData, asks the server for an upload URL for a timestamp-named file, sends the
 * bytes there and reports COMPLETED or FAILED back. The fields are static, so one runnable and one
 * stored context serve every caller.
 */
package com.tormetia.aem.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.tormetia.aem.data.model.ServiceResponse;
import com.tormetia.aem.http.AEMHttpService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

public class ScreenShotUtil {
	private static String externalStoragePath;
	
    private static final String TAG = "ScreenShotActivity";
    /**
     * new Handler() with no arguments binds to the looper of the thread that first loads this
     * class, so UploadRunnable.run executes on that thread.
     */
    private static Handler uploadHandler;
    private static UploadRunnable uploadRunnable;
    private static byte[] imgData;
    private static boolean screenshotUploaded;

    static {
        uploadHandler = new Handler();
        externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // UploadRunnable is an inner, non-static class, so a throwaway outer instance is needed to
        // create it.
        uploadRunnable = (new ScreenShotUtil()).new UploadRunnable();
    }

    public static void takeScreenShot(Window window, Context context) {
        // Deleting first means screenShotReady cannot report a shot left over from an earlier
        // call.
        removeScreenshot();
        boolean success = getScreenShot(window);
        if (success) {
            // Stored on the single shared runnable, so the most recent caller's context is the one
            // the upload uses.
            uploadRunnable.context = context;
            uploadHandler.post(uploadRunnable);
        } else {
            Log.e(TAG, "could not take screenshot: ");
        }
    }

    private static boolean screenShotReady() {
        File screenShot = new File(externalStoragePath + "/MokiMDM/shot.png");
        return screenShot.exists();
    }

    private static boolean getScreenShot(Window window) {
        boolean screenSuccess = false;
        String mPath = Environment.getExternalStorageDirectory().toString() + "/MokiMDM/shot.png";

        // create bitmap screen capture
        File dir = new File(Environment.getExternalStorageDirectory().toString() + "/MokiMDM");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        View v1 = window.getDecorView();
        // Enabling the drawing cache renders the view into a bitmap; createBitmap copies it so the
        // cache can be turned off again right after.
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
        v1.setDrawingCacheEnabled(false);

        File imageFile = new File(mPath);

        try (OutputStream fout = new FileOutputStream(imageFile)) {
            // The quality value 100 has no effect for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            fout.flush();
            fout.close();
            screenSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return screenSuccess;
    }

    static public String convertStreamToString(InputStream is) {
        // The \A delimiter matches only the start of input, so the single token is the whole
        // stream; an empty stream yields "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    private static boolean uploadScreenShot(Context context) {
        screenshotUploaded = false;
        Log.i(TAG, "uploading screenshot");
        String[] tenantHandleAndDeviceId = Preferences.getTenantHandleAndDeviceId(context);
        String tenantHandle = tenantHandleAndDeviceId[Preferences.TENANT_HANDLE_INDEX];
        String deviceId = tenantHandleAndDeviceId[Preferences.DEVICE_ID_INDEX];

        // The upload name has minute precision, so two uploads in the same minute get the same
        // name.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
        String fileName = simpleDateFormat.format(new Date()) + ".png";

        try {
            try (RandomAccessFile file = new RandomAccessFile(externalStoragePath + "/MokiMDM/shot.png", "rw")) {
                // The buffer is sized to the file's length, so an empty file gives an empty array
                // and takes the else branch below.
                imgData = new byte[(int) file.length()];
                file.read(imgData);
            }

            if (imgData != null && imgData.length > 0) {
                ServiceResponse gcsResponse =
                        AEMHttpService.requestGoogleCloudStorageUrls(tenantHandle, deviceId, new String[]{fileName},
                                "/apps/requestScreenshotUploadURLS", context);
                // Only the first upload slot is used, matching the single file name requested.
                ServiceResponse.UploadData uploadData =
                        gcsResponse.getUploadData().get(0);

                boolean success = AEMHttpService.uploadToGoogleCloudStorage(uploadData.getUrl(), uploadData.getAuth(), imgData);
                String status = "COMPLETED";
                if (!success) {
                    status = "FAILED";
                }
                // The returned result comes from the status-report call, so it reflects whether
                // reporting succeeded, whichever status was sent.
                screenshotUploaded =
                        AEMHttpService.reportUploadStatusFor(tenantHandle, deviceId, status, fileName,
                                "/apps/reportAppScreenshotsStatus", context);
                if (screenshotUploaded) {
                    Log.i(TAG, "screenshot upload successfull");
                }
            } else {
                Log.e(TAG, "No screen shot data to send to the server");
            }
        } catch (Exception e) {
            Log.e(TAG, "failed upload to gcs: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        return screenshotUploaded;
    }


    private static boolean removeScreenshot() {
        boolean removed = false;
        File screenShot = new File(externalStoragePath + "/MokiMDM/shot.png");
        // Only a non-empty file is deleted; length() is 0 for a file that doesn't exist, so
        // removed stays false then.
        if (screenShot != null && screenShot.length() > 0) {
            removed = screenShot.delete();
        }

        return removed;
    }

    class UploadRunnable implements Runnable {
        public Context context;

        @Override
        public void run() {
            Log.i(TAG, "attempting screenshot upload");
            // Polls for the PNG: if it isn't there yet, the same runnable is re-posted to run
            // again after 5000 ms.
            if (ScreenShotUtil.screenShotReady()) {
                // The network work runs in an AsyncTask to keep it off the handler's thread.
                final AsyncTask<Void, Void, Void> upload = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        uploadScreenShot(UploadRunnable.this.context);
                        return null;
                    }
                };
                upload.execute();
            } else {
                uploadHandler.postDelayed(this, 5000);
            }
        }
    }

}
