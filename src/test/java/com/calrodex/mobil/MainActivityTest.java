/*
 * Robolectric tests that drive MainActivity through page loading online and offline, the back key,
 * the minimum-version check and the rate dialog. Before each test the version URL points at an
 * unreachable port; tests that need an answer write a JSON file and serve it with VersionServer on
 * a free port, and the server is stopped after the test. Dialogs and page loads arrive after
 * background work, so await, showing and click let threads run and then idle the main looper
 * before asserting. Shared preferences persist across launches within one test, so the rate tests'
 * launch counts accumulate.
 */
package com.calrodex.mobil;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.VersionServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String UPDATE = "Uygulamamızı Güncelledik. Güncelleme almanız gerekiyor..";
    private static final String RATE = "Uygulamayı değerlendir";
    private static final String STORE = "market://details?id=com.calrodex.mobil";
    private HttpServer server;

    @Before
    public void unreachableVersionServer() {
        // Port 1 on localhost is not expected to listen, so a test that never calls serveVersion
        // gets no version answer.
        System.setProperty("versionUrl", "http://localhost:1/api/version");
    }

    @After
    public void stopVersionServer() {
        // The server is null when the test served no version; stop(0) closes it without waiting
        // for open exchanges.
        if (server != null)
            server.stop(0);
    }

    /**
     * extraKeys must start with a comma, since it is appended after the three fixed keys. Stopping
     * first lets one test serve twice, the second server replacing the first.
     */
    private void serveVersion(String extraKeys) throws Exception {
        stopVersionServer();
        File file = File.createTempFile("version", ".json");
        Files.write(file.toPath(), ("{\"MinVerIOS\":1,\"MinVerAndroid\":1,\"MinVerGeneral\":1" + extraKeys + "}").getBytes());
        // Port 0 lets the system pick a free port, which is read back from the server address for
        // the URL.
        server = VersionServer.start(0, file.getPath());
        System.setProperty("versionUrl", "http://localhost:" + server.getAddress().getPort() + "/api/version");
    }

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void goOffline() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Lets background threads and the main looper run until done, for five seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 100 rounds of 50 ms give the five seconds. Each round sleeps so background threads can
        // work, then runs what they posted to the main looper. On timeout it returns silently and
        // the caller's next assertion fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The showing dialog whose title or message holds text, or null. */
    private static AlertDialog showing(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Title and message are joined with a space, so text may match either one.
            if (dialog.isShowing() && (shadowOf(dialog).getTitle() + " "
                    + shadowOf((AlertDialog) dialog).getMessage()).contains(text))
                return (AlertDialog) dialog;
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the click handler posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
    }

    private static String versionLog() {
        // Only the first message logged under this tag is returned.
        return ShadowLog.getLogsForTag("IN MIN VER").isEmpty() ? null : ShadowLog.getLogsForTag("IN MIN VER").get(0).msg;
    }

    @Test
    public void onlineStartStoresRegidAndLoadsLoginPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // regid is set before setup so that creating the activity already sees it; the expected
        // URL shows it percent-encoded, space as %20 and slash as %2F.
        controller.get().regid = "a b/c";
        MainActivity activity = controller.setup().get();
        await(() -> loadedUrl(activity) != null);

        assertEquals("https://mobile.app.example/Login.aspx?USRDCTID=a%20b%2Fc", loadedUrl(activity));
        WebView webView = activity.findViewById(R.id.webView1);
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getUseWideViewPort());
        assertEquals("a b/c", activity.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getString(MainActivity.PROPERTY_REG_ID, null));
        assertNull(showing("Sayfa Yükleniyor"));
    }

    @Test
    public void offlineStartLoadsBundledPageAfterTamam() throws Exception {
        goOffline();
        MainActivity activity = launch();
        assertNull(loadedUrl(activity));
        // The next line finds the dialog again, so back must leave it showing; otherwise showing
        // returns null and the click throws.
        showing("Örnek Kurum").onBackPressed();
        click(showing("Örnek Kurum"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("file:///android_asset/Home.html", loadedUrl(activity));
        assertNotNull(activity.getAssets().open("Home.html"));
    }

    @Test
    public void backGoesBackInWebViewThenFinishes() throws Exception {
        MainActivity activity = launch();
        await(() -> loadedUrl(activity) != null);
        WebView webView = activity.findViewById(R.id.webView1);
        // The WebView engine keeps the history; here the test walks two pages.
        shadowOf(webView).pushEntryToHistory(loadedUrl(activity));
        shadowOf(webView).pushEntryToHistory("https://mobile.app.example/Home.aspx");

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newerMinimumShowsUpdateDialogWhoseOkOpensStoreAndChecksAgain() throws Exception {
        serveVersion(",\"minVerAndroidWebView\":\"1.81\"");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> showing(UPDATE) != null);
        // The update dialog must not be cancelable, so back or a touch outside cannot dismiss it.
        assertFalse(shadowOf(showing(UPDATE)).isCancelable());

        click(showing(UPDATE), AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertNull(showing(UPDATE));
        // Pausing and resuming after OK makes the activity check again, and the dialog must
        // reappear.
        controller.pause().resume();
        await(() -> showing(UPDATE) != null);
        assertNotNull(showing(UPDATE));
    }

    @Test
    public void currentOrMissingMinimumShowsNoDialogAndLaterResumeDoesNotCheck() throws Exception {
        // With "1.8" the check only logs a message starting with "WARN USER", and a later resume
        // must log nothing.
        serveVersion(",\"minVerAndroidWebView\":\"1.8\"");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> versionLog() != null);
        assertTrue(versionLog().startsWith("WARN USER"));
        ShadowLog.clear();
        controller.pause().resume();
        // A fixed wait is used because the absence of a log cannot end an await early.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(versionLog());

        // Without minVerAndroidWebView the check logs "Stg is wrong ", shows no update dialog and
        // leaves the activity running.
        serveVersion("");
        MainActivity activity = launch();
        await(() -> versionLog() != null);
        assertEquals("Stg is wrong ", versionLog());
        assertNull(showing(UPDATE));
        assertFalse(activity.isFinishing());
    }

    /** Launches the app the given times; returns the rate dialog that the last launch shows, or null. */
    private static AlertDialog rateDialogAfter(int launches) {
        for (int i = 0; i < launches; i++) {
            // Checking before each launch makes a dialog that appears too early fail the test.
            assertNull(showing(RATE));
            launch();
        }
        return showing(RATE);
    }

    /** Moves the stored date of the first launch three days back. */
    private static void threeDaysPass() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // The stored time is read with 0 as default and moved back 3 × DAY_IN_MILLIS, so the next
        // launch sees the days as passed.
        prefs.edit().putLong("first_launch", prefs.getLong("first_launch", 0) - 3 * DateUtils.DAY_IN_MILLIS).commit();
    }

    @Test
    public void rateDialogWaitsForDaysAndRateNowOpensStoreAndEndsAsking() {
        // Seven launches reach the count but not the days; after the shift the eighth shows the
        // dialog, and once rate now is pressed the ninth shows none.
        goOffline();
        assertNull(rateDialogAfter(7));
        threeDaysPass();
        click(rateDialogAfter(1), AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertNull(rateDialogAfter(1));
    }

    @Test
    public void rateDialogWaitsForLaunchesAndLaterAsksAgainUntilNoThanks() {
        goOffline();
        // Launch one stores the first-launch time; after the shift, launches two to six show
        // nothing and the seventh shows the dialog. Later leaves asking on, so the eighth shows it
        // again, and after no thanks the ninth does not.
        rateDialogAfter(1);
        threeDaysPass();
        click(rateDialogAfter(6), AlertDialog.BUTTON_NEUTRAL);
        click(rateDialogAfter(1), AlertDialog.BUTTON_NEGATIVE);
        assertNull(rateDialogAfter(1));
    }
}
