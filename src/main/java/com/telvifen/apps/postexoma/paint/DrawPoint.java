/*
 * A single-dot shape that keeps its point in x and y and draws it through a 3x3 matrix held as
 * nine row-major floats. Only the paint and coordinates are parcelled.
 */
package com.telvifen.apps.postexoma.paint;

import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

public class DrawPoint extends DrawShape {
    private float x, y;

    /**
     * The row-major layout gives drawX = v0*x + v1*y + v2. With {2,0,10, 0,2,5, ...}, the point
     * (3,4) draws at (16,13); the identity start draws at (x,y).
     */
    private float[] matrixValues = {1, 0, 0, 0, 1, 0, 0, 0, 1};

    public DrawPoint(float x, float y, SerializablePaint paint) {
        this.x = x;
        this.y = y;
        this.paint = paint;
    }

    private DrawPoint(Parcel in) {
        paint = (SerializablePaint) in.readSerializable();
        x = in.readFloat();
        // The read order matches writeToParcel: paint, then x, then y.
        y = in.readFloat();
    }

    @Override
    public void draw(Canvas canvas) {
        // The transformed coordinates are only drawn; x and y keep the point for later draws,
        // clones and parcels.
        float drawX = x * matrixValues[0] + y * matrixValues[1] + matrixValues[2];
        float drawY = x * matrixValues[3] + y * matrixValues[4] + matrixValues[5];
        canvas.drawPoint(drawX, drawY, paint.setStrokeWidth());
    }

    @Override
    public DrawShape clone(float scale) {
        SerializablePaint copyP = new SerializablePaint(paint);
        copyP.setScale(scale);
        // The clone carries x, y and a scaled copy of the paint, and its matrixValues start again
        // at identity.
        return new DrawPoint(x, y, copyP);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(paint);
        out.writeFloat(x);
        out.writeFloat(y);
    }

    public static final Parcelable.Creator<DrawPoint> CREATOR = new Parcelable.Creator<DrawPoint>() {
        @Override
        public DrawPoint createFromParcel(Parcel in) {
            return new DrawPoint(in);
        }

        @Override
        public DrawPoint[] newArray(int size) {
            return new DrawPoint[size];
        }
    };
}
