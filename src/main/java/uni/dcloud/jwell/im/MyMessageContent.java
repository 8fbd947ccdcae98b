/*
 * Flat data holder that pools into one class the fields of many content kinds, such as text,
 * quoted, group-operation, media and custom payloads. It has no behavior: a given message fills
 * only the fields that apply, and the rest keep their defaults of null or zero.
 */
package uni.dcloud.jwell.im;

import java.util.List;

/**
 * 消息内容，汇总各类消息内容的字段
 */

public class MyMessageContent {
    /**
     * Held as a String here, whereas MyMessage keeps messageUid as a long.
     */
    public String messageUid;
    public String messageContent;
    public int messageContentType;
    public int type;
    public List<String> mentionedTargets;

    public int mentionedType;
    public String targetId;
    public String isCloudMessage;
    public String extra;
    public String typeName;

    public String content;
    public int contentType;
    public int originalContentType;
    public String originalContent;
    public String originalSearchableContent;
    public String originalExtra;
    public long originalMessageTimestamp;

    public String operateUser;
    public String operatorId;
    public List<String> targetIds;
    public String remoteUrl;
    public String invitor;
    public List<String> invitees;
    public String creator;
    public List<String> kickedMembers;
    public String quitMember;

    public String appName;
    public String groupName;
    public String portrait;
    public String groupId;
    public int appUid;
    public String fileId;
    public long size;
    public String remoteMediaUrl;
    public int width;
    public int height;
    public String thumbnail;
    public int thumbnailWidth;
    public int thumbnailHeight;

    public String originalSender;

    //下面是特殊变量
    public String name;
    public String customContent;
    public String localPath;
    public String duration;
    public String imgaeString;
    public String appLogo;
    public byte[] thumbnailBytes;




}
