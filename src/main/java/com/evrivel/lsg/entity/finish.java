package com.evrivel.lsg.entity;

/**
 * Reply of /out.do; only the status is read.
 */
public class finish {

    /**
     * Gson fills this by name; other keys are ignored.
     */
    private String status;

    public String getStatus() {
        return status;
    }
}
