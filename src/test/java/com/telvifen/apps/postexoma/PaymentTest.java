/*
 * Tests drive the payment flows through the real screens: the plan popup on the main screen, the
 * plans screen, the balance top-up screen and the card screen. Each test opens a session, clicks
 * through the activities, and checks both the next started intent and what the server booked,
 * which it reads back through topUps. CardPayments.gateway is a static field shared by all tests.
 * A test sets it to return a value so that a card charge goes through, and unpaid puts back a
 * gateway returning null after every test, so a charge is refused unless a test allows it.
 */
package com.telvifen.apps.postexoma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cardpay.CardPayments;

/** Plan popup, plans screen and balance top-ups (jobs J18-J20) and the rules they rest on. */
public class PaymentTest extends AppTestBase {

    /**
     * Runs after every test, so a gateway set to succeed in one test cannot let the next test's
     * card payments through. A gateway returning null is how a refusal is simulated, as
     * cardPaymentIsNeverChargedWhileUnpaid checks.
     */
    @After
    public void unpaid() {
        CardPayments.gateway = amount -> null;
    }

    /** The plan popup shown since the first `since` dialogs, with its plans loaded; null if none. */
    private static Dialog popup(int since) {
        // Walks the shown dialogs from the newest back to index since. When since is the count
        // taken before a launch, a popup left over from an earlier launch is skipped. A dialog
        // counts only if it is still showing and its plans list already has an adapter, which is
        // why callers poll this with idleUntil.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= since; i--) {
            RecyclerView plans = shown.get(i).findViewById(R.id.forfaits_recyclerview);
            if (shown.get(i).isShowing() && plans != null && plans.getAdapter() != null) return shown.get(i);
        }
        return null;
    }

    private static void pay(Activity activity) {
        activity.findViewById(R.id.pay_btn).performClick();
        // Idling the main looper after the click lets posted work, such as toasts and started
        // activities, settle before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JsonArray topUps(JsonObject session) {
        // Index 0 is the newest booking: after a cash booking for plan 3 and then a card booking
        // for plan 5, get(0) holds plan 5.
        return api("GET", "topuptransactions?token=" + token(session)).getAsJsonArray("transactions");
    }

    @Test
    public void planPopupPaysACardOrACashPlan() {
        JsonObject session = newSession(false);
        MainActivity main = launchMain();
        idleUntil(() -> popup(0) != null);
        Dialog cardPopup = popup(0);
        assertTrue(((RadioButton) cardPopup.findViewById(R.id.radio_card)).isChecked());
        RecyclerView cardPlans = cardPopup.findViewById(R.id.forfaits_recyclerview);
        assertEquals(3, cardPlans.getAdapter().getItemCount());
        assertEquals("Découverte   24.99 € = 10 min", text(row(cardPlans, 0), R.id.forfait_item_desc));
        row(cardPlans, 0).performClick();
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(PayCardActivity.class.getName(), card.getComponent().getClassName());
        // The 24.99 € plan arrives as the int extra 24, so the price is cut to whole euros rather
        // than rounded.
        assertEquals(24, card.getIntExtra("amount", 0));
        assertEquals(4, card.getIntExtra("forfait", 0));
        assertFalse(cardPopup.isShowing());

        // Moving lastSaved back by 301 seconds puts it just past the 300 second wait. The next
        // launch therefore shows the popup again and, as the next assert checks, resets lastSaved
        // to the current time.
        AppController.getSharedPreferences().edit().putLong("lastSaved", System.currentTimeMillis() / 1000 - 301).commit();
        int before = ShadowDialog.getShownDialogs().size();
        MainActivity later = launchMain();
        idleUntil(() -> popup(before) != null);
        assertTrue(AppController.getSharedPreferences().getLong("lastSaved", 0) > System.currentTimeMillis() / 1000 - 300);
        Dialog first = popup(before);
        first.findViewById(R.id.radio_cash).performClick();
        // Choosing cash replaces the popup with a new dialog, so the wait is for one that differs
        // from first.
        idleUntil(() -> popup(before) != null && popup(before) != first);
        RecyclerView cashPlans = popup(before).findViewById(R.id.forfaits_recyclerview);
        assertEquals("Essentiel   50.0 € = 21 min", text(row(cashPlans, 1), R.id.forfait_item_desc));
        row(cashPlans, 1).performClick();
        PayCashActivity cash = follow(later, PayCashActivity.class);
        String code = text(cash, R.id.token_textview);
        assertEquals("50 €", text(cash, R.id.amount_textview));
        // The cash code shown on screen must equal the code the server stored for this top-up,
        // booked against plan 2.
        JsonObject stored = topUps(session).get(0).getAsJsonObject();
        assertEquals(code, stored.get("code").getAsString());
        assertEquals(2, stored.get("forfait_id").getAsInt());
    }

    @Test
    public void planPopupWaits300SecondsAndIsNeverShownToTeachers() {
        newSession(false);
        long now = System.currentTimeMillis() / 1000;
        // 250 seconds ago is inside the 300 second wait, so no popup appears and lastSaved is left
        // unchanged.
        AppController.getSharedPreferences().edit().putLong("lastSaved", now - 250).commit();
        MainActivity soon = launchMain();
        // The exercise pager getting its adapter marks the point where the screen has loaded and a
        // popup would already have appeared.
        idleUntil(() -> ((ViewPager) soon.findViewById(R.id.exos_viewpager)).getAdapter() != null);
        assertNull(popup(0));
        assertEquals(now - 250, AppController.getSharedPreferences().getLong("lastSaved", 0));

        newSession(true);
        // With lastSaved removed, a student would see the popup at once; for a teacher the key
        // stays absent, so the wait timer is never started.
        AppController.getSharedPreferences().edit().remove("lastSaved").commit();
        MainActivity teacher = launchMain();
        idleUntil(() -> ((ViewPager) teacher.findViewById(R.id.exos_viewpager)).getAdapter() != null);
        assertNull(popup(0));
        assertFalse(AppController.getSharedPreferences().contains("lastSaved"));
    }

    @Test
    public void plansScreenPaysTheChosenPlan() {
        JsonObject session = newSession(false);
        ForfaitActivity screen = open(ForfaitActivity.class, select(startMain(), R.id.forfaits_item));
        RecyclerView plans = screen.findViewById(R.id.forfaits_recyclerview);
        idleUntil(() -> plans.getAdapter() != null);
        pay(screen);
        // Paying with no plan ticked only shows the empty-fields toast and starts nothing.
        assertEquals(screen.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).peekNextStartedActivity());

        for (int i : new int[]{0, 2, 2}) row(plans, i).findViewById(R.id.forfait_item_check).performClick();
        for (int i = 0; i < 3; i++) {   // a single choice: tapping the chosen one again keeps it
            assertEquals(i == 2, ((CheckBox) row(plans, i).findViewById(R.id.forfait_item_check)).isChecked());
        }
        pay(screen);
        PayCashActivity cash = follow(screen, PayCashActivity.class);
        assertEquals("100 €", text(cash, R.id.amount_textview));
        assertEquals(3, topUps(session).get(0).getAsJsonObject().get("forfait_id").getAsInt());

        // The cash adapter is kept so that the wait below can spot the new list that the card
        // radio loads.
        RecyclerView.Adapter<?> cashAdapter = plans.getAdapter();
        screen.findViewById(R.id.radio_card).performClick();
        idleUntil(() -> plans.getAdapter() != cashAdapter);
        row(plans, 1).findViewById(R.id.forfait_item_check).performClick();
        pay(screen);
        PayCardActivity card = follow(screen, PayCardActivity.class);
        pay(card);   // unpaid: refused, nothing booked
        assertEquals(card.getString(R.string.pay_refused), ShadowToast.getTextOfLatestToast());
        // The single booking is the earlier cash top-up; the refused card payment added none.
        assertEquals(1, topUps(session).size());
        CardPayments.gateway = value -> "pm_test";
        pay(card);
        idleUntil(card::isFinishing);
        JsonObject booked = topUps(session).get(0).getAsJsonObject();
        assertEquals(5, booked.get("forfait_id").getAsInt());
        // Row 1 of the card plans books plan 5 for 49.5. The balance goes from 0 to 49.50, so the
        // earlier cash booking of 100 was not credited to it.
        assertEquals(49.5, booked.get("amount").getAsDouble(), 0);
        assertEquals("49.50", serverUser().get("solde").getAsString());
    }

    @Test
    public void topUpTheBalanceInCashOrByCard() {
        JsonObject session = newSession(false);
        // The drawer's top-up item yields the intent that is reused below to open the pay screen.
        Intent fromDrawer = select(startMain(), R.id.add_sold);
        // The profile screen's own top-up button leads to the same PayActivity.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        profile.findViewById(R.id.add_sold_btn).performClick();
        assertEquals(PayActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        PayActivity screen = open(PayActivity.class, fromDrawer);
        EditText amount = screen.findViewById(R.id.amount_edit);
        pay(screen);
        assertEquals(screen.getString(R.string.empty_fields), ShadowToast.getTextOfLatestToast());
        // Paying 40 in cash books a top-up of 40 whose code is the one shown on the cash screen.
        amount.setText("40");
        pay(screen);
        PayCashActivity cash = follow(screen, PayCashActivity.class);
        assertEquals("40 €", text(cash, R.id.amount_textview));
        JsonObject stored = topUps(session).get(0).getAsJsonObject();
        assertEquals(text(cash, R.id.token_textview), stored.get("code").getAsString());
        assertEquals(40, stored.get("amount").getAsInt());

        amount.setText("30");
        screen.findViewById(R.id.radio_card).performClick();
        pay(screen);
        PayCardActivity card = follow(screen, PayCardActivity.class);
        assertEquals("30 €", text(card, R.id.amount_textview));
        CardPayments.gateway = value -> "pm_test";
        pay(card);
        idleUntil(card::isFinishing);
        assertEquals(card.getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
        // Only the 30 paid by card reaches the balance; the 40 booked in cash earlier is not
        // counted, so the balance reads 30.00.
        assertEquals("30.00", serverUser().get("solde").getAsString());
    }

    @Test
    public void cardPaymentIsNeverChargedWhileUnpaid() {
        JsonObject session = newSession(false);
        // The card screen is opened directly with an amount and no plan, so that refusal is
        // checked on its own.
        PayCardActivity card = open(PayCardActivity.class, new Intent(app(), PayCardActivity.class).putExtra("amount", 30));
        pay(card);
        pay(card);
        assertEquals(card.getString(R.string.pay_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(card.isFinishing());
        // Two refused attempts leave the screen open and show no dialog, and they change neither
        // the balance nor the booked top-ups.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("0.00", serverUser().get("solde").getAsString());
        assertEquals(0, topUps(session).size());
    }
}
