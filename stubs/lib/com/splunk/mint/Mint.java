// Stand-in for Splunk Mint crash reporting: starting a session only logs it; nothing is reported.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public class Mint {

    public static void initAndStartSession(Context context, String apiKey) {
        // The apiKey is ignored.
        Log.i("Mint", "session started for " + context.getPackageName());
    }
}
