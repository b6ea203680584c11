/*
 * Edit screen for one device setting. The current value, labels and target ids arrive as Intent
 * extras, and the value is shown as an on/off switch when inputType is -1, otherwise as a text
 * field with that input type. commit validates some fields by the "idid" extra, scales Reading and
 * Prepayment, shows a progress view and publishes MT_REQ_SET_DETAIL through Notify. The reply
 * arrives in MsgProcess: OK closes the screen, FAILED restores the input. The Notify subscription
 * lasts from onStart to onStop.
 */
package sg.talvetec.iot.busybox;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.math.BigDecimal;

public class SetDetailActivity extends AppCompatActivity implements Notify.MsgProcessInterface {
    private static final String TAG = SetDetailActivity.class.getSimpleName();

    private String mTitle;

    private String mValue;

    /**
     * mId is sent as strParam[2]; mIdId only chooses which validation rule commit applies.
     */
    private String mId;
    private String mIdId;

    private int mInputType;
    /**
     * Passed as the inputType extra to pick switch mode; any other value goes straight to
     * EditText.setInputType.
     */
    public static final int INPUT_SWITCH = -1;

    private EditText mEdit;
    private String mPrompt;

    private String mDevEUI;

    private View    mProgress;
    private View mTextInputLayout;
    private View mSwitchLayout;
    private Switch    mSwitch;
    private TextView mSwitchTitle;
    private TextView mMessage;

    /**
     * Controls whether the message view is visible.
     */
    private boolean  mShowMessgae;
    private String mSn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any extra may be missing and read as null, but "value" and "idid" must be supplied
        // because initContent and commit call methods on them.
        Intent intent = getIntent();
        mIdId = intent.getStringExtra("idid");
        mDevEUI = intent.getStringExtra("devEUI");
        mSn = intent.getStringExtra("sn");
        mTitle = intent.getStringExtra("title");
        mPrompt= intent.getStringExtra("prompt");
        mId  = intent.getStringExtra("id");
        mValue = intent.getStringExtra("value");
        mInputType = intent.getIntExtra("inputType", InputType.TYPE_CLASS_TEXT);
        mShowMessgae = intent.getBooleanExtra("showMessage", false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_detail);

        initActionBar();

        mProgress = findViewById(R.id.commit_progress);
        mTextInputLayout  = findViewById(R.id.text_layout);
        mSwitchLayout  = findViewById(R.id.switch_layout);
        mSwitchTitle  = findViewById(R.id.switch_title);
        mEdit = findViewById(R.id.detail);
        mSwitch = findViewById(R.id.switch_valve);
        mMessage  = findViewById(R.id.message);
        mMessage.setVisibility(mShowMessgae?View.VISIBLE:View.GONE);


