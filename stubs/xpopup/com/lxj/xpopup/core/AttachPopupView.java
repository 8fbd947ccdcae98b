// Stand-in for XPopup's AttachPopupView: a popup placed at its anchor view, below it, or above it (isShowUp) when
// there is more room there than below; left-aligned to an anchor in the left half of the screen, else right-aligned,
// then shifted by offsetX.
package com.lxj.xpopup.core;

import android.content.Context;
import android.graphics.Rect;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

public abstract class AttachPopupView extends BasePopupView {
    protected FrameLayout attachPopupContainer;
    /** Decided at the first layout of each show, before doShowAnimation(). */
    public boolean isShowUp;

    public AttachPopupView(@NonNull Context context) {
        super(context);
        attachPopupContainer = popupContainer;
    }

    @Override
    protected void placeContent(boolean firstOfShow) {
        Rect anchor = anchorRect();
        if (anchor == null) {
            return;
        }
        int w = popupContainer.getMeasuredWidth();
        int h = popupContainer.getMeasuredHeight();
        if (firstOfShow) {
            isShowUp = anchor.bottom + h > getHeight() && anchor.top > getHeight() - anchor.bottom;
        }
        int x = anchor.centerX() < getWidth() / 2 ? anchor.left : anchor.right - w;
        x = Math.max(0, Math.min(x + popupInfo.offsetX, getWidth() - w));
        int y = isShowUp ? anchor.top - h : anchor.bottom;
        y = Math.max(0, Math.min(y, getHeight() - h));
        popupContainer.layout(x, y, x + w, y + h);
    }
}
