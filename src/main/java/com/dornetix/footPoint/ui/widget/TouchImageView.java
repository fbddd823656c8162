/*
 * Keeps an image viewer's display matrix consistent as the bitmap, the view size and the user's
 * zoom and pan change. Every change path ends in applyMatrix, which rebuilds the combined matrix
 * and pushes it to the ImageView; zooms and pans then notify subclasses through onScale or
 * onScroll. Layout recomputes only the fit and the zoom limit, so user zoom survives resizing.
 * Animated zooms run as a self-reposting Runnable on the main looper, and a new zoom, a new image
 * or clear cancels the one in flight.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可縮放、平移的 ImageView 基底。
 * <p>
 * 顯示用的矩陣 = base × supp：baseMatrix 把整張圖置中縮放到剛好放進 view，suppMatrix 記錄使用者
 * 的縮放與平移（都在螢幕座標）。每次變動後都用 setImageMatrix 套到 ImageView 上，所以
 * getImageMatrix() 永遠是目前畫面上的矩陣。
 * <p>
 * 這個類別本身不處理觸控；子類別透過 panBy、zoomTo、center 移動圖片，並覆寫 onScale、onScroll
 * 得知圖片被縮放或平移了多少。
 */
public class TouchImageView extends ImageView {
    // 最大縮放 = 圖片比 view 大幾倍再乘上這個數，至少也是這個數
    private static final float MAX_ZOOM_FACTOR = 4f;
    // 動畫每一步的間隔（毫秒）
    private static final long FRAME_DELAY = 16;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    /**
     * Scratch buffer reused by getScale, so reading the scale allocates nothing.
     */
    private final float[] matrixValues = new float[9];

    /**
     * Bound to the main looper, so animation steps change the view on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running animation step; each step checks that it is still this field's value, which is
     * how a replaced animation stops itself.
     */
    private Runnable zoomAnimation;

