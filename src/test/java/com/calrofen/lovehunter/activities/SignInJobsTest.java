package com.calrofen.lovehunter.activities;

import android.content.Intent;

import com.calrofen.lovehunter.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void startWithStoredTokenGoesStraightToMain() {
        StubServer server = TestSupport.freshServer();
        TestSupport.signedInUser(server, "+79990000001", "Anna", 1, "1995-05-05T00:00:00.000Z");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Intent next = shadowOf(auth).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(auth.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.waitFor("drawer name", () -> MainActivity.drawerName != null);
    }
}
