package uni.dcloud.jwell.im.emoji;

import android.content.Context;

/**
 * Holds the application context for the emotion helpers.
 */
public class LQREmotionKit {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * The context given to init(), or null when init() was never called.
     */
    public static Context getContext() {
        return sContext;
    }
}
