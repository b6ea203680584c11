/*
 * Form screen that sends one devEUI on the Notify bus and waits on that bus for the reply. The
 * activity listens on the bus only between onStart and onStop. commit validates the field, swaps
 * the form for a progress view and publishes the request. MsgProcess then either closes the screen
 * or restores the form with the server's error on the EUI field. The Cancel and Add buttons live
 * in a custom action bar, not in the form.
 */
package sg.talvetec.iot.busybox;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Adds a device by its devEUI with 10003. On 7 it closes, and MainActivity opens the new device's
 * detail; on 8 the form comes back with the error.
 */
public class AddDeviceActivity extends AppCompatActivity implements Notify.MsgProcessInterface {
    private static final String TAG = AddDeviceActivity.class.getSimpleName();

    private EditText mEditEui;
    private View mProgress;
    private View mForm;

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();

        // Without a support action bar no Cancel or Add button is built, so commit can never be
        // reached.
        if (mActionBar == null) return;

        // setDisplayOptions replaces every display flag, so the default title and home are hidden
        // and the custom layout's tvTitle carries the title instead.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.layout_actionbar_done);

        View.OnClickListener fClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by view id; any other id
                // is ignored.
                switch (v.getId()) {
                    case R.id.ivLeft:
                        finish();
                        break;
                    case R.id.ivRight:
                        commit();
                        break;
                }
            }
        };

        TextView ivLeft = (TextView) mActionBar.getCustomView().findViewById(R.id.ivLeft);
        ivLeft.setText("Cancel");
        ivLeft.setOnClickListener(fClickListener);

        TextView ivRight = (TextView) mActionBar.getCustomView().findViewById(R.id.ivRight);
        ivRight.setText("Add");
        ivRight.setOnClickListener(fClickListener);

        ((TextView) mActionBar.getCustomView().findViewById(R.id.tvTitle)).setText("Add Device");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        initActionBar();

        mEditEui = findViewById(R.id.dev_eui);
        mProgress = findViewById(R.id.add_progress);
        mForm = findViewById(R.id.add_form);
    }

    private void showProgress(final boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    protected void commit() {
        // Trimming lets a pasted " 00a1b2c3d4e5f611 " go out as "00a1b2c3d4e5f611", and turns an
        // all-blank entry into an empty one.
        String devEUI = mEditEui.getText().toString().trim();

        // An empty EUI is refused on the field itself and nothing is published, so no progress
        // view is shown.
        if (TextUtils.isEmpty(devEUI)) {
            mEditEui.setError("Please input the devEUI");
            mEditEui.requestFocus();
            return;
        }
        showProgress(true);
        // The reply comes back through MsgProcess as MT_ADD_DEVICE_OK or MT_ADD_DEVICE_FAILED.
        Notify.publish(NotifyMsg.MT_REQ_ADD_DEVICES, devEUI);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers this screen on the bus so the reply to commit reaches MsgProcess; onStop
        // removes it again.
        Notify.loopStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Notify.loopStop(this);
    }

    @Override
    public String getNotifyName() {
        // The bus knows this listener by the class's simple name.
        return TAG;
    }

    @Override
    public void MsgProcess(NotifyMsg msg) {
        switch (msg.getMsgType()) {
            case NotifyMsg.MT_ADD_DEVICE_OK:
                finish();
                break;
            case NotifyMsg.MT_ADD_DEVICE_FAILED:
                // Bringing the form back lets the user correct the EUI and press Add again.
                showProgress(false);
                mEditEui.setError(msg.getError());
                break;
            case NotifyMsg.MT_REQ_LOGOUT:
                // Leaves the bus at once instead of waiting for onStop, then closes the screen.
                Notify.loopStop(this);
                finish();
                break;
        }
    }
}
