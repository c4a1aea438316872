/*
 * Runs a full-screen activity that hosts a single WebView. With no active network it shows a
 * blocking notice and then loads a bundled HTML page. Otherwise it stores the registration id in
 * shared preferences on a background task and loads the remote login page. On resume it may fetch
 * a JSON version document with Volley; if the required Android version exceeds the built-in 1.80,
 * it shows a blocking update dialog. The versionChecked field, updated in onPause and in that
 * dialog, decides whether a resume triggers the fetch.
 */
package com.calrodex.mobil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;

import java.lang.reflect.Type;

public class MainActivity extends AppCompatActivity {

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String VERSION_NUMBER_URL = "https://api.app.example/api/version";
    public String regid = "";
    private Context context;
    private SharedPreferences prefs;
    private RequestQueue rq;
    /**
     * 1 means the next onResume fetches the version and 0 means it skips the fetch. 2 is set when
     * the update dialog's OK button is tapped, so the following onPause restores 1. It starts at
     * 1, so the first resume after launch checks.
     */
    private int versionChecked = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features are requested before setContentView, because Android requires them
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //Uygulamayı değerlendir.
        AppRater.app_launched(this);
        setContentView(R.layout.activity_main);

        context = getApplicationContext();
        // The preferences file is named after the activity class, and storeRegistrationId writes
        // the registration id into it.
        prefs = context.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        rq = Volley.newRequestQueue(this);

        if (!isNetworkConnected()) {

            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle("Örnek Kurum");
            dialog.setMessage("İnternet bağlantınız mevcut olmadığından online işlemlere ulaşamayacaksınız.");
            // The offline WebView is set up only after the user taps Tamam, so the dialog is not
            // cancelable.
            dialog.setButton("Tamam", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    final WebView webview = findViewById(R.id.webView1);

                    webview.requestFocus(View.FOCUS_DOWN);
                    // Down and up touches give the WebView focus so fields in the page can receive
                    // keyboard input. Returning false lets the WebView still handle the touch
                    // itself.
                    webview.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                case MotionEvent.ACTION_UP:
                                    if (!v.hasFocus()) {
                                        v.requestFocus();
                                    }
                                    break;
                            }
                            return false;
                        }
                    });

                    webview.getSettings().setJavaScriptEnabled(true);
                    webview.setWebViewClient(new WebViewClient());
                    webview.setWebChromeClient(new WebChromeClient());
                    // This is the offline fallback: a page bundled in the app's assets instead of
                    // the remote login page.
                    webview.loadUrl("file:///android_asset/Home.html");


                }
            });
            dialog.setCancelable(false);
            dialog.show();

        } else {
            // On the online path, RegisterEt shows a progress dialog, saves the id, then loads the
            // remote page.
            new RegisterEt().execute();

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Trace: the field starts at 1, so resume checks. The user taps OK, which sets 2. The
        // store opens and pause sets 1, so returning to the app checks again. Any other pause, for
        // example when no warning was shown, sets 0, so later resumes skip the check.
        if (versionChecked == 2) {
            versionChecked = 1;
        } else
            versionChecked = 0;
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network exists; whether the server can be reached is not
        // tested here.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkVersionNumber();
    }

    private void checkVersionNumber() {
        if (versionChecked == 1) {
            final Double currentVersion = Double.parseDouble("1.80");
            // The request goes to the versionUrl system property if it is set, else to
            // VERSION_NUMBER_URL. The error listener does nothing, so a failed request shows no
            // dialog.
            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.GET,
                    System.getProperty("versionUrl", VERSION_NUMBER_URL),
                    null,
                    response -> {
                        if (response == null)
                            return;

                        Gson gson = new Gson();
                        Type type = new TypeToken<Version>() {
                        }.getType();
                        Version versionObj = gson.fromJson(response.toString(), type);

                        try {
                            // The values are compared as doubles against 1.80. A server value of
                            // "1.85" gives 1.85 > 1.8 and calls warnUser, while "1.80" only logs.
                            // A missing key throws JSONException, which is logged and otherwise
                            // ignored.
                            if (Double.parseDouble(response.getString("minVerAndroidWebView")) > currentVersion) {
                                Log.e("IN MIN VER", currentVersion + " : " + response.getDouble("minVerAndroidWebView"));
                                warnUser();
                            } else {
                                Log.e("IN MIN VER", "WARN USER " + currentVersion.toString());
                                Log.e("IN MIN VER", currentVersion.toString() + " : " + response.getString("minVerAndroidWebView"));
                            }

                        } catch (JSONException e) {
                            Log.e("IN MIN VER", "Stg is wrong ");
                        }
                    }, error -> {
            });
            rq.add(objectRequest);
        }
    }

    private void warnUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // The dialog is not cancelable, so the user must choose: OK opens the store listing and
        // cancel ends the process.
        builder.setMessage("Uygulamamızı Güncelledik. Güncelleme almanız gerekiyor..")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.calrodex.mobil"));
                        startActivity(intent);
                        // Setting 2 makes the onPause caused by leaving for the store reset
                        // versionChecked to 1, so the check runs again on return.
                        versionChecked = 2;
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.exit(1);
                        versionChecked = 2;
                    }
                });
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        final WebView webview = findViewById(R.id.webView1);
        // The back key walks the WebView history first and closes the activity only when there is
        // no history left. Returning true consumes the key; other keys go to the default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else
                finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes regid under PROPERTY_REG_ID. commit blocks until the write finishes, which RegisterEt
     * tolerates because it calls this on a worker thread.
     */
    private void storeRegistrationId(Context context, String regid) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.commit();
    }

    /**
     * Steps run in AsyncTask order: onPreExecute shows the spinner on the UI thread,
     * doInBackground saves the id on a worker thread, and onPostExecute configures the WebView,
     * starts the login page load and dismisses the spinner.
     */
    private class RegisterEt extends AsyncTask<Void, Void, String> {

        private String modalMesaj = "";
        private ProgressDialog dialog;
        private String strHaberListesi = "";

        public RegisterEt() {

            modalMesaj = "Sayfa Yükleniyor";
            // The dialog is created once here, so onPreExecute shows the same instance that
            // onPostExecute later dismisses.
            dialog = new ProgressDialog(MainActivity.this);

        }

        @Override
        protected String doInBackground(Void... params) {


            try {
                // Failures are printed and swallowed, so onPostExecute still loads the page.
                storeRegistrationId(context, regid);
            } catch (Exception ex) {

                ex.printStackTrace();
            }


            return "";
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage(modalMesaj);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.show();

        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);

            final WebView webview = findViewById(R.id.webView1);

            webview.setFocusableInTouchMode(true);
            webview.getSettings().setUseWideViewPort(true);
            webview.setHorizontalScrollBarEnabled(true);
            webview.getSettings().setJavaScriptEnabled(true);

            webview.setWebViewClient(new WebViewClient());
            webview.setWebChromeClient(new WebChromeClient());
            // Uri.encode percent-escapes regid before it goes into the USRDCTID query parameter.
            webview.loadUrl("https://mobile.app.example/Login.aspx?USRDCTID=" + Uri.encode(regid));

            if (dialog.isShowing()) {
                dialog.dismiss();
            }


        }
    }

}
