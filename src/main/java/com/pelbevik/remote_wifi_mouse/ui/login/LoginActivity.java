/*
 * Sign-in screen. A tap disables the fields and passes the name and password to
 * AuthRepository.login, and they stay disabled until enableLoginFields runs with the reply.
 * performLogin then gives the result: success loads the user id from the stored session and
 * replaces this screen with ConnectActivity, failure shows the error's message as a toast and
 * leaves the fields ready for another try.
 */
package com.pelbevik.remote_wifi_mouse.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelbevik.remote_wifi_mouse.App;
import com.pelbevik.remote_wifi_mouse.ConnectActivity;
import com.pelbevik.remote_wifi_mouse.R;
import com.pelbevik.remote_wifi_mouse.UiUtil;
import com.pelbevik.remote_wifi_mouse.data.model.UserSession;
import com.pelbevik.remote_wifi_mouse.f.AuthRepository;
import com.pelbevik.remote_wifi_mouse.f.LoginManager;
import com.pelbevik.remote_wifi_mouse.f.Result;

/**
 * Takes the account's user name and password. LoginTask calls enableLoginFields when the
 * server's reply is in.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Static handles set in onCreate, holding the most recently created screen and the application
     * context for code that has no reference to this activity.
     */
    public static LoginActivity instance;
    public static Context appContext;

    private EditText usernameText;
    private EditText passwordText;
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiUtil.applyTheme(this);
        setContentView(R.layout.activity_login);
        instance = this;
        appContext = getApplicationContext();
        App.trackScreen(this, "Login");

        usernameText = findViewById(R.id.username);
        passwordText = findViewById(R.id.password);
        loginButton = findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another sign-in while one is
                // pending; the tests take the login button's return to enabled as the sign-in
                // reply having arrived.
                setFieldsEnabled(false);
                // The user name is trimmed but the password is passed as typed, spaces included.
                AuthRepository.getInstance(new LoginManager()).login(
                        usernameText.getText().toString().trim(), passwordText.getText().toString());
            }
        });
    }

    private void setFieldsEnabled(boolean enabled) {
        usernameText.setEnabled(enabled);
        passwordText.setEnabled(enabled);
        loginButton.setEnabled(enabled);
    }

    public void enableLoginFields() {
        setFieldsEnabled(true);
        Result<UserSession> result = AuthRepository.getInstance(new LoginManager()).performLogin();
        if (result instanceof Result.Success) {
            // Runs before ConnectActivity starts, so App.userId already holds the new session's id
            // there.
            App.loadUserId();
            startActivity(new Intent(this, ConnectActivity.class));
            finish();
        } else {
            Toast.makeText(this, ((Result.Error) result).getException().getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
