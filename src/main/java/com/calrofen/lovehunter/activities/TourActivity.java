/*
 * Copies the registered user from AuthActivity's statics into its own statics on first creation,
 * and the tour pages read them from there. All permission helpers share one request code, so the
 * result handler tells the cases apart by the number of results and by the first permission's
 * name. A camera or gallery photo passes through onActivityResult to a square UCrop; the cropped
 * file is uploaded and also shown in TourProfileHunterFragment.photo.
 */
package com.calrofen.lovehunter.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.fragments.tourFragments.TourMainFragment;
import com.calrofen.lovehunter.fragments.tourFragments.TourProfileHunterFragment;
import com.calrofen.lovehunter.helpers.HLHelper;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.model.requests.ProfileRequest;
import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The tour after registration: hunter page, sacrifice and targets in TourMainFragment. The pages
 * read and write the static state below, taken from the registered user.
 */
public class TourActivity extends AppCompatActivity {

    /**
     * Statics shared with the tour fragments; they live as long as the process, not the activity.
     */
    public static HLUser profile;
    public static boolean targetLove, targetFriendship, targetFlirtation;
    /**
     * Read by doCheck; nothing in this class sets it.
     */
    public static boolean isActiveGame = false;
    public static String name;
    public static int age;
    public static int sex;
    /**
     * The camera request 1337 crops from this uri, so it must hold the camera's output location
     * before that request returns.
     */
    public static Uri imageUri;

