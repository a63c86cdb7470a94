/*
 * Gson maps the profile reply into a status and one bean of account, identity and clothing fields,
 * each kept as the string the server sent.
 */
package com.evrivel.lsg.entity;

/**
 * Reply of /getUser.do: the user's profile.
 */
public class user_information {

    private String status;
    private ResultBean result;

    public String getStatus() {
        return status;
    }

    public ResultBean getResult() {
        return result;
    }

    /** The profile; headImgUrl is relative to App.URL. */
    public static class ResultBean {

        private String userAccount;
        private String username;
        private String nickname;
        /**
         * A relative path, so the full address is App.URL followed by this value.
         */
        private String headImgUrl;
        private String sex;
        /**
         * A date kept as the server's string; nothing here parses it.
         */
        private String birthdateStr;
        private String cardType;
        /**
         * Stored as a string, so any leading zeros survive.
         */
        private String cardNumber;
        private String clothesSize;

        public String getUserAccount() {
            return userAccount;
        }

        public String getUsername() {
            return username;
        }

        public String getNickname() {
            return nickname;
        }

        public String getHeadImgUrl() {
            return headImgUrl;
        }

        public String getSex() {
            return sex;
        }

        public String getBirthdateStr() {
            return birthdateStr;
        }

        public String getCardType() {
            return cardType;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getClothesSize() {
            return clothesSize;
        }
    }
}
