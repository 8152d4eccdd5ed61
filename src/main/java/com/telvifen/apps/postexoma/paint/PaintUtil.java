/*
 * Helpers for measuring text bounds and the spread between two touches.
 */
package com.telvifen.apps.postexoma.paint;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

public class PaintUtil {
    public static Rect measureText(SerializablePaint paint, String text) {
        Rect bounds = new Rect();
        // Works on a copy so that setting the actual text size leaves the caller's paint
        // untouched.
        Paint copyP = new Paint(paint);
        copyP.setTextSize(paint.getActualTextSize());
        copyP.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    public static float getDistance(MotionEvent event) {
        // Uses pointers 0 and 1, so the event must hold at least two touches.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
