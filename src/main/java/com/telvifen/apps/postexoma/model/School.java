/*
 * Server school record with its id and name (nom), exposed through getters only.
 */
package com.telvifen.apps.postexoma.model;

public class School {
    private int id;
    private String nom;

    public int getId() {
        return id;
    }

    public String getNom() {
        return nom;
    }
}
