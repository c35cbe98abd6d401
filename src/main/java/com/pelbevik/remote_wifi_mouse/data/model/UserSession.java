/*
 * Holds two kinds of state. The id and display name belong to an instance and are fixed at
 * construction, while the profile fields and the synced flag are static, so the whole process
 * shares one profile that the setters overwrite in place.
 */
package com.pelbevik.remote_wifi_mouse.data.model;

/**
 * The signed-in user: the session made at login, and the profile that ProfileFetchTask fills in.
 */
public class UserSession {
    private final String userId;
    private final String displayName;

    /**
     * Static and starting as "", so a read before the profile fetch completes gives an empty
     * string rather than null; the tests poll getEmail until it holds the account's address.
     */
    private static String firstName = "";
    private static String lastName = "";
    private static String email = "";
    private static String city = "";
    private static String country = "";
    private static String gender = "";
    private static String birthdate = "";
    private static String area = "";
    private static boolean synced;

    public UserSession(String userId, String displayName) {
        this.userId = userId;
        this.displayName = displayName;
    }

    public static String getEmail() {
        return email;
    }

    public static void setEmail(String email) {
        UserSession.email = email;
    }

    public static void setFirstName(String firstName) {
        UserSession.firstName = firstName;
    }

    public static void setLastName(String lastName) {
        UserSession.lastName = lastName;
    }

    public static void setCity(String city) {
        UserSession.city = city;
    }

    public static void setCountry(String country) {
        UserSession.country = country;
    }

    public static void setGender(String gender) {
        UserSession.gender = gender;
    }

    public static void setBirthdate(String birthdate) {
        UserSession.birthdate = birthdate;
    }

    public static void setArea(String area) {
        UserSession.area = area;
    }

    /** Whether the profile was read in full from the server. */
    public static void onSyncChanged(boolean synced) {
        UserSession.synced = synced;
    }
}
