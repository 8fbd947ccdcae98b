package uni.dcloud.jwell.im.audio;

import android.net.Uri;

/**
 * Receives playback start, stop and completion events with the affected audio URI.
 */
public interface IAudioPlayListener {

    /**
     * 播放开始时被触发
     *
     * @param audioUri 正在播放的音频URI
     */
    void onStart(Uri audioUri);

    /**
     * 播放停止时触发
     *
     * @param audioUri 播放停止的音频URI
     */
    void onStop(Uri audioUri);

    /**
     * 播放完成时触发
     *
     * @param audioUri 播放结束的音频URI
     */
    void onComplete(Uri audioUri);
}
