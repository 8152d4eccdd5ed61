/*
 * Lets a signed-in user edit their profile, as either a teacher or a student depending on the User
 * passed in the launching intent, and change their profile photo. onCreate reads the User, fills
 * the matching form, and for teachers starts two server lookups: the subject list (getClasses,
 * then setMatieresAdapter) and the schools for the chosen school type (getSchools, triggered by
 * the school-type listener). onClick sends the form through updateProf or updateStudent, or opens
 * the photo picker. The photo path runs from selectImage through the permission callback and the
 * camera or gallery result to uploadUserImage. A successful save or upload closes the screen.
 */
package com.telvifen.apps.postexoma;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.adapter.ClassAdapter;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.model.School;
import com.telvifen.apps.postexoma.model.User;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.PermissionsHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All state lives in the fields below and is read across the asynchronous callbacks, which
 * Retrofit delivers back on the main thread.
 */
public class EditProfileActivity extends AppCompatActivity {

    LinearLayout studentLayout, profLayout;
    AppCompatEditText telEdit, schoolEdit, ibanEdit, swiftEdit, addressEdit, otherSchoolEdit;
    AppCompatSpinner levelSpinner, levelStudySpinner, principalStudySpinner, schoolTypeSpinner, schoolSpinner, matiereSpinner;
    RelativeLayout schoolSpinnerLayout;
    User user;
    ImageView userImageView;
    AppCompatRadioButton prepaRadioButton;
    RecyclerView classesRecyclerView;
    /**
     * Set only in onCreate, from getIs_prof() == 1. It picks the default avatar, the form shown
     * and which update method the edit button runs.
     */
    boolean isProf;
    ClassAdapter classAdapter;
    /**
     * The full subject list from the server or the cache. After setMatieresAdapter, index 0 holds
     * a placeholder Level with id 0, so spinner positions line up with this list.
     */
    List<Level> matieres = new ArrayList<>();
    /**
     * The subjects shown as chips and sent as ids by updateProf. It is replaced by the user's
     * saved subjects only when a non-empty subject list arrives, so with no subjects it stays
     * empty and no ids are sent.
     */
    List<Level> selectedMatieres = new ArrayList<>();
    /**
     * Cleared after the first school list parses, so only that first load restores the user's
     * saved school. Later type changes leave the spinner at its default. A failed first load
     * leaves it true for the next try.
     */
    boolean isFirstTime = true;
    /**
     * Set in onActivityResult just before uploadUserImage, which reads it.
     */
    File profilImageFile;
    ProgressDialog progressDialog;
    AlertDialog dialog;
    /**
     * Set in selectImage before any permission prompt, so the storage-permission callback can
     * resume the source the user picked.
     */
    boolean isFromGallery;

    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_CODE_FROM_GALLERY = 2;

