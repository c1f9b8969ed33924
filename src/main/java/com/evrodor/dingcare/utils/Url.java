package com.evrodor.dingcare.utils;

/**
 * Hosts and pages of the app's server.
 */
public class Url {

    /** Base of the user API (login, register, password, user info). */
    public static final String USER_HOST = "https://user.example/";

    /** Base of the app API (version check). */
    public static final String HOST = "https://app.example/";

    public static final String ABOUT_US = "https://user.example/about";

    public static final String REGISTER_ATTENTION = "https://user.example/agreement";
}
