/*
 * Checks the start-up chain under Robolectric: launching gives the mouse screen, which opens the
 * connect screen, which in turn opens sign-in.
 */
package com.pelbevik.remote_wifi_mouse;

import static com.pelbevik.remote_wifi_mouse.AppHarness.launch;
import static com.pelbevik.remote_wifi_mouse.AppHarness.next;
import static org.junit.Assert.assertTrue;

import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensConnectScreenWhichAsksForSignIn() {
        assertTrue(launch() instanceof MouseActivity);
        ConnectActivity connect = next(ConnectActivity.class);
        next(LoginActivity.class);
        // The connect screen is expected to finish itself once sign-in is open, so Back does not
        // return to it.
        assertTrue(connect.isFinishing());
    }
}
