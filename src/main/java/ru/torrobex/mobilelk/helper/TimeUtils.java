/*
 * Formats millisecond timestamps as "today", "yesterday" or a full date in the device's zone, and
 * parses time strings back to milliseconds. The today and yesterday labels are read from app
 * resources when the class loads, so the Application instance must exist by then.
 */
package ru.torrobex.mobilelk.helper;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.torrobex.mobilelk.Application;
import ru.torrobex.mobilelk.R;

public class TimeUtils {

    static private final String TIME_FORMAT_DAY = "dd MMM";
    static private final String TIME_FORMAT_DAY_WITH_YEAR = "dd MMM yyyy";
    static private String TIME_FORMAT_TODAY = Application.getInstance().getApplicationContext().getResources().getString(R.string.today) + ", kk:mm";
    static private String TIME_FORMAT_YESTERDAY = Application.getInstance().getApplicationContext().getResources().getString(R.string.yesterday) + ", kk:mm";
    static private final String TIME_FORMAT_WITH_YEAR = "dd MMM yyyy, kk:mm";

    /**
     * The quoted Z is matched as literal text, so getMsTime reads such strings in the device's
     * default zone.
     */
    static public String CHAT_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    static public String getFormatedTime(long currentTime, long time)
    {
        String fmt_date;
        // Days are counted from the epoch in the device zone, as the formatting below shows them.
        long currentDays = (currentTime + TimeZone.getDefault().getOffset(currentTime)) / (3600 * 1000 * 24);
        long days = (time + TimeZone.getDefault().getOffset(time)) / (3600 * 1000 * 24);

        // Equal day numbers mean today and a gap of one means yesterday. Anything else, including
        // future days, gets the full date with year.
        if(currentDays == days)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_TODAY);
            fmt_date = sdf.format(time);
            // The kk pattern counts hours 1 to 24, so times just after midnight print as 24:mm;
            // this turns them into 00:mm.
            fmt_date = fmt_date.replaceAll("24:", "00:");
        }
        else if(currentDays == days + 1)
        {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_YESTERDAY);
            fmt_date = sdf.format(time);
        }
        else
        {
            SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_WITH_YEAR);
            fmt_date = sdf.format(time);
        }

        return fmt_date;
    }

    /**
     *
     * @param time миллисегундная составляющая времени
     * @return string в формате "dd MMM yyyy"
     */
    static public String getDayWithYearFormatedTime(long time)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_DAY_WITH_YEAR);
        return sdf.format(time);
    }

    static public String getDayFormatedTime(long time)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT_DAY);
        return sdf.format(time);
    }

    static public long getMsTime(String time, String format)
    {
        long ms_time = 0;
        // Null or empty input gives 0, and so does a string the format cannot parse.
        if(TextUtils.isEmpty(time))
            return 0;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date d = null;
        try {
            d = sdf.parse(time);
            ms_time = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ms_time;
    }


}
