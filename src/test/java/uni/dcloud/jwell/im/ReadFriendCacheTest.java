/*
 * Checks three features through the module: read times per conversation, counting and clearing
 * unread friend requests, and sizing and clearing the app's cache folders. LISI and WANG set the
 * read times straight on the server, and the module reads them back keyed by user id.
 * Friend-request counts are compared before and after clearing and after one new request. The
 * cache test writes known byte counts and compares them against a size taken first.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 8, 9 and 10: read receipts of a conversation, unread friend requests, the local cache. */
public class ReadFriendCacheTest extends ImTest {

    @Test
    public void readTimesOfSingleAndGroupConversations() {
        login();
        // Two distinct values one apart, so a mix-up between the single and the group entry would
        // show.
        long single = System.currentTimeMillis(), group = single + 1;
        as(LISI, "/im/read", JSON.parse("{conversation:{type:0,target:'" + ME + "',line:0},readDt:" + single + "}"));
        as(WANG, "/im/read", JSON.parse("{conversation:{type:1,target:'" + GROUP + "',line:0},readDt:" + group + "}"));
        JSONObject lisi = JSON.parseObject("{conversation:{type:0,target:'" + LISI + "',line:0}}");
        JSONObject inGroup = JSON.parseObject("{conversation:{type:1,target:'" + GROUP + "',line:0}}");
        // The group receipt is sent second, so once it is visible the single one is asserted
        // directly without its own wait.
        waitFor(() -> call(module::getConversationRead, inGroup).getJSONObject("data").containsKey(WANG));
        JSONObject answer = call(module::getConversationRead, lisi);
        assertEquals(1, answer.getIntValue("success"));
        assertEquals(single, answer.getJSONObject("data").getLongValue(LISI));
        assertEquals(group, call(module::getConversationRead, inGroup).getJSONObject("data").getLongValue(WANG));
    }

    @Test
    public void unreadFriendRequestsAreCountedAndCleared() {
        login();
        assertEquals(2, call(module::getUnreadFriendRequest, null).getIntValue("unreandCount"));
        assertEquals(1, call(module::clearUnreadFriendRequestStatus, null).getIntValue("success"));
        assertEquals(0, call(module::getUnreadFriendRequest, null).getIntValue("unreandCount"));
        // A new request from LISI after clearing brings the count back to 1.
        as(LISI, "/im/friend/request", JSON.parse("{targetUid:'" + ME + "'}"));
        assertEquals(1, call(module::getUnreadFriendRequest, null).getIntValue("unreandCount"));
    }

    @Test
    public void cacheSizeCountsBothFoldersAndClearingEmptiesThem() throws IOException {
        // Taken first because the folders may already hold files, so only the 500 written bytes
        // are compared.
        long before = call(module::getLocalCacheSize, null).getLongValue("size");
        write(new File(app.getCacheDir(), "a/b.bin"), 300);
        write(new File(app.getExternalCacheDir(), "c.bin"), 200);
        JSONObject size = call(module::getLocalCacheSize, null);
        assertEquals(1, size.getIntValue("success"));
        assertEquals(before + 500, size.getLongValue("size"));

        // Clearing must bring both folders to 0 bytes while keeping the cache directory itself.
        assertEquals(1, call(module::clearLocalCache, null).getIntValue("success"));
        assertEquals(0, call(module::getLocalCacheSize, null).getLongValue("size"));
        assertTrue(app.getCacheDir().isDirectory());
    }

    /**
     * Creates parent folders first, since a/b.bin sits in a subfolder, then writes that many zero
     * bytes.
     */
    private static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }
}
