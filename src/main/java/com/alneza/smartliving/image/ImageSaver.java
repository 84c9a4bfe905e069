/*
 * Runs camera image saves on one background HandlerThread and offers static helpers for the
 * gallery folder, EXIF rotation tags, media-store orientation, media scanning and thumbnails.
 * Callers first get the process-wide instance, then call startBackground before addSaveItem; each
 * queued SaveImageRunnable writes its file on the worker thread. stopBackground drains and ends
 * that thread. A main-looper handler, created along with the instance, carries thumbnail work onto
 * the UI thread.
 */
package com.alneza.smartliving.image;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.alneza.smartliving.SmartLivingApplication;

import java.io.File;
import java.io.IOException;

public class ImageSaver {
    /**
     * Receives the finished thumbnail from createThumbnail on the main thread. It is not called
     * when decoding or scaling fails.
     */
    public static interface OnCreatedThumbnailListener {
        public void onCreatedThumbnail(Bitmap bm);
    }

    /**
     * Type codes for addSaveItem: RAW means NV21 preview frame bytes, and JPG means
     * already-encoded JPEG bytes.
     */
    public static final int IMAGE_TYPE_RAW = 0;
    public static final int IMAGE_TYPE_JPG = 1;

    private static String TAG = ImageSaver.class.getSimpleName();

    private static boolean m_bDebug = false;
    private static boolean m_bShowLog = false;

    private static void printLog(String msg) {
        if (m_bShowLog == true) {
            SmartLivingApplication.printLog(TAG, msg);
        }
    }

    /**
     * Shared across the process. The instance and its main-looper handler are each created once
     * and never reset here.
     */
    private static ImageSaver m_inst = null;
    private static Handler m_hUpdateUI = null;
    private Context m_context;
    private HandlerThread m_thBackgorund;
    private Handler m_hBackground;


    private ImageSaver(Context context) {
        m_context = context;
    }

    /**
     * Only the first call's context is used. Later calls return the same instance and the same
     * handler.
     */
    public static ImageSaver getInstance(Context context) {
        if (null == m_inst) {
            m_inst = new ImageSaver(context);
        }

        if (null == m_hUpdateUI) {
            m_hUpdateUI = new Handler(context.getMainLooper());
        }

        return m_inst;
    }

    /**
     * Stays null until getInstance has run; while it is null, createThumbnail does nothing.
     */
    public static Handler getUpdateHandler() {
        return m_hUpdateUI;

    }

    /**
     * Must run before addSaveItem. Each call makes a new worker thread and handler, replacing the
     * references to any earlier ones.
     */
    public void startBackground() {
        m_thBackgorund = new HandlerThread("SI");
        m_thBackgorund.start();
        m_hBackground = new Handler(m_thBackgorund.getLooper());
    }

    /**
     * quitSafely lets already-due queued saves finish, then join waits for the thread to end. The
     * null handler afterwards makes addSaveItem drop new items. If the join is interrupted, both
     * references keep their old values.
     */
    public void stopBackground() {
        if (null != m_thBackgorund) {
            m_thBackgorund.quitSafely();
        }

        try {
            if (null != m_thBackgorund) {
                m_thBackgorund.join();
                m_thBackgorund = null;
            }
            m_hBackground = null;
        } catch (InterruptedException e) {
            if (m_bDebug == true) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Queues one save on the worker thread, or silently drops it when the worker isn't running.
     * The byte array is handed on as is, so the caller must not change it before the save runs.
     */
    public void addSaveItem(int nOrientation, boolean bMirror, byte[] aData, int nType, Camera.Size szPreview, SaveImageRunnable.OnSaveCompleteListener lsnrComplete) {
        if (null != m_hBackground) {
            m_hBackground.post(new SaveImageRunnable(m_context, nOrientation, bMirror, aData, nType, szPreview, lsnrComplete));
        }
    }

    public static void setRotationTag(String path, int rotation){
        try {
            ExifInterface exif = null;
            exif = new ExifInterface(path);
            // Reduces the angle mod 360 and maps 90, 180 and 270 to the EXIF codes, and anything
            // else to undefined; 450, for example, becomes 90. The code is stored as its decimal
            // string.
            String value = "" + (rotation % 360 == 90 ? ExifInterface.ORIENTATION_ROTATE_90 : (rotation % 360 == 180 ? ExifInterface.ORIENTATION_ROTATE_180 : (rotation % 360 == 270 ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_UNDEFINED)));
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, value);
            // Rewrites the file's metadata in place; an IOException is only printed.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the media store's orientation column for the URI. It returns 90 when there is no
     * cursor or not exactly one row, the stored value for a single row, and 0 if the query throws.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(photoUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

            if (cursor == null || cursor.getCount() != 1) {
                return 90;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return of 90.
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Returns 0 for any tag other than rotate 90, 180 or 270, for a missing tag, and on
     * IOException. A non-numeric tag makes parseInt throw NumberFormatException to the caller.
     */
    public static int getRotationTag(String sPath) {
        int rotate = 0;
        try {
            ExifInterface exif = null;
            exif = new ExifInterface(sPath);
            String tag = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag counts as normal orientation, which gives 0.
            int orientation = (null == tag) ? ExifInterface.ORIENTATION_NORMAL : Integer.parseInt(tag);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotate;
    }
    /**
     * Appends folder to a directory under external storage and creates it with any missing
     * parents. It returns null if the folder is absent and cannot be made, otherwise its absolute
     * path.
     */
    public static String getGalleryPath(String folder) {
        String sPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                +"/SmartLiving/camera/"+folder;
        File pathFile = new File(sPath);

        if( pathFile.exists()==false && pathFile.mkdirs()==false ) {
            if( m_bShowLog==true ) {
                printLog("ERROR");
            }
            return null;
        }

        return pathFile.getAbsolutePath();
    }


    /**
     * Asks the media scanner to index one file so that it appears in gallery queries. A null path
     * does nothing, and broadcast failures are printed only when debugging.
     */
    public static void scanGalleryFile(Context context, String sFilePath) {
        if( sFilePath == null ) {
            return;
        }

        Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE );
        try {
            File file = new File(sFilePath);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        } catch (Exception e) {
            if (m_bDebug == true) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Posts the work to the main-thread handler, so decoding runs on the UI thread after the
     * current message. Nothing happens if getInstance hasn't run or if the path is null or empty.
     */
    public static void createThumbnail(final String a_sImagePath, final int a_nWidth, final int a_nHeight, final ImageSaver.OnCreatedThumbnailListener a_listener) {
        Handler hUpdate = ImageSaver.getUpdateHandler();
        if (null != hUpdate) {
            hUpdate.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (null != a_sImagePath && a_sImagePath.length() > 0) {
                                try {
                                    Bitmap tempbm = BitmapFactory.decodeFile(a_sImagePath);
                                    // Scales to a square a_nWidth on each side, then frees the
                                    // full-size decode to limit memory.
                                    Bitmap smallbm = Bitmap.createScaledBitmap(tempbm, a_nWidth, a_nWidth, false);
                                    tempbm.recycle();

                                    // Rotation comes from the file's EXIF tag; a rotate-90 tag,
                                    // for example, turns the square thumbnail a quarter turn.
                                    int rotate = ImageSaver.getRotationTag(a_sImagePath);
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate((float) rotate);
                                    Bitmap resultbm = Bitmap.createBitmap(smallbm, 0, 0, a_nWidth, a_nWidth, matrix, false);

                                    smallbm.recycle();

                                    if (null != a_listener) {
                                        a_listener.onCreatedThumbnail(resultbm);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                } catch (OutOfMemoryError e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            );
        }
    }
}
