/*
 * Drives the Play section of MainActivity against a StubServer while AppService runs, so start and
 * stop travel over the service's socket. Each outcome is read back from the server user's status
 * (scanning or sleeping) and from the panels on screen. Before any screen opens, each test sets
 * the local hour to 12, grants location and waits until the socket has signed the user in. The
 * zone that localHour returned is set back as the default afterwards. Refusal cases cover a
 * missing photo, no target chosen and an hour outside the hunting hours. Tests also check that the
 * daily alarms for HLSearchEnabler and HLSearchDisabler are scheduled.
 */
package com.calrofen.lovehunter.fragments.mainFragments;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.calrofen.lovehunter.AppService;
import com.calrofen.lovehunter.R;
import com.calrofen.lovehunter.TestSupport;
import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.helpers.HLSearchDisabler;
import com.calrofen.lovehunter.helpers.HLSearchEnabler;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The play screen: its panels follow the profile; start and stop go to the server through AppService's socket. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    /**
     * Photo body uploaded whenever a test needs the user to have a photo.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private StubServer server;
    private Application app;
    private String me;
    private TimeZone zone;
    private ServiceController<AppService> service;
    private MainActivity main;

    @Before
    public void setUp() {
        // localHour returns the zone that tearDown sets back as the default; later calls in a test
        // discard their result, so this one is what gets restored.
        zone = TestSupport.localHour(12);
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        // dropSocket runs before the service is created, so the socket the service opens is the
        // one that signs in below.
        TestSupport.dropSocket();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        me = TestSupport.signedInUser(server, "+79990002001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
        service = Robolectric.buildService(AppService.class).create();
        // Tests begin only once the server sees this user online through the socket, since start
        // and stop go through it.
        waitFor("socket signed in", () -> server.online(me));
    }

    @After
    public void tearDown() {
        // Destroys the service created in setUp and restores the saved default zone.
        service.destroy();
        TimeZone.setDefault(zone);
    }

    private void openPlay() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.openSection(main, R.string.play);
    }

    /**
     * The hunt panel counts as shown only when the progress view is visible and the action view is
     * gone.
     */
    private boolean huntPanelShown() {
        return main.findViewById(R.id.main_game_view_progress).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.main_game_action).getVisibility() == View.GONE;
    }

    private String status() {
        return server.user(me).get("status").getAsString();
    }

    private void tapStart() {
        main.findViewById(R.id.button_start_hunt).performClick();
        TestSupport.idle();
    }

    @Test
    public void startAndStopTheHunt() {
        server.upload(me, "user/photo", PNG);
        openPlay();
        tapStart();
        waitFor("hunt started", () -> "scanning".equals(status()) && huntPanelShown());

        // the screen opened again shows the hunt from the profile's status
        TestSupport.openSection(main, R.string.my_profile);
        TestSupport.openSection(main, R.string.play);
        waitFor("hunt panel from the profile", this::huntPanelShown);

        View stop = main.findViewById(R.id.main_game_stop);
        // Waits until the stop button accepts clicks before pressing it.
        waitFor("stop unlocked", stop::isClickable);
        stop.performClick();
        waitFor("hunt stopped", () -> "sleeping".equals(status()) && !huntPanelShown());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // After stopping, alarms for both the enabler and the disabler receivers are scheduled.
        assertTrue(armed(alarms, HLSearchEnabler.class) && armed(alarms, HLSearchDisabler.class));
    }

    /**
     * True when any scheduled alarm's saved intent targets the receiver class; intents with no
     * component are skipped.
     */
    private static boolean armed(ShadowAlarmManager alarms, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (fired.getComponent() != null && receiver.getName().equals(fired.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startIsRefusedWithoutPhotoTargetOrHuntingHours() {
        // the screen opens before the profile's answer can lock the sections of a user without a photo
        synchronized (server) {
            openPlay();
        }
        tapStart();
        waitFor("photo request", () -> ShadowDialog.getLatestDialog() != null);
        // A user without a photo is refused with the photo request dialog.
        assertEquals(main.getString(R.string.photo_request), dialogMessage());

        server.upload(me, "user/photo", PNG);
        BeginGameFragment.setTimerForHunt(main);
        JsonObject noTarget = new JsonObject();
        JsonObject target = new JsonObject();
        // All three targets are set to false, so the server holds a profile with no target.
        for (String kind : new String[]{"love", "friendship", "flirtation"}) {
            target.addProperty(kind, false);
        }
        noTarget.add("target", target);
        server.call(me, "PUT", "user", noTarget);
        tapStart();
        waitFor("target toast", () -> main.getString(R.string.check_some_target_to_hunt).equals(ShadowToast.getTextOfLatestToast()));

        // target is nested inside noTarget, so switching love on here changes the body that is
        // sent again.
        target.addProperty("love", true);
        server.call(me, "PUT", "user", noTarget);
        // Hour 21 lies outside the 8 to 20 hours that a new profile shows in ProfileJobsTest, so
        // the start is refused for the hour.
        TestSupport.localHour(21);
        tapStart();
        waitFor("hours toast", () -> main.getString(R.string.not_hunting_time).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("sleeping", status());
        assertTrue(!huntPanelShown());
        // no hunt began, so the daily alarms that start it stay armed
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertTrue(armed(alarms, HLSearchEnabler.class) && armed(alarms, HLSearchDisabler.class));
    }

    @Test
    public void huntStartsAtNightInHuntingHoursThatCrossMidnight() {
        server.upload(me, "user/photo", PNG);
        JsonObject hours = new JsonObject();
        // Hours run from 22 to 6, across midnight; at hour 23 the start must succeed even though
        // the end is below the start.
        hours.addProperty("timeStart", 22);
        hours.addProperty("timeEnd", 6);
        server.call(me, "PUT", "user", hours);
        TestSupport.localHour(23);
        openPlay();
        tapStart();
        waitFor("hunt started", () -> "scanning".equals(status()) && huntPanelShown());
    }

    /**
     * Message text of the newest dialog.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void letKnowOpensTheBoardAndVoiceMeetingsAreRefused() {
        server.upload(me, "user/photo", PNG);
        openPlay();
        // Voice meetings answer with a not-paid dialog, while let know replaces the main container
        // with AnnouncementFragment.
        main.findViewById(R.id.button_voice_meetings).performClick();
        assertEquals(main.getString(R.string.not_payed_voice_meetings), dialogMessage());
        main.findViewById(R.id.button_let_know).performClick();
        TestSupport.idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertTrue(shown instanceof AnnouncementFragment);
    }
}
