package com.ixbera.app.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Map marker helpers.
 */
public class MapUtils {

    private final Context context;

    public MapUtils(Context context) {
        this.context = context;
    }

    // Draws the drawable at its own size and writes the text centred across it, in the upper part
    // where a pin's head is.
    public Bitmap GetBitmapMarker(int resId, String text) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(height / 4f);
        // Shrinks long text to fit within 80% of the width.
        float textWidth = paint.measureText(text);
        if (textWidth > width * 0.8f) {
            paint.setTextSize(paint.getTextSize() * width * 0.8f / textWidth);
        }
        float baseline = height * 0.4f - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, width / 2f, baseline, paint);
        return bitmap;
    }
}
