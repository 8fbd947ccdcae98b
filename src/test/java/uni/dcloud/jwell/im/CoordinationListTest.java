/*
 * Builds the CoordinationList weex component in the test activity and drives it with view clicks
 * and EventBus posts, checking the rows shown for ME's line-40 group conversations, the events
 * passed to JS, the label filter, the swipe menu and the empty view. tag writes a synergy id and
 * comma-separated labels into a group's extra data through the server, and the filter reads those
 * labels. show must run after tagging and before any click helper, since filter, row and menu all
 * search the view it stores. settle and waitFor give the asynchronous group lookups time to
 * finish.
 */
package uni.dcloud.jwell.im;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;
import com.taobao.weex.ui.action.BasicComponentData;
import com.yanzhenjie.recyclerview.SwipeMenuView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.simple.eventbus.EventBus;

import java.util.Arrays;
import java.util.Map;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.ConversationInfo;
import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.remote.ChatManager;
import uni.dcloud.jwell.im.coordination.CoordinationList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The coordination list (line 40, rows of ME's synergy groups), its swipe menu, label filter and events. */
public class CoordinationListTest extends ImTest {
    /**
     * A second synergy group; tag uses its last four characters, "1002", as its synergyId.
     */
    static final String QC = "synergy-" + ME + "-1002";
    View view;

    @Test
    public void listsFiltersPinsRemovesAndTellsJs() {
        login();
        tag(SYNERGY, "采购,紧急");
        tag(QC, "认证卖家");
        show();
        // Both rows must be loaded before any click, since the helpers only find rows already laid
        // out.
        waitFor(() -> titles(view).size() == 2 && titles(view).containsAll(Arrays.asList("采购协同", "质检协同")));

        view.findViewById(R.id.viewSearch).performClick();
        // Each entry in events is an array whose first element is the event name.
        assertEquals("clickSearchButtom", events.get(events.size() - 1)[0]);
        rowClick("采购协同");
        waitFor(() -> "messageListOnTap".equals(events.get(events.size() - 1)[0]));

        // Labels chosen while fewer rows are shown than loaded, lookups pending: a tap opens the row shown.
        EventBus.getDefault().post(Arrays.asList("采购"), "label_choose_list");
        waitFor(() -> titles(view).equals(Arrays.asList("采购协同")));
        // With this preference true, the next filter's group lookups go to the server, so they are
        // still pending when the row is tapped below.
        SPUtils.getInstance().put("refresh_coordination", true);
        EventBus.getDefault().post(Arrays.asList("紧急"), "label_choose_list");
        // Runs work already posted to the main looper without waiting for server replies.
        shadowOf(Looper.getMainLooper()).idle();
        int taps = events.size();
        rowClick("采购协同");
        waitFor(() -> events.size() > taps);
        // The event's detail.groupInfoDic must be SYNERGY's GroupInfo, the row actually shown,
        // even with lookups pending.
        assertEquals(SYNERGY, ((GroupInfo) ((Map<?, ?>) ((Map<?, ?>) events.get(taps)[1]).get("detail")).get("groupInfoDic")).target);

        // Choosing the label at row 0 leaves only the QC row.
        filter(0);
        waitFor(() -> titles(view).equals(Arrays.asList("质检协同")));

        // Menu item 0 pins; the stored conversation's isTop confirms it.
        menu("质检协同", 0);
        waitFor(() -> ChatManager.Instance().getConversation(conv(QC)).isTop);
        menu("质检协同", 1);
        // Removal asks for confirmation first; after the positive button the row goes, the empty
        // view shows and the conversation's last message is cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> titles(view).isEmpty() && view.findViewById(R.id.viewEmpty).getVisibility() == View.VISIBLE);
        assertNull(ChatManager.Instance().getConversation(conv(QC)).lastMessage);

        // Offline, each group lookup of the filter fails: the row is passed over, not asked again.
        filter(-1);
        waitFor(() -> titles(view).equals(Arrays.asList("采购协同")));
        // Points ChatManager at an unreachable address so that every group lookup of the next
        // filter fails.
        ChatManager.init(app, "http://127.0.0.1:1");
        filter(0);
        waitFor(() -> titles(view).isEmpty());
    }

    /** The filter ran past the last row when its tag was empty; an empty list was never published. */
    @Test
    public void filterPassesEmptyTagsAndAnEmptyListEndsTheLoad() {
        login();
        // Both groups get empty label lists, which the filter must skip without running past the
        // last row.
        tag(SYNERGY, "");
        tag(QC, "");
        show();
        waitFor(() -> titles(view).size() == 2);
        filter(0);
        waitFor(() -> titles(view).isEmpty() && view.findViewById(R.id.viewEmpty).getVisibility() == View.VISIBLE);
        filter(-1);
        waitFor(() -> titles(view).size() == 2 && view.findViewById(R.id.viewEmpty).getVisibility() == View.GONE);
        // A group without extra data is passed over like an empty tag.
        as(ME, "/im/group/modify", JSON.parse("{groupId:'" + SYNERGY + "',type:2,value:''}"));
        waitFor(() -> "".equals(ChatManager.Instance().getGroupInfo(SYNERGY, false).extra));
        filter(0);
        waitFor(() -> titles(view).isEmpty());
        filter(-1);

        // Removing every line-40 conversation straight through ChatManager must also empty the
        // shown list and show the empty view.
        for (ConversationInfo info : ChatManager.Instance().getConversationList(
                Arrays.asList(Conversation.ConversationType.Single, Conversation.ConversationType.Group), Arrays.asList(40))) {
            ChatManager.Instance().removeConversation(info.conversation, true);
        }
        waitFor(() -> titles(view).isEmpty() && view.findViewById(R.id.viewEmpty).getVisibility() == View.VISIBLE);
    }

    private static void tag(String group, String tag) {
        // Example: for QC this writes synergyId "1002" and the given tag string into the group's
        // extra data.
        as(ME, "/im/group/modify", JSON.parse("{groupId:'" + group + "',type:2,value:'"
                + "{\"data\":{\"synergyId\":\"" + group.substring(group.length() - 4) + "\",\"synergyTag\":\"" + tag + "\"}}'}"));
    }

    private static Conversation conv(String group) {
        return new Conversation(Conversation.ConversationType.Group, group, 40);
    }

    private void show() {
        // createView must run before getHostView; getParam with the test parameters starts loading
        // the rows.
        CoordinationList list = new CoordinationList(module.mWXSDKInstance, null, new BasicComponentData("coordination"));
        list.createView();
        view = list.getHostView();
        activity.setContentView(view);
        list.getParam(param());
    }

    /** Picks the label at the row of the filter popup and commits it; -1 cancels the filter. */
    private void filter(int row) {
        // The right-hand image opens the label popup; the pause lets the dialog appear before it
        // is looked up.
        view.findViewById(R.id.imageRight).performClick();
        settle(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView labels = dialog.findViewById(R.id.listLabel);
        // performItemClick needs an item view, so the adapter builds one for that row.
        if (row >= 0) labels.performItemClick(labels.getAdapter().getView(row, null, labels), row, row);
        dialog.findViewById(row >= 0 ? R.id.btn_commit : R.id.btn_cancel).performClick();
        settle(50);
    }

    private View row(String title) {
        RecyclerView rv = recycler(view);
        // Only rows currently attached to the RecyclerView are searched, so a row scrolled out of
        // view is reported as missing.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (((TextView) rv.getChildAt(i).findViewById(R.id.textTitle)).getText().toString().equals(title)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    private void rowClick(String title) {
        View v = row(title).findViewById(R.id.textTitle);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Clicks the item of the row's swipe menu: 0 pin, 1 remove. */
    private void menu(String title, int item) {
        SwipeMenuView menu = find((ViewGroup) row(title));
        menu.getChildAt(item).performClick();
        settle(50);
    }

    private static SwipeMenuView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A SwipeMenuView with no children is skipped, so the search returns the first menu
            // side that has items.
            if (child instanceof SwipeMenuView && ((SwipeMenuView) child).getChildCount() > 0) return (SwipeMenuView) child;
            if (child instanceof ViewGroup) {
                SwipeMenuView found = find((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
