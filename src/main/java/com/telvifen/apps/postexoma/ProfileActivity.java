/*
 * Shows the signed-in user's profile. It draws first from the stored user in onCreate, then again
 * after each onResume fetch of fresh data from the server. That fetch replaces the user, the
 * counters and the remaining time, re-saves the user, and redraws through fillUserProfile whether
 * it succeeds, gets an error reply or fails. Drawing branches on a teacher flag set once at
 * creation: teachers see solved exercises and a rate, students see exercise counts, balance and
 * remaining time. Each redraw also starts a levels or classes request, whose reply or cached copy
 * feeds showLevel to write the matching label.
 */
package com.telvifen.apps.postexoma;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileActivity extends AppCompatActivity {

    TextView nameTextView, profileTextView,
            emailTextView, telTextView,
            schoolTextView, levelTextView, exosTextView,
            soldeTextView, exosResolusTextView,
            exosLabelTextView, exosResolusLabelTextView, forfaitTextView;
    ImageView userImageView;
    AppCompatButton contactBtn, faqBtn, addSoldBtn;

    /**
     * Starts as the stored user and is replaced by each successfully parsed profile reply;
     * fillUserProfile and showLevel do nothing while it is null.
     */
    User user;

    /**
     * Holds whichever list, levels or classes, arrived last for the current role; it starts empty,
     * so showLevel writes nothing until a reply or cached copy has been parsed.
     */
    ArrayList<Level> levels = new ArrayList<>();
    /**
     * Set only in onCreate from the stored user and never reset, so a fetched user with a
     * different role flag does not change the branch taken when drawing.
     */
    boolean isProf;

    /**
     * Stay at zero until a successful fetch; a teacher only ever gets rate and exosResolus filled,
     * a student only exos and exosResolus.
     */
    int exos = 0, exosResolus = 0, rate = 0;
    /**
     * Stays empty until a reply carries the remaining_time key, and keeps the last value when a
     * later reply omits it.
     */
    private String remainingTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        nameTextView = findViewById(R.id.username_textview);
        profileTextView = findViewById(R.id.profile_textview);
        emailTextView = findViewById(R.id.email_textview);
        telTextView = findViewById(R.id.tel_textview);
        schoolTextView = findViewById(R.id.school_textview);
        levelTextView = findViewById(R.id.level_textview);
        exosTextView = findViewById(R.id.exos_textview);
        soldeTextView = findViewById(R.id.solde_textview);
        exosResolusTextView = findViewById(R.id.exos_resolus_textview);
        userImageView = findViewById(R.id.user_imageview);
        exosLabelTextView = findViewById(R.id.exos_label);
        exosResolusLabelTextView = findViewById(R.id.exos_resolus_label);
        contactBtn = findViewById(R.id.contact_btn);
        faqBtn = findViewById(R.id.faq_btn);
        addSoldBtn = findViewById(R.id.add_sold_btn);
        forfaitTextView = findViewById(R.id.forfait_textview);

        user = Utils.getConnectedUser();
        // Any value other than 1 leaves isProf false, so the user is treated as a student.
        if (user.getIs_prof() == 1) isProf = true;
        // Draws from the stored user at once, before any network reply; onResume then refreshes
        // the data.
        fillUserProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back into view, including after returning from the edit
        // or payment screens it opens, so the profile is refetched every time.
        loadProfile();
    }

    private void loadProfile() {
        ApiCall.getProfile(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // The user is assigned before the counters are read, so if a later key is
                        // missing or has the wrong type, user already holds the new value while
                        // the counters and the save are skipped by the catch.
                        user = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("data").getAsJsonObject("user"), User.class);
                        if (isProf) {
                            // Only the counter for the current role is read, so the reply need not
                            // carry the other key.
                            rate = response.body().getAsJsonObject("data").get("rate").getAsInt();
                        } else {
                            exos = response.body().getAsJsonObject("data").get("exo").getAsInt();
                        }
                        exosResolus = response.body().getAsJsonObject("data").get("exo_resolu").getAsInt();
                        if (response.body().getAsJsonObject("data").has("remaining_time"))
                            remainingTime = response.body().getAsJsonObject("data").get("remaining_time").getAsString();

                        // The stored user is removed before the fresh one is saved, so the stored
                        // copy follows what the server just returned.
                        Utils.removeConnectedUser();
                        user.save();
                    } catch (Exception e) {
                        Log.e("ProfileActivity", "get profile exception: " + e.getMessage());
                    }
                }

                // Redraws even after an error reply or a parse failure, using whatever user and
                // counters are held at that point.
                fillUserProfile();
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                // On a network failure the screen still redraws from the values already held.
                fillUserProfile();
            }
        });
    }

    /**
     * Each call also starts a levels or classes request, so every redraw, including the one from
     * onCreate, issues one more network call.
     */
    private void fillUserProfile() {
        // A reply that lands after the screen is closed draws nothing.
        if (user != null && !isDestroyed()) {
            nameTextView.setText(user.getFirstName() + " " + user.getLastName());
            emailTextView.setText(user.getEmail());
            telTextView.setText(user.getTel());

            if (isProf) {
                // The reply arrives only after the lines below have run, so a matching class label
                // written by showLevel replaces the teacher text set next.
                getClasses();
                profileTextView.setText(getString(R.string.teacher));
                // For teachers the first counter slot shows solved exercises and the second shows
                // the rate, with both labels swapped to match.
                exosLabelTextView.setText(getString(R.string.resolus));
                exosResolusLabelTextView.setText(getString(R.string.notes));
                contactBtn.setText(getString(R.string.contact_admin));
                exosTextView.setText(exosResolus + "");
                // The teacher's balance is shown whole, while the student branch cuts it to five
                // characters.
                soldeTextView.setText(user.getSolde());
                exosResolusTextView.setText(rate + "");

                faqBtn.setVisibility(View.GONE);
                addSoldBtn.setVisibility(View.GONE);
                findViewById(R.id.level_layout).setVisibility(View.GONE);
                findViewById(R.id.school_layout).setVisibility(View.GONE);
                findViewById(R.id.student_actions).setVisibility(View.GONE);
                findViewById(R.id.prof_actions).setVisibility(View.VISIBLE);
            } else {
                getLevels();
                profileTextView.setText(getString(R.string.student));
                schoolTextView.setText(user.getSchool());
                exosTextView.setText(exos + "");
                // Keeps only the first five characters of the balance text; for example "1234.567"
                // is shown as "1234.".
                if (user.getSolde().length() > 5) {
                    soldeTextView.setText(user.getSolde().substring(0, 5));
                } else {
                    soldeTextView.setText(user.getSolde());
                }
                exosResolusTextView.setText(exosResolus + "");
                // remainingTime is placed into the HTML string as received, so any markup it
                // contains is rendered as well.
                forfaitTextView.setText(Html.fromHtml("<b>Il vous reste :</b> " + remainingTime));
            }


            // With a picture set, Glide shows the role's default image while loading and on error,
            // and DiskCacheStrategy.ALL keeps both the original and the resized image on disk.
            if (user.getPicture() != null) {
                int placeholder = isProf ? R.drawable.prof : R.drawable.student;
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(placeholder);
                requestOptions.error(placeholder);
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(this).load(user.getPicture())
                        .apply(requestOptions)
                        .into(userImageView);
            } else {
                if (isProf) {
                    userImageView.setImageResource(R.drawable.prof);
                } else {
                    userImageView.setImageResource(R.drawable.student);
                }
            }
        }
    }

    /**
     * A good reply is parsed and its raw JSON array stored under "levels"; an error reply or a
     * network failure parses that stored copy instead, or an empty list when nothing has been
     * stored yet.
     */
    private void getLevels() {
        ApiCall.getLevels(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String levelsListStr = response.body().getAsJsonArray("levels").toString();
                    levels = GsonHelper.getGson().fromJson(levelsListStr, new TypeToken<List<Level>>() {
                    }.getType());
                    // The raw JSON string is stored rather than the parsed list, so the fallback
                    // paths can parse it with the same Gson type.
                    Cache.putPermanentObject(levelsListStr, "levels");
                } else {
                    String levelsListStr = (String) Cache.getPermanentObject("levels");
                    levels = GsonHelper.getGson().fromJson(levelsListStr != null ? levelsListStr : "[]", new TypeToken<List<Level>>() {
                    }.getType());
                }

                showLevel();
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                String levelsListStr = (String) Cache.getPermanentObject("levels");
                levels = GsonHelper.getGson().fromJson(levelsListStr != null ? levelsListStr : "[]", new TypeToken<List<Level>>() {
                }.getType());

                showLevel();
            }
        });
    }

    /**
     * Writes the label of every entry whose id equals the user's level id, so with duplicate ids
     * the last match wins; a teacher's match goes to profileTextView because the level row is
     * hidden for teachers.
     */
    private void showLevel() {
        if (levels.size() > 0 && user != null) {
            for (int i = 0; i < levels.size(); i++) {
                if (levels.get(i).getId() == user.getLevelId()) {
                    if (isProf) {
                        profileTextView.setText(levels.get(i).getLabel());
                    } else {
                        levelTextView.setText(levels.get(i).getLabel());
                    }
                }
            }
        }
    }

    /**
     * Mirrors getLevels but reads the "matieres" array and caches it under "classes"; the result
     * replaces levels, so showLevel matches classes against the user's level id.
     */
    private void getClasses() {
        ApiCall.getClasses(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String classesListStr = response.body().getAsJsonArray("matieres").toString();
                    levels = GsonHelper.getGson().fromJson(classesListStr, new TypeToken<List<Level>>() {
                    }.getType());
                    Cache.putPermanentObject(classesListStr, "classes");
                } else {
                    String classesListStr = (String) Cache.getPermanentObject("classes");
                    levels = GsonHelper.getGson().fromJson(classesListStr != null ? classesListStr : "[]", new TypeToken<List<Level>>() {
                    }.getType());
                }

                showLevel();
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                String classesListStr = (String) Cache.getPermanentObject("classes");
                levels = GsonHelper.getGson().fromJson(classesListStr != null ? classesListStr : "[]", new TypeToken<List<Level>>() {
                }.getType());

                showLevel();
            }
        });
    }

    /**
     * Dispatches on the clicked view's id; ids not listed do nothing.
     */
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.edit_btn:
                intent = new Intent(ProfileActivity.this, EditProfileActivity.class);
                // Passes the user held at the moment of the click, which is the fetched one once
                // loadProfile has parsed a reply.
                intent.putExtra("user", user);
                startActivity(intent);
                break;
            case R.id.faq_btn:
                intent = new Intent(ProfileActivity.this, WebViewActivity.class);
                intent.putExtra("slug", "faq");
                startActivity(intent);
                break;
            case R.id.contact_admin_btn:
            // Both contact buttons open the same support chat page in the web view screen.
            case R.id.contact_btn:
                intent = new Intent(ProfileActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://support.example/tawkchat.html");
                startActivity(intent);
                break;
            case R.id.add_sold_btn:
                startActivity(new Intent(ProfileActivity.this, PayActivity.class));
                break;
        }
    }
}
