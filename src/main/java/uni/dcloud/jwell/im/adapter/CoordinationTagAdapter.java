/*
 * Shows each string as a tag by writing it into textTag of whichever item layout it is given; both
 * coordination adapters use it for their wrapping tag lists.
 */
package uni.dcloud.jwell.im.adapter;

import androidx.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import uni.dcloud.jwell.im.R;

public class CoordinationTagAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public CoordinationTagAdapter(int layoutResId, @Nullable List<String> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.textTag, item);
    }
}
