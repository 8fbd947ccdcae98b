/*
 * Covers the chat screen as the host builds it, using the ChatScreenBase helpers. The first test
 * checks the title, a tapped link, emoji text, a sticker, the back event and an empty sticker
 * grid. It also closes a screen built with the four-argument constructor while new props are
 * pending. The second checks read marks in single and group chats and where mentions are inserted.
 * The third feeds picked files, images and videos through activity results and checks the custom
 * messages sent.
 */
package uni.dcloud.jwell.im;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.SpannableString;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.message.StickerMessageContent;
import cn.wildfirechat.message.TextMessageContent;
import cn.wildfirechat.remote.ChatManager;
import uni.dcloud.jwell.im.conversation.ConversationInputPanel;
import uni.dcloud.jwell.im.model.FileData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat screen shown as the host builds it: title, text with links, emoji, sticker, read-status popup, upload of picked files. */
public class ChatScreenTest extends ChatScreenBase {
    @Test
    public void chatScreenShowsTheTitleAndMessagesAndSendsTextEmojiAndSticker() throws Exception {
        login();
        from(LISI, ME, "{contentType:1,searchableContent:'http://docs.example/a now'}");
        waitFor(() -> !ChatManager.Instance().getMessages(conv(LISI), 0, true, 5, null).isEmpty());
        open(0, LISI);
        assertEquals("李四", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
        TextView shown = row(adapter.getItemCount() - 1).findViewById(R.id.textContent);
        assertEquals("http://docs.example/a now", shown.getText().toString());
        // The TextView has to be measured and laid out before a touch position can be mapped to a
        // span.
        shown.measure(0, 0);
        shown.layout(0, 0, shown.getMeasuredWidth(), shown.getMeasuredHeight());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down then an up just inside the padding hit the link at the start of the text, and
            // the reported URL stops at the space.
            shown.onTouchEvent(MotionEvent.obtain(0, 0, action, shown.getTotalPaddingLeft() + 1, shown.getTotalPaddingTop() + 1, 0));
        }
        assertEquals("http://docs.example/a", event("didSelectUrl").get("url"));

        ((GridView) activity.findViewById(R.id.gridEmotion01)).performItemClick(null, 0, 0);
        // Clicking the first emoji cell put it in the edit text, which is read back here and
        // prefixed with hello.
        send("hello" + ((EditText) activity.findViewById(R.id.editText)).getText());
        assertEquals("hello😀", ((TextMessageContent) last().content).getContent());

        GridView stickers = activity.findViewById(R.id.gridEmotion02);
        // The sticker grid is filled asynchronously from the server's emoji list, so the test
        // waits for its adapter.
        until(() -> stickers.getAdapter() != null);
        stickers.performItemClick(null, 0, 0);
        until(() -> last().content instanceof StickerMessageContent && last().status.value() == 1);
        // The sticker points at the download path of file e1 on the test server.
        assertTrue(((StickerMessageContent) last().content).remoteMediaUrl.endsWith("/dropbox/document/download/e1"));

        activity.findViewById(R.id.imageBack).performClick();
        // The back image fires clickLeftItem with an empty detail.
        assertTrue(event("clickLeftItem").isEmpty());

        // The server's private emoji list is swapped for an empty one by reflection and restored
        // afterwards, so later checks see the original list.
        java.lang.reflect.Field emoji = server.getClass().getDeclaredField("emoji");
        emoji.setAccessible(true);
        Object seeded = emoji.get(server);
        emoji.set(server, new ArrayList<>());
        open(0, LISI);
        GridView none = activity.findViewById(R.id.gridEmotion02);
        // Even with no stickers the grid gets an adapter, an empty one.
        until(() -> none.getAdapter() != null && none.getAdapter().isEmpty());
        emoji.set(server, seeded);

        // Built with the four-argument constructor the chat shows too; closed within 500 ms of new props, nothing is added.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        // A separate activity and WXSDKInstance keep this screen apart from the shared one.
        ChatListView four = new ChatListView(new WXSDKInstance(other.get()), null, 0, new BasicComponentData("chat-list-view"));
        four.createView();
        other.get().setContentView(four.getHostView());
        four.getParam(JSON.parseObject("{accountid:'10000',token:'t',uid:'" + ME + "'}"));
        four.getConversation(JSON.parseObject("{type:'0',target:'" + LISI + "',line:0}"));
        until(() -> other.get().getFragmentManager().findFragmentByTag("content") != null);
        // The second getConversation gives new props, and the screen is destroyed right after,
        // well within 500 ms.
        four.getConversation(JSON.parseObject("{type:'0',target:'" + WANG + "',line:0}"));
        four.onActivityDestroy();
        other.destroy();
        // Settling 600 ms lets any task delayed by the pending props come due after destruction.
        settle(600);
    }

    @Test
    public void groupChatSendsMentionsAndBothChatKindsShowWhoRead() {
        login();
        open(0, LISI);
        send("read me");
        // A just-sent single-chat message shows as unread until the peer reports a read time.
        assertEquals("未读", ((TextView) row(adapter.getItemCount() - 1).findViewById(R.id.textRead)).getText().toString());
        // A readDt one second ahead of now is later than the message just sent, so that message
        // counts as read.
        as(LISI, "/im/read", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},readDt:" + (System.currentTimeMillis() + 1000) + "}"));
        until(() -> "已读".equals(((TextView) row(adapter.getItemCount() - 1).findViewById(R.id.textRead)).getText().toString()));

