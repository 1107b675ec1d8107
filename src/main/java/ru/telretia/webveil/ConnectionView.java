package ru.telretia.webveil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/** The connect button: the logo inside a glowing ring whose colour follows the connection state. */
public final class ConnectionView extends View {
    /**
     * Pixels with alpha below 16 of 255 count as background when measuring the ink box.
     */
    private static final int INK_ALPHA = 16;
    private static final float INK_BRIGHTEN = 2.4f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF markBox = new RectF();
    private final Bitmap logo;
    private Bitmap logoScaled;
    // Centre of the bounding box of the opaque marks inside the logo bitmap — the icon is drawn
    // aligned on it, not on the bitmap centre, so asymmetric padding in the asset can't pull it off the ring.
    private boolean inkReady;
    private float inkCx;
    private float inkCy;
    /**
     * State 2 drives the ring toward mix 1, states 1, 3 and 4 draw the spinning dots, and state 3
     * disables the button.
     */
    private int state;
    private boolean animationActive;
    /**
     * Blend from 0 to 1 between the two ring colours; from, target and changed describe the
     * running transition.
     */
    private float mix;
    private float from;
    private float target;
    private long changed;

    public ConnectionView(Context context) {
        super(context);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Подключиться");
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.nowlog);
        // Brighten the logo with a gain-only colour matrix; alpha is left unchanged, so every
        // transparent pixel stays transparent.
        ColorMatrix gain = new ColorMatrix(new float[]{
                INK_BRIGHTEN, 0, 0, 0, 0,
                0, INK_BRIGHTEN, 0, 0, 0,
                0, 0, INK_BRIGHTEN, 0, 0,
                0, 0, 0, 1, 0,
        });
        markPaint.setFilterBitmap(true);
        markPaint.setColorFilter(new ColorMatrixColorFilter(gain));
    }

    /** Finds the centre of the ink (opaque-pixel) bounding box so the glyph can be centred visually. */
    private void ensureInk() {
        if (inkReady || logo == null) {
            return;
        }
        // Set before scanning so the scan runs at most once, even when no pixel passes the
        // threshold. Reading one row at a time avoids a full-size pixel buffer.
        inkReady = true;
        int w = logo.getWidth();
        int h = logo.getHeight();
        int minX = w;
        int minY = h;
        int maxX = -1;
        int maxY = -1;
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            logo.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if ((row[x] >>> 24) >= INK_ALPHA) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        // A fully transparent logo falls back to the bitmap centre.
        if (maxX < 0) {
            inkCx = w / 2f;
            inkCy = h / 2f;
            return;
        }
        // The +1 makes the maximum inclusive: ink columns 10..29 give 20, the middle of those 20
        // pixels.
        inkCx = (minX + maxX + 1) / 2f;
        inkCy = (minY + maxY + 1) / 2f;
    }

    public void setConnectionState(int nextState) {
        if (state == nextState) {
            return;
        }
        // Captures the current blend first, so a change mid-transition starts from the visible
        // colour instead of jumping.
        updateMix();
        state = nextState;
        from = mix;
        target = nextState == 2 ? 1f : 0f;
        changed = SystemClock.uptimeMillis();
        // Without animation the colour snaps straight to the new target.
        if (!animationActive) {
            mix = target;
        }
        setContentDescription(nextState == 0 ? "Подключиться" : nextState == 3 ? "Отключаемся" : "Отключиться");
        setEnabled(nextState != 3);
        invalidate();
    }

    public void setAnimationActive(boolean active) {
        animationActive = active;
        if (!active) {
            // Snapping here keeps a later draw from showing a half-finished blend.
            mix = target;
        } else {
            invalidate();
        }
    }

    private void updateMix() {
        // Smoothstep over 380 ms: at 95 ms progress is 0.25 and value 0.15625; at 190 ms both are
        // 0.5.
        float progress = Math.min(1f, (SystemClock.uptimeMillis() - changed) / 380f);
        float value = progress * progress * (3f - 2f * progress);
        mix = from + (target - from) * value;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        logoScaled = null;
        if (logo == null || w <= 0 || h <= 0) {
            return;
        }
        // Size the glyph so its full diagonal spans 64 artboard units, independent of the bitmap's size.
        ensureInk();
        float density = getResources().getDisplayMetrics().density;
        // The layout uses a 190-unit square, scaled by at most density. A 380-px view at density 3
        // gives min(3, 2) = 2.
        float baseScreen = Math.min(density, Math.min(w / 190f, h / 190f));
        float logoDiag = (float) Math.hypot(logo.getWidth(), logo.getHeight());
        if (logoDiag <= 0f) {
            return;
        }
        // A 640x480 logo has diagonal 800, giving scale 0.08 and 51.2x38.4 units.
        float logoScale = 64f / logoDiag;
        int scaledW = Math.max(1, Math.round(logo.getWidth() * logoScale * baseScreen));
        int scaledH = Math.max(1, Math.round(logo.getHeight() * logoScale * baseScreen));
        // Very small sizes are drawn from the original bitmap instead.
        if (scaledW < 8 || scaledH < 8) {
            return;
        }
        logoScaled = Bitmap.createScaledBitmap(logo, scaledW, scaledH, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animationActive) {
            updateMix();
        }
        ensureInk();
        // mix 0 gives rgb(255, 83, 113); mix 1 gives rgb(99, 255, 136).
        int ring = Color.rgb(
                Math.round(255f - 156f * mix),
                Math.round(83f + 172f * mix),
                Math.round(113f + 23f * mix)
        );
        float density = getResources().getDisplayMetrics().density;
        float scale = Math.min(density, Math.min(getWidth() / 190f, getHeight() / 190f));
        canvas.save();
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(scale, scale);

        paint.setStyle(Paint.Style.FILL);
        // Five halo discs, radius 91 down to 71, drawn outermost first with alpha rising 3, 5, 7,
        // 9, 11.
        for (int i = 5; i >= 1; i--) {
            paint.setColor(ring);
            paint.setAlpha(3 + (5 - i) * 2);
            canvas.drawCircle(0, 0, 66 + i * 5, paint);
        }

        paint.setAlpha(255);
        paint.setColor(Color.rgb(13, 23, 21));
        canvas.drawCircle(0, 0, 66, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.3f);
        // setColor replaces the alpha too, so every setAlpha must follow its setColor.
        paint.setColor(ring);
        paint.setAlpha(65);
        canvas.drawCircle(0, 0, 66, paint);

        paint.setColor(Color.rgb(32, 48, 42));
        paint.setStrokeWidth(1f);
        canvas.drawCircle(0, 0, 77, paint);
        if (state == 1 || state == 3 || state == 4) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 20; i++) {
                // Twenty dots 4° apart with alpha rising toward the head. The arc turns 1° per 5
                // ms, which is 200° a second.
                double angle = Math.toRadians(i * 4 + SystemClock.uptimeMillis() / 5.0);
                paint.setColor(ring);
                paint.setAlpha(25 + i * 11);
                canvas.drawCircle((float) Math.cos(angle) * 77, (float) Math.sin(angle) * 77, 1.8f, paint);
            }
        }
        if (isPressed() || isFocused()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(ring);
            paint.setAlpha(120);
            paint.setStrokeWidth(1.5f);
            canvas.drawCircle(0, 0, 70, paint);
        }
        // Brand mark, brightened and centred on its own ink box centre (not the bitmap centre)
        // so any asymmetric padding in the asset can't throw the icon off the ring.
        if (logoScaled != null) {
            // fit converts logo pixels to logoScaled pixels, so the ink centre lands on the ring
            // centre. logoScaled is already in screen pixels, so the canvas scale is undone first.
            float fit = logoScaled.getWidth() / (float) logo.getWidth();
            canvas.scale(1f / scale, 1f / scale);
            canvas.drawBitmap(logoScaled, -inkCx * fit, -inkCy * fit, markPaint);
        } else if (logo != null) {
            // Unscaled fallback: the whole bitmap is drawn into a box whose diagonal is 64 units,
            // offset so the ink centre sits at the origin.
            float logoDiag = (float) Math.hypot(logo.getWidth(), logo.getHeight());
            float scaleFactor = 64f / logoDiag;
            float drawW = logo.getWidth() * scaleFactor;
            float drawH = logo.getHeight() * scaleFactor;
            markBox.set(-inkCx * scaleFactor, -inkCy * scaleFactor,
                    -inkCx * scaleFactor + drawW, -inkCy * scaleFactor + drawH);
            canvas.drawBitmap(logo, null, markBox, markPaint);
        }
        canvas.restore();

        // Keep redrawing while the dots spin, or for 400 ms after a change so the 380 ms blend
        // finishes.
        if (animationActive && (state == 1 || state == 3 || state == 4 || SystemClock.uptimeMillis() - changed < 400)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws the pressed/focused halo when the press or focus state flips.
        invalidate();
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        // Accessibility services announce the view as a button.
        info.setClassName("android.widget.Button");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the redraw loop once the view leaves the window.
        animationActive = false;
        super.onDetachedFromWindow();
    }
}
