/*
 * Image view with crop rectangles drawn over a pannable, zoomable image. Each CropArea keeps its
 * own matrix, which is re-synced from the image matrix on layout and scale and shifted on scroll,
 * so the areas follow the image. Touches run in one of two modes, chosen by the shared
 * ImageCropHelper. In face mode the user picks one of several areas. Otherwise the area under the
 * finger is moved or resized, and the image is zoomed or panned to keep it in view. loadBitmap
 * installs the image and a single centred square area; setCropSettings must be called before any
 * touch.
 */
package com.dornetix.footPoint.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dornetix.footPoint.ui.CropImageActivity;

import java.util.ArrayList;

public class CropImageView extends TouchImageView {
    /**
     * Position of the previous touch event, so resize gets only the movement since that event.
     */
    float lastTouchX;
    float lastTouchY;
    /**
     * hitTest result saved on ACTION_DOWN and passed to resize on each move.
     */
    int handleType;

    public ArrayList<CropArea> cropAreas = new ArrayList<CropArea>();
    /**
     * Area grabbed on ACTION_DOWN outside face mode; null when no drag is in progress.
     */
    CropArea activeArea = null;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Areas are re-synced only while CropImageActivity holds a bitmap.
        if (CropImageActivity.getBitmap() != null) {
            for (CropArea area : cropAreas) {
                // Copying the image matrix keeps each area aligned with the image after a
                // relayout; update is called after every matrix change.
                area.matrix.set(getImageMatrix());
                area.update();

                // Areas flagged fitOnLayout are also zoomed and panned into view.
                if (area.fitOnLayout) {
                    fitAreaToView(area);
                }
            }
        }
    }

    @Override
    protected void onScale(float scale, float focusX, float focusY) {
        super.onScale(scale, focusX, focusY);
        for (CropArea area : cropAreas) {
            area.matrix.set(getImageMatrix());
            area.update();
        }
    }

    @Override
    protected void onScroll(float dx, float dy) {
        super.onScroll(dx, dy);
        CropArea area;
        for (int i = 0; i < cropAreas.size(); i++) {
            area = cropAreas.get(i);
            // Scrolling shifts each area's matrix by the same delta as the image, instead of
            // copying the image matrix.
            area.matrix.postTranslate(dx, dy);
            area.update();
        }
    }

    /**
     * Clears every selection, then selects the first area whose hitTest is not GROW_NONE, so at
     * most one area stays selected.
     */
    private void selectAreaAt(MotionEvent event) {
        CropArea area;
        for (int i = 0; i < cropAreas.size(); i++) {
            area = cropAreas.get(i);
            area.setSelected(false);
            area.update();
        }
        // a hit test result of 1 means the point is outside the area
        for (int i = 0; i < cropAreas.size(); i++) {
            area = cropAreas.get(i);
            if (area.hitTest(event.getX(), event.getY()) != CropArea.GROW_NONE) {
                if (!area.isSelected()) {
                    area.setSelected(true);
                    area.update();
                }
                break;
            }
        }
        this.invalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean onTouchEvent = false;
        // cropSettings must be set through setCropSettings before any touch. Once cropped is true,
        // touches are not consumed.
        final ImageCropHelper settings = cropSettings;
        if (!settings.cropped) {
            CropArea area;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // In face mode a touch only changes the selection. Otherwise the first area
                    // hit becomes active, in Move mode for an inside hit and Grow mode for any
                    // other hit.
                    if (settings.faceDetected) {
                        selectAreaAt(event);
                    } else {
                        for (int i = 0; i < cropAreas.size(); i++) {
                            area = cropAreas.get(i);
                            int type = area.hitTest(event.getX(), event.getY());
                            if (type != CropArea.GROW_NONE) {
                                handleType = type;
                                activeArea = area;
                                lastTouchX = event.getX();
                                lastTouchY = event.getY();
                                // a hit test result of 32 means the inside of the area was touched
                                activeArea.setHandleMode(type == CropArea.MOVE ? CropArea.HandleMode.Move : CropArea.HandleMode.Grow);
                                break;
                            }
                        }
                    }
                    break;


                case MotionEvent.ACTION_UP:
                    // The first selected area becomes settings.highlight, the others are disabled
                    // and face mode ends. The early return skips the recentring below; with
                    // nothing selected, control falls through.
                    if (settings.faceDetected) {
                        for (int i = 0; i < cropAreas.size(); i++) {
                            area = cropAreas.get(i);

                            if (area.isSelected()) {
                                settings.highlight = area;

                                for (int j = 0; j < cropAreas.size(); j++) {
                                    if (j != i) {
                                        cropAreas.get(j).setDisabled(true);
                                    }
                                }

                                fitAreaToView(area);
                                this.cropSettings.faceDetected = false;

                                return true;
                            }
                        }

                    } else if (activeArea != null) {
                        fitAreaToView(activeArea);
                        activeArea.setHandleMode(CropArea.HandleMode.None);
                    }
                    // Cleared on every ACTION_UP that does not return early, so the next drag
                    // starts fresh.
                    activeArea = null;
                    break;


                case MotionEvent.ACTION_MOVE:
                    if (settings.faceDetected) {
                        selectAreaAt(event);
                    } else {
                        if (activeArea != null) {
                            // Example: last x 100 and current x 112 give a dx of 12; storing the
                            // current position makes the next delta incremental.
                            activeArea.resize(handleType, event.getX() - lastTouchX, event.getY() - lastTouchY);
                            lastTouchX = event.getX();
                            lastTouchY = event.getY();

                            keepAreaInBounds(activeArea);
                        }
                    }
                    break;
            }

            // Recentring runs after up and move events but not on down.
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    center(true, true);

                    break;

                case MotionEvent.ACTION_MOVE:
                    center(true, true);

                    break;
            }
            // The event is consumed only while cropped is false.
            onTouchEvent = true;
        }

        return onTouchEvent;
    }

    /**
     * Pans the image so that the crop area stays inside the view
     *
     * @param cropArea the crop area
     */
    private void keepAreaInBounds(CropArea cropArea) {
        Rect targetRect = cropArea.rect;
        // dx1 is positive when the area sticks out past the left edge, and dx2 is negative when it
        // sticks out past the right edge; the left overflow wins when both occur. Example: view
        // 0..1000 and area -30..900 give dx1 30, so the image pans right by 30.
        int dx1 = Math.max(0, getLeft() - targetRect.left);
        int dx2 = Math.min(0, getRight() - targetRect.right);
        int dy1 = Math.max(0, getTop() - targetRect.top);
        int dy2 = Math.min(0, getBottom() - targetRect.bottom);

        dx1 = (dx1 != 0) ? dx1 : dx2;
        dy1 = (dy1 != 0) ? dy1 : dy2;

        if (dx1 != 0 || dy1 != 0) {
            panBy(dx1, dy1);
        }
    }

    /**
     * Zooms so the area fills about 60% of the view along its tighter axis, then pans it inside
     * the view.
     */
    private void fitAreaToView(CropArea cropArea) {
        Rect targetRect = cropArea.rect;
        float cropWidth = targetRect.width();
        float cropHeight = targetRect.height();

        float fitRatio = Math.min(getWidth() / cropWidth, getHeight() / cropHeight);
        // Example: view 1000x800, area 400x400, scale 1 give fitRatio min(2.5, 2) = 2 and
        // zoomLevel max(1, 1.2) = 1.2; the relative change 0.2/1.2 ≈ 0.17 exceeds 0.1, so the zoom
        // runs.
        float zoomLevel = Math.max(1.0f, fitRatio * 0.6f * getScale());

        if (Math.abs(zoomLevel - getScale()) / zoomLevel > 0.1) {
            // The area's centre is mapped through the image matrix to give the zoom focus point.
            float cropCenter[] = new float[] { cropArea.cropRect.centerX(), cropArea.cropRect.centerY() };
            getImageMatrix().mapPoints(cropCenter);

            zoomTo(zoomLevel, cropCenter[0], cropCenter[1], 300);
        }

        // Runs whether or not a zoom happened.
        keepAreaInBounds(cropArea);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Areas are painted after super.onDraw, so they appear over the image.
        for (int i = 0; i < cropAreas.size(); i++) {
            cropAreas.get(i).draw(canvas);
        }
    }

    /**
     * Replaces all existing areas with just this one.
     */
    public void setCropArea(CropArea cropArea) {
        cropAreas.clear();
        cropAreas.add(cropArea);

        this.invalidate();
    }
    /**
     * Shared with the caller: onTouchEvent reads cropped and faceDetected, sets highlight and
     * clears faceDetected.
     */
    private ImageCropHelper	cropSettings;
    public void setCropSettings(ImageCropHelper cropSetting){
        cropSettings = cropSetting;
    }
    public void loadBitmap(Bitmap bm) {
        this.setImageBitmap(bm);

        setImageBitmap(bm, true);
        setImageMatrix(getImageViewMatrix());

        int screenWidth = CropImageActivity.getScreenWidth();
        int height = CropImageActivity.getScreenHeight();
        Rect screenRect = new Rect(0, 0, screenWidth, height);
        // Example: a 1080x1920 screen gives size 864, left 108 and top 528, so the crop square is
        // (108, 528, 972, 1392).
        int size = Math.min(screenWidth, height) * 4 / 5;
        int left = (screenWidth - size) / 2;
        int top = (height - size) / 2;
        RectF cropRect = new RectF(left, top, left + size, top + size);

        CropArea cropArea = new CropArea(this);
        cropArea.init(this.getImageViewMatrix(), screenRect, cropRect, false, true);
		cropArea.setSelected(true);
        setCropArea(cropArea);
        fitAreaToView(cropArea);
        // Handle mode is reset after fitting, so no drag is active until the next ACTION_DOWN.
        cropArea.setHandleMode(CropArea.HandleMode.None);

        center(true, true);

        invalidate();
    }
}
