/*
 * Movement method for a TextView that sends taps on clickable spans first to a LinkClickListener
 * and then to the span's own onClick, leaving scrolling to Touch. A down on a link records the
 * time. The matching up counts as a click only if it comes within the long-press timeout.
 */
package uni.dcloud.jwell.im.tools;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

public class LinkTextViewMovementMethod extends LinkMovementMethod {
    private LinkClickListener mListener;
    /**
     * Set only by a down that lands on a link. An up on a link after a down elsewhere compares
     * against an older value, or 0 at start, so it is swallowed without a click.
     */
    private long mLastActionDownTime;
    public LinkTextViewMovementMethod(LinkClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer,
                                MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_UP||
                action == MotionEvent.ACTION_DOWN ){
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Converts view coordinates to layout coordinates: with x 50, left padding 10 and
            // scrollX 0, the layout x is 40.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);

            if(link.length != 0){//点击点是链接;

                if(action == MotionEvent.ACTION_DOWN)
                    mLastActionDownTime = System.currentTimeMillis();
                else{

                    // 长按后抬起不当作点击
                    if(System.currentTimeMillis() - mLastActionDownTime > ViewConfiguration.getLongPressTimeout()){
                        return true;
                    }else {
                        String url = null;
                        // Only URLSpan has a URL, so other clickable spans give the listener null.
                        if (link[0] instanceof URLSpan) {
                            url = ((URLSpan) link[0]).getURL();
                        }

                        if (null != mListener && mListener.onLinkClick(url)) {
                            return true;
                        }

                        // 启动Link处理工具失败，则由系统默认处理
                        link[0].onClick(widget);
                    }
                }
                return true;
            }else{
                Touch.onTouchEvent(widget, buffer, event);
                // Touch still scrolls, but returning false reports the event as not consumed.
                return false;
            }

        }

        else{
            return Touch.onTouchEvent(widget, buffer, event);
        }
    }

}
