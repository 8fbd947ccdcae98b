/*
 * Binds one business-coordination conversation to a row. The synchronous part sets pin, badge,
 * silence icon, time and the digest line from the item. An asynchronous lookup of the coordination
 * user then fills portrait, title and company. Because rows are recycled, the target is stored as
 * the title's tag before the lookup and each callback checks it, so a late answer never paints a
 * row that now shows another conversation.
 */
package uni.dcloud.jwell.im.adapter;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.wildfirechat.model.UserInfo;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SpanUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import uni.dcloud.jwell.im.MyMessage;
import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.conversation.MyConversationInfo;
import uni.dcloud.jwell.im.tools.GetInfoBusiness;
import uni.dcloud.jwell.im.tools.MyTools;
import uni.dcloud.jwell.im.tools.TimeStringUtils;

/**
 * Business coordination rows, as CoordinationListAdapter: pin icon, unread badge or dot,
 * do-not-disturb icon, time and draft or digest line. The title, portrait and company come from
 * the coordination user named in the target ("services-<userId>-...").
 */
public class BusinessCoordinationListAdapter extends BaseQuickAdapter<MyConversationInfo, BaseViewHolder> {

    public BusinessCoordinationListAdapter(int layoutResId, @Nullable List<MyConversationInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, MyConversationInfo item) {
        // A null item leaves the row as it was last bound.
        if (item == null) {
            return;
        }
        holder.setVisible(R.id.imageIsTop, item.isTop);
        MyMessage myMessage = item.lastMessage;
        // Counts above 99 show as 99+: for example, 120 shows 99+ while 42 shows 42.
        if (item.unreadCount.unread > 99) {
            holder.setText(R.id.textNum, "99+");
        } else {
            holder.setText(R.id.textNum, String.valueOf(item.unreadCount.unread));
        }
        // With the isPushMsg preference on (default true), a muted conversation shows a dot and an
        // unmuted one the number. With it off, any unread count shows only the dot. setGone's flag
        // here means visible: 5 unread and muted shows the dot only.
        if (SPUtils.getInstance().getBoolean("isPushMsg", true)) {//有通知栏
            holder.setGone(R.id.textNum, item.unreadCount.unread > 0 && !item.isSilent);
            holder.setGone(R.id.imageDot, item.unreadCount.unread > 0 && item.isSilent);
        } else {//无通知栏
            holder.setGone(R.id.textNum, false);
            holder.setGone(R.id.imageDot, item.unreadCount.unread > 0);
        }
        holder.setVisible(R.id.imageDisturb, item.isSilent);
        // Without a last message the time is blank.
        holder.setText(R.id.textTime, myMessage == null ? "" : TimeStringUtils.getMsgFormatTime(myMessage.serverTime));

        TextView textDigest = holder.getView(R.id.textDigest);
        // A draft wins over the last message's digest; setGone with true shows the line.
        if (!TextUtils.isEmpty(item.draft)) {//有无草稿
            holder.setGone(R.id.textDigest, true);
            SpanUtils.with(textDigest).append("[草稿] ")
                    .setForegroundColor(ContextCompat.getColor(mContext, R.color.color_E74F4F))
                    .append(" ").append(item.draft).create();
        } else if (myMessage != null && !TextUtils.isEmpty(myMessage.digest)) {
            holder.setGone(R.id.textDigest, true);
            // Any unread mention, personal or to all, prefixes the digest with a highlighted
            // mention marker.
            if (item.unreadCount.unreadMention == 0 && item.unreadCount.unreadMentionAll == 0) {
                holder.setText(R.id.textDigest, myMessage.digest);
            } else {
                SpanUtils.with(textDigest).append("[有人@我]").setForegroundColor(ContextCompat.getColor(mContext, R.color.color_E74F4F))
                        .append(" ").append(myMessage.digest).create();
            }
        } else {
            holder.setGone(R.id.textDigest, false);
        }

        ImageView imageHeader = holder.getView(R.id.imageHeader);
        TextView textTitle = holder.getView(R.id.textTitle);
        String target = item.conversation.target;
        // The tag is set before the lookup so both callbacks can tell whether this row still shows
        // the same target.
        textTitle.setTag(target);
        GetInfoBusiness.getCoordinationUserInfo(target, new GetInfoBusiness.InterUserInfo() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                // the row may have been rebound to another conversation meanwhile
                if (!target.equals(textTitle.getTag())) {
                    return;
                }
                // If the portrait fails to load, an image with the display name drawn in its
                // centre is shown instead.
                Glide.with(mContext).asBitmap().load(userInfo.portrait)
                        .error(MyTools.drawTextToCenter(mContext, userInfo.displayName))
                        .into(imageHeader);
                holder.setText(R.id.textTitle, userInfo.displayName);
                holder.setText(R.id.textCompany, userInfo.address);
            }

            @Override
            public void onFail() {
                // On failure the raw target string stands in for the title and the company line is
                // cleared.
                if (target.equals(textTitle.getTag())) {
                    holder.setText(R.id.textTitle, target);
                    holder.setText(R.id.textCompany, "");
                }
            }
        });
    }
}
