/*
 * Resolves a colour resource id to an ARGB int through ContextCompat, which uses the context's
 * theme where supported.
 */
package uni.dcloud.jwell.im.tools;

import android.content.Context;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

/**
 * Colour lookup from resources.
 */
public class ColorTools {

    public static int getColor(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
