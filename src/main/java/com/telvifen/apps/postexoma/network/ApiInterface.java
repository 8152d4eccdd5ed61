/*
 * Declares the server's HTTP endpoints as a Retrofit interface: Retrofit generates the
 * implementation, and each method returns a Call<JsonObject> that the caller runs and whose raw
 * JSON body it reads itself. Every method except login, the two sign-ups, the three lookup lists
 * and the password reset pair takes a token string, sent as the token query parameter. Payload
 * values go as URL-encoded form fields, or as multipart parts for file uploads. Several methods
 * share a path and differ only in the fields sent, so the method chosen decides the shape of the
 * request.
 */
package com.telvifen.apps.postexoma.network;

import com.google.gson.JsonObject;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiInterface {

    /**
     * Email and password travel as form fields in the POST body, not in the URL.
     */
    @FormUrlEncoded
    @POST("login")
    Call<JsonObject> login(@Field("email") String email,
                           @Field("password") String password);

    /**
     * Shares the register path with signupProf, and the two differ only in the fields sent: this
     * one adds level_id, school_name, code and referrer, while signupProf adds matiere_ids[] and
     * is_prof.
     */
    @FormUrlEncoded
    @POST("register")
    Call<JsonObject> signupStudent(@Field("first_name") String first_name,
                                   @Field("last_name") String last_name,
                                   @Field("email") String email,
                                   @Field("password") String password,
                                   @Field("tel") String tel,
                                   @Field("level_id") int level_id,
                                   @Field("school_name") String school_name,
                                   @Field("code") String code,
                                   @Field("referrer") String referrer);

    /**
     * Retrofit expands the int array into one field per element under the same bracketed name, so
     * {3, 7} is sent as matiere_ids[]=3&matiere_ids[]=7, and an empty array sends no such field.
     */
    @FormUrlEncoded
    @POST("register")
    Call<JsonObject> signupProf(@Field("first_name") String first_name,
                                @Field("last_name") String last_name,
                                @Field("email") String email,
                                @Field("password") String password,
                                @Field("tel") String tel,
                                @Field("matiere_ids[]") int[] matiere_ids,
                                @Field("is_prof") int is_prof);

    /**
     * This lookup and the next two take no token.
     */
    @GET("matieres")
    Call<JsonObject> getClasses();

    @GET("levels")
    Call<JsonObject> getLevels();

    /**
     * A null type is left out of the URL, because Retrofit drops null query values.
     */
    @GET("ecoles")
    Call<JsonObject> getSchools(@Query("type") String type);

    /**
     * Two different tokens are sent: the query token is the same one the other calls send, and
     * token_device is a separate value carried in the form body.
     */
    @FormUrlEncoded
    @POST("save-device")
    Call<JsonObject> saveFCMToken(@Query("token") String token,
                                  @Field("token_device") String token_device);

    /**
     * The exo_id argument goes out under the field name id, as in cancelCall and startCall.
     */
    @FormUrlEncoded
    @POST("resend/exo")
    Call<JsonObject> resendExo(@Query("token") String token,
                               @Field("id") int exo_id);

    /**
     * Only the email is sent. The server makes the reset code and mails the link that carries it.
     */
    @FormUrlEncoded
    @POST("reset-pass")
    Call<JsonObject> resetPassword(@Field("email") String email);

    /**
     * Second step of the reset that resetPassword starts: code must be the value carried by the
     * mailed link, sent together with the email and the new password.
     */
    @FormUrlEncoded
    @POST("update-pass")
    Call<JsonObject> updatePassword(@Field("email") String email,
                                    @Field("password") String password,
                                    @Field("code") String code);

    /**
     * Both payexpress methods post to the same path, and only payExpressForfait adds forfait_id,
     * so the overload called decides whether that field is sent.
     */
    @FormUrlEncoded
    @POST("payexpress")
    Call<JsonObject> payExpress(@Query("token") String token,
                                @Field("amount") int amount);

    @FormUrlEncoded
    @POST("payexpress")
    Call<JsonObject> payExpressForfait(@Query("token") String token,
                                       @Field("amount") int amount,
                                       @Field("forfait_id") int forfaitId);

    /**
     * The part name embeds a quoted filename, so Retrofit writes a Content-Disposition such as
     * name="file_01"; filename="image01.jpg" and the part goes up as a file; the text values are
     * RequestBody objects, so no converter reformats them.
     */
    @Multipart
    @POST("add/exo")
    Call<JsonObject> addExo(@Query("token") String token,
                            @Part("matiere_id") RequestBody matiere_id,
                            @Part("chapitre") RequestBody chapitre,
                            @Part("difficulty_level") RequestBody difficulty_level,
                            @Part("message") RequestBody message,
                            @Part("file_01\"; filename=\"image01.jpg") RequestBody body1);

    /**
     * Same request with a second image under file_02; this overload is the one to call when there
     * are two pictures.
     */
    @Multipart
    @POST("add/exo")
    Call<JsonObject> addExo(@Query("token") String token,
                            @Part("matiere_id") RequestBody matiere_id,
                            @Part("chapitre") RequestBody chapitre,
                            @Part("difficulty_level") RequestBody difficulty_level,
                            @Part("message") RequestBody message,
                            @Part("file_01\"; filename=\"image01.jpg") RequestBody body1,
                            @Part("file_02\"; filename=\"image02.jpg") RequestBody body2);

    /**
     * Pass page numbers, not item offsets.
     */
    @GET("exos")
    Call<JsonObject> getExos(@Query("token") String token,
                             @Query("matiere_id") int matiere_id,
                             @Query("page") int page,
                             @Query("count") int count);

    /**
     * Paged like getExos: page is a page number and count is the size of each page.
     */
    @GET("resolved/exos")
    Call<JsonObject> getResolvedExos(@Query("token") String token,
                                     @Query("matiere_id") int matiere_id,
                                     @Query("page") int page,
                                     @Query("count") int count);

    @GET("exo")
    Call<JsonObject> getExoDetail(@Query("token") String token,
                                  @Query("id") int id);

    /**
     * Multipart like addExo: id, call_id and duration go as RequestBody parts, and the embedded
     * filename names the upload resolution_file.jpg.
     */
    @Multipart
    @POST("resolved/exo")
    Call<JsonObject> saveExo(@Query("token") String token,
                             @Part("id") RequestBody id,
                             @Part("call_id") RequestBody call_id,
                             @Part("resolution_file\"; filename=\"resolution_file.jpg") RequestBody body,
                             @Part("duration") RequestBody duration);

    /**
     * Same parts as saveExo without duration, posted to update_resolved instead.
     */
    @Multipart
    @POST("update_resolved")
    Call<JsonObject> saveExoProf(@Query("token") String token,
                                 @Part("id") RequestBody id,
                                 @Part("call_id") RequestBody call_id,
                                 @Part("resolution_file\"; filename=\"resolution_file.jpg") RequestBody body);

    /**
     * The comments argument is sent as reason_dissatisfaction, and issatisfied is an int flag
     * rather than a boolean.
     */
    @FormUrlEncoded
    @POST("save/rate")
    Call<JsonObject> sendComment(@Query("token") String token,
                                 @Field("prof_id") int prof_id,
                                 @Field("exo_id") int exo_id,
                                 @Field("issatisfied") int issatisfied,
                                 @Field("reason_dissatisfaction") String comments,
                                 @Field("rate") int rate);

    /**
     * Both profile editors post to edit/profile; which field set is sent depends only on which
     * method is called.
     */
    @FormUrlEncoded
    @POST("edit/profile")
    Call<JsonObject> editStudent(@Query("token") String token,
                                 @Field("first_name") String first_name,
                                 @Field("last_name") String last_name,
                                 @Field("tel") String tel,
                                 @Field("level_id") int level_id,
                                 @Field("school_name") String school_name);

    /**
     * Sends both a single matiere_id and the matiere_ids[] array, and the array is expanded one
     * field per element, as in signupProf.
     */
    @FormUrlEncoded
    @POST("edit/profile")
    Call<JsonObject> editProf(@Query("token") String token,
                              @Field("first_name") String first_name,
                              @Field("last_name") String last_name,
                              @Field("tel") String tel,
                              @Field("rib") String rib,
                              @Field("level_prof") int level_prof,
                              @Field("formation_principale") String formation_principale,
                              @Field("prepa") int prepa,
                              @Field("ecole_id") int ecole_id,
                              @Field("autre_ecole") String autre_ecole,
                              @Field("address") String address,
                              @Field("swift") String swift,
                              @Field("matiere_id") int matiere_id,
                              @Field("matiere_ids[]") int[] matiere_ids);

    @GET("profile")
    Call<JsonObject> getProfile(@Query("token") String token);

    /**
     * getChat reads the messages for one exo_id and postMessage adds one, so both key the thread
     * by exo_id.
     */
    @GET("messages")
    Call<JsonObject> getChat(@Query("token") String token,
                             @Query("exo_id") int exo_id);

    @FormUrlEncoded
    @POST("message")
    Call<JsonObject> postMessage(@Query("token") String token,
                                 @Field("exo_id") int exo_id,
                                 @Field("content") String content);

    @FormUrlEncoded
    @POST("cancel/call")
    Call<JsonObject> cancelCall(@Query("token") String token,
                                @Field("id") int exo_id);

    /**
     * Unlike cancelCall, which sends only the id, this also sends the call identifier as a string.
     */
    @FormUrlEncoded
    @POST("call/start")
    Call<JsonObject> startCall(@Query("token") String token,
                               @Field("id") int exo_id,
                               @Field("call_id") String call_id);

    @GET("call/exo_inprogress")
    Call<JsonObject> getCallerDetails(@Query("token") String token,
                                      @Query("from") String from);

    @FormUrlEncoded
    @POST("inprogress/exo")
    Call<JsonObject> inProgressExo(@Query("token") String token,
                                   @Field("id") int id);

    /**
     * amount is a double written out with its string form, so 12.5 goes as 12.5 and 12 goes as
     * 12.0.
     */
    @FormUrlEncoded
    @POST("create_intent")
    Call<JsonObject> createIntent(@Query("token") String token,
                                  @Field("amount") double amount,
                                  @Field("payment_method_id") String payment_method_id);

    /**
     * Unlike createIntent, this sends no amount and no payment method, only forfait_id.
     */
    @FormUrlEncoded
    @POST("topup")
    Call<JsonObject> createIntentForfait(@Query("token") String token,
                                         @Field("forfait_id") int forfait_id);

    @GET("ephemeral_keys")
    Call<JsonObject> createEphemeralKey(@Query("token") String token);

    /**
     * This method and getVirements use the same page and count query pair as the item lists.
     */
    @GET("topuptransactions")
    Call<JsonObject> getHistory(@Query("token") String token,
                                @Query("page") int page,
                                @Query("count") int count);

    /**
     * A null method_pay is dropped from the query.
     */
    @GET("forfaits")
    Call<JsonObject> getForfaits(@Query("token") String token,
                                 @Query("method_pay") String method_pay);

    @FormUrlEncoded
    @POST("delete/exo")
    Call<JsonObject> deleteExo(@Query("token") String token,
                               @Field("id") int id);

    /**
     * The audio part is named recording.3gp through the same embedded-filename form, and
     * recording_start_date is text wrapped in a RequestBody.
     */
    @Multipart
    @POST("save/recording")
    Call<JsonObject> saveRecording(@Query("token") String token,
                                   @Part("exo_id") RequestBody exo_id,
                                   @Part("recording_start_date") RequestBody recording_start_date,
                                   @Part("audio_file\"; filename=\"recording.3gp") RequestBody body);

    @Multipart
    @POST("edit/picture")
    Call<JsonObject> editUserImage(@Query("token") String token,
                                   @Part("picture\"; filename=\"image.jpg") RequestBody body);

    @GET("virements")
    Call<JsonObject> getVirements(@Query("token") String token,
                                  @Query("page") int page,
                                  @Query("count") int count);

    @GET("page")
    Call<JsonObject> getPage(@Query("token") String token,
                             @Query("slug") String slug);
}
