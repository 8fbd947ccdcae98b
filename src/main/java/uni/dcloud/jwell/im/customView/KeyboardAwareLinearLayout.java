package uni.dcloud.jwell.im.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * LinearLayout that tells listeners when the soft keyboard opens or closes, seen as its own height shrinking
 * below the tallest height it had at this width (and coming back). That needs a window that resizes for the
 * keyboard; under SOFT_INPUT_ADJUST_NOTHING the height never changes and the listeners are not called.
 */
public class KeyboardAwareLinearLayout extends LinearLayout {
    private static final int MIN_KEYBOARD_DP = 100;
    private final Set<OnKeyboardShownListener> shownListeners = new HashSet<>();
    private final Set<OnKeyboardHiddenListener> hiddenListeners = new HashSet<>();
    private int fullHeight;
    private int lastWidth;
    private boolean keyboardOpen;

    public KeyboardAwareLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != lastWidth) {
            // New width (rotation): start measuring the full height again.
            lastWidth = w;
            fullHeight = h;
            keyboardOpen = false;
            return;
        }
        fullHeight = Math.max(fullHeight, h);
        boolean open = fullHeight - h > MIN_KEYBOARD_DP * getResources().getDisplayMetrics().density;
        if (open == keyboardOpen) {
            return;
        }
        keyboardOpen = open;
        if (open) {
            for (OnKeyboardShownListener listener : new HashSet<>(shownListeners)) {
                listener.onKeyboardShown();
            }
        } else {
            for (OnKeyboardHiddenListener listener : new HashSet<>(hiddenListeners)) {
                listener.onKeyboardHidden();
            }
        }
    }

    public void addOnKeyboardShownListener(OnKeyboardShownListener listener) {
        shownListeners.add(listener);
    }

    public void addOnKeyboardHiddenListener(OnKeyboardHiddenListener listener) {
        hiddenListeners.add(listener);
    }

    public interface OnKeyboardShownListener {
        void onKeyboardShown();
    }

    public interface OnKeyboardHiddenListener {
        void onKeyboardHidden();
    }
}
