/*
 * Turns touch gestures on one button into a recording lifecycle. ACTION_DOWN calls startRecord,
 * moves toggle toCancel, and ACTION_UP finishes or cancels. A main-thread ticker every 200 ms
 * refreshes the hint and ends the recording at the limit. recorder is the single in-progress flag:
 * every path that ends a recording goes through stopRecorder, which nulls it, drops the ticker,
 * clears the button tag and closes the hint. The listener hears each RecordState change, then
 * either onRecordSuccess or onRecordFail for the recording, failures carrying a user-facing
 * message.
 */
package uni.dcloud.jwell.im.audio;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

/**
 * Hold-to-talk on the voice button. Pressing it records the microphone to a file (AAC in MPEG-4) and shows a hint
 * over the chat; sliding up above the button arms cancelling; releasing sends (the file path and the length in whole
 * seconds) or cancels. Recording ends by itself at 60 seconds, with a countdown over the last 10. While recording the
 * button carries a tag (the file path), which the input panel reads as "busy".
 */
public class AudioRecorderPanel implements View.OnTouchListener {
    private static final String TAG = "AudioRecorderPanel";
    /**
     * The hard limit in seconds: the ticker finishes the recording once elapsed time reaches 60
     * 000 ms.
     */
    private static final int MAX_SECONDS = 60;
    /**
     * The hint switches to a countdown when 10 or fewer whole seconds remain.
     */
    private static final int COUNTDOWN_SECONDS = 10;
    /**
     * Recordings shorter than this are discarded as too short.
     */
    private static final long MIN_MILLIS = 1000;
    /**
     * The ticker period; the timeout and hint updates are accurate to about this step.
     */
    private static final long TICK_MILLIS = 200;

    /**
     * START is reported once, right after recording begins, and RECORDING from the next update on;
     * TO_CANCEL takes priority over TO_TIMEOUT.
     */
    public enum RecordState {
        START, RECORDING, TO_CANCEL, TO_TIMEOUT
    }

    public interface OnRecordListener {
        void onRecordSuccess(String filePath, int duration);

        void onRecordFail(String error);

        void onRecordStateChanged(RecordState state);
    }

    private final Context context;
    /**
     * Ticks run on the main looper, the same thread that delivers touch events, so these fields
     * are touched from one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRecordListener recordListener;
    private View rootView;
    private Button button;
    private MediaRecorder recorder;
    private File file;
    private long startTime;
    private boolean toCancel;
    private RecordState state;
    private PopupWindow hintWindow;
    private TextView hintText;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) {
                return;
            }
            // At the limit the clip is sent rather than cancelled, with its length capped at 60.
            if (elapsed() >= MAX_SECONDS * 1000L) {
                finishRecord();
                return;
            }
            updateState();
            // Re-posts itself. stopRecorder removes it, and the null check above stops a tick that
            // was already queued.
            handler.postDelayed(this, TICK_MILLIS);
        }
    };

    public AudioRecorderPanel(Context context) {
        this.context = context;
    }

    public void setRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * Makes button the hold-to-talk button; the hint is shown centred over rootView.
     */
    public void attach(View rootView, Button button) {
        this.rootView = rootView;
        this.button = button;
        button.setOnTouchListener(this);
    }

    /**
     * Undoes attach; a recording in progress is cancelled.
     */
    public void deattch() {
        if (recorder != null) {
            cancelRecord();
        }
        if (button != null) {
            button.setOnTouchListener(null);
        }
        button = null;
        rootView = null;
    }

