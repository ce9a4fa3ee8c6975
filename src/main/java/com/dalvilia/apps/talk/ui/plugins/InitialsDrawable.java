package com.dalvilia.apps.talk.ui.plugins;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A filled circle in a colour with short white text, such as a group's initials, in its middle.
 */
public final class InitialsDrawable extends Drawable {
    private final String text;
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The text is drawn as given; callers pass initials (or a short tag such as "SOS").
     */
    public InitialsDrawable(String text, int color) {
        // The text must not be null, because draw reads its length.
        this.text = text;
        circlePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The circle fits the shorter side. For 100 by 80 bounds the radius is 40, so "AB" is
        // drawn at 32 and "SOS" at 24.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Only drawn inside the bounds, and the text size follows the current bounds on every
        // draw.
        canvas.drawCircle(cx, cy, radius, circlePaint);
        // Longer texts get a smaller size so they stay inside the circle.
        textPaint.setTextSize(text.length() > 2 ? radius * 0.6f : radius * 0.8f);
        // Centred vertically on the middle of the glyphs, not on the baseline.
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Both paints change together, so the initials fade with the circle.
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The area outside the circle stays transparent, so the drawable cannot report itself as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
