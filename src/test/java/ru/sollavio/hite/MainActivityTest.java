package ru.sollavio.hite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsSavedLoginAndLooksForGate() {
        RuntimeEnvironment.getApplication().getSharedPreferences("HiTE", Context.MODE_PRIVATE).edit()
                .putString("mail", "ann@example.com").putString("pass", "secret").putInt("check", 1).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("ann@example.com", ((EditText) a.findViewById(R.id.editText)).getText().toString());
        assertEquals("secret", ((EditText) a.findViewById(R.id.editText2)).getText().toString());
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox)).isChecked());
        assertEquals(View.VISIBLE, a.findViewById(R.id.Layer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.webViewLayer).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.load).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.Help).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.checkBox2).getVisibility());
        assertEquals("file:///android_asset/load.html", shadowOf((WebView) a.findViewById(R.id.gif)).getLastLoadedUrl());
        NsdManager nsd = (NsdManager) a.getApplicationContext().getSystemService(Context.NSD_SERVICE);
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners("_http._tcp.").size());
    }
}
