package uni.dcloud.jwell.im.customView;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Root of the chat screen that switches what sits under the input bar: the soft keyboard (with the window not
 * resizing, a spacer panel of the keyboard's height stands in for it), the emoji panel or the extension panel.
 * At most one panel is open; it is the current input.
 */
public class InputAwareLayout extends KeyboardAwareLinearLayout {
    private KeyboardHeightFrameLayout current;
    private KeyboardHeightFrameLayout keyboardSpacer;

    public InputAwareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Opens the emoji panel in place of the current one.
     */
    public void show(Activity activity, EditText imeTarget, KeyboardHeightFrameLayout panel) {
        open(panel);
    }

    /**
     * Opens the extension panel in place of the current one.
     */
    public void showExt(Activity activity, EditText imeTarget, KeyboardHeightFrameLayout panel) {
        open(panel);
    }

    /**
     * The soft keyboard is up with this height: remembers it for all panels and opens the spacer under the input
     * bar, so the bar sits on top of the keyboard.
     */
    public void showKeyboard(Activity activity, EditText imeTarget, KeyboardHeightFrameLayout spacer, int keyboardHeight) {
        KeyboardHeightFrameLayout.setKeyboardHeight(keyboardHeight);
        keyboardSpacer = spacer;
        open(spacer);
    }

    /**
     * The open panel, or null when none is showing.
     */
    public KeyboardHeightFrameLayout getCurrentInput() {
        if (current != null && current.getVisibility() != VISIBLE) {
            current = null;
        }
        return current;
    }

    public void hideAttachedInput(boolean instant) {
        if (current != null) {
            current.hide();
            current = null;
        }
    }

    /**
     * Closes the current input. The soft keyboard itself is left alone: callers close it apart, and this also runs
     * from the keyboard-shown callback, where closing it would undo the keyboard just opened.
     */
    public void hideCurrentInput(EditText imeTarget) {
        hideAttachedInput(true);
    }

    /**
     * Closes an emoji or extension panel and brings up the soft keyboard on imeTarget; its spacer follows when the
     * keyboard height is reported.
     */
    public void showSoftkey(final EditText imeTarget) {
        if (current != null && current != keyboardSpacer) {
            hideAttachedInput(true);
        }
        imeTarget.requestFocus();
        imeTarget.post(new Runnable() {
            @Override
            public void run() {
                inputMethodManager().showSoftInput(imeTarget, 0);
            }
        });
    }

    /**
     * Closes the soft keyboard and its spacer, then runs runAfterClose (may be null) on the UI thread.
     */
    public void hideSoftkey(EditText imeTarget, Runnable runAfterClose) {
        inputMethodManager().hideSoftInputFromWindow(imeTarget.getWindowToken(), 0);
        if (current != null && current == keyboardSpacer) {
            hideAttachedInput(true);
        }
        if (runAfterClose != null) {
            post(runAfterClose);
        }
    }

    private void open(KeyboardHeightFrameLayout panel) {
        if (current != null && current != panel) {
            current.hide();
        }
        panel.show();
        current = panel;
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
