package uni.dcloud.jwell.im.customView;

import android.content.Context;

/**
 * Pull-to-refresh header of the lists: SmartRefreshLayout's classic header (arrow, state text, last update time).
 */
public class ClassicsHeader extends com.scwang.smart.refresh.header.ClassicsHeader {

    public ClassicsHeader(Context context) {
        super(context);
    }
}
