/*
 * Collects the sign-up form for either a student or a teacher account, chosen by the boolean
 * "isProf" extra, and submits it through ApiCall.callSignup. onCreate binds the views, adjusts the
 * form for teachers, and starts one asynchronous fetch: student levels or teacher subjects, each
 * falling back to a cached JSON copy. Either result lands in the shared levels list, which
 * setLevelsAdapter prefixes with a placeholder and shows in the spinner. Teachers build up the
 * classes list by picking spinner entries, which appear as removable chips in the flexbox
 * RecyclerView. On a response carrying a token, the token and user id go to shared preferences and
 * MainActivity replaces the whole task.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.adapter.ClassAdapter;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Signup2Activity extends AppCompatActivity  {

    /**
     * Built once in onCreate and not cancelable. It blocks the screen from show() in signup until
     * the signup callback dismisses it.
     */
    ProgressDialog progressDialog;

    AppCompatEditText  firstNameEdit, lastNameEdit, emailEdit, telEdit, passEdit, referralCodeEdit, schoolEdit;
    AppCompatSpinner levelSpinner;
    TextView schoolTitle, levelTitle, referralTitle;

    AppCompatButton saveButton;
    AppCompatCheckBox agreeCheckBox;
    TextView conditionsTextView;

    /**
     * isProf comes from the launching intent and defaults to false, so a missing extra gives the
     * student form. It picks the form layout, the list that is fetched and the validation that
     * runs.
     */
    boolean isProf, isSpinnerLoaded;

    RecyclerView classesRecyclerView;
    ClassAdapter classAdapter;

    /**
     * Backs the spinner and holds student levels or, for teachers, subjects. After
     * setLevelsAdapter its first entry is the id 0 placeholder.
     */
    List<Level> levels = new ArrayList<>();
    /**
     * Subjects a teacher has picked, in picking order, with no two sharing an id. It stays empty
     * for students, so their signup sends an empty subjects array.
     */
    List<Level> classes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup2);

        firstNameEdit = findViewById(R.id.firstname_edit);
        lastNameEdit = findViewById(R.id.lastname_edit);
        emailEdit = findViewById(R.id.email_edit);
        telEdit = findViewById(R.id.tel_edit);
        passEdit = findViewById(R.id.password_edit);
        schoolEdit = findViewById(R.id.school_edit);
        referralCodeEdit = findViewById(R.id.referral_code_edit);
        levelSpinner = findViewById(R.id.level_spinner);
        levelTitle = findViewById(R.id.level_title);
        schoolTitle = findViewById(R.id.school_title);
        referralTitle = findViewById(R.id.referral_code_title);
        saveButton = findViewById(R.id.save_button);
        agreeCheckBox = findViewById(R.id.signup_cond_checkbox);
        conditionsTextView = findViewById(R.id.signup_cond_textview);
        classesRecyclerView = findViewById(R.id.classes_recyclerview);

        isProf = getIntent().getBooleanExtra("isProf", false);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Chips are laid out in rows starting from the leading edge rather than in a single
        // column.
        final FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        classesRecyclerView.setLayoutManager(layoutManager);

        // Teachers get the subject prompt and no school field. The referral-code field is
        // relabelled as password confirmation, which checkProfInput compares with the password.
        if (isProf){
            levelTitle.setText(getString(R.string.prof_signup_class));
            schoolTitle.setVisibility(View.GONE);
            schoolEdit.setVisibility(View.GONE);
            referralTitle.setText(getString(R.string.password_confirm));
            isProf = true;
            getClasses();
        }else {
            getLevels();
        }

        saveButton.setOnClickListener(view -> signup());

        setConditionsClickable();
    }

    /**
     * Joins three strings with single spaces, and the joined text must be at least 71 characters
     * long or setSpan throws IndexOutOfBoundsException. A tap anywhere in the TextView, not only
     * in the styled range, opens the "condition_utilisation" page in WebViewActivity.
     */
    private void setConditionsClickable(){
        String text = getString(R.string.signup_conditions1) + " " + getString(R.string.signup_conditions2) + " " + getString(R.string.signup_conditions3);
        SpannableStringBuilder str = new SpannableStringBuilder(text);
        // fixed character range of the highlighted conditions text
        int startIndex = 39;
        int endIndex = 71;
        str.setSpan(new ForegroundColorSpan(Color.rgb(0,0,0)), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan (new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        str.setSpan (new UnderlineSpan(), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        conditionsTextView.setText(str);

        conditionsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        conditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Signup2Activity.this, WebViewActivity.class);
                intent.putExtra("slug", "condition_utilisation");
                startActivity(intent);
            }
        });
    }

    /**
     * A successful response replaces the cached "levels" JSON. A non-2xx response or a network
     * failure falls back to that cached copy, so the list can still load offline after one earlier
     * success. Without a cached copy the list is empty.
     */
    private void getLevels(){
        ApiCall.getLevels(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful() && response.body()!=null){
                    String levelsArrayStr = response.body().getAsJsonArray("levels").toString();
                    Type type = new TypeToken<List<Level>>(){}.getType();
                    levels = GsonHelper.getGson().fromJson(levelsArrayStr, type);

                    Cache.putPermanentObject(levelsArrayStr, "levels");
                }else{
                    String levelsArrayStr = (String)Cache.getPermanentObject("levels");

                    Type type = new TypeToken<List<Level>>(){}.getType();
                    levels = GsonHelper.getGson().fromJson(levelsArrayStr != null ? levelsArrayStr : "[]", type);
                }

                setLevelsAdapter();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                String levelsArrayStr = (String)Cache.getPermanentObject("levels");

                Type type = new TypeToken<List<Level>>(){}.getType();
                levels = GsonHelper.getGson().fromJson(levelsArrayStr != null ? levelsArrayStr : "[]", type);

                setLevelsAdapter();
            }
        });
    }

    /**
     * Follows the same pattern as getLevels but reads the "matieres" array and the "classes" cache
     * key. The subjects are parsed as Level objects and stored in the levels field, so
     * setLevelsAdapter serves both modes unchanged.
     */
    private void getClasses(){
        ApiCall.getClasses(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if(response.isSuccessful() && response.body()!=null){
                    String classesArrayStr = response.body().getAsJsonArray("matieres").toString();
                    Type type = new TypeToken<List<Level>>(){}.getType();
                    levels = GsonHelper.getGson().fromJson(classesArrayStr, type);

                    Cache.putPermanentObject(classesArrayStr, "classes");
                }else{
                    String classesArrayStr = (String)Cache.getPermanentObject("classes");

                    Type type = new TypeToken<List<Level>>(){}.getType();
                    levels = GsonHelper.getGson().fromJson(classesArrayStr != null ? classesArrayStr : "[]", type);
                }

                setLevelsAdapter();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                String classesArrayStr = (String)Cache.getPermanentObject("classes");

                Type type = new TypeToken<List<Level>>(){}.getType();
                levels = GsonHelper.getGson().fromJson(classesArrayStr != null ? classesArrayStr : "[]", type);

                setLevelsAdapter();
            }
        });
    }

    /**
     * Does nothing for an empty list and leaves the spinner without an adapter, which both input
     * checks then reject. Otherwise it inserts an id-0 placeholder at position 0, labelled for the
     * mode, so the spinner opens on a prompt rather than on a real entry.
     */
    private void setLevelsAdapter(){
        if(levels.size()>0){
            Level firstItem = new Level();
            firstItem.setId(0);
            if(isProf)
                firstItem.setLabel(getString(R.string.select_matieres));
            else
                firstItem.setLabel(getString(R.string.select_level));
            levels.add(0, firstItem);
            CustomAdapter levelsAdapter = new CustomAdapter(this, android.R.layout.simple_spinner_dropdown_item, levels);
            levelSpinner.setAdapter(levelsAdapter);

            if (isProf){
                // The callback removes the entry at position from classes and redraws the chips.
                classAdapter = new ClassAdapter(classes,position -> {
                    classes.remove(position);
                    classAdapter.notifyDataSetChanged();
                });
                classesRecyclerView.setAdapter(classAdapter);
                // For teachers the spinner works as a picker: each non-placeholder choice is
                // appended to classes unless an entry with that id is already there. For example,
                // picking subject id 7 twice leaves one chip, and position 0, the placeholder,
                // adds nothing.
                levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        if(position != 0){
                            for (int i = 0; i < classes.size(); i++) {
                                // Returning here skips both the add and the refresh when that id
                                // has already been picked.
                                if(classes.get(i).getId() == levels.get(position).getId()) return;
                            }
                            classes.add(levels.get(position));
                            classAdapter.notifyDataSetChanged();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }else{
                // Students never fill classes, so the chip list is hidden.
                classesRecyclerView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Validates the fields for the current mode, then requires the terms checkbox, and only then
     * shows the dialog and sends. Each rejection shows a toast and sends nothing.
     */
    private void signup(){
        if(isProf){
            if(!checkProfInput()){
                Toast.makeText(Signup2Activity.this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            if(!checkStudentInput()){
                Toast.makeText(Signup2Activity.this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if(!agreeCheckBox.isChecked()){
            Toast.makeText(Signup2Activity.this, getString(R.string.signup_agree_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        String firstName = firstNameEdit.getText().toString();
        String lastName = lastNameEdit.getText().toString();
        String email = emailEdit.getText().toString();
        String tel = telEdit.getText().toString();
        String school = schoolEdit.getText().toString();
        // In teacher mode this field holds the password confirmation, and that text is what goes
        // out as referralCode.
        String referralCode = referralCodeEdit.getText().toString();
        String pass = passEdit.getText().toString();


        // Each mode sends only its own selection: students send a level id with an empty subjects
        // array, and teachers send the picked subject ids with levelId 0. For example, chips with
        // ids 3 and 9 give matieres {3, 9}.
        int levelId = 0;
        int[] matieres = new int[classes.size()];

        if(!isProf) {
            // The placeholder cannot reach this line, since checkStudentInput rejects id 0.
            levelId = ((Level) levelSpinner.getSelectedItem()).getId();
        }else {
            for (int i = 0; i < classes.size(); i++) {
                matieres[i] = classes.get(i).getId();
            }
        }

        progressDialog.show();

        ApiCall.callSignup(isProf, firstName, lastName, email, tel, pass, levelId, matieres, school, referralCode, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The dialog is dismissed before any result is handled, so every branch below,
                // errors included, leaves the screen usable.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if(response.isSuccessful() && response.body()!=null ){
                    // A non-null token marks success. The user object under data is parsed, and
                    // both values are persisted before navigation.
                    if(response.body().getAsJsonObject("data").has("token") && !response.body().getAsJsonObject("data").get("token").isJsonNull()) {
                        User user = GsonHelper.getGson().fromJson(response.body().getAsJsonObject("data").getAsJsonObject("user"), User.class);
                        if (user != null) {
                            String token = response.body().getAsJsonObject("data").get("token").getAsString();
                            SharedPreferences.Editor editor = AppController.getSharedPreferences().edit();
                            editor.putString("token", token);
                            editor.putInt("userid", user.getUserId());
                            // commit writes synchronously, so the token and user id are stored
                            // before MainActivity starts.
                            editor.commit();
                            user.save();

                            Intent intent = new Intent(Signup2Activity.this, MainActivity.class);
                            // CLEAR_TASK together with NEW_TASK removes this screen and every
                            // earlier screen in the task, so Back from MainActivity does not
                            // return to the form.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }else{
                        // Without a token, a false data.status shows the server's message when
                        // data has one and the generic error otherwise. A true status without a
                        // token also gets the generic error.
                        if(!response.body().getAsJsonObject("data").get("status").getAsBoolean()){
                            if(response.body().getAsJsonObject("data").has("message"))
                                Toast.makeText(Signup2Activity.this,
                                        response.body().getAsJsonObject("data").get("message").getAsString(),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            else Toast.makeText(Signup2Activity.this,
                                    getString(R.string.error_msg),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }else{
                            Toast.makeText(Signup2Activity.this,
                                    getString(R.string.error_msg),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                }else{
                    Toast.makeText(Signup2Activity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // onFailure covers network-level failures, so the message points at the connection
                // rather than at the form.
                Toast.makeText(Signup2Activity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Every student text field must be non-empty, and a level other than the placeholder must be
     * selected. There is no trimming, so text made only of spaces passes.
     */
    private boolean checkStudentInput(){
        if(firstNameEdit.getText().toString().isEmpty()){
            return false;
        }
        if(lastNameEdit.getText().toString().isEmpty()){
            return false;
        }
        if(emailEdit.getText().toString().isEmpty()){
            return false;
        }
        if(telEdit.getText().toString().isEmpty()){
            return false;
        }
        if(schoolEdit.getText().toString().isEmpty()){
            return false;
        }
        if(passEdit.getText().toString().isEmpty()){
            return false;
        }
        // Position 0 is the placeholder with id 0, so leaving the spinner untouched fails here.
        // Before the levels load, or with none, the spinner has no adapter and nothing selected.
        if(levelSpinner.getSelectedItem() == null || ((Level)levelSpinner.getSelectedItem()).getId() == 0){
            return false;
        }
        return true;
    }

    /**
     * Teachers need the same text fields minus school, a confirmation field equal to the password,
     * and at least one picked subject. For example, password "abc" with confirmation "abd" fails
     * even though both fields are filled.
     */
    private boolean checkProfInput(){
        if(firstNameEdit.getText().toString().isEmpty()){
            return false;
        }
        if(lastNameEdit.getText().toString().isEmpty()){
            return false;
        }
        if(emailEdit.getText().toString().isEmpty()){
            return false;
        }
        if(telEdit.getText().toString().isEmpty()){
            return false;
        }
        if(passEdit.getText().toString().isEmpty()){
            return false;
        }
        if(referralCodeEdit.getText().toString().isEmpty()){
            return false;
        }
        if(!passEdit.getText().toString().equals(referralCodeEdit.getText().toString()))return false;
        if(classes.size()==0 ) return false;
        return true;
    }

    /**
     * Serves both the closed spinner and its dropdown through getCustomView. It uses one row
     * layout and keeps a holder in each view's tag.
     */
    public class CustomAdapter extends ArrayAdapter<Level>{

        LayoutInflater inflater;

        public CustomAdapter(Context context, int textViewResourceId, List<Level> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(convertView, position, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(convertView, position, false);
        }

        /**
         * Recycled views reuse the holder stored in their tag, so findViewById runs only when a
         * row is first inflated. Dropdown rows show the divider except on the last row: with three
         * loaded levels plus the placeholder, position 3 hides it.
         */
        private View getCustomView(View convertView, int pos, boolean isDropDown){
            final viewHolder viewHolder;
            Level level = getItem(pos);
            if (convertView == null) {
                viewHolder = new viewHolder();
                inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_item_layout, null, false);

                viewHolder.label = convertView.findViewById(R.id.level_label);
                viewHolder.divider = convertView.findViewById(R.id.dropdown_divider);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (viewHolder) convertView.getTag();
            }

            viewHolder.label.setText(level.getLabel());
            if(isDropDown){
                viewHolder.divider.setVisibility(View.VISIBLE);
            }else{
                viewHolder.divider.setVisibility(View.GONE);
            }

            // Compares against the activity's levels field, which is the same list the adapter
            // received in setLevelsAdapter.
            if(pos == levels.size()-1){
                viewHolder.divider.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class viewHolder{
            TextView label;
            View divider;
        }

    }
}
