package com.calrofen.lovehunter;

import android.content.Context;
import android.os.Looper;

import com.calrofen.lovehunter.helpers.HLRealm;
import com.calrofen.lovehunter.helpers.HLSocketManager;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the app's tests share: the stub server and waiting on the paused main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The stub server, started once per test JVM, with its state cleared. */
    public static StubServer freshServer() {
        StubServer server = StubServer.start();
        // Clears what earlier tests left on the server, so each test starts with no users, chats
        // or events from before.
        server.reset();
        return server;
    }

    /**
     * Runs only what is already due on the paused main looper; the looper clock does not move, so
     * delayed tasks stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, because the condition often waits on network and socket
        // threads, not on the looper clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                // The short sleep lets background threads make progress between polls; without it
                // the loop spins on the main looper alone.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers a user on the stub server and signs in as the log-in screen does (session cookie, user id, phone, token, profile in Hawk and Realm); returns the server's profile. */
    public static JsonObject signedInUser(StubServer server, String phone, String name, int gender, String dob) {
        JsonObject profile = server.registerUser(phone, name, gender, dob);
        Context app = RuntimeEnvironment.getApplication();
        AtomicReference<Object> answer = new AtomicReference<>();
        // Success and error both go into the same reference, so the wait ends either way and the
        // type is checked afterwards.
        RetrofitApiManager.authorization(phone, "qwerty").subscribe(answer::set, answer::set);
        waitFor("log-in answer", () -> answer.get() != null);
        if (!(answer.get() instanceof ProfileResponse)) {
            throw new AssertionError("log-in refused", (Throwable) answer.get());
        }
        UsersLocalData.saveUserPhone(app, phone);
        HawkStorage.setToken(phone);
        // The token is read back until it matches, so later calls never run before the stored
        // token is visible.
        waitFor("stored token", () -> phone.equals(HawkStorage.getToken()));
        HLUser user = new ProfileResponseToHLUser().call((ProfileResponse) answer.get());
        HawkStorage.writeToHawk(user);
        // The completion callback is deliberately empty; nothing here waits on it.
        HLRealm.writeToRealmFromBundle(user, b -> {
        });
        return profile;
    }

    /** Moves the default time zone so that the local hour is now the given one; returns the zone it replaced. */
    public static java.util.TimeZone localHour(int hour) {
        java.util.TimeZone before = java.util.TimeZone.getDefault();
        // Example: hour 3 at 20:00 UTC gives -17, moved to +7, so GMT+07:00; hour 23 at 01:00 UTC
        // gives 22, moved to -2, so GMT-02:00.
        int offset = hour - java.time.LocalTime.now(java.time.ZoneOffset.UTC).getHour();
        // Keeps the offset within -12..+14, the span of real zone offsets; the result holds only
        // until the UTC hour turns.
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        // %+03d always prints a sign and two digits, such as +07 or -02. Callers restore the
        // returned zone themselves.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        return before;
    }

    /** Closes and forgets the app's socket and its connection, as a new process starts without them. */
    public static void dropSocket() {
        // Disconnects only when a socket exists.
        if (ReflectionHelpers.getStaticField(HLSocketManager.class, "socket") != null) {
            HLSocketManager.disconnect();
        }
        // Nulls the socket so the next setSocket builds a new one. Clearing socket.io's cached
        // managers stops that socket reusing the closed connection.
        ReflectionHelpers.setStaticField(HLSocketManager.class, "socket", null);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(io.socket.client.IO.class, "managers")).clear();
    }

    /** Taps the drawer section with that title, as the user does. */
    public static void openSection(android.app.Activity activity, int titleRes) {
        android.view.ViewGroup sections = activity.findViewById(R.id.drawer_sections);
        for (int i = 0; i < sections.getChildCount(); i++) {
            android.view.View section = sections.getChildAt(i);
            CharSequence title = ((android.widget.TextView) section.findViewById(R.id.drawer_section_title)).getText();
            // The first section whose title matches is clicked; a missing title fails the test
            // rather than passing silently.
            if (activity.getString(titleRes).contentEquals(title)) {
                section.performClick();
                idle();
                return;
            }
        }
        fail("no drawer section " + activity.getString(titleRes));
    }

    /** A small real PNG in the app's cache directory, as a camera, gallery or crop would leave it. */
    public static File pngFile() {
        // The nano-time in the name keeps repeated calls from overwriting each other's file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-" + System.nanoTime() + ".png");
        try {
            // A new TYPE_INT_RGB image is all black; only the size and the PNG format matter here.
            ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", file);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** The colour of {@link #picture()}, exact in every bitmap config. */
    public static final int PICTURE_COLOR = 0xFFFF00FF;

    /** A one-colour PNG, as a camera or gallery would give it. */
    public static byte[] picture() {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, PICTURE_COLOR);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** Waits until the view shows {@link #picture()} as loaded, not a placeholder; the clock moves on for Picasso's batched delivery. */
    public static void waitForPicture(String what, java.util.function.Supplier<android.view.View> view) {
        waitFor(what, () -> {
            // Each poll moves the looper clock 100 ms, so delivery that Picasso batches and delays
            // does arrive.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            android.graphics.drawable.Drawable shown = ((android.widget.ImageView) view.get()).getDrawable();
            if (!(shown instanceof android.graphics.drawable.BitmapDrawable)) {
                return false;
            }
            android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) shown).getBitmap();
            // The centre pixel must have the picture's colour, so a bitmap placeholder does not
            // count as loaded.
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == PICTURE_COLOR;
        });
    }

    /** Uploads a PNG as the signed-in user's photo through the app's own upload call. */
    public static void uploadPhoto() {
        AtomicReference<Object> answer = new AtomicReference<>();
        RetrofitApiManager.changeUserAvatar(pngFile()).subscribe(answer::set, answer::set);
        waitFor("photo upload", () -> answer.get() != null);
        // Any answer that is not a Throwable counts as success.
        if (answer.get() instanceof Throwable) {
            throw new AssertionError("photo upload refused", (Throwable) answer.get());
        }
    }
}
