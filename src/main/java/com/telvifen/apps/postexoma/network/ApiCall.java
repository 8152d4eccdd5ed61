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
        // Sends the credentials as given, with no stored token attached.
        AppController.getAPIService().login(email, password).enqueue(callback);
    }

    public static void callSignup(boolean isProf, String firstName, String lastName, String email, String tel,
                                  String password, int levelId, int[] matiereIds, String school, String code, Callback<JsonObject> callback) {
        // The referrer is read from shared preferences, empty when never saved, and only the
        // student branch uses it. The prof branch sends matiereIds and a fixed 1 in place of
        // levelId, school, code and referrer, while the student branch ignores matiereIds. Both
        // branches yield a call of the same type, so one enqueue covers either.
        String referrer = AppController.getSharedPreferences().getString("referrer", "");
        (isProf ? AppController.getAPIService().signupProf(firstName,
                lastName, email, password, tel, matiereIds, 1) : AppController.getAPIService().signupStudent(firstName,
                lastName, email, password, tel, levelId, school, code, referrer)).enqueue(callback);
    }

    /**
     * Neither reset call reads or sends the stored token.
     */
    public static void callResetPass(String email, Callback<JsonObject> callback) {
        AppController.getAPIService().resetPassword(email).enqueue(callback);
    }

    public static void callUpdatePass(String email, String newPassword, String code, Callback<JsonObject> callback) {
        AppController.getAPIService().updatePassword(email, newPassword, code).enqueue(callback);
    }

    public static void getLevels(Callback<JsonObject> callback) {
        AppController.getAPIService().getLevels().enqueue(callback);
    }

    public static void getClasses(Callback<JsonObject> callback) {
        AppController.getAPIService().getClasses().enqueue(callback);
    }

    public static void getProfile(Callback<JsonObject> callback) {
        // A missing token is sent as an empty string rather than being left out, so the request
        // still goes to the server, which decides how to answer.
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getProfile(xAuthToken).enqueue(callback);
    }

    public static void callEditStudent(String firstName, String lastName, String tel, int levelId, String school, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().editStudent(xAuthToken, firstName, lastName, tel, levelId, school).enqueue(callback);
    }

    public static void callEditProf(String firstName, String lastName, String tel, String rib,
                                    int levelProf, String principalStudy, int prepa, int schoolId, String otherSchool, String address,
                                    String swift, int classId, int[] classIds, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // Every value is passed by position and many share a type. tel, rib, principalStudy,
        // otherSchool, address and swift are all Strings, and levelProf, prepa, schoolId and
        // classId are all ints. A swapped pair would still compile but would send the wrong
        // fields, so this order must match the service method exactly.
        AppController.getAPIService().editProf(xAuthToken, firstName, lastName, tel, rib, levelProf, principalStudy, prepa, schoolId,
                otherSchool, address, swift, classId, classIds).enqueue(callback);
    }

    /**
     * School lookups take a type string and, like the level and class lists, send no token.
     */
    public static void getSchools(String type, Callback<JsonObject> callback) {
        AppController.getAPIService().getSchools(type).enqueue(callback);
    }

    public static void editUserImageView(File file, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // The part is labelled image/jpg whatever the file really holds. OkHttp reads the file
        // only when the body is written, not here, so the file must still exist when the call
        // runs.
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

    public static void addExo(int matiereId, String chapitre,
                              String difficulty, String message, File file1, File file2, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // Each text field becomes its own text/plain part, and the int matiereId is turned into
        // its decimal string, so 7 becomes "7".
        RequestBody matiereIdBody = RequestBody.create(MediaType.parse("text/plain"), matiereId + "");
        RequestBody chapitreBody = RequestBody.create(MediaType.parse("text/plain"), chapitre);
        RequestBody difficultyBody = RequestBody.create(MediaType.parse("text/plain"), difficulty);
        RequestBody messageBody = RequestBody.create(MediaType.parse("text/plain"), message);
        // A file part stays null when its File is null, so either image may be left out.
        RequestBody file1Body = null;
        if (file1 != null) {
            file1Body = RequestBody.create(MediaType.parse("image/jpg"), file1);
        }
        RequestBody file2Body = null;
        if (file2 != null) {
            file2Body = RequestBody.create(MediaType.parse("image/jpg"), file2);
        }
        // With two attachments, the overload with two file parts is used. Otherwise the
        // single-file overload gets file1's part if present, else file2's, so a lone second image
        // goes through the one file slot. With no images at all, that argument is null.
        if (file1Body != null && file2Body != null) {
            AppController.getAPIService().addExo(xAuthToken, matiereIdBody, chapitreBody,
                    difficultyBody, messageBody, file1Body, file2Body).enqueue(callback);
        } else {
            AppController.getAPIService().addExo(xAuthToken, matiereIdBody, chapitreBody,
                    difficultyBody, messageBody, file1Body != null ? file1Body : file2Body).enqueue(callback);
        }
    }

    public static void getExos(int matiereId, int page, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // Pages hold 10 items here and in getResolvedExos, against 20 in getHistory and
        // getVirements, and page is passed through unchecked.
        AppController.getAPIService().getExos(xAuthToken, matiereId, page, 10).enqueue(callback);
    }

    public static void getExoDetail(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getExoDetail(xAuthToken, exoId).enqueue(callback);
    }

    public static void getResolvedExos(int matiereId, int page, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getResolvedExos(xAuthToken, matiereId, page, 10).enqueue(callback);
    }

    public static void deleteExo(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().deleteExo(xAuthToken, exoId).enqueue(callback);
    }

    public static void resendExo(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().resendExo(xAuthToken, exoId).enqueue(callback);
    }

    public static void sendComment(int profId, int exoId, int satisfied, String comment, int rate, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // satisfied and rate are both ints passed as received, with no range check on this side.
        AppController.getAPIService().sendComment(xAuthToken, profId, exoId, satisfied, comment, rate).enqueue(callback);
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

    public static void saveExo(int exoId, String callId, File bitmap, String duration, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // exoId is turned into text as in addExo, and duration is already a String. The File
        // parameter named bitmap goes as an image/jpg part, so the server gets four parts plus the
        // token.
        RequestBody callIdBody = RequestBody.create(MediaType.parse("text/plain"), callId);
        RequestBody exoIdBody = RequestBody.create(MediaType.parse("text/plain"), exoId + "");
        RequestBody filePart = RequestBody.create(MediaType.parse("image/jpg"), bitmap);
        RequestBody durationBody = RequestBody.create(MediaType.parse("text/plain"), duration);
        AppController.getAPIService().saveExo(xAuthToken, exoIdBody, callIdBody, filePart, durationBody).enqueue(callback);
    }

    public static void saveExoProf(int exoId, String callId, File bitmap, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        RequestBody callIdBody = RequestBody.create(MediaType.parse("text/plain"), callId);
        RequestBody exoIdBody = RequestBody.create(MediaType.parse("text/plain"), exoId + "");
        // Same parts as saveExo, minus duration.
        RequestBody filePart = RequestBody.create(MediaType.parse("image/jpg"), bitmap);
        AppController.getAPIService().saveExoProf(xAuthToken, exoIdBody, callIdBody, filePart).enqueue(callback);
    }

    public static void saveFcmToken(String fcmToken, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // Registers the given FCM token with the server under the current session token.
        AppController.getAPIService().saveFCMToken(xAuthToken, fcmToken).enqueue(callback);
    }

    public static void createEphemeralKey(Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().createEphemeralKey(xAuthToken).enqueue(callback);
    }

    public static void createIntent(double montant, String customer, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // montant is passed straight through as a double, so any rounding or unit handling is left
        // to the service and the server.
        AppController.getAPIService().createIntent(xAuthToken, montant, customer).enqueue(callback);
    }

    public static void createIntentForfait(int forfaitId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // A forfait is identified by its id alone, whereas createIntent sends an amount and a
        // customer string.
        AppController.getAPIService().createIntentForfait(xAuthToken, forfaitId).enqueue(callback);
    }

    public static void getVirements(int page, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getHistory(xAuthToken, page, 20);
        // Virements are paged 20 at a time, matching getHistory.
        AppController.getAPIService().getVirements(xAuthToken, page, 20).enqueue(callback);
    }

    public static void startCall(int exoId, String callId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // callId is a String here, but payExpress and payExpressForfait take an int callId, so
        // callers holding one form must convert it.
        AppController.getAPIService().startCall(xAuthToken, exoId, callId).enqueue(callback);
    }

    public static void getPage(String slug, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getPage(xAuthToken, slug).enqueue(callback);
    }

    public static void getChat(int exoId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getChat(xAuthToken, exoId).enqueue(callback);
    }

    public static void postMessage(int exoId, String message, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().postMessage(xAuthToken, exoId, message).enqueue(callback);
    }

    public static void getForfaits(String paymentMethod, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getForfaits(xAuthToken, paymentMethod).enqueue(callback);
    }

    public static void getHistory(int page, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().getHistory(xAuthToken, page, 20).enqueue(callback);
    }

    public static void saveRecording(int exoId, long startDate, File recording, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        RequestBody exoIdBody = RequestBody.create(MediaType.parse("text/plain"), exoId+"");
        RequestBody startDateBody = RequestBody.create(MediaType.parse("text/plain"), startDate+"");
        RequestBody filePart = RequestBody.create(MediaType.parse("audio/*"), recording);
        AppController.getAPIService().saveRecording(xAuthToken, exoIdBody, startDateBody, filePart).enqueue(callback);
    }

    public static void payExpress(int callId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        AppController.getAPIService().payExpress(xAuthToken, callId).enqueue(callback);
    }

    public static void payExpressForfait(int callId, int profId, Callback<JsonObject> callback) {
        String xAuthToken = AppController.getSharedPreferences().getString("token", "");
        // The forfait variant sends profId along with callId, while payExpress sends callId alone.
        AppController.getAPIService().payExpressForfait(xAuthToken, callId, profId).enqueue(callback);
    }
}
