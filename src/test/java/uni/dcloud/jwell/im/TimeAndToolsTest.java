/*
 * Runs under Robolectric with no module or server. It pins TimeStringUtils' list form
 * (getMsgFormatTime) and chat form (getMsgTime) against local midnight of today. It also checks
 * the MyTools helpers: keyword colouring, bracket extraction, link finding, file MD5 and the
 * fast-click guard. Expected dates near today come from the current clock, so they are rebuilt at
 * run time with the same year rule. The fixed 2020 date is expected with its year.
 */
package uni.dcloud.jwell.im;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import uni.dcloud.jwell.im.tools.MyTools;
import uni.dcloud.jwell.im.tools.TimeStringUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The time texts of the conversation lists and the chat, and the MyTools helpers the chat rows rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimeAndToolsTest {

    @Test
    public void timeTextsFollowTheDayBoundaries() {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Local midnight of today, the boundary both formats switch on.
        long today = day.getTimeInMillis();
        assertEquals("00:00", TimeStringUtils.getMsgFormatTime(today));
        // today - 1 is 23:59:59.999 yesterday. The list form gives only 昨天; the chat form adds the
        // minute.
        assertEquals("昨天", TimeStringUtils.getMsgFormatTime(today - 1));
        assertEquals("昨天 23:59", TimeStringUtils.getMsgTime(today - 1));
        day.add(Calendar.DAY_OF_YEAR, -1);
        // One minute before yesterday's midnight is 23:59 two days back, too old for 昨天, so a date
        // is shown.
        long before = day.getTimeInMillis() - 60000;
        boolean sameYear = new SimpleDateFormat("yyyy").format(new Date(before)).equals(new SimpleDateFormat("yyyy").format(new Date()));
        // The year is printed only when it differs from the current one. On 1 January the day two
        // days back falls in the previous year and gets yyyy-MM-dd.
        String date = new SimpleDateFormat(sameYear ? "MM-dd" : "yyyy-MM-dd").format(new Date(before));
        assertEquals(date, TimeStringUtils.getMsgFormatTime(before));
        assertEquals(date + " 23:59", TimeStringUtils.getMsgTime(before));
        // The Date constructor counts years from 1900 and months from 0, so (120, 2, 5, 10, 7) is
        // 5 March 2020, 10:07.
        assertEquals("2020-03-05", TimeStringUtils.getMsgFormatTime(new Date(120, 2, 5, 10, 7).getTime()));
        assertEquals("2020-03-05 10:07", TimeStringUtils.getMsgTime(new Date(120, 2, 5, 10, 7).getTime()));
    }

    @Test
    public void helpersFindKeywordsBracketsLinksAndDigests() throws Exception {
        SpannableString spans = MyTools.getColorSpannableString("Ab.c ab.C abxc", "AB.C", 0xFFFF0000);
        ForegroundColorSpan[] found = spans.getSpans(0, spans.length(), ForegroundColorSpan.class);
        // Matching ignores case and treats '.' literally. "Ab.c" at 0 and "ab.C" at 5 match, while
        // "abxc" does not.
        assertEquals(2, found.length);
        assertEquals(5, spans.getSpanStart(found[1]));
        assertEquals("", MyTools.getColorSpannableString(null, "a", 0).toString());

        // Each innermost bracket pair yields its contents; the empty pair yields "".
        assertEquals(Arrays.asList("x", "'userId=u1','userName=张三'", ""), MyTools.extractMessageByRegular("[[x]['userId=u1','userName=张三'] []"));
        assertArrayEquals(new String[]{"https://a.example/x?y=1", "www.b.cn"}, MyTools.judgeString("看 https://a.example/x?y=1, 和www.b.cn。"));

        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MyTools.getFileMD5(file));
        assertTrue(file.delete());
        // A deleted file gives null rather than an exception.
        assertNull(MyTools.getFileMD5(file));

        // The first call starts the interval. A second within a second counts as fast; after 1010
        // ms it does not.
        MyTools.isFastClick();
        assertTrue(MyTools.isFastClick());
        Thread.sleep(1010);
        assertFalse(MyTools.isFastClick());
    }
}
