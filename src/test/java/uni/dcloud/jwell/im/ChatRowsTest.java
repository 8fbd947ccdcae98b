/*
 * Checks how the chat screen renders received messages and acts on them. The first test seeds a
 * single chat with fillers, one message of each kind, four custom file kinds and a recalled text.
 * It then maps rows 12 to 19 to their content views, downloads a file and a voice message, and
 * pulls for older rows. The second test sends two texts and walks the long-press menu through
 * copy, forward, recall and delete.
 */
package uni.dcloud.jwell.im;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.message.notification.RecallMessageContent;
import cn.wildfirechat.message.core.MessageStatus;
import cn.wildfirechat.remote.ChatManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The chat screen's rows: the row kind per content, download, voice, older messages on pull, the long-press menu. */
public class ChatRowsTest extends ChatScreenBase {
    @Test
    public void rowKindFollowsTheContentFilesDownloadAndOlderMessagesComeOnPull() throws Exception {
        login();
        // Fourteen fillers, the eight messages after them and the one already in the chat make 23
        // stored messages. The first page of 20 therefore puts the eight at rows 12 to 19, and a
        // pull adds three older rows.
        for (int i = 0; i < 14; i++) from(WANG, ME, "{contentType:1,searchableContent:'filler " + i + "'}");
        JSONObject zdy = JSON.parseObject("{name:'smile.gif',size:3,duration:'2',fileId:'e1'}");
        // The remote URL points at the local test server, so the download later in this test can
        // complete.
        zdy.put("remoteUrl", "http://127.0.0.1:" + server.port() + "/dropbox/document/download/e1");
        from(WANG, ME, "{contentType:1,searchableContent:'@张三 hi',content:\"[guid='g',type='@user',userId='" + ME + "',userName='张三'] hi\"}");
        from(WANG, ME, "{contentType:7,content:'微笑',remoteMediaUrl:'http://127.0.0.1/e1'}");
        from(WANG, ME, "{contentType:10,content:'{\\\"target\\\":\\\"" + LISI + "\\\",\\\"name\\\":\\\"李四\\\"}'}");
        // Each custom kind reuses the same object with only messageContentType changed, wrapped as
        // content type 1001.
        for (int kind : new int[]{1002, 1003, 1004, 1006}) {
            zdy.put("messageContentType", kind);
            from(WANG, ME, new JSONObject().fluentPut("contentType", 1001).fluentPut("content", zdy.toJSONString()).toJSONString());
        }
        JSONObject oops = from(WANG, ME, "{contentType:1,searchableContent:'oops'}");
        as(WANG, "/im/recall", JSON.parse("{messageUid:" + oops.getLongValue("messageUid") + "}"));
        // Waiting until the newest stored message is a recall keeps the page from opening while
        // oops is still shown as text.
        waitFor(() -> ChatManager.Instance().getMessages(conv(WANG), 0, true, 30, null).size() >= 23
                && ChatManager.Instance().getMessages(conv(WANG), 0, true, 1, null).get(0).content instanceof RecallMessageContent);
        open(0, WANG);
        assertEquals(20, adapter.getItemCount());
        int[] ids = {R.id.textContent, R.id.stickerImageView, R.id.textName, R.id.imageGif, R.id.audioContentLayout, R.id.textLong,
                R.id.playImageView, R.id.reeditTextView};
        // ids[i] is the view expected inside the content of row 12 + i, from the mention text
        // through the recall notice.
        for (int i = 0; i < ids.length; i++) assertNotNull("row " + i, content(12 + i).findViewById(ids[i]));
        assertTrue(((TextView) row(12).findViewById(R.id.textContent)).getText().toString().contains("@张三"));
        // View type 2 is the notification layout used for recalled rows, as the second test also
        // checks.
        assertEquals(2, adapter.getItemViewType(19));
        assertEquals("王五 撤回了一条消息", ((TextView) row(19).findViewById(R.id.notificationTextView)).getText().toString());

        // The target path is taken before the click so its existence can be polled. The second
        // click on the downloaded file finds no app to open it and shows a toast.
        File target = adapter.mediaMessageContentFile(adapter.getItem(17).getMyMessage());
        content(17).performClick();
        until(() -> target.exists() && !adapter.getItem(17).getMyMessage().isDownloading);
        assertTrue(target.length() > 0);
        content(17).performClick();
        assertEquals("找不到能打开此文件的应用", ShadowToast.getTextOfLatestToast());

        File voice = adapter.mediaMessageContentFile(adapter.getItem(16).getMyMessage());
        content(16).findViewById(R.id.audioContentLayout).performClick();
        until(() -> voice.exists() && !adapter.getItem(16).getMyMessage().isDownloading);
        // Once the voice file exists, a second click plays it, which marks the stored message
        // Played.
        content(16).findViewById(R.id.audioContentLayout).performClick();
        assertEquals(MessageStatus.Played, ChatManager.Instance().getMessage(adapter.getItem(16).getMyMessage().message.messageId).status);

        // SwipeRefreshLayout keeps its listener in a private field, and calling it directly runs
        // the same load as a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        until(() -> adapter.getItemCount() == 23);
        assertEquals("你好", ((TextMessageContent) adapter.getItem(0).getMyMessage().message.content).getContent());
    }

    @Test
    public void longPressMenuCopiesForwardsRecallsAndDeletes() {
        login();
        open(0, LISI);
        send("first");
        long firstId = last().messageId;
        send("second");
        // pos is the first of the two sent rows, and copy, forward and recall all act on it.
        int pos = adapter.getItemCount() - 2;
        menu(pos, R.id.tv_copy);
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("first", clip.getPrimaryClip().getItemAt(0).getText().toString());

        menu(pos, R.id.tv_forward);
        // Forward only fires an event carrying the message id as a string, and the test finishes
        // it by calling performForward toward WANG.
        Object forwarded = event("performForward").get("messageId");
        assertEquals(String.valueOf(firstId), forwarded);
        module.performForward(JSON.parseObject("{conversation:{type:0,target:'" + WANG + "',line:0},messageId:'" + forwarded + "'}"), new Calls());
        waitFor(() -> ChatManager.Instance().getMessages(conv(WANG), 0, true, 1, null).get(0).content.digest(null).equals("first"));

        menu(pos, R.id.tv_recall);
        until(() -> adapter.getItem(pos).getMyMessage().message.content instanceof RecallMessageContent);
        assertEquals(2, adapter.getItemViewType(pos));
        assertEquals("你撤回了一条消息", ((TextView) row(pos).findViewById(R.id.notificationTextView)).getText().toString());

        int count = adapter.getItemCount();
        // Deleting the last row, the second text, leaves the recalled first text as the newest
        // row.
        menu(count - 1, R.id.tv_delete);
        until(() -> adapter.getItemCount() == count - 1);
        assertTrue(last().content instanceof RecallMessageContent);
    }
}
