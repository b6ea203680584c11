/*
 * Lets the user add a slave meter under the gateway whose EUI arrives in the "devEUI" intent
 * extra, and sends the request through Notify. On creation it fills in the bridge EUI and asks for
 * the applications of the gateway's organization. When MT_GET_APPLICATIONS_OK arrives,
 * listApplications fills appList, which the drop-down popup on the application field then shows.
 * commit checks the form, swaps it for a progress view and publishes MT_REQ_ADD_SLAVE. The
 * activity closes on MT_ADD_SLAVE_OK, or shows the form again on MT_ADD_SLAVE_FAILED. Replies are
 * handled only between onStart and onStop, while the activity is registered with Notify.
 */
package sg.talvetec.iot.busybox;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class AddSlaveActivity extends AppCompatActivity implements Notify.MsgProcessInterface {
    private static final String TAG = AddSlaveActivity.class.getSimpleName();
    public final static int INPUT_SWITCH = -1;

    /**
     * Gateway EUI taken from the intent; it fills the bridge field and is sent as strParam[0] of
     * the add request.
     */
    private String mDevEUI;
    private EditText editSn;
    private EditText editAddress;
    private EditText editApplication;
    private EditText editBridgeEUI;
    private EditText editModbusAddress;
    /**
     * Names of RS485-slave applications, filled by listApplications and shown by the popup; it
     * stays empty until the applications reply arrives.
     */
    List<String> appList = new ArrayList<>();
    ListPopupWindow listPopupWindow;
    private View layoutProgress;
    private View layoutForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // getStringExtra gives null when the extra is absent, so the bridge field would then be
        // blank.
        mDevEUI = this.getIntent().getStringExtra("devEUI");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_slave);

        initActionBar();

        layoutProgress = findViewById(R.id.commit_progress);
        layoutForm = findViewById(R.id.slave_form);
        editSn = findViewById(R.id.sn);
        editAddress = findViewById(R.id.address);
        editApplication = findViewById(R.id.application);
        editBridgeEUI = findViewById(R.id.bridge_eui);
        editModbusAddress = findViewById(R.id.modbus_address);

        editBridgeEUI.setText(mDevEUI);

        // request the applications of the gateway's organization
        Data.Device device = Data.lookupDevice(mDevEUI);
        // The application request is sent only when the EUI maps to a known device; otherwise
        // appList stays empty and the popup opens with no entries.
        if(device != null)
            Notify.publish(NotifyMsg.MT_REQ_GET_APPLICATIONS, device.organizationID);

        editApplication.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 判断是否是“DRAWABLE_RIGHT”的图片，这里判断的是右边，if里面可以写左右上下等判断
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable, so a tap counts
                    // as an arrow tap when its x falls within that drawable's width from the right
                    // edge. For example, a 600-wide field with a 48-wide arrow opens the popup for
                    // x >= 552. The layout must set a right drawable, or the null element throws
                    // here.
                    if (event.getX() >= (editApplication.getWidth() - editApplication.getCompoundDrawables()[2].getBounds().width())) {
                        // The arrow flips to pull_up while the popup is open; the popup's dismiss
                        // listener sets pull_down back.
                        editApplication.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.pull_up1), null);
                        showListPopulWindow();
                        return true;
                    } else {
                        // Taps elsewhere are reported as a click, and returning false still lets
                        // the EditText handle the touch normally.
                        v.performClick();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Replaces the action bar with a custom layout whose left view closes the screen and whose
     * right view, relabelled "Add", runs commit. Each view is null-checked, so a layout without
     * one of these ids simply skips it.
     */
    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null)
            return;

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setCustomView(R.layout.layout_actionbar_done);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ivLeft:
                        finish();
                        break;
                    case R.id.ivRight:
                        commit();
                        break;
                    default:
                        break;
                }
            }
        };

        View left = actionBar.getCustomView().findViewById(R.id.ivLeft);
        if (left != null) {
            left.setOnClickListener(listener);
        }

        View right = actionBar.getCustomView().findViewById(R.id.ivRight);
        if (right != null) {
            ((TextView) right).setText("Add");
            right.setOnClickListener(listener);
        }

        TextView title = (TextView) actionBar.getCustomView().findViewById(R.id.tvTitle);
        if (title != null) {
            title.setText("Add Slave Meter");
        }
    }

    private void showProgress(final boolean show) {
        // show the spinner while committing
        // and hide the form
        if (show) {
            layoutProgress.setVisibility(View.VISIBLE);
            layoutForm.setVisibility(View.GONE);
        } else {
            layoutProgress.setVisibility(View.GONE);
            layoutForm.setVisibility(View.VISIBLE);
        }
    }//showProgress

    /**
     * Checks the fields in order (serial number, application, Modbus address) and stops at the
     * first failure by setting an error on that field without publishing anything. The address
     * field is optional and may be sent empty.
     */
    protected void commit() {
        String sn = editSn.getText().toString();
        if (TextUtils.isEmpty(sn)) {
            editSn.setError("Serial number is requested");
            return;
        }
        String address = editAddress.getText().toString();
        String application = editApplication.getText().toString();
        if(TextUtils.isEmpty(application)) {
            editApplication.setError("Please select application");
            return;
        }
        // The request carries the application's ID rather than the name shown in the field, so the
        // name is looked up in Data.
        String applicationID = Data.getApplicationID(application);
        String modbusAddress = editModbusAddress.getText().toString();
        if(TextUtils.isEmpty(modbusAddress)) {
            editModbusAddress.setError("Modbus address is requested");
            return;
        }
        // A non-numeric value such as "abc" gives the same range error as "0" or "251".
        try {
            int nModbus = Integer.parseInt(modbusAddress);
            if(nModbus < 1 || nModbus >250) {
                editModbusAddress.setError("Modbus address between 1~250");
                return;
            }
        } catch (Exception e) {
            editModbusAddress.setError("Modbus address between 1~250");
            return;
        }

        // The form stays hidden until a reply arrives; only MT_ADD_SLAVE_FAILED shows it again.
        showProgress(true);

        NotifyMsg msg = new NotifyMsg(NotifyMsg.MT_REQ_ADD_SLAVE);

        // The receiver reads these slots by position: EUI, serial number, address, application ID,
        // then the Modbus address as text.
        msg.strParam[0] = mDevEUI;
        msg.strParam[1] = sn;
        msg.strParam[2] = address;
        msg.strParam[3] = applicationID;
        msg.strParam[4] = modbusAddress;

        Notify.publish(msg);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means replies that arrive while the
        // activity is stopped are not handled by it.
        Notify.loopStart(this);
    }//onStart

    @Override
    protected void onStop() {
        super.onStop();
        Notify.loopStop(this);
    }//onStop

    @Override
    public String getNotifyName() {
        return TAG;
    }//getNotifyName

    /**
     * Builds a new popup on each open over the current appList, and picking an entry writes its
     * name into the application field.
     */
    private void showListPopulWindow(){

        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,appList));
        listPopupWindow.setAnchorView(editApplication);
        listPopupWindow.setModal(true);


        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                editApplication.setText(appList.get(pos));
                listPopupWindow.dismiss();
            }
        });

        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                editApplication.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.pull_down1), null);
            }
        });

        listPopupWindow.show();
    }

    /**
     * Appends the name of each application whose type is APP_TYPE_RS485_SLAVE; a null list leaves
     * appList unchanged.
     */
    public void listApplications(){
        List<ApplicationsResponseBean.ResultBean> apps = Data.getApplicationList();
        if(apps == null)
            return;

        for (ApplicationsResponseBean.ResultBean application : apps) {
            if(application.getAppType() == Data.APP_TYPE_RS485_SLAVE)
                appList.add(application.getName());
        }
    }//listApplications

    @Override
    public void MsgProcess(NotifyMsg msg) {
        int nMsgType = msg.getMsgType();
        switch (nMsgType)
        {
            case NotifyMsg.MT_REQ_LOGOUT:
            {
                // On logout the activity unregisters before closing, so it gets no further
                // messages.
                Notify.loopStop(this);
                finish();
                break;
            }
            case NotifyMsg.MT_GET_APPLICATIONS_OK:
            {
                listApplications();
                break;
            }
            case NotifyMsg.MT_GET_APPLICATIONS_FAILED:
            {
                // The failure reason travels in strParam[0], and "unknown" is shown when it is
                // null.
                Toast.makeText(this,"Get applicaations failed: " + (msg.strParam[0]!=null?msg.strParam[0]:"unknown"),Toast.LENGTH_LONG).show();
                break;
            }
            case NotifyMsg.MT_ADD_SLAVE_OK:
            {
                Toast.makeText(this,"Done",Toast.LENGTH_SHORT).show();
                finish();
                break;
            }

            case NotifyMsg.MT_ADD_SLAVE_FAILED:
            {
                Toast.makeText(this,"Failed: " + (msg.strParam[0]!=null?msg.strParam[0]:"unknown"),Toast.LENGTH_SHORT).show();
                showProgress(false);
                break;
            }

            default:break;
        }
    }//MsgProcess
}
