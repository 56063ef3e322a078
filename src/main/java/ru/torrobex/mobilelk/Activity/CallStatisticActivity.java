/*
 * Turns the user's call history into per-day statistics and shows them as a list of days, a
 * stacked bar chart for one seven-day window, and a pie chart for a chosen day. onCreate sets up
 * the views and subscribes to the database observable. Each emission replaces callHistoryRecords
 * and starts a background task that groups the records by day into callStatsRecords, a list the
 * adapter also holds. The task then rebuilds the bar chart and refreshes the list. weekCount,
 * moved by the arrow buttons, picks the window. Back closes an open pie chart before leaving the
 * screen.
 */
package ru.torrobex.mobilelk.Activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import ru.torrobex.mobilelk.Constants;
import ru.torrobex.mobilelk.R;
import ru.torrobex.mobilelk.adapter.CallsStatsAdapter;
import ru.torrobex.mobilelk.data.AppSettings;
import ru.torrobex.mobilelk.data.CallStatsRecord;
import ru.torrobex.mobilelk.data.DbController;
import ru.torrobex.mobilelk.data.history.CallHistoryRecord;
import ru.torrobex.mobilelk.helper.BarYValueFormatter;
import ru.torrobex.mobilelk.helper.BaseActivity;
import ru.torrobex.mobilelk.helper.DiagramValueFormatter;
import ru.torrobex.mobilelk.helper.TimeUtils;

public class CallStatisticActivity extends BaseActivity {

    private AppSettings appSettings;
    private RecyclerView recyclerView;
    private CallsStatsAdapter callsStatsAdapter;
    private CallsStatsAdapter.OnClickStatsRecordListener onClickStatsRecordListener;
    private View.OnClickListener onClickListener;
    private AppCompatImageButton leftWeekBtn;
    private TextView chartTitleText;
    private AppCompatImageButton rightWeekBtn;

    private final String chartTitleBase = "Данные за ";
    private final String todayText = "сегодня";
    private final String weekText = "неделю";
    /**
     * Today's date in the same day-with-year format the titles use, set once by loadTodayData and
     * compared as a string in setChartTitleText.
     */
    private String todayData = "";

    private final int diagramStatisticWidth = 400;
    private final int diagramStatisticHeight = 400;

    // Таска для формирования статистики звонков
    private AsyncTask<Void, Void, Void> callsStatsTask = null;

    private DbController dbController;

    //Список полученных данных истории звонков
    private List<CallHistoryRecord> callHistoryRecords = new ArrayList<>();

    //Список данных сформированной статистики звонков для отображения на экране
    private List<CallStatsRecord> callStatsRecords = new ArrayList<>();

    /**
     * Emits the call history for the SIP URI read from AppSettings; created in initDbController
     * and subscribed to only in startLoadData.
     */
    private Observable<List<CallHistoryRecord>> callHistoryObservable;

    // region Chart

    private BarChart barChart;
    /**
     * One stacked entry per bar position 0..6, refilled in place by fillBarEntries on every
     * rebuild.
     */
    private ArrayList<BarEntry> barEntries = new ArrayList<>();
    /**
     * Seven x-axis labels with index 0 as the newest day of the shown window; fillBarEntries
     * matches records against these strings.
     */
    private String[] barXDays;
    /**
     * Whole weeks back from now that the bar chart shows: 0 is the last seven days, 1 the seven
     * before those; the left arrow that lowers it is hidden whenever it reaches 0.
     */
    private int weekCount = 0;
    private PieChart pieChart;

    // endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_call_statistic);
        // Must exist before initDbController, which reads the SIP URI from it to choose whose
        // history is loaded.
        appSettings = new AppSettings(this);

        initViewComponents();
        initDbController();

