/*
 * Sets a new password for an account identified by the "email" and "code" extras of the launching
 * intent. A tap on send_btn routes through onClick to updatePass, which rejects an empty field and
 * otherwise calls ApiCall.callUpdatePass behind a blocking progress dialog. On a successful
 * response any stored session token is removed and the login screen opens in place of this one. A
 * non-2xx response or a network failure only shows a toast, leaving the form for another try.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import com.telvifen.apps.postexoma.network.ApiCall;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdatePassActivity extends AppCompatActivity {

    AppCompatEditText passwordEdit;
    ProgressDialog progressDialog;
    /**
     * Both come from the intent as they are and are sent unchanged. getStringExtra yields null
     * when an extra is absent.
     */
    String email, code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_pass);

        passwordEdit = findViewById(R.id.password_edit);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        email = getIntent().getStringExtra("email");
        code = getIntent().getStringExtra("code");
    }

    /**
     * Only an exactly empty string is rejected, so a password made only of spaces is sent.
     */
    private void updatePass(){
        if(passwordEdit.getText().toString().equals("")){
            Toast.makeText(UpdatePassActivity.this, getString(R.string.pass_field_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();
        ApiCall.callUpdatePass(email, passwordEdit.getText().toString(), code, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();

                if(response.isSuccessful() && response.body()!=null){
                    Toast.makeText(UpdatePassActivity.this, getString(R.string.pass_update_success), Toast.LENGTH_SHORT).show();
                    // Removing the token ends any saved session, so the user must log in again
                    // with the new password. commit writes synchronously, before LoginActivity
                    // starts.
                    SharedPreferences.Editor editor = AppController.getSharedPreferences().edit();
                    editor.remove("token");
                    editor.commit();

                    startActivity(new Intent(UpdatePassActivity.this, LoginActivity.class));
                    finish();
                }
                else Toast.makeText(UpdatePassActivity.this, getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(progressDialog != null && progressDialog.isShowing())progressDialog.dismiss();
                Toast.makeText(UpdatePassActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Dispatches by view id. Only send_btn does anything, and any other id falls through.
     */
    public void onClick(View view){
        switch (view.getId()){
            case R.id.send_btn:
                updatePass();
                break;
        }
    }
}
