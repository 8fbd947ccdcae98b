package uni.dcloud.jwell.im;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseViewHolder;
import com.taobao.weex.ui.action.BasicComponentData;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.remote.ChatManager;
import uni.dcloud.jwell.im.adapter.ConversationConViewAdapter;
import uni.dcloud.jwell.im.conversation.ConversationFragment;

import static org.robolectric.Shadows.shadowOf;

/** Helpers to show the chat screen (ChatListView) as the host builds it and to reach its rows, menus and events. */
public abstract class ChatScreenBase extends ImTest {
    ChatListView view;
    ConversationFragment fragment;
    RecyclerView list;
    ConversationConViewAdapter adapter;

    /** Builds the component as the host does, shows it and waits for the fragment's first page from the local store. */
    void open(int type, String target) {
        if (type == 0 && ChatManager.Instance().getMessages(conv(target), 0, true, 1, null).isEmpty()) {
            // An empty chat asks the server for its history, and that answer clears what was sent before it: start from a message.
            from(target, ME, "{contentType:1,searchableContent:'hi'}");
            waitFor(() -> !ChatManager.Instance().getMessages(conv(target), 0, true, 1, null).isEmpty());
        }
        view = new ChatListView(module.mWXSDKInstance, null, new BasicComponentData("chat-list-view"));
        view.createView();
        activity.setContentView(view.getHostView());
        view.getParam(JSON.parseObject("{accountid:'10000',token:'t',uid:'" + ME + "'}"));
        view.getConversation(JSON.parseObject("{type:'" + type + "',target:'" + target + "',line:0}"));
        until(() -> (fragment = (ConversationFragment) activity.getFragmentManager().findFragmentByTag("content")) != null
                && (list = activity.findViewById(R.id.msgRecyclerView)) != null && list.getAdapter().getItemCount()
                == Math.min(20, ChatManager.Instance().getMessages(type == 1 ? conv1(target) : conv(target), 0, true, 30, null).size()));
        adapter = (ConversationConViewAdapter) list.getAdapter();
    }

    /** waitFor that also lets delayed main-thread tasks come due. */
    static void until(java.util.concurrent.Callable<Boolean> condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    /** The row at pos, built and bound by the adapter. */
    View row(int pos) {
        BaseViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(pos));
        adapter.bindViewHolder(holder, pos);
        return holder.itemView;
    }

    Message last() {
        return adapter.getItem(adapter.getItemCount() - 1).getMyMessage().message;
    }

    void send(String text) {
        EditText edit = activity.findViewById(R.id.editText);
        edit.setText(text);
        activity.findViewById(R.id.sendButton).performClick();
        until(() -> adapter.getItemCount() > 0 && last().content instanceof TextMessageContent && text.equals(((TextMessageContent) last().content).getContent())
                && last().status.value() == 1);
    }

    /** Long-presses the row's content and clicks the item of the menu that opens. */
    void menu(int pos, int item) {
        View content = content(pos);
        View text = content.findViewById(R.id.textMsg);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        (text != null ? text : content).performLongClick();
        until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(item) != null);
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    /** The detail of the newest fired event, once it is of the given type. */
    Map<?, ?> event(String type) {
        until(() -> !events.isEmpty() && type.equals(events.get(events.size() - 1)[0]));
        return (Map<?, ?>) ((Map<?, ?>) events.get(events.size() - 1)[1]).get("detail");
    }

    /** A single-chat message sent by another user straight to the server. */
    static JSONObject from(String uid, String to, String payload) {
        return as(uid, "/im/send", JSON.parse("{conversation:{type:0,target:'" + to + "',line:0},payload:" + payload + "}"));
    }

    /** The content view that the adapter put into the row's content holder. */
    View content(int pos) {
        return ((ViewGroup) row(pos).findViewById(R.id.contentViewStub)).getChildAt(0);
    }

    static Conversation conv(String uid) {
        return new Conversation(Conversation.ConversationType.Single, uid, 0);
    }

    static Conversation conv1(String gid) {
        return new Conversation(Conversation.ConversationType.Group, gid, 0);
    }
}
