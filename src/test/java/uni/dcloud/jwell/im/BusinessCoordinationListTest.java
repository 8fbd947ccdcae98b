package uni.dcloud.jwell.im;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;

import java.util.Map;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.remote.ChatManager;
import uni.dcloud.jwell.im.coordination.BusinessCoordinationList;

import static org.junit.Assert.assertEquals;

/** The business coordination list (line 40, services groups of others), its rows, updates and events. */
public class BusinessCoordinationListTest extends ImTest {
    View view;

    @Test
    public void listsServiceChatsFollowsMessagesAndTellsJs() {
        login();
        BusinessCoordinationList list = new BusinessCoordinationList(module.mWXSDKInstance, null, new BasicComponentData("business"));
        list.createView();
        view = list.getHostView();
        activity.setContentView(view);
        list.getParam(param());
        // Rows are filled asynchronously, so the test polls until the first row shows both the
        // expected title and company text.
        waitFor(() -> "李四".equals(text(R.id.textTitle)) && "示例供应商有限公司".equals(text(R.id.textCompany)));
        assertEquals(1, recycler(view).getChildCount());

        as(LISI, "/im/send", JSON.parse("{conversation:{type:1,target:'" + SERVICES + "',line:40},payload:{contentType:1,searchableContent:'新报价'}}"));
        waitFor(() -> "新报价".equals(text(R.id.textDigest)));

        recycler(view).getChildAt(0).performClick();
        waitFor(() -> !events.isEmpty());
        assertEquals("messageListOnTap", events.get(0)[0]);
        Map<?, ?> detail = (Map<?, ?>) ((Map<?, ?>) events.get(0)[1]).get("detail");
        assertEquals(SERVICES, ((GroupInfo) detail.get("groupInfoDic")).target);

        view.findViewById(R.id.viewSearch).performClick();
        // The search click becomes the second event and stores search type 1 in shared
        // preferences.
        assertEquals("clickSearchButtom", events.get(1)[0]);
        assertEquals(1, SPUtils.getInstance().getInt("search_type"));

        // A group whose extra has no data object: the tap opens nothing.
        as(LISI, "/im/group/modify", JSON.parse("{groupId:'" + SERVICES + "',type:2,value:'{}'}"));
        waitFor(() -> "{}".equals(ChatManager.Instance().getGroupInfo(SERVICES, false).extra));
        recycler(view).getChildAt(0).performClick();
        // Settling gives any event from the second tap time to arrive before the count is checked.
        settle(200);
        assertEquals(2, events.size());
    }

    /**
     * Returns null while the list has no rows instead of throwing, so waitFor can keep polling.
     */
    private String text(int id) {
        RecyclerView rv = recycler(view);
        return rv.getChildCount() == 0 ? null : ((TextView) rv.getChildAt(0).findViewById(id)).getText().toString();
    }
}
