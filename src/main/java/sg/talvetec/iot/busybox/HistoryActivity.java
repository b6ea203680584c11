/*
 * Shows a device's recorded history as charts and tables, driven by request and reply messages on
 * the Notify loop. onStart joins the loop and asks for thirty days. Each menu choice sets mUnit
 * and mCount and publishes a history request, and an OK reply rebuilds the whole layout from
 * Data.getHistory(). For each history item, buildTimeSlot spreads the readings over mCount + 1
 * evenly spaced slots that end at the meter's current local time. Items with use get a bar chart
 * of differences, the rest a line chart of values, and each chart is followed by a table.
 * dispatchTouchEvent keeps the outer ScrollView from taking gestures that start inside a table.
 */
package sg.talvetec.iot.busybox;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.evrencoskun.tableview.TableView;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import sg.talvetec.iot.busybox.tableview.Model;

public class HistoryActivity extends AppCompatActivity implements Notify.MsgProcessInterface{
    private LinearLayout layoutHistory;
    private ScrollView layoutScroll;
    private View layoutProgress;
    private String mDevEUI;
    /**
     * Filled from the intent; when empty, the action bar title falls back to mDevEUI.
     */
    private String mSlaveSN = "";
    /**
     * Current range, one of "hour", "day" or "month", paired with mCount. Both are sent in the
     * request and reused to lay out the slots for the reply, so they must not change between
     * request and reply. These initial values are replaced by showDays in onStart.
     */
    private String mUnit = "hour";
    private int mCount = 24;
    private static final String TAG = HistoryActivity.class.getSimpleName();
    /**
     * Height in pixels given to every chart and table.
     */
    static final int charHeight = 700;
    /**
     * Tables now in the layout, scanned by isInTable; cleared together with the layout in
     * showHistory so removed tables are never hit-tested.
     */
    List<TableView> tableViewList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before initActionBar runs, because it picks the title from these two values.
        Intent intent = getIntent();
        mDevEUI = intent.getStringExtra("devEUI");
        mSlaveSN = intent.getStringExtra("slaveSN");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initActionBar();
        tableViewList = new ArrayList<>();
        layoutProgress = this.findViewById(R.id.progress);
        layoutHistory = this.findViewById(R.id.history_form);
        layoutScroll = this.findViewById(R.id.scroll_view);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Receives Notify messages only while visible, paired with loopStop in onStop; each start
        // resets the view to the thirty-day range.
        Notify.loopStart(this);
        showDays();
    }

    @Override
    protected void onStop(){
        super.onStop();
        Notify.loopStop(this);
    }

    /**
     * One time bucket. time is a prefix matched against reading times, label is the x-axis text,
     * and has records whether a reading actually landed here.
     */
    public static class Slot {
        public boolean has = false;
        public double value = 0.0;
        public String time = "";
        public String label = "";
    }

    private String[] mMounthStr = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    /**
     * Returns mCount + 1 slots ordered oldest first, the last being the current period.
     */
    private Slot[] initTimeSlot() {

        Slot[] slots = new Slot[mCount + 1];
        for(int i = 0; i <= mCount; i++) {
            slots[i] = new Slot();
        }

        // Shifts the clock so that formatting in the device's default zone yields the meter's
        // local wall time. For example, on a device at +0 with a meter at +8, eight hours are
        // added. Only the raw offset is removed, so daylight saving is not taken into account.
        long now = System.currentTimeMillis() - TimeZone.getDefault().getRawOffset() + Data.MeterTimezon * 3600 * 1000;

        if(mUnit.equals("month")) {
            // Starts from the same month one year back. month is the current month minus one, and
            // each step increments before use. If now is March, the slots run from March last year
            // through March this year, so with mCount 12 the last slot is the current month.
            long year = Long.valueOf(new SimpleDateFormat("yyyy").format(new Date(now))) - 1;
            int month = Integer.valueOf(new SimpleDateFormat("MM").format(new Date(now))) - 1;
            for(int i = 0; i <= mCount; i++) {
                month ++;
                if(month > 12) {
                    month = 1;
                    year ++;
                }
                slots[i].time = String.format("%04d-%02d", year, month);
                slots[i].label = mMounthStr[month - 1];
            }
        } else {
            long hour = 3600 * 1000;
            SimpleDateFormat fmTime;
            SimpleDateFormat fmShow;
            long start;
            if(mUnit.equals("day")) {
                hour *= 24;
                fmTime = new SimpleDateFormat("yyyy-MM-dd");
                fmShow = new SimpleDateFormat("MMM d");
            } else {
                fmTime = new SimpleDateFormat("yyyy-MM-dd HH");
                fmShow = new SimpleDateFormat("H:00");
            }
            // Slot 0 lies mCount steps before now. For the hour view that is 24 hours back, giving
            // 25 slots that end with the current hour.
            start = now - mCount * hour;
            for (int i = 0; i <= mCount; i++, start += hour) {
                slots[i].time = fmTime.format(new Date(start));
                slots[i].label = fmShow.format(new Date(start));
            }
        }
        return slots;
    }

    /**
     * Places readings into the slots, then fills gaps so every slot has a value to plot.
     */
    private Slot[] buildTimeSlot(historyResponseBean.ItemsBean bean) {
        Slot[] slots;

        slots = initTimeSlot();
        List<historyResponseBean.ItemsBean.DataBean> data = bean.getData();
        // With no data every slot keeps value 0.0, so charts draw flat at zero.
        if(data == null|| data.size() == 0) {
            Log.e(TAG, "buildTimeSlot no data!!!!");
            return slots;
        }
        for(historyResponseBean.ItemsBean.DataBean ele: data) {
            int i;
            for(i = 0; i <= mCount; i++) {
                // A reading belongs to the first slot whose time string it starts with. With the
                // day format, a reading time that begins with that date lands in that slot. A
                // later reading for the same slot overwrites an earlier one, and Double.valueOf
                // throws NumberFormatException on a non-numeric value.
                if(ele.getTime().indexOf(slots[i].time) == 0) {
                    slots[i].value = Double.valueOf(ele.getValue());
                    slots[i].has = true;
                    break;
                }
            }
            if(i > mCount) {
                Log.e(TAG, "buildTimeSlot not found time=" + ele.getTime() + ", Acquisition=" + ele.getAcquisition());
            }
        }
        // When the oldest slot is empty, it borrows the first later value, so the first bar
        // difference is zero rather than a jump from 0. has stays false.
        if(! slots[0].has) {
            for (int i = 1; i <= mCount; i++) {
                if (slots[i].has) {
                    slots[0].value = slots[i].value;
                    Log.i(TAG, "buildTimeSlot copy " + i + " To 0, value=" + slots[i].value);
                    break;
                }
            }
        }
        // Forward fill: each empty slot repeats the previous value, so use over that slot comes
        // out as zero.
        for(int i = 1; i <= mCount; i++) {
            if(! slots[i].has) {
                slots[i].value = slots[i - 1].value;
                Log.i(TAG, "buildTimeSlot copy " + i + " From " + (i-1) + " , value=" + slots[i].value);
            }
        }
        return slots;
    }

    /**
     * Builds a format that shows as many decimals as the most precise value needs, ignoring
     * trailing zeros. "12.500" counts 1 and "3.25" counts 2, giving "%.02f". Values without a dot,
     * or starting with one, count 0, and if every value counts 0 the result prints whole numbers.
     */
    private String getDataFmt(List<historyResponseBean.ItemsBean.DataBean> data) {
        int i;
        int numMax = 0;
        int numHas;

        for(i = 0; i < data.size(); i++) {
            String str = data.get(i).getValue();
            int point = str.indexOf('.');
            if(point <= 0) {
                continue;
            }
            int end = str.length() - 1;
            while(end > point && str.charAt(end) == '0') {
                end--;
            }
            numHas = end - point;
            if(numHas > numMax) {
                numMax = numHas;
            }
        }
        return String.format("%%.0%df", numMax);
    }

    /**
     * True when the raw touch point lies strictly inside any listed table on both axes.
     */
    private boolean isInTable(int x, int y) {
        int []dis = {0, 0};
        boolean in = false;

        for(TableView table: tableViewList) {
            table.getLocationInWindow(dis);
            if(dis[0] < x && x < dis[0] + table.getWidth()) {
                if(dis[1] >= y || y >= dis[1] + table.getHeight()) {
                    continue;
                }
                in = true;
                break;
            }
        }
        return in;
    }

    /**
     * Set only when this activity asked the ScrollView not to intercept, so up and cancel release
     * only what was taken.
     */
    private boolean mTouchTable = false;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Checked on moves as well as downs, so a gesture that slides into a table also
                // stops the ScrollView from scrolling. The event is always passed on to super.
                if (isInTable((int)ev.getRawX(), (int)ev.getRawY())) {
                    mTouchTable = true;
                    layoutScroll.requestDisallowInterceptTouchEvent(true);//不允许ScrollView截断点击事件，ScrollView不能滑动
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(mTouchTable) {
                    layoutScroll.requestDisallowInterceptTouchEvent(false);//不拦截
                    mTouchTable = false;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Adds a table of raw readings under the chart, newest row first.
     */
    private void addTable(historyResponseBean.ItemsBean bean) {
        TableViewModel tableViewModel = new TableViewModel(this);
        TableViewAdapter adapter = new TableViewAdapter(this, tableViewModel);
        TableView tableView = new TableView(this);
        tableView.setTableViewListener(new TableViewListener(tableView));
        // Added to the layout before its params are read, since addView is what gives the view
        // layout params to edit.
        layoutHistory.addView(tableView);
        tableViewList.add(tableView);
        ViewGroup.LayoutParams lp = tableView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = charHeight;
        tableView.setLayoutParams(lp);
        tableView.setPadding(0, 30, 0, 30);

        tableView.setAdapter(adapter);
        tableView.setBackgroundColor(getResources().getColor(R.color.cell_background_color));
        tableView.setFocusable(true);
        tableView.setFocusableInTouchMode(true);
        // The hour view leaves out the acquisition column.
        boolean showAcquisition = ! mUnit.equals("hour");
        List<Model.ColumnHeader> list_ch = new ArrayList<>();
        list_ch.add(new Model.ColumnHeader("time", "Time"));
        list_ch.add(new Model.ColumnHeader("value", bean.getTitle()));
        if(bean.isUse()) {
            list_ch.add(new Model.ColumnHeader("use", "Use"));
        }
        if(showAcquisition) {
            list_ch.add(new Model.ColumnHeader("acquisition", "Acquisition"));
        }

        List<historyResponseBean.ItemsBean.DataBean> data = bean.getData();
        // Without data the table stays in the layout, but setAllItems is never called, so it shows
        // no rows.
        if(data == null) {
            return;
        }
        List<Model.RowHeader> list_rh = new ArrayList<>();
        List<List<Model.Cell>> list_cell_mat = new ArrayList<>();

        String strFmt = getDataFmt(data);

        // Runs from the last index down to 1, so reading 0 gets no row of its own; it only serves
        // as the baseline for row 1's use. With five readings, i = 4 becomes row "1" and i = 1
        // becomes row "4".
        for (int i = data.size() - 1; i > 0; i--) {
            list_rh.add(new Model.RowHeader(String.valueOf(i), String.valueOf(data.size() - i)));
            List<Model.Cell> list_cell = new ArrayList<>();
            list_cell.add(new Model.Cell(i + "-1", data.get(i).getTime()));
            double value = Double.valueOf(data.get(i).getValue());
            // Column number for the next optional cell: the acquisition cell becomes column 3, or
            // column 4 when a use cell comes first.
            int p = 3;
            list_cell.add(new Model.Cell(i + "-2", String.format(strFmt, value)));
            if (bean.isUse()) {
                // Use is this reading minus the one before it, shown with the same decimal format.
                value -= Double.valueOf(data.get(i - 1).getValue());
                list_cell.add(new Model.Cell(i + "-" + p, String.format(strFmt, value)));
                p++;
            }
            if(showAcquisition) {
                list_cell.add(new Model.Cell(i + "-" + p, data.get(i).getAcquisition()));
            }
            list_cell_mat.add(list_cell);
        }

        adapter.setAllItems(list_ch, list_rh, list_cell_mat);
    }

    /**
     * Draws use per slot. Bar k is slot k + 1 minus slot k, giving mCount bars.
     */
    private void addBarChart(historyResponseBean.ItemsBean bean) {
        BarChart chartView = new BarChart(this);
        layoutHistory.addView(chartView);
        ViewGroup.LayoutParams lp = chartView.getLayoutParams();
        lp.height = charHeight;
        chartView.setLayoutParams(lp);
        List<BarEntry> entries = new ArrayList<>();
        int index;

        Slot[] slots = buildTimeSlot(bean);
        for (index = 0; index < mCount; index++) {
            float diff = (float)(slots[index + 1].value - slots[index].value);
            entries.add(new BarEntry((float)index, diff));
        }
        BarDataSet dataSet = new BarDataSet(entries, bean.getTitle() + " - Use");
        // The four colours repeat across bars in turn; the transparent value text hides the
        // numbers above the bars.
        dataSet.setColors(Color.rgb(0, 207, 0), Color.rgb(207, 207, 0), Color.rgb(207, 0, 0), Color.rgb(0, 0, 207));
        dataSet.setValueTextColor(Color.TRANSPARENT);
        chartView.setData(new BarData(dataSet));
        Legend legend = chartView.getLegend();
        legend.setTextSize(16);
        // A form size of 0 hides the legend swatch, leaving only the title text.
        legend.setFormSize(0);
        legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
        XAxis xAxis = chartView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // The formatter labels bar k with slots[k + 1], the slot where that use ended.
        xAxis.setValueFormatter(new MyXAxisValueFormatter(slots));

        chartView.setDescription(null);
        chartView.invalidate();
    }

    /**
     * Plots slots 1 to mCount at x positions 0 to mCount - 1. Slot 0 is left out, so both chart
     * kinds share the same x mapping and formatter.
     */
    private void addLineChart(historyResponseBean.ItemsBean bean) {
        LineChart chartView = new LineChart(this);
        layoutHistory.addView(chartView);
        ViewGroup.LayoutParams lp = chartView.getLayoutParams();
        lp.height = charHeight;
        chartView.setLayoutParams(lp);
        List<Entry> entries = new ArrayList<>();
        int index;

        Slot[] slots = buildTimeSlot(bean);
        for (index = 0; index < mCount; index++) {
            entries.add(new Entry((float)index, (float)slots[index + 1].value));
        }
        LineDataSet dataSet = new LineDataSet(entries, bean.getTitle());
        dataSet.setColor(Color.BLUE);
        dataSet.setCircleColor(Color.BLUE);
        dataSet.setCircleHoleColor(Color.BLUE);
        dataSet.setValueTextColor(Color.TRANSPARENT);
        chartView.setData(new LineData(dataSet));
        Legend legend = chartView.getLegend();
        legend.setTextSize(16);
        legend.setFormSize(0);
        legend.setPosition(Legend.LegendPosition.ABOVE_CHART_CENTER);
        XAxis xAxis = chartView.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setValueFormatter(new MyXAxisValueFormatter(slots));

        chartView.setDescription(null);
        chartView.invalidate();
    }
    private void showTitle() {
        // For example, "Last 30 days of history".
        String title = String.format("Last %d %ss of history", mCount, mUnit);
        ((TextView)findViewById(R.id.history_title)).setText(title);
    }
    private void showTimezone(int tz) {
        String strTZ = "This meter timezone is ";
        // Negative zones already carry "-" from the int, and zero shows as "0", so only positive
        // ones need "+". A zone of 8 shows "+8".
        if (tz > 0) {
            strTZ += "+";
        }
        ((TextView)findViewById(R.id.timezone)).setText(strTZ + tz);
    }
    /**
     * Separator: a 30-pixel gap, a 5-pixel red line, then another 30-pixel gap.
     */
    private void addSpace() {
        TextView tv = new TextView(this);
        layoutHistory.addView(tv);
        ViewGroup.LayoutParams lp  = tv.getLayoutParams();
        lp.height = 30;
        tv.setLayoutParams(lp);

        View line = new View(this);
        layoutHistory.addView(line);
        lp  = line.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = 5;
        line.setLayoutParams(lp);
        line.setBackgroundColor(Color.RED);

        tv = new TextView(this);
        layoutHistory.addView(tv);
        lp = tv.getLayoutParams();
        lp.height = 30;
        tv.setLayoutParams(lp);
    }
    private void showHistory() {
        layoutHistory.removeAllViews();
        tableViewList.clear();
        List<historyResponseBean.ItemsBean> historyList = Data.getHistory();
        // Returns with an empty layout when there is no history; the timezone text then keeps its
        // previous value.
        if(historyList == null) {
            return;
        }
        showTimezone(Data.MeterTimezon);
        addSpace();
        for(historyResponseBean.ItemsBean bean: historyList) {
            if(bean.isUse()) {
                addBarChart(bean);
            } else {
                addLineChart(bean);
            }
            addTable(bean);
            addSpace();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_actionbar);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ivLeft:
                        finish();
                        break;
                    case R.id.ivRight:
                        showPopupMenu(v);
                        break;
                    default:
                        break;
                }
            }
        };

        View ivLeft = actionBar.getCustomView().findViewById(R.id.ivLeft);
        if (ivLeft != null) {
            ivLeft.setOnClickListener(listener);
            ivLeft.setVisibility(View.VISIBLE);
        }

        View ivRight = actionBar.getCustomView().findViewById(R.id.ivRight);
        if (ivRight != null) {
            ivRight.setOnClickListener(listener);
            ((ImageView)ivRight).setImageResource(R.drawable.ic_more);
            ivRight.setVisibility(View.VISIBLE);
        }
        // Uses the slave serial when present, otherwise the device EUI.
        if(TextUtils.isEmpty(mSlaveSN)) {
            setTitle(mDevEUI);
        } else {
            setTitle(mSlaveSN);
        }
    }

    private void setTitle(final String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        TextView tvTitle = (TextView) actionBar.getCustomView().findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            // Titles longer than 20 characters drop to 16sp so they fit.
            if(title.length() > 20) {
                tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            tvTitle.setText(title);
        }
    }
    private void showPopupMenu(View v) {
        // The menu opens only for a device that Data still knows.
        if(Data.lookupDevice(mDevEUI) == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.history, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.hours:
                        showHours();
                        break;
                    case R.id.days:
                        showDays();
                        break;
                    case R.id.months:
                        showMonths();
                        break;
                    case R.id.refresh:
                        refresh();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Shows the spinner and publishes the request; the data comes back later through MsgProcess.
     * The parameter order is EUI, slave serial, unit, count. The title changes right away, before
     * any data arrives.
     */
    private void refresh() {
        layoutProgress.setVisibility(View.VISIBLE);
        NotifyMsg msg = new NotifyMsg(NotifyMsg.MT_REQ_GET_HISTORY);
        msg.strParam[0] = mDevEUI;
        msg.strParam[1] = mSlaveSN;
        msg.strParam[2] = mUnit;
        msg.strParam[3] = String.valueOf(mCount);
        Notify.publish(msg);
        showTitle();
    }
    private void showHours() {
        mUnit = "hour";
        mCount = 24;
        refresh();
    }
    private void showDays() {
        mUnit = "day";
        mCount = 30;
        refresh();
    }
    private void showMonths() {
        mUnit = "month";
        mCount = 12;
        refresh();
    }

    @Override
    public String getNotifyName() {
        return TAG;
    }

    @Override
    public void MsgProcess(NotifyMsg msg) {

        switch (msg.getMsgType()) {
            case NotifyMsg.MT_GET_HISTORY_OK:
            {
                // Both the success and failure replies hide the spinner. Success rebuilds every
                // chart and table from Data.
                layoutProgress.setVisibility(View.GONE);
                showHistory();
            }
            break;

            case NotifyMsg.MT_GET_HISTORY_FAILED:
            {
                layoutProgress.setVisibility(View.GONE);
                String errMsg = "unknown error";
                if(msg.strParam[0] != null) {
                    errMsg = msg.strParam[0];
                }
                Toast.makeText(getApplicationContext(), "Get history failed: " + errMsg, Toast.LENGTH_SHORT).show();
            }
            break;

            // On logout, leaves the message loop before closing the activity.
            case NotifyMsg.MT_REQ_LOGOUT:
            {
                Notify.loopStop(this);
                finish();
            }
            break;

            default:
        }
    }

    /**
     * Maps an x position k to slots[k + 1].label, matching how both charts build their entries
     * from slot index + 1. Fractional axis values are truncated.
     */
    public class MyXAxisValueFormatter implements IAxisValueFormatter {
        private Slot[] mSlot = null;

        public MyXAxisValueFormatter(Slot[] slots) {
            mSlot = slots;
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            return mSlot[(int)value + 1].label;
        }
    }
}
