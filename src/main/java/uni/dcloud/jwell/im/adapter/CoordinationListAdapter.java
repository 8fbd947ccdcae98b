/*
 * Binds MyConversationInfo rows for a conversation list: pin icon, unread count or dot,
 * last-message time, group portrait and title, and tags read from the group's extra JSON. Group
 * conversations also get a digest line that is prefixed when there is a draft or an unread
 * mention. Unread display depends on the isPushMsg preference and the conversation's isSilent
 * flag. The tag item layout is chosen by is_black, which is read once when the adapter is created.
 */
package uni.dcloud.jwell.im.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.wildfirechat.model.Conversation;
import cn.wildfirechat.model.GroupInfo;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;
import java.util.List;

import uni.dcloud.jwell.im.MyMessage;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.conversation.MyConversationInfo;
import uni.dcloud.jwell.im.model.ExtraData;
import uni.dcloud.jwell.im.tools.MyTools;
import uni.dcloud.jwell.im.tools.TimeStringUtils;

public class CoordinationListAdapter extends BaseQuickAdapter<MyConversationInfo, BaseViewHolder> {

    /**
     * Read once at construction; a later change to the preference does not reach an existing
     * adapter.
     */
    private boolean isBlack = SPUtils.getInstance().getBoolean("is_black", false);

    public CoordinationListAdapter(int layoutResId, @Nullable List<MyConversationInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, MyConversationInfo item) {
        ImageView imageHeader = holder.getView(R.id.imageHeader);
        RecyclerView recyclerTag = holder.getView(R.id.recyclerTag);
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(mContext);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerTag.setLayoutManager(flexboxLayoutManager);
        List<String> strings = new ArrayList<>();
        CoordinationTagAdapter coordinationTagAdapter = null;
        if (isBlack) {
            coordinationTagAdapter = new CoordinationTagAdapter(R.layout.item_tag_black, strings);
        } else {
            coordinationTagAdapter = new CoordinationTagAdapter(R.layout.item_tag, strings);
        }

        // bindToRecyclerView attaches the tag adapter to recyclerTag before the null check, so
        // even a null item leaves an empty tag list rather than the previous row's tags.
        coordinationTagAdapter.bindToRecyclerView(recyclerTag);

        if (item == null) {
            return;
        }
        holder.setVisible(R.id.imageIsTop, item.isTop);
        MyMessage myMessage = item.lastMessage;
        // Example: 100 unread shows "99+", while 99 shows "99".
        if (item.unreadCount.unread > 99) {
            holder.setText(R.id.textNum, "99+");
        } else {
            holder.setText(R.id.textNum, String.valueOf(item.unreadCount.unread));
        }

        // With push on, a non-silent conversation with unread messages shows the count, and a
        // silent one shows only a dot. With push off, the count is never shown and any unread
        // message shows the dot. setVisible keeps the disturb icon's space when hidden, unlike
        // setGone.
        if (SPUtils.getInstance().getBoolean("isPushMsg", true)) {//有通知栏
            holder.setGone(R.id.textNum, item.unreadCount.unread > 0 && !item.isSilent);
            holder.setGone(R.id.imageDot, item.unreadCount.unread > 0 && item.isSilent);
            holder.setVisible(R.id.imageDisturb, item.isSilent);
        } else {//无通知栏
            holder.setGone(R.id.textNum, false);
            holder.setGone(R.id.imageDot, item.unreadCount.unread > 0);
            holder.setVisible(R.id.imageDisturb, item.isSilent);
        }
        if (null != myMessage) {
            // With no last message the time text is cleared so a reused row does not keep an older
            // time.
            holder.setText(R.id.textTime, TimeStringUtils.getMsgFormatTime(myMessage.serverTime));
        } else {
            holder.setText(R.id.textTime, "");
        }

        imageHeader.setVisibility(View.VISIBLE);
        if (item.getGroupInfo() != null) {
            GroupInfo groupInfo = item.getGroupInfo();
            // fastjson maps groupInfo.extra onto ExtraData; when parsing yields null, the tag step
            // is skipped and strings stays empty.
            ExtraData extraData = JSONObject.parseObject(groupInfo.extra, ExtraData.class);
            if (extraData != null) {
                String synergyTag = extraData.getData().getSynergyTag();
                if (!TextUtils.isEmpty(synergyTag)) {
                    // Same splitting rule as CoordinationAllAdapter: empty pieces between commas
                    // are dropped, and a tag without a comma is added whole.
                    if (synergyTag.contains(",")) {
                        String[] split = synergyTag.split(",");
                        for (int i = 0; i < split.length; i++) {
                            if (!TextUtils.isEmpty(split[i])) {
                                strings.add(split[i]);
                            }
                        }
                    } else {
                        strings.add(synergyTag);
                    }
                }
            }
            // Called even when no tags were found, so the tag list ends up empty rather than
            // stale.
            coordinationTagAdapter.setNewData(strings);
            Glide.with(mContext).asBitmap().load(groupInfo.portrait)
                    .error(MyTools.drawStartTextToCenter(mContext, groupInfo.name))
                    .into(imageHeader);
            holder.setText(R.id.textTitle, groupInfo.name);
        } else {
            // Clearing the Glide request stops a reused row from keeping or later receiving the
            // previous row's portrait.
            Glide.with(mContext).clear(imageHeader);
            holder.setText(R.id.textTitle, "");
        }
        // Only group conversations show a digest line; every other type hides it.
        if (item.conversation.type == Conversation.ConversationType.Group) {//群消息

            TextView textDigest = holder.getView(R.id.textDigest);
            // A draft takes precedence over the last message. setGone(..., true) makes the digest
            // visible, and SpanUtils writes the coloured "[草稿] " prefix, a space and the draft
            // into textDigest.
            if (!TextUtils.isEmpty(item.draft)) {//有无草稿
                holder.setGone(R.id.textDigest, true);
                SpanUtils.with(textDigest).append("[草稿] ")
                        .setForegroundColor(ContextCompat.getColor(mContext, R.color.color_E74F4F))
                        .append(" ").append(item.draft).create();
            } else if (myMessage != null) {//有无新消息
                if (!TextUtils.isEmpty(myMessage.digest)) {
                    holder.setGone(R.id.textDigest, true);
                    // When both mention counters are zero, the plain digest is shown; otherwise it
                    // is prefixed with a coloured "[有人@我]" marker.
                    if (item.unreadCount.unreadMention == 0 && item.unreadCount.unreadMentionAll == 0) {
                        holder.setText(R.id.textDigest, myMessage.digest);
                    } else {
                        SpanUtils.with(textDigest).append("[有人@我]").setForegroundColor(ContextCompat.getColor(mContext, R.color.color_E74F4F))
                                .append(" ").append(myMessage.digest).create();
                    }
                } else {
                    holder.setGone(R.id.textDigest, false);
                }
            } else {
                holder.setGone(R.id.textDigest, false);
            }
        } else {
            holder.setGone(R.id.textDigest, false);
        }

    }
}
