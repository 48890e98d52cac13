// Stand-in for the maker's WeChat share SDK (not that SDK): a web page to share.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
