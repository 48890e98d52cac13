// Stand-in for the maker's WeChat share SDK (not that SDK): a request sent to the WeChat app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    /** Tag of the request; the reply carries it back. */
    public String transaction;

    /** Kind of the request. */
    public abstract int getType();
}
