/*
 * Robolectric tests of the app's screenless work, run against a fresh stub server with one
 * signed-in user. They cover the boot receiver, the daily alarms that start and stop the hunt,
 * AppService signing its socket in and following hunt broadcasts, position uploads, the wake-up
 * alarm and its Wi-Fi lock, restoring a spotted prey, and the accessibility service that starts
 * AppService. Each test drives the app with broadcasts, alarm PendingIntents, simulated fixes or
 * server-side socket events. It then waits for the server's user record or the local preferences
 * to change. tearDown destroys any service still held and sets the default time zone back to the
 * one setUp got from TestSupport.localHour.
 */
package com.calrofen.lovehunter;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.calrofen.lovehunter.activities.MainActivity;
import com.calrofen.lovehunter.helpers.HLSearchDisabler;
import com.calrofen.lovehunter.helpers.HLSearchEnabler;
import com.calrofen.lovehunter.network.retrofit.RetrofitApiManager;
import com.calrofen.lovehunter.network.retrofit.cookies.PersistentCookieStore;
import com.calrofen.lovehunter.preferences.UsersLocalData;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static com.calrofen.lovehunter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** What runs without a screen: the daily hunt alarms, AppService, and the accessibility keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Coordinates of the simulated fixes; at() compares them against the server's stored pair in
     * longitude, latitude order.
     */
    private static final double LAT = 55.75, LNG = 37.6;
    /**
     * Elapsed-realtime clock of the simulated fixes. moveTo advances it by the given minutes so
     * each fix reports a later elapsed time than the one before.
     */
    private static long fixTime;
    private StubServer server;
    private Application app;
    private String me;
    private TimeZone zone;
    private ServiceController<AppService> service;

    @Before
    public void setUp() {
        // TestSupport.localHour(12) puts the test at noon local time, and the zone it returns is
        // what tearDown sets back.
        zone = TestSupport.localHour(12);
        server = TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        // The static flag is cleared so each test starts with MainActivity counted as not active.
        MainActivity.isActive = false;
        TestSupport.dropSocket();
        me = TestSupport.signedInUser(server, "+79990003001", "Anna", 1, "1995-05-05T00:00:00.000Z").get("_id").getAsString();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        TimeZone.setDefault(zone);
    }

    private void startService() {
        // create() runs only onCreate. The wait returns once the server sees the user online, so
        // the service's socket is signed in before a test sends any events.
        service = Robolectric.buildService(AppService.class).create();
        waitFor("socket signed in", () -> server.online(me));
    }

    private void assertServiceStarted() {
        // Drains Robolectric's queue of started-service intents until one targets AppService. Each
        // getNextStartedService call removes an entry, so a later call sees only starts made after
        // it.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(AppService.class.getName())) {
                return;
            }
        }
        throw new AssertionError("AppService was not started");
    }

    private String status() {
        return server.user(me).get("status").getAsString();
    }

    /** The alarm whose broadcast goes to that receiver class, or has that action. */
    private ScheduledAlarm alarm(String target) {
        // Scans every alarm AlarmManager holds for the first whose saved intent names that class
        // as its component or, when it has no component, carries that action. Returns null when
        // none matches.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if (target.equals(fired.getComponent() != null ? fired.getComponent().getClassName() : fired.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * The trigger time is read in the default time zone, so a result of 8 means 08:00 local.
     */
    private static int hour(ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        return at.get(Calendar.HOUR_OF_DAY);
    }

    private String notification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shadowOf(manager).getNotification(id)).getContentTitle().toString();
    }

    @Test
    public void bootArmsTheDailyAlarmsThatStartAndStopTheHunt() throws Exception {
        // Location permissions are granted before the service starts, and server.upload stores a
        // few bytes as the user's photo.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        server.upload(me, "user/photo", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        startService();
        // After the boot broadcast and an idle, AppService must have been started, with the
        // enabler alarm at hour 8 and the disabler at hour 20.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestSupport.idle();
        assertServiceStarted();
        assertEquals(8, hour(alarm(HLSearchEnabler.class.getName())));
        assertEquals(20, hour(alarm(HLSearchDisabler.class.getName())));

        // Fires the enabler's PendingIntent at once instead of waiting for its time. The server
        // status must turn to scanning, and notification 56 must show the hunt_started title.
        alarm(HLSearchEnabler.class.getName()).operation.send();
        waitFor("hunt started", () -> "scanning".equals(status()));
        assertEquals(app.getString(R.string.hunt_started), notification(56));
        // chat messages still reach the app through the same socket
        String other = server.registerUser("+79990003002", "Boris", 0, "1990-01-01T00:00:00.000Z").get("_id").getAsString();
        // receiverId is the signed-in user, so the server routes the event to that user's socket;
        // the wait passes once UsersLocalData records an unread message.
        JsonObject message = new JsonObject();
        message.addProperty("receiverId", me);
        message.addProperty("messageBody", "hi");
        server.socketEvent(other, "message:send", message);
        waitFor("unread mark", () -> UsersLocalData.getHasUnreadMes(app));

        // With the clock at 21:00, firing the disabler must set the status to sleeping and post
        // notification 57. The enabler must stay scheduled for hour 8.
        TestSupport.localHour(21);
        alarm(HLSearchDisabler.class.getName()).operation.send();
        waitFor("hunt over", () -> "sleeping".equals(status()));
        assertEquals(app.getString(R.string.hunt_over), notification(57));
        assertEquals(8, hour(alarm(HLSearchEnabler.class.getName())));
    }

    @Test
    public void serviceSignsInWithTheStoredPhoneResumesTheHuntAndSendsItsPosition() throws Exception {
        // The hunt is started on the server first, so the wait needs two hunt:started events: one
        // answering this start and one after the service resumes the hunt.
        server.socketEvent(me, "hunt:start", null);
        // a new process: the session and the user id are gone, the stored phone is left
        new PersistentCookieStore(app).removeAll();
        // Clears the static apiManager singleton through reflection so the old client is not
        // reused.
        ReflectionHelpers.setStaticField(RetrofitApiManager.class, "apiManager", null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startService();
        waitFor("hunt resumed", () -> server.eventsFor(me).stream().filter(e -> "hunt:started".equals(e[0])).count() == 2);

        // The sleep_hunt broadcast carries the position as extras. Both the server status and the
        // hunt_state preference must end up as sleeping.
        Intent sleep = new Intent("sleep_hunt");
        sleep.putExtra("latitude", LAT);
        sleep.putExtra("longitude", LNG);
        app.sendBroadcast(sleep);
        waitFor("asleep", () -> "sleeping".equals(status()));
        assertEquals("sleeping", app.getSharedPreferences("users_local_data", Context.MODE_PRIVATE).getString("hunt_state", ""));

        // The first fix lands ten minutes on in elapsed time and must reach the server's location
        // record.
        moveTo(LAT, LNG, 10);
        waitFor("position uploaded", () -> at(LAT, LNG));
        // the wake-up alarm asks for one fresh fix, sooner than the regular updates come
        alarm("TIMER_WAKEUP").operation.send();
        TestSupport.idle();
        // The latitude moves by 0.01 so the server record matches only once this new fix has been
        // uploaded.
        moveTo(LAT + 0.01, LNG, 1);
        waitFor("woken position uploaded", () -> at(LAT + 0.01, LNG));
    }

    /**
     * Builds a GPS fix stamped with the current wall time and minutesLater on in elapsed time,
     * hands it to the shadow LocationManager, and idles so the listeners run.
     */
    private void moveTo(double lat, double lng, int minutesLater) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        fixTime += TimeUnit.MINUTES.toNanos(minutesLater);
        location.setElapsedRealtimeNanos(fixTime);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestSupport.idle();
    }

    private boolean at(double lat, double lng) {
        JsonArray location = server.user(me).getAsJsonArray("location");
        // The server keeps location as an array with longitude at index 0 and latitude at index 1;
        // a missing array counts as not there.
        return location != null && location.get(0).getAsDouble() == lng && location.get(1).getAsDouble() == lat;
    }

    @Test
    public void aHuntStartedAfterADisconnectSignsTheSocketInAgain() {
        startService();
        // The disconnect broadcast must close the socket, and a later start_hunt must sign it in
        // again before the server can mark the user scanning.
        app.sendBroadcast(new Intent("disconnect"));
        waitFor("socket closed", () -> !server.online(me));
        app.sendBroadcast(new Intent("start_hunt"));
        waitFor("hunt started", () -> "scanning".equals(status()));
    }

    @Test
    public void serviceWithoutLocationStopsCleanly() {
        startService();
        // No location permission is granted here. The service is destroyed by hand and must leave
        // no TIMER_WAKEUP alarm, and the field is nulled so tearDown does not destroy it again.
        service.destroy();
        service = null;
        assertNull(alarm("TIMER_WAKEUP"));
    }

    @Test
    public void serviceRunsInTheForegroundWithItsNotification() {
        startService();
        // The service must have called startForeground with a notification titled gps_title.
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.gps_title), shadowOf(shown).getContentTitle().toString());
    }

    @Test
    public void wakeUpsWithTheScreenOffHoldNoWifiLockOnceThePositionIsSent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startService();
        // With the screen off, the first wake-up's lock is kept, and a second wake-up may replace
        // the field. After the fix is uploaded, both the kept lock and the current one must be
        // released.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        alarm("TIMER_WAKEUP").operation.send();
        TestSupport.idle();
        WifiManager.WifiLock first = ReflectionHelpers.getField(service.get(), "wifiLock");
        alarm("TIMER_WAKEUP").operation.send();
        TestSupport.idle();
        moveTo(LAT, LNG, 10);
        waitFor("position uploaded", () -> at(LAT, LNG));
        waitFor("wifi locks released", () -> !first.isHeld() && !((WifiManager.WifiLock) ReflectionHelpers.getField(service.get(), "wifiLock")).isHeld());
    }

    @Test
    public void serviceRestartedWhileSpottedRestoresThePrey() {
        // Both users start a hunt and scan at the same point until the server marks the user
        // spotted. Only then does the service start, and it must store the other user's id as
        // prey_id.
        String prey = server.registerUser("+79990003003", "Vera", 0, "1992-02-02T00:00:00.000Z").get("_id").getAsString();
        server.upload(prey, "user/photo", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        server.upload(prey, "user/photoorigin", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        JsonObject at = new JsonObject();
        at.addProperty("lat", LAT);
        at.addProperty("lng", LNG);
        for (String user : new String[]{me, prey}) {
            server.socketEvent(user, "hunt:start", null);
            server.socketEvent(user, "hunt:scan", at);
        }
        waitFor("spotted", () -> "spotted".equals(status()));
        startService();
        waitFor("prey restored", () -> prey.equals(app.getSharedPreferences("users_local_data", Context.MODE_PRIVATE).getString("prey_id", "")));
    }

    @Test
    public void accessibilityKeepAliveStartsTheService() {
        // AppService.context is static. It is cleared for onServiceConnected and put back in
        // finally, even when that call throws.
        Context running = AppService.context;
        AppService.context = null;
        MyAccessibilityService keepAlive = Robolectric.buildService(MyAccessibilityService.class).create().get();
        try {
            keepAlive.onServiceConnected();
        } finally {
            AppService.context = running;
        }
        assertServiceStarted();
    }
}
