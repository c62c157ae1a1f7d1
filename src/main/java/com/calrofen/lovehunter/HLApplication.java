/*
 * Sets up process-wide state at startup and exposes it through static fields: the application
 * context, the default Realm with an empty RLMProfile, Hawk storage, the Caldavio support chat,
 * UTC for HLConst.formatForServer and a BillingManager. AppService is started only when both fine
 * and coarse location permissions are granted.
 */
package com.calrofen.lovehunter;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.calrofen.lovehunter.helpers.HLConst;
import com.calrofen.lovehunter.helpers.HawkStorage;
import com.calrofen.lovehunter.models.Realm.RLMProfile;
import com.calrofen.lovehunter.preferences.BillingManager;
import com.splunk.mint.Mint;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.TimeZone;

import me.caldavio.Caldavio;

import pub.devrel.easypermissions.EasyPermissions;

@SuppressWarnings("ALL")
public class HLApplication extends MultiDexApplication {

  /**
   * Set to a new RLMProfile in setupRealm; TimeUtils reads its hour range, so it stays null until
   * onCreate has run.
   */
  public static RLMProfile currentProfile;

  public static Context appContext;
  public static Realm realm;
  private static HLApplication instance;
  public static BillingManager billingManager;

  public static HLApplication getInstance() {
    return instance;
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Must run here, before onCreate, so that classes in secondary dex files can be loaded.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
    Foreground.init(this);
    instance = this;
    Mint.initAndStartSession(this, "YOUR_MINT_API_KEY");
    if (!"release".contentEquals("buildtest")) {
      setupRealm();
    }

    initCaldavioSupportChat();
    HLConst.formatForServer.setTimeZone(TimeZone.getTimeZone("UTC"));
    if (EasyPermissions.hasPermissions(this, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")) {
      try {
        // startService can throw, for example when background service starts are not allowed; the
        // error is printed and startup continues.
        startService(new Intent(this, AppService.class));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    billingManager = new BillingManager(this);
  }

  private void initCaldavioSupportChat() {
    Caldavio.getInstance().setContext(this);
    Caldavio.getInstance().setApikey(BuildConfig.CALDAVIO_APIKEY);
  }

  private void setupRealm() {
    // deleteRealmIfMigrationNeeded wipes the local database on a schema change instead of
    // migrating it, so stored data can be lost after an update.
    Realm.setDefaultConfiguration(new RealmConfiguration.Builder(this)
        .deleteRealmIfMigrationNeeded()
        .build());
    realm = Realm.getDefaultInstance();
    realm.setAutoRefresh(true);
    currentProfile = new RLMProfile();
    HawkStorage.hawkInit(this);
  }


  public BillingManager getBillingManager() {
    return billingManager;
  }
}
