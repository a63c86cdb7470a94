package com.evrivel.lsg.entity;

/**
 * EventBus event carrying a short message.
 */
public class FirstEvent {

    /**
     * The message as given; it may be null.
     */
    private String mMsg;

    public FirstEvent(String msg) {
        mMsg = msg;
    }

    public String getMsg() {
        return mMsg;
    }
}
