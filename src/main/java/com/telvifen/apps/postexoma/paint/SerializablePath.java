/*
 * An Android Path marked Serializable so shapes can parcel it; the copy constructor duplicates a
 * path.
 */
package com.telvifen.apps.postexoma.paint;

import android.graphics.Path;

import java.io.Serializable;

public class SerializablePath extends Path implements Serializable {

    public SerializablePath() {
        super();
    }

    SerializablePath(SerializablePath path) {
        super(path);
    }
}
