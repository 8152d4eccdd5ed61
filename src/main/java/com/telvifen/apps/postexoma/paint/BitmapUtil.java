package com.telvifen.apps.postexoma.paint;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {
    // Scales the bitmap to fit inside width x height, keeping its aspect ratio.
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scaleWidth = ((float) width / w);
        float scaleHeight = ((float) height / h);
        float scale = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    // Centers the bitmap along each axis on which it is smaller than the given size.
    public static void setBitmapPosition(Bitmap bitmap, int width, int height, Matrix matrix) {
        // Offsets are computed before the checks, but only applied on axes where the bitmap is
        // smaller.
        float dx = (width - bitmap.getWidth()) / 2;
        float dy = (height - bitmap.getHeight()) / 2;
        if (bitmap.getWidth() < width && bitmap.getHeight() < height) {
            matrix.setTranslate(dx, dy);
        } else if (bitmap.getWidth() < width) {
            matrix.setTranslate(dx, 0);
        } else if (bitmap.getHeight() < height) {
            matrix.setTranslate(0, dy);
        }
    }
}
