// Stand-in for the maker's account sign-in SDK (not that SDK): result callback of SapiHelper.
package com.baidu.sapi2;

public interface SapiCallBack {
    /** Called once per request on a background thread: code 0 is success, obj its result. */
    void onEvent(int code, Object obj);
}
