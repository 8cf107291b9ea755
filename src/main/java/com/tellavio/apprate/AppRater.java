/*
 * Keeps a launch count and first-launch time in the "app_rater" preferences, and shows a rating
 * dialog from check once the configured launch count, days and remind interval have all passed.
 * One shared instance holds the thresholds, so they must be set on getInstance() before check
 * runs; attach only rebinds the preferences. The dialog's buttons write DONE or REMIND_FROM, and
 * openStore opens the store listing.
 */
package com.tellavio.apprate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.tellavio.fakechat.fakenger.R;

/**
 * Asks once for a store rating, after enough launches and days since the first one; "later" asks
 * again after the remind interval, "rate" and "no" never again.
 */
public class AppRater {
    /**
     * One day in milliseconds as a long, so products with int settings stay long: 3 days gives
     * 259,200,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static AppRater instance;

    private SharedPreferences prefs;
    private int launchTimes;
    private int daysUntilPrompt;
    private int remindInterval;

    public static synchronized AppRater getInstance() {
        if (instance == null) instance = new AppRater();
        return instance;
    }

    public AppRater attach(Activity activity) {
        prefs = activity.getSharedPreferences("app_rater", Context.MODE_PRIVATE);
        // Written only on the first attach, so the days are counted from the first launch ever
        // seen.
        if (!prefs.contains("FIRST_LAUNCH")) prefs.edit().putLong("FIRST_LAUNCH", System.currentTimeMillis()).apply();
        return this;
    }

    public void setLaunchTimes(int launchTimes) {
        this.launchTimes = launchTimes;
    }

    public void setDaysUntilPrompt(int daysUntilPrompt) {
        this.daysUntilPrompt = daysUntilPrompt;
    }

    public void setRemindInterval(int remindInterval) {
        this.remindInterval = remindInterval;
    }

    /** Counts this launch and shows the prompt when it is due. */
    public static void check(final Activity activity) {
        final AppRater rater = getInstance().attach(activity);
        final SharedPreferences prefs = rater.prefs;
        // Once DONE is set, launches are no longer even counted.
        if (prefs.getBoolean("DONE", false)) return;
        int launches = prefs.getInt("LAUNCHES", 0) + 1;
        // The count is saved before the checks, so launches that show no dialog still count.
        prefs.edit().putInt("LAUNCHES", launches).apply();
        long now = System.currentTimeMillis();
        // With no REMIND_FROM the default 0 puts that bound decades in the past, so the remind
        // interval only matters after "later". Closing the dialog without a button writes nothing,
        // so it shows again on the next launch.
        if (launches < rater.launchTimes || now < prefs.getLong("FIRST_LAUNCH", now) + rater.daysUntilPrompt * DAY
                || now < prefs.getLong("REMIND_FROM", 0) + rater.remindInterval * DAY) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_ok, (d, w) -> {
                    prefs.edit().putBoolean("DONE", true).apply();
                    // DONE is saved before the store opens, so a failed store launch still ends
                    // the prompts.
                    openStore(activity);
                })
                .setNeutralButton(R.string.rate_dialog_later, (d, w) -> prefs.edit().putLong("REMIND_FROM", System.currentTimeMillis()).apply())
                .setNegativeButton(R.string.rate_dialog_no, (d, w) -> prefs.edit().putBoolean("DONE", true).apply())
                .show();
    }

    private static void openStore(Activity activity) {
        try {
            // The market scheme needs an installed store app; without one this throws and the web
            // page is used instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }
}
