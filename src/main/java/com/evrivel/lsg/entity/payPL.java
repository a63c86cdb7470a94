/*
 * Gson maps the team reply into the fields the fee screen reads and ignores any other JSON keys.
 */
package com.evrivel.lsg.entity;

/**
 * Reply of /getTeamDto.do as read by the fee screen.
 */
public class payPL {

    private String status;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public ResultBean getResult() {
        return result;
    }

    /** The team; price is per person. */
    public static class ResultBean {

        private int id;
        private String name;
        private String activityName;
        private int peopleNumber;
        /**
         * The per-person price as a double; a total is peopleNumber times price, e.g. 3 × 25.5 =
         * 76.5, though binary doubles can add small rounding errors.
         */
        private double price;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getActivityName() {
            return activityName;
        }

        public int getPeopleNumber() {
            return peopleNumber;
        }

        public double getPrice() {
            return price;
        }
    }
}
