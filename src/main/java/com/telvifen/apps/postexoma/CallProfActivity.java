/*
 * Runs the caller's side of a voice call for one exo, alongside a shared drawing board. onCreate
 * sets up the drawing tools and switches audio to communication mode. It writes "calling" to the
 * board's Firebase status, then either asks for the microphone or fetches an access token and
 * connects through Twilio Voice. The status listener drives the rest: "inprogress" shows the board
 * and starts the chronometer and audio recording. "finished" stops the recording, queues its
 * upload, uploads a JPEG snapshot of the PaintView and returns to MainActivity.
 * storagePermissionFrom records which step is waiting for storage permission, so a grant resumes
 * either saving or recorder setup.
 */
package com.telvifen.apps.postexoma;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.adapter.BoardImageAdapter;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.ui.PaintView;
import com.telvifen.apps.postexoma.ui.TooltipWindow;
import com.telvifen.apps.postexoma.util.PermissionsHelper;
import com.telvifen.apps.postexoma.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.otaliastudios.zoom.ZoomLayout;
import com.twilio.audioswitch.AudioSwitch;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Callback;
import retrofit2.Response;

public class CallProfActivity extends AppCompatActivity {

    private static final String TAG = "CallProfActivity";
    /**
     * Request code passed to ActivityCompat.requestPermissions by requestPermissionForMicrophone.
     */
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;

    // Parameters sent with the outgoing call
    HashMap<String, String> params = new HashMap<>();
    ImageView exoBtnImage, boardBtnImage, colorBtnImage, handBtnImage, eraserBtnImage, penImageBtn, sizeImageBtn, speakerImageBtn;

    /**
     * True while the eraser tool is active. The colour and size pickers read it to re-highlight
     * the eraser instead of switching back to the pen, and a colour pick then only updates
     * brushColor, so the eraser keeps painting white.
     */
    boolean isEraser;

    ZoomLayout zoomLayout;

    RecyclerView recyclerView;

    RelativeLayout boardLayout;

    FloatingActionButton endCallFab, endCallFab2;

    PaintView paintView;

    /**
     * Read from the "exo" intent extra in onCreate. Its board id is used there without a null
     * check, so the extra must be present. Its ids, names and Twilio id are used throughout the
     * call.
     */
    Exo exo;

    ProgressDialog progressDialog;

    ImageView userImage;

    TextView profileTextView, nameTextView,statusTextView, soldeText;

    private Chronometer chronometer;

    /**
     * Assigned as soon as Voice.connect returns and again in onConnected. disconnect() clears it,
     * so null means there is no call to hang up.
     */
    private Call activeCall;

    /**
     * The last colour picked for the pen, kept apart from the PaintView's colour. The eraser
     * paints white, so selectPen restores this value when the user leaves the eraser.
     */
    int brushColor = Color.RED;

    LinearLayout colorBtn, sizeBtn, eraserBtn, speakerBtn;

    TooltipWindow colorTooltip, sizeToolTip, eraserToolTip;
    SeekBar sizeSeekbar, eraserSeekbar;

    /**
     * Points at boards/<board id>. Its "status" child is both written ("calling") and watched by
     * this screen.
     */
    DatabaseReference myRef;
    /**
     * Kept so onDestroy can remove exactly this listener from the status node.
     */
    ValueEventListener statusListener;

    private AudioSwitch audioDeviceSelector;

    /**
     * Built when the activity object is created, before onCreate. The callbacks only touch fields
     * when they fire, so the fields being unset at that moment does no harm.
     */
    Call.Listener callListener = callListener();

    /**
     * The stream the volume keys controlled before this screen took over; onDestroy restores it.
     */
    private int savedVolumeControlStream;
    AudioManager audioManager;
    /**
     * Starts true to match setSpeakerphoneOn(true) in onCreate. The speaker button flips it
     * together with the AudioManager setting.
     */
    boolean isSpeakerActive = true;

    /**
     * Holds "save", "recorder" or "". It records which action waits on the storage permission
     * result, and saveExo and initRecorder reset it once they run.
     */
    String storagePermissionFrom = "";

