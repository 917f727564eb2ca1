/*
 * Runs a login screen that checks credentials against a remote server or a gateway found on the
 * local network, then shows the server's pages in an embedded WebView. DNS-SD discovery looks for
 * an HTTP service whose name contains "Gate"; once it is resolved, its address becomes wifiURL and
 * a registration check is sent to it. Every HTTP check goes through ProgressTask, which POSTs to
 * check.php off the main thread and drops the reply into the shared data field. Two polling
 * timers, RegTimer for discovery events and LoadTimer for a login attempt, read data every 250 ms,
 * act on the marker it contains and usually clear it.
 */
package ru.sollavio.hite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends Activity {

    final String TAG = "Gate";
    final String SERVICE_TYPE = "_http._tcp.";
    String wifiURL;
    private WebView mWebView;
    private WebView Gif;

    String serverURL;
    /**
     * Shared mailbox between the background requests, the discovery callbacks and the polling
     * timers; an empty string means nothing is waiting to be handled.
     */
    String data = "";
    String SERVER_SCHEME = "https://";
    String SERVER_DOMAIN = "remote-access.example";

    NsdManager.DiscoveryListener mDiscoveryListener;

    SharedPreferences sPref;

    CountDownTimer RegTimer;
    CountDownTimer NsdTimer;
    CountDownTimer LoadTimer;
    CountDownTimer WaitTimer;
    /**
     * Set to true only when NsdTimer finishes.
     */
    Boolean isNsd;

    NsdManager mNsdManager;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final EditText mail = (EditText) findViewById(R.id.editText);
        final EditText pass = (EditText) findViewById(R.id.editText2);
        final CheckBox sav = (CheckBox) findViewById(R.id.checkBox);
        final CheckBox wifi = (CheckBox) findViewById(R.id.checkBox2);
        final TextView inter = (TextView) findViewById(R.id.inter);


        // Restores the saved e-mail and password; the password is stored only when the save box
        // was ticked in click, otherwise it is saved as empty.
        sPref = getSharedPreferences("HiTE", MODE_PRIVATE);
        mail.setText(sPref.getString("mail", ""));
        pass.setText(sPref.getString("pass", ""));
        // The box is ticked only when the stored flag is 1; with the default of 0 it keeps its
        // layout state.
        switch (sPref.getInt("check", 0)) {
            case 1:
                sav.setChecked(true);
                break;
        }
        inter.setTextColor(Color.parseColor("#F7F7F7"));



        Gif = (WebView)findViewById(R.id.gif);
        Gif.loadUrl("file:///android_asset/load.html");

        // The gateway checkbox stays hidden until RegTimer sees the "wifion" value written by a
        // resolved service.
        wifi.setVisibility(View.GONE);
        isNsd = false;
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);

        // Setting an empty WebViewClient makes links and redirects load inside mWebView instead of
        // being handed to an external browser.
        mWebView.setWebViewClient(new WebViewClient() {

        });

        // Default base URL; click and onKeyDown reset to it, while the tunnel and sign-in replies
        // replace it with a subdomain.
        serverURL = SERVER_SCHEME + SERVER_DOMAIN;

        if (mNsdManager == null) {

            mNsdManager = (NsdManager) getApplicationContext().getSystemService(Context.NSD_SERVICE);
            mDiscoveryListener = new NsdManager.DiscoveryListener() {

                @Override
                public void onDiscoveryStarted(String regType) {
                    Log.i(TAG, "Service discovery started");
                }

                @Override
                public void onServiceFound(NsdServiceInfo serviceInfo) {
                    Log.i(TAG, "FOUND");

                    String serviceName = serviceInfo.getServiceName();
                    // Services whose name lacks "Gate" are ignored and never resolved.
                    if (serviceName.contains("Gate")) {
                        mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

                            @Override
                            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {

                            }

                            @Override
                            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                                wifiURL = "http://" + serviceInfo.getHost().getHostAddress();
                                // Writing "wifion" lets RegTimer reveal the checkbox on its next
                                // tick and clear data, before the registration reply from
                                // ProgressTask overwrites data with the server's answer.
                                data = "wifion";
                                RegTimer.start();
                                // The literal "reg" is sent as both email and password, so
                                // check.php receives email=reg&password=reg.
                                new ProgressTask().execute(wifiURL, "reg", "reg");
                            }
                        });
                    }
                }

                @Override
                public void onServiceLost(NsdServiceInfo serviceInfo) {
                    Log.e(TAG, "service lost" + serviceInfo);
                    // RegTimer reacts to "wifioff" by hiding and unticking the checkbox, and
                    // serverURL is reset so later logins go to the default server.
                    data = "wifioff";
                    serverURL = SERVER_SCHEME + SERVER_DOMAIN;
                    RegTimer.start();
                }

                @Override
                public void onDiscoveryStopped(String serviceType) {
                    Log.i(TAG, "Discovery stopped: " + serviceType);
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                    Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                }


                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                    Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                }


            };
            mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
        }


        final LinearLayout loginLayer = (LinearLayout) findViewById(R.id.Layer);
        final LinearLayout webViewLayer = (LinearLayout) findViewById(R.id.webViewLayer);
        final LinearLayout load = (LinearLayout) findViewById(R.id.load);
        // Polls data every 250 ms for up to 10 s; finishing without a match does nothing. Only the
        // registration marker and "return" clear data and stop the timer; "wifion" is cleared but
        // polling continues, so a registration reply arriving later in the same window is still
        // handled.
        RegTimer = new CountDownTimer(10000, 250) {
            public void onTick(long millisUntilFinished) {
                if (!TextUtils.isEmpty(data)) {
                    // A registration reply loads the gateway's signup page and swaps the login
                    // layer for the WebView layer.
                    if (data.contains("oyHOpPWASg49reg")) {
                        mWebView.loadUrl(wifiURL + "/signup.php");
                        loginLayer.setVisibility(View.GONE);
                        webViewLayer.setVisibility(View.VISIBLE);
                        load.setVisibility(View.GONE);
                        data = "";
                        RegTimer.cancel();
                    } else if (data.contains("return")) {
                        loginLayer.setVisibility(View.VISIBLE);
                        webViewLayer.setVisibility(View.GONE);
                        data = "";
                        RegTimer.cancel();
                    } else if (data.contains("wifioff")) {
                        wifi.setVisibility(View.GONE);
                        wifi.setChecked(false);
                        RegTimer.cancel();
                    } else if (data.contains("wifion")) {
                        wifi.setVisibility(View.VISIBLE);
                        wifi.setChecked(false);
                        data = "";
                    }


                }
            }

            public void onFinish() {
            }
        };
        // After 2.5 s stops service discovery and marks isNsd.
        NsdTimer = new CountDownTimer(2500, 250) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (mNsdManager != null) {
                    mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                }
                isNsd = true;
            }
        };

    }

    @Override
    protected void onDestroy() {
        // Discovery is stopped here so the listener does not keep receiving callbacks after the
        // activity is gone.
        if (mNsdManager != null) {
            mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();
            if (v instanceof EditText) {

                v.clearFocus();
                InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LinearLayout loginLayer = (LinearLayout) findViewById(R.id.Layer);
        LinearLayout webViewLayer = (LinearLayout) findViewById(R.id.webViewLayer);

        if (keyCode == KeyEvent.KEYCODE_BACK && loginLayer.getVisibility() == View.GONE) {
            loginLayer.setVisibility(View.VISIBLE);
            webViewLayer.setVisibility(View.GONE);
            findViewById(R.id.Help).setVisibility(View.GONE);
            // Resets the base URL so a tunnel or sign-in subdomain chosen during the last login
            // does not carry over to the next attempt.
            serverURL = SERVER_SCHEME + SERVER_DOMAIN;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public void lostpass(View view) {
        // Uses the current serverURL, which may be a subdomain set by the last login reply, and
        // opens forgot.php outside the app through an ACTION_VIEW intent.
        Uri uri = Uri.parse(serverURL + "/forgot.php");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void helpscreen(View view) {
        LinearLayout loginLayer = (LinearLayout) findViewById(R.id.Layer);
        LinearLayout helpLayer = (LinearLayout) findViewById(R.id.Help);
        helpLayer.setVisibility(View.VISIBLE);
        loginLayer.setVisibility(View.GONE);
    }

    public void mainscreen(View view) {
        LinearLayout loginLayer = (LinearLayout) findViewById(R.id.Layer);
        LinearLayout helpLayer = (LinearLayout) findViewById(R.id.Help);
        loginLayer.setVisibility(View.VISIBLE);
        helpLayer.setVisibility(View.GONE);
    }

    public void showDialog(String title, String message) {
        // Shows an alert with a single button whose handler is empty, so pressing it only closes
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Starts a login attempt: saves the form, validates that both fields are filled, sends the
     * credentials through ProgressTask and polls the reply with LoadTimer. Empty fields are
     * flagged in red and nothing is sent.
     */
    public void click(View view) throws IOException {
        final EditText mail = (EditText) findViewById(R.id.editText);
        final EditText pass = (EditText) findViewById(R.id.editText2);
        final CheckBox sav = (CheckBox) findViewById(R.id.checkBox);
        final CheckBox wifi = (CheckBox) findViewById(R.id.checkBox2);
        final TextView inter = (TextView) findViewById(R.id.inter);


        sPref = getSharedPreferences("HiTE", MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        // The e-mail is always saved; the password and the check flag depend on the save box,
        // matching what onCreate restores.
        ed.putString("mail", mail.getText().toString());
        inter.setTextColor(Color.parseColor("#F7F7F7"));

        if (sav.isChecked()) {
            ed.putInt("check", 1);
            ed.putString("pass", pass.getText().toString());
        } else {
            ed.putInt("check", 0);
            ed.putString("pass", "");
        }
        // commit writes synchronously, so the values are on disk before the request starts.
        ed.commit();

        View v = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v instanceof EditText) {

            v.clearFocus();

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }


        final LinearLayout loginLayer = (LinearLayout) findViewById(R.id.Layer);
        final LinearLayout webViewLayer = (LinearLayout) findViewById(R.id.webViewLayer);
        final LinearLayout load = (LinearLayout) findViewById(R.id.load);

        load.setVisibility(View.VISIBLE);
        // Clears any earlier reply so a stale marker cannot be taken as the answer to this
        // attempt.
        data = "";
        mail.setTextColor(Color.parseColor("#000000"));
        pass.setTextColor(Color.parseColor("#000000"));

        // A previous attempt's timer is cancelled so only one LoadTimer polls the shared data at a
        // time.
        if (LoadTimer != null) {
            LoadTimer.cancel();
        }
        LoadTimer = new CountDownTimer(10000, 250) {

            // Markers are tested in order; a tunnel reply also contains "#", so its branch must
            // come before the general sign-in check further down to avoid being treated as a
            // sign-in.
            public void onTick(long millisUntilFinished) {
                if (!TextUtils.isEmpty(data)) {
                    if (data.contains("oyHOpPWASg49login")) {
                        mail.setTextColor(Color.parseColor("#CC3300"));
                        mail.requestFocus();
                        mail.setSelection(mail.getText().length());
                        imm.showSoftInput(mail, InputMethodManager.SHOW_IMPLICIT);
                        data = "";
                        load.setVisibility(View.GONE);
                        LoadTimer.cancel();
                    } else if (data.contains("oyHOpPWASg49tonnel")) {
                        LoadTimer.cancel();
                        // For a reply of the form "...tonnel#abc#...", segments[1] is "abc",
                        // giving SERVER_SCHEME + "abc" + "." + SERVER_DOMAIN as the new base.
                        String[] segments = data.split("#");
                        serverURL = SERVER_SCHEME + segments[1] + "." + SERVER_DOMAIN;
                        data = "";
                        // The same credentials are re-sent to the new base URL, and restarting
                        // LoadTimer gives the redirected check a fresh 10 s window.
                        new ProgressTask().execute(serverURL, mail.getText().toString(), pass.getText().toString());
                        LoadTimer.start();
                    } else if (data.contains("oyHOpPWASg49pass")) {
                        pass.setTextColor(Color.parseColor("#CC3300"));
                        pass.requestFocus();
                        pass.setSelection(pass.getText().length());
                        imm.showSoftInput(pass, InputMethodManager.SHOW_IMPLICIT);
                        data = "";
                        load.setVisibility(View.GONE);
                        LoadTimer.cancel();
                    } else if (data.contains("oyHOpPWASg49#")) {
                        // When the reply contains "local", serverURL is left unchanged; otherwise
                        // the second "#"-separated segment becomes the subdomain, as in the tunnel
                        // branch.
                        if (!data.contains("local")) {
                            String[] segments = data.split("#");
                            serverURL = SERVER_SCHEME + segments[1] + "." + SERVER_DOMAIN;
                        }
                        // Builds the same form fields that ProgressTask sends, URL-encoded so
                        // characters such as "&" or "=" in the password cannot split the body.
                        String postData = "email=" + Uri.encode(mail.getText().toString())
                                + "&password=" + Uri.encode(pass.getText().toString());
                        // The gateway checkbox decides whether the WebView signs in on the local
                        // gateway or on the remote server.
                        if (wifi.isChecked()) {
                            mWebView.postUrl(wifiURL + "/signin.php", postData.getBytes());
                        } else {
                            mWebView.postUrl(serverURL + "/signin.php", postData.getBytes());
                        }
                        // The WebView layer is shown 4 s after the POST starts, giving signin.php
                        // time to load behind the loading layer.
                        WaitTimer = new CountDownTimer(4000, 4000) {
                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                loginLayer.setVisibility(View.GONE);
                                webViewLayer.setVisibility(View.VISIBLE);
                                load.setVisibility(View.GONE);
                            }
                        };
                        LoadTimer.cancel();
                        WaitTimer.start();
                        data = "";
                        // Without the save box ticked, the password field is cleared once the
                        // sign-in has been sent.
                        if (!sav.isChecked()) {
                            pass.setText("");
                        }
                    }
                }
            }

            // Reached only when no matching marker arrived within 10 s; the loader is hidden and
            // the "inter" text turns red.
            public void onFinish() {
                load.setVisibility(View.GONE);
                inter.setTextColor(Color.parseColor("#CC3300"));
            }
        };


        // The e-mail is checked first; the password is only checked once the e-mail is filled.
        if (TextUtils.isEmpty(mail.getText())) {
            mail.setTextColor(Color.parseColor("#CC3300"));
            mail.requestFocus();
            mail.setSelection(mail.getText().length());
            imm.showSoftInput(mail, InputMethodManager.SHOW_IMPLICIT);
            data = "";
            load.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(pass.getText())) {
                pass.setTextColor(Color.parseColor("#CC3300"));
                pass.requestFocus();
                pass.setSelection(pass.getText().length());
                imm.showSoftInput(pass, InputMethodManager.SHOW_IMPLICIT);
                data = "";
                load.setVisibility(View.GONE);
            } else {
                // With the gateway box ticked, the check goes to wifiURL instead of serverURL.
                if (wifi.isChecked()) {
                    new ProgressTask().execute(wifiURL, mail.getText().toString(), pass.getText().toString());
                } else {
                    new ProgressTask().execute(serverURL, mail.getText().toString(), pass.getText().toString());
                }
                LoadTimer.start();
            }
        }
    }


    private class ProgressTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            // An IOException is not thrown to the caller; its message becomes the result and ends
            // up in data, where the timers simply find no marker in it.
            String result;
            try {
                result = getContent(args);
            } catch (IOException ex) {
                result = ex.getMessage();
            }
            return result;
        }

        // Arguments are baseUrl, email, password
        private String getContent(String... args) throws IOException {
            BufferedReader reader = null;
            HttpURLConnection conn = null;
            try {
                // POSTs the credentials to check.php under the given base URL. The body is the
                // form-encoded query "email=...&password=..." built by Uri.Builder and written as
                // UTF-8. Every response line is returned with "\n" appended, and the reader and
                // connection are closed in finally even when reading fails.
                URL url = new URL(args[0] + "/check.php");
                conn = (HttpURLConnection) url.openConnection();
                // Waits up to 15 s to connect and up to 10 s between reads, both longer than the
                // 10 s LoadTimer polling window.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("email", args[1])
                        .appendQueryParameter("password", args[2]);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {

                    sb.append(line + "\n");
                }
                return sb.toString();
            } finally {
                if (reader != null) {
                    reader.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so data is written on the same thread the
            // CountDownTimer ticks read it from.
            data = result;
        }
    }
}
