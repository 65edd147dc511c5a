/*
 * Sets up app-wide services when the process starts, in a fixed order: crash detection first, then
 * the settings cache, then the friend cache, then MAP. Debug builds also turn on StrictMode. The
 * StrictMode setup comes last, so the earlier setup steps are not checked by it.
 */
package com.amazon.socialplatform;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.amazon.dcp.metrics.CrashDetectionHelper;
import com.amazon.dcp.settings.SettingsCache;
import com.amazon.identity.auth.device.api.MAPInit;

public class ManageSocialApplication extends Application {
  private static final String TAG = ManageSocialApplication.class.getName();

  @Override
  public void onCreate() {
    super.onCreate();
    
    final Context applicationContext = getApplicationContext();
    final String packageName = applicationContext.getPackageName();
    
    // Initialize crash detection as early as possible.
    CrashDetectionHelper.setUpCrashDetection(this);
    Log.d(TAG, "Crash detector initialized for package name " + packageName);
   
    Log.d(TAG, "Initializing Settings cache");
    SettingsCache.setContext(applicationContext);
    
    // Populate the FriendManager in the main app thread. We need to instantiate at
    // this point to enable the registration of the contact monitor.
    Log.d(TAG, "Initialize FriendManager");
    // Building the singleton starts the contacts query and registers the raw-contacts observer.
    // The query-in-progress flag is still set during onCreate, so this call just stores the null
    // listener and skips.
    FriendManager.getInstance(getApplicationContext()).populateFbFriends(null);
    
    // Initialize MAP
    Log.d(TAG, "Initialize MAP");
    MAPInit.getInstance(this).initialize();
    
    final boolean isDebugBuild = getResources().getBoolean(R.bool.is_debug);
    Log.i(TAG, "Debug build: " + isDebugBuild);
    
    if (isDebugBuild) {
      Log.d(TAG, "Enabling Strictmode checks");
      
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
          .detectDiskReads()
          .detectDiskWrites()
          .detectNetwork()
          .penaltyLog()
          .build());
      
      // penaltyDeath kills the process on any leaked SQLite cursor or database, such as an
      // unclosed query cursor.
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
          .detectLeakedSqlLiteObjects()
          .penaltyLog()
          .penaltyDeath()
          .build());
    }
  }
}
