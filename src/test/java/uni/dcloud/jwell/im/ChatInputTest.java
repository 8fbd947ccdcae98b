/*
 * Exercises the input panel of a single chat opened through ChatScreenBase. One test holds the
 * voice button past two seconds of main-looper time, supplies a recording file and releases. It
 * then checks the sent custom message's kind, duration and upload URL, and the row's duration
 * label. The other test toggles the emoji and extension panels and checks that a second emoji
 * press closes them and brings up the soft keyboard.
 */
package uni.dcloud.jwell.im;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import cn.wildfirechat.message.PanCustomizeMessageContent;
import cn.wildfirechat.remote.ChatManager;
import uni.dcloud.jwell.im.customView.InputAwareLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The input panel's hold-to-talk voice message and the switching of emoji, extension and keyboard. */
public class ChatInputTest extends ChatScreenBase {
    @Test
    public void holdingTheVoiceButtonRecordsAndSendsAVoiceMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        login();
        open(0, LISI);
        // The audio icon swaps the text field for the hold-to-talk button, which must be visible
        // before touches are sent to it.
        activity.findViewById(R.id.audioImageView).performClick();
        Button hold = activity.findViewById(R.id.audioButton);
        int before = adapter.getItemCount();
        assertEquals(View.VISIBLE, hold.getVisibility());
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper 2100 ms keeps the button held just over two seconds, matching
        // the duration 2 and the label checked later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("松开结束", hold.getText().toString());
        // MediaRecorder writes nothing under Robolectric: the recording is put where the panel records to.
        Files.write(new File((String) hold.getTag()).toPath(), ("voice " + System.nanoTime()).getBytes());
        hold.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("按住说话", hold.getText().toString());
        // The new last row must reach status value 1 before its content is read back from the
        // store.
        until(() -> adapter.getItemCount() > before && last().status.value() == 1);
        JSONObject voice = JSON.parseObject(((PanCustomizeMessageContent) ChatManager.Instance().getMessage(last().messageId).content).getContent());
        // 1003 is the custom kind whose row the rows test expects to hold the audio layout.
        assertEquals(1003, voice.getIntValue("messageContentType"));
        assertEquals("2", voice.getString("duration"));
        assertTrue(voice.getString("remoteUrl").contains("/dropbox/document/download/"));
        assertEquals("2''", ((TextView) row(adapter.getItemCount() - 1).findViewById(R.id.durationTextView)).getText().toString());
    }

    @Test
    public void emojiAndExtensionButtonsSwitchThePanelsAndTheKeyboardComesBack() {
        login();
        open(0, LISI);
        InputAwareLayout root = fragment.getView().findViewById(R.id.rootLinearLayout);
        View emoji = activity.findViewById(R.id.emotionContainerFrameLayout), ext = activity.findViewById(R.id.extContainerContainerLayout);
        activity.findViewById(R.id.emotionImageView).performClick();
        // Only one of the two panels is current at a time, and switching hides the other.
        assertEquals(emoji, root.getCurrentInput());
        assertEquals(View.VISIBLE, emoji.getVisibility());
        activity.findViewById(R.id.extImageView).performClick();
        assertEquals(ext, root.getCurrentInput());
        assertEquals(View.GONE, emoji.getVisibility());
        activity.findViewById(R.id.emotionImageView).performClick();
        assertEquals(emoji, root.getCurrentInput());
        assertEquals(View.GONE, ext.getVisibility());
        // A second press on the emoji icon closes the panel, and idling runs the posted keyboard
        // request before the checks.
        activity.findViewById(R.id.emotionImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(root.getCurrentInput());
        assertEquals(View.GONE, emoji.getVisibility());
        assertTrue(shadowOf((InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
