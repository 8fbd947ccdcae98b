// Stand-in for XPopup's BottomPopupView: a full-width popup at the bottom of the screen that slides up.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

import androidx.annotation.NonNull;

public class BottomPopupView extends BasePopupView {

    public BottomPopupView(@NonNull Context context) {
        super(context);
        popupContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected void doShowAnimation() {
        popupContainer.setTranslationY(popupContainer.getHeight());
        popupContainer.animate().translationY(0).setDuration(200).start();
    }
}
