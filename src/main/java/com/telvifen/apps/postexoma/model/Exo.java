/*
 * Serializable holder for one exercise record. Scalar fields are read and written exactly as
 * stored. The three attachment getters turn a stored relative path into a full download URL: the
 * value of AppController.getServerUrl(), then "storage/", then the stored path, or an empty string
 * when nothing is stored. Only the getters add that prefix, so a value read from getFile_01,
 * getFile_02 or getResolution_file must not be passed back to its setter, or the prefix would be
 * applied twice.
 */
package com.telvifen.apps.postexoma.model;

import com.telvifen.apps.postexoma.AppController;

import java.io.Serializable;

public class Exo implements Serializable {
    private int id;
    private String created_at;
    private String matiere;
    private String chapitre;
    private String difficulty_level, message;
    /**
     * These hold whatever the setters received. The getters rebuild the URL from them on every
     * call, so a change in the server URL shows on the next read.
     */
    private String file_01, file_02;
    private String status;
    private int duration;
    private String name;
    private String resolution_file;
    /**
     * rate, prof_id and nb_messages are ints, so a value that was never set reads as 0 rather than
     * null.
     */
    private int rate;
    private int prof_id;
    /**
     * montant and solde are kept as strings, so any arithmetic on them needs parsing by the
     * caller.
     */
    private String montant;
    private String picture;
    private String twilio_id;
    private String board_id;
    private String level, solde;
    private int nb_messages;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getMatiere() {
        return matiere;
    }

    public void setMatiere(String matiere) {
        this.matiere = matiere;
    }

    public String getChapitre() {
        return chapitre;
    }

    public void setChapitre(String chapitre) {
        this.chapitre = chapitre;
    }

    public String getDifficulty_level() {
        return difficulty_level;
    }

    public void setDifficulty_level(String difficulty_level) {
        this.difficulty_level = difficulty_level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getFile_01() {
        // No separator is added between the server URL and "storage/", so the base URL has to
        // supply the trailing slash. With a base ending in "/" and a stored value of exos/a.jpg,
        // the result is that base followed by storage/exos/a.jpg. A null field gives "" rather
        // than null.
        return (file_01 != null)?AppController.getServerUrl() + "storage/"+file_01:"";
    }

    public void setFile_01(String file_01) {
        this.file_01 = file_01;
    }

    public String getFile_02() {
        return (file_02 != null)?AppController.getServerUrl() + "storage/"+file_02:"";
    }

    public void setFile_02(String file_02) {
        this.file_02 = file_02;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResolution_file() {
        // Same rule as getFile_01: a prefixed URL when set, an empty string when null.
        return (resolution_file != null)?AppController.getServerUrl() + "storage/"+resolution_file:"";
    }

    public void setResolution_file(String resolution_file) {
        this.resolution_file = resolution_file;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public int getProf_id() {
        return prof_id;
    }

    public void setProf_id(int prof_id) {
        this.prof_id = prof_id;
    }

    public String getMontant() {
        return montant;
    }

    public void setMontant(String montant) {
        this.montant = montant;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getTwilio_id() {
        return twilio_id;
    }

    public void setTwilio_id(String twilio_id) {
        this.twilio_id = twilio_id;
    }

    public String getBoard_id() {
        return board_id;
    }

    public void setBoard_id(String board_id) {
        this.board_id = board_id;
    }

    public int getNb_messages() {
        return nb_messages;
    }

    public void setNb_messages(int nb_messages) {
        this.nb_messages = nb_messages;
    }

    public String getLevel() {
        return level;
    }

    public String getSolde() {
        return solde;
    }

    public void setSolde(String solde) {
        this.solde = solde;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