    public boolean isShowingRecorder() {
        return recorder != null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setPressed(true);
                // A second down while recording is ignored.
                if (recorder == null) {
                    startRecord();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (recorder != null) {
                    // Y is relative to the button's top, so this arms cancelling once the finger
                    // is more than 50 dp above the button. At density 2, a y of -120 px is past
                    // the -100 px line.
                    boolean cancel = event.getY() < -dp(50);
                    // Only a change of side updates the hint and state, not every move.
                    if (cancel != toCancel) {
                        toCancel = cancel;
                        updateState();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                v.setPressed(false);
                if (recorder != null) {
                    if (toCancel) {
                        cancelRecord();
                    } else {
                        finishRecord();
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                if (recorder != null) {
                    cancelRecord();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture on this button.
        return true;
    }

    private void startRecord() {
        File dir = new File(context.getFilesDir(), "audio");
        dir.mkdirs();
        // The file is named by the current time in milliseconds, inside an audio folder under the
        // app's private files.
        file = new File(dir, System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot record", e);
            // The half-set-up recorder is released and nulled so the next press can try again, and
            // its empty file is removed.
            recorder.release();
            recorder = null;
            file.delete();
            fail("录音失败，请检查麦克风权限");
            return;
        }
        startTime = SystemClock.elapsedRealtime();
        toCancel = false;
        // Reset so the first update reports START and fires the listener, even if the last
        // recording ended in another state.
        state = null;
        if (button != null) {
            button.setTag(file.getAbsolutePath());
        }
        showHint();
        updateState();
        handler.postDelayed(ticker, TICK_MILLIS);
    }

    private void finishRecord() {
        // Elapsed time is read before stopping, so the stop itself does not add to the length.
        long millis = elapsed();
        boolean saved = stopRecorder();
        // Under one second, or with nothing captured, the file is deleted and the clip reported as
        // too short; for example, 800 ms fails.
        if (!saved || millis < MIN_MILLIS) {
            file.delete();
            fail("录音时间太短");
            return;
        }
        // Rounded to the nearest second and capped: 1 400 ms gives 1, 1 600 ms gives 2, and 60 150
        // ms gives 60.
        int seconds = (int) Math.min(MAX_SECONDS, Math.round(millis / 1000.0));
        if (recordListener != null) {
            recordListener.onRecordSuccess(file.getAbsolutePath(), seconds);
        }
    }

    private void cancelRecord() {
        stopRecorder();
        // A cancelled clip is always deleted and reported through onRecordFail.
        file.delete();
        fail("录音已取消");
    }

    /**
     * Stops and releases the recorder and ends the recording UI; false when the recorder had captured nothing.
     */
    private boolean stopRecorder() {
        // Removed first so no queued tick runs after this recording ends.
        handler.removeCallbacks(ticker);
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio data was captured yet.
            saved = false;
        }
        recorder.release();
        recorder = null;
        if (button != null) {
            button.setTag(null);
        }
        if (hintWindow != null) {
            hintWindow.dismiss();
            hintWindow = null;
            hintText = null;
        }
        return saved;
    }

    private void fail(String error) {
        if (recordListener != null) {
            recordListener.onRecordFail(error);
        }
    }

    private void updateState() {
        // Whole seconds left, by integer division. At 52 300 ms elapsed, 52 s have passed and left
        // is 8, giving TO_TIMEOUT; at 49 999 ms left is 11, which is still normal.
        long left = MAX_SECONDS - elapsed() / 1000;
        RecordState next;
        if (toCancel) {
            next = RecordState.TO_CANCEL;
        } else if (left <= COUNTDOWN_SECONDS) {
            next = RecordState.TO_TIMEOUT;
        } else {
            next = state == null ? RecordState.START : RecordState.RECORDING;
        }
        // With no hint window the text is skipped, but state changes still reach the listener.
        if (hintText != null) {
            if (next == RecordState.TO_CANCEL) {
                hintText.setText("松开手指，取消发送");
            } else if (next == RecordState.TO_TIMEOUT) {
                hintText.setText("还可以说" + left + "秒");
            } else {
                hintText.setText((elapsed() / 1000) + "''\n手指上滑，取消发送");
            }
            hintText.setBackground(hintBackground(next == RecordState.TO_CANCEL));
        }
        // The listener hears a state only when it changes, not on every tick.
        if (next != state) {
            state = next;
            if (recordListener != null) {
                recordListener.onRecordStateChanged(next);
            }
        }
    }

    private void showHint() {
        // A root with no window token cannot host a popup, so recording goes on without a hint.
        if (rootView == null || rootView.getWindowToken() == null) {
            return;
        }
        hintText = new TextView(context);
        hintText.setTextColor(Color.WHITE);
        hintText.setTextSize(15);
        hintText.setGravity(Gravity.CENTER);
        int pad = dp(20);
        hintText.setPadding(pad, pad, pad, pad);
        hintText.setMinWidth(dp(160));
        hintWindow = new PopupWindow(hintText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is not touchable, so touches keep going to the button under it.
        hintWindow.setTouchable(false);
        hintWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    private GradientDrawable hintBackground(boolean cancel) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(8));
        // A different fill marks the armed-cancel state.
        drawable.setColor(cancel ? Color.argb(0xCC, 0xD9, 0x3B, 0x3B) : Color.argb(0xB3, 0, 0, 0));
        return drawable;
    }

    private long elapsed() {
        return SystemClock.elapsedRealtime() - startTime;
    }

    private int dp(int dp) {
        // Converts dp to pixels with truncation: 50 dp at density 2.75 is 137 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }
}
