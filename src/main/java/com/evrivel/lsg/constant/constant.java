/*
 * Shared string constants: a base server address plus three fixed key names.
 */
package com.evrivel.lsg.constant;

public interface constant {
    String url = "http://203.0.113.10/";
    String user = "user";
    String user_information = "user_information";

    String weixin = "weixin";

}
