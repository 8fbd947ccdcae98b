/*
 * Casts the INPUT_METHOD_SERVICE lookup, which the platform returns as an InputMethodManager.
 */
package uni.dcloud.jwell.im.tools;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * System service lookups.
 */
public class ServiceUtil {

    public static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
