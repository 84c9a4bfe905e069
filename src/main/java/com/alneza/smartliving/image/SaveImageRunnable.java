/*
 * Saves one camera frame as a JPEG file on whatever thread runs it, which is ImageSaver's worker
 * when queued by addSaveItem. RAW frames are NV21 bytes compressed at full quality, while JPG
 * frames are written unchanged. Files are named by the current time in milliseconds, and the
 * orientation is then stored as an EXIF tag. The listener hears onWillSave on the saving thread
 * right away and onSaveComplete later on the main thread. A failed save gives a null item for RAW
 * or an unknown type, and an item with a null url for JPG.
 */
package com.alneza.smartliving.image;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.alneza.smartliving.SmartLivingApplication;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveImageRunnable implements Runnable {
    /**
     * Both callbacks get the same item; its null state, or its null url, marks a failed save.
     */
    public interface OnSaveCompleteListener {
        public void onWillSave(int a_nType, CameraThumbItem a_lpItem);
        public void onSaveComplete(int a_nType, CameraThumbItem a_lpItem);
    }

    private static final String FOLDER_PATH = "";
    private static final String IMAGE_FILE_EXT = "jpg";

    private static String TAG = SaveImageRunnable.class.getSimpleName();

    private static boolean m_bDebug = true;
    private static boolean m_bShowLog = true;

    private static void printLog(String msg) {
        if (m_bShowLog == true) {
            SmartLivingApplication.printLog(TAG, msg);
        }
    }

    private Context m_context;
    private int m_nOrientation;
    private boolean m_bMirror;
    private byte[] m_aData;
    private int m_nType;
    private Camera.Size m_szPreview;
    private OnSaveCompleteListener m_lsnrComplete;

    /**
     * Keeps the frame bytes by reference. szPreview is read only for RAW frames, and nOrientation
     * is the degree value later written as the EXIF tag.
     */
    public SaveImageRunnable(Context context, int nOrientation, boolean bMirror, byte[] aData, int nType, Camera.Size szPreview, OnSaveCompleteListener lsnrComplete) {
        m_context = context;
        m_nOrientation = nOrientation;
        m_bMirror = bMirror;
        m_aData = aData;
        m_nType = nType;
        m_szPreview = szPreview;

        m_lsnrComplete = lsnrComplete;
    }

    @Override
    public void run() {
        CameraThumbItem lpItem = null;

        // An unknown type leaves lpItem null, and the listener is still notified with it.
        if( m_nType==ImageSaver.IMAGE_TYPE_RAW ) {
            lpItem = saveFromRaw(m_aData, m_szPreview);
        } else if( ImageSaver.IMAGE_TYPE_JPG==m_nType ) {
            lpItem = saveFromJpg(m_aData);
        }

        if( null != m_lsnrComplete ) {
            // The final copies let the posted runnable reach the listener and item after this
            // method returns.
            final OnSaveCompleteListener lsnrComplete = m_lsnrComplete;
            final CameraThumbItem lpCompleteItem = lpItem;

            m_lsnrComplete.onWillSave(m_nType, lpCompleteItem);

            (new Handler(Looper.getMainLooper())).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (null != lsnrComplete) {
                                m_lsnrComplete.onSaveComplete(m_nType, lpCompleteItem);
                            }
                        }
                    }
            );
        }
    }

    private CameraThumbItem saveFromRaw(byte[] aData, Camera.Size szImage) {
        CameraThumbItem lpItem = null;

        try {
            // Wraps the frame as NV21, which holds width*height*3/2 bytes; 640x480, for example,
            // needs 460800.
            YuvImage imageYuv = new YuvImage(aData, ImageFormat.NV21,  szImage.width, szImage.height, null);

            FileOutputStream stream = null;

            try {
                long lTime = System.currentTimeMillis();

                // The file name is the current time in milliseconds plus the extension, placed in
                // the folder from getGalleryPath.
                String sFilePath = ImageSaver.getGalleryPath(FOLDER_PATH) + "/" + Long.toString(lTime) + "." + IMAGE_FILE_EXT;
                stream = new FileOutputStream(sFilePath);
                imageYuv.compressToJpeg(new Rect(0, 0, szImage.width, szImage.height), 100, stream);

                // The item is made only after compression returns, so any failure above leaves it
                // null.
                lpItem = new CameraThumbItem(sFilePath);
            } catch (Exception e ) {
                if( m_bDebug==true ) {
                    e.printStackTrace();
                }
            }  catch (OutOfMemoryError e ) {
                if( m_bDebug==true ) {
                    e.printStackTrace();
                }
            } finally {
                if (null != stream) {
                    // If close throws, the outer catch swallows it, but lpItem is already set, so
                    // the path is still returned.
                    stream.close();
                }
            }


        } catch( Exception e ) {
            if( m_bDebug==true ) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError e ) {
            if( m_bDebug==true ) {
                e.printStackTrace();
            }
        }


        // The EXIF tag is written only after the stream is closed, because ExifInterface rewrites
        // the finished file.
        if( null != lpItem && null != lpItem.url ) {
            ImageSaver.setRotationTag(lpItem.url, m_nOrientation);
        }

        return lpItem;
    }

    /**
     * The returned item is never null. Its url is set only after the whole byte array has been
     * written.
     */
    private CameraThumbItem saveFromJpg(byte[] aData) {
        CameraThumbItem lpItem = new CameraThumbItem();

        FileOutputStream stream = null;

        try {
            long lTime = System.currentTimeMillis();

            String sFilePath = ImageSaver.getGalleryPath(FOLDER_PATH) + "/" + Long.toString(lTime) + "." + IMAGE_FILE_EXT;
            stream = new FileOutputStream(sFilePath);
            stream.write(aData);
            lpItem.url = sFilePath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Close errors are printed but do not clear url, so the tag is still written
                // below.
                if( null!=stream )
                    stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if( null != lpItem.url ) {
            ImageSaver.setRotationTag(lpItem.url, m_nOrientation);
        }

        return lpItem;
    }
}