    /**
     * Indexed by school-type spinner position: getSchools sends types[position] as the key, and
     * position 4 ("Autre") means a typed-in school. The spinner's entries must therefore follow
     * this order.
     */
    String[] types ={"ingenieurie", "commerce", "universites", "sciences", "Autre"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        studentLayout = findViewById(R.id.student_layout);
        profLayout = findViewById(R.id.prof_layout);
        telEdit = findViewById(R.id.tel_edit);
        userImageView = findViewById(R.id.user_imageview);
        schoolEdit = findViewById(R.id.school_edit);
        levelSpinner = findViewById(R.id.level_spinner);
        ibanEdit = findViewById(R.id.iban_edit);
        swiftEdit = findViewById(R.id.bic_edit);
        addressEdit = findViewById(R.id.address_edit);
        otherSchoolEdit = findViewById(R.id.other_school_edit);
        levelStudySpinner = findViewById(R.id.level_study_spinner);
        principalStudySpinner = findViewById(R.id.princip_study_spinner);
        schoolTypeSpinner = findViewById(R.id.school_type_spinner);
        schoolSpinner = findViewById(R.id.school_spinner);
        prepaRadioButton = findViewById(R.id.prof_radioBtn);
        schoolSpinnerLayout = findViewById(R.id.school_spinner_layout);
        classesRecyclerView = findViewById(R.id.classes_recyclerview);
        matiereSpinner = findViewById(R.id.matiere_spinner);

        // Lays the selected-subject chips out in a row, starting from the left.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);

        classesRecyclerView.setLayoutManager(layoutManager);

        // The intent must carry a User under "user"; its is_prof flag decides everything below.
        user = (User) getIntent().getSerializableExtra("user");
        if (user.getIs_prof() == 1) {
            isProf = true;
            // Runs asynchronously, so the subject spinner fills only after the response or the
            // cache fallback.
            getClasses();
            loadProfData();
        }
        else {
            loadStudentData();
        }

        // A remote picture falls back to the role's default drawable both while loading and on
        // error.
        if (user.getPicture() != null) {
            int defImage = isProf ? R.drawable.prof : R.drawable.student;
            RequestOptions options = new RequestOptions();
            options.placeholder(defImage);
            options.error(defImage);
            options.diskCacheStrategy(DiskCacheStrategy.ALL);

            Glide.with(this).load(user.getPicture()).apply(options).into(userImageView);
        }
        else {
            if (isProf)
                userImageView.setImageResource(R.drawable.prof);
            else
                userImageView.setImageResource(R.drawable.student);
        }

        // Built last but before any click can reach show(). Not cancelable, so the user can't
        // dismiss it mid-request; each callback dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
    }

