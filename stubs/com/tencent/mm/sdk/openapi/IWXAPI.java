// Stand-in for the WeChat SDK's IWXAPI (com.tencent.mm.sdk.openapi): the app's handle on WeChat.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * WeChat answers by starting WXEntryActivity (sign-in, share) or WXPayEntryActivity (pay) with an
 * Intent whose extras hold the answer; handleIntent reads them:
 * <ul>
 * <li>int "_wxapi_command_type": ConstantsAPI.COMMAND_SENDAUTH (1) gives a SendAuth.Resp,
 * COMMAND_SENDMESSAGE_TO_WX (2) a SendMessageToWX.Resp, COMMAND_PAY_BY_WX (5) a PayResp;
 * missing or other: no answer, handleIntent returns false;</li>
 * <li>int "_wxapi_baseresp_errcode": errCode (0 ok, -1 error, -2 cancelled, -4 denied; default 0);</li>
 * <li>String "_wxapi_sendauth_resp_token": SendAuth.Resp.code;</li>
 * <li>String "_wxapi_sendauth_resp_state": SendAuth.Resp.state (the state of the request).</li>
 * </ul>
 * WeChat is not installed here: isWXAppInstalled and isWXAppSupportAPI are false and sendReq sends nothing.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    /** Hands the answer in the Intent's extras to handler.onResp; false if there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
