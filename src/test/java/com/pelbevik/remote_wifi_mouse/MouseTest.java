/*
 * Drives the mouse screen under Robolectric and checks the command lines the app sends to a
 * PC-side listener shared by the whole class, read back in order through pc.next. @Before saves an
 * address, marks it connected, launches the app and empties the received lines, so each test sees
 * only the traffic its own touches, text edits and menu picks cause. Idling the main looper for
 * set spans lets delayed work such as single clicks and section collapses run before the
 * assertions. twoFingers builds two-pointer events, and twoFingerDrag uses it to step a drag until
 * a line other than a pointer move arrives.
 */
package com.pelbevik.remote_wifi_mouse;

import static com.pelbevik.remote_wifi_mouse.AppHarness.dialog;
import static com.pelbevik.remote_wifi_mouse.AppHarness.menu;
import static com.pelbevik.remote_wifi_mouse.AppHarness.next;
import static com.pelbevik.remote_wifi_mouse.AppHarness.touch;
import static com.pelbevik.remote_wifi_mouse.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MouseTest {
    /**
     * Static so that one listener serves every test. pcBelowVersion131IsAskedToUpdate replaces it,
     * so it must leave a default one running for later tests and for stopPc.
     */
    static AppHarness.StandIn pc;
    MouseActivity mouse;

    @BeforeClass
    public static void startPc() throws Exception {
        pc = AppHarness.startPc();
    }

    @AfterClass
    public static void stopPc() throws Exception {
        pc.stop();
    }

    /** The app started with the address of the PC stand-in saved and connected. */
    @Before
    public void startConnected() {
        // commit writes synchronously, so the address is stored before launch reads it; with
        // connectedIp also set, the app starts as connected.
        SettingsStore.getPrefs().edit().putString("ip", "127.0.0.1").commit();
        App.connectedIp = "127.0.0.1";
        mouse = (MouseActivity) AppHarness.launch();
        // Anything sent during launch is dropped, so each pc.next below reads only lines this test
        // caused.
        pc.lines.clear();
    }

    @Test
    public void touchPadMovesClicksAndScrolls() throws Exception {
        View pad = mouse.findViewById(R.id.flTouchPad);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 110, 100);
        // A 10 px move right at the default sensitivity of 21 is expected as x 21.0; the expected
        // values here and in the settings test fit delta × sensitivity ÷ 10.
        assertEquals("me:x:21.0,y:0.0", pc.next(5000));
        touch(pad, MotionEvent.ACTION_UP, 110, 100);

        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        // A single tap is only reported after a wait; 500 ms of idle time lets the delayed left
        // click go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("me:lc", pc.next(5000));

        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        // The second press comes 100 ms after the first tap, so the double click is expected on
        // that press itself, not on its release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        assertEquals("me:dc", pc.next(5000));
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        // After the double click, a further 500 ms must not produce a left click left over from
        // the same taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(pc.next(300));

        // Two fingers dragged down in 10 px steps scroll by +1, and dragged up they scroll by -1.
        assertEquals("me:sc:1", twoFingerDrag(pad, 10));
        assertEquals("me:sc:-1", twoFingerDrag(pad, -10));

        // two fingers resting 400 px apart in height, touched twice, then lifted one by one:
        // neither a scroll nor a pointer jump
        for (int touches = 0; touches < 2; touches++) {
            touch(pad, MotionEvent.ACTION_DOWN, 100, 300);
            // The index bits mark pointer 1 going down, 400 px below the first finger.
            twoFingers(pad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 400);
            for (int i = 0; i < 5; i++)
                twoFingers(pad, MotionEvent.ACTION_MOVE, 300, 400);
            // POINTER_UP with no index bits lifts pointer index 0, the finger at (100,300), and
            // leaves the one at (200,700). The next single-finger move reports exactly that spot,
            // so any move other than 0,0 would mean the pad measured from the lifted finger.
            twoFingers(pad, MotionEvent.ACTION_POINTER_UP, 300, 400);
            touch(pad, MotionEvent.ACTION_MOVE, 200, 700);
            touch(pad, MotionEvent.ACTION_UP, 200, 700);
        }
        // Reads until no line arrives within 500 ms; only zero moves may appear, and no line at
        // all also passes.
        for (String line; (line = pc.next(500)) != null; )
            assertEquals("me:x:0.0,y:0.0", line);
    }

    @Test
    public void buttonsPressAndReleaseWithTheirArt() throws Exception {
        View left = mouse.findViewById(R.id.flLeftButton), right = mouse.findViewById(R.id.flRightButton);
        touch(left, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("me:ld", pc.next(5000));
        // getCreatedFromResId ties the background to the drawable it was loaded from, so this
        // checks the pressed art.
        assertEquals(R.drawable.left_button_on, shadowOf(left.getBackground()).getCreatedFromResId());
        touch(left, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("me:lu", pc.next(5000));
        for (int i = 0; i < 5; i++) {
            // a quick tap: the press goes out before the release
            touch(left, MotionEvent.ACTION_DOWN, 1, 1);
            touch(left, MotionEvent.ACTION_UP, 1, 1);
        }
        // The five quick taps must arrive as five ordered down/up pairs, never with a release
        // ahead of its press.
        for (int i = 0; i < 5; i++)
            assertEquals("me:ld,me:lu", pc.next(5000) + "," + pc.next(5000));
        assertEquals(R.drawable.left_button_off, shadowOf(left.getBackground()).getCreatedFromResId());
        touch(right, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("me:rd", pc.next(5000));
        assertEquals(R.drawable.left_button_on, shadowOf(right.getBackground()).getCreatedFromResId());
        touch(right, MotionEvent.ACTION_UP, 1, 1);
        assertEquals("me:ru", pc.next(5000));
    }

    @Test
    public void keyboardButtonAndTypedText() throws Exception {
        View keyboard = mouse.findViewById(R.id.flKeyboardButton);
        InputMethodManager imm = (InputMethodManager) mouse.getSystemService(Context.INPUT_METHOD_SERVICE);
        touch(keyboard, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.keyboard1, shadowOf(keyboard.getBackground()).getCreatedFromResId());
        touch(keyboard, MotionEvent.ACTION_UP, 1, 1);
        assertEquals(R.drawable.keyboard0, shadowOf(keyboard.getBackground()).getCreatedFromResId());
        // The keyboard button toggles the soft input: this first press shows it, and the second
        // press below hides it.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        EditText text = mouse.findViewById(R.id.etAdvancedText);
        // insert at index 1 relies on the field already holding a character. A typed letter goes
        // out as sk with its text, while a deletion, a space and a newline go out as kc codes 8,
        // 32 and 13, so a newline is sent as 13, not 10.
        text.getText().insert(1, "a");
        assertEquals("me:sk:a", pc.next(5000));
        text.getText().delete(0, 1);
        assertEquals("me:kc:8", pc.next(5000));
        text.getText().insert(1, " ");
        assertEquals("me:kc:32", pc.next(5000));
        text.getText().insert(1, "\n");
        assertEquals("me:kc:13", pc.next(5000));
        assertEquals("  ", text.getText().toString());

        touch(keyboard, MotionEvent.ACTION_DOWN, 1, 1);
        touch(keyboard, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void pcBelowVersion131IsAskedToUpdate() throws Exception {
        // The shared listener is stopped before a replacement reporting another version is
        // started.
        pc.stop();
        try {
            pc = AppHarness.startPc("--version", "1.2");
            AppHarness.launch();
            // waitFor polls until the update dialog exists; dialog then checks that its message
            // matches.
            waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null);
            dialog("You are running an old version");
            pc.stop();

            // Clearing the last dialog means the assertNull below sees only what the 1.31 launch
            // shows.
            ShadowDialog.reset();
            pc = AppHarness.startPc("--version", "1.31");
            AppHarness.launch();
            touch(mouse.findViewById(R.id.flLeftButton), MotionEvent.ACTION_DOWN, 1, 1);
            assertEquals("me:ld", pc.next(5000));
            // 500 ms of idle time gives a late update dialog the chance to appear before the test
            // asserts that none did.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            pc.stop();
            // finally restores a default listener even when an assertion fails, so later tests and
            // stopPc find one running.
            pc = AppHarness.startPc();
        }
    }

    @Test
    public void sensitivitySettingScalesTheMoves() throws Exception {
        menu(mouse, R.id.action_settings);
        SettingActivity settings = next(SettingActivity.class);
        TextView value = settings.findViewById(R.id.sense_value);
        assertEquals("Mouse Sensitivity : 21", value.getText().toString());
        ((SeekBar) settings.findViewById(R.id.mouse_sense)).setProgress(49);
        // The label shows progress plus one: progress 49 is shown as 50 but stored as 49 under
        // msent.
        assertEquals("Mouse Sensitivity : 50", value.getText().toString());
        assertEquals(49, SettingsStore.getPrefs().getInt("msent", 0));

        AppHarness.returnTo(mouse);
        View pad = mouse.findViewById(R.id.flTouchPad);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 100);
        touch(pad, MotionEvent.ACTION_MOVE, 110, 96);
        // A move of (10, -4) at sensitivity 50 gives 50.0 and -20.0, the same delta × sensitivity
        // ÷ 10 as at the default of 21.
        assertEquals("me:x:50.0,y:-20.0", pc.next(5000));
    }

    @Test
    public void menuOpensEachScreenAndTheMakersApps() throws Exception {
        menu(mouse, R.id.change_ip);
        AppHarness.started(ConnectActivity.class);
        menu(mouse, R.id.action_help);
        next(HelpActivity.class);
        menu(mouse, R.id.action_about);
        AboutActivity about = next(AboutActivity.class);
        assertEquals("Remote WiFi Mouse\nVersion 1.0", ((TextView) about.findViewById(R.id.about_text)).getText().toString());

        ComponentName installed = new ComponentName("com.pelbevik.braina", "com.pelbevik.braina.Main");
        // Registering this component with a launcher filter makes the package resolvable as
        // installed, so the menu is expected to start that component directly.
        shadowOf(mouse.getPackageManager()).addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mouse.getPackageManager()).addIntentFilterForActivity(installed, launcher);
        menu(mouse, R.id.action_brainapc);
        assertEquals(installed, AppHarness.lastStarted().getComponent());
        // No package is registered for this item, so it is expected to open a store page through
        // ACTION_VIEW.
        menu(mouse, R.id.action_brainaaichat);
        Intent store = AppHarness.lastStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pelbevik.braina_ai_chat_command", store.getDataString());

        menu(mouse, R.id.action_logout);
        // button1 is the dialog's positive button; confirming logout is expected to lead back to
        // the connect screen.
        AppHarness.tap(dialog("Are you sure you want to logout?").findViewById(android.R.id.button1));
        AppHarness.started(ConnectActivity.class);
    }

    @Test
    public void helpSectionsExpandAndCollapse() throws Exception {
        menu(mouse, R.id.action_help);
        HelpActivity help = next(HelpActivity.class);
        LinearLayout sections = help.findViewById(R.id.main_container);
        // Four sections are expected, and the second is used because it starts collapsed.
        assertEquals(4, sections.getChildCount());
        assertEquals("Introduction", ((TextView) sections.getChildAt(0).findViewById(R.id.header_text)).getText().toString());
        View header = sections.getChildAt(1).findViewById(R.id.header_text);
        View content = sections.getChildAt(1).findViewById(R.id.content_container);
        assertEquals(View.GONE, content.getVisibility());
        AppHarness.tap(header);
        assertEquals(View.VISIBLE, content.getVisibility());
        TextView text = content.findViewById(R.id.content_text);
        assertTrue(text.getText().toString().startsWith("Follow the steps given below"));
        // URL spans together with LinkMovementMethod make the links in the help text tappable.
        assertTrue(text.getUrls().length > 0 && text.getMovementMethod() instanceof LinkMovementMethod);
        AppHarness.tap(header);
        // The check comes after 1000 ms of idle time, so a collapse that hides the content later
        // still counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void withoutAnAddressTapsOpenTheConnectScreen() throws Exception {
        // The saved address is removed and connectedIp emptied, so the app starts with nothing to
        // connect to.
        SettingsStore.getPrefs().edit().remove("ip").commit();
        App.connectedIp = "";
        MouseActivity unconnected = (MouseActivity) AppHarness.launch();
        AppHarness.started(ConnectActivity.class);
        View pad = unconnected.findViewById(R.id.flTouchPad);
        touch(pad, MotionEvent.ACTION_DOWN, 50, 50);
        touch(pad, MotionEvent.ACTION_UP, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppHarness.started(ConnectActivity.class);
        touch(unconnected.findViewById(R.id.flLeftButton), MotionEvent.ACTION_DOWN, 1, 1);
        // A press alone starts nothing; the connect screen opens on release, and the PC receives
        // no line at all.
        assertNull(AppHarness.lastStarted());
        touch(unconnected.findViewById(R.id.flLeftButton), MotionEvent.ACTION_UP, 1, 1);
        AppHarness.started(ConnectActivity.class);
        assertNull(pc.next(500));
    }

    /** Drags two fingers side by side in steps of dy until the app sends a line other than a move. */
    String twoFingerDrag(View pad, int dy) throws InterruptedException {
        // The first finger goes down alone, then index 1 joins at (200,300); with gap 0 both stay
        // at the same y, so step i puts them at y = 300 + i·dy, e.g. 400 after ten steps of 10.
        touch(pad, MotionEvent.ACTION_DOWN, 100, 300);
        twoFingers(pad, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 0);
        for (int i = 1; i <= 30; i++) {
            twoFingers(pad, MotionEvent.ACTION_MOVE, 300 + i * dy, 0);
            // A 50 ms wait per step keeps the drag moving. Only the 30th step waits 5000 ms, and
            // after that the method gives up with null.
            String line = pc.next(i == 30 ? 5000 : 50);
            // Pointer moves sent during the drag are skipped, so only the scroll line, or another
            // non-move line, is returned.
            while (line != null && line.startsWith("me:x:"))
                line = pc.next(50);
            if (line != null) {
                // Lifting ends the gesture, so it does not carry over into the next drag.
                touch(pad, MotionEvent.ACTION_UP, 100, 300 + i * dy);
                return line;
            }
        }
        return null;
    }

    /** Two fingers, 100 px apart sideways; the second one is gap px lower than the first. */
    static void twoFingers(View pad, int action, float y, float gap) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            coords[i].x = 100 + 100 * i;
            coords[i].y = y + gap * i;
        }
        long now = SystemClock.uptimeMillis();
        // Both times are now and the event has 2 pointers; meta and button state are 0, x and y
        // precision 1, and device, edge flags, source and flags 0.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Idling runs anything the pad posted before the caller sends the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
