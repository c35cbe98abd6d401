package com.pelbevik.remote_wifi_mouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;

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
import java.util.Map;
import java.util.WeakHashMap;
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
    private static StandIn account;
    /**
     * Weak keys let activities the tests no longer reference be collected; returnTo looks screens
     * up here.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /** A stand-in program; its output lines are kept, and echoed. */
    public static class StandIn {
        final Process process;
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        StandIn(String source, String... options) throws IOException {
            // Runs the source file with this JDK's java launcher, which compiles and runs it in
            // one step; the process inherits the test JVM's working directory, so the stubs/ path
            // is relative to it.
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), source));
            cmd.addAll(List.of(options));
            // Errors go straight to the test's own stderr; only stdout is read and queued.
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
            // Daemon so the reader never keeps the JVM alive; it ends by itself when the process
            // closes its output.
            reader.setDaemon(true);
            reader.start();
        }

        /** The next line the stand-in printed, or null after the time limit. */
        public String next(long millis) throws InterruptedException {
            // Each line is taken once: a later call returns the following line, and null means
            // nothing arrived within millis.
            return lines.poll(millis, TimeUnit.MILLISECONDS);
        }

        public void stop() throws InterruptedException {
            process.destroy();
            // Waits for exit so the process is gone before stop returns.
            process.waitFor();
        }
    }

    public static StandIn startPc(String... options) throws Exception {
        StandIn pc = new StandIn("stubs/PcProgram.java", options);
        assertNotNull("PC stand-in did not start", pc.next(30000));
        return pc;
    }

    /**
     * Starts the account stand-in, once for the test JVM (the platform keeps the first trust store
     * it reads), stops it when the JVM exits, and sends every https request of the app to it.
     */
    public static synchronized StandIn accountServer() throws Exception {
        if (account != null)
            return account;
        account = new StandIn("stubs/AccountServer.java", "--port", "0");
        Runtime.getRuntime().addShutdownHook(new Thread(account.process::destroy));
        String line = account.next(60000);
        assertNotNull("account stand-in did not start", line);
        // Everything after "trust store " (12 characters) is taken as the store's path, so the
        // path must end the line.
        System.setProperty("javax.net.ssl.trustStore", line.substring(line.indexOf("trust store ") + 12));
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // made before the factory is set, so it keeps the JDK's https handler
        URL base = new URL(line.replaceAll(".*(https://\\S+/).*", "$1"));
        // Returning null for other protocols leaves them to the JDK's built-in handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // getFile is the path with its query, resolved against base, so only the scheme,
                // host and port of the app's URL change; if base used this handler, this call
                // would come back into it without end.
                return new URL(base, u.getFile()).openConnection();
            }
        });
        return account;
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 s of wall time; the condition is tested before each round, so one
        // already true returns at once.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // Runs the tasks queued on the main looper, then sleeps 20 ms so background threads
            // can finish and post their results for the next round.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The screen that the app's last start opened. */
    public static Activity launched;

    /** Starts the app from its launcher entry. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // Also sets launched, which ConnectTest and AppStart read to reach the launcher screen.
        return launched = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The screen that the app started last (the one on top), or null; earlier ones are dropped. */
    public static Intent lastStarted() {
        Intent last = null;
        // Drains Robolectric's record of started activities, so a second call returns null unless
        // the app has started more screens since.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            last = i;
        return last;
    }

    /** Checks that the screen the app started last is of the class. */
    public static Intent started(Class<? extends Activity> expected) {
        Intent intent = lastStarted();
        assertNotNull("no screen was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the screen that the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Class<T> expected) {
        // The cast matches because started has already compared the intent's class with expected.
        return (T) open(started(expected));
    }

    /** Signs in from the app's start; returns the connect screen that opens then. */
    public static ConnectActivity signIn(String user, String password) throws InterruptedException {
        // The launcher screen starts ConnectActivity, which starts LoginActivity while nobody is
        // signed in; a successful reply makes LoginActivity start ConnectActivity again.
        launch();
        next(ConnectActivity.class);
        submit(next(LoginActivity.class), user, password);
        return next(ConnectActivity.class);
    }

    /** Types the user name and password, taps sign-in and waits for the reply. */
    public static void submit(LoginActivity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        tap(login.findViewById(R.id.login));
        // LoginActivity re-enables the button only when enableLoginFields runs on the reply, so
        // this waits for success and failure alike.
        waitFor("the sign-in reply", () -> login.findViewById(R.id.login).isEnabled());
    }

    /** Types the address, taps connect and waits until the screen closes or the button is back. */
    public static void connectTo(ConnectActivity connect, String ip) throws InterruptedException {
        ((EditText) connect.findViewById(R.id.ip_text)).setText(ip);
        tap(connect.findViewById(R.id.btnSignIn));
        // A successful connection finishes the screen; a failed one re-enables the button.
        waitFor("the PC's reply", () -> connect.isFinishing() || connect.findViewById(R.id.btnSignIn).isEnabled());
    }

    /** Picks a menu item from the screen's toolbar menu. */
    public static void menu(Activity screen, int itemId) {
        Toolbar toolbar = screen.findViewById(R.id.main_toolbar);
        // Runs the main looper's tasks due in the next 100 ms of its clock before the menu is
        // used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // performIdentifierAction returns false when the menu has no item with that id.
        assertTrue("no menu item " + itemId, toolbar.getMenu().performIdentifierAction(itemId, 0));
    }

    /** Touches the view with one finger at (x, y). */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and metaState is 0; handlers posted by the
        // touch run before this returns.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and lets the main thread handle it. */
    public static void tap(View view) {
        // performClick returns true only when a click listener was called, so tapping a view
        // without one fails the test.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog on top, which shows the text. */
    public static Dialog dialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue(dialog.isShowing());
        // The message is the list of texts the dialog shows, so a failure prints what was there
        // instead.
        assertTrue(texts(dialog.getWindow().getDecorView()).toString(), texts(dialog.getWindow().getDecorView()).toString().contains(text));
        return dialog;
    }

    static Activity open(Intent intent) {
        try {
            // The class comes from the intent's component, so only explicit intents can be opened.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives create, start, postCreate and resume, and makes the activity visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            ShadowViewRootImpl window = Shadow.extract(controller.get().getWindow().getDecorView().getViewRootImpl());
            // Gives the window focus as the system would once it is shown, so code that waits for
            // focus runs now.
            window.callWindowFocusChanged(true);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Comes back to a screen that another one covered, as when that one closes. */
    public static void returnTo(Activity screen) {
        // Replays being covered and uncovered; a screen not opened through open has no controller
        // here and this throws NullPointerException.
        controllers.get(screen).pause().stop().restart().start().resume();
    }

    /** The texts a person sees on the screen, fields as their content or hint. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, which is skipped.
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field gives its hint, as a person would see it; texts are trimmed, blank
            // ones dropped, and the order is depth-first.
            CharSequence text = tv.getText().length() == 0 && tv instanceof EditText ? tv.getHint() : tv.getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }
}
