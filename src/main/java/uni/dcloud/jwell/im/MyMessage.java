/*
 * Message subclass whose public fields hide the inherited ones of the same names, with content
 * typed as the flat MyMessageContent so a converted message serializes as plain values.
 */
package uni.dcloud.jwell.im;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.model.Conversation;

public class MyMessage extends Message {
    //消息ID
    public long messageId;
    //会话
    public Conversation conversation;
    //消息发送者的用户ID
    public String sender;
    //消息内容
    public MyMessageContent content;
    //消息方向，或发生或接收
    public int direction;
    //消息发送状态
    public int status;
    //消息在服务器的ID
    public long messageUid;
    //服务器消息时间
    public long serverTime;
    //消息内容的文摘
    public String digest;
    //定向发送的用户
    public String[] toUsers;
}
