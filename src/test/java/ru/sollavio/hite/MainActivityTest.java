package ru.sollavio.hite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.sollavio.hite.Start.await;
import static ru.sollavio.hite.Start.launch;
import static ru.sollavio.hite.Start.red;
import static ru.sollavio.hite.Start.run;
import static ru.sollavio.hite.Start.shows;
import static ru.sollavio.hite.Start.signIn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GateServer;
import stubs.LocalNetwork;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned by unregisteredGateOpensSignup, so stopGate always stops whichever server is
     * current.
     */
    GateServer gate;

    @Before
    public void startGate() throws Exception {
        // Binding port 80 fails if the previous test's server still holds it, which is why
        // stopGate runs after every test.
        gate = GateServer.start("home");
    }

    @After
    public void stopGate() {
        gate.stop();
    }

    /**
     * The same preferences file the activity reads its saved mail, password and remember flag
     * from.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HiTE", Context.MODE_PRIVATE);
    }

    static String text(MainActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsSavedLoginAndLooksForGate() {
        // commit() writes synchronously, so the values are stored before the activity is created
        // and fills its fields from them.
        prefs().edit().putString("mail", "ann@example.com").putString("pass", "secret").putInt("check", 1).commit();
        // setup() runs create, start and resume; no request is made here, so the default scheme
        // left by skipping launch() does not matter.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();

        assertEquals("ann@example.com", text(a, R.id.editText));
        assertEquals("secret", text(a, R.id.editText2));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox)).isChecked());
        assertTrue(shows(a, R.id.Layer));
        assertFalse(shows(a, R.id.webViewLayer) || shows(a, R.id.load) || shows(a, R.id.Help) || shows(a, R.id.checkBox2));
        assertEquals("file:///android_asset/load.html", shadowOf((WebView) a.findViewById(R.id.gif)).getLastLoadedUrl());
        NsdManager nsd = (NsdManager) a.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        // Starting registers exactly one discovery listener for the HTTP service type.
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_http._tcp.").size());
        controller.destroy();
        // The shadow answers null once no listener is left for the type, proving destroy
        // unregistered it.
        assertNull(shadowOf(nsd).getDiscoveryListeners("_http._tcp."));
    }

    @Test
    public void signInGoesThroughTunnelToWebLayerAndForgetsPassword() throws Exception {
        MainActivity a = launch();
        signIn(a, "ann@example.com", "secret", false);
        // Eight quarter-second steps are 2 s of looper time, short of the 4 s the web layer waits.
        run(a, 8);
        assertTrue("the web layer waits 4 s", shows(a, R.id.Layer) && shows(a, R.id.load));
        await(a);

        assertTrue(shows(a, R.id.webViewLayer));
        assertFalse(shows(a, R.id.Layer) || shows(a, R.id.load));
        // A successful remote sign-in switches serverURL to the gate's own subdomain.
        assertEquals("http://home.remote-access.example", a.serverURL);
        assertEquals("ann@example.com", prefs().getString("mail", null));
        // With the remember box unticked, the password is blanked both in preferences and in the
        // field, while the mail is kept.
        assertEquals("", prefs().getString("pass", null));
        assertEquals("", text(a, R.id.editText2));

        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The mail and password contain '#', the character the server's replies put around the
        // gate name.
        signIn(a, "cy#1@example.com", "se#cret", false);
        a.findViewById(R.id.signin).performClick();
        await(a);
        // 40 steps are 10 s, later than the 9.5 s at which noAnswerTurnsInterRed still sees no red
        // mark.
        run(a, 40);
        assertTrue(shows(a, R.id.webViewLayer));
        assertFalse("a second tap leaves no timer behind", red(a, R.id.inter));
    }

    @Test
    public void backKeyLeavesWebLayerAndRememberedPasswordStays() throws Exception {
        MainActivity a = launch();
        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
        signIn(a, "ann@example.com", "secret", false);
        await(a);
        // Volume-up is not handled as back, so the web layer stays.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(shows(a, R.id.webViewLayer));
        // Back is consumed, returns to the login layer and resets serverURL to the bare domain.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertTrue(shows(a, R.id.Layer));
        assertFalse(shows(a, R.id.webViewLayer));
        assertEquals("http://remote-access.example", a.serverURL);
        assertEquals("secret", text(a, R.id.editText2));
        assertEquals("secret", prefs().getString("pass", null));
        assertEquals(1, prefs().getInt("check", 0));
    }

    @Test
    public void emptyFieldTurnsRedAndAsksNothing() throws Exception {
        MainActivity a = launch();
        // Each sign-in call re-marks the fields, so the second call also clears the first red
        // mark.
        signIn(a, "", "secret", false);
        assertTrue(red(a, R.id.editText));
        signIn(a, "ann@example.com", "", false);
        assertTrue(red(a, R.id.editText2));
        assertFalse(red(a, R.id.editText));
        // 44 steps are 11 s; no loading sign and no red connection mark show that no request was
        // sent.
        run(a, 44);
        assertFalse(shows(a, R.id.load) || red(a, R.id.inter));
    }

    @Test
    public void unknownMailOrWrongPasswordTurnsThatFieldRed() throws Exception {
        MainActivity a = launch();
        // The server answers differently for an unknown mail and a wrong password, and the app
        // marks only the matching field.
        signIn(a, "bob@example.com", "secret", false);
        await(a);
        assertTrue(red(a, R.id.editText));
        assertFalse(red(a, R.id.editText2) || shows(a, R.id.load));

        signIn(a, "ann@example.com", "wrong", false);
        await(a);
        assertTrue(red(a, R.id.editText2));
        assertFalse(red(a, R.id.editText) || shows(a, R.id.load));
        assertTrue(shows(a, R.id.Layer));
    }

    @Test
    public void noAnswerTurnsInterRed() throws Exception {
        // Stopped before launch, so every request goes unanswered.
        gate.stop();
        MainActivity a = launch();
        signIn(a, "ann@example.com", "secret", false);
        // 38 steps are 9.5 s, still before the no-answer mark appears.
        run(a, 38);
        assertFalse(red(a, R.id.inter));
        await(a);
        assertTrue(red(a, R.id.inter));
        assertFalse(shows(a, R.id.load));
    }

    @Test
    public void gateOnLocalNetworkSignsInItselfUntilLost() throws Exception {
        MainActivity a = launch();
        CheckBox wifi = a.findViewById(R.id.checkBox2);
        LocalNetwork.announce(a);
        run(a, 20);
        assertTrue(shows(a, R.id.checkBox2));
        assertTrue(shows(a, R.id.Layer));

        signIn(a, "ann@example.com", "secret", true);
        await(a);
        assertTrue(shows(a, R.id.webViewLayer));
        // serverURL stays on the bare domain; the local address is kept in wifiURL, which screen()
        // reports when the box is ticked.
        assertEquals("http://remote-access.example", a.serverURL);

        LocalNetwork.lose(a);
        // A lost service must both hide and untick the local-network box.
        run(a, 1);
        assertFalse(shows(a, R.id.checkBox2) || wifi.isChecked());
    }

    @Test
    public void unregisteredGateOpensSignup() throws Exception {
        gate.stop();
        // Restarted under a different local gate name, which changes what the server answers for
        // the local address.
        gate = GateServer.start("garage");
        MainActivity a = launch();
        LocalNetwork.announce(a);
        run(a, 20);
        assertTrue(shows(a, R.id.webViewLayer));
        assertFalse(shows(a, R.id.Layer));
        assertEquals("http://127.0.0.1/signup.php", shadowOf((WebView) a.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void lostPasswordOpensForgotPage() {
        MainActivity a = launch();
        a.findViewById(R.id.lostpass).performClick();
        // Robolectric records the view intent instead of opening a browser.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://remote-access.example/forgot.php", intent.getDataString());
    }

    @Test
    public void helpAndBack() {
        MainActivity a = launch();
        a.findViewById(R.id.help).performClick();
        assertTrue(shows(a, R.id.Help));
        assertFalse(shows(a, R.id.Layer));
        a.findViewById(R.id.back).performClick();
        assertTrue(shows(a, R.id.Layer));
        assertFalse(shows(a, R.id.Help));
        a.findViewById(R.id.help).performClick();
        // The back key leaves the help layer just as the back button does.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shows(a, R.id.Layer));
        assertFalse(shows(a, R.id.Help));
    }

    @Test
    public void touchOutsideClearsFocus() {
        MainActivity a = launch();
        EditText pass = a.findViewById(R.id.editText2);
        assertTrue(pass.requestFocus());
        // Makes the activity's getCurrentFocus() return the field, which Robolectric does not do
        // on its own.
        shadowOf(a).setCurrentFocus(pass);
        long now = SystemClock.uptimeMillis();
        // The touch at (1, 1) lands outside the password field.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(pass.hasFocus());
    }

    @Test
    public void showDialogShowsTitleAndMessage() {
        MainActivity a = launch();
        a.showDialog("Gate", "Opened");
        // The shadow keeps the most recently created dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Gate", shadowOf(dialog).getTitle());
        assertEquals("Opened", shadowOf(dialog).getMessage());
    }
}
