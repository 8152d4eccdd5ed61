/*
 * Reads a typed amount and pays it by the method chosen with the cash radio. Cash goes through
 * ApiCall.payExpress with PayCashActivity.openOnToken as the callback; card passes the amount to
 * PayCardActivity.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.telvifen.apps.postexoma.network.ApiCall;

/**
 * Tops up the balance by a typed amount, paid cash (payexpress, then the code in PayCashActivity)
 * or by card (PayCardActivity).
 */
public class PayActivity extends AppCompatActivity {

    AppCompatEditText amountEdit;
    AppCompatRadioButton cashRadio;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        amountEdit = findViewById(R.id.amount_edit);
        cashRadio = findViewById(R.id.radio_cash);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    private void pay() {
        if (amountEdit.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }
        // The text is read as a whole number: "250" gives 250, which the next screen shows as 250
        // followed by the price unit.
        int amount = Integer.parseInt(amountEdit.getText().toString());
        // The progress dialog is shown only for cash; openOnToken closes it when the reply or the
        // failure arrives.
        if (cashRadio.isChecked()) {
            progressDialog.show();
            ApiCall.payExpress(amount, PayCashActivity.openOnToken(this, progressDialog, amount));
        } else {
            // No plan extra is set, so PayCardActivity reads forfaitId as 0 and calls createIntent
            // with the amount.
            Intent intent = new Intent(this, PayCardActivity.class);
            intent.putExtra("amount", amount);
            startActivity(intent);
        }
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
