// Stand-in for the IM client SDK: a read receipt: userId has read conversation up to readDt.
package cn.wildfirechat.model;

public class ReadEntry {
    public Conversation conversation;
    public String userId;
    public long readDt;
}
