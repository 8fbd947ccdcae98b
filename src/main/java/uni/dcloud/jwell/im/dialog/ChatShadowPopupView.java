/*
 * Popup anchored to a message row; the row's layout supplies its entries. onCreate wires each
 * entry to this click handler and hides copy for non-text content. onClick dismisses the popup
 * first, then acts on the row's message according to the tapped entry's id. Subclasses change only
 * the layout, through getImplLayoutId.
 */
package uni.dcloud.jwell.im.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.remote.ChatManager;
import cn.wildfirechat.remote.GeneralCallback;

import com.blankj.utilcode.util.ToastUtils;
import com.lxj.xpopup.core.AttachPopupView;

import org.simple.eventbus.EventBus;

import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.model.MultipleItem;

/**
 * Long-press menu of a sent message row: copy (text messages only), recall, delete, forward.
 * Recall and delete go to ChatManager, whose recall and delete listeners update the chat list; forward posts the
 * message id on EventBus tag "forward_msg", which ChatListView hands to JS as performForward.
 */
public class ChatShadowPopupView extends AttachPopupView implements View.OnClickListener {
    /**
     * The row whose MyMessage.message every action works on.
     */
    protected final MultipleItem item;

    public ChatShadowPopupView(@NonNull Context context, MultipleItem item) {
        super(context);
        this.item = item;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_chat_shadow;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // A transparent container, so only the layout's own background shows.
        attachPopupContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
        Message message = item.getMyMessage().message;
        View copy = findViewById(R.id.tv_copy);
        copy.setOnClickListener(this);
        // onClick casts the content to TextMessageContent for copy; that is only reached because
        // the entry is hidden for any other content.
        copy.setVisibility(message.content instanceof TextMessageContent ? VISIBLE : GONE);
        // The received-row layout has no recall entry.
        View recall = findViewById(R.id.tv_recall);
        if (recall != null) {
            recall.setOnClickListener(this);
        }
        // Delete and forward are used without a null check, so every layout returned by
        // getImplLayoutId must contain both.
        findViewById(R.id.tv_delete).setOnClickListener(this);
        findViewById(R.id.tv_forward).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the action runs, so the popup is gone even when the action fails.
        dismiss();
        final Message message = item.getMyMessage().message;
        int id = v.getId();
        if (id == R.id.tv_copy) {
            String text = ((TextMessageContent) message.content).getContent();
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
            ToastUtils.showShort("已复制");
        } else if (id == R.id.tv_recall) {
            // Only a failure is shown to the user, as a toast; success needs nothing here.
            ChatManager.Instance().recallMessage(message, new GeneralCallback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail(int errorCode) {
                    ToastUtils.showShort("撤回失败");
                }
            });
        } else if (id == R.id.tv_delete) {
            // No callback is given, so a failed delete is not reported here.
            ChatManager.Instance().deleteMessage(message);
        } else if (id == R.id.tv_forward) {
            // The message id is posted as a string; only subscribers to this tag receive it.
            EventBus.getDefault().post(String.valueOf(message.messageId), "forward_msg");
        }
    }
}
