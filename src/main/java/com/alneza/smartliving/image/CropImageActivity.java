/*
 * Shows the image at the URI passed in the intent, turned 90 degrees, in a zoomable PhotoView.
 * Each matrix change on the viewer records the visible image rectangle in mCurrRect, which
 * cropBitmap later reads. Creating the activity also starts the shared ImageSaver worker thread.
 * Both buttons only set a result code, OK or canceled, with no data, and close the activity.
 */
package com.alneza.smartliving.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving3.R;

public class CropImageActivity extends AppCompatActivity {
    private static final String TAG = "";
    private static final boolean mShowLog = false;
    private static final boolean mDebug = false;

    public final static String EXTRA_IMAGE_SOURCE_URL = "EXTRA_CROP_IAMGE_SRC_URL";
    public final static String EXTRA_DEVICE_ID = "EXTRA_DEVICE_ID";
    public final static String ACTION_CROP_IMAGE = "ACTION_CROP_IAMGE";

    Uri mImageUri;
    ImageView mIvCrop;
    PhotoView mPvViewer;
    /**
     * Latest displayed-image rectangle reported by the PhotoView. It stays null until the first
     * matrix change, and cropBitmap reads it.
     */
    RectF mCurrRect;
    String mDeviceId;
    Bitmap mBitmap;
    Button mBtnCancel, mBtnOk;

    private final static void printLog(String msg) {
        if (mShowLog == true) {
            SmartLivingApplication.printLog(TAG, msg);
        }
    }

    ImageSaver mImageSaver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_image);

        mPvViewer = findViewById(R.id.iv_photo);

        // Fetches the shared saver, which keeps the first context it was ever given, and starts
        // its worker thread so that later addSaveItem calls are queued rather than dropped.
        mImageSaver = ImageSaver.getInstance(this);
        mImageSaver.startBackground();

        Intent intent = this.getIntent();

        // Both extras are read by key from the launching intent. The image extra must have been
        // stored as a Uri parcelable, since it is cast directly.
        mDeviceId = (String)intent.getExtras().get(EXTRA_DEVICE_ID);
        mImageUri = (Uri)intent.getExtras().get(EXTRA_IMAGE_SOURCE_URL);

        if (mImageUri != null) {
            try {
                mBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mImageUri);
                // The decoded bitmap is always turned 90 degrees clockwise before display, so a
                // 4000x3000 image is shown as 3000x4000.
                mBitmap = rotateImage(mBitmap, 90);
                mPvViewer.setImageBitmap(mBitmap);
            } catch (Exception e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED, null);
                finish();
            }
        }

        mPvViewer.setOnMatrixChangeListener(mOnMatrixChangeListener);

        mBtnCancel = findViewById(R.id.crop_image_cancel);
        mBtnCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        mBtnOk = findViewById(R.id.crop_image_complete);
        mBtnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the result code goes back; no cropped image or rectangle is put in the
                // result.
                setResult(RESULT_OK, null);
                finish();
            }
        });
    }

    OnMatrixChangedListener mOnMatrixChangeListener = new OnMatrixChangedListener() {
        @Override
        public void onMatrixChanged(RectF rect) {
            mCurrRect = rect;
        }
    };

    /**
     * Rotates about the origin, and createBitmap recomputes the bounds, so 90 or 270 degrees swap
     * width and height. The filter flag smooths the resampled pixels.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Creates a bitmap the size of rect in the source's pixel config, then draws the rect region
     * of bitmap scaled into mCurrRect, truncated to whole pixels. For example, rect
     * (10,20,110,220) gives a 100x200 result. mCurrRect must have been set by a matrix change
     * first.
     */
    public Bitmap cropBitmap(Bitmap bitmap, Rect rect){
        int w = rect.right - rect.left;
        int h = rect.bottom - rect.top;
        Rect cropRect = new Rect((int)mCurrRect.left, (int)mCurrRect.top, (int)mCurrRect.right, (int)mCurrRect.bottom);
        Bitmap ret = Bitmap.createBitmap(w, h, bitmap.getConfig());
        Canvas canvas= new Canvas(ret);
        canvas.drawBitmap(bitmap, rect, cropRect, null);
        return ret;
    }
}
