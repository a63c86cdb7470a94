/*
 * Gson maps one page of the ranking reply into a status and a list of teams.
 */
package com.evrivel.lsg.entity;

import java.util.List;

/**
 * Reply of /getTeamRanking.do: one page of the ranking.
 */
public class TeamRanking {

    private String status;
    /**
     * Null, not empty, when the reply has no result key.
     */
    private List<ResultBean> result;

    public String getStatus() {
        return status;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    /** One team; consumingTime is in milliseconds. */
    public static class ResultBean {

        private String teamNumber;
        private String name;
        private int credits;
        /**
         * Milliseconds, so 3723000 is 1 hour, 2 minutes and 3 seconds; a long avoids the int
         * overflow past about 24.8 days.
         */
        private long consumingTime;
        private String startTimeStr;
        private String endTimeStr;

        public String getTeamNumber() {
            return teamNumber;
        }

        public String getName() {
            return name;
        }

        public int getCredits() {
            return credits;
        }

        public long getConsumingTime() {
            return consumingTime;
        }

        public String getStartTimeStr() {
            return startTimeStr;
        }

        public String getEndTimeStr() {
            return endTimeStr;
        }
    }
}
