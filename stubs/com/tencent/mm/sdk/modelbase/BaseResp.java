// Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk.modelbase): WeChat's answer to a request.
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {

    /** Result codes WeChat puts in errCode. */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_COMM = -1;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;

    /** One of the ConstantsAPI.COMMAND_* numbers. */
    public abstract int getType();

    /** Reads the answer from the extras WeChat put in its Intent (names in IWXAPI). */
    public void fromBundle(Bundle bundle) {
        // Only errCode is read here; the SDK's BaseResp also reads errStr, transaction and openId.
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
    }
}
