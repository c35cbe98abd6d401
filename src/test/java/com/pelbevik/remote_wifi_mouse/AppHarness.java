package com.pelbevik.remote_wifi_mouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as its users do, under Robolectric: starts the stand-ins of stubs/ as programs of
 * their own, routes the app's https requests to the account stand-in, opens the screens that the
 * app starts and waits for its background work.
 */
public class AppHarness {
    /** Made before the factory below is set, so it keeps the JDK's https handler. */
    private static final URL HTTPS = url("https://127.0.0.1/");
    private static volatile URL accountBase;
    private static boolean routed;

    /** A stand-in program; its output lines are kept, and echoed. */
    public static class StandIn {
        final Process process;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        StandIn(String source, String... options) throws IOException {
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), source));
            cmd.addAll(List.of(options));
            process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        System.out.println("[" + source + "] " + line);
                        lines.add(line);
                    }
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** The next line the stand-in printed, or null after the time limit. */
        public String next(long millis) throws InterruptedException {
            return lines.poll(millis, TimeUnit.MILLISECONDS);
        }

        public void stop() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }

    public static StandIn startPc(String... options) throws Exception {
        StandIn pc = new StandIn("stubs/PcProgram.java", options);
        assertNotNull("PC stand-in did not start", pc.next(30000));
        return pc;
    }

    /** Starts the account stand-in and sends every https request of the app to it. */
    public static StandIn startAccountServer() throws Exception {
        StandIn server = new StandIn("stubs/AccountServer.java", "--port", "0");
        String line = server.next(60000);
        assertNotNull("account stand-in did not start", line);
        String port = line.replaceAll(".*127\\.0\\.0\\.1:(\\d+)/.*", "$1");
        System.setProperty("javax.net.ssl.trustStore", line.substring(line.indexOf("trust store ") + 12));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        accountBase = new URL(HTTPS, "//127.0.0.1:" + port + "/");
        synchronized (AppHarness.class) {
            if (!routed) {
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        return new URL(accountBase, u.getFile()).openConnection();
                    }
                });
                routed = true;
            }
        }
        return server;
    }

    /** Gives the device an active Wi-Fi network, as NetworkUtil asks for. */
    public static void wifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the app from its launcher entry. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The screen that the app started last (the one on top), or null; earlier ones are dropped. */
    public static Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            last = i;
        return last;
    }

    /** Opens the screen that the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        Intent intent = lastStarted();
        assertNotNull("no screen was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return (T) open(intent);
    }

    /** Signs in from the app's start; returns the connect screen that opens then. */
    public static ConnectActivity signIn(String user, String password) throws InterruptedException {
        launch();
        next(ConnectActivity.class);
        LoginActivity login = next(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        waitFor("the sign-in reply", () -> login.findViewById(R.id.login).isEnabled());
        return next(ConnectActivity.class);
    }

    /** Picks a menu item from the screen's toolbar menu. */
    public static void menu(Activity screen, int itemId) {
        Toolbar toolbar = screen.findViewById(R.id.main_toolbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("no menu item " + itemId, toolbar.getMenu().performIdentifierAction(itemId, 0));
    }

    /** Taps the view and lets the main thread handle it. */
    public static void tap(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, and the text it shows. */
    public static AlertDialog dialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).toString(), texts(dialog.getWindow().getDecorView()).toString().contains(text));
        return dialog;
    }

    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a person sees on the screen, fields as their content or hint. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? tv.getHint() : tv.getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
