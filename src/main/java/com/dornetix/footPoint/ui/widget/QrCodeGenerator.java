/*
 * Encodes the given text as a QR code with ZXing, turns the bit matrix into a black-on-white ARGB
 * bitmap and sets it on the ImageView, all synchronously on the calling thread. The generator
 * keeps its inputs, so generate can be called again to redraw the same code.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.dornetix.footPoint.util.AppUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 把文字（邀請碼）畫成 QR code，放進指定的 ImageView。
 */
public class QrCodeGenerator {

    private static final String TAG = QrCodeGenerator.class.getSimpleName();
    private static final int SIZE_DP = 200;

    private final Context context;
    private final ImageView imageView;
    private final String text;

    public QrCodeGenerator(Context context, ImageView imageView, String text) {
        this.context = context;
        this.imageView = imageView;
        this.text = text;
    }

    public void generate() {
        // 200 dp in pixels, truncated to int; at density 3 this requests a 600 x 600 matrix.
        int size = (int) AppUtils.dpToPx(SIZE_DP, context);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
            // The dimensions come from the returned matrix rather than from size, so the pixel
            // array matches what was encoded.
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major order: pixel (x, y) sits at y * width + x, which matches setPixels
                    // with stride width below.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            // On failure the ImageView keeps whatever it showed before.
            AppUtils.logError(TAG, "generate: " + e);
        }
    }
}
