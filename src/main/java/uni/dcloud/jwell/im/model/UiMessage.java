package uni.dcloud.jwell.im.model;

import cn.wildfirechat.message.Message;

/**
 * A message with the row state kept across rebinds: playing, download progress (0-100).
 */
public class UiMessage {

    public Message message;
    public boolean isPlaying;
    public boolean isDownloading;
    public int progress;

    public UiMessage(Message message) {
        this.message = message;
    }
}
