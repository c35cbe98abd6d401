package com.pelbevik.remote_wifi_mouse;

import static com.pelbevik.remote_wifi_mouse.AppHarness.launch;
import static com.pelbevik.remote_wifi_mouse.AppHarness.texts;
import static com.pelbevik.remote_wifi_mouse.AppHarness.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;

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
        AppHarness.StandIn account = AppHarness.accountServer();
        try {
            Activity mouse = show(launch()), screen = mouse;
            // Opens each screen the app started in turn until none is left, so screen ends on the
            // last one, the sign-in screen when nobody is signed in, while mouse keeps the first.
            for (Intent next; (next = AppHarness.lastStarted()) != null; )
                screen = show(AppHarness.open(next));
            if (System.getProperty("user") != null) {
                // Assumes the chain ended on the sign-in screen; a missing password property is
                // sent as "".
                AppHarness.submit((LoginActivity) screen, System.getProperty("user"), System.getProperty("password", ""));
                System.out.println("Sign-in: " + (App.isLoggedIn() ? "signed in as user " + App.userId : ShadowToast.getTextOfLatestToast()));
                if (App.isLoggedIn()) {
                    ConnectActivity connect = AppHarness.next(ConnectActivity.class);
                    // Printed only after the PC search ends, so the list appears in the output.
                    waitFor("the PC list", () -> connect.findViewById(R.id.btnRefreshList).getVisibility() == View.VISIBLE);
                    screen = show(connect);
                }
            }
            if (System.getProperty("ip") != null && screen instanceof ConnectActivity) {
                AppHarness.connectTo((ConnectActivity) screen, System.getProperty("ip"));
                // A finishing connect screen means the connection succeeded; the launcher screen
                // is resumed so its state after the connect screen closes is printed.
                if (screen.isFinishing())
                    AppHarness.returnTo(mouse);
                show(screen.isFinishing() ? mouse : screen);
            }
        } finally {
            pc.stop();
            account.stop();
        }
    }

    static Activity show(Activity screen) {
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        // The toolbar's title is used when the screen has a support action bar, else the activity
        // title; newlines in texts become spaces so each prints on one line.
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + title);
        for (String text : texts(screen.getWindow().getDecorView()))
            System.out.println("   " + text.replace("\n", " "));
        return screen;
    }
}
