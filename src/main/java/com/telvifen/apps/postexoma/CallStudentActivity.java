/*
 * Runs the student's side of an incoming voice call about an exercise: it rings, answers or
 * rejects the call, and once the call connects it shows a shared drawing board, the exercise
 * images and a timer while recording the call audio. An incoming intent or local broadcast stores
 * the call invite and fetches the caller's details, which fill the professor card, load the board
 * and exercise images, and show the balance. Once the microphone permission is granted, an access
 * token is fetched and the FCM token is registered with the Twilio Voice SDK. Accepting goes
 * through IncomingCallNotificationService, and an ACTION_ACCEPT intent calls answer(). Connecting
 * then starts the board and, through the paint view's callback, the recorder. Ending with the save
 * button uploads a board snapshot and the elapsed time, then opens CommentActivity, while
 * onDestroy queues the recording upload.
 */
package com.telvifen.apps.postexoma;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.adapter.BoardImageAdapter;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.ui.PaintView;
import com.telvifen.apps.postexoma.ui.TooltipWindow;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.PermissionsHelper;
import com.telvifen.apps.postexoma.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.otaliastudios.zoom.ZoomLayout;
import com.twilio.audioswitch.AudioSwitch;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import retrofit2.Callback;
import retrofit2.Response;

public class CallStudentActivity extends AppCompatActivity {

    private static final String TAG = "CallStudentActivity";
    private static final int MIC_PERMISSION_REQUEST_CODE = 1;

    /**
     * Both listeners are built when the object is created, so they exist before onCreate runs;
     * registrationListener is passed to Voice.register and callListener to CallInvite.accept.
     */
    RegistrationListener registrationListener = registrationListener();
    Call.Listener callListener = callListener();

    //View
    PaintView paintView;
    RecyclerView recyclerView;
    ZoomLayout zoomLayout;
    ImageView userImage, boardBtnImage, exoBtnImage, colorBtnImage, penImageBtn, handBtnImage, sizeImageBtn, eraserBtnImage;
    TextView nameTextView, matiereTextView, exoResoTV, soldeText;
    RatingBar ratingBar;
    RelativeLayout boardLayout;
    /**
     * exo and user stay null until getCallerDetails gets a response containing "exo"; user holds
     * the professor from data.professor, not the signed-in user.
     */
    Exo exo;
    User user;
    ProgressDialog progressDialog;
    private Chronometer chronometer;
    TooltipWindow colorTooltip, sizeToolTip, eraserToolTip;
    /**
     * Remembers the pen colour. While erasing, a colour pick only updates this field, because the
     * paint view must keep painting white; selectPen applies it again later.
     */
    int brushColor = Color.RED;
    SeekBar sizeSeekbar, eraserSeekbar;
    /**
     * Set by selectEraser and cleared by selectPen and selectHand. Closing a tooltip checks it to
     * decide whether to highlight the eraser again or go back to the pen.
     */
    boolean isEraser;
    LinearLayout colorBtn, sizeBtn, eraserBtn, speakerBtn;
    ImageView speakerImageBtn;

    private FloatingActionButton acceptCallFab, rejectCallFab;
    private FloatingActionButton endCallFab;
    private AudioSwitch audioDeviceSelector;

    private String accessToken;

    private NotificationManager notificationManager;
    /**
     * Overwritten by every intent that handleIncomingCallIntent handles, even one without the
     * extra, which leaves it null and the notification id 0.
     */
    private CallInvite activeCallInvite = null;
    private int activeCallNotificationId;

    private VoiceBroadcastReceiver voiceBroadcastReceiver;
    /**
     * Guards against registering twice, since onCreate and onResume both call registerReceiver,
     * and against unregistering a receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Set in onConnected and cleared by disconnect(); saveExo reads its SID for the upload.
     */
    private Call activeCall;

    /**
     * The volume stream in use before this screen, put back in onDestroy.
     */
    private int savedVolumeControlStream;
    AudioManager audioManager;

    /**
     * Both stay 0 when the server sends JSON null for rate or exo_resolu.
     */
    double ratingProf = 0;
    int exosProf = 0;

    /**
     * Starts true to match setSpeakerphoneOn(true) in onCreate, and each tap on the speaker button
     * flips it.
     */
    boolean isSpeakerActive = true;

    /**
     * Wall-clock milliseconds taken when startRecording ran. It is sent as startDate with the
     * upload and stays 0 if recording never started.
     */
    private long startRecordTimeStamp;

    /**
     * Created and configured in initRecorder, prepared and started in startRecording, then
     * stopped, released and set to null in stopRecording.
     */
    private MediaRecorder recorder;

    /**
     * Either "save" or "recorder", telling onRequestPermissionsResult which action to resume once
     * storage access is granted; saveExo and initRecorder reset it to "".
     */
    String storagePermissionFrom = "";

