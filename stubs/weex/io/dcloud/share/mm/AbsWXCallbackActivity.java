// Stand-in for the uni-app host's WeChat callback Activity base: a plain Activity.
package io.dcloud.share.mm;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {
}
