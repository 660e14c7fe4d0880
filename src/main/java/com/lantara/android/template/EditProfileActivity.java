/*
 * Lets the signed-in user edit their first name, last name, email, phone number and profile photo,
 * starting from the user cached by UserUtils. Text fields start unfocusable and become editable on
 * first touch; the save button checks each field against the cached user, sends only a changed
 * copy to the server, stores the server's reply and closes the screen. The photo path runs from a
 * choice dialog to the camera (after a permission check) or the gallery, then compression, a
 * thumbnail preview, upload and a profile refresh. mFile, mUri and mProgressDialog are shared
 * across these steps, and requests tagged with the activity are cancelled in onStop.
 */
package com.lantara.android.template;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.lantara.android.sdk.api.RequestHelper;
import com.lantara.android.sdk.model.User;
import com.lantara.android.sdk.volley.VolleyHelper;
import com.lantara.android.shared.util.AccountUtils;
import com.lantara.android.shared.util.DialogUtils;
import com.lantara.android.shared.util.ErrorHelper;
import com.lantara.android.shared.util.ImageUtils;
import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.android.shared.widget.CircleImageView;
import com.lantara.android.shared.widget.LantaraCountryButton;
import com.lantara.android.shared.widget.LantaraPhoneNumberView;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;

public class EditProfileActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener, View.OnTouchListener, LantaraCountryButton.Callback {

    /**
     * Request code for the camera permission request; onRequestPermissionsResult acts only on this
     * value.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 0;

    /**
     * UI references
     */
    private EditText mFirstNameView;
    private EditText mLastNameView;
    private EditText mEmailView;
    private LantaraPhoneNumberView mPhoneView;
    private CircleImageView mProfileView;
    private User mUser;
    /**
     * Local image file for the photo being set: created empty for a camera capture or copied from
     * a gallery URI, then replaced by its compressed version, uploaded, and deleted by
     * cleanUpTempFile.
     */
    private File mFile;
    /**
     * Content URI of the current image: the FileProvider URI handed to the camera, or the URI the
     * gallery picker returned; onActivityResult needs it non-null before uploading.
     */
    private Uri mUri;
    /**
     * Rebuilt for each upload or save; after a successful upload it stays open through
     * doRefreshUser, which dismisses it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Formatter currently attached to the phone field; replaced on each country selection so that
     * only one formatter runs.
     */
    private PhoneNumberFormattingTextWatcher mPhoneWatcher;

    /**
     * Set when any field in a save click differs from the cached user; it decides between sending
     * the update and the "no changes" toast.
     */
    private boolean profileChanged = false;

