/*
 * Call order: construct, set the listener, then init. Init posts the showing of the popup to the
 * decor view. Each layout pass of the popup's content view then recomputes the height, and the
 * listener hears it only when it differs from the last value sent.
 */
package uni.dcloud.jwell.im.tools;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Soft-keyboard height in px (0 when hidden) for a window that does not resize: a 0-wide,
 * full-height popup that resizes with the keyboard, its visible frame compared with the tallest seen.
 */
public class HeightProvider extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    private final Activity activity;
    private final View rootView;
    private HeightListener listener;
    private int maxBottom;
    /**
     * Computed heights are never below 0, so -1 makes the first layout report, even a height of 0.
     */
    private int lastHeight = -1;

    public HeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        rootView = new View(activity);
        setContentView(rootView);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        setBackgroundDrawable(new ColorDrawable(0));
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // These two settings make the popup's own window shrink when the keyboard opens.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }

    /**
     * Shows the popup once the activity's window is attached; it goes away with that window.
     */
    public HeightProvider init() {
        final View decor = activity.getWindow().getDecorView();
        // Posted and guarded by the token check because showAtLocation needs an attached window; a
        // null token means no popup.
        decor.post(() -> {
            if (!isShowing() && decor.getWindowToken() != null) {
                showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
            }
        });
        decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                dismiss();
            }
        });
        return this;
    }

    public HeightProvider setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // The largest bottom seen stands for the frame without a keyboard; e.g. 2340 and a bottom
        // of 1500 give 840.
        maxBottom = Math.max(maxBottom, rect.bottom);
        int height = maxBottom - rect.bottom;
        // With no listener, lastHeight stays unchanged, so a later listener still gets the next
        // height.
        if (height != lastHeight && listener != null) {
            lastHeight = height;
            listener.onHeightChanged(height);
        }
    }
}
