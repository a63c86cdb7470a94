package com.evrivel.lsg.entity;

/**
 * Reply of /forgetPassword.do; only the status is read.
 */
public class forget_pw {

    /**
     * Gson fills this by name; other keys are ignored.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
