package com.dornetix.footPoint.ui.widget;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * 畫在圖片上的裁切框。
 * <p>
 * cropRect 是圖片座標（像素），matrix 是圖片到螢幕的矩陣（圖片 view 的 image matrix 的副本），
 * rect 是 update() 算出來的螢幕座標。matrix 由使用者（CropImageView）在縮放、平移、layout 後同步，
 * 之後要呼叫 update()。
 */
public class CropArea {

    /** hitTest：點在框外 */
    public static final int GROW_NONE = 1;
    /** hitTest：左邊（可與上下邊合併成角落） */
    public static final int GROW_LEFT = 2;
    /** hitTest：右邊 */
    public static final int GROW_RIGHT = 4;
    /** hitTest：上邊 */
    public static final int GROW_TOP = 8;
    /** hitTest：下邊 */
    public static final int GROW_BOTTOM = 16;
    /** hitTest：框內，拖動整個框 */
    public static final int MOVE = 32;

    public enum HandleMode {
        None, Move, Grow
    }

    // 以下尺寸都是 dp
    private static final float TOUCH_SLOP_DP = 20f;
    private static final float MIN_SIZE_DP = 24f;
    private static final float OUTLINE_DP = 2f;
    private static final float HANDLE_DP = 8f;

    public Matrix matrix = new Matrix();
    /** true 時 CropImageView 在每次 layout 後把框縮放到適合的大小 */
    public boolean fitOnLayout;
    /** 螢幕座標 */
    public Rect rect = new Rect();
    /** 圖片座標 */
    public RectF cropRect = new RectF();

    private final View view;
    private final float density;
    private final Paint dimPaint = new Paint();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint();

    // 框可以移動的範圍（圖片座標）
    private RectF imageRect = new RectF();
    private boolean circle;
    private boolean keepAspect;
    private float aspect = 1f;

    private boolean selected;
    private boolean focused;
    private boolean disabled;
    private HandleMode handleMode = HandleMode.None;

