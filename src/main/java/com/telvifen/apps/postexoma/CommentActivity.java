/*
 * Collects a rating, a yes/no answer and a text comment about an exercise and sends them with the
 * exercise's prof id and id. When from_call is passed as true it runs in after-call mode: leaving
 * is refused with a toast, and a non-zero rating plus non-empty text are required. Optional
 * duration, amount and remaining extras fill a balance line above the form. sendComment shows a
 * blocking dialog until the reply arrives.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentActivity extends AppCompatActivity {

    AppCompatEditText editText;
    AppCompatRadioButton yesRadio, noRadio;
    AppCompatRatingBar ratingBar;
    Exo exo;
    ProgressDialog progressDialog;
    /**
     * True only when the caller passed from_call as true; it turns on the required rating and
     * blocks leaving the screen.
     */
    boolean fromCall;
    TextView soldeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        yesRadio = findViewById(R.id.radio_yes);
        noRadio = findViewById(R.id.radio_no);
        editText = findViewById(R.id.evaluate_edittext);
        ratingBar = findViewById(R.id.evaluate_ratingbar);
        soldeTextView = findViewById(R.id.solde_call_textview);

        // Required, since sendComment reads the prof id and the id from it.
        exo = (Exo)getIntent().getSerializableExtra("exo");

        if (getIntent() != null && getIntent().hasExtra("from_call")) {

            fromCall = getIntent().getBooleanExtra("from_call", false);
        }

        LayerDrawable ratingStar = (LayerDrawable) ratingBar.getProgressDrawable();
        ratingStar.getDrawable(2).setTint(Color.YELLOW);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        // Each listener unchecks the other button when its own becomes checked, so at most one of
        // yes and no is checked at a time.
        yesRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) noRadio.setChecked(false);
        });
        noRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) yesRadio.setChecked(false);
        });

        // The balance line appears only when a duration extra exists; a missing amount or
        // remaining extra would print as the text null in the concatenation.
        if (getIntent().hasExtra("duration")) {

            String solde = "Vous avez consommé " + getIntent().getStringExtra("duration") +
                    " correspondant à " + getIntent().getStringExtra("amount") +
                    ". Il vous reste " + getIntent().getStringExtra("remaining") +
                    " sur votre solde";
            soldeTextView.setText(solde);
            soldeTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a rating above zero and a non-empty comment; whitespace counts as text, so a single
     * space passes.
     */
    public boolean isValid() {

        if (ratingBar.getRating() == 0) {

            return false;
        }

        String textCommentaire = editText.getText().toString();

        return !textCommentaire.isEmpty();
    }

    public void sendComment() {

        // Outside after-call mode nothing is checked, so an empty comment with zero stars is sent.
        if (fromCall && !isValid()) {

            Toast.makeText(this, getString(R.string.should_note), Toast.LENGTH_SHORT).show();
            return;
        }

        int profId = exo.getProf_id();
        int exoId = exo.getId();
        // Sends 1 only when yes is checked; no checked or neither checked both give 0.
        int status = yesRadio.isChecked() ? 1 : 0;
        String comment = editText.getText().toString();
        // The float rating is truncated, so a half-star rating such as 3.5 is sent as 3.
        int rating =(int) ratingBar.getRating();

        progressDialog.show();
        ApiCall.sendComment(profId, exoId, status, comment, rating, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (response.isSuccessful() && response.body() != null) {

                    Toast.makeText(CommentActivity.this, getString(R.string.send_success), Toast.LENGTH_SHORT).show();
                    // The screen closes on success. On a server error or a failure the after-call
                    // screen stays open, so the required rating can be sent again.
                    finish();
                } else {

                    Toast.makeText(CommentActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    // Outside after-call mode the screen closes even on error, so the comment is
                    // not retried from here.
                    if (!fromCall) finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                Toast.makeText(CommentActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
                if (!fromCall) finish();
            }
        });
    }

    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back_btn:

                if (!fromCall) {
                    finish();
                } else {

                    Toast.makeText(this, getString(R.string.should_note), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.submit_btn:

                sendComment();
                break;
        }
    }

    /**
     * Mirrors the back button case in onClick: system back is blocked in after-call mode so the
     * rating can't be skipped.
     */
    @Override
    public void onBackPressed() {

        if (!fromCall) {

            super.onBackPressed();
        } else {

            Toast.makeText(this, getString(R.string.should_note), Toast.LENGTH_SHORT).show();
        }
    }
}
