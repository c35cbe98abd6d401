/*
 * Single shared entry point that hands login work to a LoginManager. login starts the request, and
 * performLogin later reads its outcome, so performLogin must be called after the started request
 * has finished. The instance is created lazily on the first getInstance call.
 */
package com.pelbevik.remote_wifi_mouse.f;

import com.pelbevik.remote_wifi_mouse.data.model.UserSession;

public class AuthRepository {

    private static volatile AuthRepository instance;

    private LoginManager loginManager;

    // private constructor : singleton access
    private AuthRepository(LoginManager loginManager) {
        this.loginManager = loginManager;
    }

    public static AuthRepository getInstance(LoginManager loginManager) {
        // Later calls return the first instance and ignore their LoginManager argument.
        if (instance == null) {
            instance = new AuthRepository(loginManager);
        }
        return instance;
    }

    private void onLoginSucceeded(UserSession data){
    }

    public void login(String username, String password) {
        loginManager.submitCredentials(username, password);
    }

    public Result<UserSession> performLogin(){
        Result<UserSession> result = loginManager.processLogin();

        // The data is passed on to onLoginSucceeded only for a Success; the Result is returned to
        // the caller unchanged either way.
        if (result instanceof Result.Success) {
            onLoginSucceeded(((Result.Success<UserSession>) result).getData());
        }

        return result;
    }

}
