package com.telvifen.apps.postexoma.network;

import android.net.Uri;

import com.telvifen.apps.postexoma.AppController;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Callback;

public class ApiCall {
    public static void callLogin(String email, String password, Callback<JsonObject> callback) {
        AppController.getAPIService().login(email, password).enqueue(callback);
    }

    public static void callSignup(boolean is_prof, String first_name, String last_name, String email, String tel,
                                  String password, int lvl_id, int[] matiere_id, String school, String etab_key, Callback<JsonObject> callback) {
        String referrer_id = AppController.getSharedPreferences().getString("referrer", "");
        (is_prof ? AppController.getAPIService().signupProf(first_name,
                last_name, email, password, tel, matiere_id, 1) : AppController.getAPIService().signupStudent(first_name,
                last_name, email, password, tel, lvl_id, school, etab_key, referrer_id)).enqueue(callback);
    }

    public static void callResetPass(String email, Callback<JsonObject> callback) {
        AppController.getAPIService().resetPassword(email).enqueue(callback);
    }

    public static void callUpdatePass(String email, String new_pass, String token, Callback<JsonObject> callback) {
        AppController.getAPIService().updatePassword(email, new_pass, token).enqueue(callback);
    }

    public static void getLevels(Callback<JsonObject> callback) {
        AppController.getAPIService().getLevels().enqueue(callback);
    }

    public static void getClasses(Callback<JsonObject> callback) {
        AppController.getAPIService().getClasses().enqueue(callback);
    }

    public static void getProfile(Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getProfile(xAuthToken).enqueue(callback);
    }

    public static void callEditStudent(String prenom, String nom, String email, int lvlId, String tel, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().editStudent(xAuthToken, prenom, nom, email, lvlId, tel).enqueue(callback);
    }

    public static void callEditProf(String firstName, String lastName, String email, String tel,
                                    int lvlId, String school, int schoolId, int levelProf, String address, String swift,
                                    String rib, int prepa, int[] classes, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().editProf(xAuthToken, firstName, lastName, email, tel, lvlId, school, schoolId, levelProf,
                address, swift, rib, prepa, classes).enqueue(callback);
    }

    public static void getSchools(String name, Callback<JsonObject> callback) {
        AppController.getAPIService().getSchools(name).enqueue(callback);
    }

    public static void editUserImageView(File file, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        RequestBody filePart = RequestBody.create(MediaType.parse("image/jpg"), file);
        AppController.getAPIService().editUserImage(xAuthToken, filePart).enqueue(callback);
    }

    public static Uri createDynamicLink(int code, String email) {
        return FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://app-host.example/passwordreset.html?code="+code+"&email="+Uri.encode(email)))
                .setDomainUriPrefix("https://app-links.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder()
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.mobile")
                                .build())
                .buildDynamicLink().getUri();
    }

    public static void addExo(int lvlId, String name,
                              String chapitre, String message, File file_1, File file_2, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        RequestBody lvlBody = RequestBody.create(MediaType.parse("text/plain"), lvlId + "");
        RequestBody nameBody = RequestBody.create(MediaType.parse("text/plain"), name);
        RequestBody chapitreBody = RequestBody.create(MediaType.parse("text/plain"), chapitre);
        RequestBody messageBody = RequestBody.create(MediaType.parse("text/plain"), message);
        RequestBody file1Body = null;
        if (file_1 != null) {
            file1Body = RequestBody.create(MediaType.parse("image/jpg"), file_1);
        }
        RequestBody file2Body = null;
        if (file_2 != null) {
            file2Body = RequestBody.create(MediaType.parse("image/jpg"), file_2);
        }
        if (file1Body != null && file2Body != null) {
            AppController.getAPIService().addExo(xAuthToken, lvlBody, nameBody,
                    chapitreBody, messageBody, file1Body, file2Body).enqueue(callback);
        } else {
            AppController.getAPIService().addExo(xAuthToken, lvlBody, nameBody,
                    chapitreBody, messageBody, file1Body != null ? file1Body : file2Body).enqueue(callback);
        }
    }

    public static void getExos(int status, int page, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getExos(xAuthToken, status, page, 10).enqueue(callback);
    }