        // Runs before any title is set, because setChartTitleText compares against todayData.
        loadTodayData();
        startLoadData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cancelled AsyncTask never calls onPostExecute, so the chart and the adapter are not
        // touched after the screen stops.
        stopSortStats();
    }

    private void initViewComponents() {
        setupActionBar();

        onClickListener = v -> click(v);
        onClickStatsRecordListener = callStatsRecord -> clickCallStatsRecord(callStatsRecord);

        leftWeekBtn = findViewById(R.id.leftWeekBtn);

        chartTitleText = findViewById(R.id.chartTitleText);

        rightWeekBtn = findViewById(R.id.rightWeekBtn);

        barChart = findViewById(R.id.barChart);

        pieChart = findViewById(R.id.pieChart);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter shares the list that sortStats appends to, so notifyDataSetChanged after
        // grouping is enough to show the new days.
        callsStatsAdapter = new CallsStatsAdapter(callStatsRecords);
        callsStatsAdapter.setOnClickStatsRecordListener(onClickStatsRecordListener);
        recyclerView.setAdapter(callsStatsAdapter);

        leftWeekBtn.setOnClickListener(onClickListener);
        rightWeekBtn.setOnClickListener(onClickListener);
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.statistics);
        }
    }

    @Override
    public void onBackPressed() {
        // An open pie chart is closed first; only when none is shown does back leave the activity.
        if (!onBackPressedChart())
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // The toolbar up arrow acts exactly like the back key, including closing the pie
            // chart.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void click(View v){
        switch (v.getId()){
            case R.id.leftWeekBtn:
                clickLeftWeekBtn();
                break;
            case R.id.rightWeekBtn:
                clickRightWeekBtn();
                break;
        }
    }

    private void clickCallStatsRecord(CallStatsRecord callStatsRecord){
        // A day with no calls, such as the placeholder sortStats adds for an empty history, has
        // nothing to chart, so the tap is ignored.
        if (callStatsRecord.getAllCallsCount() == 0) return;

        // Pie mode hides the bar chart and both week arrows; onBackPressedChart brings them back.
        barChart.setVisibility(View.GONE);
        leftWeekBtn.setVisibility(View.GONE);
        rightWeekBtn.setVisibility(View.GONE);
        pieChart.setVisibility(View.VISIBLE);

        setChartTitleText(TimeUtils.getDayWithYearFormatedTime(callStatsRecord.getTime()));

        buildDiagramStatistic(callStatsRecord);
    }

    private void initDbController(){
        dbController = new DbController();
        callHistoryObservable = dbController.getAllCallHistory(appSettings.getSipUri());
    }

    private void startLoadData(){
        // Загружаем в список данные с БД
        callHistoryObservable.subscribe(callHistoryRecords -> {
            // Replacing the list, not appending, keeps a repeated emission from doubling the
            // history before grouping.
            this.callHistoryRecords.clear();
            this.callHistoryRecords.addAll(callHistoryRecords);
            Log.d("CallHistorySize", this.callHistoryRecords.size() + "");
            startSortStats();
        });
    }

    // region Формирование статистики разговоров

    private void stopSortStats(){
        if (callsStatsTask == null) return;
        // cancel(false) does not interrupt sortStats, which never checks for cancellation and runs
        // to its end; only the UI update in onPostExecute is dropped.
        callsStatsTask.cancel(false);
        callsStatsTask = null;
    }

    private void startSortStats(){
        callsStatsTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... a) {
                // Runs off the main thread, reading callHistoryRecords and appending to
                // callStatsRecords.
                sortStats();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread once grouping is done, so the chart and the list see the
                // finished days.
                buildBarChartData();
                callsStatsAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Метод для формирования статистики из списка звонков
     * Проходиться по каждой записи из списка полученных из БД звонков
     * И формирует из них один список звонков в каждодневной статистике
     * */
    private void sortStats(){
        // создаю первую запись в статистике
        CallStatsRecord callStatsRecord = new CallStatsRecord();

        // Перебираю в цикле весь полученный список с бд
        for (CallHistoryRecord callHistoryRecord : this.callHistoryRecords){
            // Проверяем, пуста ли запись в статистике
            // (первое добавление записи)
            if (callStatsRecord.getAllCallsCount() == 0){
                // The first record of a group fixes its time, and every later record is compared
                // with that start time.
                callStatsRecord.setTime(callHistoryRecord.getStartTime());
                callStatsRecord.incrementAllCallsCount();
                callStatsRecord.parseCallType(callHistoryRecord.getCallType());
            }
            // Проверяем, в тот ли день был звонок
            // (вторая и дальнейшая запись)
            else if (isDayCompare(callHistoryRecord.getStartTime(), callStatsRecord.getTime())){
                callStatsRecord.incrementAllCallsCount();
                callStatsRecord.parseCallType(callHistoryRecord.getCallType());
            }
            // Записываю заполненную запись в список для отображения
            // и начинаю с новой записи
            else {
                // Only consecutive records merge: days A, A, B, A give three entries (A with 2
                // calls, B with 1, A with 1), so each day gets a single entry only when the
                // history arrives ordered by time.
                this.callStatsRecords.add(callStatsRecord);
                callStatsRecord = new CallStatsRecord();
                callStatsRecord.setTime(callHistoryRecord.getStartTime());
                callStatsRecord.incrementAllCallsCount();
                callStatsRecord.parseCallType(callHistoryRecord.getCallType());
            }
        }
        // With an empty history the loop never runs, so the lone zero-count record gets the
        // current time and the list shows one empty day.
        if (callHistoryRecords.size() == 0) callStatsRecord.setTime(System.currentTimeMillis());
        // Записываю последнюю запись в список
        this.callStatsRecords.add(callStatsRecord);
    }

    // Проверяет, приходятся ли два времени
    // на одни и те же сутки
    private boolean isDayCompare(long call1, long call2){
        // Local days, as the list and the bars label them.
        return TimeUtils.getDayWithYearFormatedTime(call1).equals(TimeUtils.getDayWithYearFormatedTime(call2));
    }

    // Формирует первую статистику из спика каждодневной статистики
    private void firstDayDiagramStatistic(){
        // Необходимое условие, чтобы в полученном списке первый элемент имел статистику
        if (callStatsRecords.size() > 0 && callStatsRecords.get(0).getAllCallsCount() > 0){
            setChartTitleText(TimeUtils.getDayWithYearFormatedTime(callStatsRecords.get(0).getTime()));
            buildDiagramStatistic(callStatsRecords.get(0));
        } else {
            chartTitleText.setVisibility(View.GONE);
            pieChart.setVisibility(View.GONE);
        }
    }

    // endregion

    // Метод для создания данных для диаграммы (pieChart) для отображения в ней
    private void buildDiagramStatistic(CallStatsRecord callStatsRecord){
        // Slices show their share of the day's total: 2 incoming, 1 outgoing and 1 missed come out
        // as 50, 25 and 25 percent before DiagramValueFormatter formats them.
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.9f);

        pieChart.setTransparentCircleRadius(61f);

        pieChart.setHoleColor(Color.WHITE);

        pieChart.animateY(1000, Easing.EasingOption.EaseInOutCubic);

        pieChart.setEntryLabelColor(getResources().getColor(R.color.darkBlue));

        // Формирую данные для диаграммы из полученной статистики за день
        ArrayList<PieEntry> yValues = new ArrayList<>();
        // Добавляю в диаграмму данные если они не 0
        if (callStatsRecord.getInCallsCount() > 0)
            yValues.add(new PieEntry(callStatsRecord.getInCallsCount(), getString(R.string.in_history)));
        // Because zero counts are skipped, the pie has one to three slices and never an empty one.
        if (callStatsRecord.getOutCallsCount()> 0)
            yValues.add(new PieEntry(callStatsRecord.getOutCallsCount(), getString(R.string.out_history)));
        if (callStatsRecord.getMissCallsCount() > 0)
            yValues.add(new PieEntry(callStatsRecord.getMissCallsCount(), getString(R.string.miss_history)));

        PieDataSet dataSet = new PieDataSet(yValues, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setLabel("");

        // Добавляю цвета для каждых частей диаграммы
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.green));
        colors.add(getResources().getColor(R.color.blue));
        colors.add(getResources().getColor(R.color.red));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueTextSize(10f);
        data.setValueFormatter(new DiagramValueFormatter());
        data.setValueTextColor(getResources().getColor(R.color.white));

        pieChart.setData(data);
    }

    // Данные сегодняшнего дня
    private void loadTodayData(){
        todayData = TimeUtils.getDayWithYearFormatedTime(System.currentTimeMillis());
    }

    private void setChartTitleText(String title){
        // Example: a day equal to todayData gives "Данные за сегодня", any other date is appended
        // as is, and weekText gives "Данные за неделю".
        if (title.equals(todayData))
            title = todayText;

        title = chartTitleBase + title;

        chartTitleText.setText(title);
    }

    // region BarChart

    private void buildBarChartData(){
        // The labels are built first because fillBarEntries compares each record's day with
        // barXDays.
        barXDays = getXDays();
        fillBarEntries();

        BarDataSet barDataSet = new BarDataSet(barEntries, "Week Stats");
        barDataSet.setLabel("");
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(getResources().getColor(R.color.green));
        colors.add(getResources().getColor(R.color.blue));
        colors.add(getResources().getColor(R.color.red));
        // Colours and stack labels follow the stack order built in fillBarEntries: incoming,
        // outgoing, missed.
        barDataSet.setColors(colors);
        barDataSet.setStackLabels(new String[]{getString(R.string.in_history), getString(R.string.out_history), getString(R.string.miss_history)});

        // The formatter maps bar index i to barXDays[i], so bar 0 carries the newest day of the
        // window.
        IndexAxisValueFormatter formatter = new IndexAxisValueFormatter(barXDays);
        XAxis xAxis = barChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(formatter);

        barChart.getAxisLeft().setStartAtZero(true);
        barChart.getAxisLeft().setValueFormatter(new BarYValueFormatter());
        barChart.getAxisRight().setStartAtZero(true);
        barChart.getAxisRight().setValueFormatter(new BarYValueFormatter());
        // Showing the chart here lets onBackPressedChart reuse this method to leave pie mode.
        barChart.setVisibility(View.VISIBLE);

        BarData barData = new BarData(barDataSet);

        barChart.animateY(1000);
        barChart.getDescription().setEnabled(false);

        barChart.setData(barData);

        // The title reads as the week view for past weeks too, since weekText does not depend on
        // weekCount.
        setChartTitleText(weekText);
    }

    // Получить изначальный список дней для оси x
    private String[] getXDays(){
        String[] days = new String[7];

        long curDay = System.currentTimeMillis();

        // Example: with weekCount 1, i from 0 to 6 gives points 7 to 13 days before now, so the
        // labels cover the previous week, newest first.
        for (int i = 0; i < days.length; i++){
            // The long constant keeps the millisecond products out of int range.
            long fullDay = curDay - (i * Constants.millisInDay) - (weekCount * 7 * Constants.millisInDay);
            days[i] = TimeUtils.getDayFormatedTime(fullDay);
        }

        return days;
    }

    // Метод проходит в цикле от [0..7] циклов
    // и добаляет значения для элементов chart
    private void fillBarEntries(){
        // Cleared first because the same list backs every rebuild after a week change or a closed
        // pie chart.
        barEntries.clear();

        int j = 0;
        long today = System.currentTimeMillis();
        List<CallStatsRecord> buffStatsRecord = new ArrayList<>();
        for (CallStatsRecord callStatsRecord : callStatsRecords){
            // Keeps records whose time lies strictly between now minus (weekCount+1) weeks and now
            // minus weekCount weeks; with weekCount 0 that is the last seven days up to this
            // moment.
            if (callStatsRecord.getTime() > today - ((weekCount + 1) * 7 * Constants.millisInDay) &&
                    callStatsRecord.getTime() < today - (weekCount * 7 * Constants.millisInDay))
                buffStatsRecord.add(callStatsRecord);
        }

        BarEntry barEntry;
        // j walks the filtered records while i walks the labels, so a record is placed only when
        // its day equals barXDays[i] as the walk reaches it. This lines up when the filtered
        // records run newest first, like the labels; days without a match get a zero stack.
        for (int i = 0; i < 7; i++){
            if (buffStatsRecord.size() > j && TimeUtils.getDayFormatedTime(buffStatsRecord.get(j).getTime()).equals(barXDays[i])){
                barEntry = new BarEntry(i, new float[]{buffStatsRecord.get(j).getInCallsCount(), buffStatsRecord.get(j).getOutCallsCount(), buffStatsRecord.get(j).getMissCallsCount()});
                barEntries.add(barEntry);
                j++;
            } else {
                barEntry = new BarEntry(i, new float[]{0, 0, 0});
                barEntries.add(barEntry);
            }
        }
    }

    // endregion

    private boolean onBackPressedChart(){
        // Returning true tells onBackPressed that back has been used to leave pie mode and the
        // activity stays open.
        if (pieChart.getVisibility() == View.VISIBLE)
        {
            pieChart.setVisibility(View.GONE);
            rightWeekBtn.setVisibility(View.VISIBLE);
            // The left arrow appears only for past weeks, since weekCount 0 is already the newest
            // window.
            if (weekCount != 0)
                leftWeekBtn.setVisibility(View.VISIBLE);
            buildBarChartData();
            return true;
        }
        return false;
    }

    private void clickLeftWeekBtn(){
        // Steps one week toward today; hiding the arrow at 0 stops steps past the current week.
        weekCount--;
        if (weekCount == 0)
            leftWeekBtn.setVisibility(View.GONE);
        buildBarChartData();
    }

    private void clickRightWeekBtn(){
        // Leaving the current week makes the way back toward it available.
        if (weekCount == 0)
            leftWeekBtn.setVisibility(View.VISIBLE);
        weekCount++;
        buildBarChartData();
    }
}
