/*
 * Carries PaintView's shapes and its last width and height through view state saving.
 * writeToParcel writes the superclass state, the shape count, each shape with its class name, then
 * the width and then the height. The Parcel constructor reads them back in exactly that order. Any
 * field added must therefore be written and read at the same position in both.
 */
package com.telvifen.apps.postexoma.paint;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import java.util.ArrayList;

/**
 * PaintView's saved state: its shapes and last dimensions. DrawShape has no CREATOR, so each
 * shape is parcelled with its class (DrawPath or DrawPoint).
 */
public class SavedState extends View.BaseSavedState {
    /**
     * Initialised here because the Parcel constructor adds into this list instead of assigning it.
     */
    private ArrayList<DrawShape> mDrawShapes = new ArrayList<>();
    private int mLastDimensionW;
    private int mLastDimensionH;

    public SavedState(Parcelable superState, ArrayList<DrawShape> shapes, int lastDimensionW, int lastDimensionH) {
        super(superState);
        mDrawShapes = shapes;
        mLastDimensionW = lastDimensionW;
        mLastDimensionH = lastDimensionH;
    }

    private SavedState(Parcel in) {
        super(in);
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            // Each shape is rebuilt through DrawShape's class loader, the app's own, so the
            // framework can find the DrawPath or DrawPoint class named in the parcel.
            mDrawShapes.add(in.readParcelable(DrawShape.class.getClassLoader()));
        }
        mLastDimensionW = in.readInt();
        mLastDimensionH = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(mDrawShapes.size());
        for (DrawShape shape : mDrawShapes) {
            out.writeParcelable(shape, flags);
        }
        out.writeInt(mLastDimensionW);
        out.writeInt(mLastDimensionH);
    }

    public ArrayList<DrawShape> getDrawShapes() {
        return mDrawShapes;
    }

    public int getLastDimensionW() {
        return mLastDimensionW;
    }

    public int getLastDimensionH() {
        return mLastDimensionH;
    }

    /**
     * The static CREATOR is what the framework uses to rebuild this state from a Parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };
}
