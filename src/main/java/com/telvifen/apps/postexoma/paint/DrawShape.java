/*
 * Base for parcelable shapes that hold a paint, draw themselves and make scaled copies.
 */
package com.telvifen.apps.postexoma.paint;

import android.graphics.Canvas;
import android.os.Parcelable;

public abstract class DrawShape implements Parcelable {
    SerializablePaint paint;

    public abstract void draw(Canvas canvas);

    public abstract DrawShape clone(float scale);
}
