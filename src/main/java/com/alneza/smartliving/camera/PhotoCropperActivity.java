/*
 * Lets the user crop a photo, passed in as a URI string extra, to a fixed square and returns the
 * result to the calling activity as a cache file path. Pressing confirm asks CropImageView for the
 * crop. Its completion listener hands the bitmap to CorpToSaveTask, which writes it to the cache
 * directory on a pool thread while a progress view is shown. onPostExecute hides the progress and
 * calls onDismissResult, which sets RESULT_OK with the path, or RESULT_CANCELED with a null path
 * when saving failed. The cancel button goes straight to onDismissResult.
 */
package com.alneza.smartliving.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.canhub.cropper.CropImageView;
import com.alneza.smartliving3.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoCropperActivity extends FragmentActivity {

    public static final String EXTRA_PHOTO_URI_STRING = "EXTRA_PHOTO_URI_STRING";
    public static final String RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH = "RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH";

    CropImageView mCropImageView;
    View mProgressView;

    CorpToSaveTask mCorpToSaveTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_cropper);

        mProgressView = findViewById(R.id.crop_progress_view);
        // Hidden until a save starts; showRegProgress and hideRegProgress toggle it around
        // CorpToSaveTask.
        mProgressView.setVisibility(View.GONE);

        Intent intent = getIntent();
        // The caller must supply this extra; it is parsed as a URI and the image is loaded
        // asynchronously.
        String photoUriString = intent.getStringExtra(EXTRA_PHOTO_URI_STRING);

        mCropImageView = findViewById(com.canhub.cropper.R.id.cropImageView);
        mCropImageView.setImageUriAsync(Uri.parse(photoUriString));

        // A fixed 1:1 ratio keeps the crop window square whatever the user drags.
        mCropImageView.setAspectRatio(1, 1);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setGuidelines(CropImageView.Guidelines.OFF);
        mCropImageView.setCropShape(CropImageView.CropShape.RECTANGLE);
        mCropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView cropImageView, CropImageView.CropResult result) {
                // The listener's result argument is not read; the bitmap is taken from the view
                // instead.
                Bitmap output = mCropImageView.getCroppedImage();

                mCorpToSaveTask = new CorpToSaveTask();
                showRegProgress();
                // doInBackground reads only the first parameter, so the trailing null is ignored.
                mCorpToSaveTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        output,
                        null
                );
            }
        });

        findViewById(R.id.cropImageCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDismissResult(RESULT_CANCELED, null);
            }
        });

        findViewById(R.id.cropImageComfrim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts an asynchronous crop; nothing is saved here, because the
                // OnCropImageCompleteListener set above does the saving once the crop finishes.
                mCropImageView.croppedImageAsync(
                        Bitmap.CompressFormat.JPEG,
                        90,
                        0,
                        0,
                        CropImageView.RequestSizeOptions.RESIZE_INSIDE,
                        null
                );
            }
        });

    }

    /**
     * Any exception while saving, including a failed cast of the bitmap, becomes a null result and
     * so a RESULT_CANCELED reply.
     */
    private class CorpToSaveTask extends AsyncTask<Object, Void, String> {
        @Override
        protected String doInBackground(Object... params) {
            try {
                Bitmap imageBitmap = (Bitmap) params[0];

                return storeCaptureView(imageBitmap);

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String body) {
            hideRegProgress();
            onDismissResult(body != null ? RESULT_OK : RESULT_CANCELED, body);
        }
    }

    /**
     * Names the file in the app cache directory after the current time in milliseconds, creates
     * the file if needed and fills it through storeImage; returns that path, or null when writing
     * fails or an I/O error occurs.
     */
    public String storeCaptureView(Bitmap _currentBitmap) {
        String saveTo = getCacheDir() + "/tmp_" + String.valueOf(System.currentTimeMillis()) + ".png";

        if (saveTo == null)
            return null;

        try {
            File photoFile = new File(saveTo);

            if (!photoFile.exists())
                photoFile.createNewFile();

            if (!storeImage(_currentBitmap, photoFile))
                return null;

            return saveTo;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return null;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Compresses the bitmap as JPEG at quality 70 into the file and returns whether compress
     * reported success; a null file or an I/O error yields false.
     */
    public static boolean storeImage(Bitmap image, File pictureFile) {
        if (pictureFile == null)
            return false;

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);
            boolean written = image.compress(Bitmap.CompressFormat.JPEG, 70, fos);
            fos.close();
            return written;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onDismissResult(int resultCode, String resultValue) {
        // Because of the isFinishing guard only the first result counts, so a save that completes
        // after cancel does not overwrite the reply.
        if (!isFinishing()) {
            Intent intent = new Intent();
            intent.putExtra(RESULT_EXTRA_CROPPED_IMAGE_FILE_PATH, resultValue);

            setResult(resultCode, intent);
            finish();
        }
    }
//////// progressbar
    protected void showRegProgress() {
        mProgressView.setVisibility(View.VISIBLE);
    }
    protected void hideRegProgress() {
        mProgressView.setVisibility(View.GONE);
    }
}
