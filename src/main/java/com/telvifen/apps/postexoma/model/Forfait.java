/*
 * Holds either a plan's name, amount and duration or a transaction's amount and date, with getters
 * for each, plus a selection flag.
 */
package com.telvifen.apps.postexoma.model;

/**
 * A plan ("forfaits") and also a top-up transaction ("transactions"). checked is list state only.
 */
public class Forfait {
    private int id;
    private String name;
    private double amount;
    private int duration;
    private String created_at;
    /**
     * transient keeps this flag out of Gson and Java serialization, so every freshly parsed item
     * starts unchecked.
     */
    private transient boolean checked;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public int getDuration() {
        return duration;
    }

    public String getCreated_at() {
        return created_at;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
