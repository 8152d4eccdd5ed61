/*
 * User profile that doubles as an ActiveAndroid row in the local "User" table and as a Gson
 * target. @Column names the database column for each persisted field, and @SerializedName names
 * the JSON key wherever it differs from the field name. Fields without @Column, namely matieres,
 * pricePerMinute and minimumToPay, are filled from JSON but not stored, so a User loaded from the
 * database has them null or 0. Like Exo, getPicture returns a full storage URL while setPicture
 * stores the raw value.
 */
package com.telvifen.apps.postexoma.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.SerializedName;
import com.telvifen.apps.postexoma.AppController;

import java.io.Serializable;
import java.util.List;

@Table(name = "User")
public class User extends Model implements Serializable {
    /**
     * userId carries the JSON "id" key and is kept apart from the local row id that
     * ActiveAndroid's Model manages itself.
     */
    @Column(name = "userId")
    @SerializedName("id")
    private int userId;

    @Column(name = "firstName")
    @SerializedName("first_name")
    private String firstName;

    @Column(name = "lastName")
    @SerializedName("last_name")
    private String lastName;

    @Column(name = "email")
    private String email;

    @Column(name = "tel")
    private String tel;

    @Column(name = "levelId")
    @SerializedName("level_id")
    private int levelId;

    /**
     * The JSON key matiere_id fills classId, which is stored in the column classId.
     */
    @Column(name = "classId")
    @SerializedName("matiere_id")
    private int classId;

    @Column(name = "prepa")
    private int prepa;

    @Column(name = "school")
    @SerializedName("school_name")
    private String school;

    /**
     * solde is held as a String in both JSON and the column, so numeric use needs parsing.
     */
    @Column(name = "solde")
    private String solde;

    @Column(name = "twilioId")
    @SerializedName("twilio_id")
    private String twilioId;

    @Column(name = "picture")
    private String picture;

    /**
     * is_prof is matched to the JSON key "is_prof" but stored in the column isProf, and it is held
     * as an int rather than a boolean.
     */
    @Column(name = "isProf")
    private int is_prof;

    /**
     * Not a column, so this list exists only on objects built from JSON or set in code.
     */
    private List<Level> matieres;

    /**
     * levelProf comes from level_prof and is separate from levelId, which comes from level_id;
     * each has its own column.
     */
    @Column(name = "levelProf")
    @SerializedName("level_prof")
    private int levelProf;

    @Column(name = "principalStudy")
    @SerializedName("formation_principale")
    private String principalStudy;

    @Column(name = "schoolId")
    @SerializedName("ecole_id")
    private int schoolId;

    @Column(name = "otherSchool")
    @SerializedName("autre_ecole")
    private String otherSchool;

    /**
     * pricePerMinute and minimumToPay are JSON-only as well; when left unset, these doubles read
     * as 0.0.
     */
    @SerializedName("price_per_minute")
    private double pricePerMinute;

    @SerializedName("minimum_to_pay")
    private double minimumToPay;

    @Column(name = "swift")
    private String swift;

    @Column(name = "address")
    private String address;

    @Column(name = "schoolKey")
    @SerializedName("etablissement_key")
    private String schoolKey;

    @Column(name = "rib")
    private String rib;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public int getLevelId() {
        return levelId;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public String getSolde() {
        return solde;
    }

    public void setSolde(String solde) {
        this.solde = solde;
    }

    public String getTwilioId() {
        return twilioId;
    }

    public void setTwilioId(String twilioId) {
        this.twilioId = twilioId;
    }

    public String getPicture() {
        // Same prefixing as Exo's file getters: the server URL, then "storage/", then the stored
        // value, or "" when nothing is stored. The returned value therefore differs from what
        // setPicture received.
        return (picture != null) ? AppController.getServerUrl() + "storage/" + picture : "";
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public int getIs_prof() {
        return is_prof;
    }

    public void setIs_prof(int is_prof) {
        this.is_prof = is_prof;
    }

    public int getLevelProf() {
        return levelProf;
    }

    public void setLevelProf(int levelProf) {
        this.levelProf = levelProf;
    }

    public String getPrincipalStudy() {
        return principalStudy;
    }

    public void setPrincipalStudy(String principalStudy) {
        this.principalStudy = principalStudy;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getOtherSchool() {
        return otherSchool;
    }

    public void setOtherSchool(String otherSchool) {
        this.otherSchool = otherSchool;
    }

    public String getSwift() {
        return swift;
    }

    public void setSwift(String swift) {
        this.swift = swift;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSchoolKey() {
        return schoolKey;
    }

    public void setSchoolKey(String schoolKey) {
        this.schoolKey = schoolKey;
    }

    public String getRib() {
        return rib;
    }

    public void setRib(String rib) {
        this.rib = rib;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getPrepa() {
        return prepa;
    }

    public void setPrepa(int prepa) {
        this.prepa = prepa;
    }

    public List<Level> getMatieres() {
        return matieres;
    }

    public void setMatieres(List<Level> matieres) {
        this.matieres = matieres;
    }

    public double getPricePerMinute() {
        return pricePerMinute;
    }

    public void setPricePerMinute(double pricePerMinute) {
        this.pricePerMinute = pricePerMinute;
    }

    public double getMinimumToPay() {
        return minimumToPay;
    }

    public void setMinimumToPay(double minimumToPay) {
        this.minimumToPay = minimumToPay;
    }
}
