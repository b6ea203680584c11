/*
 * Lets the user change the account password. A custom action bar offers Cancel and Modify, commit
 * validates the three fields and publishes a modify-password request on the Notify bus, and
 * MsgProcess handles the reply. While the request is pending the form is swapped for a progress
 * view; a failure reply restores the form and a success reply closes the screen. The activity is
 * registered with Notify only between onStart and onStop.
 */
package sg.talvetec.iot.busybox;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ModifyPasswordActivity extends AppCompatActivity implements Notify.MsgProcessInterface {

    private static final String TAG = ModifyPasswordActivity.class.getSimpleName();

    private EditText mEditOrg;
    private EditText mEditNew;
    private EditText mEditConfired;
    private View mProgress;
    private View mTextInputLayout;

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();

        if (mActionBar == null) return;

        // Replaces every display option with DISPLAY_SHOW_CUSTOM alone, so the bar shows only the
        // custom layout set below.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        mActionBar.setDisplayShowCustomEnabled(true);

        mActionBar.setCustomView(R.layout.layout_actionbar_done);

        // One listener serves both custom buttons and tells them apart by view id: the left one
        // closes the screen and the right one submits the form.
        View.OnClickListener fClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.ivLeft:
                        finish();
                        break;
                    case R.id.ivRight:
                        commit();
                        break;
                }
            }
        };

        // Each view is null-checked, so a layout without one of these ids leaves that control
        // unset instead of crashing.
        TextView ivLeft = (TextView) mActionBar.getCustomView().findViewById(R.id.ivLeft);
        if(ivLeft != null){
            ivLeft.setText("Cancel");
            ivLeft.setOnClickListener(fClickListener);
        }

        TextView ivRight = (TextView) mActionBar.getCustomView().findViewById(R.id.ivRight);
        if(ivRight != null){
            ivRight.setText("Modify");
            ivRight.setOnClickListener(fClickListener);
        }

        TextView tvTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.tvTitle);
        if(tvTitle != null){
            tvTitle.setText("Modify Password");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);

        initActionBar();

        mProgress = findViewById(R.id.commit_progress);
        mTextInputLayout = findViewById(R.id.password_form);

        mEditOrg = ((EditText) findViewById(R.id.originalPassword));
        mEditNew = ((EditText) findViewById(R.id.newPassword));
        mEditConfired = ((EditText) findViewById(R.id.confirmedPassword));
    }

    /**
     * Shows the progress UI and hides the password form.
     */
    private void showProgress(final boolean show) {
        if (show) {
            mProgress.setVisibility(View.VISIBLE);
            mTextInputLayout.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.GONE);
            mTextInputLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks run in order and stop at the first failure, which marks that field with an error and
     * focuses it, so only one problem shows at a time. The new password needs at least 6
     * characters: "abc12" (5) is rejected and "abc123" passes. The confirmation is compared with
     * equals, so case and spaces must match exactly.
     */
    protected void commit() {
        String old = mEditOrg.getText().toString();
        if(TextUtils.isEmpty(old)){
            mEditOrg.setError("Please input original password");
            mEditOrg.requestFocus();
            return;
        }

        String newText = mEditNew.getText().toString();
        if(TextUtils.isEmpty(newText) || (newText.length() < 6)){
            mEditNew.setError("New password too short. At least 6 characters");
            mEditNew.requestFocus();
            return;
        }

        String confirmedText = mEditConfired.getText().toString();
        if(TextUtils.isEmpty(confirmedText)){
            mEditConfired.setError("Please input confirm password");
            mEditConfired.requestFocus();
            return;
        }

        if(!newText.equals(confirmedText)){
            mEditConfired.setError("New password and confirm password do not match");
            mEditConfired.requestFocus();
            return;
        }

        // Hides the form so the request cannot be submitted again until a failure reply brings the
        // form back.
        showProgress(true);

        NotifyMsg msg = new NotifyMsg(NotifyMsg.MT_REQ_MODIFY_PASSWORD);
        // The request carries the original password in slot 0 and the new one in slot 1.
        msg.strParam[0] = old;
        msg.strParam[1] = newText;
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
        switch(msg.getMsgType()){

            case NotifyMsg.MT_MODIFY_PASSWORD_OK:
                Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show();
                finish();
                break;

            case NotifyMsg.MT_MODIFY_PASSWORD_FAILED:
                // A failure reply may carry its reason in slot 0, and a null there is shown as
                // "unknown".
                String errHint = msg.strParam[0]==null? "unknown" : msg.strParam[0];
                Toast.makeText(this, "Failed: " + errHint, Toast.LENGTH_SHORT).show();
                showProgress(false);
                break;

            // On logout the activity leaves the bus itself before closing, rather than waiting for
            // onStop.
            case NotifyMsg.MT_REQ_LOGOUT:
                Notify.loopStop(this);
                finish();
                break;
        }
    }
}
