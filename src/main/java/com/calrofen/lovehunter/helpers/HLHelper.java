/*
 * Static Android helpers shared by the app's screens: a six-second poll that refreshes the stored
 * user profile and reacts to game states, camera and gallery photo selection behind
 * runtime-permission dialogs, bitmap download and cache-file export, date, time-zone and distance
 * arithmetic, keyboard and dialog shortcuts, and network and location-provider checks. The poll
 * lives in the static timerGame and gameTimerTask pair, so startTimer and stopTimer must
 * alternate. Photo results return through startActivityForResult with request code 1337 for the
 * camera and 1338 for the gallery. takePhoto leaves the target Uri in MainActivity.imageUri,
 * TourActivity.imageUri and HawkStorage for the result handler.
 */
package com.calrofen.lovehunter.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calrofen.lovehunter.BuildConfig;
import com.calrofen.lovehunter.HLApplication;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.activities.GameActivity;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.activities.TourActivity;
import com.calrofen.lovehunter.fragments.mainFragments.BeginGameFragment;
import com.calrofen.lovehunter.fragments.mainFragments.ProfileFragment;
import com.calrofen.lovehunter.models.HLSender;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class HLHelper {

    /**
     * Replaced on every startTimer call, because a Timer that has been cancelled cannot schedule
     * again.
     */
    public static Timer timerGame = new Timer();
    /**
     * Paired with timerGame; a fresh task is built each start because a TimerTask can be scheduled
     * only once.
     */
    private static GameTimerTask gameTimerTask = new GameTimerTask();

    /**
     * Call stopTimer before calling this again: only the references are replaced here, so an
     * earlier Timer that was not cancelled keeps firing its own task.
     */
    public static void startTimer() {
        try {
            timerGame = new Timer();
            gameTimerTask = new GameTimerTask();
            // First run after 6 seconds, then every 6 seconds, on the Timer's background thread.
            timerGame.schedule(gameTimerTask, 6 * 1000, 6 * 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopTimer() {
        try {
            // Cancels the timer and any pending runs; the already cancelled case is harmless, and
            // startTimer builds a new one to resume.
            timerGame.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the main thread, so each run hops to the UI thread through
     * MainActivity.MainActivityContext, which must hold a live AppCompatActivity whenever the
     * timer is running.
     */
    static class GameTimerTask extends TimerTask {

        @Override
        public void run() {
            // Each tick requests the profile from the server; on success the response is mapped to
            // an HLUser, written to Realm, pushed to BeginGameFragment when it is active, and may
            // trigger a state check in MainActivity.
            Log.w("GameTimerTask", "execute");
            ((AppCompatActivity) MainActivity.MainActivityContext).runOnUiThread(() -> RetrofitApiManager.getUserInfo().subscribe(userResponse -> {
                        HLUser userFromResp = new ProfileResponseToHLUser().call(userResponse);
                        // ProfileFragment.executorForStart is handed to the Realm write as is;
                        // this class does not read it.
                        HLRealm.writeToRealmFromBundle(userFromResp, ProfileFragment.executorForStart);

                        // Only an active fragment is updated, so a hidden BeginGameFragment is
                        // never touched by the poll.
                        if (BeginGameFragment.isActive)
                            BeginGameFragment.setValues(HLApplication.getInstance(), userFromResp);

                        // For the statuses spotted, hunting and murdered the state check runs only
                        // while GameActivity is not active, so a running game screen is not
                        // re-triggered every six seconds.
                        if ((userFromResp.getStatus().equals("spotted") || userFromResp.getStatus().equals("hunting") ||
                                userFromResp.getStatus().equals("murdered")) && !GameActivity.isActive)
                            MainActivity.getUserState(true);

                    }
                    , throwableFromResp -> {
                        // Failures are only logged; the timer keeps polling on the next tick.
                        if (throwableFromResp != null && throwableFromResp.getMessage() != null)
                            Log.e("getUserInfo", throwableFromResp.getMessage());
                    }));
        }
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Uri mediaUri = Uri.parse("content://media" + contentUri.toString());
        String[] proj = {MediaStore.Images.Media.DATA};
        // Asks MediaStore only for the DATA column of that row.
        Cursor cursor = context.getContentResolver().query(mediaUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Reads the first row only; the result is the data column of that one match, or null when
        // no row matches.
        String result = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();
        return result;
    }

    /**
     * Writes a 150 by 150 PNG copy of the bitmap to the cache directory and returns that file; on
     * any exception the trace is printed and the File built so far is returned, null only if the
     * failure came before it was constructed.
     */
    public static File getFileFromBitmap(Context context, Bitmap bitmap) {

        File file = null;
        try {
            // The name is "hunter_" plus the hash of a random UUID, so repeated calls normally
            // create separate files.
            String filename = "hunter_"+String.valueOf(UUID.randomUUID().hashCode());
            file = new File(context.getCacheDir(), filename);
            // The returned boolean is ignored; an existing file of the same name is simply
            // overwritten below.
            file.createNewFile();

//Convert bitmap to byte array
            Bitmap b = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Lossless PNG, so the quality argument has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, bos);
            byte[] bitmapdata = bos.toByteArray();

//write the bytes in file
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Copies the love, friendship and flirtation flags into a JSON object; with org.json, putting
     * a null value removes the key, so a flag missing from the map is left out rather than sent as
     * false.
     */
    public static JSONObject getJSONTargetFromHash(HashMap<String, Boolean> target) {
        JSONObject jsonTarget = new JSONObject();
        try {
            jsonTarget.put("love", target.get("love"));
            jsonTarget.put("friendship", target.get("friendship"));
            jsonTarget.put("flirtation", target.get("flirtation"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonTarget;
    }

    public static int getTimeZone() {
        TimeZone tz = Calendar.getInstance().getTimeZone();
        // Raw offset excludes daylight saving, and integer division truncates: UTC+5:30 gives 5,
        // UTC-3:30 gives -3.
        int hours = tz.getRawOffset() / (1000 * 60 * 60);
        Log.w("getTimeZone", String.valueOf(hours));
        return hours;
    }

    /**
     * Returns whole years from a date in HLConst.formatForServer format, or 0 when parsing fails.
     */
    public static int calculateAge(String birthDate) {
        try {
            Calendar dob = Calendar.getInstance();
            Date date = HLConst.formatForServer.parse(birthDate);
            dob.setTime(date);
            Calendar today = Calendar.getInstance();
            int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            // Subtracts one when this year's birthday has not yet come: born on day 200 of 1990,
            // checked on day 150 of 2020, gives 30 - 1 = 29.
            if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
                age--;
            }
            return age;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Converts a local hour into UTC by subtracting the device offset and wrapping once into
     * 0..23; with an offset of +3, hour 2 gives -1 and then 23; with -5, hour 22 gives 27 and then
     * 3.
     */
    public static int calculateTimeOffset(int time) {
        int toReturn = time - getTimeZone();
        // Already in range, so it is left unchanged.
        if (toReturn >= 0 && toReturn <= 23) {

        } else if (toReturn < 0) {
            toReturn = 24 + toReturn;
        } else if (toReturn > 23) {
            toReturn = toReturn - 24;
        }
        return toReturn;
    }

    /**
     * Waits 200 ms before hiding, and reads the focused view only when the delay ends.
     */
    public static void hideKeyboard(Activity context) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(() -> {
            View view = context.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }, 200);
    }

    /**
     * Message-only dialog whose OK button just dismisses it; errors while showing, such as a
     * finished activity, are printed and swallowed.
     */
    public static void showDialog(Context context, String message) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_theme)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.ok), (dialog1, which) -> {
                    });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickPos) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_theme);
            dialog.setTitle(title);
            dialog.setMessage(message);
            // Without a listener the dialog has no button and closes only by back press or
            // touching outside.
            if (onClickPos != null) {
                dialog.setPositiveButton(context.getString(R.string.ok), onClickPos);
            }

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu index 1 is camera, otherwise gallery. When permission is missing it is asked for, after
     * the rationale when one is due. The rationale OK button and the request call back into
     * TourActivity, so the context must be one.
     */
    public static void editPhoto(final Context context, Activity activity) {
        // The context is used for dialogs and permission checks, while activity is used for the
        // rationale test; both should be the same screen.
        AlertDialog.Builder menu = new AlertDialog.Builder(context, R.style.dialog_theme);
        String[] menuItems = new String[]{"Галерея", "Камера"};
        menu.setItems(menuItems, (menuDialog, which) -> {
            if (which == 1) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(context);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.CAMERA)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_theme);
                    dialog.setMessage(context.getResources().getString(R.string.cam_perm_text));
                    dialog.setTitle(context.getResources().getString(R.string.perm_access));
                    dialog.setPositiveButton(context.getString(R.string.ok),
                            (dialog1, which1) -> ((TourActivity) context).checkPerCam()
                    );
                    dialog.show();
                } else {
                    ((TourActivity) context).checkPerCam();
                }
            } else {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // The picked image comes back to that activity's onActivityResult with request
                    // code 1338, which keeps it apart from the camera's 1337.
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    ((Activity) context).startActivityForResult(photoPickerIntent, 1338);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_theme);
                    dialog.setMessage(context.getResources().getString(R.string.stor_perm_text));
                    dialog.setTitle(context.getResources().getString(R.string.perm_access));
                    dialog.setPositiveButton(context.getString(R.string.ok),
                            (dialog1, which1) -> ((TourActivity) context).checkPerStore()
                    );
                    dialog.show();
                } else {
                    ((TourActivity) context).checkPerStore();
                }
            }
        });
        menu.show();
    }

    /**
     * Same menu as editPhoto, but the rationale callbacks and requests go to MainActivity, so the
     * context must be one.
     */
    public static void editPhotoM(final Context context, Activity activity) {
        // The permission checks and request code 1338 match editPhoto; only the activity class the
        // permission request is routed to differs.
        AlertDialog.Builder menu = new AlertDialog.Builder(context, R.style.dialog_theme);
        String[] menuItems = new String[]{"Галерея", "Камера"};
        menu.setItems(menuItems, (menuDialog, which) -> {
            if (which == 1) {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(context);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.CAMERA)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_theme);
                    dialog.setMessage(context.getResources().getString(R.string.cam_perm_text));
                    dialog.setTitle(context.getResources().getString(R.string.perm_access));
                    dialog.setPositiveButton(context.getString(R.string.ok),
                            (dialog1, which1) -> ((MainActivity) context).checkPerCam()
                    );
                    dialog.show();
                } else {
                    ((MainActivity) context).checkPerCam();
                }
            } else {
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    ((Activity) context).startActivityForResult(photoPickerIntent, 1338);
                } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.dialog_theme);
                    dialog.setMessage(context.getResources().getString(R.string.stor_perm_text));
                    dialog.setTitle(context.getResources().getString(R.string.perm_access));
                    dialog.setPositiveButton(context.getString(R.string.ok),
                            (dialog1, which1) -> ((MainActivity) context).checkPerStore()
                    );
                    dialog.show();
                } else {
                    ((MainActivity) context).checkPerStore();
                }
            }
        });
        menu.show();
    }

    /**
     * The context must be an AppCompatActivity, because the capture is started through
     * startActivityForResult on it with request code 1337.
     */
    public static void takePhoto(Context context) {
        // Clears any Uri left from an earlier capture, so a failure before the assignment below
        // leaves both fields null.
        if (MainActivity.imageUri != null) {
            MainActivity.imageUri = null;
        }
        if (TourActivity.imageUri != null) {
            TourActivity.imageUri = null;
        }
        // Title is "hl_", manufacturer, product and a yyyyMMdd-HHmmss timestamp, with spaces
        // turned into underscores.
        String photoTitle = ("hl_" + Build.MANUFACTURER + "_" + Build.PRODUCT + "_" +
                new SimpleDateFormat("yyyyMMdd'-'HHmmss", Locale.getDefault()).format(new Date()))
                .replaceAll(" ", "_");
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.TITLE, photoTitle);
        // Inserting a MediaStore row first yields the Uri that the camera app fills with the
        // full-size image.
        Uri photoUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write to photoUri instead of returning only a thumbnail in
        // the result intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        String uriString = photoUri.getPath();
        try {
            // Both activities receive the same Uri, so whichever one handles the result can read
            // it.
            MainActivity.imageUri = photoUri;
            TourActivity.imageUri = photoUri;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path-only form is saved as well; getRealPathFromURI rebuilds a content Uri from
        // exactly this form.
        HawkStorage.setImageUri(uriString);
        ((AppCompatActivity) context).startActivityForResult(takePictureIntent, 1337);
        Log.w("photoUri", "path " + uriString);
    }

    /**
     * Readers of this bundle must use the same keys: name, age, _id and chatId.
     */
    public static Bundle getBundleUser(HLSender user) {
        Bundle userBundle = new Bundle();
        userBundle.putString("name", user.getName());
        userBundle.putString("age", user.getAge());
        userBundle.putString("_id", user.get_id());
        userBundle.putString("chatId", user.getChatId());
        return userBundle;
    }

    /**
     * Blocks on network I/O, so it must run off the main thread; returns null on any IOException,
     * and decodeStream also gives null when the bytes are not an image.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static double calculateDistance(double lat1, double lon1, double lat2, double lon2) {

        // In kilometres, so the result is in kilometres too.
        final int R = 6371; // Radius of the earth

        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        // Haversine central angle; for two points one degree of latitude apart on the same
        // meridian, c is about 0.01745 and the result about 111.2 km.
        double c = 2 * Math.asin(Math.sqrt(a));

        return R * c;
    }

    /**
     * Offers to open the system location settings; Cancel only dismisses.
     */
    public static void showDialogGPS(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.attention));
        builder.setMessage(context.getString(R.string.error_gps));
        builder.setPositiveButton(R.string.settings,
                (dialog, which) -> context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        builder.show();
    }

    public static void checkGeo(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // Each provider is checked in its own try, so a failure on one still lets the other be
        // read.
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The dialog appears only when both providers are off; either one alone counts as enabled.
        if (!gps_enabled && !network_enabled) {
            showDialogGPS(context);
        }
    }

    /**
     * Hides immediately, unlike hideKeyboard; nothing happens when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isConnected() {
        String address = BuildConfig.PING_URL;
        try {
            // Reachability is tested with one request to the configured host, which blocks until
            // it answers, so this must not run on the main thread.
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(5000);
            // Only status 200 counts as connected; any other code or any exception, including a
            // timeout, gives false.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picks the Russian word for years that follows an age number; it returns only the word, not
     * the number.
     */
    public static String getRussianAgeString(int age) {
        String suffix;
        int lastDigit = age % 10;
        int lastTwoDigits = age % 100;
        // Numbers ending in 11 to 14 always take the third form: 21 gives "год", 23 gives "года",
        // but 11, 12 and 14 give "лет".
        boolean outsideElevenToFourteen = (lastTwoDigits < 11) || (lastTwoDigits > 14);
        if ((lastDigit == 1) && outsideElevenToFourteen) {
            suffix = "год";
        } else {
            if (((lastDigit == 2) || (lastDigit == 3) || (lastDigit == 4)) && outsideElevenToFourteen) {
                suffix = "года";
            } else if (lastDigit < 0) {
                suffix = "";
            } else {
                suffix = "лет";
            }
        }
        return suffix;
    }

}
