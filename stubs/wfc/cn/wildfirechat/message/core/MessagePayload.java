// Stand-in for the IM client SDK: the encoded form of a message content, as stored and sent to the IM server.
package cn.wildfirechat.message.core;

import java.util.List;

public class MessagePayload {
    public int contentType;
    public String searchableContent;
    public String pushContent;
    public String content;
    public byte[] binaryContent;
    public int mentionedType;
    public List<String> mentionedTargets;
    public String extra;
    public String localMediaPath;
    public String remoteMediaUrl;
    public int mediaType;
}
