package com.evrivel.lsg.entity;

/**
 * Reply of /updateUserInfo.do; only the status is read.
 */
public class set_data {

    /**
     * Gson fills this by name; other keys are ignored.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