    /**
     * Every request here uses this code, as in MainActivity.
     */
    private static final int PERMISSIONS_REQUEST = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);
        if (savedInstanceState == null) {
            // On recreation nothing here is reassigned, and the pages see whatever the statics
            // already hold.
            profile = AuthActivity.profile;
            name = profile.getName();
            age = AuthActivity.age;
            sex = profile.getSex();
            // Boolean.TRUE.equals turns a missing or null entry into false, but getTarget itself
            // must not return null or this throws.
            targetLove = Boolean.TRUE.equals(profile.getTarget().get("love"));
            targetFriendship = Boolean.TRUE.equals(profile.getTarget().get("friendship"));
            targetFlirtation = Boolean.TRUE.equals(profile.getTarget().get("flirtation"));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tour_container, new TourMainFragment())
                    .commit();
            // The last page goes on to the game only with this permission held.
            checkPerLocation();
        }
    }

    /**
     * Once the game has begun, the tour only shows the choices made.
     */
    public static boolean doCheck(Context context) {
        // Returns false with a toast once the game is on, and true otherwise.
        if (isActiveGame) {
            Toast.makeText(context, context.getString(R.string.game_was_begining), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Marks the tour as viewed on the server, then refreshes the stored profile from it.
     */
    public static void updateUser(Context context) {
        ProfileRequest request = new ProfileRequest();
        request.setViewedTour(true);
        // Only a successful edit triggers the refresh; a failure is just printed.
        RetrofitApiManager.editProfile(request)
                .subscribe(profileResponse -> MainActivity.updateUserInfo(),
                        Throwable::printStackTrace);
    }

    /**
     * Requests both permissions only when both are missing, as MainActivity.checkPerAndTakePict.
     */
    public void checkPer() {
        String permission1 = Manifest.permission.READ_EXTERNAL_STORAGE;
        String permission2 = Manifest.permission.CAMERA;
        // The request is made only when both permissions are missing; with one of them granted,
        // editPhoto runs at once.
        if (ContextCompat.checkSelfPermission(this, permission1) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permission2) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission1, permission2}, PERMISSIONS_REQUEST);
        } else {
            HLHelper.editPhoto(this, this);
        }
    }

    public void checkPerLocation() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Nothing happens when the permission is already held; the answer to a request goes to
            // onRequestPermissionsResult under the shared code.
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST);
        }
    }

    public void checkPerCam() {
        String permission = Manifest.permission.CAMERA;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST);
        } else {
            HLHelper.takePhoto(this);
        }
    }

    public void checkPerStore() {
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSIONS_REQUEST);
        } else {
            // Gallery pick uses request code 1338, which onActivityResult sends to the crop.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1338);
        }
    }

    /**
     * Two results come from checkPer; one from checkPerCam or checkPerStore. A granted location
     * starts AppService, as HLApplication does at launch; the last page goes on when its button
     * is pressed again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Any two-result answer is taken as the checkPer pair and opens editPhoto, whatever was
        // granted. A single result acts only when granted, chosen by its permission's name, and a
        // denial does nothing.
        if (grantResults.length == 2) {
            HLHelper.editPhoto(this, this);
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1338);
            } else if (permissions[0].equals(Manifest.permission.CAMERA)) {
                HLHelper.takePhoto(this);
            } else if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Starts AppService now that location is granted.
                startService(new Intent(this, AppService.class));
            }
        }
    }

    /**
     * Camera (1337) and gallery (1338) pictures are cropped square; the crop is uploaded as the
     * original and the main photo and shown on the hunter page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera, gallery or crop ends here with nothing changed.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1337:
                // The camera writes to imageUri rather than returning data, so the crop starts
                // from the stored uri.
                crop(imageUri);
                break;
            case 1338:
                // The gallery returns the picked image's uri in the result intent.
                crop(data.getData());
                break;
            case UCrop.REQUEST_CROP:
                try {
                    // A failure reading the crop or loading it into the view ends in the error
                    // dialog below.
                    Uri resultUri = UCrop.getOutput(data);
                    changePhoto(resultUri);
                    Picasso.with(this).load(resultUri).fit().centerCrop().placeholder(R.drawable.placeholder)
                            .into(TourProfileHunterFragment.photo);
                } catch (Exception ex) {
                    HLHelper.showDialog(this, getString(R.string.error));
                    ex.printStackTrace();
                }
                break;
        }
    }

    private void crop(Uri source) {
        // The name joins the device manufacturer, product and the current time to the second, with
        // spaces replaced by underscores. Two crops within the same second share one cache file.
        String photoName = ("hl_" + Build.MANUFACTURER + "_" + Build.PRODUCT + "_"
                + new SimpleDateFormat("yyyyMMdd'-'HHmmss", Locale.getDefault()).format(new Date()))
                .replaceAll(" ", "_");
        Uri destinationUri = Uri.fromFile(new File(getCacheDir(), photoName + ".jpeg"));
        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        // JPEG at quality 90 for the cropped file.
        options.setCompressionQuality(90);
        options.setToolbarColor(ContextCompat.getColor(this, R.color.main_color));
        options.setStatusBarColor(ContextCompat.getColor(this, R.color.main_color));
        options.setActiveWidgetColor(ContextCompat.getColor(this, R.color.colorAccent));
        // A fixed 1:1 aspect ratio gives a square crop; the result returns as UCrop.REQUEST_CROP.
        UCrop.of(source, destinationUri).withAspectRatio(1, 1).withOptions(options).start(this);
    }

    private void changePhoto(Uri resultUri) {
        try {
            // The whole cropped image is decoded into memory; running out of memory is caught
            // below and shown as a toast.
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
            // Each upload gets its own file made from the same bitmap. Results are ignored and
            // errors only printed, so the photo shown on the page does not depend on either upload
            // succeeding.
            RetrofitApiManager.changeUserOriginalAvatar(HLHelper.getFileFromBitmap(this, bitmap))
                    .subscribe(response -> {
                    }, Throwable::printStackTrace);
            RetrofitApiManager.changeUserAvatar(HLHelper.getFileFromBitmap(this, bitmap))
                    .subscribe(response -> {
                    }, Throwable::printStackTrace);
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.out_of_memory_error), Toast.LENGTH_SHORT).show();
        }
    }
}
