// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.BitmapDescriptor. It
// holds a bitmap, a drawable resource or a default-marker hue; the map view turns it into a bitmap.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    private final int resId;
    private final float hue;

    BitmapDescriptor(Bitmap bitmap, int resId, float hue) {
        this.bitmap = bitmap;
        this.resId = resId;
        this.hue = hue;
    }

    // Used by the stand-in map view to draw the marker.
    public Bitmap getBitmap(Context context) {
        if (bitmap == null) {
            float density = context.getResources().getDisplayMetrics().density;
            if (resId != 0) {
                Drawable d = context.getResources().getDrawable(resId, context.getTheme());
                int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : (int) (32 * density);
                int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : (int) (32 * density);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bitmap));
            } else {
                // A pin: a filled circle of the hue over a short stem.
                int size = (int) (24 * density);
                bitmap = Bitmap.createBitmap(size, size * 3 / 2, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.HSVToColor(new float[]{hue, 1f, 0.9f}));
                canvas.drawRect(size * 0.45f, size / 2f, size * 0.55f, size * 1.5f, paint);
                canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            }
        }
        return bitmap;
    }
}
