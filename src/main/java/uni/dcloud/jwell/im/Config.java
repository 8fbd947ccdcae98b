package uni.dcloud.jwell.im;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

import java.io.File;

import uni.dcloud.jwell.im.tools.UIUtils;

/**
 * App-wide settings: the folders received media are saved into, and the server setting.
 * System property jwell.server (e.g. http://127.0.0.1:8090) points every server address the code
 * names at one server; unset, the addresses stay as written.
 */
public final class Config {

    public static final String FILE_SAVE_DIR;
    public static final String AUDIO_SAVE_DIR;
    public static final String VIDEO_SAVE_DIR;

    static {
        String base;
        try {
            Context app = UIUtils.application != null ? UIUtils.application : Utils.getApp();
            File dir = app.getExternalFilesDir(null);
            base = (dir != null ? dir : app.getFilesDir()).getAbsolutePath();
        } catch (Throwable e) {
            // No application yet (plain JVM): fall back to the temp folder.
            base = new File(System.getProperty("java.io.tmpdir"), "jwell-im").getAbsolutePath();
        }
        FILE_SAVE_DIR = dir(base, "file");
        AUDIO_SAVE_DIR = dir(base, "audio");
        VIDEO_SAVE_DIR = dir(base, "video");
    }

    private Config() {
    }

    private static String dir(String base, String name) {
        File dir = new File(base, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * With jwell.server set, replaces the scheme and host[:port] of literal (the whole literal when
     * it has no "://") with the property's value, keeping path and query. Else returns literal.
     */
    public static String url(String literal) {
        String server = System.getProperty("jwell.server");
        if (server == null || server.isEmpty() || literal == null) {
            return literal;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int scheme = literal.indexOf("://");
        if (scheme < 0) {
            return server;
        }
        int hostStart = scheme + 3;
        int end = literal.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = literal.indexOf(c, hostStart);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return server + literal.substring(end);
    }
}
