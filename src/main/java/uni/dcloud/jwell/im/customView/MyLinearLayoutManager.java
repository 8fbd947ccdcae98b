package uni.dcloud.jwell.im.customView;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager for lists whose data changes between a notify and the next layout: a layout pass that finds
 * the adapter out of step ("Inconsistency detected") is dropped instead of crashing; the next notify lays out again.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e("MyLinearLayoutManager", "layout skipped", e);
        }
    }
}
