/*
 * Converts dp to pixels, reads the screen width and posts delayed work to the main thread. The dp
 * conversion falls back to system resources while no Application has been set.
 */
package uni.dcloud.jwell.im.tools;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

/**
 * Screen sizes and main-thread posting for places without a Context; the hook sets application.
 */
public class UIUtils {

    public static Application application;

    public static int dip2Px(int dp) {
        Resources resources = application != null ? application.getResources() : Resources.getSystem();
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 2.75 gives
        // 8.25 + 0.5 = 8.75, which becomes 8.
        return (int) (dp * resources.getDisplayMetrics().density + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static void postTaskDelay(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
