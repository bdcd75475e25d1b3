/*
 * Builds each endpoint from one base address read at call time, and keeps the last error text in
 * one shared instance.
 */
package com.miviza.snsplussdk.snssdk.config;

/**
 * The sign-in server's URLs and the last error shown. The server is the system property
 * "snssdk.server", this machine by default.
 */
public class ApiConfig {
    private static ApiConfig instance;
    /**
     * Public and unchecked; reset() sets it back to null.
     */
    public String errorMessage;

    public static ApiConfig getInstance() {
        if (instance == null) instance = new ApiConfig();
        return instance;
    }

    /** Clears the error left by an earlier failure. */
    public void reset() {
        errorMessage = null;
    }

    private String server() {
        // Read on every call, so setting the property at any point before a request is enough. The
        // value should carry no trailing slash, since each path adds its own.
        return System.getProperty("snssdk.server", "http://localhost:8080");
    }

    public String getInitUrl() {
        return server() + "/init?";
    }

    public String getLoginUrl() {
        return server() + "/login";
    }

    public String getBindAccountUrl() {
        return server() + "/bind";
    }

    public String getBaseUrl() {
        return server() + "/api";
    }
}
