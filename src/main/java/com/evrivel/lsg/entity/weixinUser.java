/*
 * Gson maps the WeChat user info reply, keeping the openid together with the nickname and head
 * image address.
 */
package com.evrivel.lsg.entity;

/**
 * WeChat /sns/userinfo reply.
 */
public class weixinUser {

    private String openid;
    private String nickname;
    private String headimgurl;

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }
}
