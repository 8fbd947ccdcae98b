// Stand-in for the IM client SDK: status of a message. Sending 0, Sent 1, Send_Failure 2 (own messages);
// Unread 5, Readed 6, Played 7 (received ones).
package cn.wildfirechat.message.core;

public enum MessageStatus {
    Sending(0),
    Sent(1),
    Send_Failure(2),
    Unread(5),
    Readed(6),
    Played(7);

    private final int value;

    MessageStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
