/*
 * Static helpers for file handling, Base64 encoding of a file, dp-to-pixel conversion, and alert
 * feedback through vibration and the default alarm sound. The file helpers take plain path strings
 * and print or log failures instead of throwing. Where they return a value, failure shows up only
 * as a null result. The feedback helpers use the given Context to reach system services.
 */
package com.alneza.smartliving.common;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    /**
     * Removes only a regular file. A null path, a directory or a missing path is left alone, and
     * the boolean result of delete is not checked.
     */
    public static void deleteFile(String path) {
        if(path == null) return;
        try {
            File f = new File(path);
            if(f.isFile()){
                f.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first: each subdirectory is emptied by a recursive call before its own delete,
     * because File.delete fails on a directory that is not empty.
     */
    public static void deleteDirectory(String path) {
        if(path == null) return;
        try {
            File f = new File(path);
            if(f.isDirectory()){
                File[] files = f.listFiles();
                for(File one:files){
                    if(one.isDirectory()){
                        deleteDirectory(one.getAbsolutePath());
                    }else{
                        one.delete();
                    }
                }
                // Runs after the loop, so the directory is already empty when it is removed.
                f.delete();

            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Moves the file by copying bytes in 1024-byte chunks and then deleting the source. Returns
     * the new path, or null on a null input path or any I/O failure. If the copy fails, the delete
     * is never reached and the source is kept.
     */
    public static String moveFile(String inputPath, String outputPath){
        if(inputPath ==null)
            return null;

        // Keeps the text after the last slash. For example, inputPath /a/b/c.jpg with outputPath
        // /x gives /x/c.jpg. A path with no slash is used whole, since lastIndexOf returns -1.
        String fileName = inputPath.substring(inputPath.lastIndexOf("/")+1);

        InputStream in = null;
        OutputStream out = null;
        try {
            //create output directory if it doesn't exist
            File dir = new File (outputPath);
            if (!dir.exists())
            {
                dir.mkdirs();
            }

            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath +"/"+fileName);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;

            // write the output file (You have now copied the file)
            out.flush();
            out.close();
            out = null;

            // delete the original file
            new File(inputPath).delete();
            return outputPath +"/"+fileName;
        } catch (FileNotFoundException fnfe1) {
            Log.e("tag", fnfe1.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        } finally {
            // Closes any stream still open after an exception; the success path nulls both
            // references so they are not closed twice.
            try { if (in != null) in.close(); } catch (Exception e) {}
            try { if (out != null) out.close(); } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Reads the whole file into memory before encoding, so memory use grows with file size. Any
     * failure, including a missing file, returns null.
     */
    public static String encodeToBase64(String filepath){
        InputStream is = null;
        try {
            is = new FileInputStream(new File(filepath));
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = is.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, len);
            }
            // Base64.DEFAULT inserts line breaks every 76 characters, so the result is not a
            // single unbroken line.
            return Base64.encodeToString(byteBuffer.toByteArray(), Base64.DEFAULT);

        } catch (Exception e) {
            return null;
        } finally {
            try { if (is != null) is.close(); } catch (Exception e) {}
        }
    }

    /**
     * The int cast drops the fraction before the value widens back to float. For example, 1.5 dp
     * at density 1.5 is 2.25 px, returned as 2.0.
     */
    public static float dpToPx(Context context, float dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    //Special syntax added for doorbell(long breath) notification
    public static void vibrateForBell(Context context) {
        Log.d("BLEN", "Vibrate from 70");
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // An Android vibration pattern starts with a delay and then alternates on and off
        // durations. Here that is five 100 ms pulses with 100 ms gaps, a 150 ms gap, a 200 ms
        // pulse, another 150 ms gap and a final 2000 ms pulse, 3400 ms in total.
        long[] vibTime =new long[14] ;
        vibTime[0] = 0;
        vibTime[1] = 100;
        vibTime[2] = 100;
        vibTime[3] = 100;
        vibTime[4] = 100;
        vibTime[5] = 100;
        vibTime[6] = 100;
        vibTime[7] = 100;
        vibTime[8] = 100;
        vibTime[9] = 100;
        vibTime[10] = 150;
        vibTime[11] = 200;
        vibTime[12] = 150;
        vibTime[13] = 2000;

        // A repeat index of -1 plays the pattern once instead of looping.
        vib.vibrate(vibTime,-1);
    }

    /**
     * One continuous vibration lasting mill milliseconds.
     */
    public static void vibrate(Context context, long mill) {
        Log.d("BLEN", "Vibrate from others");
        Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(mill);
    }

    /**
     * Plays the device's default alarm sound once; any exception along the way is ignored.
     */
    public static void playSound(Context context){
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {}
    }
}
