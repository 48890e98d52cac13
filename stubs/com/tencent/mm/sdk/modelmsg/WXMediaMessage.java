// Stand-in for the maker's WeChat share SDK (not that SDK): the message shared, around its object.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    /** Thumbnail image bytes (PNG). */
    public byte[] thumbData;

    /**
     * The stub accepts only a web page object; the real class takes any IMediaObject.
     */
    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
