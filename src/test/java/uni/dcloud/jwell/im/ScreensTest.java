/*
 * Runs the module's window methods and the app's two activities under Robolectric. The module test
 * checks that show starts MainActivity and keeps the callback, that testJson toasts its params,
 * that dismiss closes the alert and tolerates a second call, and that onFinish finishes the
 * activity. The MainActivity tests click its buttons for mobile login, token login, user creation
 * and disconnect, and check status and user id through ChatManager. The MenuActivity test sends
 * several message kinds and reads them back. It also checks that received messages reach its text
 * view and the JS callback, and stop reaching the callback once the activity is destroyed.
 */
package uni.dcloud.jwell.im;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cn.wildfirechat.message.CustomNotification;
import cn.wildfirechat.message.Message;
import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The module's show / dismiss / onFinish / testJson and the app's own MainActivity and MenuActivity. */
public class ScreensTest extends ImTest {

    @Test
    public void moduleOpensMainActivityAndClosesItsWindows() {
        Calls js = new Calls();
        module.show(new JSONObject(), js);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // show stores the callback in the static jsCallback, the same object the caller passed in.
        assertSame(js, RichAlertWXModule.jsCallback);

        module.testJson(JSON.parseObject("{a:1}"), js);
        assertEquals("{\"a\":1}", ShadowToast.getTextOfLatestToast());

        module.alert = new RichAlert(activity);
        module.alert.show();
        module.dismiss();
        assertFalse(module.alert.isShowing());
        // A second dismiss on an alert that is already closed must not throw.
        module.dismiss();

        module.onFinish(new JSONObject(), js);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainActivityLogsInWithASeededMobileAndOpensTheMenu() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) main.findViewById(R.id.tv_1)).setText("13800000009");
        ((TextView) main.findViewById(R.id.tv_2)).setText("1234");
        // The first mobile is refused: the toast carries 401 and no activity starts.
        main.findViewById(R.id.bt_1).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("401"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        ((TextView) main.findViewById(R.id.tv_1)).setText("13800000001");
        // The second mobile logs in, so MainActivity finishes, starts MenuActivity, stores ME
        // under id in the config preferences and connects.
        main.findViewById(R.id.bt_1).performClick();
        waitFor(() -> main.isFinishing());
        assertEquals(MenuActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(ME, main.getSharedPreferences("config", 0).getString("id", null));
        waitFor(() -> ChatManager.Instance().getConnectionStatus() == 1);
        assertEquals(ME, ChatManager.Instance().getUserId());
    }

    @Test
    public void mainActivityTokenCreateUserClientIdAndDisconnect() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // bt_2 logs in with a token as ME and finishes the activity.
        main.findViewById(R.id.bt_2).performClick();
        waitFor(() -> ChatManager.Instance().getConnectionStatus() == 1);
        assertEquals(ME, ChatManager.Instance().getUserId());
        assertTrue(main.isFinishing());

        List<String> updated = new ArrayList<>();
        // Registered before bt_3 is clicked, so the update for user 10000 is not missed.
        ChatManager.Instance().addUserInfoUpdateListener(infos -> {
            for (UserInfo u : infos) updated.add(u.uid);
        });
        main.findViewById(R.id.bt_3).performClick();
        waitFor(() -> updated.contains("10000"));

        // After bt_4 and then bt_6, the test expects ChatManager to report status -2.
        main.findViewById(R.id.bt_4).performClick();
        main.findViewById(R.id.bt_6).performClick();
        assertEquals(-2, ChatManager.Instance().getConnectionStatus());
    }

    @Test
    public void menuActivitySendsListsAndShowsReceivedMessages() {
        Calls js = new Calls();
        // show runs first so the static jsCallback is js, which is where MenuActivity's received
        // messages and tv clicks are expected to arrive.
        module.show(new JSONObject(), js);
        login();
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        Activity menu = controller.get();
        ((TextView) menu.findViewById(R.id.et_1)).setText(LISI);
        // Each button sends a different kind of message; lastSent below waits until each one is
        // sent.
        menu.findViewById(R.id.bt_1).performClick();
        menu.findViewById(R.id.bt_2).performClick();
        menu.findViewById(R.id.bt_3).performClick();
        menu.findViewById(R.id.bt_sender).performClick();
        Message single = lastSent(new Conversation(Conversation.ConversationType.Single, LISI, 0), TextMessageContent.class);
        assertEquals("发送消息", ((TextMessageContent) single.content).getContent());
        assertEquals("hello extra", single.content.extra);
        Message group = lastSent(new Conversation(Conversation.ConversationType.Group, GROUP, 0), TextMessageContent.class);
        assertEquals("发送群消息到群", ((TextMessageContent) group.content).getContent());
        Message custom = lastSent(new Conversation(Conversation.ConversationType.Single, WANG, 0), PanCustomizeMessageContent.class);
        assertEquals("sssssssssssssssssssssss", JSON.parseObject(((PanCustomizeMessageContent) custom.content).getContent()).getString("localPath"));
        Message note = lastSent(new Conversation(Conversation.ConversationType.Single, LISI, 0), CustomNotification.class);
        assertEquals("自定义1002", ((CustomNotification) note.content).getContent());
        // The toast text includes the uid of the single text message that was sent.
        assertTrue(ShadowToast.showedToast("发送陈宫" + single.messageUid));

        menu.findViewById(R.id.bt_getme).performClick();

        as(LISI, "/im/send", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},payload:{contentType:1,searchableContent:'menu test'}}"));
        TextView tv = menu.findViewById(R.id.tv);
        // MenuActivity shows the received text in tv with a fixed prefix, and the same message
        // must also reach js.
        waitFor(() -> "文字内容是menu test".equals(tv.getText().toString()));
        assertEquals("menu test", js.last().getJSONArray("onReceiveMessage").getJSONObject(0).getJSONObject("content").getString("content"));

        // Cleared so that last() waits for the click's payload instead of returning the received
        // message.
        js.payloads.clear();
        tv.performClick();
        assertEquals("backCancel", js.last().getString("type"));

        // After destroy, a new incoming message must still reach ChatManager but must no longer
        // reach js.
        controller.destroy();
        js.payloads.clear();
        List<Message> got = new ArrayList<>();
        // A listener of its own proves the message arrived, so an empty js list means it was not
        // forwarded.
        ChatManager.Instance().addOnReceiveMessageListener((messages, more) -> got.addAll(messages));
        as(LISI, "/im/send", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},payload:{contentType:1,searchableContent:'closed'}}"));
        waitFor(() -> !got.isEmpty());
        assertTrue(js.payloads.isEmpty());
    }

    /** Waits until the newest message of the given kind in the conversation is sent, and returns it. */
    private static Message lastSent(Conversation conversation, Class<?> kind) {
        // A one-element array lets the lambda store the message it finds.
        Message[] found = new Message[1];
        waitFor(() -> {
            // Reset on each poll so that a match from an earlier read is not returned.
            found[0] = null;
            // Reads up to 50 messages and keeps the last match in the returned order; the wait
            // ends only once that message's status value is 1.
            for (Message m : ChatManager.Instance().getMessages(conversation, 0, true, 50, null)) {
                if (kind.isInstance(m.content)) found[0] = m;
            }
            return found[0] != null && found[0].status.value() == 1;
        });
        assertNotNull(found[0]);
        return found[0];
    }
}
