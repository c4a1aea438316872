/*
 * Counts app launches in the private "apprater" preferences and, once seven launches are counted
 * and three days have passed since the first, shows a rate dialog on that launch and every later
 * one. The stored count and first-launch time are the only state, so app_launched must run once
 * per launch. The never_ask flag, set by the rate-now or no-thanks button, stops both the counting
 * and the dialog.
 */
package com.calrodex.mobil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;

/**
 * Asks the user to rate the app once it has been launched often enough, over enough days.
 */
public class AppRater {

    private static final int LAUNCHES_UNTIL_PROMPT = 7;
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String NEVER_ASK = "never_ask";

    public static void app_launched(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean(NEVER_ASK, false))
            return;

        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        // The first call stores now as the first launch, and later calls read that value back, so
        // the three days always count from the very first launch.
        long firstLaunch = prefs.getLong(FIRST_LAUNCH, now);
        // The count is written before the threshold check, so launches that return early still add
        // up.
        prefs.edit().putLong(LAUNCH_COUNT, launchCount).putLong(FIRST_LAUNCH, firstLaunch).commit();

        // Example: launches one to six return here; the seventh shows the dialog only if 3 ×
        // DAY_IN_MILLIS (259,200,000 ms) have passed, else each later launch tries again.
        if (launchCount < LAUNCHES_UNTIL_PROMPT
                || now < firstLaunch + DAYS_UNTIL_PROMPT * DateUtils.DAY_IN_MILLIS)
            return;

        // "Rate now" and "No thanks" both end the asking; "Later" only closes the dialog.
        DialogInterface.OnClickListener neverAsk = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.calrodex.mobil")));
                }
                prefs.edit().putBoolean(NEVER_ASK, true).commit();
            }
        };
        new AlertDialog.Builder(context)
                .setTitle("Uygulamayı değerlendir")
                .setMessage("Uygulamamızı beğendiyseniz, bir dakikanızı ayırıp değerlendirir misiniz?")
                .setPositiveButton("Şimdi değerlendir", neverAsk)
                .setNeutralButton("Daha sonra", null)
                .setNegativeButton("Hayır, teşekkürler", neverAsk)
                .show();
    }
}
