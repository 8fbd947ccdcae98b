package uni.dcloud.jwell.im.emoji;

import android.content.Context;
import android.text.Editable;

/**
 * Emoticon helpers for edited text.
 */
public class MoonUtils {

    /**
     * Rescans text[start, start + count) after an edit to swap emoticon codes for images. The project has no
     * emoticon image set: its emoji are plain Unicode characters that the font draws, so nothing is swapped.
     */
    public static void replaceEmoticons(Context context, Editable editable, int start, int count) {
    }
}
