/*
 * Keeps the pan offset and scale of an image shown in a viewport, and is pure arithmetic with no
 * Android types. reset computes a fit scale that shows the whole image, or the full width for tall
 * images, and zoomBy and pan change the zoom and offset from there. After every change clamp
 * centres any side smaller than the viewport and keeps larger sides covering it.
 */
package com.miretia.nativev3.ui;

/** Pure bounded pan/zoom transform for the attachment viewer. */
public final class MessageImageViewport {
    private float width;
    private float height;
    private float imageWidth;
    private float imageHeight;
    /**
     * Scale that shows the whole image at zoom 1; the drawn scale is fit times zoom.
     */
    private float fit;
    private float zoom = 1f;
    /**
     * x and y are the image's top-left corner in viewport pixels, so they are 0 or negative once
     * the image overflows.
     */
    private float x;
    private float y;
    public void reset(float viewportWidth, float viewportHeight, float contentWidth, float contentHeight) {
        reset(viewportWidth, viewportHeight, contentWidth, contentHeight, false);
    }

    /** @param fitWide fill the viewport width and anchor at the top when the image is more than 1.3 times
     * taller, relative to its width, than the viewport; the image then scrolls vertically. */
    public void reset(float viewportWidth, float viewportHeight,
                      float contentWidth, float contentHeight, boolean fitWide) {
        width = Math.max(0f, viewportWidth);
        height = Math.max(0f, viewportHeight);
        imageWidth = Math.max(0f, contentWidth);
        imageHeight = Math.max(0f, contentHeight);
        // Contain fit: a 1000x2000 viewport with a 500x500 image gives min(2, 4) = 2, drawn at
        // 1000x1000 with x = 0 and y = 500.
        fit = contentWidth > 0f && contentHeight > 0f
            ? Math.min(width / contentWidth, height / contentHeight) : 0f;
        boolean wide = fitWide && viewportWidth > 0f && viewportHeight > 0f &&
            contentWidth > 0f && contentHeight / contentWidth > viewportHeight / viewportWidth * 1.3f;
        if (wide) fit = viewportWidth / contentWidth;
        zoom = 1f;
        x = (width - contentWidth * fit) / 2f;
        y = wide ? 0f : (height - contentHeight * fit) / 2f;
        clamp();
    }
    public void zoomBy(float scale, float focusViewportX, float focusViewportY) {
        // Without a usable fit, or with a zero, negative or non-finite scale, nothing changes.
        if (fit <= 0f || !Float.isFinite(scale) || scale <= 0f) { return; }
        // Zoom stays between 1 and 5 times the fit scale.
        float next = Math.max(1f, Math.min(5f, zoom * scale));
        float adjust = next / zoom;
        // Keeps the image point under the focus fixed: zoom 1 to 2 at focus 500 with x = 0 gives x
        // = 500 - 500 * 2 = -500.
        x = focusViewportX - (focusViewportX - x) * adjust;
        y = focusViewportY - (focusViewportY - y) * adjust;
        zoom = next;
        clamp();
    }
    public void pan(float deltaX, float deltaY) {
        if (!Float.isFinite(deltaX) || !Float.isFinite(deltaY)) { return; }
        x += deltaX;
        y += deltaY;
        clamp();
    }
    private void clamp() {
        float renderWidth = imageWidth * scale();
        float renderHeight = imageHeight * scale();
        float minX = width - renderWidth;
        float minY = height - renderHeight;
        // A side smaller than the viewport is centred; a larger one is held between width -
        // renderWidth and 0, so no gap opens at either edge.
        x = renderWidth <= width ? minX / 2f : Math.max(minX, Math.min(0f, x));
        y = renderHeight <= height ? minY / 2f : Math.max(minY, Math.min(0f, y));
    }
    public float scale() { return fit * zoom; }
    public float zoom() { return zoom; }
    public float x() { return x; }
    public float y() { return y; }
}
