/*
 * Mutable data holder for a reply made of a status string, a message string and a nested
 * ResultBean; every field is read and written only through its plain getter and setter, with no
 * validation, conversion or defaulting, so unset strings and the result stay null and unset ints
 * stay 0.
 */
package com.evrivel.lsg.entity;

public class CoordSA {

    private String status;
    private String message;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Static nested class, so it can be created without an outer CoordSA instance; holds a point
     * id, an ad image, text and stay time, and share credits, image and text.
     */
    public static class ResultBean {

        private int coordinatePointId;
        private String adImgUrl;
        private String adText;
        private int adStayTime;
        private int shareCredits;
        private String shareImgUrl;
        /**
         * Typed as Object, so any value can be stored here and callers must check or cast it
         * before use.
         */
        private Object shareText;

        public int getCoordinatePointId() {
            return coordinatePointId;
        }

        public void setCoordinatePointId(int coordinatePointId) {
            this.coordinatePointId = coordinatePointId;
        }

        public String getAdImgUrl() {
            return adImgUrl;
        }

        public void setAdImgUrl(String adImgUrl) {
            this.adImgUrl = adImgUrl;
        }

        public String getAdText() {
            return adText;
        }

        public void setAdText(String adText) {
            this.adText = adText;
        }

        public int getAdStayTime() {
            return adStayTime;
        }

        public void setAdStayTime(int adStayTime) {
            this.adStayTime = adStayTime;
        }

        public int getShareCredits() {
            return shareCredits;
        }

        public void setShareCredits(int shareCredits) {
            this.shareCredits = shareCredits;
        }

        public String getShareImgUrl() {
            return shareImgUrl;
        }

        public void setShareImgUrl(String shareImgUrl) {
            this.shareImgUrl = shareImgUrl;
        }

        public Object getShareText() {
            return shareText;
        }

        public void setShareText(Object shareText) {
            this.shareText = shareText;
        }
    }
}
