/*
 * Main screen after login: it hosts the device, gateway, alarm and me pages in a pager driven by a
 * bottom navigation bar, with a custom action bar and an alarm red dot. onCreate either sends the
 * user to the welcome page or builds the UI, registers with the Notify message loop, arms a
 * 10-second keep-live alarm, and starts or re-subscribes the shared MQTT client. Requests and
 * replies go through Notify.publish and come back through MsgProcess, which updates Data, the
 * badge and the red dot, or navigates to other activities. QR scanning runs from the camera
 * permission check to the capture activity, then through onActivityResult, ParseSnInfo and
 * attemptAddDevice.
 */
package sg.talvetec.iot.busybox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends AppCompatActivity implements
        MyDeviceRecyclerViewAdapter.OnListFragmentInteractionListener,
        GatewayRecyclerViewAdapter.OnListFragmentInteractionListener,
        AlarmRecyclerViewAdapter.OnListFragmentInteractionListener,
        Notify.MsgProcessInterface {
    /**
     * Pages in tab order; index 0 to 3 must match the positions used by the navigation listener,
     * the red-dot item (child 2) and the alarm-tab jump in onResume.
     */
    final ArrayList<Fragment> fgLists = new ArrayList<>(4);
    private static final String TAG = MainActivity.class.getSimpleName();
    private DeviceFragment mDeviceFragment = null;
    /**
     * Request code for the capture activity; onActivityResult matches it to spot scan results.
     */
    private int REQUEST_SCAN_QR_CODE = 900;
    /**
     * Shadows the inherited Activity.RESULT_OK, so onActivityResult accepts a scan only when the
     * capture activity returns 161.
     */
    private int RESULT_OK = 161;
    private static final int REQUEST_CAMERA = 0;
    /**
     * Set from the "fromNotify" intent extra in onCreate and cleared on first use in onResume, so
     * the jump to the alarm tab happens once per creation.
     */
    private boolean bFromTouchNotify = false;

    /**
     * Returns true when scanning may start at once; otherwise it asks for the camera and returns
     * false, and onRequestPermissionsResult restarts the scan if the user grants it.
     */
    private boolean mayRequestCamare() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{Manifest.permission.CAMERA},
                REQUEST_CAMERA);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a single granted result for REQUEST_CAMERA retries the scan; a denial does nothing.
        if (requestCode == REQUEST_CAMERA) {
            if (grantResults.length == 1 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attempScanQR();
            }
        }
    }

    private NoSlidingViewPaper mViewPager;
    public ImageView imgRedDot;

    @SuppressLint("RestrictedApi")
    public static void disableShiftMode(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        try {
            Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
            shiftingMode.setAccessible(true);
            shiftingMode.setBoolean(menuView, false);
            shiftingMode.setAccessible(false);
            // Setting each item's checked state again makes the items refresh now that the mode
            // has changed.
            for (int i = 0; i < menuView.getChildCount(); i++) {
                BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
    }

    public void initBadge(BottomNavigationView view) {
        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView) view.getChildAt(0);
        // Child 2 is the third tab, the alarm page, so the red dot sits on the alarm icon.
        BottomNavigationItemView itemView = (BottomNavigationItemView) bottomNavigationMenuView.getChildAt(2);

        View badge = LayoutInflater.from(this)
                .inflate(R.layout.alarm_badge, bottomNavigationMenuView, false);

        itemView.addView(badge);
        imgRedDot = badge.findViewById(R.id.red_dot);

        // Starts hidden; setAlarmIcon shows it when the server has alarms newer than the user has
        // seen.
        imgRedDot.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the whole task to the background without finishing, so the activity and its Notify
     * registration stay alive.
     */
    public void onBackPressed() {
        Log.e(TAG, "onBackPressed");
        // 后退
        moveTaskToBack(false);
    }

    protected void onNewIntent(Intent intent) {
        Log.e(TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Read before anything else so onResume knows the activity was opened from a notification.
        bFromTouchNotify = getIntent().getBooleanExtra("fromNotify", false);
        Log.e(TAG, "onCreate process id=" + android.os.Process.myPid() + ", thread id=" + android.os.Process.myTid() + ", from notify=" + bFromTouchNotify);
        try {
            int flag = this.getApplicationInfo().flags;
            // Debug mode follows the build's FLAG_DEBUGGABLE flag; any failure reading it turns
            // debug off.
            Data.isDebug = (flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            Data.isDebug = false;
        }

        Log.e(TAG, "Bundle = " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // Without a login the activity goes to the welcome page and returns before setContentView,
        // so none of the views, fragments or Notify registration below are set up.
        if (Data.loginOK == false) {
            jumpWelcome();
            return;
        }

        try {
            // A database failure is only shown as a toast; the UI is still built.
            Data.initDB(this);
        } catch (Exception e) {
            Toast.makeText(this, "Open database failed !", Toast.LENGTH_SHORT).show();
        }

        setContentView(R.layout.activity_main);

        Log.e(TAG, ">>>>>***** onCreate, threadID=" + Thread.currentThread().getId() + ", threadName=" + Thread.currentThread().getName());

        // Must run before setTitle below, since the overridden setTitle writes into the custom
        // action bar view this creates.
        initActionBar();

        mViewPager = findViewById(R.id.vp_main_container);

        mDeviceFragment = new DeviceFragment();
        fgLists.add(mDeviceFragment);
        fgLists.add(new GatewayFragment());
        fgLists.add(new AlarmFragment());
        fgLists.add(new MeFragment());

        FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fgLists.get(position);
            }

            @Override
            public int getCount() {
                return fgLists.size();
            }
        };

        mViewPager.setAdapter(mFragmentPagerAdapter);
        // With four pages, a limit of 3 keeps every page alive while the user switches tabs.
        mViewPager.setOffscreenPageLimit(3);
        setTitle("Device");

        BottomNavigationView view = findViewById(R.id.navigation);
        view.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        initBadge(view);

        // Registers this activity with Notify so MsgProcess receives replies, including the
        // keep-live message armed two lines below.
        Notify.loopStart(this);
        Keeplive.register(Keeplive.MOD_UI);

        Notify.alarmMe(0, 10000L);    // send keep live message to server after 10 seconds

        // publish restful login if need
        if (Data.isFromConfig) {
            Notify.publish(NotifyMsg.MT_REQ_LOGIN, Data.restfulUsername, Data.restfulPassword);    // ask to login to restful API of the server
        } else {
            Notify.publish(NotifyMsg.MT_REQ_GET_GATEWAYS);
        }

        // init and start MQTT client
        if (Data.mqttClient == null) {
            Data.mqttClient = new MqttClient();
            Data.mqttClient.start();
        } else {
            Data.subscriptAll();
        }
    }

    protected void initSearch() {
        ImageView search = findViewById(R.id.ivSearch);

        if (search != null)
            search.setVisibility(View.VISIBLE);
    }

    protected void onRestart() {
        Log.e(TAG, "onRestart");
        super.onRestart();
    }

    protected void onStart() {
        Log.e(TAG, "onStart");
        super.onStart();
        // reg push token to server
        regPushToken();
    }

    protected void onStop() {
        Log.e(TAG, "onStop");
        super.onStop();
    }

    public void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();

        // Cancels all of the app's status bar notifications each time the screen comes forward.
        clearNotify();

        Notify.publish(NotifyMsg.MT_UI_DEVICE_UPDATE);
        Notify.publish(NotifyMsg.MT_UI_ALARM_UPDATE);

        // Asks for alarms only when logged in; the request depends on whether the local alarm list
        // is empty.
        if (Data.loginOK) getFirstAlarm();

        initSearch();

        if (bFromTouchNotify == true) {
            bFromTouchNotify = false;
            // Requests up to "100" alarms after the id of the first stored alarm, or after "-1"
            // when the list is empty, then selects menu item 2 (the alarm tab) 100 ms later
            // through a handler on the main thread.
            Notify.publish(NotifyMsg.MT_REQ_GET_ALARM, (Data.Alarms.size() > 0) ? String.format("%d", Data.Alarms.get(0).getId()) : "-1", "100");    // ask to update database
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    BottomNavigationView view = findViewById(R.id.navigation);
                    view.setSelectedItemId(view.getMenu().getItem(2).getItemId());
                }
            }, 100);
        }
    }

    public void onPause() {
        Log.e(TAG, "onPause");
        super.onPause();
        ShowImm(false);
    }

    /**
     * Shows or hides the soft keyboard for the device page's search field; any exception, such as
     * from a search view not yet created, is only logged.
     */
    public void ShowImm(boolean bShow) {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (bShow) {
                imm.showSoftInput(mDeviceFragment.tvSearch, InputMethodManager.SHOW_FORCED);
            } else {
                imm.hideSoftInputFromWindow(mDeviceFragment.tvSearch.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "ShowImm(" + bShow + ") error: " + e);
        }

    }

    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_actionbar);

        // One listener serves all three action bar icons; ivLeft is given it too but falls to the
        // default branch and does nothing.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ivRight:
                        doRight();
                        break;
                    case R.id.ivSearch:
                        showSearch(2);
                        break;
                    default:
                        break;
                }
            }
        };
        View view = actionBar.getCustomView().findViewById(R.id.ivLeft);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
        view = actionBar.getCustomView().findViewById(R.id.ivRight);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
        view = actionBar.getCustomView().findViewById(R.id.ivSearch);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
        TextView titleTextView = (TextView) actionBar.getCustomView().findViewById(R.id.tvTitle);
        if (titleTextView != null) {
            // Copies the activity title into the custom view's title text at setup.
            titleTextView.setText(getTitle().toString());
        }
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Leaving the device page calls showSearch(0) on the device fragment, which decides
            // from its result whether to show or hide the keyboard.
            if (item.getItemId() != R.id.navigation_device)
                showSearch(0);

            switch (item.getItemId()) {
                case R.id.navigation_device:
                    showRight(true);
                    mViewPager.setCurrentItem(0);
                    setTitle("Device");
                    return true;
                case R.id.navigation_gateway:
                    // Only the device page shows the right-hand and search icons.
                    showRight(false);
                    mViewPager.setCurrentItem(1);
                    setTitle("Gateway");
                    return true;
                case R.id.navigation_alarm:
                    showRight(false);
                    mViewPager.setCurrentItem(2);
                    setTitle("Alarm");
                    // Opening the alarm page records the newest alarm id as seen, then refreshes
                    // the red dot; with Data.alarmMaxID() at least the server maximum, the dot
                    // hides.
                    Data.MaxUserAlarmID = Data.alarmMaxID();
                    setAlarmIcon();
                    return true;
                case R.id.navigation_me:
                    showRight(false);
                    mViewPager.setCurrentItem(3);
                    setTitle("Me");
                    return true;
            }
            // Unknown items return false, so the bar does not select them.
            return false;
        }
    };

    /**
     * Arriving MQTT messages are only logged here; strParam[0] is the topic and strParam[1] the
     * payload.
     */
    private void ProcMQTTMsg(NotifyMsg msg) {
        Log.i(TAG, "MQTT topic=" + msg.strParam[0] + ", message=" + msg.strParam[1]);
    }

    @Override
    public String getNotifyName() {
        return TAG;
    }

    @Override
    public void MsgProcess(NotifyMsg msg) {
        switch (msg.getMsgType()) {
            // Each keep-live message marks the UI module alive and arms the same 10-second alarm
            // again, continuing the cycle onCreate started.
            case 0:    // keep live
                Keeplive.live(Keeplive.MOD_UI);
                Notify.alarmMe(0, 10000L);
                break;
            case NotifyMsg.MT_LOGIN_OK:
                // After a login the push token is registered again, and devices, gateways and
                // alarms are reloaded.
                regPushToken();
                Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_GET_DEVICES));
                Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_GET_GATEWAYS));
                getFirstAlarm();    // refresh alarm
                break;
            case NotifyMsg.MT_LOGIN_FAILED:    // login resp
                // Only a failure message containing "password" logs the user out; other failures
                // leave the session in place.
                if (msg.strParam[0].indexOf("password") >= 0)
                    logout();
                break;
            case NotifyMsg.MT_GET_GATEWAYS_OK:
            case NotifyMsg.MT_GET_DEVICES_OK:    // save config
                Data.saveConfig(false);
                break;
            case NotifyMsg.MT_ADD_DEVICE_OK:    // device added, show its detail
                // Reply to the add request sent by attemptAddDevice; the new device's detail page
                // opens with strParam[0] as its devEUI and no slave serial.
                JumpDeviceDetail(msg.strParam[0], "");
                break;
            case NotifyMsg.MT_ADD_DEVICE_FAILED:
                Toast.makeText(MainActivity.this, "Add device failed: " + msg.getError(), Toast.LENGTH_SHORT).show();
                break;
            case NotifyMsg.MT_GET_ALARM_OK:    // alarm, set alarm icon
                // While the alarm page is visible, new alarms count as seen, so the dot stays
                // hidden; on other pages the dot can appear.
                if (mViewPager.getCurrentItem() == 2)
                    Data.MaxUserAlarmID = Data.alarmMaxID();
                setAlarmIcon();
                break;
            case NotifyMsg.MT_MQTT_CONNECT_OK:
                Data.subscriptAll();
                break;
            case NotifyMsg.MT_MQTT_ARRIVED:
                ProcMQTTMsg(msg);
                break;
            case NotifyMsg.MT_REQ_LOGOUT:    // logoff, clear history
                logout();
                break;
            case NotifyMsg.MT_REQ_SET_BADGE:    // badge count changed
                int count = 0;
                try {
                    // The badge count arrives as text; unparsable text leaves count at 0, which is
                    // what ShortcutBadger then applies.
                    count = Integer.valueOf(msg.strParam[0]);
                } catch (Exception e) {
                    // keep 0 when the count can't be parsed
                }
                Log.i(TAG, "MainActivity badge=" + count);
                ShortcutBadger.applyCount(getApplicationContext(), count);
                break;
        }
    }

    public void clearNotify() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void regPushToken() {
        // Reads the stored push token from the global key-value table and publishes
        // MT_REQ_ADD_TOKEN only when it is non-empty; this runs on every onStart and after each
        // login.
        String token = Data.dbGlobalHelper.keyValueGet("token");
        Log.i("token", "login ok=" + Data.loginOK + ", token set=" + (token != null && token.length() != 0));
        if (token != null && token.length() != 0) {
            Log.i("token", "MainActivity publish MT_REQ_ADD_TOKEN after login");
            Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_ADD_TOKEN, token));
        }
    }

    /**
     * Does nothing until initBadge has created the red dot. Example: server maximum 42 and user
     * maximum 40 shows the dot; 42 and 42 hides it.
     */
    private void setAlarmIcon() {
        if (imgRedDot == null)
            return;

        if (Data.MaxServerAlarmID > Data.MaxUserAlarmID) {
            imgRedDot.setVisibility(View.VISIBLE);
        } else {
            imgRedDot.setVisibility(View.INVISIBLE);
        }
    }

    private void getFirstAlarm() {
        // An empty alarm list asks for EntriesOneTime alarms; otherwise the count sent is "0".
        if (Data.Alarms.size() == 0)
            Notify.publish(NotifyMsg.MT_REQ_GET_ALARM, "-1", String.valueOf(MyDatabaseHelper.EntriesOneTime));    // ask to update database
        else
            Notify.publish(NotifyMsg.MT_REQ_GET_ALARM, "-1", "0");    // ask to update database
    }

    private void logout() {
        Notify.loopStop(MainActivity.this);
        jumpLogin();
    }

    /**
     * Writes into the custom action bar view rather than the default title, so it needs
     * initActionBar to have set that view first.
     */
    public void setTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        View vw = actionBar.getCustomView();
        TextView tv = vw.findViewById(R.id.tvTitle);
        tv.setText(title);
    }

    /**
     * Shows or hides both the right-hand add icon and the search icon together.
     */
    protected void showRight(boolean bshow) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        View vw = actionBar.getCustomView().findViewById(R.id.ivRight);
        vw.setVisibility(bshow ? View.VISIBLE : View.GONE);
        vw = actionBar.getCustomView().findViewById(R.id.ivSearch);
        vw.setVisibility(bshow ? View.VISIBLE : View.GONE);
    }

    /**
     * The popup menu is anchored to the right-hand icon.
     */
    protected void doRight() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        View vw = actionBar.getCustomView().findViewById(R.id.ivRight);
        showPopupMenu(vw);
    }

    /**
     * Keyboard visibility follows the device fragment's result: true shows it, false hides it.
     */
    protected void showSearch(int btn) {
        if (mDeviceFragment != null) {
            if (mDeviceFragment.showSearch(btn)) {
                ShowImm(true);
            } else {
                ShowImm(false);
            }
        }
    }

    /**
     * Swaps the right-hand icon's image and makes it visible.
     */
    protected void setRight(int icon) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        ImageView view = (ImageView) actionBar.getCustomView().findViewById(R.id.ivRight);
        view.setImageResource(icon);
        actionBar.getCustomView().findViewById(R.id.ivRight).setVisibility(View.VISIBLE);
    }

    /**
     * Starts the capture activity only when the camera may be used; otherwise the permission
     * result callback retries this method.
     */
    private void attempScanQR() {
        if (mayRequestCamare()) {
            Intent scanIntent = new Intent(this, CaptureActivity.class);
            startActivityForResult(scanIntent, REQUEST_SCAN_QR_CODE);
        }
    }

    private void showPopupMenu(View view) {
        // View当前PopupMenu显示的相对View的位置
        PopupMenu popupMenu = new PopupMenu(this, view);
        // menu布局
        popupMenu.getMenuInflater().inflate(R.menu.add, popupMenu.getMenu());
        // menu的item点击事件
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_eui:
                        Intent intent = new Intent(MainActivity.this, AddDeviceActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.scan_qr:
                        attempScanQR();
                        break;
                }
                // Returning false lets the popup close after either choice.
                return false;
            }
        });
        popupMenu.show();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        // The scanned text comes from the "qr_scan_result" extra.
        if (requestCode == REQUEST_SCAN_QR_CODE && resultCode == RESULT_OK) {
            Bundle extras = intent.getExtras();
            attemptAddDevice(extras.getString("qr_scan_result"));
        }
    }

    @Override
    public void onListFragmentInteraction(Data.Device item) {
        Log.i(TAG, "Device " + item.devEUI + " clicked");
        String slaveSN = "";
        // Only RS485 slaves pass their sn as the slave serial. All others pass an empty
        // string.
        if (item.devType == Data.Device.DEV_TYPE_485_SLAVE) {
            slaveSN = item.sn;
        }
        JumpDeviceDetail(item.devEUI, slaveSN);
    }

    /**
     * Gateway and alarm clicks are only logged.
     */
    @Override
    public void onListFragmentInteraction(Data.Gateway item) {
        Log.i(TAG, "Gateway " + item.mac + " clicked");
    }

    @Override
    public void onListFragmentInteraction(alarmsResponseBean.ResultBean item) {
        Log.i(TAG, "Alarm " + item.getSn() + " clicked");
    }

    /**
     * Clears shared Data, stops listening for messages and resets loginOK before finishing and
     * opening the login page, so a new MainActivity will not treat the old session as logged in.
     */
    private void jumpLogin() {
        Data.destroy();

        Notify.loopStop(MainActivity.this);
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        Data.loginOK = false;
        MainActivity.this.finish();
        startActivity(intent);
    }

    /**
     * Unlike jumpLogin, this leaves Data untouched.
     */
    private void jumpWelcome() {
        Log.e(TAG, "jump to welcome page now");

        Notify.loopStop(MainActivity.this);
        Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
        startActivity(intent);
        MainActivity.this.finish();
    }

    private void JumpDeviceDetail(String devEUI, String slaveSN) {
        Intent intent = new Intent(this, DeviceDetailActivity.class);
        intent.putExtra("devEUI", devEUI);
        intent.putExtra("slaveSN", slaveSN);
        startActivity(intent);
    }

    // Extracts the devEUI value from a JSON-like scan result; plain text is returned as is
    private String ParseSnInfo(String sn) {
        if (sn.charAt(0) != '{')
            return sn;
        int pos = sn.indexOf("devEUI");
        if (pos < 0) {
            Log.e(TAG, "NOT found devEUI in " + sn);
            return null;
        }
        pos += "devEUI".length();
        if (sn.charAt(pos) == '"')
            ++pos;
        if (sn.charAt(pos) != ':') {
            Log.e(TAG, "NOT found : after devEUI in " + sn);
            return null;
        }
        ++pos;
        if (sn.charAt(pos) == '"')
            ++pos;
        String s = "";
        // The value ends at a quote, space, tab, CR, LF, '}', apostrophe or the end of the text.
        for (; pos < sn.length() && "\" \t\n\r}\'".indexOf(sn.charAt(pos)) < 0; ++pos) {
            s += sn.charAt(pos);
        }
        return s;
    }

    /**
     * An unparsed scan is shown as raw text; a device already known by that serial opens its
     * detail page; otherwise an add request is published, and MsgProcess opens the detail page on
     * MT_ADD_DEVICE_OK.
     */
    private void attemptAddDevice(String sn) {
        String devSn = ParseSnInfo(sn);
        if (TextUtils.isEmpty(devSn)) {
            Intent intent = new Intent(this, ShowScanStringActivity.class);
            intent.putExtra("scan", sn);
            startActivity(intent);

        } else {
            Data.Device d = Data.lookupDeviceBySn(devSn);
            if (d != null) {
                JumpDeviceDetail(d.devEUI, "");
            } else
                Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_ADD_DEVICES, devSn));
        }
    }
}