        initContent();
    }


    private void initContent() {
        mProgress.setVisibility(View.GONE);
        if (mInputType == INPUT_SWITCH){
            mTextInputLayout.setVisibility(View.GONE);
            mSwitchTitle.setText(mTitle);
            mSwitchLayout.setVisibility(View.VISIBLE);
            // The switch is on for "open", "connected" or "on", in any case, and off for any other
            // text.
            mSwitch.setChecked(mValue.equalsIgnoreCase("open") ||
                    mValue.equalsIgnoreCase("connected") ||
                mValue.equalsIgnoreCase("on"));
}else{
            mTextInputLayout.setVisibility(View.VISIBLE);
            mSwitchLayout.setVisibility(View.GONE);
            mEdit.setInputType(mInputType);
            mEdit.setText(mValue);
            mEdit.setHint("Please input "+mPrompt);
            // Puts the cursor after the preset text.
            mEdit.setSelection(mValue.length());
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // A custom bar layout carries the cancel (ivLeft), commit (ivRight) and title views, each
        // wired only if present.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.layout_actionbar_done);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ivLeft:
                        finish();
                        break;
                    case R.id.ivRight:
                        commit();
                        break;
                }
            }
        };
        View ivLeft = actionBar.getCustomView().findViewById(R.id.ivLeft);
        if (ivLeft != null) {
            ivLeft.setOnClickListener(onClickListener);
        }

        View ivRight = actionBar.getCustomView().findViewById(R.id.ivRight);
        if (ivRight != null) {
            ivRight.setOnClickListener(onClickListener);
        }

        TextView tvTitle = actionBar.getCustomView().findViewById(R.id.tvTitle);
        if (tvTitle != null) {
            tvTitle.setText(mTitle);
        }
    }


    /**
     * While a request is pending both inputs are hidden; turning progress off shows only the one
     * matching mInputType.
     */
    private void showProgress(boolean show) {
        if(show){
            mProgress.setVisibility(View.VISIBLE);
            mTextInputLayout.setVisibility(View.GONE);
            mSwitchLayout.setVisibility(View.GONE);
        }else{
            mProgress.setVisibility(View.GONE);
            if (mInputType == INPUT_SWITCH){
                mTextInputLayout.setVisibility(View.GONE);
                mSwitchLayout.setVisibility(View.VISIBLE);
            }else {
                mTextInputLayout.setVisibility(View.VISIBLE);
                mSwitchLayout.setVisibility(View.GONE);
            }
        }
    }

    private String getValue() {
        String value;

        if (mInputType == INPUT_SWITCH){
            // The switch always sends "open" or "close", so a value loaded as "on" or "connected"
            // goes back as "open".
            if ( mSwitch.isChecked()){
                value = "open";
            }else{
                value = "close";
            }
        }else {
            value = mEdit.getText().toString();
        }

        return value;
    }

    protected void commit() {
		String value = getValue();

		// These fields need a non-negative decimal, sent as integer thousandths. intValue
		// truncates, so 1.2345 becomes 1234.
		if ( mIdId.equalsIgnoreCase("Reading") ||
				mIdId.equalsIgnoreCase("Prepayment")){
			try {
				double v = Double.parseDouble(value);
				// NaN and infinite input pass this test but make BigDecimal.valueOf throw, so they
				// too end as "Bad value".
				if ( v < 0)
					throw new Exception("bad input");
				// The shift works on decimal digits, so 12.78 becomes exactly 12780 without binary
				// rounding; above 2147483.647 the result no longer fits an int and intValue keeps
				// only its low 32 bits.
				int vv = BigDecimal.valueOf(v).movePointRight(3).intValue();
				value = ""+vv;	// value is sent multiplied by 1000, so 12.78 becomes 12780
			}catch (Exception e){
				mEdit.setError("Bad value");
				return ;
			}
		}


		if (mIdId.equalsIgnoreCase("Modbus address")){
			try {
				int v = Integer.parseInt(value);
				// For example 0 and 251 are rejected with the range message; non-integer text
				// falls to "Bad value".
				if ((v<1) || (v > 250)){
					mEdit.setError("Modbus address between 1~250");
					return;
				}
			}catch (Exception e){
				mEdit.setError("Bad value");
				return ;
			}
		}

		if ( mIdId.equalsIgnoreCase("Timezone")){
			try {
				int v = Integer.parseInt(value);
				// Offsets are in minutes, so -720 to 720 covers plus or minus twelve hours.
				if ((v < -720) || ( v > 720)){
					mEdit.setError("Timezone between -720 to 720 minutes");
					return;
				}
			}catch (Exception e){
				mEdit.setError("Bad value");
				return;
			}
		}

		showProgress(true);

			// Parameter layout for MT_REQ_SET_DETAIL: device EUI, serial, field id, then the
			// value.
			NotifyMsg msg = new NotifyMsg(NotifyMsg.MT_REQ_SET_DETAIL);
			msg.strParam[0] = mDevEUI;
            msg.strParam[1] = mSn;
		msg.strParam[2] = mId;
		msg.strParam[3] = value;

		// Every subscriber receives the request, this activity included; its MsgProcess ignores it
		// through the default case.
		Notify.publish(msg);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Notify.loopStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Notify.loopStop(this);
    }

    @Override
    public String getNotifyName() {
        return TAG;
    }

    @Override
    public void MsgProcess(NotifyMsg msg) {
		switch (msg.getMsgType()){
			case NotifyMsg.MT_SET_DETAIL_OK:
				Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case NotifyMsg.MT_SET_DETAIL_FAILED:
				// Shows the error text from strParam[0], or "unknown" when none was sent.
				Toast.makeText(this, "Failed: "+(msg.strParam[0]!=null?msg.strParam[0]:"unknown"), Toast.LENGTH_SHORT).show();
				showProgress(false);
				break;
			case NotifyMsg.MT_REQ_LOGOUT:
				// This removes the entry now, so the loopStop in onStop later logs "not found".
				Notify.loopStop(this);
				finish();
				break;
			default:
				break;
		}
    }
}
