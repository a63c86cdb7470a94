// Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.modelmsg): the message a share carries.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    /** What a message carries (an image here). */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public byte[] thumbData;
}
