/*
 * Level id and label; it is Serializable so a Level can travel in a Bundle, as the pager adapter's
 * "class" argument does.
 */
package com.telvifen.apps.postexoma.model;

import java.io.Serializable;

public class Level implements Serializable {
    private int id;
    private String label;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
