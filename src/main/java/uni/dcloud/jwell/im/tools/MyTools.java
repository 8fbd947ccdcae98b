package uni.dcloud.jwell.im.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the chat screens: highlighting, text avatars, image encoding and compression,
 * file MD5, EXIF rotation, click guard, visibility, and the bracket / link parsing of message texts.
 */
public class MyTools {

    /** Thumbnails sent inside messages are compressed under this size. */
    private static final int THUMBNAIL_MAX_BYTES = 32 * 1024;
    /** Longer side of a thumbnail, in px. */
    private static final int THUMBNAIL_MAX_SIDE = 400;
    private static final int AVATAR_SIZE = 120;
    private static final int USER_AVATAR_COLOR = 0xFF569DF5;
    private static final int GROUP_AVATAR_COLOR = 0xFF3BB67A;
    private static final long FAST_CLICK_MS = 1000;
    private static final Pattern BRACKETS = Pattern.compile("\\[([^\\[\\]]*)\\]");
    private static final Pattern URL = Pattern.compile(
            "((https?|ftp)://|www\\.)[\\w\\-]+(\\.[\\w\\-]+)*(:\\d+)?([/?#][\\w\\-.,@?^=%&:/~+#;!*'()]*[\\w\\-@?^=%&/~+#])?",
            Pattern.CASE_INSENSITIVE);

    private static long lastClickTime;

    /**
     * text with every match of keyword (ignoring case) in color; a null text gives "".
     */
    public static SpannableString getColorSpannableString(String text, String keyword, @ColorInt int color) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword)) {
            return spannable;
        }
        Matcher matcher = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(text);
        while (matcher.find()) {
            spannable.setSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * A user's text avatar: the last two characters of the name, e.g. "张三丰" gives "三丰".
     */
    public static Drawable drawTextToCenter(Context context, String name) {
        String text = name == null ? "" : name.trim();
        if (text.codePointCount(0, text.length()) > 2) {
            text = text.substring(text.offsetByCodePoints(text.length(), -2));
        }
        return textAvatar(context, text, USER_AVATAR_COLOR);
    }

    /**
     * A group's or team's text avatar: the first character of the name.
     */
    public static Drawable drawStartTextToCenter(Context context, String name) {
        String text = name == null ? "" : name.trim();
        if (text.length() > 0) {
            text = text.substring(0, text.offsetByCodePoints(0, 1));
        }
        return textAvatar(context, text, GROUP_AVATAR_COLOR);
    }

    private static Drawable textAvatar(Context context, String text, int background) {
        Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(AVATAR_SIZE * (text.length() > 1 ? 0.34f : 0.45f));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = AVATAR_SIZE / 2f - (metrics.ascent + metrics.descent) / 2f;
        canvas.drawText(text, AVATAR_SIZE / 2f, baseline, paint);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Base64 of compressImageByte.
     */
    public static String compressImageToString(Bitmap bitmap) {
        byte[] bytes = compressImageByte(bitmap);
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * A thumbnail: scaled to at most THUMBNAIL_MAX_SIDE px, then compressByQuality.
     */
    public static byte[] compressImageByte(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > THUMBNAIL_MAX_SIDE) {
            float scale = (float) THUMBNAIL_MAX_SIDE / side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return compressByQuality(bitmap);
    }

    /**
     * JPEG, lowering the quality from 90 in steps of 10 until it fits THUMBNAIL_MAX_BYTES (or 10).
     */
    public static byte[] compressByQuality(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > THUMBNAIL_MAX_BYTES && quality > 10) {
            quality -= 10;
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return out.toByteArray();
    }

    public static boolean isBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    /**
     * Lower-case hex MD5 of the file's bytes; null when it can't be read.
     */
    public static String getFileMD5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The rotation an image's EXIF orientation asks for: 0, 90, 180 or 270.
     */
    public static int getBitmapDegree(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * True when called again within FAST_CLICK_MS of the previous call.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < FAST_CLICK_MS;
        lastClickTime = now;
        return fast;
    }

    /**
     * Whether some part of the view is on screen.
     */
    public static boolean isVisibleLocal(View view) {
        return view.isShown() && view.getLocalVisibleRect(new Rect());
    }

    /**
     * The contents of every [..] in the text, brackets removed; empty for a null text.
     */
    public static List<String> extractMessageByRegular(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        Matcher matcher = BRACKETS.matcher(text);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }

    /**
     * The links (http, https, ftp or www.) found in the text, in order.
     */
    public static String[] judgeString(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            Matcher matcher = URL.matcher(text);
            while (matcher.find()) {
                list.add(matcher.group());
            }
        }
        return list.toArray(new String[0]);
    }
}
