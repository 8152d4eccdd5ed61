package com.telvifen.apps.postexoma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvifen.apps.postexoma.adapter.ExoResoluAdapter;
import com.telvifen.apps.postexoma.fcm.VoiceFirebaseMessagingService;
import com.telvifen.apps.postexoma.model.Exo;
import com.telvifen.apps.postexoma.ui.PaintView;
import com.telvifen.apps.postexoma.util.Cache;
import com.twilio.voice.Voice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


/** Calls (J25-J31) and rating the teacher (J15), each side of a call being a screen of this process. */
public class CallTest extends AppTestBase {
    @Before
    public void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void teacherTakesExerciseAndCallsStudent() {
        JsonObject student = register(false, uniqueEmail());
        int exoId = postExo(student, 1, "Suites");
        JsonObject teacher = newSession(true);
        ExoDetailActivity detail = Robolectric.buildActivity(ExoDetailActivity.class,
                new Intent().putExtra("exo", exo(teacher, exoId))).setup().get();
        detail.findViewById(R.id.solve_btn).performClick();
        idleUntil(detail::isFinishing);
        CallProfActivity call = follow(detail, CallProfActivity.class);
        idleUntil(() -> !serverExo(teacher, exoId).get("call_id").isJsonNull());
        assertEquals("calling", board(call.exo.getBoard_id()));

        // A second teacher comes too late: the server's refusal is shown and no call starts.
        JsonObject late = newSession(true);
        ExoDetailActivity other = Robolectric.buildActivity(ExoDetailActivity.class,
                new Intent().putExtra("exo", exo(late, exoId))).setup().get();
        ShadowToast.reset();
        other.findViewById(R.id.solve_btn).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Cet exercice est déjà pris en charge par un autre professeur.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    /** Leaving the call screen ends the call, and a status written afterwards no longer reaches it. */
    @Test
    public void teacherLeavesCall() {
        JsonObject teacher = newSession(true);
        int exoId = postExo(register(false, uniqueEmail()), 1, "Suites");
        take(teacher, exoId);
        ActivityController<CallProfActivity> screen = Robolectric.buildActivity(CallProfActivity.class,
                new Intent().putExtra("exo", exo(teacher, exoId))).setup();
        CallProfActivity prof = screen.get();
        idleUntil(() -> !serverExo(teacher, exoId).get("call_id").isJsonNull());
        status(prof.exo.getBoard_id()).setValue("inprogress");
        idleUntil(() -> prof.boardLayout.getVisibility() == View.VISIBLE);

        prof.onBackPressed();
        screen.pause().stop().destroy();
        status(prof.exo.getBoard_id()).setValue("finished");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", log("CallProfActivity", "Disconnected"));
        assertNull(log("CallProf", "save exo"));
    }

    @Test
    public void studentReceivesCall() {
        JsonObject student = register(false, uniqueEmail());
        JsonObject teacher = register(true, uniqueEmail());
        api("POST", "save/rate?token=" + token(student), "exo_id=" + resolvedExo(student, teacher, "Suites"), "rate=4");
        take(teacher, postExo(student, 1, "Suites"));
        logIn(student);
        // The subject names come from the list the student's app keeps (ExoFragment).
        Cache.putPermanentObject(api("GET", "matieres").getAsJsonArray("matieres").toString(), "classes");

        ActivityController<CallStudentActivity> ringing = ring(twilio(teacher));
        CallStudentActivity screen = ringing.get();
        assertEquals("Paul Prof", text(screen, R.id.username_textview));
        assertEquals("Prof de Mathématiques", text(screen, R.id.user_profile));
        assertEquals(4f, ((RatingBar) screen.findViewById(R.id.prof_rating)).getRating(), 0f);
        assertEquals("1", text(screen, R.id.exos_resolus_textview));
        assertEquals(1, notifications().size());

        accept(ringing);
        idleUntil(() -> screen.findViewById(R.id.board_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.call_accept_fab).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_end_fab).getVisibility());
        assertEquals(0, notifications().size());

        // An invite from a caller with no exercise in progress for this student: error shown, screen closed.
        ActivityController<CallStudentActivity> unknown = ring("u999999");
        assertTrue(unknown.get().isFinishing());
        assertEquals(app().getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharedWhiteboard() {
        JsonObject student = register(false, uniqueEmail());
        JsonObject teacher = register(true, uniqueEmail());
        CallProfActivity prof = inCall(teacher, postExo(student, 1, "Suites"));
        PaintView studentBoard = boardView(prof.exo.getBoard_id());
        studentBoard.setColor(Color.GREEN);
        studentBoard.setStrokeWidth(8);

        // Hand mode moves the board: a drag draws nothing.
        prof.findViewById(R.id.hand_btn).performClick();
        stroke(prof.paintView, 100, teacher, student);
        assertEquals(Color.WHITE, pixel(studentBoard, 100, 100));

        // Pen, blue, size 40 (10 px on screen): the stroke reaches the student's board as drawn.
        prof.findViewById(R.id.pen_btn).performClick();
        prof.findViewById(R.id.color_btn).performClick();
        prof.colorTooltip.findViewById(R.id.blue_brush).performClick();
        prof.findViewById(R.id.size_btn).performClick();
        prof.sizeSeekbar.setProgress(35);
        prof.findViewById(R.id.size_btn).performClick();
        stroke(prof.paintView, 100, teacher, student);
        assertEquals(Color.BLUE, pixel(studentBoard, 100, 103));
        assertEquals(Color.WHITE, pixel(studentBoard, 100, 108));

        // The student's stroke reaches the teacher's board in the student's colour and width: his own
        // pen (green, 8) is back after replaying the teacher's.
        stroke(studentBoard, 150, student, teacher);
        assertEquals(Color.GREEN, pixel(prof.paintView, 100, 150));
        assertEquals(Color.WHITE, pixel(prof.paintView, 100, 154));
        assertEquals(Color.WHITE, pixel(studentBoard, 100, 154));

        // The teacher opens the board again: his own strokes are replayed too, and his pen, not yet
        // chosen, draws black here and on the student's board after the replay.
        PaintView again = boardView(prof.exo.getBoard_id());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.BLUE, pixel(again, 100, 103));
        stroke(again, 200, teacher, student);
        assertEquals(Color.BLACK, pixel(again, 100, 200));
        assertEquals(Color.BLACK, pixel(studentBoard, 100, 200));
        // A colour picked before his stroke comes back from the database stays his pen's colour.
        logIn(teacher);
        drag(again, 250);
        again.setColor(Color.RED);
        shadowOf(Looper.getMainLooper()).idle();
        stroke(again, 250, teacher, student);
        assertEquals(Color.RED, pixel(again, 100, 250));
        // Once his screen is gone, that board hears no more strokes.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.get().setContentView(again);
        screen.destroy();
        stroke(studentBoard, 175, student, teacher);
        assertEquals(Color.WHITE, pixel(again, 100, 175));

        // The eraser's wide white stroke covers it on the other side too.
        prof.findViewById(R.id.eraser_btn).performClick();
        stroke(prof.paintView, 100, teacher, student);
        assertEquals(Color.WHITE, pixel(studentBoard, 100, 96));
        assertEquals(Color.WHITE, pixel(studentBoard, 100, 104));
    }

    @Test
    public void exerciseImagesAndSpeakerDuringCall() {
        CallProfActivity prof = inCall(register(true, uniqueEmail()), postExo(register(false, uniqueEmail()), 1, "Suites"));
        View zoom = prof.findViewById(R.id.zoomlayout);
        RecyclerView images = prof.findViewById(R.id.board_recyclerview);
        prof.findViewById(R.id.exercice_btn).performClick();
        assertEquals(View.GONE, zoom.getVisibility());
        assertEquals(View.VISIBLE, images.getVisibility());
        assertEquals(1, images.getAdapter().getItemCount());   // one photo: the empty second file is left out
        prof.findViewById(R.id.board_btn).performClick();
        assertEquals(View.GONE, images.getVisibility());

        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        ImageView speaker = prof.findViewById(R.id.speaker_btn_imageview);
        assertTrue(audio.isSpeakerphoneOn());
        prof.findViewById(R.id.speaker_btn).performClick();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_volume_up, shadowOf(speaker.getDrawable()).getCreatedFromResId());
        prof.findViewById(R.id.speaker_btn).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.ic_volume_mute, shadowOf(speaker.getDrawable()).getCreatedFromResId());
    }

    /** Both call screens meet through the realtime-database stand-in; the call is charged by started minute. */
    @Test
    public void studentEndsAndSavesSession() {
        JsonObject student = register(false, uniqueEmail());
        JsonObject teacher = register(true, uniqueEmail());
        api("POST", "create_intent?token=" + token(student), "amount=24.99", "payment_method_id=pm_test");
        int exoId = postExo(student, 1, "Suites");
        CallProfActivity prof = calling(teacher, exoId);
        logIn(student);
        ActivityController<CallStudentActivity> ringing = ring(twilio(teacher));
        CallStudentActivity screen = ringing.get();
        accept(ringing);
        // The teacher's screen opens its board when the student's screen writes "inprogress".
        idleUntil(() -> prof.boardLayout.getVisibility() == View.VISIBLE);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        screen.findViewById(R.id.call_end_fab2).performClick();
        logIn(teacher);   // what follows on the teacher's screen runs on the teacher's phone
        idleUntil(prof::isFinishing);

        // The teacher's side saved its board (update_resolved) and went back to the main screen.
        assertTrue(log("CallProf", "save exo response: ").contains("\"status\":true"));
        assertEquals(app().getString(R.string.call_finished), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(prof).getNextStartedActivity().getComponent().getClassName());

        assertTrue(screen.isFinishing());
        Intent comment = shadowOf(screen).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertTrue(comment.getBooleanExtra("from_call", false));
        assertEquals("2 min", comment.getStringExtra("duration"));   // 61 s: 2 started minutes
        assertEquals("5.00 €", comment.getStringExtra("amount"));
        assertEquals("7 min", comment.getStringExtra("remaining"));  // 19.99 € left at 2.50 € a minute
        JsonObject exo = serverExo(student, exoId);
        assertEquals("resolved", exo.get("status").getAsString());
        assertEquals(61, exo.get("duration").getAsInt());
    }

    @Test
    @Config(shadows = {QueuedWork.class, StoppedRecorder.class})
    public void callIsRecordedAndUploaded() throws Exception {
        int exoId = postExo(register(false, uniqueEmail()), 1, "Suites");
        CallProfActivity prof = inCall(register(true, uniqueEmail()), exoId);
        int queued = QueuedWork.INTENTS.size();
        status(prof.exo.getBoard_id()).setValue("finished");   // the student ended the session
        idleUntil(prof::isFinishing);
        assertEquals(queued, StoppedRecorder.queuedAtStop);   // the recording is stopped before its upload is queued

        Intent work = QueuedWork.INTENTS.get(QueuedWork.INTENTS.size() - 1);
        assertEquals(FileUploadService.class.getName(), work.getComponent().getClassName());
        assertEquals(exoId, work.getIntExtra("exoId", 0));
        assertTrue(work.getLongExtra("startDate", 0) > 0);   // set when recording started
        byte[] audio = "#!AMR\n recording".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(work.getStringExtra("mFilePath")).toPath(), audio);   // what the recorder wrote
        FileUploadService service = Robolectric.buildService(FileUploadService.class).create().get();
        String[] reply = new String[1];
        Thread worker = new Thread(() -> {   // the job's own thread: the job ends when onHandleWork returns
            service.onHandleWork(work);
            reply[0] = log("FileUpload", "upload recording success response: ");
        });
        worker.start();
        idleUntil(() -> !worker.isAlive());
        String path = JsonParser.parseString(reply[0].substring(reply[0].indexOf('{'))).getAsJsonObject()
                .getAsJsonObject("data").get("path").getAsString();
        assertArrayEquals(audio, download("storage/" + path));

        // Work without a file path is dropped before anything is sent.
        service.onHandleWork(new Intent().putExtra("exoId", exoId));
        assertEquals("onHandleWork: Invalid file URI", log("FileUploadService", "onHandleWork"));
    }

    @Test
    public void studentRatesTeacher() {
        JsonObject student = register(false, uniqueEmail());
        int exoId = resolvedExo(student, register(true, uniqueEmail()), "Suites");
        logIn(student);
        CommentActivity screen = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("exo", exo(student, exoId))
                .putExtra("from_call", true).putExtra("duration", "2 min").putExtra("amount", "5.00 €")
                .putExtra("remaining", "7 min")).setup().get();
        assertEquals("Vous avez consommé 2 min correspondant à 5.00 €. Il vous reste 7 min sur votre solde",
                text(screen, R.id.solde_call_textview));
        screen.onBackPressed();
        assertEquals(app().getString(R.string.should_note), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // A comment without stars: refused, nothing sent.
        ((TextView) screen.findViewById(R.id.evaluate_edittext)).setText("Très clair");
        ShadowToast.reset();
        screen.findViewById(R.id.submit_btn).performClick();
        assertEquals(app().getString(R.string.should_note), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverExo(student, exoId).get("rate").getAsInt());

        ((RatingBar) screen.findViewById(R.id.evaluate_ratingbar)).setRating(4);
        screen.findViewById(R.id.radio_yes).performClick();
        // Offline: the error is shown and the screen stays with the rating, to be sent again.
        withServer(CLOSED, () -> {
            screen.findViewById(R.id.submit_btn).performClick();
            waitToast(R.string.check_connex);
        });
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.submit_btn).performClick();
        idleUntil(screen::isFinishing);
        assertEquals(app().getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        JsonObject exo = serverExo(student, exoId);
        assertEquals(4, exo.get("rate").getAsInt());
        assertEquals(1, exo.get("issatisfied").getAsInt());
        assertEquals("Très clair", exo.get("reason_dissatisfaction").getAsString());
    }

    @Test
    public void serverNotificationOpensPopup() {
        push("title", "Sans description");
        assertEquals(0, notifications().size());

        push("title", "Maintenance ce soir", "description", "Le service sera coupé de 22 h à 23 h");
        push("title", "Nouvelle offre", "description", "Votre recharge est doublée ce week-end");
        Notification shown = notifications().get(0);
        assertEquals("Nouvelle offre", shown.extras.getString(Notification.EXTRA_TITLE));
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,   // the latest message, not the first
                shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        assertEquals("Nouvelle offre", text(popup, R.id.popup_title));
        assertEquals("Votre recharge est doublée ce week-end", text(popup, R.id.popup_description));
    }

    // Rules

    @Test
    public void ratingGate() {
        JsonObject student = register(false, uniqueEmail());
        int exoId = resolvedExo(student, register(true, uniqueEmail()), "Suites");
        logIn(student);
        // From the resolved list (a row's comment button) the screen can be left, and a rating is sent as it is.
        Exo exo = exo(student, exoId);
        CommentActivity host = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("exo", exo)).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        ExoResoluAdapter adapter = new ExoResoluAdapter(host, new ArrayList<>(List.of(exo)), list);
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.findViewById(R.id.comment_btn).performClick();
        Intent fromList = shadowOf(host).getNextStartedActivity();
        CommentActivity leaving = Robolectric.buildActivity(CommentActivity.class, fromList).setup().get();
        leaving.onBackPressed();
        assertTrue(leaving.isFinishing());
        CommentActivity rating = Robolectric.buildActivity(CommentActivity.class, fromList).setup().get();
        ((RatingBar) rating.findViewById(R.id.evaluate_ratingbar)).setRating(3);
        rating.findViewById(R.id.submit_btn).performClick();
        idleUntil(rating::isFinishing);
        assertEquals(app().getString(R.string.send_success), ShadowToast.getTextOfLatestToast());
        assertEquals(3, serverExo(student, exoId).get("rate").getAsInt());
    }

    @Test
    public void incomingCallActions() {
        JsonObject student = register(false, uniqueEmail());
        JsonObject teacher = register(true, uniqueEmail());
        resolvedExo(student, teacher, "Suites");   // resolved but never rated
        take(teacher, postExo(student, 1, "Suites"));
        logIn(student);

        // A caller without any rating (null rate) still shows how many exercises he solved.
        ActivityController<CallStudentActivity> first = ring(twilio(teacher));
        assertEquals(0f, ((RatingBar) first.get().findViewById(R.id.prof_rating)).getRating(), 0f);
        assertEquals("1", text(first.get(), R.id.exos_resolus_textview));

        // Reject: the invite is refused, its notification removed, the screen closed.
        first.get().findViewById(R.id.call_reject_fab).performClick();
        assertTrue(first.get().isFinishing());
        runStartedService();
        assertEquals(0, notifications().size());

        // The caller hangs up before an answer: notification removed, screen closed.
        ActivityController<CallStudentActivity> second = ring(twilio(teacher));
        assertEquals(1, notifications().size());
        push(Voice.KEY_CANCEL_FROM, "client:" + twilio(teacher), Voice.KEY_CALL_SID, "CA1");
        runStartedService();
        idleUntil(second.get()::isFinishing);
        assertEquals(0, notifications().size());
    }

    // Helpers

    /** Keeps the work JobIntentService hands to JobScheduler (Robolectric's JobScheduler drops it). */
    @Implements(JobWorkItem.class)
    public static class QueuedWork {
        static final List<Intent> INTENTS = new ArrayList<>();

        @Implementation
        protected void __constructor__(Intent intent) {
            INTENTS.add(intent);
        }
    }

    /** Notes how much work was queued when a recording was stopped. */
    @Implements(MediaRecorder.class)
    public static class StoppedRecorder extends ShadowMediaRecorder {
        static int queuedAtStop = -1;

        @Override
        @Implementation
        protected void stop() {
            queuedAtStop = QueuedWork.INTENTS.size();
            super.stop();
        }
    }

    /** The teacher's call screen on the exercise, once the call to the student is placed. */
    private static CallProfActivity calling(JsonObject teacher, int exoId) {
        logIn(teacher);
        take(teacher, exoId);
        CallProfActivity prof = Robolectric.buildActivity(CallProfActivity.class,
                new Intent().putExtra("exo", exo(teacher, exoId))).setup().get();
        idleUntil(() -> !serverExo(teacher, exoId).get("call_id").isJsonNull());
        return prof;
    }

    /** The teacher's call screen once the student's phone has answered (its screen writes "inprogress"). */
    private static CallProfActivity inCall(JsonObject teacher, int exoId) {
        CallProfActivity prof = calling(teacher, exoId);
        status(prof.exo.getBoard_id()).setValue("inprogress");
        idleUntil(() -> prof.boardLayout.getVisibility() == View.VISIBLE);
        return prof;
    }

    /** The board's status in the realtime-database stand-in. */
    private static DatabaseReference status(String boardId) {
        return FirebaseDatabase.getInstance().getReference("boards").child(boardId).child("status");
    }

    private static Object board(String boardId) {
        Object[] value = new Object[2];
        status(boardId).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idleUntil(() -> value[1] != null);
        return value[0];
    }

    /** A board bound as the call screens bind theirs (initPaint), laid out 400 x 300. */
    private static PaintView boardView(String boardId) {
        PaintView view = new PaintView(app());
        view.initPaint(boardId);
        view.layout(0, 0, 400, 300);
        return view;
    }

    /** A drag from x 20 to 180 at height y drawn by one user, delivered while the other is the connected user. */
    private static void stroke(View view, float y, JsonObject drawer, JsonObject viewer) {
        logIn(drawer);
        drag(view, y);
        logIn(viewer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drag alone, before the database has told anyone. */
    private static void drag(View view, float y) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(0, i, actions[i], 20 + 80 * i, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** A Twilio invite from that caller reaches the phone: push, IncomingCallNotificationService, call screen. */
    private static ActivityController<CallStudentActivity> ring(String callerTwilioId) {
        push(Voice.KEY_INVITE_FROM, "client:" + callerTwilioId, Voice.KEY_CALL_SID, "CA" + System.nanoTime());
        runStartedService();
        ActivityController<CallStudentActivity> ringing =
                Robolectric.buildActivity(CallStudentActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        idleUntil(() -> ringing.get().exo != null || ringing.get().isFinishing());
        return ringing;
    }

    /** The accept button, through the service and back to the ringing screen. */
    private static void accept(ActivityController<CallStudentActivity> ringing) {
        ringing.get().findViewById(R.id.call_accept_fab).performClick();
        runStartedService();
        ringing.newIntent(shadowOf(app()).getNextStartedActivity());
    }

    private static void push(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm");
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(VoiceFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /** Runs the last service intent the app started. */
    private static Intent runStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(IncomingCallNotificationService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

}
