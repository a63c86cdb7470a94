package com.evrivel.lsg.entity;

/**
 * Reply of /register.do, /sendMobileKey.do and /updateHeadImg.do; only the status is read.
 */
public class regis {

    /**
     * Gson fills this by name. The three endpoints share it because only the status is checked.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
