/*
 * Shows one exercise passed in the "exo" extra: title, level, author line, creation day and time,
 * message, up to two images in a paged viewer, and, when the resolved extra is true, a tap target
 * that opens the resolution file in another app. The signed-in user decides the author line and
 * whether the prof actions panel appears. A prof can archive the exercise after a confirm dialog,
 * deleting it on the server and caching it locally, or start solving it, which opens
 * CallProfActivity when the server allows.
 */
package com.telvifen.apps.postexoma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.telvifen.apps.postexoma.adapter.ExoImageAdapter;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.Utils;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExoDetailActivity extends AppCompatActivity {

    private CircleIndicator indicator;
    TextView titleTextView, levelTextView, userTextView, dateTextView, timeTextView, messageTextView;
    ImageView pdfImageView;
    ViewPager viewPager;
    Exo exo;
    /**
     * Set from the resolved extra (default false); controls whether the resolution file link is
     * shown.
     */
    boolean isResolved;
    /**
     * True when opened to view a prof's resolution; it hides the prof actions even for a prof
     * user, and stays false when the extra is absent.
     */
    boolean isProfResolution;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_detail);

        titleTextView = findViewById(R.id.exo_title);
        levelTextView = findViewById(R.id.exo_level);
        userTextView = findViewById(R.id.exo_user);
        dateTextView = findViewById(R.id.exo_date);
        timeTextView = findViewById(R.id.exo_time);
        messageTextView = findViewById(R.id.exo_message);
        pdfImageView = findViewById(R.id.pdf_img);
        viewPager = findViewById(R.id.images_viewpager);
        indicator = findViewById(R.id.viewpager_indicator);
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {

                // Maps the page offset to a scale between 0.5 and 1: the centred page (position 0)
                // gets 1.0, a neighbour at position 1 or -1 gets 0.5, and position 0.5 gives 0.75.
                float normalizedPosition = Math.abs(Math.abs(position) - 1);
                page.setScaleX(normalizedPosition / 2 + 0.5f);
                page.setScaleY(normalizedPosition / 2 + 0.5f);
            }
        });

        exo = (Exo) getIntent().getSerializableExtra("exo");
        isResolved = getIntent().getBooleanExtra("resolved", false);
        if (getIntent().hasExtra("isProfResolution"))
            isProfResolution = getIntent().getBooleanExtra("isProfResolution", false);
        fillData();
    }

    private void fillData() {

        User user = Utils.getConnectedUser();
        // The first name plus the last-name initial and a period.
        String shortName = user.getFirstName() + " " + user.getLastName().substring(0, 1) + ".";
        titleTextView.setText(exo.getLevel() + " - " + exo.getChapitre());
        levelTextView.setText(exo.getDifficulty_level());
        // A student (is_prof 0) sees the connected user's short name, while a prof sees the name
        // stored on the exercise, each followed by the subject.
        if (user.getIs_prof() == 0) {

            userTextView.setText(shortName + " - " + exo.getMatiere());
        } else {

            userTextView.setText(exo.getName()  + " - " + exo.getMatiere());
        }


        // created_at is split on spaces: element 0, the text before the first space, is shown as
        // the date, while the full value goes to Utils.getExoDate for the time view. A value
        // without a space shows whole.
        String[] date = exo.getCreated_at().split(" ");
        dateTextView.setText(date[0]);
        timeTextView.setText(Utils.getExoDate(exo.getCreated_at()));
        messageTextView.setText(exo.getMessage());

        // Only non-null, non-empty file names are kept, so the list holds zero, one or two entries
        // in file_01, file_02 order.
        ArrayList<String> imgs = new ArrayList<>();
        if (exo.getFile_01() != null && !exo.getFile_01().isEmpty()) {

            imgs.add(exo.getFile_01());
        }

        if (exo.getFile_02() != null && !exo.getFile_02().isEmpty()) {

            imgs.add(exo.getFile_02());
        }

        // With no images the pager is hidden instead of getting an empty adapter, and the
        // indicator is not bound to it.
        if (imgs.size() > 0) {

            ExoImageAdapter adapter = new ExoImageAdapter(this, imgs);
            viewPager.setAdapter(adapter);
            indicator.setViewPager(viewPager);
        } else {

            viewPager.setVisibility(View.GONE);
        }

        if (isResolved) {

            pdfImageView.setVisibility(View.VISIBLE);

            pdfImageView.setOnClickListener(v -> {
                try {
                    // The resolution file string is parsed as a URI and offered to apps handling
                    // ACTION_VIEW; setFlags replaces all flags with NEW_TASK. If no app can open
                    // it, startActivity throws and the exception message is shown as a toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exo.getResolution_file()));
                    intent.setData(Uri.parse(exo.getResolution_file()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else {

            pdfImageView.setVisibility(View.GONE);
        }

        // Only a prof (is_prof 1) outside resolution view sees the prof actions panel; a student,
        // or a prof viewing a resolution, gets it hidden.
        if (user.getIs_prof() == 1 && !isProfResolution) {

            findViewById(R.id.prof_actions).setVisibility(View.VISIBLE);
        } else {

            findViewById(R.id.prof_actions).setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation first; only the yes button starts the request, while no just closes
     * the dialog.
     */
    private void sendToArchive() {

        final CharSequence[] items = {getString(R.string.yes), getString(R.string.no)};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.archive));
        alertDialog.setMessage(getString(R.string.archive_alert));

        alertDialog.setPositiveButton(items[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {

                final ProgressDialog progressDialog = new ProgressDialog(ExoDetailActivity.this);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();
                ApiCall.deleteExo(exo.getId(), new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        if (response.isSuccessful() && response.body() != null) {

                            Toast.makeText(ExoDetailActivity.this, getString(R.string.add_to_archive), Toast.LENGTH_SHORT).show();
                            // Only after a successful delete is the exercise added to the local
                            // archive cache and the screen closed; on error the screen stays open.
                            Cache.putExoToArchive(exo);
                            finish();
                        } else {

                            Toast.makeText(ExoDetailActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }

                        Toast.makeText(ExoDetailActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });


        alertDialog.setNegativeButton(items[1], null);

        alertDialog.show();
    }

    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back_btn:

                finish();
                break;

            case R.id.archive_btn:

                sendToArchive();
                break;

            case R.id.solve_btn:

                ApiCall.setInProgressExo(exo.getId(), new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        if (response.isSuccessful() && response.body() != null) {

                            Log.e("ExoDetail", "set call in progress response: " + response.body());

                            // The reply is read from data: status true opens the call screen with
                            // the same Exo and closes this one, status false shows the server's
                            // message field, and the return skips the generic error. A reply
                            // without status, or an unsuccessful one, falls through to the generic
                            // error toast.
                            if (response.body().getAsJsonObject("data").has("status")) {

                                if (response.body().getAsJsonObject("data").get("status").getAsBoolean()) {

                                    startActivity(new Intent(ExoDetailActivity.this, CallProfActivity.class).putExtra("exo", exo));
                                    finish();
                                } else {

                                    Toast.makeText(ExoDetailActivity.this, response.body().getAsJsonObject("data").get("message").getAsString(), Toast.LENGTH_SHORT).show();
                                }

                                return;
                            }
                        }

                        Toast.makeText(ExoDetailActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {

                        // A network failure gives the same generic error as a bad reply, unlike
                        // archive, which shows the connection message.
                        Toast.makeText(ExoDetailActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    }
                });

                break;
        }
    }
}
