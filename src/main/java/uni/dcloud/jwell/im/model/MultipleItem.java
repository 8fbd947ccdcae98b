package uni.dcloud.jwell.im.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

/**
 * A row of the chat list: 0 sent, 1 received, 2 notification, with its message.
 */
public class MultipleItem implements MultiItemEntity {

    private final int itemType;
    private UiMessage myMessage;

    public MultipleItem(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    public UiMessage getMyMessage() {
        return myMessage;
    }

    public void setMyMessage(UiMessage myMessage) {
        this.myMessage = myMessage;
    }
}