    /**
     * Loads the schools of type types[pos] from the "ecoles" array. A parse exception or a network
     * failure clears the adapter, and updateProf then falls back to the user's saved school id.
     */
    private void getSchools(int pos) {
        ApiCall.getSchools(types[pos],new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String schoolData = response.body().getAsJsonArray("ecoles").toString();

                        List<School> schools = GsonHelper.getGson().fromJson(schoolData, new TypeToken<List<School>>(){}.getType());
                        SchoolAdapter adapter = new SchoolAdapter(EditProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, schools);
                        schoolSpinner.setAdapter(adapter);

                        // If several schools share the saved id, the loop leaves the last match
                        // selected.
                        if (isFirstTime) {
                            for (int i = 0; i < schools.size(); i++) {
                                if (schools.get(i).getId() == user.getSchoolId())
                                    schoolSpinner.setSelection(i);
                            }

                            isFirstTime = false;
                        }
                    }
                    catch (Exception e) {
                        schoolSpinner.setAdapter(null);
                    }
                }
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                schoolSpinner.setAdapter(null);
            }
        });
    }

    /**
     * Fills the student form. If no level id matches the user's, the spinner stays on its default
     * first item.
     */
    private void loadStudentData() {
        studentLayout.setVisibility(View.VISIBLE);

        // Levels come only from the permanent cache under "levels", which the profile screen fills;
        // before it was ever filled the list is empty.
        String levelsData = (String) Cache.getPermanentObject("levels");
        List<Level> levels = GsonHelper.getGson().fromJson(levelsData != null ? levelsData : "[]", new TypeToken<List<Level>>(){}.getType());
        CustomAdapter adapter = new CustomAdapter(this, android.R.layout.simple_spinner_dropdown_item, levels);
        levelSpinner.setAdapter(adapter);
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getId() == user.getLevelId())
                levelSpinner.setSelection(i);
        }

        schoolEdit.setText(user.getSchool());
        telEdit.setText(user.getTel());
    }

    /**
     * Requires a phone number, a school and a selected level. First and last names go back
     * unchanged from the loaded User.
     */
    private void updateStudent() {
        if (telEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        // With no level list there is no level to send.
        if (schoolEdit.getText().toString().isEmpty() || levelSpinner.getSelectedItem() == null) {
            Toast.makeText(this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();

        String tel = telEdit.getText().toString();
        String school = schoolEdit.getText().toString();
        Level level = (Level) levelSpinner.getSelectedItem();
        ApiCall.callEditStudent(user.getFirstName(), user.getLastName(), tel, level.getId(), school, new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // Success needs an HTTP success, a body and "state" equal to 1; anything else
                // shows the update error and keeps the screen open.
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonObject = response.body();
                    int state = jsonObject.get("state").getAsInt();
                    if (state == 1) {
                        Toast.makeText(EditProfileActivity.this, getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else
                        Toast.makeText(EditProfileActivity.this, getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(EditProfileActivity.this, getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(EditProfileActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the phone number is required. Every other field is sent as typed, with "" or 0 for
     * anything blank or unset.
     */
    private void updateProf() {
        if (telEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog.show();
        String tel = telEdit.getText().toString();
        String iban = "";
        if (!ibanEdit.getText().toString().isEmpty())
            iban = ibanEdit.getText().toString();

        // The spinner position itself is sent, which matches loadProfData restoring the selection
        // from getLevelProf() as a position.
        int studyLevel = levelStudySpinner.getSelectedItemPosition();
        // Sends the displayed string of the chosen entry, which loadProfData matches back
        // case-insensitively.
        String principalStudy = (String) principalStudySpinner.getSelectedItem();

        boolean prepa = prepaRadioButton.isChecked();
        int schoolId = 0;
        String otherSchool = "";
        // The shown field wins: the free text for "Autre", with schoolId staying 0; otherwise
        // otherSchool stays "" and the id comes from the selected School, or stays the saved one
        // when the school list could not be loaded.
        if (otherSchoolEdit.getVisibility() == View.VISIBLE)
            otherSchool = otherSchoolEdit.getText().toString();
        else if (schoolSpinner.getSelectedItem() != null)
            schoolId = ((School)schoolSpinner.getSelectedItem()).getId();
        else
            schoolId = user.getSchoolId();

        String address = "";
        if (!addressEdit.getText().toString().isEmpty())
            address = addressEdit.getText().toString();

        String swift = "";
        if (!swiftEdit.getText().toString().isEmpty())
            swift = swiftEdit.getText().toString();

        // The class id is not editable here; the saved value is sent back.
        int classId = user.getClassId();
        // The chosen subjects are sent as their ids in chip order, e.g. chips with ids 3 and 7
        // give {3, 7}.
        int[] matieresIds = new int[selectedMatieres.size()];
        for (int i = 0; i < selectedMatieres.size(); i++)
            matieresIds[i] = selectedMatieres.get(i).getId();

        ApiCall.callEditProf(user.getFirstName(), user.getLastName(), tel, iban, studyLevel, principalStudy, (prepa) ? 1 : 0, schoolId, otherSchool, address, swift, classId, matieresIds, new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    JsonObject jsonObject = response.body();
                    int state = jsonObject.get("state").getAsInt();
                    if (state == 1) {
                        Toast.makeText(EditProfileActivity.this, getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else
                        Toast.makeText(EditProfileActivity.this, getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(EditProfileActivity.this, getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog != null)
                progressDialog.dismiss();
                Toast.makeText(EditProfileActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Prefills only the teacher fields that have saved values. The prepa button is only ever set
     * checked, never unchecked.
     */
    private void loadProfData() {
        profLayout.setVisibility(View.VISIBLE);

        if (user.getTel() != null)
            telEdit.setText(user.getTel());
        if (user.getRib() != null)
            ibanEdit.setText(user.getRib());
        if (user.getSwift() != null)
            swiftEdit.setText(user.getSwift());
        if (user.getAddress() != null)
            addressEdit.setText(user.getAddress());
        if (user.getPrepa() == 1)
            prepaRadioButton.setChecked(true);

        levelStudySpinner.setSelection(user.getLevelProf());

        // The matching index in prof_classes becomes the spinner position, so
        // principalStudySpinner must list its entries in that array's order.
        String[] classes = getResources().getStringArray(R.array.prof_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equalsIgnoreCase(user.getPrincipalStudy())) {
                principalStudySpinner.setSelection(i);
            }
        }

        // A non-null other-school value means a typed-in school: it selects "Autre" (index 4) and
        // fills the text field. Otherwise the saved school key is matched against types.
        if (user.getOtherSchool() == null) {
            for (int i = 0; i < types.length; i++) {
                if (types[i].equalsIgnoreCase(user.getSchoolKey()))
                    schoolTypeSpinner.setSelection(i);
            }
        }
        else {
            otherSchoolEdit.setText(user.getOtherSchool());
            schoolTypeSpinner.setSelection(4);
        }

        // This listener alone switches between the free-text school field and the school spinner,
        // and it fetches schools for every type except "Autre".
        schoolTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position != 4) {
                    otherSchoolEdit.setVisibility(View.GONE);
                    schoolSpinnerLayout.setVisibility(View.VISIBLE);
                    getSchools(position);
                }
                else {
                    otherSchoolEdit.setVisibility(View.VISIBLE);
                    schoolSpinnerLayout.setVisibility(View.GONE);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Success replaces the "classes" cache with the fresh array. An error response or a network
     * failure reads the cache instead, and an empty cache gives an empty list. Every path ends in
     * setMatieresAdapter.
     */
    private void getClasses() {
        ApiCall.getClasses(new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful() && response.body() != null) {
                    String matieresData = response.body().getAsJsonArray("matieres").toString();
                    matieres = GsonHelper.getGson().fromJson(matieresData, new TypeToken<List<Level>>(){}.getType());
                    Cache.putPermanentObject(matieresData, "classes");
                }
                else {
                    String matieresData = (String) Cache.getPermanentObject("classes");
                    matieres = GsonHelper.getGson().fromJson(matieresData != null ? matieresData : "[]", new TypeToken<List<Level>>(){}.getType());
                }

                setMatieresAdapter();
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                String matieresData = (String) Cache.getPermanentObject("classes");
                matieres = GsonHelper.getGson().fromJson(matieresData != null ? matieresData : "[]", new TypeToken<List<Level>>(){}.getType());

                setMatieresAdapter();
            }
        });
    }

    /**
     * Does nothing for an empty list, which leaves the subject spinner without an adapter and the
     * chip list unset.
     */
    private void setMatieresAdapter() {
        if (matieres.size() > 0) {
            // The placeholder at position 0 has id 0 and the "select" label, so the spinner can
            // rest on it without adding a subject.
            Level select = new Level();
            select.setId(0);
            select.setLabel(getString(R.string.select_matieres));
            matieres.add(0, select);

            CustomAdapter adapter = new CustomAdapter(EditProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, matieres);
            matiereSpinner.setAdapter(adapter);

            selectedMatieres = user.getMatieres();
            // A chip's remove callback deletes that position from selectedMatieres and redraws the
            // whole list.
            classAdapter = new ClassAdapter(selectedMatieres, position -> {
                selectedMatieres.remove(position);
                classAdapter.notifyDataSetChanged();
            });
            classesRecyclerView.setAdapter(classAdapter);

            matiereSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    // A subject already present by id is ignored. With chips [3], picking id 3
                    // returns early, while picking id 5 gives [3, 5].
                    if (position != 0) {
                        for (int i = 0; i < selectedMatieres.size(); i++) {
                            if (selectedMatieres.get(i).getId() == matieres.get(position).getId())
                                return;
                        }

                        selectedMatieres.add(matieres.get(position));
                        classAdapter.notifyDataSetChanged();
                    }
                }

                @Override public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Uploads profilImageFile on its own, separately from the form. Success is judged only by HTTP
     * success and a non-null body, with no "state" check, and it closes the screen.
     */
    private void uploadUserImage() {
        progressDialog.show();
        ApiCall.editUserImageView(profilImageFile, new Callback<JsonObject>() {
            @Override public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (response.isSuccessful() && response.body() != null) {
                    Log.e("editProfile", "upload image response: " + response.body());
                    Toast.makeText(EditProfileActivity.this, getString(R.string.update_success), Toast.LENGTH_SHORT).show();
                    finish();
                }
                else {
                    Toast.makeText(EditProfileActivity.this, getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                }
            }

            @Override public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(EditProfileActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The choice is identified by comparing the tapped label with the two strings. Each source
     * checks its permission first and asks for it when missing, and the permission callback then
     * resumes the pick.
     */
    private void selectImage() {
        final CharSequence[] items = { getString(R.string.take_photo), getString(R.string.choose_gallery) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.set_photo));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.take_photo))) {
                    isFromGallery = false;
                    if (PermissionsHelper.canAccessCamera(EditProfileActivity.this))
                        dispatchTakePictureIntent();
                    else
                        PermissionsHelper.askCameraPermission(EditProfileActivity.this);
                } else if (items[item].equals(getString(R.string.choose_gallery))) {
                    isFromGallery = true;
                    if (PermissionsHelper.canAccessStorage(EditProfileActivity.this)) {
                        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(pickPhoto, REQUEST_CODE_FROM_GALLERY);
                    }
                    else
                        PermissionsHelper.askStoragePermission(EditProfileActivity.this);

                }
            }
        });
        dialog = builder.show();
    }

    /**
     * A cancelled result ends here for either request. Each successful pick shows a preview,
     * resolves a file path and starts the upload at once.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED)
            return;

        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK && data != null) {
                    // Without an output URI, the camera returns only a small bitmap in the "data"
                    // extra. It is saved to the media store so that a file path can be resolved
                    // for the upload.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");

                    userImageView.setImageBitmap(bitmap);

                    Uri tempUri = getImageUri(getApplicationContext(), bitmap);
                    // CALL THIS METHOD TO GET THE ACTUAL PATH
                    profilImageFile = new File(getRealPathFromURI(tempUri.toString()));

                    uploadUserImage();
                }
                break;

            case REQUEST_CODE_FROM_GALLERY:
                if (resultCode == RESULT_OK && data != null) {
                    Uri contentURI = data.getData();

                    if (contentURI != null) {
                        // From Android Q on, the preview is decoded through a read-only file
                        // descriptor; older versions read the file path from the media store's
                        // DATA column.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try (ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(contentURI, "r")) {
                                if (parcelFileDescriptor != null) {
                                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                    Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                                    userImageView.setImageBitmap(image);
                                }
                            } catch (IOException e) {
                                // the preview is skipped, the upload still goes on
                            }
                        } else {
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getContentResolver().query(contentURI, filePathColumn, null, null, null);
                            if (cursor != null) {
                                cursor.moveToFirst();
                                String imagePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                                userImageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
                                cursor.close();
                            }
                        }

                        // The upload path comes from getRealPathFromURI on both Android branches,
                        // independent of how the preview was made.
                        profilImageFile = new File(getRealPathFromURI(contentURI.toString()));

                        uploadUserImage();
                    }
                }

                break;
        }
    }

    /**
     * Permission counts as granted only when every result is granted, e.g. [GRANTED, DENIED] shows
     * the "permissions needed" toast. An empty result array leaves it true.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PermissionsHelper.CAMERA_REQUEST_CODE) {
            boolean granted = true;
            for (int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                // Checks the camera permission again and asks once more if it is still missing.
                if (PermissionsHelper.canAccessCamera(this))
                    dispatchTakePictureIntent();
                else
                    PermissionsHelper.askCameraPermission(this);
            } else
                Toast.makeText(this, getString(R.string.permissions_needed), Toast.LENGTH_SHORT).show();
        }
        else if (requestCode == PermissionsHelper.STORAGE_REQUEST_CODE) {
            boolean granted = true;
            for (int result : grantResults)
                granted &= result == PackageManager.PERMISSION_GRANTED;

            if (granted) {
                // Resumes whichever source selectImage recorded in isFromGallery.
                if (isFromGallery) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(pickPhoto, REQUEST_CODE_FROM_GALLERY);
                }
                else
                    dispatchTakePictureIntent();
            } else
                Toast.makeText(this, getString(R.string.permissions_needed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When no app can handle image capture, nothing starts and the user gets no message.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * Returns the media store's DATA column from the first row of the content query. If the
     * resolver returns no cursor, it returns the URI's own path, and a null string gives null.
     */
    private String getRealPathFromURI(String contentURI) {
        if (contentURI != null) {
            Uri contentUri = Uri.parse(contentURI);
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null) {
                return contentUri.getPath();
            } else {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                String path = cursor.getString(index);
                cursor.close();
                return path;
            }
        }
        return null;
    }

    /**
     * Inserts the bitmap into the media store titled "userPhoto" and returns the content URI
     * parsed from the string the store hands back.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "userPhoto", null);
        return Uri.parse(path);
    }

    /**
     * Shows each School's nom in the shared spinner_item_layout row, reusing a recycled row's
     * views through its tag.
     */
    public class SchoolAdapter extends ArrayAdapter<School> {
        LayoutInflater inflater;
        List<School> items;

        public SchoolAdapter(Context context, int textViewResourceId, List<School> objects) {
            super(context, textViewResourceId, objects);

            this.items = objects;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            return setCustomView(convertView, position, false);
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return setCustomView(convertView, position, true);
        }

        private View setCustomView(View convertView, int position, boolean isDropDown) {
            ViewHolder holder;
            View v;

            School school = getItem(position);

            if (convertView == null) {
                holder = new ViewHolder();
                inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = inflater.inflate(R.layout.spinner_item_layout, null, false);
                holder.label = v.findViewById(R.id.level_label);

                holder.divider = v.findViewById(R.id.dropdown_divider);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            if (school.getNom() != null)
                holder.label.setText(school.getNom());

            // Dividers appear only in dropdown rows and never under the last item. For example,
            // with 3 schools the rows at positions 0 and 1 show one, and position 2 does not.
            if (isDropDown)
                holder.divider.setVisibility(View.VISIBLE);
            else
                holder.divider.setVisibility(View.GONE);

            if (position == items.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            }

            return v;
        }

        private class ViewHolder {
            TextView label;
            View divider;
        }
    }

    /**
     * Same row layout and divider rule as SchoolAdapter, showing each Level's label. It serves
     * both the student level spinner and the teacher subject spinner.
     */
    public class CustomAdapter extends ArrayAdapter<Level> {
        LayoutInflater inflater;
        List<Level> items;

        public CustomAdapter(Context context, int textViewResourceId, List<Level> objects) {
            super(context, textViewResourceId, objects);

            this.items = objects;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {
            return setCustomView(convertView, position, false);
        }

        @Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return setCustomView(convertView, position, true);
        }

        private View setCustomView(View convertView, int position, boolean isDropDown) {
            ViewHolder holder;
            View v;

            Level level = getItem(position);

            if (convertView == null) {
                holder = new ViewHolder();
                inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = inflater.inflate(R.layout.spinner_item_layout, null, false);
                holder.label = v.findViewById(R.id.level_label);

                holder.divider = v.findViewById(R.id.dropdown_divider);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            holder.label.setText(level.getLabel());

            if (isDropDown)
                holder.divider.setVisibility(View.VISIBLE);
            else
                holder.divider.setVisibility(View.GONE);

            if (position == items.size() - 1) {
                holder.divider.setVisibility(View.GONE);
            }

            return v;
        }

        private class ViewHolder {
            TextView label;
            View divider;
        }
    }

    /**
     * Routes the back, edit and photo buttons by view id; the edit button saves through the
     * teacher or student path according to isProf.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;

            case R.id.edit_btn:
                if (isProf)
                    updateProf();
                else
                    updateStudent();
                break;

            case R.id.edit_image_btn:
                selectImage();
                break;
        }
    }
}
