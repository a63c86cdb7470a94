package com.evrivel.lsg.entity;

/**
 * Reply holding a message only.
 */
public class Question {

    /**
     * The only field read from the reply. Other keys are ignored.
     */
    private String message;

    public String getMessage() {
        return message;
    }
}
