/*
 * Queries user and group data through the module's call() entry after login. Each query is paired
 * with a failing lookup and that failure's answer. Answers the module may still be fetching are
 * polled with waitFor. A user posted straight to the local server after login shows that
 * getUserInfoServer fetches an id unknown to the module, and that getUserInfo answers it
 * afterwards.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Users and groups through the module, with the failed lookups they answer. */
public class UsersGroupsTest extends ImTest {

    @Test
    public void usersFromCacheAndServer() throws Exception {
        login();
        // getNormalUserInfo returns the user under the mutedMemberList key.
        assertEquals("李四", call("getNormalUserInfo", "{target:'" + LISI + "',refresh:1}").getJSONObject("mutedMemberList").getString("displayName"));
        // An unknown id with refresh 1 answers success 0.
        assertEquals(0, call("getNormalUserInfo", "{target:'nobody',refresh:1}").getIntValue("success"));
        waitFor(() -> "李四".equals(call("getUserInfo", "{target:'" + LISI + "'}").getJSONObject("userInfo").getString("displayName")));

        // An uncached user answers with its id first and is fetched in the background.
        waitFor(() -> "王五".equals(call("getUserInfos", "{userIds:['" + LISI + "','" + WANG + "'],groupId:'" + GROUP + "'}")
                .getJSONArray("userInfos").getJSONObject(1).getString("displayName")));
        // An empty userIds list answers success 0 instead of an empty array.
        assertEquals(0, call("getUserInfos", "{userIds:[]}").getIntValue("success"));

        // A user created on the app server after login: getUserInfoServer fetches it and answers refresh 1.
        String uid = "t2-new";
        // The request bypasses the module, so the module has not seen this user. Closing the
        // response releases the connection.
        new OkHttpClient().newCall(new okhttp3.Request.Builder().url("http://127.0.0.1:" + server.port() + "/jplat-im/im/user/create")
                .post(new okhttp3.FormBody.Builder().add("userId", uid).add("name", "zhao").add("displayName", "赵六").add("mobile", "1").build())
                .build()).execute().close();
        // refresh 1 marks that the user came from the server.
        assertEquals(1, call("getUserInfoServer", "{target:'" + uid + "'}").getIntValue("refresh"));
        assertEquals("赵六", call("getUserInfo", "{target:'" + uid + "'}").getJSONObject("userInfo").getString("displayName"));
    }

    @Test
    public void groupInfoAndMembers() {
        login();
        waitFor(() -> "项目群".equals(call("getGroupInfo", "{groupId:'" + GROUP + "',refresh:1}").getJSONObject("groupInfo").getString("name")));
        JSONObject members = call("getGroupMembers", "{groupId:'" + GROUP + "',refresh:0}");
        // The group has four members, and userIds lists the same ids as plain strings.
        assertEquals(4, members.getJSONArray("memberArray").size());
        assertTrue(members.getJSONArray("userIds").contains(WANG));
        // An unknown group gives any success value other than 1.
        assertNotEquals(1, call("getGroupMembers", "{groupId:'no-group',refresh:0}").getIntValue("success"));

        JSONObject wang = call("getGroupUserInfo", "{target:'" + WANG + "',groupId:'" + GROUP + "',refresh:0}");
        // The member comes back under the groupMenber key, tagged with its group.
        assertEquals(GROUP, wang.getJSONObject("groupMenber").getString("groupId"));
        assertEquals(0, call("getGroupUserInfo", "{target:'nobody',groupId:'" + GROUP + "',refresh:0}").getIntValue("success"));

        JSONObject owners = call("loadMutedMemberList", "{target:'" + GROUP + "',type:2}");
        // type 2 gives a single entry for this group, whose memberId is ME.
        assertEquals(1, owners.getJSONArray("mutedMemberList").size());
        assertEquals(ME, owners.getJSONArray("mutedMemberList").getJSONObject(0).getString("memberId"));
    }
}