    /**
     * Path of the .3gp file in the app's files directory. It is non-null only after initRecorder
     * has run, and that gates the upload in stopRecording.
     */
    private String fileName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_student);
        // Lets the call screen appear over the lock screen, wakes the display and keeps it on for
        // the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        paintView = findViewById(R.id.paintview);
        zoomLayout = findViewById(R.id.zoomlayout);
        recyclerView = findViewById(R.id.board_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The exercise images scroll side by side in a horizontal list.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // The dialog cannot be cancelled and is shown only while saveExo is uploading.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        userImage = findViewById(R.id.user_imageview);
        nameTextView = findViewById(R.id.username_textview);
        matiereTextView = findViewById(R.id.user_profile);
        exoResoTV = findViewById(R.id.exos_resolus_textview);
        ratingBar = findViewById(R.id.prof_rating);
        acceptCallFab = findViewById(R.id.call_accept_fab);
        rejectCallFab = findViewById(R.id.call_reject_fab);
        endCallFab = findViewById(R.id.call_end_fab);
        exoBtnImage = findViewById(R.id.exercice_btn_imageview);
        boardBtnImage = findViewById(R.id.board_btn_imageview);
        colorBtnImage = findViewById(R.id.color_imageview);
        chronometer = findViewById(R.id.chronometer);
        boardLayout = findViewById(R.id.board_layout);
        handBtnImage = findViewById(R.id.hand_btn_imageview);
        penImageBtn = findViewById(R.id.pen_btn_imageview);
        sizeImageBtn = findViewById(R.id.size_btn_imageview);
        eraserBtnImage = findViewById(R.id.eraser_btn_imageview);
        colorBtn = findViewById(R.id.color_btn);
        sizeBtn = findViewById(R.id.size_btn);
        eraserBtn = findViewById(R.id.eraser_btn);
        speakerBtn = findViewById(R.id.speaker_btn);
        speakerImageBtn = findViewById(R.id.speaker_btn_imageview);
        soldeText = findViewById(R.id.solde_text);

        colorTooltip = new TooltipWindow(this, R.layout.colors_layout);
        // The four colour swatches all follow the same steps. Each applies its colour to the paint
        // view only when not erasing, but always stores it in brushColor, then closes the tooltip
        // and highlights whichever tool is active again.
        colorTooltip.setClickListener(R.id.blue_brush, v -> {
            if (!isEraser) paintView.setColor(Color.BLUE);
            brushColor = Color.BLUE;
            colorTooltip.dismissTooltip();
            if (isEraser) highlightEraser();
            else selectPen();
        });
        colorTooltip.setClickListener(R.id.green_brush, v -> {
            if (!isEraser) paintView.setColor(Color.GREEN);
            brushColor = Color.GREEN;
            colorTooltip.dismissTooltip();
            if (isEraser) highlightEraser();
            else selectPen();
        });
        colorTooltip.setClickListener(R.id.red_brush, v -> {
            if (!isEraser) paintView.setColor(Color.RED);
            brushColor = Color.RED;
            colorTooltip.dismissTooltip();
            if (isEraser) highlightEraser();
            else selectPen();
        });
        colorTooltip.setClickListener(R.id.black_brush, v -> {
            if (!isEraser) paintView.setColor(Color.BLACK);
            brushColor = Color.BLACK;
            colorTooltip.dismissTooltip();
            if (isEraser) highlightEraser();
            else selectPen();
        });
        sizeToolTip = new TooltipWindow(this, R.layout.size_layout);
        sizeSeekbar = (SeekBar) sizeToolTip.findViewById(R.id.seekbar);
        // With max 45 and a width of progress + 5, the pen width ranges from 5 (progress 0) to 50
        // (progress 45).
        sizeSeekbar.setMax(45);
        sizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                paintView.setStrokeWidth(progress + 5);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The tooltip closes when the thumb is released, and the highlight goes back to
                // the active tool, since opening the tooltip moved it to the size button.
                sizeToolTip.dismissTooltip();
                if (isEraser) highlightEraser();
                else selectPen();
            }
        });
        eraserToolTip = new TooltipWindow(this, R.layout.eraser_layout);
        eraserSeekbar = (SeekBar) eraserToolTip.findViewById(R.id.eraser_seekbar);
        // There are three steps, mapped to widths 60, 80 and 100; the default branch gives 60 to
        // any other value.
        eraserSeekbar.setMax(2);
        eraserSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = 60;
                switch (progress) {
                    case 0:
                    default:
                        size = 60;
                        break;
                    case 1:
                        size = 80;
                        break;
                    case 2:
                        size = 100;
                        break;
                }
                // The width is applied at once, because this seekbar only appears from
                // selectEraser, which has already switched to eraser mode.
                paintView.setStrokeWidth(size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // No highlight needs restoring here, because the eraser button stays highlighted
                // while this tooltip is open.
                eraserToolTip.dismissTooltip();
            }
        });
        acceptCallFab.setOnClickListener(acceptCallClickListener());
        rejectCallFab.setOnClickListener(cancelCallClickListener());
        endCallFab.setOnClickListener(hangupActionFabClickListener());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        voiceBroadcastReceiver = new VoiceBroadcastReceiver();
        // Listens for call broadcasts from the start. onResume calls this again, which the
        // isReceiverRegistered flag turns into a no-op.
        registerReceiver();

         /*
         * Setup audio device management and set the volume control stream to voice call.
         */
        audioDeviceSelector = new AudioSwitch(getApplicationContext());
        // Saves the current volume stream and makes the hardware volume keys control the
        // voice-call stream until onDestroy restores it.
        savedVolumeControlStream = getVolumeControlStream();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Communication mode with the speaker on is the default for the call; stopRecording sets
        // the mode back to normal.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        audioManager.setSpeakerphoneOn(isSpeakerActive);

        // Tints the third layer (index 2) of the rating bar's layered drawable yellow.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setTint(Color.YELLOW);

        // The launch intent is handled before the permission check, so ringing and the caller
        // lookup start right away.
        handleIncomingCallIntent(getIntent());

        // The token is fetched only once the microphone is allowed; otherwise
        // onRequestPermissionsResult calls retrieveAccessToken after the grant.
        if (!PermissionsHelper.canAccessMicrophone(this)) {
            PermissionsHelper.askMicrophonePermission(this);
        } else {
            retrieveAccessToken();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If the activity is already running, new accept or cancel intents arrive here and go
        // through the same handler.
        handleIncomingCallIntent(intent);
    }

    /**
     * Fetches the exercise detail and shows its balance in soldeText. It needs exo to be set,
     * which holds because getCallerDetails is its only caller and sets exo first. A failure or an
     * unsuccessful response leaves the text unchanged.
     */
    private void getExoSolde() {
        ApiCall.getExoDetail(exo.getId(), new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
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
     * A successful registration is only logged. A registration error shows a toast and closes the
     * screen, since without it no call invites can reach this device.
     */
    private RegistrationListener registrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(@NonNull String accessToken, @NonNull String fcmToken) {
                Log.d(TAG, "Successfully registered FCM " + fcmToken);
            }

            @Override
            public void onError(@NonNull RegistrationException error,
                                @NonNull String accessToken,
                                @NonNull String fcmToken) {
                String message = String.format(
                        Locale.US,
                        "Registration Error: %d, %s",
                        error.getErrorCode(),
                        error.getMessage());
                Log.e(TAG, message);
                Toast.makeText(CallStudentActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    /**
     * Handles the state of the answered call. onConnected starts the session, every disconnect
     * closes the screen, and a connect failure only releases the audio devices, leaving the screen
     * open.
     */
    private Call.Listener callListener() {
        return new Call.Listener() {
            @Override
            public void onConnectFailure(@NonNull Call call, @NonNull CallException error) {
                audioDeviceSelector.deactivate();
                Log.d(TAG, "Connect failure");
            }

            @Override
            public void onRinging(@NonNull Call call) {

            }

            @Override
            public void onConnected(@NonNull Call call) {
                Log.d(TAG, "Connected");
                // The call is stored here so that disconnect(), saveExo and the end-call button
                // all act on the live call.
                activeCall = call;
                // Reports the call start to the server with the exercise id and the Twilio call
                // SID; the result is only logged and does not affect the call.
                ApiCall.startCall(exo.getId(), call.getSid(), new Callback<JsonObject>() {
                    @Override
                    public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                        Log.e(TAG, "sucess start call");
                    }

                    @Override
                    public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                        Log.e(TAG, "failed start call");
                    }
                });
                // After connecting, only the end-call button stays, and the board replaces the
                // caller card.
                acceptCallFab.setVisibility(View.GONE);
                rejectCallFab.setVisibility(View.GONE);
                endCallFab.setVisibility(View.VISIBLE);
                showBoard();
            }

            @Override
            public void onReconnecting(@NonNull Call call, @NonNull CallException callException) {
                Log.d(TAG, "onReconnecting");
            }

            @Override
            public void onReconnected(@NonNull Call call) {
                Log.d(TAG, "onReconnected");
            }

            @Override
            public void onDisconnected(@NonNull Call call, CallException error) {
                // Any disconnect, whether by the other side, a network error or a local hangup,
                // releases the audio devices and finishes the activity. A toast appears only when
                // the SDK passes an error.
                audioDeviceSelector.deactivate();
                Log.d(TAG, "Disconnected");
                if (error != null) {
                    String message = String.format(
                            Locale.US,
                            "Call Error: %d, %s",
                            error.getErrorCode(),
                            error.getMessage());
                    Log.e(TAG, message);
                    Toast.makeText(CallStudentActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        };
    }

    /**
     * Setting the chronometer base to now makes its reading the time since the call connected, and
     * saveExo uses the same base to work out the duration. The screen is locked to landscape for
     * drawing, and recording starts from the callback handed to the paint view rather than here.
     */
    private void showBoard() {
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
        boardLayout.setVisibility(View.VISIBLE);
        selectPen();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        paintView.setStatusInProgress(s -> startRecording());
    }

    /**
     * Fills the professor card from user and does nothing when user is null. The class label comes
     * from the cached "classes" JSON, where the first level whose id equals the professor's class
     * id is used.
     */
    private void resetUI() {
        chronometer.setVisibility(View.INVISIBLE);
        chronometer.stop();
        if (user != null) {
            nameTextView.setText(user.getFirstName() + " " + user.getLastName());
            String localClasses = (String) Cache.getPermanentObject("classes");
            if (localClasses != null) {
                List<Level> classes = GsonHelper.getGson().fromJson(localClasses, new TypeToken<List<Level>>() {
                }.getType());
                if (classes != null) {
                    for (int i = 0; i < classes.size(); i++) {
                        if (classes.get(i).getId() == user.getClassId()) {
                            matiereTextView.setText(getString(R.string.prof_of) + " " + classes.get(i).getLabel());
                            break;
                        }
                    }
                }
            }
            // The cast drops the fraction, so a rating of 3.8 shows 3 stars.
            ratingBar.setRating((int) ratingProf);
            exoResoTV.setText(exosProf + "");
            if (user.getPicture() != null) {
                RequestOptions options = new RequestOptions();
                options.placeholder(R.drawable.prof);
                options.error(R.drawable.prof);
                options.diskCacheStrategy(DiskCacheStrategy.ALL);
                // Glide shows the default professor drawable while loading and on error, and
                // caches the image on disk.
                Glide.with(this).load(user.getPicture()).apply(options).into(userImage);
            } else {
                userImage.setImageResource(R.drawable.prof);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is active only while the activity is in the foreground, so broadcasts sent
        // while it is paused are not handled.
        registerReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onDestroy() {
        // Restores the saved volume stream, ends a call still in progress and hands any recording
        // to the upload service before the activity goes away.
        audioDeviceSelector.stop();
        setVolumeControlStream(savedVolumeControlStream);
        SoundPoolManager.getInstance(this).release();
        disconnect();
        // stopRecording also puts the audio mode back to normal and queues the recording upload,
        // so it runs before super.onDestroy.
        stopRecording();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Disable back for during call
    }

    /**
     * Every intent with an action replaces the stored invite and notification id and starts a new
     * caller lookup, even for cancel or token actions; getCallerDetails skips the request when the
     * invite is null.
     */
    private void handleIncomingCallIntent(Intent intent) {

        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            activeCallInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
            activeCallNotificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
            getCallerDetails();
            switch (action) {
                case "ACTION_INCOMING_CALL":
                    // The full-screen and notification paths both start ringing in the same way.
                    SoundPoolManager.getInstance(this).playRinging();
                    break;
                case "ACTION_INCOMING_CALL_NOTIFICATION":
                    SoundPoolManager.getInstance(this).playRinging();
                    break;
                // A cancelled invite stops the ringing and closes the screen without answering.
                case "ACTION_CANCEL_CALL":
                    SoundPoolManager.getInstance(this).stopRinging();
                    finish();
                    break;
                case "ACTION_FCM_TOKEN":
                    retrieveAccessToken();
                    break;
                case "ACTION_ACCEPT":
                    // answer() calls accept on activeCallInvite directly, so this action needs the
                    // INCOMING_CALL_INVITE extra.
                    answer();
                    break;
                default:
                    break;
            }
        }
    }

    private void getCallerDetails() {
        if (activeCallInvite != null && activeCallInvite.getFrom() != null)
            ApiCall.getCallerDetails(activeCallInvite.getFrom().replace("client:", ""), new Callback<JsonObject>() {
                @Override
                public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                    // A response without "exo", an unsuccessful one or a network failure shows an
                    // error and closes the screen, because the board and the call bookkeeping all
                    // need exo.
                    if (response.isSuccessful() && response.body() != null && response.body().has("exo")) {
                        exo = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("exo"), Exo.class);
                        user = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("data").getAsJsonObject("professor"), User.class);
                        // rate and exo_resolu are read only when not JSON null, so otherwise the 0
                        // defaults remain.
                        if (!response.body().getAsJsonObject("data").get("rate").isJsonNull())
                            ratingProf = response.body().getAsJsonObject("data").get("rate").getAsDouble();
                        if (!response.body().getAsJsonObject("data").get("exo_resolu").isJsonNull())
                            exosProf = response.body().getAsJsonObject("data").get("exo_resolu").getAsInt();
                        // The board id goes to the paint view first; then the card, the exercise
                        // images and the balance are filled, and the balance request needs exo to
                        // be set.
                        paintView.initPaint(exo.getBoard_id());
                        resetUI();
                        setImageAdapter();
                        getExoSolde();
                    } else {
                        Toast.makeText(CallStudentActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                    Toast.makeText(CallStudentActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_INCOMING_CALL");
            intentFilter.addAction("ACTION_CANCEL_CALL");
            intentFilter.addAction("ACTION_FCM_TOKEN");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    voiceBroadcastReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceBroadcastReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Sends local broadcasts to the same handler as intents, so an invite or a cancel arriving
     * while the screen is open takes the same path.
     */
    private class VoiceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only these two actions are passed on; any other broadcast that matches the filter,
            // such as ACTION_FCM_TOKEN, is ignored here.
            if (action != null && (action.equals("ACTION_INCOMING_CALL") || action.equals("ACTION_CANCEL_CALL"))) {
                handleIncomingCallIntent(intent);
            }
        }
    }

    /**
     * Accepting does not answer the call here: the invite and notification id go to
     * IncomingCallNotificationService with ACTION_ACCEPT. The buttons switch to end-call straight
     * away, before onConnected fires.
     */
    private View.OnClickListener acceptCallClickListener() {
        return v -> {
            Intent acceptIntent = new Intent(getApplicationContext(), IncomingCallNotificationService.class);
            acceptIntent.setAction("ACTION_ACCEPT");
            acceptIntent.putExtra("INCOMING_CALL_INVITE", activeCallInvite);
            acceptIntent.putExtra("INCOMING_CALL_NOTIFICATION_ID", activeCallNotificationId);
            Log.d(TAG, "Clicked accept startService");
            startService(acceptIntent);
            acceptCallFab.setVisibility(View.GONE);
            rejectCallFab.setVisibility(View.GONE);
            endCallFab.setVisibility(View.VISIBLE);
        };
    }

    /**
     * Ringing always stops, but the reject request is sent and the screen closed only when an
     * invite is stored; without one the screen stays open.
     */
    private View.OnClickListener cancelCallClickListener() {
        return v -> {
            SoundPoolManager.getInstance(this).stopRinging();
            if (activeCallInvite != null) {
                Intent rejectIntent = new Intent(this, IncomingCallNotificationService.class);
                rejectIntent.setAction("ACTION_REJECT");
                rejectIntent.putExtra("INCOMING_CALL_INVITE", activeCallInvite);
                startService(rejectIntent);
                finish();
            }
        };
    }

    /*
     * Register the FCM token with Twilio to receive incoming call invites
     */
    private void registerForCallInvites() {
        // Needs accessToken to be set already, which holds because the token callback is the only
        // caller. The success listener is tied to this activity, so it is dropped if the activity
        // stops before the FCM token arrives.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, instanceIdResult -> {
                    final String fcmToken = instanceIdResult.getToken();
                    Log.i(TAG, "Registering with FCM");
                    Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, registrationListener);
                });


    }

    /**
     * Hanging up here plays the disconnect sound and closes the screen without saving the board;
     * the recording upload is still queued from onDestroy.
     */
    private View.OnClickListener hangupActionFabClickListener() {
        return v -> {
            SoundPoolManager.getInstance(this).playDisconnect();
            disconnect();
            finish();
        };
    }

    /**
     * Accepting with callListener is what later brings onConnected; the incoming-call notification
     * is then removed by its id.
     */
    private void answer() {
        SoundPoolManager.getInstance(this).stopRinging();
        activeCallInvite.accept(this, callListener);
        notificationManager.cancel(activeCallNotificationId);
    }

    /**
     * The null check and reset make repeated calls harmless, which matters because hangup,
     * finishCall and onDestroy can each call this during one teardown.
     */
    private void disconnect() {
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;
        }
    }

    private boolean checkPermissionForMicrophone() {
        int resultMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        return resultMic == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForMicrophone() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            Toast.makeText(this, getString(R.string.mic_permission), Toast.LENGTH_SHORT).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MIC_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // granted starts true and is ANDed with each result, so a single denial makes it false.
        boolean granted = true;
        // 16: microphone request, 10: storage request
        if (requestCode == PermissionsHelper.MICROPHONE_REQUEST_CODE) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                retrieveAccessToken();
            } else {
                // A denied microphone request is asked again at once, and the token is fetched
                // only after a later grant.
                PermissionsHelper.askMicrophonePermission(this);
            }
        } else if (requestCode == PermissionsHelper.STORAGE_REQUEST_CODE) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                // Resumes whichever action asked for storage: saving the board or setting up the
                // recorder.
                if (storagePermissionFrom.equals("save")) {
                    saveExo();
                } else if (storagePermissionFrom.equals("recorder")) {
                    initRecorder();
                }
            } else {
                PermissionsHelper.askStoragePermission(this);
            }
        }
    }

    /**
     * Also sets up the recorder, or asks for storage first, right after starting the token
     * request, whether or not the token or user lookup later fails. connectedUser is the
     * signed-in user, not the professor in the user field.
     */
    private void retrieveAccessToken() {
        //Get user access token
        User connectedUser = Utils.getConnectedUser();
        if (connectedUser != null) {
            // The token URL combines the server URL with the signed-in user's Twilio id and
            // platform=android; the response body is the raw token string.
            String accessTokenUrl = AppController.getServerUrl() + "twilio/accessToken.php?identity=" + connectedUser.getTwilioId() + "&platform=android";
            Ion.with(this).load(accessTokenUrl).asString().setCallback((e, accessToken) -> {
                // On success the token is stored first, because registerForCallInvites passes it
                // to Voice.register; on any error the screen closes.
                if (e == null) {
                    Log.d(TAG, "Access token received");
                    this.accessToken = accessToken;
                    registerForCallInvites();
                } else {
                    Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            finish();
        }

        if (PermissionsHelper.canAccessStorage(this)) {
            initRecorder();
        } else {
            storagePermissionFrom = "recorder";
            PermissionsHelper.askStoragePermission(this);
        }
    }

    /**
     * Dispatches button clicks by view id. The secondary end-call button saves the board before
     * ending, and storage access is requested first when needed.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.board_btn:
                selectBoard();
                break;
            case R.id.exercice_btn:
                selectExercice();
                break;
            case R.id.call_end_fab2:
                if (PermissionsHelper.canAccessStorage(this)) {
                    saveExo();
                } else {
                    storagePermissionFrom = "save";
                    PermissionsHelper.askStoragePermission(this);
                }
                break;
            case R.id.pen_btn:
                selectPen();
                break;
            case R.id.hand_btn:
                selectHand();
                break;
            case R.id.color_btn:
                // The colour and size buttons toggle their tooltips; closing one puts the
                // highlight back on the eraser or the pen, depending on isEraser.
                if (!colorTooltip.isTooltipShown()) {
                    colorTooltip.showToolTip(colorBtn);
                    selectColor();
                } else {
                    colorTooltip.dismissTooltip();
                    if (isEraser) highlightEraser();
                    else selectPen();
                }
                break;
            case R.id.size_btn:
                if (!sizeToolTip.isTooltipShown()) {
                    sizeToolTip.showToolTip(sizeBtn);
                    selectBrush();
                } else {
                    sizeToolTip.dismissTooltip();
                    if (isEraser) highlightEraser();
                    else selectPen();
                }
                break;
            case R.id.eraser_btn:
                selectEraser();
                break;
            case R.id.speaker_btn:
                // Toggles the speakerphone. When the speaker goes off the button shows the
                // volume-up icon, and when it goes on the mute icon.
                if (isSpeakerActive) {
                    speakerImageBtn.setImageResource(R.drawable.ic_volume_up);
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    speakerImageBtn.setImageResource(R.drawable.ic_volume_mute);
                    audioManager.setSpeakerphoneOn(true);
                }
                isSpeakerActive = !isSpeakerActive;
                break;
        }
    }

    /**
     * Shows the zoomable drawing board and hides the exercise image list; selectExercice does the
     * opposite.
     */
    private void selectBoard() {
        boardBtnImage.setImageResource(R.drawable.board);
        exoBtnImage.setImageResource(R.drawable.file);
        zoomLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void selectExercice() {
        boardBtnImage.setImageResource(R.drawable.board_des);
        exoBtnImage.setImageResource(R.drawable.file_activ);
        zoomLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Only moves the highlight to the size button; the paint settings are left unchanged.
     */
    private void selectBrush() {
        sizeImageBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        penImageBtn.setColorFilter(null);
        eraserBtnImage.setColorFilter(null);
        colorBtnImage.setColorFilter(null);
        handBtnImage.setColorFilter(null);
    }

    /**
     * Erasing paints white in pen mode. The eraser tooltip toggles on each tap, and zoom gestures
     * are turned off so touches draw.
     */
    private void selectEraser() {
        paintView.setColor(Color.WHITE);
        paintView.setPenMode(true);
        eraserBtnImage.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        handBtnImage.setColorFilter(null);
        penImageBtn.setColorFilter(null);
        colorBtnImage.setColorFilter(null);
        sizeImageBtn.setColorFilter(null);
        if (!eraserToolTip.isTooltipShown()) {
            eraserToolTip.showToolTip(eraserBtn);
        } else {
            eraserToolTip.dismissTooltip();
        }
        // The eraser width is set again from the seekbar's current step, because the pen may have
        // changed the stroke width since the last erase.
        int size = 60;
        switch (eraserSeekbar.getProgress()) {
            case 0:
            default:
                size = 60;
                break;
            case 1:
                size = 80;
                break;
            case 2:
                size = 100;
                break;
        }
        paintView.setStrokeWidth(size);
        isEraser = true;
        enableZoomLayout(false);
    }

    /**
     * Moves the highlight back to the eraser without changing the paint, for use after a tooltip
     * closes while erasing.
     */
    private void highlightEraser() {
        eraserBtnImage.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        handBtnImage.setColorFilter(null);
        penImageBtn.setColorFilter(null);
        colorBtnImage.setColorFilter(null);
        sizeImageBtn.setColorFilter(null);
    }


    /**
     * Only moves the highlight to the colour button while the colour tooltip is open.
     */
    private void selectColor() {
        colorBtnImage.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        penImageBtn.setColorFilter(null);
        eraserBtnImage.setColorFilter(null);
        sizeImageBtn.setColorFilter(null);
        handBtnImage.setColorFilter(null);
    }

    /**
     * Turns drawing off and turns zoom gestures on, so touches pan and zoom the board instead of
     * drawing on it.
     */
    private void selectHand() {
        paintView.setPenMode(false);
        handBtnImage.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        penImageBtn.setColorFilter(null);
        eraserBtnImage.setColorFilter(null);
        colorBtnImage.setColorFilter(null);
        sizeImageBtn.setColorFilter(null);
        isEraser = false;
        enableZoomLayout(true);
    }

    private void selectPen() {
        paintView.setPenMode(true);
        penImageBtn.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary));
        handBtnImage.setColorFilter(null);
        eraserBtnImage.setColorFilter(null);
        colorBtnImage.setColorFilter(null);
        sizeImageBtn.setColorFilter(null);
        // The width is progress + 5, as while dragging, so the pen never gets a zero-width stroke,
        // e.g. progress 20 gives width 25.
        paintView.setStrokeWidth(sizeSeekbar.getProgress() + 5);
        // Puts the remembered colour back, undoing the white set by the eraser.
        paintView.setColor(brushColor);
        isEraser = false;
        enableZoomLayout(false);
    }

    /**
     * Turns all zoom, fling and scroll gestures on or off together, and marks the children as
     * clickable only when zoom is off, so drawing touches reach the board.
     */
    private void enableZoomLayout(boolean enabled) {
        zoomLayout.setZoomEnabled(enabled);
        zoomLayout.setFlingEnabled(enabled);
        zoomLayout.setScrollEnabled(enabled);
        zoomLayout.setEnabled(enabled);
        zoomLayout.setHasClickableChildren(!enabled);
    }

    /**
     * Only non-empty exercise files are listed, so the adapter gets zero to two images.
     */
    private void setImageAdapter() {
        if (exo != null) {
            ArrayList<String> images = new ArrayList<>();
            if (!exo.getFile_01().isEmpty()) images.add(exo.getFile_01());
            if (!exo.getFile_02().isEmpty()) images.add(exo.getFile_02());
            BoardImageAdapter adapter = new BoardImageAdapter(this, images);
            recyclerView.setAdapter(adapter);
        }
    }


    /**
     * Takes a snapshot of the board, writes it as a JPEG to the cache and uploads it with the
     * exercise id, the call SID and the elapsed seconds. It needs activeCall to be set. A board
     * with zero size gives no bitmap, and nothing is sent.
     */
    public void saveExo() {
        storagePermissionFrom = "";
        Bitmap bitmap = getBitmapFromView(paintView);
        File file = null;
        if (bitmap != null) file = saveImage(bitmap);
        if (file != null) {
            progressDialog.show();
            long currentTime = SystemClock.elapsedRealtime();
            // The chronometer base was set when the call connected; 125,400 ms later this gives
            // 125, which is sent as "125".
            long elapsedSeconds = (currentTime - chronometer.getBase()) / 1000;
            ApiCall.saveExo(exo.getId(), activeCall.getSid(), file, String.valueOf(elapsedSeconds), new Callback<JsonObject>() {
                @Override
                public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                    if (progressDialog != null) progressDialog.dismiss();
                    if (response.isSuccessful() && response.body() != null) {
                        // Only a true data.status ends the call with the server's duration,
                        // remaining time and amount; otherwise a toast appears and the call goes
                        // on.
                        if (response.body().getAsJsonObject("data").get("status").getAsBoolean()) {
                            Log.e("CallStudent", "save exo response: " + response.body());
                            String duration = response.body().getAsJsonObject("data").get("duration").getAsString();
                            String remaining = response.body().getAsJsonObject("data").get("remaining_time").getAsString();
                            String amount = response.body().getAsJsonObject("data").get("montant").getAsString();
                            finishCall(duration, remaining, amount);
                        } else {
                            Toast.makeText(CallStudentActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(CallStudentActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                    if (progressDialog != null) progressDialog.dismiss();
                    Toast.makeText(CallStudentActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns null when the view has zero width or height. Otherwise it draws the view's
     * background, or white when there is none, and then the view on top, into a bitmap of the same
     * size.
     */
    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = null;
        if (view.getHeight() != 0 && view.getWidth() != 0) {
            returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            //Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            //Get the view's background
            Drawable bgDrawable = view.getBackground();
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else canvas.drawColor(Color.WHITE);
            view.draw(canvas);
        }
        return returnedBitmap;
    }

    private File saveImageToFile(Bitmap bitmap) {
        String dirPath = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(dirPath);
        myDir.mkdirs();
        String fname = "exo_result.jpg";
        File file = new File(myDir, fname);
        if (file.exists()) file.delete();
        Log.i("LOAD", dirPath + fname);
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Writes to images/exo_result.jpg in the app cache, replacing the previous snapshot. newFile
     * is assigned before the stream opens, so the File is returned even when writing throws.
     */
    public File saveImage(Bitmap bitmap) {
        File imagesDirectory = new File(this.getCacheDir(), "images");
        File newFile = null;
        try {
            imagesDirectory.mkdirs();
            newFile = new File(imagesDirectory, "exo_result.jpg");
            FileOutputStream fileOutputStream = new FileOutputStream(newFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            Log.e("CallStudent", "IOException while trying to save file: " + e.getMessage());
        }
        return newFile;
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "result", null);
        return Uri.parse(path);
    }

    private String getRealPathFromURI(String contentUri) {
        if (contentUri != null) {
            Uri uri = Uri.parse(contentUri);
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor == null) {
                return uri.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            }
        }
        return null;
    }

    /**
     * Locks the screen back to portrait, marks the board finished and ends the call, then passes
     * the exercise and the server's duration, remaining time and amount to CommentActivity with
     * from_call set. Finishing afterwards leads to onDestroy, which queues the recording upload.
     */
    private void finishCall(String duration, String remaining, String amount) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        paintView.setStatusFinished();
        SoundPoolManager.getInstance(this).playDisconnect();
        disconnect();
        Intent commentIntent = new Intent(this, CommentActivity.class);
        commentIntent.putExtra("exo", exo);
        commentIntent.putExtra("duration", duration);
        commentIntent.putExtra("remaining", remaining);
        commentIntent.putExtra("amount", amount);
        commentIntent.putExtra("from_call", true);
        startActivity(commentIntent);
        finish();

    }

    private void initRecorder() {
        storagePermissionFrom = "";
        // A random UUID gives each session a new file name, e.g. <files dir>/<uuid>.3gp.
        String randomName = UUID.randomUUID().toString();
        fileName = getFilesDir().getPath() + "/" + randomName + ".3gp";

        Log.i(MainActivity.class.getSimpleName(), fileName);
        recorder = new MediaRecorder();
        recorder.reset();
        // The setters follow the order MediaRecorder requires: source, then output format, then
        // output file and encoder. Preparing is left to startRecording.
        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(fileName);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    }

    /**
     * Needs initRecorder to have run, otherwise recorder is null. The timestamp is taken before
     * prepare and start. A failure in either step is only logged, so a failed prepare also makes
     * start throw and log.
     */
    private void startRecording() {
        startRecordTimeStamp = System.currentTimeMillis();
        try {
            recorder.prepare();
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                Log.e(MainActivity.class.getSimpleName() + ":startRecording()", ex.getMessage());
        }

        try {
            recorder.start();
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                Log.e(MainActivity.class.getSimpleName() + ":startRecording()", ex.getMessage());
        }
    }

    /**
     * The recorder is stopped and released first, so the file is complete. The upload is then
     * queued whenever a file name and an exo exist, whether or not recording actually started.
     * The audio mode is set back to normal in every case.
     */
    private void stopRecording() {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (null != recorder) {
            try {
                recorder.stop();
            } catch (RuntimeException ex) {
                // Thrown when nothing was recorded, e.g. the call was never answered.
            }
            recorder.release();
            recorder = null;
        }
        if (fileName != null && exo != null) {
            Intent intent = new Intent(this, FileUploadService.class);
            intent.putExtra("mFilePath", fileName);
            intent.putExtra("exoId", exo.getId());
            // startDate is the wall-clock time from startRecording, or 0 when recording never
            // started.
            intent.putExtra("startDate", startRecordTimeStamp);
            FileUploadService.enqueueWork(this, intent);
        }
    }
}
