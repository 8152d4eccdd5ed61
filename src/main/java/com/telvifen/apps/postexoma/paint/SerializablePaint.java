package com.telvifen.apps.postexoma.paint;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Paint with a scale factor: setStrokeWidth(float) sets the base width and setStrokeWidth()
 * applies base width x scale before drawing. Paint itself is not Serializable, so colour, flags,
 * style, join and cap are written by writeObject.
 */
public class SerializablePaint extends Paint implements Serializable {
    private float baseWidth;
    private float scale = 1;

    public SerializablePaint() {
        super();
    }

    public SerializablePaint(SerializablePaint paint) {
        super(paint);
        baseWidth = paint.baseWidth;
        scale = paint.scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    public void setStrokeWidth(float width) {
        baseWidth = width;
        super.setStrokeWidth(width);
    }

    public Paint setStrokeWidth() {
        super.setStrokeWidth(baseWidth * scale);
        return this;
    }

    public float getActualTextSize() {
        return getTextSize() * scale;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(getColor());
        out.writeInt(getFlags());
        out.writeInt(getStyle().ordinal());
        out.writeInt(getStrokeJoin().ordinal());
        out.writeInt(getStrokeCap().ordinal());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        setColor(in.readInt());
        setFlags(in.readInt());
        setStyle(Style.values()[in.readInt()]);
        setStrokeJoin(Join.values()[in.readInt()]);
        setStrokeCap(Cap.values()[in.readInt()]);
        super.setStrokeWidth(baseWidth);
    }
}
