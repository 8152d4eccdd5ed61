/*
 * Sends a password reset request for the typed email and reports the result in a toast. A
 * non-cancelable progress dialog stays up while the call is running and is closed in both
 * callbacks.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.telvifen.apps.postexoma.network.ApiCall;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPassActivity extends AppCompatActivity {

    AppCompatEditText emailEdit;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);

        emailEdit = findViewById(R.id.email_edit);

        // Not cancelable, so the user cannot close it and send a second request while one is still
        // running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    private void resetPass() {
        // Only a completely empty field is refused; whitespace or a malformed address is sent as
        // typed.
        if (emailEdit.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.email_field_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        ApiCall.callResetPass(emailEdit.getText().toString(), new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // Closes the dialog only while it is still showing, so a late callback does not
                // act on an already closed dialog.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Any successful status with a body counts as sent; the content of the body is not
                // checked.
                if (response.isSuccessful() && response.body() != null) {
                    Toast.makeText(ResetPassActivity.this, getString(R.string.send_mdp_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ResetPassActivity.this, getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable throwable) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // onFailure means the call did not complete, so the message points the user at the
                // connection.
                Toast.makeText(ResetPassActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_btn:
                resetPass();
                break;
        }
    }
}
