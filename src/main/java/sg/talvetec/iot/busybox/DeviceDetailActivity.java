/*
 * Shows the detail rows of one device, or of one slave meter under it when a slave serial number
 * arrives in the intent, and lets the user act on it. Data flows from the intent extras into a
 * DeviceDetail, whose shared item list the adapter renders. Tapping an editable row opens
 * SetDetailActivity with extras chosen by the row's label. Unfollow, delete, reboot and refresh
 * are published as requests through Notify, and their replies come back later in MsgProcess, which
 * finishes the screen, shows a toast or stops the refresh spinner. The activity's own Notify
 * registration is held only between onStart and onStop.
 */
package sg.talvetec.iot.busybox;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class DeviceDetailActivity extends AppCompatActivity
        implements DeviceDetailRecyclerViewAdapter.OnListFragmentInteractionListener, Notify.MsgProcessInterface, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = DeviceDetailActivity.class.getSimpleName();

    /**
     * A null or empty mSlaveSN means the screen shows the device itself; a non-empty one means a
     * slave meter of device mDevEUI.
     */
    private String mDevEUI, mSlaveSN;
    private DeviceDetail mDetail;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DeviceDetailRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, and mDetail is built from them once;
        // getStringExtra gives null for any extra the caller omitted.
        mDevEUI = getIntent().getStringExtra("devEUI");
        mSlaveSN = getIntent().getStringExtra("slaveSN");
        mDetail = new DeviceDetail(mDevEUI, mSlaveSN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initActionBar();
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rows are rebuilt every time the screen comes back into view, for example after
        // returning from SetDetailActivity.
        Notify.loopStart(this);
        if (mAdapter != null && mDetail != null)
            mAdapter.UpdateItems(mDetail);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with loopStart in onStart; the adapter keeps its own registration until
        // onDestroy.
        Notify.loopStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter registered itself with Notify when it was created.
        Notify.loopStop(mAdapter);
    }

    /**
     * True for a slave meter; a null or empty slave serial number means the device itself.
     */
    protected boolean isSlave() {
        return (mSlaveSN != null && !mSlaveSN.isEmpty());
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.device_detail_list);
        // Set the adapter
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts on the shared static DeviceDetail.Items list and takes this activity
        // as its row-click listener; its constructor also registers it with Notify.
        mRecyclerView.setAdapter(mAdapter = new DeviceDetailRecyclerViewAdapter(mDevEUI, DeviceDetail.Items, this));

        Context context = mRecyclerView.getContext();
        mRecyclerView.addItemDecoration(new RecycleViewDivider(context, LinearLayoutManager.HORIZONTAL, 2, Color.GRAY));

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.google_blue, R.color.google_green, R.color.google_red, R.color.google_yellow);
        // Pulling down calls onRefresh, and the spinner keeps running until MsgProcess receives a
        // get-one-device OK or FAILED reply.
        mSwipeRefreshLayout.setOnRefreshListener(this);
    }

    /**
     * Replaces the standard action bar contents with a custom layout holding a left icon, a right
     * icon and a title. One click listener routes by view id: left closes the screen and right
     * opens the popup menu.
     */
    private void initActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null) {
            Log.e(TAG, "getSupportActionBar return null");
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_actionbar);
        View.OnClickListener l = new View.OnClickListener(){
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.ivLeft:
                        doLeft();
                        break;
                    case R.id.ivRight:
                        doRight();
                        break;
                    default:
                        break;
                }
            }
        };
        View view = actionBar.getCustomView().findViewById(R.id.ivLeft);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(l);
        }
        view = actionBar.getCustomView().findViewById(R.id.ivRight);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(l);
            // The right icon shows the 'more' drawable and serves as the anchor for the popup
            // menu.
            setRight(R.drawable.ic_more);
        }
        // A slave meter is titled by its own serial number and a device by its EUI, both passed
        // through Data.formatDevEUI.
        if(isSlave())
            setTitle(Data.formatDevEUI(mSlaveSN));
        else
            setTitle(Data.formatDevEUI(mDevEUI));
    }

    /**
     * Overrides Activity.setTitle so the text goes into the custom layout's tvTitle view. It does
     * nothing before the action bar exists or when the layout has no such view.
     */
    public void setTitle(CharSequence sequence){
        ActionBar actionBar = getSupportActionBar();
        //wait for onCreate method initialize actionBar;
        if(actionBar == null) {
            return;
        }

        TextView txTitle = (TextView)actionBar.getCustomView().findViewById(R.id.tvTitle);
        if (txTitle != null){
            // Titles longer than 20 characters drop to 16sp. For example, a 23-character title is
            // shrunk, while a 16-character one keeps the layout's size.
            if (sequence.length() > 20)
                txTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            txTitle.setText(sequence);
        }
    }

    protected void doLeft(){
        finish();
    }

    protected void doRight(){
        ActionBar actionBar = getSupportActionBar();
        //wait for onCreate method initialize actionBar;
        if(actionBar == null) {
            return;
        }

        // Anchors the popup to the right-hand icon so the menu opens beside it.
        showPopupMenu(actionBar.getCustomView().findViewById(R.id.ivRight));
    }

    /**
     * Sets the right icon's image and makes it visible; the custom view must contain ivRight.
     */
    protected void setRight(int icon) {
        ActionBar actionBar = getSupportActionBar();
        //wait for onCreate method initialize actionBar;
        if(actionBar == null) {
            return;
        }
        ((ImageView)actionBar.getCustomView().findViewById(R.id.ivRight)).setImageResource(icon);
        actionBar.getCustomView().findViewById(R.id.ivRight).setVisibility(View.VISIBLE);
    }

    private void showPopupMenu(View view) {
        // The menu depends on the cached device record, so tapping the icon does nothing when the
        // EUI is not found in Data.
        Data.Device device = Data.lookupDevice(mDevEUI);
        if(device == null)
            return;

        PopupMenu popup = new PopupMenu(this, view);

        // An empty slave serial selects the device menu; anything else selects the slave-meter
        // menu.
        if (TextUtils.isEmpty(mSlaveSN)) {
            popup.getMenuInflater().inflate(R.menu.detail, popup.getMenu());
            // Adding a slave meter is offered only to an admin of a DEV_TYPE_485_BRIDGE device
            // whose appType isn't APP_TYPE_DLMS. Failing any one of the three conditions hides the
            // item.
            if (device.devType != Data.Device.DEV_TYPE_485_BRIDGE
                    || device.appType == Data.APP_TYPE_DLMS
                    || !device.admin) {
                MenuItem menuItem = popup.getMenu().findItem(R.id.add_slave_meter);
                menuItem.setVisible(false);
            }
            // Remote reboot needs admin rights and a device version of at least 308. For example,
            // an admin on version 307 does not see it, while one on 308 does.
            if (!device.admin
                    || device.version < 308) {
                MenuItem menuItem = popup.getMenu().findItem(R.id.reboot);
                menuItem.setVisible(false);
            }
        } else {
            popup.getMenuInflater().inflate(R.menu.detail_slave_meter, popup.getMenu());
            // Only admins see the delete option for a slave meter.
            if (!device.admin) {
                MenuItem menuItem = popup.getMenu().findItem(R.id.delete_slave_meter);
                menuItem.setVisible(false);
            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // A hidden item can't be clicked, so each case runs only when its visibility rules
                // allowed it. Returning false leaves the click unconsumed.
                switch (item.getItemId()) {
                    case R.id.history:
                        showHistory();
                        break;
                    case R.id.unfollow:
                        attemptUnfollow();
                        break;
                    case R.id.delete_slave_meter:
                        deleteSlaveMeter();
                        break;
                    case R.id.add_slave_meter:
                        addSlaveMeter();
                        break;
                    case R.id.reboot:
                        reboot();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        popup.show();
    }

    /**
     * Only asks for confirmation and publishes the request. The result arrives later in MsgProcess
     * as MT_DELETE_DEVICE_OK, which removes the device locally and closes the screen, or as
     * MT_DELETE_DEVICE_FAILED, which shows a toast.
     */
    private void attemptUnfollow() {
        new AlertDialog.Builder(this)
                .setTitle("Unfollow")
                .setMessage("Are you sure to remove this device from your follow device list?")
                .setPositiveButton("Unfollow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_DELETE_DEVICE, mDevEUI));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel needs no action because the dialog dismisses itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Keyed by the slave serial number rather than the EUI; a success reply removes the meter from
     * Data and closes this screen.
     */
    private void deleteSlaveMeter() {
        new AlertDialog.Builder(this)
                .setTitle("Delete Slave Meter")
                .setMessage("Are you sure to delete this RS485 slave meter?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_DELETE_SLAVE_METER, mSlaveSN));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    private void addSlaveMeter() {
        // Only the parent device EUI is passed.
        Intent intent = new Intent(this, AddSlaveActivity.class);
        intent.putExtra("devEUI", mDevEUI);
        startActivity(intent);
    }

    private void showHistory() {
        // Both identifiers are passed; slaveSN is null or empty when the screen shows the device
        // itself.
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("devEUI", mDevEUI);
        intent.putExtra("slaveSN", mSlaveSN);
        this.startActivity(intent);
    }

    /**
     * Publishes the reboot request for the device EUI after confirmation. MsgProcess has no case
     * for a reboot reply, so nothing on this screen changes afterwards.
     */
    private void reboot() {
        new AlertDialog.Builder(this)
                .setTitle("Remote Reboot")
                .setMessage("Are you sure want to restart the node remotely? \n" +
                        "The restart time depends on the node reporting time. When the node reporting, the server will send the restart instruction to the node to trigger the restart.")
                .setPositiveButton("Reboot", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_REBOOT_DEVICE, mDevEUI));
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Notify process
     */
    @Override
    public String getNotifyName() {
        // Identifies this listener to Notify by the class's simple name, which differs from the
        // adapter's.
        return TAG;
    }

    @Override
    public void  MsgProcess(NotifyMsg msg){
        // Dispatches Notify replies by message type; any type not listed is ignored.
        switch(msg.getMsgType()){
            case NotifyMsg.MT_REQ_LOGOUT:
                Notify.loopStop(this);
                finish();
                break;
            case NotifyMsg.MT_UI_DEVICE_UPDATE:
                // The EUI comparison ignores case, and a null first parameter never matches, so
                // only updates for this device rebuild the rows. The adapter separately repaints
                // on the same message.
                if (mDevEUI.equalsIgnoreCase(msg.strParam[0]))
                    mAdapter.UpdateItems(mDetail);
                break;
            case NotifyMsg.MT_DELETE_DEVICE_OK:
                // device removed from the follow list
                Data.deleteDevice(mDevEUI);
                finish();
                break;
            case NotifyMsg.MT_DELETE_SLAVE_METER_OK:
                Data.deleteSlaveMeter(mSlaveSN);
                finish();
                break;
            case NotifyMsg.MT_DELETE_DEVICE_FAILED:
                // A missing error text falls back to 'unknown error', so the toast reads 'Failed:
                // unknown error'.
                String err = msg.strParam[0] != null ? msg.strParam[0] : "unknown error";
                Toast.makeText(getApplicationContext(), "Failed: " + err, Toast.LENGTH_SHORT).show();
                break;
            case NotifyMsg.MT_DELETE_SLAVE_METER_FAILED:
                String err1 = msg.strParam[0] != null ? msg.strParam[0] : "unknown error";
                Toast.makeText(getApplicationContext(), "Failed: " + err1, Toast.LENGTH_SHORT).show();
                break;
            case NotifyMsg.MT_GET_ONE_DEVICE_OK:
                // Any get-one-device reply stops the spinner, whichever device it concerns.
                mSwipeRefreshLayout.setRefreshing(false);
                break;
            case NotifyMsg.MT_GET_ONE_DEVICE_FAILED:
                mSwipeRefreshLayout.setRefreshing(false);
                // A null reason gives 'Refresh failed!', while a reason such as 'timeout' gives
                // 'Refresh failed: timeout'.
                Toast.makeText(this, "Refresh failed" + (msg.strParam[0] != null ? ": " + msg.strParam[0] : "!"), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onListFragmentInteraction(DeviceDetail.DeviceDetailItem item) {
        Intent intent = new Intent(this, SetDetailActivity.class);
        intent.putExtra("devEUI", mDevEUI);
        intent.putExtra("sn", mSlaveSN);
        intent.putExtra("idid", item.id);
        if (item.id.equalsIgnoreCase("Serial number")) {
            intent.putExtra("title", "Serial number");
            intent.putExtra("prompt", "serial number");
            intent.putExtra("id", "sn");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("Nickname")) {
            intent.putExtra("title", "Nickname");
            intent.putExtra("prompt", "nickname");
            intent.putExtra("id", "nickname");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("Address")) {
            intent.putExtra("title", "Address");
            intent.putExtra("prompt", "address");
            intent.putExtra("id", "address");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("Modbus address")) {
            intent.putExtra("title", "Modbus Address");
            intent.putExtra("prompt", "Modbus address");
            intent.putExtra("id", "modbusAddress");
            intent.putExtra("value", item.raw_value);
            // Decimal numeric keyboard, with no sign flag.
            intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("Reading")) {
            intent.putExtra("title", "Meter reading");
            intent.putExtra("prompt", "meter reading");
            intent.putExtra("id", "reading");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            intent.putExtra("showMessage", true);
        } else if (item.id.equalsIgnoreCase("Prepayment")) {
            intent.putExtra("title", "Prepayment");
            intent.putExtra("prompt", "prepayment");
            intent.putExtra("id", "prepayment");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            intent.putExtra("showMessage", true);
        } else if (item.id.equalsIgnoreCase("Valve")) {
            intent.putExtra("title", "Valve");
            intent.putExtra("prompt", "valve");
            intent.putExtra("id", "valve");
            intent.putExtra("value", item.raw_value);
            // Valve and Relay both use SetDetailActivity.INPUT_SWITCH instead of an InputType
            // class, and both send the key 'valve'.
            intent.putExtra("inputType", SetDetailActivity.INPUT_SWITCH);
            intent.putExtra("showMessage", true);
        } else if (item.id.equalsIgnoreCase("Relay")) {
            intent.putExtra("title", "Relay");
            intent.putExtra("prompt", "relay");
            intent.putExtra("id", "valve");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", SetDetailActivity.INPUT_SWITCH);
            intent.putExtra("showMessage", true);
        } else if (item.id.equalsIgnoreCase("Report interval")) {
            intent.putExtra("title", "Report interval");
            intent.putExtra("prompt", "(default 7200 seconds)");
            intent.putExtra("id", "interval");
            intent.putExtra("value", item.raw_value);
            // Plain integers only, with no decimal point or sign.
            intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("CT ratio")) {
            intent.putExtra("title", "CT Ratio");
            intent.putExtra("prompt", "<1-10000>:<1-100>");
            intent.putExtra("id", "ctRatio");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("VT ratio")) {
            intent.putExtra("title", "VT Ratio");
            intent.putExtra("prompt", "<1-220000>:<1-240>");
            intent.putExtra("id", "vtRatio");
            intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.TYPE_CLASS_TEXT);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("Timezone")) {
            intent.putExtra("title", "Time zone");
            intent.putExtra("prompt", "-720 to 720 minutes");
            intent.putExtra("id", "timezone");
            intent.putExtra("value", item.raw_value);
            // The signed flag allows negative offsets down to the -720 given in the prompt.
            intent.putExtra("inputType", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            intent.putExtra("showMessage", false);
        } else if (item.id.equalsIgnoreCase("Pulse unit")) {
            intent.putExtra("title", "Pulse unit");
            intent.putExtra("prompt", "Pulse unit");
            intent.putExtra("id", "unit");
            // A missing raw value is pre-filled as '100'.
            if(item.raw_value == null)
                intent.putExtra("value", "100");
            else
                intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.
                    TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            intent.putExtra("showMessage", true);
        } else if (item.id.length() >= 10 && item.id.substring(0, 10).equalsIgnoreCase("Brightness")) {
            intent.putExtra("title", "Brightness");
            intent.putExtra("prompt", "Brightness(0-100)");
            intent.putExtra("id", "unit");
            if(item.raw_value == null)
                intent.putExtra("value", "100");
            else
                intent.putExtra("value", item.raw_value);
            intent.putExtra("inputType", InputType.
                    TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            intent.putExtra("showMessage", true);
        } else {
            // An unknown label is logged and opens nothing.
            Log.e(">>DeviceDetail<<", "unsupported clicked item id=" + item.id);
            return;
        }
        startActivity(intent);
    }


    @Override
    public void onRefresh() {
        // Requests a fresh read of this device, or of its slave meter when mSlaveSN is set; the
        // reply stops the spinner in MsgProcess.
        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_GET_ONE_DEVICE, mDevEUI, mSlaveSN));
    }
}