    private Bitmap bitmap;
    /**
     * Recomputed by fitBaseMatrix from the bitmap and view sizes; caps the scale that zoomTo can
     * reach.
     */
    private float maxZoom = MAX_ZOOM_FACTOR;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 只有 MATRIX 模式下 ImageView 才會照 setImageMatrix 畫圖
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // view 的大小可能變了（或第一次有大小），重算 base，使用者的縮放平移保留
        if (bitmap != null) {
            fitBaseMatrix();
            applyMatrix();
        }
    }

    /**
     * 圖片縮放後呼叫，此時 getImageMatrix() 已是新的矩陣。
     *
     * @param scale  新的縮放倍率（同 getScale()）
     * @param focusX 縮放中心，螢幕座標
     * @param focusY 縮放中心，螢幕座標
     */
    protected void onScale(float scale, float focusX, float focusY) {
    }

    /**
     * 圖片平移後呼叫，此時 getImageMatrix() 已是新的矩陣。
     *
     * @param dx 圖片在螢幕上水平移動的距離
     * @param dy 圖片在螢幕上垂直移動的距離
     */
    protected void onScroll(float dx, float dy) {
    }

    /**
     * 換上新圖片並重算 base 矩陣（view 還沒有大小時，等 onLayout 再算）。
     *
     * @param bm        新圖片，可為 null
     * @param resetSupp true 時一併清掉使用者的縮放與平移
     */
    public void setImageBitmap(Bitmap bm, boolean resetSupp) {
        // Cancelled first so that a pending frame does not zoom the new image toward the old
        // target.
        stopZoomAnimation();
        bitmap = bm;
        super.setImageBitmap(bm);
        if (resetSupp) {
            suppMatrix.reset();
        }
        // If the view has no size yet, fitBaseMatrix keeps the previous base, and onLayout
        // recomputes it once the size is known.
        fitBaseMatrix();
        applyMatrix();
    }

    /** 拿掉圖片，矩陣回到初始狀態。 */
    public void clear() {
        stopZoomAnimation();
        bitmap = null;
        super.setImageDrawable(null);
        baseMatrix.reset();
        suppMatrix.reset();
        maxZoom = MAX_ZOOM_FACTOR;
        // Pushes the identity matrix so no stale transform stays on screen.
        applyMatrix();
    }

    /** 目前畫面用的矩陣（base × supp）的副本。 */
    public Matrix getImageViewMatrix() {
        // Base comes first and supp is post-concatenated, so supp's translations are in view
        // pixels.
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        return m;
    }

    /** 使用者縮放的倍率，1 表示圖片剛好放進 view。 */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        // Reads only the x scale; this holds because supp only ever receives uniform scales and
        // translations in this class.
        return matrixValues[Matrix.MSCALE_X];
    }

    /** 平移圖片（螢幕座標），之後呼叫 onScroll。 */
    public void panBy(float dx, float dy) {
        // Unlike zoomNow, no alignment follows, so panning can leave blank edges until center is
        // called.
        translate(dx, dy);
    }

    /**
     * 讓圖片對齊 view：比 view 小的方向置中，比 view 大的方向不留空白邊。
     */
    public void center(boolean horizontal, boolean vertical) {
        float[] delta = centerDelta(horizontal, vertical);
        // When the image is already aligned, translate is skipped, and onScroll with it.
        if (delta[0] != 0 || delta[1] != 0) {
            translate(delta[0], delta[1]);
        }
    }

    /**
     * 以 (centerX, centerY) 為中心縮放到 scale 倍。
     *
     * @param durationMs 動畫時間；0 或以下立即完成
     */
    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        stopZoomAnimation();
        // Any running animation was already cancelled above, so a zero or negative duration jumps
        // straight to the target.
        if (durationMs <= 0) {
            zoomNow(scale, centerX, centerY);
            return;
        }

        final float startScale = getScale();
        final long startTime = SystemClock.uptimeMillis();
        zoomAnimation = new Runnable() {
            @Override
            public void run() {
                // Linear interpolation. Example: from 1 to 3 over 300 ms, the step at 150 ms
                // applies scale 2; t is clamped, so the last step lands exactly on the target.
                float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / durationMs);
                zoomNow(startScale + (scale - startScale) * t, centerX, centerY);
                // The identity check stops this step if stopZoomAnimation or a newer zoomTo has
                // replaced it.
                if (t < 1f && zoomAnimation == this) {
                    handler.postDelayed(this, FRAME_DELAY);
                } else if (zoomAnimation == this) {
                    zoomAnimation = null;
                }
            }
        };
        handler.post(zoomAnimation);
    }

    private void stopZoomAnimation() {
        if (zoomAnimation != null) {
            handler.removeCallbacks(zoomAnimation);
            zoomAnimation = null;
        }
    }

    private void zoomNow(float scale, float centerX, float centerY) {
        // With no bitmap or a non-positive target nothing happens; !(scale > 0) also rejects NaN.
        if (bitmap == null || !(scale > 0)) {
            return;
        }
        // Only the upper bound is clamped; small scales are allowed and are then centered.
        if (scale > maxZoom) {
            scale = maxZoom;
        }
        // supp is scaled by the ratio to the current scale; example: current 2 and target 3 give a
        // factor of 1.5 about the focus point.
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        // 縮放後順便對齊；這段平移包含在 onScale 裡，不另外呼叫 onScroll
        float[] d = centerDelta(true, true);
        suppMatrix.postTranslate(d[0], d[1]);
        applyMatrix();
        onScale(scale, centerX, centerY);
    }

    private void translate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
        // Called after the matrix is applied, as onScroll's contract promises.
        onScroll(dx, dy);
    }

    /** 依目前的矩陣算出 center 需要的平移量 {dx, dy}。 */
    private float[] centerDelta(boolean horizontal, boolean vertical) {
        float[] delta = new float[2];
        // Before layout, or without a bitmap, the shift is zero in both directions.
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return delta;
        }
        // Mapping the bitmap's bounds through the full matrix gives the image's current rectangle
        // in view pixels.
        RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(r);

        if (horizontal) {
            delta[0] = alignDelta(r.left, r.right, getWidth());
        }
        if (vertical) {
            delta[1] = alignDelta(r.top, r.bottom, getHeight());
        }
        return delta;
    }

    /**
     * Example with viewSize 1000: 100..700 (600 wide) returns 100, centering it at 200..800;
     * 50..1550 returns -50; -600..900 returns 100, which closes the gap on the right.
     */
    private static float alignDelta(float start, float end, int viewSize) {
        float size = end - start;
        if (size < viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    /** 把整張圖等比例縮放並置中到 view 裡；view 還沒有大小時先不動。 */
    private void fitBaseMatrix() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Without a bitmap the base is identity; without a view size it keeps its previous value.
        if (bitmap == null) {
            baseMatrix.reset();
            return;
        }
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scale = Math.min(viewWidth / w, viewHeight / h);

        // Example: a 2000 x 1000 bitmap in a 1000 x 1000 view is scaled by 0.5 to 1000 x 500 and
        // shifted down by 250.
        baseMatrix.reset();
        baseMatrix.postScale(scale, scale);
        // For the same example, maxZoom below becomes max(4, 2 × 4) = 8.
        baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);

        // 圖片越大能放越大，至少 MAX_ZOOM_FACTOR 倍
        maxZoom = Math.max(MAX_ZOOM_FACTOR, Math.max(w / viewWidth, h / viewHeight) * MAX_ZOOM_FACTOR);
    }

    private void applyMatrix() {
        // Takes effect only because the constructor set the MATRIX scale type.
        setImageMatrix(getImageViewMatrix());
    }
}
