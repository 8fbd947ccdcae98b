package uni.dcloud.jwell.im.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Panel under the input bar (emoji, extension grid, keyboard spacer) that opens at the height of the soft keyboard,
 * so that switching between the keyboard and a panel keeps the input bar in place. The last keyboard height reported
 * is shared by all panels; until one is known a panel keeps the height of its layout.
 */
public class KeyboardHeightFrameLayout extends FrameLayout {
    private static int keyboardHeight;

    public KeyboardHeightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static void setKeyboardHeight(int height) {
        keyboardHeight = height;
    }

    /**
     * Opens the panel at the last known keyboard height.
     */
    void show() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (keyboardHeight > 0 && params != null && params.height != keyboardHeight) {
            params.height = keyboardHeight;
            setLayoutParams(params);
        }
        setVisibility(VISIBLE);
    }

    void hide() {
        setVisibility(GONE);
    }
}
