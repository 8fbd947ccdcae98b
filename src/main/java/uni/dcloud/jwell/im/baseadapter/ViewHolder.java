/*
 * Caches a row's root view and its child views for CommonAdapter. get() either reuses the holder
 * stored as a recycled view's tag, or inflates the layout and tags a new holder. getView fills the
 * SparseArray cache lazily, and the setters return this so calls can be chained.
 */
package uni.dcloud.jwell.im.baseadapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Row holder for CommonAdapter: kept as the row view's tag, caches the child views it looks up.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;
    private final Context mContext;
    private int mPosition;

    public ViewHolder(Context context, View itemView, int position) {
        mContext = context;
        mConvertView = itemView;
        mPosition = position;
        // Storing itself as the tag is what lets get() find this holder again when the row comes
        // back as convertView.
        mConvertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
        // An untagged view, or one tagged with something else, is not reused. A fresh row is
        // inflated without attaching it, so the parent's layout params apply when the adapter view
        // adds it.
        if (convertView == null || !(convertView.getTag() instanceof ViewHolder)) {
            View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new ViewHolder(context, itemView, position);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // On reuse only the position changes; cached children stay valid because the root view is
        // the same.
        holder.mPosition = position;
        return holder;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        // A lookup that finds nothing stores null, which reads back as a miss, so an absent id is
        // searched again on every call.
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The caller's target type decides the cast, so asking for the wrong view type throws
        // ClassCastException at the call site.
        return (T) view;
    }

    public View getConvertView() {
        return mConvertView;
    }

    public int getPosition() {
        return mPosition;
    }

    public ViewHolder setText(int viewId, CharSequence text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setVisible(int viewId, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden child takes no space in the row.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ViewHolder setTextColorRes(int viewId, int colorRes) {
        TextView tv = getView(viewId);
        // colorRes is a resource id, resolved to a color against the holder's context.
        tv.setTextColor(ContextCompat.getColor(mContext, colorRes));
        return this;
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView iv = getView(viewId);
        iv.setImageResource(resId);
        return this;
    }
}
