/*
 * Gson maps the share sign-in reply into a status and the credits awarded.
 */
package com.evrivel.lsg.entity;

/**
 * Reply of /shareSignTask.do.
 */
public class shareSignTask {

    private String status;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public ResultBean getResult() {
        return result;
    }

    /** Credits given for the share. */
    public static class ResultBean {

        /**
         * 0 when the reply leaves it out.
         */
        private int taskCredit;

        public int getTaskCredit() {
            return taskCredit;
        }
    }
}
