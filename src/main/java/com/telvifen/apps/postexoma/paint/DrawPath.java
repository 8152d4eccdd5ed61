/*
 * A freehand stroke shape: it holds a path and a paint, draws the path and clones itself with a
 * scaled paint. Paint and path are parcelled as serializables.
 */
package com.telvifen.apps.postexoma.paint;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

public class DrawPath extends DrawShape {
    private SerializablePath path;

    public DrawPath(SerializablePath path, SerializablePaint paint) {
        this.path = path;
        this.paint = paint;
    }

    private DrawPath(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
        // Fields are read back in the order writeToParcel writes them, paint first and then path,
        // and the two must stay in step.
        path = (SerializablePath) in.readSerializable();
    }

    @Override
    public void draw(Canvas canvas) {
        // Draws with the Paint that paint.setStrokeWidth() returns.
        canvas.drawPath(path, paint.setStrokeWidth());
    }

    @Override
    public DrawShape clone(float scale) {
        // The clone gets its own paint and path objects, and only the new paint is given the
        // scale.
        SerializablePaint copyP = new SerializablePaint(paint);
        copyP.setScale(scale);
        return new DrawPath(new SerializablePath(path), copyP);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(paint);
        dest.writeSerializable(path);
    }

    public static final Parcelable.Creator<DrawPath> CREATOR = new Parcelable.Creator<DrawPath>() {
        @Override
        public DrawPath createFromParcel(Parcel in) {
            return new DrawPath(in);
        }

        @Override
        public DrawPath[] newArray(int size) {
            return new DrawPath[size];
        }
    };
}
