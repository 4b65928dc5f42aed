/*
 * The score is clamped to 0–5 and drawn in five equal cells across the width. Each star is the
 * largest square that fits both its cell and the height. Every star is drawn grey, then drawn
 * again in amber clipped to its filled fraction, which is how partial scores appear. A touch maps
 * x to a cell and sets a whole score through setScore, which also redraws.
 */
package com.ixbera.app.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars showing a score from 0 to 5, filled in proportion (4.5 fills four and a half).
 * While enabled, a touch sets the score to the whole star under the finger; a layout that only
 * shows a score can set android:enabled="false".
 */
public class CustomRatingBar extends View {

    private static final int STARS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final float defaultSize;
    private float score = 0f;

    public CustomRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultSize = 24 * context.getResources().getDisplayMetrics().density;
    }

    public void setScore(float score) {
        // e.g. 7 becomes 5 and -1 becomes 0.
        this.score = Math.max(0f, Math.min(STARS, score));
        invalidate();
    }

    public float getScore() {
        return score;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 24dp per star by default, e.g. 240×48 px at density 2 when the parent allows it.
        setMeasuredDimension(resolveSize((int) (defaultSize * STARS), widthMeasureSpec),
                resolveSize((int) defaultSize, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            float cell = (float) getWidth() / STARS;
            // Rounds up to the cell under the finger, e.g. width 500 gives cell 100, and x 230
            // gives 2.3 → 3. A drag past either edge is clamped by setScore.
            setScore((float) Math.ceil(event.getX() / cell));
        }
        // Returning true keeps the MOVE events of the same gesture arriving.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = (float) getWidth() / STARS;
        float size = Math.min(cell, getHeight());
        float top = (getHeight() - size) / 2;
        for (int i = 0; i < STARS; i++) {
            setStarPath(i * cell + (cell - size) / 2, top, size);
            paint.setColor(0xFFDDDDDD);
            canvas.drawPath(star, paint);
            // e.g. score 3.4 fills stars 0–2 fully, star 3 to 0.4, and star 4 not at all.
            float fill = Math.max(0f, Math.min(1f, score - i));
            if (fill > 0) {
                // save/restore keeps each clip limited to the current star.
                canvas.save();
                canvas.clipRect(i * cell + (cell - size) / 2, top, i * cell + (cell - size) / 2 + size * fill, top + size);
                paint.setColor(0xFFFFC107);
                canvas.drawPath(star, paint);
                canvas.restore();
            }
        }
    }

    // Five-pointed star inside the square (left, top, size), outer and inner points alternating.
    private void setStarPath(float left, float top, float size) {
        star.reset();
        float cx = left + size / 2, cy = top + size / 2;
        float outer = size / 2, inner = outer * 0.4f;
        for (int p = 0; p < 10; p++) {
            // Starts at -π/2 so the first point is at the top and advances 36° per point; even
            // points use the outer radius and odd points the inner radius (40%).
            double angle = Math.PI / 5 * p - Math.PI / 2;
            float r = p % 2 == 0 ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (p == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