        open(1, GROUP);
        // The callback puts an @name followed by a space into the empty edit text.
        view.atPersonHandleCallback(JSON.parseObject("{name:'李四',userId:'" + LISI + "'}"));
        EditText edit = activity.findViewById(R.id.editText);
        until(() -> "@李四 ".equals(edit.getText().toString()));
        edit.append("hi");
        activity.findViewById(R.id.sendButton).performClick();
        until(() -> last().content instanceof TextMessageContent && last().status.value() == 1);
        TextMessageContent mention = (TextMessageContent) last().content;
        assertEquals(Collections.singletonList(LISI), mention.mentionedTargets);
        // The custom content encodes the mention with a fixed guid, the @user type and the user's
        // id and name, followed by the typed text.
        assertEquals("[guid='9B3612BF-1EA3-BD62-D1F1-202D7BF99811',type='@user',userId='" + LISI + "',userName='李四'] hi", mention.customContent);
        edit.setText("ab");
        edit.setSelection(1);
        // With the cursor at 1, selectPerson inserts at the cursor, splitting ab, rather than
        // appending.
        fragment.selectPerson(JSON.parseObject("{name:'李四',userId:'" + LISI + "'}"), true);
        until(() -> "a@李四 b".equals(edit.getText().toString()));
        // setInputText also inserts at the cursor, ahead of the earlier mention.
        edit.setSelection(1);
        ((ConversationInputPanel) activity.findViewById(R.id.inputPanelFrameLayout)).setInputText(new SpannableString("@x "));
        assertEquals("a@x @李四 b", edit.getText().toString());

        send("who read");
        as(LISI, "/im/read", JSON.parse("{conversation:{type:1,target:'" + GROUP + "',line:0},readDt:" + (System.currentTimeMillis() + 1000) + "}"));
        // Waiting until the read map holds LISI makes sure the row has read data before it is
        // clicked.
        until(() -> ChatManager.Instance().getConversationRead(conv1(GROUP)).containsKey(LISI));
        row(adapter.getItemCount() - 1).findViewById(R.id.textRead).performClick();
        Map<?, ?> detail = event("msgReading");
        assertEquals(Collections.singletonList(LISI), detail.get("readed"));
        // Two members remain in the unread list.
        assertEquals(2, ((List<?>) detail.get("unreaded")).size());
    }

    @Test
    public void pickedFilesAreCheckedByMd5BeforeUpload() throws Exception {
        login();
        open(0, LISI);
        File doc = new File(activity.getCacheDir(), "report.txt");
        Files.write(doc.toPath(), ("report " + System.nanoTime()).getBytes());
        // The picked document is handed to the fragment as result code 333 with a file URI.
        fragment.onActivityResult(333, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        until(() -> last().content instanceof PanCustomizeMessageContent && last().status.value() == 1);
        JSONObject fileMessage = JSON.parseObject(((PanCustomizeMessageContent) last().content).getContent());
        // A generic file goes out as custom kind 1004 and keeps its name.
        assertEquals(1004, fileMessage.getIntValue("messageContentType"));
        assertEquals("report.txt", fileMessage.getString("name"));

        File png = new File(activity.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 40 by 30 PNG is written so the file holds decodable image data.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(png.getPath());
        media.setRealPath(png.getPath());
        media.setWidth(40);
        media.setHeight(30);
        String[] fileIds = new String[2];
        // The same image is picked twice, and equal fileIds show the second send matched the first
        // by its MD5.
        for (int i = 0; i < 2; i++) {
            long before = last().messageId;
            view.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
            until(() -> last().messageId != before && last().status.value() == 1);
            JSONObject image = JSON.parseObject(((PanCustomizeMessageContent) last().content).getContent());
            assertEquals(1002, image.getIntValue("messageContentType"));
            fileIds[i] = image.getString("fileId");
        }
        assertEquals(fileIds[0], fileIds[1]);

        // A picked video whose frame cannot be decoded is still sent.
        File clip = new File(activity.getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), ("no frames " + System.nanoTime()).getBytes());
        // The fake clip gets a 3000 ms duration while invalid image data is no longer allowed, so
        // decoding a frame from it fails.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        media.setRealPath(clip.getPath());
        view.onActivityResult(PictureConfig.CHOOSE_REQUEST, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        // 1006 is the kind whose row shows a play icon in the rows test.
        until(() -> last().content instanceof PanCustomizeMessageContent && last().status.value() == 1
                && JSON.parseObject(((PanCustomizeMessageContent) last().content).getContent()).getIntValue("messageContentType") == 1006);

        long sent = last().messageId;
        // A FileData with a remote uri is sent straight through the fragment as kind 1006, without
        // the picker.
        fragment.sendPanCustomizeMessageContent(JSON.parseObject("{id:'v1',uri:'http://docs.example/v.mp4',fileName:'v.mp4',size:'10',fileCategory:2}", FileData.class), 1006, null, 0);
        until(() -> last().messageId != sent && JSON.parseObject(((PanCustomizeMessageContent) last().content).getContent()).getIntValue("messageContentType") == 1006);
    }
}
