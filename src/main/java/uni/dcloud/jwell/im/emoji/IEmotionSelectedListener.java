package uni.dcloud.jwell.im.emoji;

/**
 * Told of picks in the emotion keyboard: an emoji key ("/DEL" for backspace, else a code point such as
 * "0x1F600") or a sticker.
 */
public interface IEmotionSelectedListener {
    void onEmojiSelected(String key);

    void onStickerSelected(String categoryName, String stickerName, String stickerBitmapPath);
}
