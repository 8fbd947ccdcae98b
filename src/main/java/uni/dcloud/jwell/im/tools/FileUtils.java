package uni.dcloud.jwell.im.tools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.UriUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * File helpers: Uri to file, names, readable sizes, and the intent that opens a file in another app.
 */
public class FileUtils {

    /**
     * FileProvider authority (utilcode's UtilsFileProvider, paths @xml/util_code_provider_paths).
     */
    private static final String PROVIDER_SUFFIX = ".utilcode.fileprovider";

    /**
     * A file path or file:// Uri as is; a content Uri through its data column, else copied into the cache.
     */
    public static File getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        return UriUtils.uri2File(uri);
    }

    public static String getPath(Context context, Uri uri) {
        File file = getFile(context, uri);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * The last segment of the Uri's text, so a plain path gives its exact file name.
     */
    public static String getFileName(Uri uri) {
        String text = uri.toString();
        return text.substring(text.lastIndexOf('/') + 1);
    }

    /**
     * E.g. 1536 gives "1.5KB".
     */
    public static String getReadableFileSize(long size) {
        if (size <= 0) {
            return "0B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + units[group];
    }

    /**
     * E.g. 1310720 with precision 2 gives "1.25MB".
     */
    public static String byte2FitMemorySize(long bytes, int precision) {
        return ConvertUtils.byte2FitMemorySize(bytes, precision);
    }

    /**
     * ACTION_VIEW on a content Uri of the file, typed by its extension, with read permission.
     */
    public static Intent getViewIntent(Context context, File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
