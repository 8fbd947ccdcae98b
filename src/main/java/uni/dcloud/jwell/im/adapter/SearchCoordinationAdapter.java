/*
 * Fills one search-result row for a conversation: a header image, a title with the current search
 * text highlighted, and, for group coordinations, a wrapping row of tags. BaseQuickAdapter calls
 * convert once per bound row. Group rows take their portrait, name and tags from the item's
 * groupInfo. Single-user rows fetch the user through GetInfo and fill the image and title only
 * when the callback returns. The search text set through setSearchText is shared by every row
 * bound after it is set.
 */
package uni.dcloud.jwell.im.adapter;

import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.UserInfo;
import cn.wildfirechat.remote.ChatManager;

import com.alibaba.fastjson.JSONObject;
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
import uni.dcloud.jwell.im.conversation.MyConversationInfo;
import uni.dcloud.jwell.im.model.ExtraData;
import uni.dcloud.jwell.im.tools.GetInfo;
import uni.dcloud.jwell.im.tools.MyTools;

public class SearchCoordinationAdapter extends BaseQuickAdapter<MyConversationInfo, BaseViewHolder> {
   /**
    * Read once from shared preferences when the adapter is created, defaulting to false, so a
    * later theme change does not reach this instance.
    */
   private  boolean isBlack= SPUtils.getInstance().getBoolean("is_black",false);
    private String searchText;
    /**
     * Replaced on every group row bind, so it holds only the tag adapter of the most recently
     * bound group row.
     */
    private CoordinationTagAdapter coordinationTagAdapter;

    /**
     * Rows already on screen keep their old highlight until they are bound again.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public SearchCoordinationAdapter(int layoutResId, @Nullable List<MyConversationInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MyConversationInfo item) {
        ImageView imageHeader=helper.getView(R.id.imageHeader);
        // Returns before any view is set, so even single-user rows need a non-null groupInfo to be
        // shown.
        if (item==null||item.groupInfo==null){
            return;
        }
        // A target containing "-<own user id>-" is a group coordination; otherwise it is a single user
        if (((Conversation) item.conversation).target.contains("-"+ ChatManager.Instance().getUserId()+"-")) {
            RecyclerView recyclerTag = helper.getView(R.id.recyclerTag);
            // A new layout manager and tag list are built on each bind, so a recycled row does not
            // keep tags from its previous item.
            FlexboxLayoutManager manager=new FlexboxLayoutManager(mContext);
            manager.setFlexDirection(FlexDirection.ROW);
            manager.setFlexWrap(FlexWrap.WRAP);
            recyclerTag.setLayoutManager(manager);
            List<String> mData=new ArrayList<>();

            if (isBlack){
                coordinationTagAdapter=new CoordinationTagAdapter(R.layout.item_tag_black,mData);
            }else {
                coordinationTagAdapter=new CoordinationTagAdapter(R.layout.item_tag,mData);
            }
            recyclerTag.setAdapter(coordinationTagAdapter);

            Glide.with(mContext).asBitmap().load(item.groupInfo.portrait).error(MyTools.drawStartTextToCenter(mContext,  item.groupInfo.name)).into(imageHeader);
            SpannableString spannableString= MyTools.getColorSpannableString(item.groupInfo.name,searchText, ContextCompat.getColor(mContext, R.color.color_E75050));
            helper.setText(R.id.textTitle,spannableString);
            // Parses the group's extra JSON into ExtraData; the tags come from its synergy tag
            // field.
            ExtraData extraData= JSONObject.parseObject(item.groupInfo.extra,ExtraData.class);
            if(extraData!=null){
                String tag=extraData.getData().getSynergyTag();
                if (!TextUtils.isEmpty(tag)){
                    // Empty pieces are skipped, so "a,,b" splits to ["a", "", "b"] and yields the
                    // two tags a and b.
                    if (tag.contains(",")){
                        String[] tagList=tag.split(",");
                        for (int i = 0; i <tagList.length ; i++) {
                            if (!TextUtils.isEmpty(tagList[i])) {
                                mData.add(tagList[i]);
                            }
                        }
                    }else {
                        mData.add(tag);
                    }
                    // Needed because the tags were added after the adapter was already attached to
                    // the list.
                    coordinationTagAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // Asynchronous; onFail leaves the header image and title unchanged.
            GetInfo.getCoordinationUserInfo(((Conversation) item.conversation).target, new GetInfo.InterUserInfo() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    // Uses drawTextToCenter for the fallback image, where group rows use
                    // drawStartTextToCenter.
                    Glide.with(mContext).asBitmap().load(userInfo.portrait).error(MyTools.drawTextToCenter(mContext, userInfo.displayName)).into(imageHeader);
                    SpannableString spannableString= MyTools.getColorSpannableString(userInfo.displayName,searchText, ContextCompat.getColor(mContext, R.color.color_E75050));
                    helper.setText(R.id.textTitle,spannableString);
                }

                @Override
                public void onFail() {

                }
            });
        }
    }
}
