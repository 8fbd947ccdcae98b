// Stand-in for the XPopup library: the global popup colours and the Builder that configures and hands out popups.
package com.lxj.xpopup;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.PopupInfo;
import com.lxj.xpopup.impl.LoadingPopupView;

public class XPopup {
    private static int shadowBgColor = 0x80000000;
    private static int primaryColor = 0xFF2196F3;

    /** Colour of the dimmed background behind popups shown with hasShadowBg(true). */
    public static void setShadowBgColor(int color) {
        shadowBgColor = color;
    }

    public static int getShadowBgColor() {
        return shadowBgColor;
    }

    /** Theme colour of the popups; kept for popup kinds that tint their widgets (none of the ones here do). */
    public static void setPrimaryColor(int color) {
        primaryColor = color;
    }


    public static class Builder {
        private final Context context;
        private final PopupInfo info = new PopupInfo();

        public Builder(Context context) {
            this.context = context;
        }

        /** Records the raw point of each touch on the view (consuming nothing), for popups without an anchor. */
        public Builder watchView(View view) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        info.touchPoint = new PointF(event.getRawX(), event.getRawY());
                    }
                    return false;
                }
            });
            return this;
        }

        public Builder atView(View view) {
            info.atView = view;
            return this;
        }

        public Builder hasShadowBg(Boolean hasShadowBg) {
            info.hasShadowBg = hasShadowBg;
            return this;
        }

        public Builder offsetX(int offsetX) {
            info.offsetX = offsetX;
            return this;
        }

        /** Gives the popup a copy of the settings made so far; the builder may be reused. */
        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.popupInfo = info.copy();
            return popupView;
        }

        public LoadingPopupView asLoading(CharSequence title) {
            LoadingPopupView popupView = new LoadingPopupView(context, title);
            popupView.popupInfo = info.copy();
            return popupView;
        }
    }
}
