/*
 * Exercises the module's conversation-list calls against seeded server data: listing and order,
 * pin and silence flags, keyword search over the list and inside one conversation, then unread
 * clearing, message clearing and session removal. Each test first runs loginAndLoad so that user
 * and group names are cached before they are asserted. conv builds the conversation parameter
 * object and appends extra key/value pairs. Results are read through Calls callbacks, either as
 * the last payload or through call().
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.model.NullUserInfo;
import cn.wildfirechat.remote.ChatManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The conversation list, its search, pin / silence, remove, unread and clearing. */
public class ConversationListTest extends ImTest {

    @Test
    public void listShowsLineZeroConversationsAndRefreshesWhenPinned() {
        loginAndLoad();
        Calls list = new Calls();
        // The list callback stays registered and receives a new payload whenever the list changes,
        // which the pin step below relies on.
        module.getMessageList(new JSONObject(), list);
        JSONArray first = list.last().getJSONArray("messageList");
        assertEquals("王五", entry(first, WANG).getJSONObject("userInfo").getString("displayName"));
        assertEquals("你好", entry(first, WANG).getJSONObject("lastMessage").getString("digest"));
        assertEquals("项目群", entry(first, GROUP).getJSONObject("groupInfo").getString("name"));
        assertNull("line 40 is not listed", entry(first, SYNERGY));
        // Before pinning, WANG is not first, so the later check shows that pinning moved it to the
        // top.
        assertNotEquals(WANG, target(first, 0));

        Calls pinned = new Calls();
        module.pinned(conv(0, WANG, "isPinned", "yes"), pinned);
        assertTrue(pinned.last().getBooleanValue("isSuccess"));
        // A second payload on the same callback means the list was pushed again after the pin.
        waitFor(() -> list.payloads.size() >= 2);
        JSONArray again = list.last().getJSONArray("messageList");
        assertEquals(WANG, target(again, 0));
        assertTrue(entry(again, WANG).getBooleanValue("isTop"));
    }

    @Test
    public void pinAndSilenceTurnOnAndOff() {
        loginAndLoad();
        module.pinned(conv(1, GROUP, "isPinned", "yes"), new Calls());
        // "YES" in capitals turns silence on just as "yes" turns on pinning; "no" turns both off
        // below.
        module.setConversationisSilent(conv(1, GROUP, "isSilent", "YES"), new Calls());
        JSONObject info = call(module::getConversationTopAndSilent, JSON.parseObject("{conversation:" + conv(1, GROUP) + "}"));
        assertTrue(info.getJSONObject("info").getBooleanValue("isTop"));
        assertTrue(info.getJSONObject("info").getBooleanValue("isSilent"));

        module.pinned(conv(1, GROUP, "isPinned", "no"), new Calls());
        module.setConversationisSilent(conv(1, GROUP, "isSilent", "no"), new Calls());
        info = call(module::getConversationTopAndSilent, JSON.parseObject("{conversation:" + conv(1, GROUP) + "}"));
        assertFalse(info.getJSONObject("info").getBooleanValue("isTop"));
        assertFalse(info.getJSONObject("info").getBooleanValue("isSilent"));
    }

    @Test
    public void searchMatchesNamesAndMessages() {
        loginAndLoad();
        // A null target with type 0 searches the whole list; a name match returns the user entry.
        JSONArray byName = call(module::updateSearchResults, conv(0, null, "keyWords", "王五")).getJSONArray("searchMessageList");
        assertEquals(1, byName.size());
        assertEquals("wangwu", byName.getJSONObject(0).getJSONObject("userInfo").getString("name"));
        // A match in message text returns the conversation holding it, here the group.
        JSONArray byText = call(module::updateSearchResults, conv(0, null, "keyWords", "欢迎")).getJSONArray("searchMessageList");
        assertEquals(1, byText.size());
        assertEquals("项目群", byText.getJSONObject(0).getJSONObject("groupInfo").getString("name"));

        // This search is scoped to one conversation and reports the sender of each hit, here uid
        // 10000.
        JSONArray inGroup = call(module::multipleSearchDataList, conv(1, GROUP, "keyWords", "欢迎")).getJSONArray("searchMessageMultiple");
        assertEquals(1, inGroup.size());
        assertEquals("10000", inGroup.getJSONObject(0).getJSONObject("userInfo").getString("uid"));
        // The same keyword finds nothing in the group but one hit in WANG's single chat.
        assertEquals(0, call(module::multipleSearchDataList, conv(1, GROUP, "keyWords", "你好")).getJSONArray("searchMessageMultiple").size());
        assertEquals(1, call(module::multipleSearchDataList, conv(0, WANG, "keyWords", "你好")).getJSONArray("searchMessageMultiple").size());
    }

