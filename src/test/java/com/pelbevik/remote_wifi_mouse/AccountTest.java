package com.pelbevik.remote_wifi_mouse;

import static com.pelbevik.remote_wifi_mouse.AppHarness.dialog;
import static com.pelbevik.remote_wifi_mouse.AppHarness.launch;
import static com.pelbevik.remote_wifi_mouse.AppHarness.menu;
import static com.pelbevik.remote_wifi_mouse.AppHarness.next;
import static com.pelbevik.remote_wifi_mouse.AppHarness.signIn;
import static com.pelbevik.remote_wifi_mouse.AppHarness.tap;
import static com.pelbevik.remote_wifi_mouse.AppHarness.texts;
import static com.pelbevik.remote_wifi_mouse.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.remote_wifi_mouse.data.model.UserSession;
import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    static AppHarness.StandIn pc;

    @BeforeClass
    public static void startStandIns() throws Exception {
        AppHarness.accountServer();
        pc = AppHarness.startPc();
    }

    @AfterClass
    public static void stopPc() throws Exception {
        pc.stop();
    }

    @Before
    public void notConnected() {
        App.connectedIp = "";
        App.userId = "";
    }

    @Test
    public void signInStoresTheSessionAndFetchesTheProfile() throws Exception {
        signIn("alice", "wonderland");
        assertTrue(App.isLoggedIn());
        assertEquals("1001", App.userId);
        waitFor("the profile", () -> UserSession.getEmail().equals("alice@example.com"));

        // Clearing the in-memory id and relaunching shows the id comes back from the stored
        // session alone; nothing started after ConnectActivity means the app did not go to the
        // sign-in screen.
        App.userId = "";
        launch();
        next(ConnectActivity.class);
        assertEquals("1001", App.userId);
        assertEquals(null, AppHarness.lastStarted());
    }

    @Test
    public void refusedOrOfflineSignInShowsWhy() throws Exception {
        launch();
        next(ConnectActivity.class);
        LoginActivity login = next(LoginActivity.class);
        assertEquals("Invalid username or password.", submit(login, "alice", "wrong"));
        assertFalse(App.isLoggedIn());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sign-in fails with the text checked below, and no session is
        // stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Result NULL/Network Error", submit(login, "alice", "wonderland"));
        assertFalse(App.isLoggedIn());
        assertEquals(null, AppHarness.lastStarted());
    }

    static String submit(LoginActivity login, String user, String password) throws InterruptedException {
        // Reset so getTextOfLatestToast returns only a toast from this attempt, or null if none
        // was shown.
        ShadowToast.reset();
        AppHarness.submit(login, user, password);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void logoutAsksThenLeadsBackToSignIn() throws Exception {
        ConnectActivity connect = signIn("alice", "wonderland");
        waitFor("the profile", () -> UserSession.getEmail().equals("alice@example.com"));
        menu(connect, R.id.action_logout);
        // button1 is the positive button; the dialog names the account by the e-mail the profile
        // fetch set, which is why the profile is awaited first.
        tap(dialog("Are you sure you want to logout?\nalice@example.com").findViewById(android.R.id.button1));
        assertFalse(App.isLoggedIn());
        // After logout ConnectActivity is started again, and it starts LoginActivity because no
        // session remains.
        next(ConnectActivity.class);
        next(LoginActivity.class);
    }

    @Test
    public void connectScreenListsTheAccountsPcs() throws Exception {
        ConnectActivity connect = signIn("alice", "wonderland");
        List<String> rows = rows(connect);
        // Each row gives two texts, the numbered name with its system and then its button's text,
        // so two PCs give four entries; the second PC is offline and its button is disabled.
        assertEquals(List.of("1) Office PC (Windows)", "Connect\nvia\nWLAN/WiFi", "2) Home Laptop (Windows)", "Offline"), rows);
        RecyclerView list = connect.findViewById(R.id.rvDevices);
        Button offline = list.getChildAt(1).findViewById(R.id.connect_viawifi_button);
        assertFalse(offline.isEnabled());

        Button refresh = connect.findViewById(R.id.btnRefreshList);
        // The label changes to the searching text at once; rows then waits for the search to end
        // and the list to be rebuilt with the same four entries.
        refresh.performClick();
        assertEquals("Searching for online devices...", ((TextView) connect.findViewById(R.id.txtOD)).getText().toString());
        assertEquals(4, rows(connect).size());

        Button online = list.getChildAt(0).findViewById(R.id.connect_viawifi_button);
        assertTrue(online.isEnabled());
        online.performClick();
        assertEquals("127.0.0.1", ((EditText) connect.findViewById(R.id.ip_text)).getText().toString());
        waitFor("the connection", connect::isFinishing);
        assertEquals("127.0.0.1", App.connectedIp);
    }

    @Test
    public void accountWithoutPcsSeesNone() throws Exception {
        ConnectActivity connect = signIn("bob", "builder");
        assertTrue(rows(connect).isEmpty());
        assertEquals("No Online PC Devices found!", ((TextView) connect.findViewById(R.id.txtOD)).getText().toString());
    }

    /** Waits for the PC search to end, then gives the texts of the listed PCs. */
    static List<String> rows(ConnectActivity connect) throws InterruptedException {
        View refresh = connect.findViewById(R.id.btnRefreshList);
        // The wait takes the refresh button's return to VISIBLE as the end of the search.
        waitFor("the PC list", () -> refresh.getVisibility() == View.VISIBLE);
        return texts(connect.findViewById(R.id.rvDevices));
    }
}
