/*
 * Anchored popup telling the user that tapping the bracketed label opens read details for a
 * message, with that label shown in red. onCreate clears the container background, wires the
 * button to dismiss, and builds the styled text. Each time the popup is shown, doShowAnimation
 * picks which arrow image to display.
 */
package uni.dcloud.jwell.im.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SpanUtils;
import com.lxj.xpopup.core.AttachPopupView;

import uni.dcloud.jwell.im.R;

public class TipsReadDialog extends AttachPopupView implements View.OnClickListener {
    ImageView imageUp;
    ImageView imageDown;
    TextView textTips;

    public TipsReadDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_tips_read;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        // A transparent container lets only the layout's own background and arrow images show.
        attachPopupContainer.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));

        imageUp = findViewById(R.id.imageUp);
        imageDown = findViewById(R.id.imageDown);
        textTips = findViewById(R.id.textTips);

        findViewById(R.id.btnKnow).setOnClickListener(this);

        // Only the middle segment gets the red foreground color; create() applies the built text
        // to textTips.
        SpanUtils.with(textTips)
                .append("点击")
                .append("【未读人数】").setForegroundColor(ContextCompat.getColor(getContext(), R.color.color_FF5959))
                .append("可查看全部接受消息人员读取消息详情啦~")
                .create();
    }

    @Override
    protected void doShowAnimation() {
        super.doShowAnimation();
        // Runs on every showing because the popup can open on a different side each time. When
        // isShowUp is true the down image is shown and the up one hidden, and the reverse
        // otherwise.
        if (isShowUp){
            imageUp.setVisibility(GONE);
            imageDown.setVisibility(VISIBLE);
        }else {
            imageUp.setVisibility(VISIBLE);
            imageDown.setVisibility(GONE);
        }

    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
