package com.evrivel.lsg.entity;

import java.util.List;

/**
 * Reply of /getCoordiantePoint.do: the points of the route in order.
 */
public class CoordiantePoint {

    private String status;
    /**
     * Gson fills fields by name. The list order is the order of the points on the route.
     */
    private List<ResultBean> result;

    public String getStatus() {
        return status;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    /** One point; flagImgUrl is relative to App.URL. */
    public static class ResultBean {

        private String name;
        private String endTimeStr;
        /**
         * Relative path; prepend App.URL to load it.
         */
        private String flagImgUrl;
        private String explain;

        public String getName() {
            return name;
        }

        public String getEndTimeStr() {
            return endTimeStr;
        }

        public String getFlagImgUrl() {
            return flagImgUrl;
        }

        public String getExplain() {
            return explain;
        }
    }
}
