/*
 * Displays a cash payment code and supplies the callback that opens it. PayActivity and
 * ForfaitActivity show a progress dialog and send a payexpress request with openOnToken as its
 * callback. The callback then starts this screen with the amount the caller passed and the token
 * read from the reply.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the amount to pay and the code to pay it with in cash (extras "amount" int, "token" String).
 */
public class PayCashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_cash);

        TextView amountText = findViewById(R.id.amount_textview);
        TextView tokenText = findViewById(R.id.token_textview);
        // A missing amount extra shows 0 with the price unit.
        amountText.setText(getIntent().getIntExtra("amount", 0) + " " + getString(R.string.price_unit));
        tokenText.setText(getIntent().getStringExtra("token"));
    }

    /**
     * Callback of a payexpress request: a reply with data.token opens this screen for the amount,
     * anything else shows error_msg, a failure check_connex. Both close the progress dialog.
     */
    static Callback<JsonObject> openOnToken(AppCompatActivity activity, ProgressDialog progressDialog, int amount) {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null && response.body().has("data") &&
                        response.body().getAsJsonObject("data").has("token")) {
                    // The amount comes from the caller, not from the reply; the calling screen
                    // stays underneath in the back stack.
                    Intent intent = new Intent(activity, PayCashActivity.class);
                    intent.putExtra("amount", amount);
                    intent.putExtra("token", response.body().getAsJsonObject("data").get("token").getAsString());
                    activity.startActivity(intent);
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(activity, activity.getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Only the back button is handled; it returns to the screen that started the payment.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }
}
