/*
 * Bottom popup that shows a message passed in at construction and closes when its acknowledge text
 * is tapped.
 */
package uni.dcloud.jwell.im.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.core.BottomPopupView;

import uni.dcloud.jwell.im.R;

public class TipBottomDialog extends BottomPopupView {
    private TextView textTip;
    private TextView textKnow;
    private String tips;

    public TipBottomDialog(@NonNull Context context, String tips) {
        super(context);

        // Stored until onCreate, when the layout's views exist and the text can be set.
        this.tips = tips;
    }

    @Override
    protected int getImplLayoutId() {
        return R.layout.dialog_tip_bottom;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        textTip = findViewById(R.id.textTip);
        textKnow = findViewById(R.id.textKnow);

        // A null message leaves the TextView empty.
        textTip.setText(tips);
        textKnow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
