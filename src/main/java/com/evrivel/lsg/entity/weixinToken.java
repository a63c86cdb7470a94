/*
 * Gson maps the WeChat OAuth token reply; the field names match its JSON keys exactly, underscore
 * included.
 */
package com.evrivel.lsg.entity;

/**
 * WeChat /sns/oauth2/access_token reply.
 */
public class weixinToken {

    private String access_token;
    private String openid;

    public String getAccess_token() {
        return access_token;
    }

    public String getOpenid() {
        return openid;
    }
}
