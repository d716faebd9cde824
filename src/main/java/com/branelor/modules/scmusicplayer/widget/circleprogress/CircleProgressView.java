/*
 * Custom view that draws a white stroked ring with centred text. While spinning, onDraw draws a
 * quarter arc and posts the next animation frame itself, so spin() only has to start the loop, and
 * stopSpinning() ends it and redraws a full ring. The text shows only in TEXT mode and, while
 * spinning, only if showTextWhileSpinning is set.
 */
package com.branelor.modules.scmusicplayer.widget.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinner: an arc that turns while spin() is in force, with its text in the middle.
 */
public class CircleProgressView extends View {
    private static final float ARC_SWEEP = 90f;
    /**
     * At 8 degrees a frame, one full turn takes 45 frames.
     */
    private static final float DEGREES_PER_FRAME = 8f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String text = "";
    private float textSize = 50;
    private TextMode textMode = TextMode.TEXT;
    private boolean showTextWhileSpinning;
    private boolean unitVisible = true;
    private boolean autoTextSize = true;
    private boolean spinning;
    private float angle;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
    }

    public void setShowTextWhileSpinning(boolean showTextWhileSpinning) {
        this.showTextWhileSpinning = showTextWhileSpinning;
    }

    public void setUnitVisible(boolean unitVisible) {
        this.unitVisible = unitVisible;
    }

    public void setAutoTextSize(boolean autoTextSize) {
        this.autoTextSize = autoTextSize;
    }

    public void spin() {
        spinning = true;
        postInvalidateOnAnimation();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side and the arc's bounds are inset by it; a
        // 200x200 view gets a 20 px stroke and bounds from 20 to 180.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        arcPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, angle, spinning ? ARC_SWEEP : 360f, false, arcPaint);

        if (textMode == TextMode.TEXT && (!spinning || showTextWhileSpinning)) {
            // The size is given in pixels of a 100 px circle and scales with the view; an
            // automatic size fills half the circle.
            float scale = bounds.width() / 100f;
            // Continuing that example, bounds 160 px wide give a scale of 1.6, so size 50 becomes
            // 80 px; the automatic size is half the bounds' height, also 80 px.
            textPaint.setTextSize(autoTextSize ? bounds.height() / 2 : textSize * scale);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyphs' vertical middle sits on the centre.
            float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, bounds.centerX(), baseline, textPaint);
        }

        if (spinning) {
            // The modulo keeps the start angle within 0 to 360 however long it spins; the angle is
            // kept after stopping, so the next spin resumes from there.
            angle = (angle + DEGREES_PER_FRAME) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