    public CropArea(View view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;

        dimPaint.setColor(0x88000000);
        dimPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setColor(0xFFFFFFFF);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 設定裁切框。
     *
     * @param m          圖片到螢幕的矩陣，會複製一份
     * @param imageRect  框可以移動的範圍（圖片座標）
     * @param cropRect   框的起始位置（圖片座標）
     * @param circle     true 時外框畫成圓形，並固定長寬比
     * @param keepAspect true 時拉大縮小都保持 cropRect 的長寬比
     */
    public void init(Matrix m, Rect imageRect, RectF cropRect, boolean circle, boolean keepAspect) {
        this.matrix.set(m);
        this.imageRect = new RectF(imageRect);
        this.cropRect = new RectF(cropRect);
        this.circle = circle;
        this.keepAspect = circle || keepAspect;
        this.aspect = cropRect.height() > 0 ? cropRect.width() / cropRect.height() : 1f;
        if (!(this.aspect > 0)) {
            this.aspect = 1f;
        }
        update();
    }

    /** 依 matrix 重算螢幕座標的 rect。 */
    public void update() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        rect.set(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    /** 框在圖片上的位置（像素）。 */
    public Rect getCropRect() {
        return new Rect(Math.round(cropRect.left), Math.round(cropRect.top),
                Math.round(cropRect.right), Math.round(cropRect.bottom));
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setFocus(boolean focus) {
        this.focused = focus;
        view.invalidate();
    }

    /** 停用的框不畫出來，也點不到。 */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        view.invalidate();
    }

    public void setHandleMode(HandleMode mode) {
        if (mode != handleMode) {
            handleMode = mode;
            view.invalidate();
        }
    }

    /**
     * 螢幕座標 (x, y) 落在框的哪裡：GROW_NONE、MOVE，或 GROW_LEFT/RIGHT/TOP/BOTTOM 的組合（角落是兩個邊）。
     */
    public int hitTest(float x, float y) {
        if (disabled) {
            return GROW_NONE;
        }
        float slop = TOUCH_SLOP_DP * density;
        boolean inVerticalSpan = y >= rect.top - slop && y < rect.bottom + slop;
        boolean inHorizontalSpan = x >= rect.left - slop && x < rect.right + slop;

        int edges = 0;
        if (inVerticalSpan) {
            float toLeft = Math.abs(x - rect.left);
            float toRight = Math.abs(x - rect.right);
            // 框很窄時兩邊都在範圍內，取較近的那邊
            if (toLeft < slop && toLeft <= toRight) {
                edges |= GROW_LEFT;
            } else if (toRight < slop) {
                edges |= GROW_RIGHT;
            }
        }
        if (inHorizontalSpan) {
            float toTop = Math.abs(y - rect.top);
            float toBottom = Math.abs(y - rect.bottom);
            if (toTop < slop && toTop <= toBottom) {
                edges |= GROW_TOP;
            } else if (toBottom < slop) {
                edges |= GROW_BOTTOM;
            }
        }
        if (edges != 0) {
            return edges;
        }
        return rect.contains((int) x, (int) y) ? MOVE : GROW_NONE;
    }

    /**
     * 依 hitTest 的結果拖動框：MOVE 移動整個框，其他則從被拉的邊放大縮小。dx、dy 是螢幕座標的位移。
     */
    public void resize(int edge, float dx, float dy) {
        if (disabled || edge == GROW_NONE) {
            return;
        }
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return;
        }
        float[] delta = new float[] { dx, dy };
        inverse.mapVectors(delta);

        if (edge == MOVE) {
            move(delta[0], delta[1]);
        } else {
            grow(edge, delta[0], delta[1]);
        }
        update();
        view.invalidate();
    }

    /** 移動整個框（圖片座標），不超出 imageRect。 */
    private void move(float dx, float dy) {
        cropRect.offset(dx, dy);

        float shiftX = 0;
        if (cropRect.left < imageRect.left) {
            shiftX = imageRect.left - cropRect.left;
        } else if (cropRect.right > imageRect.right) {
            shiftX = Math.max(imageRect.right - cropRect.right, imageRect.left - cropRect.left);
        }
        float shiftY = 0;
        if (cropRect.top < imageRect.top) {
            shiftY = imageRect.top - cropRect.top;
        } else if (cropRect.bottom > imageRect.bottom) {
            shiftY = Math.max(imageRect.bottom - cropRect.bottom, imageRect.top - cropRect.top);
        }
        cropRect.offset(shiftX, shiftY);
    }

    /**
     * 拉動邊（圖片座標）。被拉的邊的對邊固定；沒被拉的方向以中心為準兩邊一起變。
     * 大小限制在 imageRect 內，且不小於 MIN_SIZE_DP（換算成目前縮放下的圖片像素）。
     */
    private void grow(int edge, float dx, float dy) {
        boolean left = (edge & GROW_LEFT) != 0;
        boolean right = (edge & GROW_RIGHT) != 0;
        boolean top = (edge & GROW_TOP) != 0;
        boolean bottom = (edge & GROW_BOTTOM) != 0;
        boolean horizontal = left || right;
        boolean vertical = top || bottom;
        if (!horizontal && !vertical) {
            return;
        }

        float oldWidth = cropRect.width();
        float oldHeight = cropRect.height();
        float width = oldWidth + (left ? -dx : right ? dx : 0);
        float height = oldHeight + (top ? -dy : bottom ? dy : 0);

        // 固定點
        float anchorX = left ? cropRect.right : right ? cropRect.left : cropRect.centerX();
        float anchorY = top ? cropRect.bottom : bottom ? cropRect.top : cropRect.centerY();

        // 在固定點不動的情況下，imageRect 容得下的最大寬高
        float maxWidth = left ? anchorX - imageRect.left
                : right ? imageRect.right - anchorX
                : 2 * Math.min(anchorX - imageRect.left, imageRect.right - anchorX);
        float maxHeight = top ? anchorY - imageRect.top
                : bottom ? imageRect.bottom - anchorY
                : 2 * Math.min(anchorY - imageRect.top, imageRect.bottom - anchorY);
        maxWidth = Math.max(0, maxWidth);
        maxHeight = Math.max(0, maxHeight);

        float scale = matrix.mapRadius(1f);
        float minSize = MIN_SIZE_DP * density / (scale > 0 ? scale : 1f);

        if (keepAspect) {
            if (horizontal && vertical) {
                // 拉角落：變化較大的一邊決定大小
                if (Math.abs(width - oldWidth) >= Math.abs(height - oldHeight) * aspect) {
                    height = width / aspect;
                } else {
                    width = height * aspect;
                }
            } else if (horizontal) {
                height = width / aspect;
            } else {
                width = height * aspect;
            }
            float limit = Math.min(maxWidth, maxHeight * aspect);
            float min = Math.min(Math.max(minSize, minSize * aspect), limit);
            width = clamp(width, min, limit);
            height = width / aspect;
        } else {
            width = clamp(width, Math.min(minSize, maxWidth), maxWidth);
            height = clamp(height, Math.min(minSize, maxHeight), maxHeight);
        }

        float newLeft = left ? anchorX - width : right ? anchorX : anchorX - width / 2;
        float newTop = top ? anchorY - height : bottom ? anchorY : anchorY - height / 2;
        cropRect.set(newLeft, newTop, newLeft + width, newTop + height);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /** 畫框：選取或有焦點時框外變暗並畫出四角的把手。 */
    public void draw(Canvas canvas) {
        if (disabled) {
            return;
        }
        boolean active = selected || focused;

        if (active) {
            int width = view.getWidth();
            int height = view.getHeight();
            canvas.drawRect(0, 0, width, rect.top, dimPaint);
            canvas.drawRect(0, rect.bottom, width, height, dimPaint);
            canvas.drawRect(0, rect.top, rect.left, rect.bottom, dimPaint);
            canvas.drawRect(rect.right, rect.top, width, rect.bottom, dimPaint);
        }

        // 拖動中外框加粗
        outlinePaint.setStrokeWidth(OUTLINE_DP * density * (handleMode == HandleMode.None ? 1f : 1.5f));
        outlinePaint.setColor(active ? 0xFFFFFFFF : 0xFFAAAAAA);
        if (circle) {
            canvas.drawOval(new RectF(rect), outlinePaint);
        } else {
            canvas.drawRect(rect, outlinePaint);
        }

        if (active && !circle) {
            float half = HANDLE_DP * density / 2;
            drawHandle(canvas, rect.left, rect.top, half);
            drawHandle(canvas, rect.right, rect.top, half);
            drawHandle(canvas, rect.left, rect.bottom, half);
            drawHandle(canvas, rect.right, rect.bottom, half);
        }
    }

    private void drawHandle(Canvas canvas, float x, float y, float half) {
        canvas.drawRect(x - half, y - half, x + half, y + half, handlePaint);
    }
}
