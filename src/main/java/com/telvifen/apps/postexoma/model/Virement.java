/*
 * Read-only transfer record; the amount (montant) is kept as a string, next to its creation time.
 */
package com.telvifen.apps.postexoma.model;

public class Virement {
    private String montant;
    private String created_at;

    public String getMontant() {
        return montant;
    }

    public String getCreated_at() {
        return created_at;
    }
}
