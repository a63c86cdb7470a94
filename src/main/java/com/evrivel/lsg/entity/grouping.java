/*
 * Gson maps the route list reply into a status and a list of id and name pairs.
 */
package com.evrivel.lsg.entity;

import java.util.List;

/**
 * Reply of /getRoutesByActivity.do: the routes of the activity.
 */
public class grouping {

    private String status;
    private List<ResultBean> result;

    public String getStatus() {
        return status;
    }

    public List<ResultBean> getResult() {
        return result;
    }

    /** One route. */
    public static class ResultBean {

        /**
         * 0 when the reply has no id, since Gson leaves unset ints at their default.
         */
        private int id;
        private String name;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
