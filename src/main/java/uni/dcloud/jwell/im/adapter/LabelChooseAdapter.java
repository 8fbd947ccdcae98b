/*
 * Binds LabelChoose rows: the title, a check image shown only for chosen labels, and a title
 * colour that depends on whether the label is chosen and on the is_black preference. The
 * preference is read once when the adapter is created.
 */
package uni.dcloud.jwell.im.adapter;

import android.content.Context;

import com.blankj.utilcode.util.SPUtils;

import java.util.List;

import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.baseadapter.CommonAdapter;
import uni.dcloud.jwell.im.baseadapter.ViewHolder;
import uni.dcloud.jwell.im.model.LabelChoose;

public class LabelChooseAdapter extends CommonAdapter<LabelChoose> {

    private boolean isBlack = SPUtils.getInstance().getBoolean("is_black", false);

    public LabelChooseAdapter(Context context, int layoutId, List<LabelChoose> mDatas) {
        super(context, layoutId, mDatas);
    }

    @Override
    protected void convert(ViewHolder holder, LabelChoose labelChoose, int position) {
        holder.setText(R.id.textLabelName, labelChoose.getTitle());
        holder.setVisible(R.id.imageChoose, labelChoose.isChoose());
        if (isBlack) {
            // Chosen labels use color_E74F4F in both cases; only the colour for unchosen labels
            // follows is_black.
            holder.setTextColorRes(R.id.textLabelName, labelChoose.isChoose() ? R.color.color_E74F4F : R.color.color_EEEEEE);
        } else {
            holder.setTextColorRes(R.id.textLabelName, labelChoose.isChoose() ? R.color.color_E74F4F : R.color.color_202328);
        }
    }

}
