/*
 * Checks the call-statistics screen against call-history records seeded at chosen local times for
 * the signed-in account. Before each test the default time zone is switched to Moscow, and it is
 * restored afterwards. With that zone, yesterday 01:00 local is 22:00 UTC two days ago, so the
 * bars pass only if the screen groups calls by local day. Each test seeds the calls, opens the
 * activity, and waits for the bar chart data. It then reads the stacked bars, the day list, the
 * week-navigation buttons and a single day's pie chart.
 */
package ru.torrobex.mobilelk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieDataSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.TimeZone;

import ru.torrobex.mobilelk.Activity.CallStatisticActivity;
import ru.torrobex.mobilelk.data.history.CallHistoryManager;

/**
 * Call statistics of the current account, in a zone east of UTC (Moscow, UTC+3), where a call just
 * after local midnight falls on the previous UTC day.
 */
public class CallStatisticTest extends AppTest {

    /**
     * The zone in force before the test, put back afterwards so later tests in the same JVM keep
     * their own default.
     */
    private TimeZone zone;
    /**
     * Set by openWithCalls, which both tests call before touching any view.
     */
    private CallStatisticActivity stats;

    @Before
    public void moscow() {
        zone = TimeZone.getDefault();
        // Calendar.getInstance in call() reads this default zone, so every seeded time is Moscow
        // local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A call `daysAgo` local days back at hour:minute, saved for the current account as the app saves calls. */
    private void call(int daysAgo, int hour, int minute, int callType) {
        // Only day, hour and minute are set, so seconds and milliseconds stay those of the current
        // moment. For example, call(1, 1, 0, 0) gives yesterday 01:00:ss local.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        // The call id is built from daysAgo, hour and minute (s1120, s110, s2120, s8120 for the
        // four seeded calls), so the ids are distinct. The last argument ties each record to the
        // account whose URI openWithCalls set.
        new CallHistoryManager().saveCallHistory("", "s" + daysAgo + hour + minute, "102", callType, c.getTimeInMillis(), 1000, settings.getSipUri());
    }

    /** Yesterday 12:00 in and 01:00 out (01:00 is the day before in UTC), two days ago a missed call, last week one out. */
    private void openWithCalls() throws InterruptedException {
        // Must come before call(), which reads the SIP URI into every record.
        settings.setSipUri(LOGIN + "@" + DOMAIN);
        // Types as the bar assertions map them: 1 incoming, 0 outgoing, 2 missed, stacked in that
        // order.
        call(1, 12, 0, 1);
        call(1, 1, 0, 0);
        call(2, 12, 0, 2);
        // Eight days back lies outside today's seven slots (0 to 6) and shows up as slot 1 of the
        // previous week.
        call(8, 12, 0, 0);
        stats = Robolectric.buildActivity(CallStatisticActivity.class).setup().get();
        // The chart's data is filled asynchronously, so wait until it is non-null before any bar
        // is read.
        waitFor("bars", 60000, () -> ((BarChart) stats.findViewById(R.id.barChart)).getData() != null);
    }

    /** The bar of slot `i` (0 today, 6 six days ago): in, out, missed. */
    private float[] bar(int i) {
        // The chart has a single stacked data set, and the entry index is the day slot.
        BarDataSet set = ((BarChart) stats.findViewById(R.id.barChart)).getData().getDataSetByIndex(0);
        return set.getEntryForIndex(i).getYVals();
    }

    @Test
    public void weekBarsAndDayListGroupLocalDays() throws Exception {
        openWithCalls();
        assertArrayEquals(new float[]{0, 0, 0}, bar(0), 0f);
        assertArrayEquals("yesterday's two calls in one bar", new float[]{1, 1, 0}, bar(1), 0f);
        assertArrayEquals("later bars of the week still filled", new float[]{0, 0, 1}, bar(2), 0f);
        RecyclerView days = stats.findViewById(R.id.recyclerView);
        assertEquals("one row a day", 3, days.getAdapter().getItemCount());

        // The left button is hidden on the current week, and the right button steps one week back.
        assertEquals("no week ahead of this one", View.GONE, stats.findViewById(R.id.leftWeekBtn).getVisibility());
        stats.findViewById(R.id.rightWeekBtn).performClick();
        // A week back, slot 1 is eight days ago, which holds the one outgoing call.
        assertArrayEquals("a week back", new float[]{0, 1, 0}, bar(1), 0f);
        assertEquals(View.VISIBLE, stats.findViewById(R.id.leftWeekBtn).getVisibility());
        stats.findViewById(R.id.leftWeekBtn).performClick();
        assertArrayEquals(new float[]{1, 1, 0}, bar(1), 0f);
        assertEquals(View.GONE, stats.findViewById(R.id.leftWeekBtn).getVisibility());
    }

    @Test
    public void dayPieInPercentAndBackToTheWeek() throws Exception {
        openWithCalls();
        RecyclerView days = stats.findViewById(R.id.recyclerView);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) days.getAdapter();
        // A row is created and bound directly, and its layout is clicked to open that day's pie.
        // Row 0 is yesterday, going by the pie that follows.
        RecyclerView.ViewHolder row = adapter.createViewHolder(days, 0);
        adapter.bindViewHolder(row, 0);
        row.itemView.findViewById(R.id.layout).performClick();

        PieChart pie = stats.findViewById(R.id.pieChart);
        assertEquals(View.VISIBLE, pie.getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.barChart).getVisibility());
        PieDataSet slices = pie.getData().getDataSetByIndex(0);
        // Only two slices: yesterday had no missed call, and the missed category gets no slice.
        assertEquals("yesterday: one in, one out", 2, slices.getEntryCount());
        assertEquals(app.getString(R.string.in_history), slices.getEntryForIndex(0).getLabel());
        assertEquals(1f, slices.getEntryForIndex(0).getValue(), 0f);
        assertEquals(app.getString(R.string.out_history), slices.getEntryForIndex(1).getLabel());
        // While the pie is shown, the week navigation is hidden.
        assertEquals(View.GONE, stats.findViewById(R.id.rightWeekBtn).getVisibility());

        // Back returns from the day pie to the week chart rather than finishing the activity.
        stats.onBackPressed();
        assertEquals(View.GONE, pie.getVisibility());
        assertEquals(View.VISIBLE, stats.findViewById(R.id.barChart).getVisibility());
        assertEquals("week navigation back", View.VISIBLE, stats.findViewById(R.id.rightWeekBtn).getVisibility());
        // The week title is compared with its literal text, not a string resource.
        assertEquals("Данные за неделю", ((TextView) stats.findViewById(R.id.chartTitleText)).getText().toString());
    }
}
