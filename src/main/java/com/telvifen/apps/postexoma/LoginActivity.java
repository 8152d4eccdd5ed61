/*
 * Decides at launch where the user goes, then handles the login form. onCreate reads the opening
 * link first, so a referrer is stored even when the screen then jumps to UpdatePassActivity or
 * MainActivity; the form is shown only if neither jump happens. login posts the credentials. On a
 * reply with a token it stores the token and user id in shared preferences, replaces the stored
 * user and opens MainActivity in a fresh task.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launcher. A stored token with a stored user goes straight to MainActivity. Otherwise the user
 * logs in here, or goes on to sign-up or to the password reset. It also reads the link it is
 * opened with: a "referrer" parameter is kept for sign-up, and "code" with "email" open
 * UpdatePassActivity.
 */
public class LoginActivity extends AppCompatActivity {

    AppCompatEditText emailEdit, passwordEdit;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri link = getIntent().getData();
        if (link != null) {
            String referrer = link.getQueryParameter("referrer");
            if (referrer != null)
                AppController.getSharedPreferences().edit().putString("referrer", referrer).commit();

            String code = link.getQueryParameter("code");
            String email = link.getQueryParameter("email");
            // Both parameters are needed; a link with only one of them falls through to the normal
            // start.
            if (code != null && email != null) {
                Intent intent = new Intent(this, UpdatePassActivity.class);
                intent.putExtra("code", code);
                intent.putExtra("email", email);
                startActivity(intent);
                // finish removes this screen, so Back from the password screen does not return
                // here.
                finish();
                return;
            }
        }

        // Both a non-empty token and a stored user are required; a token without a user shows the
        // login form.
        if (!AppController.getSharedPreferences().getString("token", "").isEmpty() && Utils.getConnectedUser() != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        // The layout is set only after the redirects, so the form is never drawn when the screen
        // finishes at once.
        setContentView(R.layout.activity_login);

        emailEdit = findViewById(R.id.email_edit);
        passwordEdit = findViewById(R.id.password_edit);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    private void login() {
        String email = emailEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();
        ApiCall.callLogin(email, password, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (response.isSuccessful() && response.body() != null) {
                    JsonObject data = response.body().getAsJsonObject("data");
                    // A present, non-null token marks a successful login whatever the other fields
                    // say.
                    if (data.has("token") && !data.get("token").isJsonNull()) {
                        User user = GsonHelper.getGson().fromJson(data.getAsJsonObject("user"), User.class);
                        if (user != null) {
                            SharedPreferences.Editor editor = AppController.getSharedPreferences().edit();
                            editor.putString("token", data.get("token").getAsString());
                            editor.putInt("userid", user.getUserId());
                            editor.commit();
                            Utils.removeConnectedUser();
                            user.save();

                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                            // Clearing the task leaves MainActivity as the only screen, so Back
                            // does not return to the login form.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    } else if (!data.get("status").getAsBoolean() && data.has("message")) {
                        Toast.makeText(LoginActivity.this, data.get("message").getAsString(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(LoginActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dispatches on the clicked view's id; sign-up and reset open on top of this screen, which
     * stays in the back stack.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.signup_btn:
                startActivity(new Intent(this, Signup1Activity.class));
                break;
            case R.id.forgot_pass_btn:
                startActivity(new Intent(this, ResetPassActivity.class));
                break;
        }
    }
}
