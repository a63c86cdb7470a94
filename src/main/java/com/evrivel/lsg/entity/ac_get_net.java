/*
 * Gson maps the activity list reply into a status and one bean per activity, with every time kept
 * as a string for the caller to parse.
 */
package com.evrivel.lsg.entity;

import java.util.List;

/**
 * Reply of /getActivitysByUser.do: the activities, times as "yyyy-MM-dd HH:mm:ss".
 */
public class ac_get_net {

    private String status;
    private List<ResultBean> result;

    public String getStatus() {
        return status;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    /** One activity; teamStatus is null when the user has no team in it. */
    public static class ResultBean {

        /**
         * Gson leaves this at 0 if the reply lacks an id.
         */
        private int id;
        private String title;
        private String imgUrl;
        private String startTimeStr;
        private String endTimeStr;
        /**
         * The server's clock at reply time, in the same string form as the start and end, so spans
         * can be measured between server times without using the phone's clock.
         */
        private String sysCurrTimeStr;
        /**
         * The server's raw status string; it is null when absent.
         */
        private String activityStatusType;
        private String teamStatus;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public String getStartTimeStr() {
            return startTimeStr;
        }

        public String getEndTimeStr() {
            return endTimeStr;
        }

        public String getSysCurrTimeStr() {
            return sysCurrTimeStr;
        }

        public String getActivityStatusType() {
            return activityStatusType;
        }

        public String getTeamStatus() {
            return teamStatus;
        }
    }
}