    /**
     * Lifecycle: created by initRecorder, prepared and started by startRecording, stopped and
     * released by stopRecording, which then sets it back to null.
     */
    private MediaRecorder recorder = null;
    /**
     * A non-null value means a recording path whose upload has not been queued yet; stopRecording
     * clears it after queueing.
     */
    private String fileName;
    /**
     * Wall-clock milliseconds taken when recording starts, sent to the upload service as
     * "startDate".
     */
    private long startRecordTimeStamp;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_call_prof);
        // Keeps the screen on and lets the call screen show over the lock screen and wake the
        // display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Must be read before setImageAdapter and initPaint, since both depend on it.
        exo = (Exo) getIntent().getSerializableExtra("exo");

        //set up paintview
        paintView = findViewById (R.id.paintview);
        zoomLayout = findViewById(R.id.zoomlayout);
        recyclerView = findViewById(R.id.board_recyclerview);
        // Horizontal list showing the exo's attached images in the exercise view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        setImageAdapter();

        // Binds the drawing surface to this exo's board id.
        paintView.initPaint (exo.getBoard_id());

        endCallFab = findViewById (R.id.call_end_fab);
        chronometer = findViewById (R.id.chronometer);
        userImage = findViewById (R.id.user_imageview);
        nameTextView = findViewById (R.id.username_textview);
        profileTextView = findViewById (R.id.user_profile);
        statusTextView = findViewById (R.id.call_status);


        endCallFab.setOnClickListener (hangupActionFabClickListener ());

        exoBtnImage = findViewById (R.id.exercice_btn_imageview);
        boardBtnImage = findViewById (R.id.board_btn_imageview);
        colorBtnImage = findViewById (R.id.color_imageview);

        handBtnImage = findViewById (R.id.hand_btn_imageview);
        penImageBtn = findViewById (R.id.pen_btn_imageview);
        sizeImageBtn = findViewById (R.id.size_btn_imageview);
        eraserBtnImage = findViewById (R.id.eraser_btn_imageview);

        endCallFab2 = findViewById (R.id.call_end_fab2);
        chronometer = findViewById (R.id.chronometer);
        soldeText = findViewById (R.id.solde_text);
        colorBtn = findViewById (R.id.color_btn);
        sizeBtn = findViewById (R.id.size_btn);
        eraserBtn = findViewById (R.id.eraser_btn);

        speakerBtn = findViewById (R.id.speaker_btn);
        speakerImageBtn = findViewById (R.id.speaker_btn_imageview);

        endCallFab2.setVisibility (View.GONE);

        boardLayout = findViewById (R.id.board_layout);

        // Not cancelable, so the user cannot dismiss it while the board snapshot uploads in
        // saveExo.
        progressDialog = new ProgressDialog (CallProfActivity.this);
        progressDialog.setMessage (getString (R.string.loading));
        progressDialog.setIndeterminate (true);
        progressDialog.setCancelable (false);

        //initialising Tooltips and Seekbars
        colorTooltip = new TooltipWindow (this, R.layout.colors_layout);
        // Each colour listener follows the same pattern. brushColor always changes, but the
        // PaintView is only recoloured when not erasing. For example, picking green while erasing
        // keeps the white eraser and highlights it again, and the pen turns green when it is next
        // selected.
        colorTooltip.setClickListener (R.id.blue_brush, new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (!isEraser) {
                    paintView.setColor (Color.BLUE);
                }
                    brushColor = Color.BLUE;
                    colorTooltip.dismissTooltip ();
                    if (isEraser) highlightEraser ();
                    else
                        selectPen ();

            }
        });
        colorTooltip.setClickListener (R.id.green_brush, new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (!isEraser) {
                    paintView.setColor (Color.GREEN);
                }
                brushColor = Color.GREEN;
                colorTooltip.dismissTooltip ();
                if (isEraser) highlightEraser ();
                else
                    selectPen ();
            }
        });
        colorTooltip.setClickListener (R.id.red_brush, new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (!isEraser) {
                    paintView.setColor (Color.RED);
                }
                brushColor = Color.RED;
                colorTooltip.dismissTooltip ();
                if (isEraser) highlightEraser ();
                else
                    selectPen ();
            }
        });
        colorTooltip.setClickListener (R.id.black_brush, new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                if (!isEraser) {
                    paintView.setColor (Color.BLACK);
                }
                brushColor = Color.BLACK;
                colorTooltip.dismissTooltip ();
                if (isEraser) highlightEraser ();
                else
                    selectPen ();
            }
        });
        //initialising size Tooltip
        sizeToolTip = new TooltipWindow (this, R.layout.size_layout);
        sizeSeekbar = (SeekBar) sizeToolTip.findViewById (R.id.seekbar);
        // With the +5 offset below, the pen width ranges from 5 (progress 0) to 50 (progress 45).
        sizeSeekbar.setMax (45);
        sizeSeekbar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                // Applied live while dragging, e.g. progress 20 gives width 25.
                paintView.setStrokeWidth (progress + 5);
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar) {
                // Closing the slider puts the highlight back on the active tool, since opening it
                // moved the highlight to the size button.
                sizeToolTip.dismissTooltip ();
                if (isEraser) highlightEraser ();
                else
                    selectPen ();
            }
        });
        //initializing eraser Tooltip
        eraserToolTip = new TooltipWindow (this, R.layout.eraser_layout);
        eraserSeekbar = (SeekBar) eraserToolTip.findViewById (R.id.eraser_seekbar);
        // Three stops, 0, 1 and 2, which the switch below maps to widths of 60, 80 and 100.
        eraserSeekbar.setMax (2);
        eraserSeekbar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 falls through to the default of 60. Progress 2, for example, gives
                // 100.
                int width = 60;
                switch (progress) {
                    case 1:
                        width = 80;
                        break;
                    case 2:
                        width = 100;
                        break;
                }

                paintView.setStrokeWidth (width);

            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar) {
                eraserToolTip.dismissTooltip ();
                if (isEraser) highlightEraser ();
                else
                    selectPen ();
            }
        });

        //init Twilio
        audioDeviceSelector = new AudioSwitch (getApplicationContext ());
        // Saved so onDestroy can give the volume keys back to the previous stream. Until then they
        // control call volume.
        savedVolumeControlStream = getVolumeControlStream ();
        setVolumeControlStream (AudioManager.STREAM_VOICE_CALL);
        audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
        // Communication mode with speakerphone on is the call default. stopRecording sets the mode
        // back to MODE_NORMAL.
        audioManager.setMode (AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn (true);
        resetUI ();

        myRef = FirebaseDatabase.getInstance ().getReference ("boards").child (exo.getBoard_id ());

        // Written before the listener is attached. The listener's first callback therefore
        // normally sees "calling", which matches neither branch and does nothing.
        myRef.child ("status").setValue ("calling");

        statusListener = myRef.child ("status").addValueEventListener (new ValueEventListener () {
            @Override
            public void onDataChange (DataSnapshot snapshot) {
                // A missing status node arrives as a null value and is ignored.
                if (snapshot.getValue () != null) {
                    String status = (String) snapshot.getValue ();
                    // The recording is stopped first, so its upload is queued before the snapshot
                    // is saved. Without storage access, the save waits in
                    // onRequestPermissionsResult under the "save" marker.
                    if (status.equals ("finished")) {
                        stopRecording();
                        if(PermissionsHelper.canAccessStorage(CallProfActivity.this)){
                            saveExo();
                        } else {
                            storagePermissionFrom = "save";
                            PermissionsHelper.askStoragePermission(CallProfActivity.this);
                        }
                    } else if (status.equals ("inprogress")) {
                        showBoard();
                    }
                }
            }

            @Override
            public void onCancelled (@NonNull DatabaseError error) {

            }
        });

        // The token fetch, and with it the call, happens only once the microphone is allowed.
        // Otherwise onRequestPermissionsResult resumes it.
        if (!PermissionsHelper.canAccessMicrophone(CallProfActivity.this)) {
            PermissionsHelper.askMicrophonePermission(CallProfActivity.this);
        } else {
            retrieveAccessToken ();
        }

        // Runs independently of the call. A failed or unsuccessful response simply leaves the
        // solde text as laid out.
        getExoSolde();

    }

    private void getExoSolde(){
        // Reads the "exo" object from the response body, parses it with the shared Gson, and shows
        // its solde.
        ApiCall.getExoDetail(exo.getId(), new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful() && response.body() != null){
                    Exo exoDetail = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("exo"), Exo.class);
                    soldeText.setText(exoDetail.getSolde());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Used after the snapshot upload answers, whether it succeeds or fails. CLEAR_TOP with
     * NEW_TASK brings MainActivity to the front and removes activities above it, then this screen
     * finishes.
     */
    private void finishCall() {
        Toast.makeText (this, getString (R.string.call_finished), Toast.LENGTH_SHORT).show ();
        disconnect ();
        Intent intent = new Intent (this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish ();
    }

    private Call.Listener callListener () {
        return new Call.Listener () {

            @Override
            public void onConnectFailure (@NonNull com.twilio.voice.Call call, @NonNull CallException error) {
                audioDeviceSelector.deactivate ();
                Log.d (TAG, "Connect failure");
                String message = String.format (Locale.US, "Call Error: %d, %s", error.getErrorCode (), error.getMessage ());
                Log.e (TAG, message);
                Toast.makeText (CallProfActivity.this, getString (R.string.error_msg), Toast.LENGTH_SHORT).show ();
                finish ();
            }

            @Override
            public void onConnected (@NonNull com.twilio.voice.Call call) {
                // Guarded so that a failure to switch audio devices is only logged and the
                // connection setup below still runs.
                try {
                    audioDeviceSelector.activate ();
                }catch (Exception e){
                    Log.e (TAG, "audioDeviceSelector activate error: "+e.getMessage());
                }
                Log.d (TAG, "Connected");
                activeCall = call;
                // Reports the call's sid to the server for this exo. Either outcome is only
                // logged.
                ApiCall.startCall(exo.getId(), call.getSid(), new Callback<JsonObject>() {
                    @Override
                    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                        Log.e (TAG, "sucess start call");
                    }

                    @Override
                    public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                        Log.e (TAG, "failed start call");

                    }
                });

            }

            @Override
            public void onReconnecting (@NonNull com.twilio.voice.Call call,
                                        @NonNull CallException callException) {
                Log.d (TAG, "onReconnecting");
            }

            @Override
            public void onReconnected (@NonNull com.twilio.voice.Call call) {
                Log.d (TAG, "onReconnected");
            }

            @Override
            public void onDisconnected (@NonNull com.twilio.voice.Call call, CallException error) {
                audioDeviceSelector.deactivate ();
                Log.d (TAG, "Disconnected");
                if (error != null) {
                    String message = String.format (Locale.US, "Call Error: %d, %s", error.getErrorCode (), error.getMessage ());
                    Log.e (TAG, message);
                    Toast.makeText (CallProfActivity.this, getString (R.string.error_msg), Toast.LENGTH_SHORT).show ();
                    Intent intent = new Intent (CallProfActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish ();
                }
            }

            @Override
            public void onRinging (@NonNull com.twilio.voice.Call call) {
                //nothing to do
            }
        };
    }

    /**
     * Called when the status turns "inprogress". The chronometer base is reset to now, so it
     * counts from the moment the board opens, and the screen is forced to landscape for drawing.
     * If initRecorder never ran, startRecording's calls fail and are only logged.
     */
    private void showBoard () {
        startRecording();

        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase (SystemClock.elapsedRealtime ());
        chronometer.start ();

        boardLayout.setVisibility (View.VISIBLE);
        selectPen ();
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Fills the header from the exo and hides the chronometer. Glide shows the student drawable
     * while loading and on error, and uses the same drawable directly when there is no picture.
     */
    private void resetUI () {

        chronometer.setVisibility (View.INVISIBLE);
        chronometer.stop();
        nameTextView.setText (exo.getName ());
        profileTextView.setText (exo.getMatiere());
        if (exo.getPicture () != null) {
            RequestOptions requestOptions = new RequestOptions ();
            requestOptions.placeholder (R.drawable.student);
            requestOptions.error (R.drawable.student);
            requestOptions.diskCacheStrategy (DiskCacheStrategy.ALL);

            Glide.with (this)
                    .load (exo.getPicture ())
                    .apply (requestOptions)
                    .into (userImage);

        } else {
            userImage.setImageResource (R.drawable.student);
        }
    }


    @Override
    public void onDestroy () {
        // Tear down audio device management and restore previous volume stream
        audioDeviceSelector.stop ();
        setVolumeControlStream (savedVolumeControlStream);
        // Release the sound pool
        SoundPoolManager.getInstance (this).release ();
        // A closed screen no longer follows the board status, and its call ends with it.
        myRef.child ("status").removeEventListener (statusListener);
        disconnect ();
        stopRecording();
        super.onDestroy ();
    }

    /**
     * Plays the disconnect sound and tells the server to cancel, ignoring the reply. It then
     * resets the header, hangs up and closes without opening MainActivity.
     */
    private View.OnClickListener hangupActionFabClickListener () {
        return new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                SoundPoolManager.getInstance (CallProfActivity.this).playDisconnect ();
                ApiCall.cancelCall(exo.getId(), new Callback<JsonObject>() {
                    @Override
                    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {

                    }

                    @Override
                    public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {

                    }
                });
                resetUI ();
                disconnect ();
                finish ();
            }
        };
    }

    /**
     * Safe to call repeatedly: the null check and reset make any later calls no-ops.
     */
    private void disconnect () {
        if (activeCall != null) {
            activeCall.disconnect ();
            activeCall = null;
        }
    }

    private boolean checkPermissionForMicrophone () {
        int resultMicrophone = ContextCompat.checkSelfPermission (this, Manifest.permission.RECORD_AUDIO);
        return resultMicrophone == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone () {
        // When a rationale should be shown, only a toast appears and no permission dialog is
        // opened on that call.
        if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText (this, getString (R.string.mic_permission), Toast.LENGTH_SHORT).show ();
        } else {
            ActivityCompat.requestPermissions (this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // 16: microphone request, 10: storage request
        if (requestCode == PermissionsHelper.MICROPHONE_REQUEST_CODE) {
            // Starts true and any denied result clears it. An empty grantResults array therefore
            // counts as granted.
            boolean granted = true;
            for (int grantResult : grantResults) {
                granted &= grantResult == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                retrieveAccessToken ();
            } else {
                // A denial asks again through PermissionsHelper.
                PermissionsHelper.askMicrophonePermission(CallProfActivity.this);
            }
        } else if (requestCode == PermissionsHelper.STORAGE_REQUEST_CODE) {
            // Checks the current storage permission instead of grantResults, then resumes
            // whichever step set storagePermissionFrom.
            if(!PermissionsHelper.canAccessStorage(this)) {
                Toast.makeText(this, getString(R.string.storage_permission), Toast.LENGTH_SHORT).show();
            } else if(storagePermissionFrom.equals("save")){
                saveExo();
            } else if(storagePermissionFrom.equals("recorder")){
                initRecorder();
            }
        }
    }

    /*
     * Fetches the Twilio access token from the server and places the call
     */
    private void retrieveAccessToken () {
        User connectedUser = Utils.getConnectedUser ();
        if (connectedUser != null) {
            // The identity is the connected user's Twilio id, and the server returns the token as
            // plain text.
            String accessTokenUrl = AppController.getServerUrl () + "twilio/accessToken.php?identity=" + connectedUser.getTwilioId ()+"&platform=android";
            Ion.with (this)
                    .load (accessTokenUrl)
                    .asString ()
                    .setCallback (new FutureCallback<String> () {
                        @Override
                        public void onCompleted (Exception e, String accessToken) {
                            if (e == null) {
                                Log.d (TAG, "Access token: " + accessToken);
                                // "to" carries the exo's Twilio id, i.e. the party being called.
                                params.put ("to", exo.getTwilio_id ());
                                // Assigned right away, so the hangup button can disconnect even
                                // before onConnected fires.
                                activeCall = Voice.connect (CallProfActivity.this, new ConnectOptions.Builder (accessToken)
                                        .params (params)
                                        .build (), callListener);
                            } else {
                                Toast.makeText (CallProfActivity.this, getString (R.string.error_msg), Toast.LENGTH_SHORT).show ();
                                // A failed token fetch closes the screen with a generic error.
                                finish ();
                            }
                        }
                    });
        } else {
            Toast.makeText (this, getString (R.string.error_msg), Toast.LENGTH_SHORT).show ();
            finish ();
        }

        // Runs right after the asynchronous fetch starts, without waiting for it. This prepares
        // the recorder so it is ready when the board opens, or queues a storage request under the
        // "recorder" marker.
        if (PermissionsHelper.canAccessStorage(this)) {
            initRecorder();
        } else {
            storagePermissionFrom = "recorder";
            PermissionsHelper.askStoragePermission(CallProfActivity.this);
        }
    }

    /**
     * Shows the zoomable drawing board and hides the image list. selectExercice does the reverse,
     * and each swaps the two button icons.
     */
    private void selectBoard () {
        boardBtnImage.setImageResource (R.drawable.board);
        exoBtnImage.setImageResource (R.drawable.file);
        zoomLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void selectExercice () {
        boardBtnImage.setImageResource (R.drawable.board_des);
        exoBtnImage.setImageResource (R.drawable.file_activ);
        zoomLayout.setVisibility (View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * The stroke width is the size seekbar's progress plus 5, as set while dragging, so the pen is
     * never zero width: 0 gives 5, 20 gives 25.
     */
    private void selectPen () {
        paintView.setPenMode (true);
        // Only the pen icon stays tinted; the other tool icons are cleared.
        penImageBtn.setColorFilter (ContextCompat.getColor (CallProfActivity.this, R.color.colorPrimary));
        handBtnImage.setColorFilter (null);
        eraserBtnImage.setColorFilter (null);
        colorBtnImage.setColorFilter (null);
        sizeImageBtn.setColorFilter (null);

        paintView.setStrokeWidth (sizeSeekbar.getProgress () + 5);
        paintView.setColor (brushColor);
        isEraser = false;
        // Disabling zoom and pan lets touches reach the PaintView as strokes.
        enableZoomLayout(false);

    }

    /**
     * Only moves the highlight to the size button. The width itself changes through the size
     * slider.
     */
    private void selectBrush () {
        sizeImageBtn.setColorFilter (ContextCompat.getColor (CallProfActivity.this, R.color.colorPrimary));
        penImageBtn.setColorFilter (null);
        eraserBtnImage.setColorFilter (null);
        colorBtnImage.setColorFilter (null);
        handBtnImage.setColorFilter (null);

    }

    /**
     * Pen mode off plus zoom enabled means gestures pan and zoom the board instead of drawing.
     */
    private void selectHand () {
        paintView.setPenMode (false);
        handBtnImage.setColorFilter (ContextCompat.getColor (CallProfActivity.this, R.color.colorPrimary));
        penImageBtn.setColorFilter (null);
        eraserBtnImage.setColorFilter (null);
        colorBtnImage.setColorFilter (null);
        sizeImageBtn.setColorFilter (null);
        isEraser = false;
        enableZoomLayout(true);

    }

    private void selectColor () {
        colorBtnImage.setColorFilter (ContextCompat.getColor (CallProfActivity.this, R.color.colorPrimary));
        penImageBtn.setColorFilter (null);
        eraserBtnImage.setColorFilter (null);
        sizeImageBtn.setColorFilter (null);
        handBtnImage.setColorFilter (null);
    }

    /**
     * Visual only: re-tints the eraser icon without touching colour, width or mode. Used after a
     * picker closes while erasing.
     */
    private void highlightEraser () {
        eraserBtnImage.setColorFilter (ContextCompat.getColor (CallProfActivity.this, R.color.colorPrimary));
        handBtnImage.setColorFilter (null);
        penImageBtn.setColorFilter (null);
        colorBtnImage.setColorFilter (null);
        sizeImageBtn.setColorFilter (null);
    }

    /**
     * Erasing is drawing in white with pen mode on. The same button press toggles the eraser-size
     * tooltip.
     */
    private void selectEraser () {
        paintView.setColor (Color.WHITE);
        paintView.setPenMode (true);
        eraserBtnImage.setColorFilter (ContextCompat.getColor (CallProfActivity.this, R.color.colorPrimary));
        handBtnImage.setColorFilter (null);
        penImageBtn.setColorFilter (null);
        colorBtnImage.setColorFilter (null);
        sizeImageBtn.setColorFilter (null);

        if (!eraserToolTip.isTooltipShown ()) eraserToolTip.showToolTip (eraserBtn);
        else eraserToolTip.dismissTooltip ();

        // Same mapping as the eraser slider, e.g. progress 1 gives 80, so reopening the eraser
        // keeps the last chosen size.
        int width = 60;
        switch (eraserSeekbar.getProgress ()) {
            case 1:
                width = 80;
                break;
            case 2:
                width = 100;
                break;
        }
        paintView.setStrokeWidth (width);
        isEraser = true;
        enableZoomLayout(false);

    }

    /**
     * Clickable children are enabled exactly when zoom is off, so the PaintView receives touches
     * in pen or eraser mode and the layout handles gestures in hand mode.
     */
    private void enableZoomLayout(boolean isEnable){
        zoomLayout.setZoomEnabled(isEnable);
        zoomLayout.setFlingEnabled(isEnable);
        zoomLayout.setScrollEnabled(isEnable);
        zoomLayout.setEnabled(isEnable);
        zoomLayout.setHasClickableChildren(!isEnable);
    }


    /**
     * Only non-empty file entries are added, so the list holds 0 to 2 images; a null exo leaves no
     * adapter set.
     */
    private void setImageAdapter(){
        if(exo != null){
            ArrayList<String> imagesArray = new ArrayList<>();
            if(!exo.getFile_01().isEmpty()) imagesArray.add(exo.getFile_01());
            if(!exo.getFile_02().isEmpty()) imagesArray.add(exo.getFile_02());

            // The adapter gets the filtered list, which may be empty.
            BoardImageAdapter adapter = new BoardImageAdapter(this, imagesArray);
            recyclerView.setAdapter(adapter);

        }
    }


    public void onClick (View view) {
        // The colour and size buttons toggle their tooltip. A second press dismisses it and
        // removes the button's highlight.
        switch (view.getId ()) {
            case R.id.exercice_btn:
                selectExercice ();
                break;
            case R.id.board_btn:
                selectBoard ();
                break;
            case R.id.pen_btn:
                selectPen ();
                break;
            case R.id.hand_btn:
                selectHand ();
                break;
            case R.id.color_btn:
                selectColor ();
                if (!colorTooltip.isTooltipShown ()) colorTooltip.showToolTip (colorBtn);
                else {
                    colorTooltip.dismissTooltip ();
                    colorBtnImage.setColorFilter (null);
                }
                break;
            case R.id.eraser_btn:
                selectEraser ();
                break;
            case R.id.size_btn:
                selectBrush ();
                if (!sizeToolTip.isTooltipShown ()) sizeToolTip.showToolTip (sizeBtn);
                else {
                    sizeToolTip.dismissTooltip ();
                    sizeImageBtn.setColorFilter (null);
                }
                break;
            case R.id.speaker_btn:
                // For example, while active a press turns the speakerphone off and shows the
                // volume_up icon. The flag flips after either branch.
                if (isSpeakerActive) {
                    speakerImageBtn.setImageResource (R.drawable.ic_volume_up);
                    audioManager.setSpeakerphoneOn (false);
                } else {
                    speakerImageBtn.setImageResource (R.drawable.ic_volume_mute);
                    audioManager.setSpeakerphoneOn (true);
                }
                isSpeakerActive = !isSpeakerActive;
                break;
            default:
                break;

        }
    }

    /**
     * Clears the pending marker, snapshots the board and uploads it with the call's sid. Both
     * upload outcomes end in finishCall. If the view has zero size, no bitmap and no file are
     * produced, so nothing is uploaded and the screen stays open.
     */
    public void saveExo(){
        storagePermissionFrom = "";
        Bitmap bitmap = getBitmapFromView( paintView);
        File file = null;
        if (bitmap != null) file = saveImageToFile(bitmap);
        if(file != null) {
            progressDialog.show();
            ApiCall.saveExoProf(exo.getId(), activeCall.getSid(), file, new Callback<JsonObject>() {
                @Override
                public void onResponse(@NonNull retrofit2.Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                    if(progressDialog != null) progressDialog.dismiss();
                    if(response.isSuccessful() && response.body() != null){
                        Log.e("CallProf", "save exo response: "+response.body());
                    }

                    finishCall();
                }

                @Override
                public void onFailure(@NonNull retrofit2.Call<JsonObject> call, @NonNull Throwable t) {
                    if(progressDialog != null) progressDialog.dismiss();
                    Log.e("CallProf", "save exo error= "+t.getMessage());

                    finishCall();
                }
            });
        }
    }

    /**
     * Returns null when the view has zero width or height, such as before layout. Otherwise it
     * paints the background, or plain white if there is none, under the view's own drawing in a
     * new ARGB_8888 bitmap.
     */
    public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = null;
        if (view.getHeight() != 0 && view.getWidth() != 0){
            returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.WHITE);
            view.draw(canvas);
        }
        return returnedBitmap;
    }

    private File saveImageToFile(Bitmap finalBitmap) {
        // Always writes exo_result.jpg at the root of external storage, replacing any earlier file
        // of that name.
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root);
        myDir.mkdirs();
        String fname = "exo_result.jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        Log.i("LOAD", root + fname);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 100. A write error is only printed, and the File object is still
            // returned.
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    private void initRecorder() {
        storagePermissionFrom = "";
        // A random UUID name in the app's private files directory keeps each recording separate
        // until it is uploaded.
        String randomName = UUID.randomUUID().toString();
        fileName = getFilesDir().getPath() + "/" + randomName + ".3gp";
        Log.i(MainActivity.class.getSimpleName(), fileName);
        recorder = new MediaRecorder();
        // Configured for 3GP with AMR-NB from the voice-recognition source. prepare() is deferred
        // to startRecording.
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(fileName);
    }

    // Recording Start/Stop
    private void startRecording() {
        // Taken before prepare, so "startDate" marks when recording was requested.
        startRecordTimeStamp = System.currentTimeMillis();
        try {
            // Failures from prepare and start are only logged, and only when the exception has a
            // message; the call goes on either way.
            recorder.prepare();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(MainActivity.class.getSimpleName()
                        + ":startRecording()", e.getMessage());
            }
        }
        try {
            recorder.start();
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e(MainActivity.class.getSimpleName()
                        + ":startRecording()", e.getMessage());
            }

        }

    }

    /**
     * The recorder is stopped and released first, so the file is complete, then its upload is
     * queued and fileName is cleared. A later call, such as "finished" followed by onDestroy,
     * enqueues nothing twice. The audio mode goes back to normal in every case.
     */
    private void stopRecording() {
        // Reset unconditionally, even if no recorder was ever created.
        audioManager.setMode (AudioManager.MODE_NORMAL);
        if(recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Thrown when nothing was recorded, e.g. the call ended before the board opened.
            }
            // Released even when stop threw, so the MediaRecorder's resources are always freed.
            recorder.release();
            recorder = null;
        }
        if(fileName != null){
            // Hands the file path, exo id and start time to FileUploadService as queued work, so
            // the upload can outlive this activity.
            Intent intent = new Intent(CallProfActivity.this, FileUploadService.class);
            intent.putExtra("mFilePath", fileName);
            intent.putExtra("exoId", exo.getId());
            intent.putExtra("startDate", startRecordTimeStamp);
            FileUploadService.enqueueWork(CallProfActivity.this, intent);
            fileName = null;
        }

    }

}
