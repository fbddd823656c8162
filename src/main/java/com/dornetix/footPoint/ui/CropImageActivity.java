/*
 * Shows the picture whose file path arrives in the "path" extra, scaled down from screen size, so
 * the user can crop and rotate it. initViews reads the screen size and decodes the file, then
 * hands the bitmap to CropImageView and ImageCropHelper. The bitmap and screen size are kept in
 * static fields so other code can read them through the static getters, and onStop clears the
 * bitmap. ImageCropHelper gets messageHandler, which shows or hides a centred progress bar. Save
 * returns the path of the cropped file as the "path" extra with RESULT_OK, and Cancel finishes
 * with no result.
 */
package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dornetix.footPoint.R;
import com.dornetix.footPoint.ui.widget.CropImageView;
import com.dornetix.footPoint.ui.widget.ImageCropHelper;

public class CropImageActivity extends Activity implements View.OnClickListener {

    private CropImageView cropImageView;
    private Button saveButton;
    private Button cancelButton;
    private Button rotateLeftButton;
    private Button rotateRightButton;
    private ProgressBar progressBar;
    private ImageCropHelper cropController;
    private String picturePath = "";
    private String logTag = "CropImageActivity";
    /**
     * Static, so getBitmap works without a reference to this activity. It is null before a decode,
     * after a failed decode and after onStop.
     */
    private static Bitmap bitmap;

    /**
     * Set from the display metrics each time initViews runs, and also used as the size limits for
     * decoding.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    // CropImageView 讀取目前裁切中的圖片與螢幕大小
    public static Bitmap getBitmap() { return bitmap; }
    public static int getScreenWidth() { return screenWidth; }
    public static int getScreenHeight() { return screenHeight; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gl_modify_avatar);
        initViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the static reference is dropped, so after the activity stops getBitmap returns
        // null.
        if (bitmap != null) {
            bitmap = null;
        }
    }

    private void initViews() {
        // Must run before the decode, because decodeSampledBitmap takes screenWidth and
        // screenHeight as its limits.
        readScreenMetrics();

        Intent intent = getIntent();
        picturePath = intent.getStringExtra("path");
        Log.i(logTag, "get picture path = " + picturePath);

        cropImageView = (CropImageView) findViewById(R.id.gl_modify_avatar_image);

        saveButton = (Button) findViewById(R.id.gl_modify_avatar_save);
        cancelButton = (Button) findViewById(R.id.gl_modify_avatar_cancel);

        rotateLeftButton = (Button) findViewById(R.id.gl_modify_avatar_rotate_left);
        rotateRightButton = (Button) findViewById(R.id.gl_modify_avatar_rotate_right);

        // add listener
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rotateLeftButton.setOnClickListener(this);
        rotateRightButton.setOnClickListener(this);

        // A null bitmap or an exception both show the lost-picture toast and finish without
        // setting a result.
        try {
            bitmap = decodeSampledBitmap(picturePath, screenWidth, screenHeight);
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.personal_icon_lost_picture), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                setupCropView(bitmap);
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.personal_icon_lost_picture), Toast.LENGTH_SHORT).show();
            finish();
        }
        // Runs even after finish() has been called, so progressBar is set before messageHandler
        // can touch it.
        addProgressBar();
    }

    private void readScreenMetrics() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    private void setupCropView(Bitmap bitmap) {
        // The view is cleared, then gets the bitmap through both setImageBitmap overloads, before
        // a new ImageCropHelper is bound to it and given the same bitmap.
        this.cropImageView.clear();
        this.cropImageView.setImageBitmap(bitmap);
        this.cropImageView.setImageBitmap(bitmap, true);
        this.cropController = new ImageCropHelper(CropImageActivity.this, cropImageView, messageHandler);
        this.cropController.setBitmap(bitmap);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gl_modify_avatar_save:
                // The cropped bitmap is saved through the helper, and the path it returns goes
                // back to the caller under the same "path" key used for input.
                String path = cropController.saveBitmap(cropController.getCroppedBitmap());
                Log.i(logTag, "crop image path = " + path);
                Intent data = new Intent();
                data.putExtra("path",path);
                setResult(Activity.RESULT_OK, data);
                finish();
                break;
            case R.id.gl_modify_avatar_cancel:
                finish();
                break;
            case R.id.gl_modify_avatar_rotate_left:
                // Left rotation is done as 270 degrees clockwise, which is the same as 90 degrees
                // counter-clockwise.
                cropController.rotate(270.0F);
                break;
            case R.id.gl_modify_avatar_rotate_right:
                cropController.rotate(90.0F);
                break;
        }
    }

    // 2000 shows the progress bar, 2001 hides it
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 2000:
                    progressBar.setVisibility(View.VISIBLE);
                    break;

                case 2001:
                    // Pending show messages are removed first, so a show that was queued before
                    // the hide cannot make the bar visible again.
                    this.removeMessages(2000);
                    progressBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };

    protected void addProgressBar() {
        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        progressParams.gravity = Gravity.CENTER;
        addContentView(progressBar, progressParams);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads only the image bounds first, then decodes with a subsampling factor. For a 4000x3000
     * file and a 1080x1920 screen, both sides are at least as large as the limits and the width is
     * larger, so sampleSize is 4000/1080 ≈ 3.70 and inSampleSize becomes 3+1 = 4, giving about
     * 1000x750. If either side is smaller than its limit, sampleSize stays 0 and inSampleSize is
     * 1, so the file decodes at full size. Any exception returns null.
     */
    public Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {

        Bitmap bm = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, opts);

            int outWidth = opts.outWidth;
            int outHeight = opts.outHeight;
            int retWidth = outWidth;
            int retHeight = outHeight;

            double sampleSize = 0.0;
            // Only the longer side is measured against its own limit, so the shorter side keeps
            // the image's aspect ratio.
            if ((outWidth >= reqWidth) && (outHeight >= reqHeight)) {
                if (outWidth > outHeight) {
                    sampleSize = (double) outWidth / reqWidth;
                    retWidth = reqWidth;
                    retHeight = (int) (outHeight / sampleSize);
                } else {
                    sampleSize = (double) outHeight / reqHeight;
                    retHeight = reqHeight;
                    retWidth = (int) (outWidth / sampleSize);
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) sampleSize + 1;
            options.inJustDecodeBounds = false;
            // 設置輸出的圖片寬高
            options.outHeight = retHeight;
            options.outWidth = retWidth;

            bm = BitmapFactory.decodeFile(pathName, options);

        } catch (Exception ignored) {
        }

        return bm;
    }

}
