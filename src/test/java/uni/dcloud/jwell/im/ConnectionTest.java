/*
 * Checks the module's connection lifecycle against the test server through Calls callbacks. A
 * status listener is registered before loginSuccess, statuses are read back from its payloads, and
 * the current status is queried on demand. One test logs in, checks that the client id is stable
 * and logs out. The other logs in with a bad token.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** loginSuccess, the status listener and query, the client id, onLogout. */
public class ConnectionTest extends ImTest {

    @Test
    public void loginConnectsReportsStatusAndLogsOut() {
        Calls status = new Calls(), answer = new Calls();
        module.registStausChangeListener(null, status);
        module.loginSuccess(login(token(ME)), answer);
        assertTrue(answer.last().getBooleanValue("isRegistIM"));
        waitFor(() -> statuses(status).contains(1));
        // The first status reported is 0, and the connection then reaches 1.
        assertEquals(0, (int) statuses(status).get(0));
        assertEquals(1, currentStatus());

        Calls id = new Calls(), again = new Calls();
        module.getClientId(null, id);
        module.getClientId(null, again);
        assertFalse(id.last().getString("clientId").isEmpty());
        // Two separate calls return the same non-empty client id.
        assertEquals(id.last().getString("clientId"), again.last().getString("clientId"));

        Calls out = new Calls();
        module.onLogout(JSON.parseObject("{disablePush:false}"), out);
        assertTrue(out.last().getBooleanValue("isLoginOut"));
        assertEquals(-2, currentStatus());
        settle(100);
        // Settling 100 ms gives a late -2 time to reach the listener, yet it must not arrive even
        // though the queried status is already -2.
        assertFalse("the listener is removed before disconnecting", statuses(status).contains(-2));
    }

    @Test
    public void aWrongTokenIsReported() {
        Calls status = new Calls();
        module.registStausChangeListener(null, status);
        module.loginSuccess(login("not-a-token"), new Calls());
        // The listener and the query both report -6 for the rejected token.
        waitFor(() -> statuses(status).contains(-6));
        assertEquals(-6, currentStatus());
    }

    private static JSONObject login(String token) {
        JSONObject params = new JSONObject();
        params.put("uid", ME);
        params.put("token", token);
        params.put("clientId", "test-client");
        return params;
    }

    private int currentStatus() {
        Calls calls = new Calls();
        module.onConnectionStatusChanged(null, calls);
        return calls.last().getIntValue("currentConnectionStatus");
    }

    private static List<Integer> statuses(Calls calls) {
        List<Integer> result = new ArrayList<>();
        // The loop reads a copy of payloads, so callbacks appended meanwhile do not disturb it.
        for (Object o : new ArrayList<>(calls.payloads)) result.add(((JSONObject) o).getIntValue("status"));
        return result;
    }
}