    @Override
    public void onBackPressed() {
        // super finishes the activity; the pending image file is then deleted.
        super.onBackPressed();
        cleanUpTempFile();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fields are made unfocusable in onCreate so none takes focus when the screen opens; the
        // first touch makes the touched field focusable.
        switch (v.getId()) {
            case R.id.et_edit_profile_first_name_value:
                mFirstNameView.setFocusableInTouchMode(true);
                break;

            case R.id.et_edit_profile_last_name_value:
                mLastNameView.setFocusableInTouchMode(true);
                break;
            case R.id.et_edit_profile_email_value:
                mEmailView.setFocusableInTouchMode(true);
                break;
            case R.id.dr_edit_profile_phone_number_view:
                mPhoneView.setFocusableInTouchMode(true);
                break;
        }
        // Returning false leaves the touch to the view itself, so the same touch focuses the field
        // and places the cursor.
        return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.fl_edit_profile_photo_container:
                showPhotoOptions();
                break;

            case R.id.b_edit_profile_save: {
                String firstName = "";
                String lastName = "";
                String email = "";
                String phone = "";
                Phonenumber.PhoneNumber phoneNumber = null;

                // A copy of mUser (the object UserUtils caches), so a refused or failed save leaves
                // the stored user as it was.
                Gson gson = new Gson();
                // Round-tripping through JSON gives an independent User, so the setters below
                // never touch mUser.
                User updated = gson.fromJson(gson.toJson(mUser), User.class);
                // A blank field leaves its value as "", which fails the length and email checks
                // below, so an emptied field keeps the stored value.
                if (mFirstNameView.length() > 0) firstName = mFirstNameView.getText().toString();
                if (mLastNameView.length() > 0) lastName = mLastNameView.getText().toString();
                if (mEmailView.length() > 0) email = mEmailView.getText().toString();
                if (mPhoneView.getPhone().length() > 0) {
                    // The number is parsed against the ISO code of the country button, then
                    // formatted for comparison with the stored phone string.
                    phoneNumber = AccountUtils.createPhoneNumber(mPhoneView.getPhone(), mPhoneView.mCountryButton.getISO());
                    phone = AccountUtils.formatPhoneNumber(phoneNumber);
                }

                // Names need at least three characters and must differ from the stored one: "Al"
                // is ignored, while "Ana" replaces "Anna".
                if (firstName.length() > 2 && !firstName.equals(mUser.getFirstName())) {
                    updated.setFirstName(firstName);
                    profileChanged = true;
                }
                if (lastName.length() > 2 &&!lastName.equals(mUser.getLastName())) {
                    updated.setLastName(lastName);
                    profileChanged = true;
                }
                if (AccountUtils.isEmailValid(email) && !email.equals(mUser.getEmail())) {
                    updated.setEmail(email);
                    profileChanged = true;
                }
                // Unlike the other fields, the phone is required: an empty or invalid number stops
                // the whole save with a toast, even if names or email changed.
                if (phoneNumber == null || !AccountUtils.isPhoneValid(phoneNumber)) {
                    Toast.makeText(this, getString(R.string.invalid_phone_number), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!phone.equals(mUser.getPhone())) {
                    updated.setPhone(phone);
                    profileChanged = true;
                }

                // The update request goes out only when at least one field differed; otherwise
                // nothing is sent.
                if (profileChanged) {
                    doEditProfile(updated);
                } else {
                    Toast.makeText(this, getString(R.string.no_changes_made), Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        mProfileView = findViewById(R.id.iv_edit_profile_photo);

        mFirstNameView = findViewById(R.id.et_edit_profile_first_name_value);
        mFirstNameView.setFocusable(false);
        mFirstNameView.setOnTouchListener(this);

        mLastNameView = findViewById(R.id.et_edit_profile_last_name_value);
        mLastNameView.setFocusable(false);
        mLastNameView.setOnTouchListener(this);

        mEmailView = findViewById(R.id.et_edit_profile_email_value);
        mEmailView.setFocusable(false);
        mEmailView.setOnTouchListener(this);

        mPhoneView = findViewById(R.id.dr_edit_profile_phone_number_view);
        mPhoneView.setFocusable(false);
        mPhoneView.setOnTouchListener(this);

        findViewById(R.id.b_edit_profile_save).setOnClickListener(this);
        findViewById(R.id.fl_edit_profile_photo_container).setOnClickListener(this);

        setToolbarBack();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read after creation is complete, then copied into the views; mUser is the baseline every
        // save compares against.
        mUser = UserUtils.getUser(this);
        updateUI();
    }

    private void updateUI() {
        // Glide shows the default avatar while loading and when loading fails; with no photo URL
        // the layout's own image stays.
        if (!TextUtils.isEmpty(mUser.getPhoto())) {
            Glide.with(this)
                    .load(mUser.getPhoto())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.ic_profile_big)
                            .error(R.drawable.ic_profile_big))
                    .into(mProfileView);
        }
        String first = mUser.getFirstName();
        // Null values leave the field unchanged, and equal text is not set again, so the cursor
        // and any formatter are not disturbed needlessly.
        if (first != null && !mFirstNameView.getText().toString().contentEquals(first)) mFirstNameView.setText(first);
        String last = mUser.getLastName();
        if (last != null && !mLastNameView.getText().toString().contentEquals(last)) mLastNameView.setText(last);
        String email = mUser.getEmail();
        if (email != null && !mEmailView.getText().toString().contentEquals(email)) mEmailView.setText(email);
        String phoneNumber = mUser.getPhoneFormatted();
        // The phone text is set before the country locale, so the country callback can reformat
        // it.
        if(!TextUtils.isEmpty(phoneNumber)) mPhoneView.mEditText.setText(phoneNumber);
        String phoneNumberCountryCode = mUser.getPhoneCountryCode();
        mPhoneView.mCountryButton.setLocale(phoneNumberCountryCode);
    }

    private void showPhotoOptions() {
        // Item order matters: the dialog callback treats index 0 as camera and index 1 as gallery.
        String[] choices = getResources().getStringArray(R.array.photo_options);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.select_photo_method))
                .setItems(choices, mPhotoOptionsDialogCallback)
                .show();
    }
    private DialogInterface.OnClickListener mPhotoOptionsDialogCallback = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Camera goes through the permission check; the gallery picker needs no permission
            // here and answers with request code 2001. Any other index does nothing.
            if (which == 0) {
                checkCameraPermission();
            } else if(which == 1) {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, getString(R.string.select_picture)), 2001);
            }
        }
    };

    /**
     * Starts a capture only when some activity can handle ACTION_IMAGE_CAPTURE; the camera writes
     * into mFile through mUri and answers with request code 2000.
     */
    private void captureImage() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                mFile = ImageUtils.createImageFile(this);

            } catch (IOException ex) {
                ex.printStackTrace();
                // No earlier capture's path is reused, and the user is told the capture failed.
                mFile = null;
                Toast.makeText(this, getString(R.string.handle_error_text, getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
            }

            // An existing file is removed so the camera writes a fresh one; for a new file the
            // parent directories are created so the camera can write into them.
            if (mFile != null && mFile.exists()) {
                mFile.delete();
            } else if (mFile != null) {
                mFile.getParentFile().mkdirs();
            }

            if (mFile != null) {
                // The authority must match a FileProvider declared in the manifest under the
                // package name plus ".fileprovider", or getUriForFile throws.
                mUri = FileProvider.getUriForFile(this,
                        this.getPackageName() + ".fileprovider",
                        mFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

                // Support early SDK without automatic ClipData handling
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    takePictureIntent.setClipData(ClipData.newUri(getContentResolver(), "photo", mUri));
                    // Lets the camera app write to the content URI on these older versions.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivityForResult(takePictureIntent, 2000);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and a camera file made for a cancelled capture
        // stays until cleanUpTempFile runs.
        if ((requestCode == 2000 || requestCode == 2001) && resultCode == RESULT_OK) {
            // For the camera (2000) mFile and mUri were already set by captureImage; for the
            // gallery (2001) the picked content is copied into a local file.
            if (requestCode == 2001 && data != null) {
                mUri = data.getData();
                mFile = ImageUtils.writeUriToFile(this, mUri);
            }
            if (mUri != null && mFile != null) {
                // Compression may return a different file; mFile is reassigned so the upload and
                // cleanup use the compressed one.
                mFile = ImageUtils.compressImageFile(mFile);
                mProfileView.setImageBitmap(ImageUtils.getThumbnailFromFile(mFile));

                // Posting to the main thread's handler starts the upload after onActivityResult
                // has returned.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        doUploadProfilePhoto();
                    }
                });
            }
        }
    }

    private void doUploadProfilePhoto() {
        // The dialog is handed to validateSession and stays up until the request answers or onStop
        // dismisses it.
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        // The file name comes from the user id: id 42 gives "profileimage-42.jpg".
        final String fileName = "profileimage-" + mUser.getId() + ".jpg";

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                // Each callback stops if the activity is already finishing, so no dialog or view
                // of a closing screen is touched.
                if (isFinishing()) return;
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildUpdateUserPhotoRequest(
                                SessionUtils.getAccessToken(EditProfileActivity.this),
                                fileName,
                                mFile,
                                new Response.Listener<Object>() {
                                    @Override
                                    public void onResponse(Object response) {
                                        if (isFinishing()) return;

                                        Toast.makeText(EditProfileActivity.this, getString(R.string.photo_added), Toast.LENGTH_SHORT).show();

                                        // The progress dialog is left open here; doRefreshUser
                                        // dismisses it once the refreshed user arrives.
                                        cleanUpTempFile();
                                        doRefreshUser();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) return;

                                        mProgressDialog.dismiss();
                                        ErrorHelper.handleError(EditProfileActivity.this, error, null);
                                        // On failure the preview thumbnail set in onActivityResult
                                        // is replaced by the default avatar.
                                        mProfileView.setImageResource(R.drawable.ic_profile_big);
                                    }
                                }).setTag(EditProfileActivity.this)
                );
            }
        });
    }

    /**
     * Deletes the file but keeps the reference, so a later call simply finds nothing to delete.
     */
    private void cleanUpTempFile() {
        if (mFile != null) {
            mFile.delete();
        }
    }

    /**
     * Fetches the private profile again after a photo upload and stores it with UserUtils, so the
     * cached user carries the server's new photo data; it reuses the upload's progress dialog.
     */
    private void doRefreshUser() {
        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) return;

                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildGetUserPrivateProfileRequest(
                                SessionUtils.getAccessToken(EditProfileActivity.this),
                                new Response.Listener<User>() {
                                    @Override
                                    public void onResponse(User response) {
                                        if (isFinishing()) return;
                                        mProgressDialog.dismiss();

                                        UserUtils.setUser(EditProfileActivity.this, response);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) return;
                                        mProgressDialog.dismiss();
                                        ErrorHelper.handleError(EditProfileActivity.this, error);
                                    }
                                }).setTag(this)
                );
            }
        });
    }

    /**
     * Sends the edited copy; on success the server's returned user, not the local copy, is stored
     * before the screen closes, and on error the dialog closes and the edits stay on screen.
     */
    private void doEditProfile(final User user) {
        mProgressDialog = DialogUtils.BuildProgressDialog(this);
        mProgressDialog.show();

        SessionUtils.validateSession(this, mProgressDialog, new SessionUtils.Callback() {
            @Override
            public void onSessionValid() {
                if (isFinishing()) return;
                VolleyHelper.getInstance(EditProfileActivity.this).addToRequestQueue(
                        RequestHelper.getInstance(EditProfileActivity.this).BuildUpdateUserRequest(
                                SessionUtils.getAccessToken(EditProfileActivity.this),
                                user,
                                new Response.Listener<User>() {
                                    @Override
                                    public void onResponse(User response) {
                                        if (isFinishing()) return;
                                        mProgressDialog.dismiss();
                                        UserUtils.setUser(EditProfileActivity.this, response);
                                        Toast.makeText(EditProfileActivity.this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (isFinishing()) return;

                                        mProgressDialog.dismiss();

                                        ErrorHelper.handleError(EditProfileActivity.this, error, null);
                                    }
                                }).setTag(EditProfileActivity.this)
                );
            }
        });
    }


    private void checkCameraPermission() {
        // If permission is already granted, capture starts at once; otherwise the answer arrives
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is made only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle(getString(R.string.camera_requested))
                        .setMessage(getString(R.string.dr_permission_camera_rational))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(EditProfileActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_PERMISSION_CAMERA);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
            }
        } else {
            captureImage();
        }
    }

    @Override
    public void onPhoneNumberRetrieved(String number) {

    }

    @Override
    public void onCountrySelected(String countryIso) {
        // The earlier country's formatter is removed, so only the selected country formats.
        mPhoneView.mEditText.removeTextChangedListener(mPhoneWatcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Country-aware formatting is available from Lollipop; earlier versions use the
            // formatter for the default locale.
            mPhoneView.mEditText.addTextChangedListener(mPhoneWatcher = new PhoneNumberFormattingTextWatcher(countryIso));
        }else{
            mPhoneView.mEditText.addTextChangedListener(mPhoneWatcher = new PhoneNumberFormattingTextWatcher());
        }
        // The example number for the country becomes the field hint; getExampleNumber gives null
        // for an unknown region, so the hint then stays unchanged.
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberUtil.getInstance().getExampleNumber(countryIso);
        if(phoneNumber != null && phoneNumber.hasNationalNumber() && !TextUtils.isEmpty(countryIso)) {
            String formattedNumber = PhoneNumberUtil.getInstance().formatInOriginalFormat(phoneNumber, countryIso);

            mPhoneView.mEditText.setHint(formattedNumber);
        }

        if(!TextUtils.isEmpty(mPhoneView.mEditText.getText().toString())) {
            // Setting the text to itself runs the text watcher again, so existing input is
            // reformatted for the new country.
            mPhoneView.mEditText.setText(mPhoneView.mEditText.getText().toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // The capture starts only for a single requested permission that was granted; anything
            // else shows the denial toast.
            if (permissions.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureImage();
            } else {
                Toast.makeText(this, getString(R.string.dr_permission_camera_profile_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VolleyHelper.getInstance(this).getRequestQueue() != null) {
            // Cancels only requests tagged with this activity (the photo upload and the profile
            // save). Their listeners then never fire, so the progress dialog is dismissed here.
            VolleyHelper.getInstance(this).getRequestQueue().cancelAll(this);
            if (mProgressDialog != null) mProgressDialog.dismiss();
        }
    }

}
