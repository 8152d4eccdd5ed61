package com.telvifen.apps.postexoma.ui;

import android.graphics.Path;

/**
 * One stroke of PaintView2, with the colour and width it was drawn with.
 */
class FingerPath {
    int color;
    float strokeWidth;
    Path path;

    FingerPath(int color, float strokeWidth, Path path) {
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.path = path;
    }
}
