/*
 * Launches MainActivity through the test helpers, offline when the offline system property is
 * true, and waits about five seconds. It then prints the title, message and visible buttons of
 * each showing alert dialog, and the URL the WebView last loaded.
 */
package com.calrodex.mobil;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test: surefire runs it only when named): MainActivity created, started and
 * resumed under Robolectric, then what the screen shows is printed. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        if (Boolean.getBoolean("offline"))
            MainActivityTest.goOffline();
        MainActivity activity = MainActivityTest.launch();
        // The condition is never true, so the wait always runs all 100 rounds, letting background
        // loads and dialogs arrive.
        MainActivityTest.await(() -> false);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) dialog;
                System.out.println("Dialog: " + shadowOf(alert).getTitle() + " | " + shadowOf(alert).getMessage());
                // The button constants run from neutral (-3) through negative (-2) to positive
                // (-1), so this loop visits all three.
                for (int button = AlertDialog.BUTTON_NEUTRAL; button <= AlertDialog.BUTTON_POSITIVE; button++) {
                    if (alert.getButton(button) != null && alert.getButton(button).getVisibility() == View.VISIBLE)
                        System.out.println("  Button: " + alert.getButton(button).getText());
                }
            }
        }
        System.out.println("WebView: " + MainActivityTest.loadedUrl(activity));
    }
}