    public static void getExoDetail(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getExoDetail(xAuthToken, exoId).enqueue(callback);
    }

    public static void getResolvedExos(int exoId, int level, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getResolvedExos(xAuthToken, exoId, level, 10).enqueue(callback);
    }

    public static void deleteExo(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().deleteExo(xAuthToken, exoId).enqueue(callback);
    }

    public static void resendExo(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().resendExo(xAuthToken, exoId).enqueue(callback);
    }

    public static void sendComment(int exoId, int profId, int rate, String comment, int level, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().sendComment(xAuthToken, exoId, profId, rate, comment, level).enqueue(callback);
    }

    public static void setInProgressExo(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().inProgressExo(xAuthToken, exoId).enqueue(callback);
    }

    public static void cancelCall(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().cancelCall(xAuthToken, exoId).enqueue(callback);
    }

    public static void getCallerDetails(String twilioId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getCallerDetails(xAuthToken, twilioId).enqueue(callback);
    }

    public static void saveExo(int callId, String boardId, File bitmap, String twilioId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        RequestBody boardIdBody = RequestBody.create(MediaType.parse("text/plain"), boardId);
        RequestBody callIdBody = RequestBody.create(MediaType.parse("text/plain"), callId + "");
        RequestBody filePart = RequestBody.create(MediaType.parse("image/jpg"), bitmap);
        RequestBody twilioIdBody = RequestBody.create(MediaType.parse("text/plain"), twilioId);
        AppController.getAPIService().saveExo(xAuthToken, callIdBody, boardIdBody, filePart, twilioIdBody).enqueue(callback);
    }

    public static void saveExoProf(int callId, String boardId, File bitmap, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        RequestBody boardIdBody = RequestBody.create(MediaType.parse("text/plain"), boardId);
        RequestBody callIdBody = RequestBody.create(MediaType.parse("text/plain"), callId + "");
        RequestBody filePart = RequestBody.create(MediaType.parse("image/jpg"), bitmap);
        AppController.getAPIService().saveExoProf(xAuthToken, callIdBody, boardIdBody, filePart).enqueue(callback);
    }

    public static void saveFcmToken(String fcmToken, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().saveFCMToken(xAuthToken, fcmToken).enqueue(callback);
    }

    public static void createEphemeralKey(Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().createEphemeralKey(xAuthToken).enqueue(callback);
    }

    public static void createIntent(double montant, String customer, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().createIntent(xAuthToken, montant, customer).enqueue(callback);
    }

    public static void createIntentForfait(int forfaitId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().createIntentForfait(xAuthToken, forfaitId).enqueue(callback);
    }

    public static void getVirements(int page, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getHistory(xAuthToken, page, 20);
        AppController.getAPIService().getVirements(xAuthToken, page, 20).enqueue(callback);
    }

    public static void startCall(int profId, String followerId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().startCall(xAuthToken, profId, followerId).enqueue(callback);
    }

    public static void getPage(String slug, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getPage(xAuthToken, slug).enqueue(callback);
    }

    public static void getChat(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getChat(xAuthToken, exoId).enqueue(callback);
    }

    public static void postMessage(int profId, String message, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().postMessage(xAuthToken, profId, message).enqueue(callback);
    }

    public static void getForfaits(String profId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getForfaits(xAuthToken, profId).enqueue(callback);
    }

    public static void getHistory(int page, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getHistory(xAuthToken, page, 20).enqueue(callback);
    }

    public static void saveRecording(int callId, long duration_call, File bytes, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        RequestBody boardIdBody = RequestBody.create(MediaType.parse("text/plain"), callId+"");
        RequestBody durationCallBody = RequestBody.create(MediaType.parse("text/plain"), duration_call+"");
        RequestBody filePart = RequestBody.create(MediaType.parse("audio/*"), bytes);
        AppController.getAPIService().saveRecording(xAuthToken, boardIdBody, durationCallBody, filePart).enqueue(callback);
    }

    public static void payExpress(int callId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().payExpress(xAuthToken, callId).enqueue(callback);
    }

    public static void payExpressForfait(int callId, int profId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().payExpressForfait(xAuthToken, callId, profId).enqueue(callback);
    }
}
