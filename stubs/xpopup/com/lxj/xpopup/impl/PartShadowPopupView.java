// Stand-in for XPopup's PartShadowPopupView: a full-width popup that drops down from its anchor (or rises above it
// when there is more room there), the shadow covering only that side of the screen so the anchor stays clear.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BasePopupView;

/**
 * Lays a full-width content panel against its anchor: on first show it picks the larger side,
 * shrinks the panel to that side's room if needed, and confines the shadow view there.
 */
public class PartShadowPopupView extends BasePopupView {
    private final View shadowView;
    private boolean showUp;

    public PartShadowPopupView(@NonNull Context context) {
        super(context);
        shadowView = new View(context);
        addView(shadowView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        popupContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void applyShadow(int color) {
        setBackgroundColor(Color.TRANSPARENT);
        shadowView.setBackgroundColor(color);
    }

    @Override
    protected void placeContent(boolean firstOfShow) {
        Rect anchor = anchorRect();
        if (anchor == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        if (firstOfShow) {
            showUp = anchor.top > height - anchor.bottom;
        }
        int room = Math.max(0, showUp ? anchor.top : height - anchor.bottom);
        int h = popupContainer.getMeasuredHeight();
        if (h > room) {
            h = room;
            popupContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        if (showUp) {
            shadowView.layout(0, 0, width, anchor.top);
            popupContainer.layout(0, anchor.top - h, width, anchor.top);
        } else {
            shadowView.layout(0, anchor.bottom, width, height);
            popupContainer.layout(0, anchor.bottom, width, anchor.bottom + h);
        }
    }
}
