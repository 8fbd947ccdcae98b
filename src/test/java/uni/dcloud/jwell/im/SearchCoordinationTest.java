/*
 * Drives the SearchCoordination search view as the user sees it. Each show() stores search_type,
 * builds the component, puts its host view in the activity and passes the param prop. type() then
 * enters queries and waits until the listed row titles match. Row taps and the cancel text each
 * append to the shared events list, so the assertions read that list by index in arrival order.
 */
package uni.dcloud.jwell.im;

import android.view.View;
import android.widget.EditText;


import com.blankj.utilcode.util.SPUtils;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import uni.dcloud.jwell.im.coordination.SearchCoordination;

import static org.junit.Assert.assertEquals;

/** The coordination search: group names for ME's synergies (search_type 0), user names for services (1). */
public class SearchCoordinationTest extends ImTest {
    /**
     * Host view of the latest show(). type(), titles() and the clicks all read it, so show must
     * run before them.
     */
    View view;

    @Test
    public void matchesGroupAndUserNamesAndTellsJs() {
        login();
        show(0);
        type("质检", Arrays.asList("质检协同"));
        type("协同", Arrays.asList("采购协同", "质检协同"));
        // With search_type 0 a user name finds no row; after show(1) the same name finds one.
        type("李四", Arrays.asList());
        // Clearing the text leaves zero rows and shows viewEmpty.
        view.findViewById(R.id.viewDelete).performClick();
        assertEquals(0, titles(view).size());
        assertEquals(View.VISIBLE, view.findViewById(R.id.viewEmpty).getVisibility());
        type("采购", Arrays.asList("采购协同"));
        recycler(view).getChildAt(0).performClick();
        // The tap reaches the events list asynchronously, so the test waits; the cancel event that
        // follows is then entry 1.
        waitFor(() -> !events.isEmpty());
        assertEquals("messageListOnTap", events.get(0)[0]);
        view.findViewById(R.id.textCancel).performClick();
        assertEquals("clickLeftItem", events.get(1)[0]);

        show(1);
        type("李四", Arrays.asList("李四"));
        type("采购", Arrays.asList());
    }

    private void show(int searchType) {
        SPUtils.getInstance().put("search_type", searchType);
        SearchCoordination search = new SearchCoordination(module.mWXSDKInstance, null, new BasicComponentData("search"));
        search.createView();
        view = search.getHostView();
        activity.setContentView(view);
        ((EditText) view.findViewById(R.id.editSearch)).setText("采购"); // typed before the param prop is set
        search.getParam(param());
    }

    /** Types the text until the rows match (the rows load in the background, names may still be fetched). */
    private void type(String text, List<String> expected) {
        EditText edit = view.findViewById(R.id.editSearch);
        waitFor(() -> {
            // setText runs on every poll, so a search that finished before the names loaded is run
            // again.
            edit.setText(text);
            // The set comparison ignores row order and the size check catches duplicates: rows
            // [采购协同, 采购协同] against [采购协同] give equal sets but sizes 2 and 1.
            return new java.util.HashSet<>(titles(view)).equals(new java.util.HashSet<>(expected)) && titles(view).size() == expected.size();
        });
    }
}
