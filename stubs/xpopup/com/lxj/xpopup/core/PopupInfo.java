// Stand-in for XPopup's popup settings: what the Builder sets and a popup reads when it is shown.
package com.lxj.xpopup.core;

import android.graphics.PointF;
import android.view.View;

public class PopupInfo {
    public View atView;
    public Boolean hasShadowBg = true;
    public int offsetX;
    public PointF touchPoint;

    public PopupInfo copy() {
        PopupInfo info = new PopupInfo();
        info.atView = atView;
        info.hasShadowBg = hasShadowBg;
        info.offsetX = offsetX;
        info.touchPoint = touchPoint;
        return info;
    }
}
