package com.evrivel.lsg.entity;

/**
 * Plain reply {status, message, result}; result is a String (the login token on a login).
 */
public class OnResponse {

    /**
     * Gson fills fields by name, so these must match the reply's keys. Missing keys stay null.
     */
    private String status;
    private String message;
    private String result;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getResult() {
        return result;
    }
}
