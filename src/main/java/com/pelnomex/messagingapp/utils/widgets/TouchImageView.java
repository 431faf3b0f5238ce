package com.pelnomex.messagingapp.utils.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView with pinch zoom and pan. The image is fitted to the view and centred (like
 * FIT_CENTER); it can then be zoomed up to MAX_ZOOM times and dragged, never past its edges. While
 * zoomed, canScrollHorizontally tells a parent ViewPager whether the image still has room to pan,
 * so the pager turns the page only at an edge.
 */
public class TouchImageView extends NetworkImageView {

    private static final float MAX_ZOOM = 4f;
    private static final int INVALID_POINTER_ID = -1;

    private Matrix fitMatrix;
    private Matrix imageMatrix;
    private RectF imageBounds;
    private PointF lastTouch;
    private ScaleGestureDetector scaleDetector;
    /** Zoom over the fitted size: 1 is not zoomed. */
    private float zoom = 1f;
    private int activePointerId = INVALID_POINTER_ID;
    /** The bitmap (or drawable) the matrix was last fitted to. */
    private Object fittedImage;

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        fitMatrix = new Matrix();
        imageMatrix = new Matrix();
        imageBounds = new RectF();
        lastTouch = new PointF();
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        fitImage();
    }

    /**
     * Shows a bitmap from local storage. NetworkImageView clears the image on every layout while it
     * has no URL, showing its default image instead, so the bitmap is kept as that default.
     */
    public void setLocalImageBitmap(Bitmap bitmap) {
        setDefaultImageBitmap(bitmap);
        setImageBitmap(bitmap);
    }

    /**
     * Back to the fitted, unzoomed image.
     */
    public void resetZoom() {
        if (scaleDetector == null) return;
        zoom = 1f;
        imageMatrix.set(fitMatrix);
        setImageMatrix(imageMatrix);
    }

    // setImageBitmap goes through setImageDrawable. The same bitmap set again (NetworkImageView does
    // so on layout) keeps the zoom; a new image is fitted afresh.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        onImageChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        onImageChanged();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        onImageChanged();
    }

    private void onImageChanged() {
        // Called from the ImageView constructor too, before init() has run
        if (scaleDetector == null) return;
        Drawable drawable = getDrawable();
        Object image = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : drawable;
        if (image != fittedImage) {
            fittedImage = image;
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Scales the image to fit the view and centres it, and resets the zoom.
     */
    private void fitImage() {
        if (scaleDetector == null) return;
        fitMatrix.reset();
        Drawable drawable = getDrawable();
        float viewWidth = getContentWidth();
        float viewHeight = getContentHeight();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            float drawableWidth = drawable.getIntrinsicWidth();
            float drawableHeight = drawable.getIntrinsicHeight();
            float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
            fitMatrix.setScale(scale, scale);
            fitMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f,
                    (viewHeight - drawableHeight * scale) / 2f);
        }
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(event.getX(), event.getY());
                activePointerId = event.getPointerId(0);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch: keep the pager from taking it as a swipe
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex < 0) break;
                float x = event.getX(pointerIndex);
                float y = event.getY(pointerIndex);
                if (!scaleDetector.isInProgress() && zoom > 1f) {
                    imageMatrix.postTranslate(x - lastTouch.x, y - lastTouch.y);
                    fixTranslation();
                    setImageMatrix(imageMatrix);
                }
                lastTouch.set(x, y);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the dragging finger lifts, the drag goes on with another one
                int pointerIndex = event.getActionIndex();
                if (event.getPointerId(pointerIndex) == activePointerId) {
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouch.set(event.getX(newPointerIndex), event.getY(newPointerIndex));
                    activePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    /**
     * True while zoomed and the image goes on past the view's edge on that side: negative direction
     * is the left edge, positive the right edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scaleDetector == null || zoom <= 1f || getDrawable() == null) return false;
        RectF bounds = getImageBounds();
        if (direction < 0) {
            return bounds.left < -0.5f;
        } else {
            return bounds.right > getContentWidth() + 0.5f;
        }
    }

    /**
     * Keeps the image on screen: a side smaller than the view is centred, a larger one leaves no
     * gap at its edges.
     */
    private void fixTranslation() {
        RectF bounds = getImageBounds();
        float dx = fixOffset(bounds.left, bounds.right, getContentWidth());
        float dy = fixOffset(bounds.top, bounds.bottom, getContentHeight());
        imageMatrix.postTranslate(dx, dy);
    }

    private static float fixOffset(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }

    /**
     * The image's rectangle in content coordinates (inside the padding), as now drawn.
     */
    private RectF getImageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            imageBounds.setEmpty();
        } else {
            imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            imageMatrix.mapRect(imageBounds);
        }
        return imageBounds;
    }

    private float getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
            if (newZoom == 1f) {
                resetZoom();
                return true;
            }
            float factor = newZoom / zoom;
            zoom = newZoom;
            imageMatrix.postScale(factor, factor,
                    detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
            fixTranslation();
            setImageMatrix(imageMatrix);
            return true;
        }
    }
}
