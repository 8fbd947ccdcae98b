package uni.dcloud.jwell.im.dialog;

import android.content.Context;

import androidx.annotation.NonNull;

import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.model.MultipleItem;

/**
 * Long-press menu of a received message row: the sent-row menu without recall (its layout has no recall entry).
 */
public class ChatShadowPopupViewReceive extends ChatShadowPopupView {

    public ChatShadowPopupViewReceive(@NonNull Context context, MultipleItem item) {
        super(context, item);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_chat_shadow_receive;
    }
}
