/*
 * Gson fills these fields from the JSON reply by matching field names, so renaming a field breaks
 * the mapping unless it is given a serialized name.
 */
package com.evrivel.lsg.entity;

/**
 * Reply of /getTeamDto.do: the user's team in the current activity.
 */
public class Team {

    private String status;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public ResultBean getResult() {
        return result;
    }

    /** The team. */
    public static class ResultBean {

        private int credits;
        /**
         * Kept as text while total credits are an int, so it needs parsing before any sum.
         */
        private String lastTaskCredits;
        private String name;
        private String routeName;
        /**
         * Gson leaves missing numbers at 0, so a route id of 0 cannot be told apart from an absent
         * one.
         */
        private int routeId;

        public int getCredits() {
            return credits;
        }

        public String getLastTaskCredits() {
            return lastTaskCredits;
        }

        public String getName() {
            return name;
        }

        public String getRouteName() {
            return routeName;
        }

        public int getRouteId() {
            return routeId;
        }
    }
}
