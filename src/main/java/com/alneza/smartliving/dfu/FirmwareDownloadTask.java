package com.alneza.smartliving.dfu;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.alneza.smartliving.common.CommonInfo;
import com.alneza.smartliving.commonui.popup.FirmwareDownloadPopupFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one firmware file: execute(url, savePath). savePath is what
 * CommonInfo.getFirmwareOutputPath gives: from Android 10 a MediaStore display name, below it an
 * absolute file path. The listener gets the stored path (from Android 10 a content URI string
 * ending in the display name) or an error code: the HTTP status, or -1 when the transfer failed.
 */
public class FirmwareDownloadTask extends AsyncTask<String, Integer, String> {
    private final FirmwareDownloadPopupFragment.DownloadListener mListener;
    private final Context mContext;
    private int mErrorCode = -1;

    public FirmwareDownloadTask(FirmwareDownloadPopupFragment.DownloadListener listener, Context context) {
        mListener = listener;
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String downUrl = params[0];
        String savePath = params[1];

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        Uri insertedUri = null;
        File file = null;
        try {
            conn = (HttpURLConnection) new URL(downUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                mErrorCode = responseCode;
                return null;
            }
            // -1 when the server sends no length.
            int max = conn.getContentLength();

            String resultPath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The display name CommonInfo.getFirmwareOutputPath and getUri look for: its "/"
                // becomes "_".
                String name = savePath.replaceFirst("/", "_");
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + CommonInfo.SAVE_FIRMWARE_FOLDER_PATH);
                Uri collection = MediaStore.Files.getContentUri("external");
                insertedUri = mContext.getContentResolver().insert(collection, values);
                out = mContext.getContentResolver().openOutputStream(insertedUri);
                // Same form as CommonInfo.getFirmwareOutputPath gives for a file already stored.
                resultPath = collection.toString() + "/" + name;
            } else {
                file = new File(savePath);
                File dir = file.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                out = new FileOutputStream(file);
                resultPath = savePath;
            }

            in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            int current = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                current += count;
                publishProgress(max, current);
            }
            out.flush();
            return resultPath;
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = -1;
            // A partial file would later be taken for a finished download, so it is removed.
            try {
                if (out != null) {
                    out.close();
                    out = null;
                }
                if (insertedUri != null) {
                    mContext.getContentResolver().delete(insertedUri, null, null);
                }
                if (file != null && file.exists()) {
                    file.delete();
                }
            } catch (Exception ignore) {
            }
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (Exception ignore) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        mListener.onProgress(values[0], values[1]);
    }

    @Override
    protected void onPostExecute(String downloadPath) {
        if (downloadPath != null) {
            mListener.onCompleted(downloadPath);
        } else {
            mListener.onError(mErrorCode);
        }
    }
}
