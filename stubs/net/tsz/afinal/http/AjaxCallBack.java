// Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http): what FinalHttp reports, on the main thread.
package net.tsz.afinal.http;

public class AjaxCallBack<T> {

    public void onStart() {
    }

    /** count: total bytes (-1 if unknown), current: bytes so far. */
    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    /** errorNo: the HTTP status if the server refused, else 0. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
