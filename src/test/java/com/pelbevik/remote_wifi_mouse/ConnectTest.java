package com.pelbevik.remote_wifi_mouse;

import static com.pelbevik.remote_wifi_mouse.AppHarness.connectTo;
import static com.pelbevik.remote_wifi_mouse.AppHarness.dialog;
import static com.pelbevik.remote_wifi_mouse.AppHarness.menu;
import static com.pelbevik.remote_wifi_mouse.AppHarness.next;
import static com.pelbevik.remote_wifi_mouse.AppHarness.signIn;
import static com.pelbevik.remote_wifi_mouse.AppHarness.tap;
import static com.pelbevik.remote_wifi_mouse.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @BeforeClass
    public static void startAccountServer() throws Exception {
        AppHarness.accountServer();
    }

    @Before
    public void notConnected() {
        App.connectedIp = "";
    }

    @Test
    public void connectingSavesThePcAndItsAddress() throws Exception {
        AppHarness.StandIn pc = AppHarness.startPc("--id", "42-1");
        try {
            connectTo(signIn("bob", "builder"), "127.0.0.1");
            // signIn's launch set launched to the launcher screen, which is the mouse screen here.
            MouseActivity mouse = (MouseActivity) AppHarness.launched;
            SharedPreferences prefs = SettingsStore.getPrefs();
            assertEquals("127.0.0.1", prefs.getString("ip", null));
            assertEquals("42", prefs.getString("id", null));
            assertTrue(prefs.getBoolean("isp", false));
            assertEquals(0, prefs.getInt("cmode", -1));
            assertEquals("127.0.0.1", App.connectedIp);

            // The connect screen has closed, so the mouse screen is resumed before it is touched.
            AppHarness.returnTo(mouse);
            AppHarness.touch(mouse.findViewById(R.id.flLeftButton), MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals("me:ld", pc.next(10000));

            menu(mouse, R.id.change_ip);
            ConnectActivity again = next(ConnectActivity.class);
            AutoCompleteTextView address = again.findViewById(R.id.ip_text);
            // The address history now holds just the address that was used.
            assertEquals(1, address.getAdapter().getCount());
            assertEquals("127.0.0.1", address.getAdapter().getItem(0));
        } finally {
            pc.stop();
        }
    }

    @Test
    public void badAddressesAndPcsAreReported() throws Exception {
        ConnectActivity connect = signIn("bob", "builder");
        TextView status = connect.findViewById(R.id.txtV);
        // Empty and non-numeric addresses are refused with a toast before any connection is tried.
        connectTo(connect, "");
        assertEquals("Please enter IP address.", ShadowToast.getTextOfLatestToast());
        connectTo(connect, "localhost");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please enter IP address in this format"));

        connectTo(connect, "127.0.0.1");
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Unable to connect! Error Code:4"));

        AppHarness.StandIn pc = AppHarness.startPc("--old");
        try {
            connectTo(connect, "127.0.0.1");
            dialog("Old Version on PC!");
            assertTrue(connect.findViewById(R.id.btnSignIn).isEnabled());
            assertFalse(connect.isFinishing());
            assertEquals("", App.connectedIp);
        } finally {
            pc.stop();
        }
    }

    @Test
    public void connectScreenMenuOpensHelpAboutAndTheMakersApps() throws Exception {
        ConnectActivity connect = signIn("bob", "builder");
        Menu items = ((Toolbar) connect.findViewById(R.id.main_toolbar)).getMenu();
        // The connect screen's menu lacks the settings and change-address items.
        assertNull(items.findItem(R.id.action_settings));
        assertNull(items.findItem(R.id.change_ip));
        menu(connect, R.id.action_help);
        next(HelpActivity.class);
        menu(connect, R.id.action_about);
        // texts returns each view's text whole, newline included, so the name and version form one
        // entry.
        assertTrue(texts(next(AboutActivity.class).findViewById(R.id.about_text)).contains("Remote WiFi Mouse\nVersion 1.0"));
        menu(connect, R.id.action_brainapc);
        // The store item starts a view of a store page; lastStarted gives its intent without
        // opening it.
        assertEquals("https://play.google.com/store/apps/details?id=com.pelbevik.braina", AppHarness.lastStarted().getDataString());
    }

    @Test
    public void backWhileNotConnectedAsksToExit() throws Exception {
        ConnectActivity connect = signIn("bob", "builder");
        connect.onBackPressed();
        // button1 confirms the exit, which finishes the screen.
        tap(dialog("Really Exit?").findViewById(android.R.id.button1));
        assertTrue(connect.isFinishing());
    }
}
