package uni.dcloud.jwell.im.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image of a chat row (picture or video thumbnail), clipped to the rounded outline of a message bubble.
 * showShadow(true) dims it so that the play icon drawn over a video stays readable.
 */
public class BubbleImageView extends AppCompatImageView {
    private static final float RADIUS_DP = 6f;
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showShadow;

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowPaint.setColor(Color.argb(0x66, 0, 0, 0));
    }

    public void showShadow(boolean showShadow) {
        this.showShadow = showShadow;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float r = RADIUS_DP * getResources().getDisplayMetrics().density;
        rect.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(rect, r, r, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        if (showShadow) {
            canvas.drawRect(rect, shadowPaint);
        }
        canvas.restoreToCount(save);
    }
}
