/*
 * Collects an exercise post and sends it with ApiCall.addExo. onCreate builds the subject spinner
 * from the cached levels, with a placeholder at position 0, and wires up the photo strip. The
 * add-photo button calls selectImage, which starts the camera or the gallery either at once or
 * after a permission request. onActivityResult writes each returned picture to a cache file and
 * appends it to files and images together. addExo then checks the fields and sends the first one
 * or two files; the images and files lists and the isFromGallery flag are the state these steps
 * share.
 */
package com.telvifen.apps.postexoma;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvifen.apps.postexoma.adapter.ImageAdapter;
import com.telvifen.apps.postexoma.model.Level;
import com.telvifen.apps.postexoma.network.ApiCall;
import com.telvifen.apps.postexoma.network.GsonHelper;
import com.telvifen.apps.postexoma.util.Cache;
import com.telvifen.apps.postexoma.util.PermissionsHelper;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Posts a new exercise: subject (from the cached "classes" list), chapter, difficulty, message
 * and one or two photos taken with the camera or picked from the gallery. On success the result
 * is RESULT_OK, so ExoFragment reloads the visible tab.
 */
public class AddExoActivity extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult, so onActivityResult can tell a camera result
     * from a gallery pick.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    static final int REQUEST_CODE_FROM_GALLERY = 2;

    AppCompatSpinner matiereSpinner, difficultySpinner;
    AppCompatEditText chapitreEdit, messageEdit;
    View addPhotoBtn;
    ProgressDialog progressDialog;

    /**
     * Holds the placeholder at index 0 followed by the cached subjects, so a spinner position is
     * also an index into this list.
     */
    List<Level> levels;
    /** Preview URIs for ImageAdapter and the files sent, kept at the same positions. */
    ArrayList<String> images = new ArrayList<>();
    ArrayList<File> files = new ArrayList<>();
    ImageAdapter imageAdapter;

    /**
     * Remembers which source was chosen in selectImage, so a permission grant in
     * onRequestPermissionsResult resumes the same action.
     */
    boolean isFromGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_exo);

        matiereSpinner = findViewById(R.id.matiere_spinner);
        difficultySpinner = findViewById(R.id.difficulty_spinner);
        chapitreEdit = findViewById(R.id.chapitre_edit);
        messageEdit = findViewById(R.id.message_edit);
        addPhotoBtn = findViewById(R.id.add_photo_btn);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // Subjects are the ones ExoFragment cached; a placeholder with id 0 means "none chosen".
        levels = GsonHelper.getGson().fromJson((String) Cache.getPermanentObject("classes"), new TypeToken<List<Level>>() {}.getType());
        // With no cached classes the list holds only the placeholder, so addExo always refuses to
        // send.
        if (levels == null) levels = new ArrayList<>();
        Level firstItem = new Level();
        firstItem.setId(0);
        firstItem.setLabel(getString(R.string.add_exo_select_matiere));
        // Inserting at 0 shifts every cached subject up by one, matching the label order below:
        // with two cached subjects, spinner position 2 is levels.get(2), the second subject.
        levels.add(0, firstItem);
        List<String> labels = new ArrayList<>();
        for (Level level : levels) labels.add(level.getLabel());
        ArrayAdapter<String> matiereAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        matiereAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        matiereSpinner.setAdapter(matiereAdapter);

        RecyclerView imagesRecyclerView = findViewById(R.id.images_recyclerview);
        imagesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Removing the same position from both lists keeps each preview matched to the file that
        // is sent; with fewer than two photos left, the add button is shown again.
        imageAdapter = new ImageAdapter(images, position -> {
            images.remove(position);
            files.remove(position);
            imageAdapter.notifyDataSetChanged();
            addPhotoBtn.setVisibility(View.VISIBLE);
        });
        imagesRecyclerView.setAdapter(imageAdapter);
    }

    private void addExo() {
        // Position 0 yields the placeholder's id 0, which the check below treats as no subject
        // chosen.
        int matiereId = levels.get(matiereSpinner.getSelectedItemPosition()).getId();
        String chapitre = chapitreEdit.getText().toString();
        String message = messageEdit.getText().toString();
        // At least one photo is required; the text fields count as empty only when they hold no
        // characters, so text made only of spaces passes.
        if (matiereId == 0 || chapitre.isEmpty() || message.isEmpty() || files.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_fields), Toast.LENGTH_SHORT).show();
            return;
        }
        String difficulty = difficultySpinner.getSelectedItem().toString();

        progressDialog.show();
        // addExo sends its 2nd argument as "chapitre" and its 3rd as "difficulty_level".
        ApiCall.addExo(matiereId, chapitre, difficulty, message, files.get(0), files.size() > 1 ? files.get(1) : null, new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The dialog is closed on both reply and failure, so the screen is usable again
                // after an error.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                if (response.isSuccessful()) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(AddExoActivity.this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(AddExoActivity.this, getString(R.string.check_connex), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void selectImage() {
        final CharSequence[] items = { getString(R.string.take_photo), getString(R.string.choose_gallery) };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_exo_photo));
        builder.setItems(items, (dialog, which) -> {
            // Choices are matched by their label text, so these comparisons must use the same
            // strings as the items array.
            if (items[which].equals(getString(R.string.take_photo))) {
                isFromGallery = false;
                if (PermissionsHelper.canAccessCamera(AddExoActivity.this))
                    dispatchTakePictureIntent();
                else
                    PermissionsHelper.askCameraPermission(AddExoActivity.this);
            } else if (items[which].equals(getString(R.string.choose_gallery))) {
                isFromGallery = true;
                if (PermissionsHelper.canAccessStorage(AddExoActivity.this))
                    pickFromGallery();
                else
                    PermissionsHelper.askStoragePermission(AddExoActivity.this);
            }
        });
        builder.show();
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The capture is started only when some app can handle the intent; otherwise the tap does
        // nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void pickFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, REQUEST_CODE_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture leaves both lists unchanged.
        if (resultCode != RESULT_OK || data == null)
            return;

        // The photo is written to a file in the cache folder, so that it can be sent.
        File file = new File(getCacheDir(), "exo_" + System.currentTimeMillis() + ".jpg");
        // Each file name carries the current time in milliseconds, so a second photo gets its own
        // file and does not overwrite the first.
        try (OutputStream out = new FileOutputStream(file)) {
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // Without an output URI the camera returns its picture as a small Bitmap in the
                // "data" extra, which is written here as JPEG at quality 90.
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else if (requestCode == REQUEST_CODE_FROM_GALLERY && data.getData() != null) {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // The gallery content is copied unchanged, in 8 KB chunks, until read returns
                    // no more bytes.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                }
            } else {
                // Any other request code, or a gallery result without a URI, adds nothing.
                return;
            }
        } catch (IOException e) {
            // A failed write or read shows error_msg and adds nothing to the lists.
            Toast.makeText(this, getString(R.string.error_msg), Toast.LENGTH_SHORT).show();
            return;
        }

        // Both lists grow together, so their positions stay aligned for removal and sending.
        files.add(file);
        images.add(Uri.fromFile(file).toString());
        imageAdapter.notifyDataSetChanged();
        // At most two photos are sent.
        if (files.size() >= 2) addPhotoBtn.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes 13 and 10 are handled here; any other result returns without action.
        if (requestCode != 13 && requestCode != 10)
            return;

        boolean granted = true;
        // granted stays true only when every result is PERMISSION_GRANTED.
        for (int grantResult : grantResults)
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;

        if (!granted)
            Toast.makeText(this, getString(R.string.permissions_needed), Toast.LENGTH_SHORT).show();
        else if (requestCode == PermissionsHelper.CAMERA_REQUEST_CODE) {
            // The camera permission is checked again and requested once more if it is still
            // missing.
            if (PermissionsHelper.canAccessCamera(this))
                dispatchTakePictureIntent();
            else
                PermissionsHelper.askCameraPermission(this);
        } else if (isFromGallery)
            pickFromGallery();
        else
            dispatchTakePictureIntent();
    }

    /**
     * Dispatches on the clicked view's id; ids not listed do nothing.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.add_photo_btn:
                selectImage();
                break;
            case R.id.send_btn:
                addExo();
                break;
        }
    }
}
