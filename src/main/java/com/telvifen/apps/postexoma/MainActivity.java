/*
 * Main screen shown after login. It builds a toolbar, a drawer whose menu depends on whether the
 * cached user is a prof, and a content area where exercise and history fragments replace one
 * another. It refreshes the profile on every resume and registers the device for incoming voice
 * call invites, using the FCM token and an access token fetched from the server. Students also get
 * a periodic popup of plans (forfaits) that leads to card or cash payment. The shared fields
 * isProf, accessToken and progressDialog tie these flows together. onCreate must run its setup
 * steps in order: isProf before the menu is chosen, and the toolbar before the drawer toggle and
 * fragment titles.
 */
package com.telvifen.apps.postexoma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.adapter.ForfaitAdapter;
import com.telvifen.apps.postexoma.fragment.ExoFragment;
import com.telvifen.apps.postexoma.fragment.HistoryProfFragment;
import com.telvifen.apps.postexoma.fragment.HistoryStudentFragment;
import com.telvifen.apps.postexoma.fragment.WebFragment;
import com.telvifen.apps.postexoma.model.Forfait;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the drawer listener so that onNavigationItemSelected handles menu taps;
 * setupNavigationView registers this activity as that listener.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    /**
     * menuUserImage and usernameTextView come from the drawer header in setupUser, while userImage
     * and titleTextView come from the main layout in setupToolBar.
     */
    CircleImageView menuUserImage, userImage;
    TextView usernameTextView, titleTextView;

    /**
     * Created once in onCreate and shown only while payExpress waits for the server.
     */
    ProgressDialog progressDialog;
    /**
     * The field initializer runs when the activity is constructed, before onCreate. The same
     * listener instance is reused for every Voice.register call.
     */
    RegistrationListener registrationListener = registrationListener();
    /**
     * Stays null until the retrieveAccessToken request succeeds. registerForCallInvites runs only
     * after it is set, and logout unregisters with whatever value it holds at that moment.
     */
    String accessToken;
    /**
     * Starts false and is only ever assigned true, in onCreate or loadProfile, so once set it
     * stays true for the life of the activity.
     */
    boolean isProf;

    /**
     * Matched in onActivityResult to recognise the return from the overlay settings screen.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323;

    /**
     * Opens the system screen for granting overlay permission to this app; the outcome arrives in
     * onActivityResult. Below API 23 it does nothing.
     */
    private void requestOverlayPermission(){
        //Permission is not available
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The "package:" URI scopes the settings screen to this app instead of the list of all
            // apps.
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runs before any fragment is created, so the exercise fragments built below see it
        // initialised.
        Cache.initArchive();

        // The cached user's is_prof value of 1 marks a prof. This must run before
        // setupNavigationView chooses the menu and before setupUser chooses images.
        if(Utils.getConnectedUser().getIs_prof() == 1) {
            isProf = true;
        }

        // getString calls after this point, such as the loading message and fragment titles,
        // resolve in the forced French locale.
        setApplicationLanguage("fr");

        // Both calls are asynchronous and can finish in either order. Each path uploads the FCM
        // token to the server, so it may be sent twice.
        saveFcmToken();
        retrieveAccessToken();
        // The toolbar must exist before setupDrawerLayout, because the drawer toggle attaches to
        // it; setupToolBar also finds titleTextView, which createExoFragment needs.
        setupToolBar();
        setupDrawerLayout();
        setupNavigationView();

        // Not cancelable, so the user cannot dismiss it while a payment request runs; the
        // payExpress callbacks dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The default screen is the exercise list with neither the resolved nor the archive flag
        // set.
        createExoFragment(getString(R.string.exos), false);

        // The outer and inner checks select the same devices, since Q is the API level right after
        // P. Permission is requested only there, and only when it is not already granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Need permission
                if (!Settings.canDrawOverlays(com.activeandroid.Cache.getContext())) {
                    requestOverlayPermission();
                }
            }
        }

        // Only students see the plan popup, throttled by a timestamp kept in seconds. Example:
        // lastSaved=1000 and now=1250 gives 250, so nothing happens; now=1301 gives 301 > 300, so
        // the popup is requested and lastSaved becomes 1301. On first run the default of 0 always
        // triggers it.
        if(!isProf) {
            long lastChecked = AppController.getSharedPreferences().getLong("lastSaved", 0);
            Long now = System.currentTimeMillis() / 1000;

            if(now - lastChecked > 300) {
                //every 5 mins
                getForfaitsByMethod("card");
                // The timestamp is saved when the request is fired, not when a popup appears, so a
                // failed or empty request still starts a new five-minute window.
                AppController.getSharedPreferences().edit().putLong("lastSaved", now).commit();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from ProfileActivity refreshes the header and toolbar
        // image with server data.
        loadProfile();
    }


    /**
     * Fills the drawer header and toolbar image from the cached user; when there is no cached
     * user, nothing is changed. It is called only from both loadProfile callbacks, so it runs once
     * per resume after the network call ends, whether it succeeded or not.
     */
    private void setupUser() {
        usernameTextView = navigationView.getHeaderView(0).findViewById(R.id.username_textview);
        menuUserImage = navigationView.getHeaderView(0).findViewById(R.id.user_imageview);

        User connectedUser = Utils.getConnectedUser();
        if(connectedUser != null) {
            if(connectedUser.getPicture() != null) {
                int placeholder;
                if(isProf) {
                    placeholder = R.drawable.prof;
                } else {
                    placeholder = R.drawable.student;
                }

                // The role icon serves as both the loading placeholder and the error image, so a
                // failed download still shows a role-appropriate picture.
                RequestOptions requestOptions = new RequestOptions();
                requestOptions.placeholder(placeholder);
                requestOptions.error(placeholder);
                requestOptions.diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(this).load(connectedUser.getPicture()).apply(requestOptions).into(menuUserImage);

                // A prof's toolbar image shows the photo with a 5dp border. A student's shows the
                // btn_par drawable without a border, and onClick turns it into the referral
                // button.
                if(isProf) {
                    Glide.with(this).load(connectedUser.getPicture()).apply(requestOptions).into(userImage);
                    userImage.setBorderWidth(Utils.dpToPx(getResources(), 5));
                } else {
                    userImage.setBorderWidth(0);
                    userImage.setImageResource(R.drawable.btn_par);
                }
            } else {
                if(isProf) {
                    menuUserImage.setImageResource(R.drawable.prof);
                    userImage.setImageResource(R.drawable.prof);
                    userImage.setBorderWidth(Utils.dpToPx(getResources(), 5));
                } else {
                    menuUserImage.setImageResource(R.drawable.student);
                    userImage.setImageResource(R.drawable.btn_par);
                    userImage.setBorderWidth(0);
                }

            }

            // The name is shown only when both parts are present; otherwise the header keeps the
            // text from its layout.
            if(connectedUser.getFirstName() != null && connectedUser.getLastName() != null) {
                usernameTextView.setText(connectedUser.getFirstName() + " " + connectedUser.getLastName());
            }
        }
    }

    //<editor-fold desc="SetupViews">

    private void setupToolBar() {
        // The toolbar replaces the action bar, and its own title is hidden because titleTextView
        // shows the screen title instead.
        toolbar = findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        userImage = findViewById(R.id.main_user_imageview);
        titleTextView = findViewById(R.id.main_title_textview);
    }

    private void setupDrawerLayout() {
        drawerLayout = findViewById(R.id.main_drawer_layout);
        // The toggle draws the drawer icon on the toolbar; syncState matches that icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * The menu is picked from isProf as it stands during onCreate. A later change of isProf in
     * loadProfile does not re-inflate it.
     */
    private void setupNavigationView() {
        navigationView = findViewById(R.id.activity_main_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        if(isProf) {
            navigationView.inflateMenu(R.menu.prof_menu_drawer);
        } else {
            navigationView.inflateMenu(R.menu.student_menu_drawer);
        }
    }
    //</editor-fold>

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    //<editor-fold desc="NavigationViewListener">

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Fragment items swap the content area, and the other items start activities or open a
        // share dialog. The drawer closes after every item, and returning true marks the tapped
        // item as selected.
        switch (item.getItemId()) {
            case R.id.home_item:
                createExoFragment(getString(R.string.exos), false);
                break;
            case R.id.history_item:
                createHistoryFragment();
                break;
            case R.id.add_sold:
                startActivity(new Intent(this, PayActivity.class));
                break;
            case R.id.exos_resolu_item:
                // The resolved list passes isResolu true. The archive list passes false and is
                // recognised only by its title inside createExoFragment.
                createExoFragment(getString(R.string.exos_resolus), true);
                break;
            case R.id.exos_archive_item:
                createExoFragment(getString(R.string.exo_archive), false);
                break;
            case R.id.forfaits_item:
                startActivity(new Intent(this, ForfaitActivity.class));
                break;
            case R.id.contact_item:
                // The contact page passes a full "url" extra, while the FAQ and conditions items
                // pass a "slug" extra for WebViewActivity to resolve.
                Intent contactIntent = new Intent(this, WebViewActivity.class);
                contactIntent.putExtra("url", "https://portal.example/tawkchat.html");
                startActivity(contactIntent);
                break;
            case R.id.parrain_item:
                shareParrainageLink();
                break;
            case R.id.share_app_item:
                shareApp();
                break;
            case R.id.about_item:
                Intent faqIntent = new Intent(this, WebViewActivity.class);
                faqIntent.putExtra("slug", "faq");
                startActivity(faqIntent);
                break;
            case R.id.conditions_item:
                Intent conditionsIntent = new Intent(this, WebViewActivity.class);
                conditionsIntent.putExtra("slug", "condition_utilisation");
                startActivity(conditionsIntent);
                break;
        }

        drawerLayout.closeDrawer(Gravity.START);

        return true;
    }

    //</editor-fold>

    //<editor-fold desc="Fragments">

    public void createExoFragment(String fragTitle, boolean isResolu) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ExoFragment exoFragment = new ExoFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isResolu", isResolu);
        if(fragTitle.equalsIgnoreCase(getString(R.string.exo_archive))) {
            bundle.putBoolean("isArchive", true);
        } else {
            bundle.putBoolean("isArchive", false);
        }
        exoFragment.setArguments(bundle);
        // replace removes the current fragment, and the transaction is not added to the back
        // stack, so Back leaves the activity instead of returning to the previous list.
        transaction.replace(R.id.main_content, exoFragment).commit();
        titleTextView.setText(fragTitle);
    }

    /**
     * The history fragment is chosen by role, using the same isProf flag as the menu.
     */
    public void createHistoryFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(isProf) {
            transaction.replace(R.id.main_content, new HistoryProfFragment()).commit();
        } else {
            transaction.replace(R.id.main_content, new HistoryStudentFragment()).commit();
        }
        titleTextView.setText(getString(R.string.history));
    }

    /**
     * Shows a WebFragment with its "chat" argument set to true, titled with the history string.
     */
    public void createContactFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        WebFragment webFragment = new WebFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("chat", true);
        webFragment.setArguments(bundle);
        transaction.replace(R.id.main_content, webFragment).commit();
        titleTextView.setText(getString(R.string.history));
    }

    //</editor-fold>

    public void onClick(View view) {
        switch (view.getId()){
            case R.id.main_user_imageview:
                if(!isProf) {
                    shareParrainageLink();
                }
                break;
            case R.id.edit_btn:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            case R.id.logout_btn:
                // The login token and user id are removed, then the cached user. commit writes
                // synchronously, so the preferences are already cleared when LoginActivity starts.
                SharedPreferences.Editor editor = AppController.getSharedPreferences().edit();
                editor.remove("token");
                editor.remove("userid");
                editor.commit();

                Utils.removeConnectedUser();

                // Unregistration waits for the FCM token and runs in the background while
                // navigation continues. Its result is ignored in both callbacks.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( MainActivity.this, (instanceIdResult)->{

                    String fcm = instanceIdResult.getToken();

                    Voice.unregister(accessToken, Voice.RegistrationChannel.FCM, fcm, new UnregistrationListener() {
                        @Override
                        public void onUnregistered(String accessToken, String fcmToken) {
                        }

                        @Override
                        public void onError(RegistrationException error, String accessToken, String fcmToken) {
                        }
                    });
                });

                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK makes LoginActivity the root of a fresh task
                // and removes this activity, so Back cannot return to the logged-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
        }
    }

    //<editor-fold desc="Other">

    private void loadProfile() {
        // Fetches the profile, parses data.user and replaces the cached user with it. Any
        // exception from parsing or saving is only logged, and setupUser then shows whatever user
        // is cached.
        ApiCall.getProfile(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful() && response.body() != null) {
                    try {
                        User user = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("data").getAsJsonObject("user"), User.class);
                        Utils.removeConnectedUser();
                        user.save();

                        // This can promote the user to prof, which changes the images setupUser
                        // chooses, but not the drawer menu.
                        if(user.getIs_prof() == 1) {
                            isProf = true;
                        }
                    } catch (Exception e) {
                        Log.e("ProfileActivity", "get profile exception: " + e.getMessage());
                    }
                }
                setupUser();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                setupUser();
            }
        });
    }

    /**
     * Shows a dialog with a share button. Tapping it builds the referral link and shares it as
     * plain text through a chooser. Any exception, such as having no app that handles the intent,
     * shows the error toast. The dialog is dismissed in both cases.
     */
    private void shareParrainageLink() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.share_layout, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        final AppCompatButton shareButton = dialogView.findViewById(R.id.share_btn);

        final AlertDialog dialog = dialogBuilder.create();

        shareButton.setOnClickListener(v->{

            Uri link = createDynamicLink();
            try {
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT,
                        "PostExo");
                share.putExtra(Intent.EXTRA_TEXT, "Je te recommande d'installer cette " +
                        "application" + "\n" + link.toString());

                startActivity(Intent.createChooser(share, getString(R.string.share)));
            } catch (Exception e){
                Toast.makeText(MainActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            }

            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Builds a long dynamic link locally with buildDynamicLink, with no network call. The deep
     * link carries the connected user's getTwilioId() as the referrer parameter. The Android
     * parameters built with no package name default to this app's package.
     */
    public Uri createDynamicLink() {

        DynamicLink.AndroidParameters androidParameters = new DynamicLink.AndroidParameters.Builder().build();
        DynamicLink.IosParameters iosParameters = new DynamicLink.IosParameters.Builder("com.example.mobile").build();

        Uri deepLink = Uri.parse("https://portal.example/join?referrer=" + Utils.getConnectedUser().getTwilioId());

        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(deepLink)
                .setDomainUriPrefix("https://links.example")
                .setAndroidParameters(androidParameters)
                .setIosParameters(iosParameters)
                .buildDynamicLink();
        return dynamicLink.getUri();
    }

    /**
     * Shares fixed text containing the store links, with no server call.
     */
    private void shareApp() {
        try {
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT,
                    "PostExo");
            share.putExtra(Intent.EXTRA_TEXT, "Je te recommande d'installer cette application" + "\n" +
                    "Android: https://download.example/android" + "\n" +
                    "iOS: https://download.example/ios");

            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e){
            Toast.makeText(MainActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests the access token over plain HTTP with Ion, passing the user's id and the platform,
     * and takes the whole response body as the token. If the request fails, nothing is retried and
     * call invite registration is skipped.
     */
    private void retrieveAccessToken() {
        User user = Utils.getConnectedUser();
        if(user != null) {

            Ion.with(this)
                    .load(AppController.getServerUrl() + "twilio/accessToken.php?" +
                            "identity=" + user.getTwilioId() +"&" +
                            "platform=android")

                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String token) {
                            if (e == null) {

                                accessToken = token;

                                registerForCallInvites();

                            }
                        }
                    });

        }
    }

    /**
     * Fetches the FCM token again, uploads it to the server, and for students only registers it
     * with Voice for incoming call invites. It relies on accessToken having been set just before
     * it is called.
     */
    private void registerForCallInvites() {

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( MainActivity.this, (instanceIdResult)->{

            String fcm = instanceIdResult.getToken();

            ApiCall.saveFcmToken(fcm, new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                    if(response.isSuccessful() && response.body() != null) {
                        Log.e("MainActivity", "update access token result = " + response.body());
                    } else {
                        Log.e("MainActivity", "update access token body null");
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.e("MainActivity", "update access token fail");
                }
            });

            // Voice.register runs without waiting for the server upload above; the two are
            // independent.
            if(!isProf) {
                Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcm, registrationListener);
            }

        });

    }

    /**
     * Uploads the FCM token as soon as it is available. Both callbacks ignore the result.
     */
    private void saveFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                MainActivity.this, instanceIdResult -> {

                    ApiCall.saveFcmToken(instanceIdResult.getToken(), new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {}

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {}
                    });

                });
    }

    /**
     * Only logs the outcome. The error text is formatted with Locale.US so the error code prints
     * the same way whatever locale setApplicationLanguage forced.
     */
    private RegistrationListener registrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(String accessToken, String fcmToken) {
                Log.d(MainActivity.class.getSimpleName(), "Successfully registered FCM " + fcmToken);
            }

            @Override
            public void onError(RegistrationException error, String accessToken, String fcmToken) {
                String message = String.format(
                        Locale.US,
                        "Registration Error: %d, %s",
                        error.getErrorCode(),
                        error.getMessage());
                Log.e(MainActivity.class.getSimpleName(), message);
            }
        };
    }

    //</editor-fold>

    //<editor-fold desc="Localisation">

    private void setApplicationLanguage(String lang) {
        // The configuration objects are changed in place and pushed back to both the activity's
        // and the application's resources, so strings load in the chosen locale whichever context
        // loads them.
        Resources resources = getResources();
        android.content.res.Configuration config = resources.getConfiguration();
        Locale locale = new Locale(lang);
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        Resources applicationResources = getApplicationContext().getResources();
        android.content.res.Configuration applicationConfiguration = applicationResources.getConfiguration();
        applicationConfiguration.setLocale(locale);
        applicationResources.updateConfiguration(applicationConfiguration, applicationResources.getDisplayMetrics());
    }

    //</editor-fold>

    private void getForfaitsByMethod(String method) {
        ApiCall.getForfaits(method, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful() && response.body() != null) {
                    List<Forfait> forfaits = GsonHelper.getGson().fromJson(response.body().getAsJsonArray("forfaits"), new TypeToken<List<Forfait>>() {}.getType());

                    if(forfaits.size() > 0) {
                        showForfaitPopup(forfaits, method);
                    }

                }
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Log.e("Forfaits", "error loading api: " + t.getMessage());
            }
        });
    }

    /**
     * Shows the plan list in a dialog with card and cash radios. Picking the other method
     * dismisses this dialog and requests a new list, and a fresh popup opens when that list
     * arrives.
     */
    private void showForfaitPopup(List<Forfait> forfaits, String paymentMethod) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.forfait_popup_layout, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(true);

        AlertDialog dialog = dialogBuilder.create();

        RecyclerView recyclerView = dialogView.findViewById(R.id.forfaits_recyclerview);
        AppCompatRadioButton cashRadio = dialogView.findViewById(R.id.radio_cash);
        AppCompatRadioButton cardRadio = dialogView.findViewById(R.id.radio_card);

        // The radio is checked before the listeners are attached, so the preselection does not
        // trigger a reload. Example: a popup for "card" opens with card checked. Tapping cash
        // fires the cash listener with true, which requests "cash" and dismisses the dialog; the
        // card listener fires with false and does nothing.
        if (paymentMethod.equals("card")) {
            cardRadio.setChecked(true);
        } else {
            cashRadio.setChecked(true);
        }

        cardRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                getForfaitsByMethod("card");
                dialog.dismiss();
            }
        });

        cashRadio.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                getForfaitsByMethod("cash");
                dialog.dismiss();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // The method is read from the radio when the plan is tapped. Cash goes through payExpress.
        // Card opens PayCardActivity with the plan id and the amount cast to int, which drops any
        // fraction, for example 19.99 becomes 19.
        ForfaitAdapter forfaitAdapter = new ForfaitAdapter(this, forfaits, forfait -> {

            if (cashRadio.isChecked()) {
                payExpress(forfait);
            } else {
                Intent i = new Intent(this, PayCardActivity.class);
                i.putExtra("amount", (int) forfait.getAmount());
                i.putExtra("forfait", forfait.getId());
                this.startActivity(i);
            }

            dialog.dismiss();

        });

        recyclerView.setAdapter(forfaitAdapter);

        dialog.show();

    }

    /**
     * Blocks the UI with the progress dialog while the server prepares a cash payment. Only a
     * successful response whose data object holds a "token" opens PayCashActivity with that token
     * and the int amount. Every other outcome shows the error toast. Each callback dismisses the
     * dialog first.
     */
    private void payExpress(Forfait forfait) {
        progressDialog.show();

        ApiCall.payExpressForfait((int) forfait.getAmount(), forfait.getId(), new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (response.isSuccessful() && response.body() != null &&
                        response.body().getAsJsonObject("data").has("token")) {

                    String token = response.body().getAsJsonObject("data").get("token").getAsString();
                    Intent intent = new Intent(MainActivity.this, PayCashActivity.class);
                    intent.putExtra("amount", (int) forfait.getAmount());
                    intent.putExtra("token", token);
                    MainActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.error_msg), Toast.LENGTH_SHORT).show();

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(com.activeandroid.Cache.getContext())) {

                SharedPreferences.Editor editor = AppController.getSharedPreferences().edit();
                editor.putBoolean("canDrawOverlays", true);
                editor.commit();
            }
        }
    }

}
