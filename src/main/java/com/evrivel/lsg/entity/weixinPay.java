/*
 * Gson maps the payment order reply into the order number plus the partner id, prepay id, nonce,
 * timestamp and signature of a WeChat pay request.
 */
package com.evrivel.lsg.entity;

/**
 * Reply of /getAppPayPackage.do: the order and its WeChat pay fields.
 */
public class weixinPay {

    private String status;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public ResultBean getResult() {
        return result;
    }

    /** The order. */
    public static class ResultBean {

        private String orderNumber;
        private String partnerid;
        private String prepayid;
        private String noncestr;
        /**
         * A string as sent, not a number, so it passes on unchanged.
         */
        private String timestamp;
        /**
         * Passed on as given; the device computes no signature of its own.
         */
        private String sign;

        public String getOrderNumber() {
            return orderNumber;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
