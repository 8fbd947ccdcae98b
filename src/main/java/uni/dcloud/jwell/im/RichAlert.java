package uni.dcloud.jwell.im;

import android.app.Dialog;
import android.content.Context;

/**
 * The module's alert dialog; the module only listens for its cancel and dismiss.
 */
public class RichAlert extends Dialog {

    public RichAlert(Context context) {
        super(context);
    }
}
