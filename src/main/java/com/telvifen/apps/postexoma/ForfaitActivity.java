/*
 * Loads the plans for the payment method picked with the cash radio and shows them through
 * Forfait2Adapter, which is given the same list whose checked flags pay reads. Clicking either
 * radio reloads the list. pay takes the first checked plan and either starts the cash request or
 * opens the card screen with the amount and plan id.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.telvifen.apps.postexoma.adapter.Forfait2Adapter;
import com.telvifen.apps.postexoma.model.Forfait;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the plans of the chosen payment method (cash or card) and pays the checked one: cash
 * through payExpressForfait and PayCashActivity, card through PayCardActivity.
 */
public class ForfaitActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    AppCompatRadioButton cashRadio;
    /**
     * Replaced on each successful load; it starts empty, so pay reports empty_fields before the
     * first reply arrives.
     */
    List<Forfait> forfaits = new ArrayList<>();
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forfait);

        recyclerView = findViewById(R.id.forfaits_recyclerview);
        cashRadio = findViewById(R.id.radio_cash);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        getForfaits();
    }

    private void getForfaits() {
        // An unchecked cash radio means card, so the requested type always follows the current
        // radio state.
        ApiCall.getForfaits(cashRadio.isChecked() ? "cash" : "card", new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // On an error reply the previous list and adapter stay in place.
                    forfaits = GsonHelper.getGson().fromJson(response.body().getAsJsonArray("forfaits"), new TypeToken<List<Forfait>>() {}.getType());
                    recyclerView.setAdapter(new Forfait2Adapter(ForfaitActivity.this, forfaits));
                } else {
                    Toast.makeText(ForfaitActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                Toast.makeText(ForfaitActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void pay() {
        // Only the first checked plan is paid; if none is checked the loop ends and empty_fields
        // is shown.
        for (Forfait forfait : forfaits) {
            if (forfait.isChecked()) {
                if (cashRadio.isChecked()) {
                    progressDialog.show();
                    // The cast to int drops any fraction: an amount of 1500.75 is sent and shown
                    // as 1500.
                    ApiCall.payExpressForfait((int) forfait.getAmount(), forfait.getId(),
                            PayCashActivity.openOnToken(this, progressDialog, (int) forfait.getAmount()));
                } else {
                    Intent intent = new Intent(this, PayCardActivity.class);
                    intent.putExtra("amount", (int) forfait.getAmount());
                    // A nonzero plan id makes PayCardActivity call createIntentForfait instead of
                    // createIntent.
                    intent.putExtra("forfait", forfait.getId());
                    startActivity(intent);
                }
                return;
            }
        }
        Toast.makeText(this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            // Switching the payment method reloads the plans for that method.
            case R.id.radio_cash:
            case R.id.radio_card:
                getForfaits();
                break;
            case R.id.pay_btn:
                pay();
                break;
        }
    }
}
