/*
 * Shows a help screen made of collapsible sections, one per entry in a pair of parallel arrays of
 * header titles and HTML bodies. onCreate sets up the theme and toolbar, then finds the container
 * that populateItems fills with one inflated item per header. Each item's header toggles its body
 * between shown and hidden, and the bodies render their HTML with tappable links. The toolbar's up
 * arrow is routed to the same path as the back button.
 */
package com.pelbevik.remote_wifi_mouse;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class HelpActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;
    private LinearLayout mainContainer;

    /**
     * Parallel to sectionContents by index; populateItems loops over this array's length, so both
     * arrays must have the same count (four each), or an extra header would read past the end of
     * sectionContents.
     */
    private String[] headers = {"Introduction", "How to connect app with PC?", "How to use?", "Errors & Troubleshooting"};
    private String introHtml = "<p>Remote WiFi Mouse is an app designed to work as an external wireless mouse and keyboard or input program for Windows PC. Please note that to make this work, you will also need to install a software i.e. <b>Braina</b> (free version) on your Windows computer. You can download Braina for PC from this link: <a href=\"https://www.vendor.example/braina/download.html\">https://www.vendor.example/braina/download.html</a></p>";

    private String connectionStepsHtml = "Follow the steps given below to connect this app with Braina installed on your PC over WLAN/WiFi:" +
            "<p>1) Ensure that your PC and android device are connected to the same WiFi network. You can also use WiFi hotspot facility to connect devices. Also make sure that Braina is running on your PC.</p> " +
            "<p>2) Now in order to connect, you will need IP address of your PC on the WiFi network. To get the IP, goto Tools menu -> Settings -> Speech Recognition from Braina on PC. From the \"Speech Option\" dropdown select \"Use Braina for Android App\". " +
            "<p>3) You will see a list of IP addresses. In the Android app, tap on \"Change IP Address\" icon. Now enter the first IP address on the list and click connect. If you get an error, try entering the remaining IP addresses in the list one by one till you get connected.</p> " +
            "<p><font color=\"red\">Note:</font> If there are firewalls in your network, the app might not connect successfully with Braina on your computer.</p>" +
            "<p>Read Frequently Asked Questions: <a href=\"https://www.vendor.example/braina/android/faq.html\">https://www.vendor.example/braina/android/faq.html</a></p> " +
            "<p><b>Tip:</b> If you have the latest version of Braina on PC, and if the PC is connected to the Internet, you will see your PC device listed under \"Your online PC Devices\". Simply tap on the \"Connect via WLAN/WiFi\" button besides your listed PC device to connect automatically without having to follow steps mentioned above.</p>";

    private String controlsHtml = "You can slide finger on your phone's screen to make the PC/Laptop mouse cursor make movement. Tap on the touchpad area to click. Tap twice rapidly to double click. Special buttons for Left click and Right click are also provided below the mouse touchpad area.</p>" +
            " <p>To use remote keyboard, press the keyboard button.</p>" +
            "<p>You may adjust the mouse cursor speed or sensitivity through the Settings menu.";

    private String troubleshootingHtml = "<p><b>No online PC devices found!</b><p>" +
            "<p>This message is displayed, when none of your PC devices can be found. Make sure that Braina is running on PC and PC is connected to the Internet. Try connecting again by tapping the green refresh button besides the error.</p>" +
            "<p><b>Searching for online devices...</b><p><p>This message is displayed when the app is searching for online PC devices. Generally it does not take more than 5 seconds to search for devices. If this message is displayed for long period then there may be some issue and you may need to restart your app to search for PC devices again.</p>" +
            "<p><b>Processing for previous input is not complete yet</b><p><p>This error is displayed when Braina on PC has not completed processing of the previous command and you have given another command. Please make sure that no dialogs are open in Braina's window on PC.</p>" +
            "<p><b>Current connection mode is via WiFi but Wifi/Hotspot is not connected!</b></p><p>This message is displayed when your Android device is not connected to a WiFi network.</p>" +
            "<p><b>Unable to search devices!</b></p><p>This message is displayed when there is some error while searching for online PC devices. Tap on the green refresh button on the right side of the error message to retry searching.</p> " +
            "<p>Read Frequently Asked Questions: <a href=\"https://www.vendor.example/remote_wifi_mouse/faqs.html\">https://www.vendor.example/remote_wifi_mouse/faqs.html</a></p>";

    /**
     * Instance initializers run in textual order, so this array must stay below the four strings
     * it lists; declared above them, it would hold four nulls.
     */
    private String[] sectionContents = {introHtml, connectionStepsHtml, controlsHtml, troubleshootingHtml};

    /**
     * Requires mainContainer to be set already, because every item is appended to it. Header i is
     * paired with body i, so with the current arrays the third item shows the controls text.
     */
    private void populateItems() {
        for (int i = 0; i < headers.length; i++) {
            // With no parent passed, the layout attributes on the help_item root are not applied
            // at inflation; addView later gives the item the container's default layout
            // parameters.
            View item = LayoutInflater.from(this).inflate(R.layout.help_item, null, false);
            TextView headerText = item.findViewById(R.id.header_text);
            headerText.setText(headers[i]);
            // Declared final so the anonymous click listener below can capture it, and each
            // listener keeps its own item's container.
            final LinearLayout contentContainer = item.findViewById(R.id.content_container);
            // Tapping a header expands or collapses its section
            headerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any state other than VISIBLE, whether GONE or INVISIBLE, falls to the show
                    // branch, so a section hidden either way opens on the next tap.
                    if (contentContainer.getVisibility() == View.VISIBLE)
                        UiUtil.hideAnimated(contentContainer, true);
                    else
                        UiUtil.showAnimated(contentContainer);
                }
            });
            final TextView content_text = item.findViewById(R.id.content_text);
            // Without a LinkMovementMethod, the anchor spans produced by Html.fromHtml would be
            // drawn but would not react to taps.
            content_text.setMovementMethod(LinkMovementMethod.getInstance());
            content_text.setText(Html.fromHtml(sectionContents[i]));
            mainContainer.addView(item);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so whatever it applies to the activity is already in
        // effect when the layout is inflated.
        UiUtil.applyTheme(this);
        setContentView(R.layout.activity_help);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after setSupportActionBar has run. Calling
        // it earlier would give null, and setTitle would then throw.
        actionBar = getSupportActionBar();
        actionBar.setTitle("Help");
        App.trackScreen(this, "Help");
        actionBar.setDisplayHomeAsUpEnabled(true);
        new SettingsStore(this);
        // Must be assigned before populateItems, which adds every help item to this container.
        mainContainer = findViewById(R.id.main_container);
        populateItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result of the superclass call is ignored, and the method returns true for every
        // item, so this activity always consumes menu selections.
        super.onOptionsItemSelected(item);
        // android.R.id.home is the up arrow enabled by setDisplayHomeAsUpEnabled, and
        // onBackPressed gives it the same behavior as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Only defers to the superclass; the screen needs no refresh when it returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
