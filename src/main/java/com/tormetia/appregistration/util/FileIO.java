/*
 * Static helpers for files kept in one folder on external storage. They download a URL into that
 * folder with progress callbacks, read a remote content length, save and load raw bytes, write and
 * read text, and delete files. The byte helpers fall back to app-private internal storage when
 * external storage is not mounted. Every external path is built through getExternalDirectory,
 * which creates the folder on demand. The download and byte methods log failures and return an
 * empty string, null or an empty array. writeToFile and readFromFile throw IOException instead.
 */
package com.tormetia.appregistration.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileIO {
    
    /**
     * Called after each downloaded chunk with the bytes received so far and the total from the
     * server, which is -1 when no length is sent.
     */
    public static interface ProgressListener {
        public void onProgressUpdate(int progress, int total);
    }

    private static final String TAG = "FileIO";

    private static final String STORAGE_PATH = "/MokiMDM/";

    /**
     * Creates the folder, with any missing parents, on first use. Later calls just rebuild the
     * same path.
     */
    public static File getExternalDirectory() {
        String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dataDir = new File(externalStoragePath + STORAGE_PATH);

        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        return dataDir;
    }

    public static String loadRemoteData(String url, String fileName, ProgressListener listener) {
        File outputFile = null;
        FileOutputStream fileOutput = null;
        try {
            // download the file
            Log.i(TAG, "Downloading File: " + url);

            File dataDir = getExternalDirectory();
            outputFile = new File(dataDir, fileName);
            // Any earlier file of the same name is deleted, so each download starts from an empty
            // file.
            outputFile.delete();
            
            fileOutput = new FileOutputStream(outputFile);

            // Connection to URL
            URL downloadUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
            // set up some things on the connection
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int totalSize = urlConnection.getContentLength();
            InputStream inputStream = urlConnection.getInputStream();
            int responseCode = urlConnection.getResponseCode();
            byte[] buffer = new byte[1024];
            int bufferLength = 0; 
            int totalWritten = 0;
            // Progress is reported before each chunk is written. For example, a 2500-byte body
            // whose reads fill the 1024-byte buffer reports 1024, then 2048, then 2500.
            while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                totalWritten += bufferLength;
                notifyListener(listener, totalWritten, totalSize);
                fileOutput.write(buffer, 0, bufferLength);
            }
            // close the output stream when complete //
            fileOutput.close();
            // A status outside 200–299 counts as a failure. The catch below deletes the downloaded
            // file and returns an empty string.
            if (responseCode < 200 || responseCode > 299) {
                throw new Exception("bad respose code " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error Downloading", e);
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException ignore) {
                }
            }
            if (outputFile != null) {
                outputFile.delete();
            }
            return "";
        }
        // Success returns the absolute path of the file. Callers tell failure by the empty string.
        return outputFile.getAbsolutePath();
    }
    
    /**
     * Opens a GET connection only to read the Content-Length. It returns -1 when the server sends
     * no length and 0 when any exception occurs.
     */
    public static int remoteDataLength(String url) {
        int size = 0;
        try {
            // Connection to URL
            URL downloadUrl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) downloadUrl.openConnection();
            // set up some things on the connection
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            size = urlConnection.getContentLength();
        } catch (Exception e) {
        }
        return size;
    }

    private static void notifyListener(ProgressListener listener, int progress, int total) {
        if (listener != null) {
            listener.onProgressUpdate(progress, total);
        }
    }
    
    /**
     * The mount state chooses the storage: the external folder when it is mounted, otherwise a
     * private internal file. An existing file of the same name is replaced, because
     * FileOutputStream truncates it.
     */
    public static String saveToDisc(byte[] data, String fileName, Context ctx) {

        FileOutputStream fos = null;
        File outputFile = null;

        try {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Log.i(TAG, "SDCARD NOT MOUNTED");
                fos = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
                File dataDir = getExternalDirectory();
                outputFile = new File(dataDir, fileName);

                outputFile.createNewFile();

                fos = new FileOutputStream(outputFile);
            }

            fos.write(data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // A failed write leaves no partial file behind and returns "", as loadRemoteData does.
            if (fos != null) {
                if (outputFile != null) {
                    outputFile.delete();
                } else {
                    ctx.deleteFile(fileName);
                }
            }
            return "";
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException ignore) {
                }
            }
        }

        // Three return forms are possible: "" on failure, an absolute path for external storage,
        // or the bare file name for internal storage. For example, saving "a.bin" while unmounted
        // returns "a.bin".
        return outputFile != null ? outputFile.getAbsolutePath() : fileName;
    }

    /**
     * Uses the same mount check as saveToDisc, so bytes saved under one storage state are not
     * found if that state has changed. Returns null when the external file is missing or an
     * internal read fails. Returns an empty array when an external read fails.
     */
    public static byte[] retrieveFromDisc(String fileName, Context ctx) {

        byte[] bytes = null;

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.i(TAG, "SDCARD NOT MOUNTED");
            FileInputStream fis = null;
            try {
                fis = ctx.openFileInput(fileName);
                bytes = getBytesFromInputStream(fis);
            } catch (Exception e) {
                Log.e("retrieve from dics", e.getMessage(), e);
            } finally {
                try {
                    // If openFileInput failed, fis is null, and the exception from close is caught
                    // here.
                    fis.close();
                } catch (Exception ignore) {

                }
            }
        } else {

            File file = new File(getExternalDirectory(), fileName);

            if (file.exists()) {
                bytes = retrieveFromDisc(file);
            }
        }

        return bytes;
    }

    private static byte[] retrieveFromDisc(File path) {
        InputStream fis = null;

        byte[] bytes = new byte[0];

        try {
            fis = getStream(path);

            bytes = getBytesFromInputStream(fis);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }

        return bytes;
    }

    private static InputStream getStream(File path) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    /**
     * Sizes the array from available() and reads until it is full. read may return fewer bytes
     * than asked: a 3000-byte array can fill with reads of 1024, 1024 and 952. End of stream
     * before the array is full throws IOException. The stream is closed here and again by the
     * callers.
     */
    private static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        long length = is.available();

        byte[] bytes = new byte[(int) length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length
                && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file ");
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Overwrites the file in the external folder using the platform default charset. Errors are
     * thrown to the caller rather than returned as an empty string.
     */
    @SuppressLint("WorldReadableFiles")
    public static String writeToFile(Context context, String data, String fileName)
            throws IOException {
        File dataDir = getExternalDirectory();
        File outputFile = new File(dataDir, fileName);

        FileOutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            outputStreamWriter = new OutputStreamWriter(outputStream);

            outputStreamWriter.write(data);
            outputStreamWriter.flush();
            outputStreamWriter.close();
        } finally {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
        }
        return outputFile.getAbsolutePath();
    }

    /**
     * Returns null for a missing file, which keeps it distinct from an existing empty file, which
     * yields "".
     */
    public static String readFromFile(Context context, String fileName) throws IOException {
        Log.i(TAG, FileIO.getExternalDirectory().getAbsolutePath());
        File file = new File(getExternalDirectory(), fileName);
        if (!file.exists()) {
            return null;
        }
        return readFromFile(context, file);
    }

    private static String readFromFile(Context context, File file) throws IOException {
        StringBuilder total = new StringBuilder();
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader r = null;
        try {
            fIn = new FileInputStream(file);
            isr = new InputStreamReader(fIn);
            r = new BufferedReader(isr);
            char[] buffer = new char[1024];
            int read;
            // read returns -1 at end of input, and that ends the loop.
            while ((read = r.read(buffer)) > 0) {
                total.append(buffer, 0, read);
            }
        } finally {
            if (fIn != null) {
                fIn.close();
            }
            if (isr != null) {
                isr.close();
            }
            if (r != null) {
                r.close();
            }
        }
        return total.toString();
    }

    /**
     * A missing file is ignored. The result of delete is not checked.
     */
    public static void deleteFile(Context context, String fileName) {
        Log.i(TAG, FileIO.getExternalDirectory().getAbsolutePath());
        File file = new File(getExternalDirectory(), fileName);
        if (!file.exists()) {
            return;
        }
        file.delete();
    }
}
