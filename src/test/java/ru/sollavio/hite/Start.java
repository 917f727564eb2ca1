/*
 * Shares helpers with MainActivityTest and runs the app once on its own: launch builds the
 * activity with a plain HTTP scheme, signIn fills and submits the form, run and await advance the
 * main looper while the server answers on its own thread, and shows, red and screen read the
 * result. The start test announces the local gate, signs in only when the mail property is set,
 * and prints the screen.
 */
package ru.sollavio.hite;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.GateServer;
import stubs.LocalNetwork;

/**
 * The app's start here: the stand-in gate server of stubs/ and the real MainActivity under Robolectric.
 * mvn -q test -Dtest=Start [-Dmail=ann@example.com -Dpass=secret [-Dwifi=true]]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * red() compares the exact current text colour, so any other shade counts as not red.
     */
    static final int RED = Color.parseColor("#CC3300");

    @Test
    public void start() throws Exception {
        GateServer gate = GateServer.start("home");
        // finally frees port 80 even when the run fails.
        try {
            MainActivity a = launch();
            LocalNetwork.announce(a);
            run(a, 20);
            String mail = System.getProperty("mail");
            if (mail != null) {
                // Boolean.getBoolean is true only for a wifi property equal to true; a missing
                // pass becomes an empty field.
                signIn(a, mail, System.getProperty("pass", ""), Boolean.getBoolean("wifi"));
                await(a);
            }
            System.out.println(screen(a));
        } finally {
            gate.stop();
        }
    }

    /** MainActivity as the system starts it, talking plain HTTP to the stand-in. */
    static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Must be set before setup(), so that creating the activity and every later request
        // already use plain HTTP.
        controller.get().SERVER_SCHEME = "http://";
        return controller.setup().get();
    }

    static void signIn(MainActivity a, String mail, String pass, boolean wifi) {
        ((EditText) a.findViewById(R.id.editText)).setText(mail);
        ((EditText) a.findViewById(R.id.editText2)).setText(pass);
        ((CheckBox) a.findViewById(R.id.checkBox2)).setChecked(wifi);
        a.findViewById(R.id.signin).performClick();
    }

    /** Runs the app's timers for steps quarter seconds, giving its requests time to be answered. */
    static void run(MainActivity a, int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            // Each step moves looper time by 250 ms and then sleeps 50 ms of real time so the
            // server's reply can arrive; run(a, 8) is 2 s of app time and about 0.4 s of real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
    }

    /** Runs the app's timers while the loading sign shows, 20 s at most. */
    static void await(MainActivity a) throws InterruptedException {
        // 80 steps of 250 ms make 20 s; the loop stops as soon as the loading sign hides and
        // returns without failing if it never does.
        for (int i = 0; i < 80 && shows(a, R.id.load); i++) {
            run(a, 1);
        }
    }

    static boolean shows(MainActivity a, int id) {
        // Both INVISIBLE and GONE count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static boolean red(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor() == RED;
    }

    static String screen(MainActivity a) {
        CheckBox wifi = a.findViewById(R.id.checkBox2);
        // The web layer takes precedence over help, and help over login; only the password's
        // length is printed.
        return "layer: " + (shows(a, R.id.webViewLayer) ? "web" : shows(a, R.id.Help) ? "help" : "login")
                + "\ne-mail: " + ((EditText) a.findViewById(R.id.editText)).getText() + (red(a, R.id.editText) ? " (red)" : "")
                + "\npassword: " + ((EditText) a.findViewById(R.id.editText2)).length() + " characters" + (red(a, R.id.editText2) ? " (red)" : "")
                + "\nlocal network: " + (wifi.getVisibility() != View.VISIBLE ? "hidden" : wifi.isChecked() ? "ticked" : "shown")
                + "\nno connection: " + (red(a, R.id.inter) ? "shown (red)" : "hidden")
                + "\naddress: " + (wifi.isChecked() ? a.wifiURL : a.serverURL);
    }
}
