package com.pelbevik.remote_wifi_mouse;

import static com.pelbevik.remote_wifi_mouse.AppHarness.launch;
import static com.pelbevik.remote_wifi_mouse.AppHarness.texts;
import static com.pelbevik.remote_wifi_mouse.AppHarness.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a person would, with both stand-ins of stubs/ running on loopback, and prints
 * every screen it opens. Run by the README's start command; with -Duser and -Dpassword it signs
 * in, with -Dip it connects to that PC address.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHarness.StandIn pc = AppHarness.startPc();
        AppHarness.StandIn account = AppHarness.startAccountServer();
        try {
            AppHarness.wifi();
            Activity screen = show(launch());
            for (Intent next; (next = AppHarness.lastStarted()) != null; )
                screen = show(AppHarness.open(next));
            if (System.getProperty("user") != null) {
                ((EditText) screen.findViewById(R.id.username)).setText(System.getProperty("user"));
                ((EditText) screen.findViewById(R.id.password)).setText(System.getProperty("password", ""));
                screen.findViewById(R.id.login).performClick();
                Activity login = screen;
                waitFor("the sign-in reply", () -> login.findViewById(R.id.login).isEnabled());
                System.out.println("Sign-in: " + (App.isLoggedIn() ? "signed in as user " + App.userId : ShadowToast.getTextOfLatestToast()));
                if (App.isLoggedIn()) {
                    screen = AppHarness.open(AppHarness.lastStarted());
                    Activity connect = screen;
                    waitFor("the PC list", () -> !texts(connect.getWindow().getDecorView()).contains("Searching for online devices..."));
                    show(screen);
                }
            }
            if (System.getProperty("ip") != null && screen instanceof ConnectActivity) {
                ((EditText) screen.findViewById(R.id.ip_text)).setText(System.getProperty("ip"));
                screen.findViewById(R.id.btnSignIn).performClick();
                Activity connect = screen;
                waitFor("the PC's reply", () -> connect.isFinishing() || connect.findViewById(R.id.btnSignIn).isEnabled());
                show(connect.isFinishing() ? AppHarness.open(new Intent(connect, MouseActivity.class)) : connect);
            }
        } finally {
            pc.stop();
            account.stop();
        }
    }

    static Activity show(Activity screen) {
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + title);
        for (String text : texts(screen.getWindow().getDecorView()))
            System.out.println("   " + text.replace("\n", " "));
        return screen;
    }
}
