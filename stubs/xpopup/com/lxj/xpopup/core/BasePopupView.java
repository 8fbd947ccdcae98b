// Stand-in for XPopup's BasePopupView: a full-screen FrameLayout shown in a transparent full-screen Dialog over the
// Activity. getImplLayoutId() is inflated into the popup's container and onCreate() runs once, on the first show.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    /** The window the popup is shown in; created on the first show and reused. */
    public Dialog dialog;
    /** Holds the inflated layout; subclasses place it. */
    protected final FrameLayout popupContainer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean created;
    private boolean firstLayoutOfShow;
    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            doShow();
        }
    };

    public BasePopupView(@NonNull Context context) {
        super(context);
        popupContainer = new FrameLayout(context);
        addView(popupContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    /** Shows the popup asynchronously, on the main thread. */
    public BasePopupView show() {
        mainHandler.removeCallbacks(showTask);
        mainHandler.post(showTask);
        return this;
    }

    private void doShow() {
        Context context = getContext();
        if ((context instanceof Activity && ((Activity) context).isFinishing()) || (dialog != null && dialog.isShowing())) {
            return;
        }
        if (!created) {
            created = true;
            if (getImplLayoutId() != 0) {
                LayoutInflater.from(context).inflate(getImplLayoutId(), popupContainer, true);
            }
            onCreate();
        }
        if (dialog == null) {
            dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(this);
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        applyShadow(Boolean.TRUE.equals(popupInfo.hasShadowBg) ? XPopup.getShadowBgColor() : Color.TRANSPARENT);
        firstLayoutOfShow = true;
        dialog.show();
    }

    /** Safe at any time and from any thread: also drops a show that has not happened yet. */
    public void dismiss() {
        mainHandler.removeCallbacks(showTask);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismissNow();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissNow();
                }
            });
        }
    }

    private void dismissNow() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    protected void applyShadow(int color) {
        setBackgroundColor(color);
    }

    /** Called on each layout, after the container is measured; firstOfShow is true on the first layout of a show. */
    protected void placeContent(boolean firstOfShow) {
    }

    /** Runs once per show, after the first layout and before the first frame is drawn. */
    protected void doShowAnimation() {
        popupContainer.setAlpha(0f);
        popupContainer.animate().alpha(1f).setDuration(200).start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        boolean first = firstLayoutOfShow;
        firstLayoutOfShow = false;
        placeContent(first);
        if (first) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    doShowAnimation();
                    // Skips this frame, so the first one drawn shows what doShowAnimation changed.
                    return false;
                }
            });
        }
    }

    /** The anchor (atView, else the last watched touch point) in this view's coordinates, or null. */
    protected Rect anchorRect() {
        int[] me = new int[2];
        getLocationOnScreen(me);
        if (popupInfo.atView != null) {
            int[] at = new int[2];
            popupInfo.atView.getLocationOnScreen(at);
            int x = at[0] - me[0];
            int y = at[1] - me[1];
            return new Rect(x, y, x + popupInfo.atView.getWidth(), y + popupInfo.atView.getHeight());
        }
        if (popupInfo.touchPoint != null) {
            int x = (int) popupInfo.touchPoint.x - me[0];
            int y = (int) popupInfo.touchPoint.y - me[1];
            return new Rect(x, y, x, y);
        }
        return null;
    }

    /** A tap that no view of the popup takes dismisses it when it lands outside the container. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Rect rect = new Rect();
            popupContainer.getHitRect(rect);
            if (!rect.contains((int) event.getX(), (int) event.getY())) {
                dismiss();
            }
        }
        return true;
    }
}
