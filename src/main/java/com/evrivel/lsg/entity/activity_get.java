package com.evrivel.lsg.entity;

/**
 * Only its nested ResultBean is referenced (as a list element type).
 */
public class activity_get {

    /**
     * No fields, so Gson reads no keys into it.
     */
    public static class ResultBean {
    }
}
