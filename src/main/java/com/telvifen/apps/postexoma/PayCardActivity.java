/*
 * Runs the card payment in pay. CardPayments.createPaymentMethod yields a payment method id for
 * the amount, then a request is sent and its reply decides between pay_success, which closes the
 * screen, and pay_refused. A nonzero forfaitId picks createIntentForfait with the plan id;
 * otherwise createIntent gets the amount and the payment method id.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.telvifen.apps.postexoma.network.ApiCall;

import cardpay.CardPayments;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pays the "amount" extra (int) by card: the card SDK gives a payment method, which create_intent
 * charges, or, with a "forfait" extra (plan id), topup books that plan. No payment method, or a
 * refusal, charges nothing.
 */
public class PayCardActivity extends AppCompatActivity {

    int amount;
    int forfaitId;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_card);

        // Missing extras read as 0, and a forfaitId of 0 means no plan.
        amount = getIntent().getIntExtra("amount", 0);
        forfaitId = getIntent().getIntExtra("forfait", 0);
        TextView amountText = findViewById(R.id.amount_textview);
        // An amount of 250 is shown as 250 followed by the price_unit string.
        amountText.setText(amount + " " + getString(R.string.price_unit));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    private void pay() {
        String paymentMethodId = CardPayments.createPaymentMethod(amount);
        // Without a payment method no request is sent and the dialog is never shown.
        if (paymentMethodId == null) {
            Toast.makeText(this, getString(R.string.pay_refused), Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog.show();
        Callback<JsonObject> callback = new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                progressDialog.dismiss();
                // Success needs a body whose data.status is true; an HTTP success with a false
                // status still shows pay_refused and keeps the screen open.
                if (response.isSuccessful() && response.body() != null && response.body().has("data") &&
                        response.body().getAsJsonObject("data").get("status").getAsBoolean()) {
                    Toast.makeText(PayCardActivity.this, getString(R.string.pay_success), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(PayCardActivity.this, getString(R.string.pay_refused), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(PayCardActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        };
        // Both paths share one callback, so a reply is handled the same way for a plan and for a
        // free amount.
        if (forfaitId != 0) ApiCall.createIntentForfait(forfaitId, callback);
        else ApiCall.createIntent(amount, paymentMethodId, callback);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.pay_btn:
                pay();
                break;
        }
    }
}