    @Test
    public void unreadIsClearedAndReportedMessagesClearedSessionsRemoved() {
        // Sent before login so that the message is unread once synced.
        as(LISI, "/im/send", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},payload:{contentType:1,searchableContent:'unread'}}"));
        loginAndLoad();
        JSONObject lisi = JSON.parseObject("{conversation:" + conv(0, LISI) + "}");
        // Polled because the unread count only rises after the sync completes.
        waitFor(() -> call(module::getConversationTopAndSilent, lisi).getJSONObject("info").getJSONObject("unreadCount").getIntValue("unread") > 0);
        module.clearUnreadStatus(lisi, new Calls());
        assertEquals(0, call(module::getConversationTopAndSilent, lisi).getJSONObject("info").getJSONObject("unreadCount").getIntValue("unread"));
        // Clearing unread must also reach the sender: LISI's pulled events must name ME.
        waitFor(() -> as(LISI, "/im/pull", JSON.parse("{cursor:0}")).getJSONArray("events").toString().contains("\"userId\":\"" + ME + "\""));

        assertTrue(call(module::clearMessage, conv(0, WANG)).getBooleanValue("isSuccess"));
        // After clearMessage the conversation's earlier hit is gone, so its messages were deleted.
        assertEquals(0, call(module::multipleSearchDataList, conv(0, WANG, "keyWords", "你好")).getJSONArray("searchMessageMultiple").size());

        assertTrue(call(module::removeSession, conv(1, GROUP)).getBooleanValue("isSuccess"));
        JSONArray list = call(module::getMessageList, new JSONObject()).getJSONArray("messageList");
        assertNull(entry(list, GROUP));
        // Removing the group session leaves the other sessions listed.
        assertEquals(LISI, entry(list, LISI).getJSONObject("conversation").getString("target"));
    }

    /** Logs in and waits until the users and the group of the seeded conversations are known. */
    private void loginAndLoad() {
        login();
        // getUserInfo and getGroupInfo with false return Null placeholders until the record has
        // been fetched, so all three must be real before names are asserted.
        waitFor(() -> !(ChatManager.Instance().getUserInfo(WANG, false) instanceof NullUserInfo)
                && !(ChatManager.Instance().getUserInfo("10000", false) instanceof NullUserInfo)
                && !(ChatManager.Instance().getGroupInfo(GROUP, false) instanceof NullGroupInfo));
    }

    private static JSONObject conv(int type, String target, Object... more) {
        JSONObject params = new JSONObject();
        params.put("type", type);
        params.put("target", target);
        params.put("line", 0);
        // more holds key/value pairs, so its length must be even; an odd count throws when reading
        // the last value.
        for (int i = 0; i < more.length; i += 2) params.put((String) more[i], more[i + 1]);
        return params;
    }

    private static String target(JSONArray list, int i) {
        return list.getJSONObject(i).getJSONObject("conversation").getString("target");
    }

    private static JSONObject entry(JSONArray list, String target) {
        // Returns null when no row has that target, which the removal and line-40 checks rely on.
        for (int i = 0; i < list.size(); i++) if (target.equals(target(list, i))) return list.getJSONObject(i);
        return null;
    }
}
