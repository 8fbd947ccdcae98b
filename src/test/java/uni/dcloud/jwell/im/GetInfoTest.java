/*
 * Checks which path GetInfo and GetInfoBusiness take according to their SharedPreferences flags.
 * With refresh_coordination false, a group already cached is answered at once with the cached
 * name; with it true, the answer arrives later from the server. got records each callback's name,
 * or "fail", so both the order and the timing of the answers can be asserted from its size.
 */
package uni.dcloud.jwell.im;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.NullGroupInfo;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;
import uni.dcloud.jwell.im.tools.GetInfo;
import uni.dcloud.jwell.im.tools.GetInfoBusiness;

import static org.junit.Assert.assertEquals;

/** GetInfo / GetInfoBusiness: the local-first branch, the refresh branch (by its own preference key) and failed lookups. */
public class GetInfoTest extends ImTest {
    final List<String> got = new ArrayList<>();

    @Test
    public void groupsComeFromTheStoreOrTheServerAsThePreferenceSays() {
        login();
        ChatManager.Instance().getGroupInfo(GROUP, false);
        waitFor(() -> !(ChatManager.Instance().getGroupInfo(GROUP, false) instanceof NullGroupInfo));
        // Renaming on the server after caching makes the two branches return different names.
        as(ME, "/im/group/modify", JSON.parse("{groupId:'" + GROUP + "',type:0,value:'项目群二'}"));

        SPUtils.getInstance().put("refresh_coordination", false);
        GetInfo.getGroupInfo(GROUP, group());
        // Size 1 straight after the call shows the cached branch answers synchronously.
        assertEquals(1, got.size());
        GetInfo.getGroupInfo("no-such-group", group());
        waitFor(() -> got.size() == 2);

        SPUtils.getInstance().put("refresh_coordination", true);
        GetInfo.getGroupInfo(GROUP, group());
        // Still 2 right after the call, so with the flag true the answer only arrives later, and
        // it carries the new name.
        assertEquals(2, got.size());
        waitFor(() -> got.size() == 3);
        assertEquals(Arrays.asList("fail", "项目群二"), got.subList(1, 3));
    }

    @Test
    public void coordinationUsersAreNamedByTheServicesTarget() {
        login();
        SPUtils.getInstance().put("refresh_business_coordination", true);
        // The SERVICES call answers later with LISI's display name, while the GROUP call fails at
        // once; hence a lone "fail" first.
        GetInfoBusiness.getCoordinationUserInfo(SERVICES, new User());
        GetInfoBusiness.getCoordinationUserInfo(GROUP, new User());
        assertEquals(Arrays.asList("fail"), got);
        waitFor(() -> got.size() == 2);
        SPUtils.getInstance().put("refresh_coordination", false);
        // A services target naming no known user reports failure.
        GetInfo.getCoordinationUserInfo("services-nobody-1", new User());
        waitFor(() -> got.size() == 3);
        GetInfo.getCoordinationUserInfo(SERVICES, new User());
        waitFor(() -> got.size() == 4);
        assertEquals(Arrays.asList("fail", "李四", "fail", "李四"), got);
    }

    private GetInfo.InterGroupInfo group() {
        return new GetInfo.InterGroupInfo() {
            public void onSuccess(GroupInfo groupInfo) {
                got.add(groupInfo.name);
            }

            public void onFail() {
                got.add("fail");
            }
        };
    }

    private class User implements GetInfo.InterUserInfo, GetInfoBusiness.InterUserInfo {
        public void onSuccess(UserInfo userInfo) {
            got.add(userInfo.displayName);
        }

        public void onFail() {
            got.add("fail");
        }
    }
}
