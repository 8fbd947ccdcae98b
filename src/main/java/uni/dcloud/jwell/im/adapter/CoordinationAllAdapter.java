/*
 * Binds TeamWork.RowsBean rows: a title that highlights the current search text, a logo whose
 * failure fallback is a drawable MyTools builds from the name, and a wrapping tag list built from
 * the comma-separated label. The tag list is a nested RecyclerView given a fresh
 * FlexboxLayoutManager and CoordinationTagAdapter on every bind. The tag item layout is chosen by
 * the is_black preference, which is read once when the adapter is created.
 */
package uni.dcloud.jwell.im.adapter;

import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.SPUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.model.TeamWork;
import uni.dcloud.jwell.im.tools.MyTools;

public class CoordinationAllAdapter extends BaseQuickAdapter<TeamWork.RowsBean, BaseViewHolder> {

    /**
     * Only read during convert, so a new value affects rows as they are next bound; setSearchText
     * itself triggers no refresh.
     */
    private String searchText;
    /**
     * Reassigned on every bind, so it holds only the tag adapter of the most recently bound row.
     */
    private CoordinationTagAdapter coordinationTagAdapter;
    /**
     * Read once at construction; changing the preference later does not affect an existing
     * adapter.
     */
    private boolean isBlack = SPUtils.getInstance().getBoolean("is_black", false);

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public CoordinationAllAdapter(int layoutResId, @Nullable List<TeamWork.RowsBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, TeamWork.RowsBean item) {

        if (item.getName() != null) {
            if (!TextUtils.isEmpty(searchText) && item.getName().contains(searchText)) {
                // Highlighting applies only when the name actually contains searchText; otherwise
                // the plain name is set.
                SpannableString colorSpannableString = MyTools.getColorSpannableString(item.getName(), searchText, ContextCompat.getColor(mContext, R.color.color_E75050));
                helper.setText(R.id.textTitle, colorSpannableString);
            } else {
                helper.setText(R.id.textTitle, item.getName());
            }
        }

        ImageView imageHeader = helper.getView(R.id.imageHeader);
        RecyclerView recyclerTag = helper.getView(R.id.recyclerTag);
        // ROW direction with WRAP lets tags flow left to right and break onto new lines instead of
        // scrolling sideways.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(mContext);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        recyclerTag.setLayoutManager(flexboxLayoutManager);
        List<String> strings = new ArrayList<>();
        if (isBlack) {
            coordinationTagAdapter = new CoordinationTagAdapter(R.layout.item_tag_black, strings);
        } else {
            coordinationTagAdapter = new CoordinationTagAdapter(R.layout.item_tag, strings);
        }
        // The tag adapter is handed the still-empty strings list here, which is filled below and
        // followed by notifyDataSetChanged.
        recyclerTag.setAdapter(coordinationTagAdapter);
        Glide.with(mContext).asBitmap().load(item.getLogo())
                .error(MyTools.drawStartTextToCenter(mContext, item.getName()))
                .into(imageHeader);
        String label = item.getLabel();
        if (!TextUtils.isEmpty(label)) {
            // Example: "a,,b" splits into "a", "" and "b", and the empty piece is skipped. Java's
            // split also drops trailing empties, so "a,b," gives only "a" and "b". A label without
            // a comma is added whole.
            if (label.contains(",")) {
                String[] split = label.split(",");
                for (int i = 0; i < split.length; i++) {
                    if (!TextUtils.isEmpty(split[i])) {
                        strings.add(split[i]);
                    }
                }
            } else {
                strings.add(label);
            }
            // Needed because the list was filled after the adapter was attached; an empty label
            // leaves the tag list empty.
            coordinationTagAdapter.notifyDataSetChanged();
        }
    }
}
