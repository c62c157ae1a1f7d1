package com.calrofen.lovehunter;

import android.content.Context;
import android.os.Looper;

import com.calrofen.lovehunter.helpers.HLRealm;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.models.HLUser;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.mappers.ProfileResponseToHLUser;
import com.calrofen.lovehunter.network.retrofit.model.responses.ProfileResponse;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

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
        server.reset();
        return server;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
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
        RetrofitApiManager.authorization(phone, "qwerty").subscribe(answer::set, answer::set);
        waitFor("log-in answer", () -> answer.get() != null);
        if (!(answer.get() instanceof ProfileResponse)) {
            throw new AssertionError("log-in refused", (Throwable) answer.get());
        }
        UsersLocalData.saveUserPhone(app, phone);
        HawkStorage.setToken(phone);
        waitFor("stored token", () -> phone.equals(HawkStorage.getToken()));
        // The running AppService (started once location is granted) is the context the profile write needs.
        AppService.context = app;
        HLUser user = new ProfileResponseToHLUser().call((ProfileResponse) answer.get());
        HawkStorage.writeToHawk(user);
        HLRealm.writeToRealmFromBundle(user, b -> {
        });
        return profile;
    }
}
