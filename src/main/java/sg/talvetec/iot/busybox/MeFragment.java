/*
 * Builds the "Me" page: it shows the MQTT server and username and offers change password, about
 * and logout. The page listens to Notify only between onStart and onStop. Logout clears the saved
 * config and publishes MT_REQ_LOGOUT; the hosting activity reacts to it, and this fragment stops
 * its own listener when the same message comes back.
 */
package sg.talvetec.iot.busybox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MeFragment extends BaseFragment implements View.OnClickListener,
        Notify.MsgProcessInterface {
    private static final String TAG = MeFragment.class.getSimpleName();

    private View mView;

    @Override
    public void onClick(View v) {

        // The password and about buttons share handlers with their layout rows.
        switch (v.getId()) {
            case R.id.layoutLogout:
                // Config is cleared before the logout message goes out, so handlers of
                // MT_REQ_LOGOUT see it already removed.
                Data.clearConfig();
                Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_LOGOUT));
                break;

            case R.id.btnModifyPassword:
            case R.id.layoutPassword:
                doModifyPassword();
                break;
            case R.id.btnAbout:
            case R.id.layoutAbout:
                doAbout();
                break;
        }
    }

    private void doModifyPassword() {
        startActivity(new Intent(mView.getContext(), ModifyPasswordActivity.class));
    }

    private void doAbout() {
        startActivity(new Intent(mView.getContext(), AboutActivity.class));
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view comes from BaseFragment using getLayoutId, and is kept for the click handlers
        // and onStart.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // set click listener to navigation items
        mView.findViewById(R.id.layoutPassword).setOnClickListener(this);
        mView.findViewById(R.id.layoutAbout).setOnClickListener(this);
        mView.findViewById(R.id.layoutLogout).setOnClickListener(this);
        return mView;
    }

    @Override
    protected void getDataFromServer() {

    }

    @Override
    protected void initView() {
        Log.i(TAG, "initView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_me;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts until onStop or a logout message, whichever comes first.
        Notify.loopStart(this);             // setup message listener

        // Drops the first six and last five characters of the MQTT server string; a 20-character
        // string shows characters 6 to 14.
        String server = Data.MqttServer.substring(6, Data.MqttServer.length()-5);
        ((TextView) mView.findViewById(R.id.txtServer)).setText("Server:  " + server);
        ((TextView) mView.findViewById(R.id.txtUser)).setText("Username:  " + Data.restfulUsername);
    }

    @Override
    public void onStop() {
        super.onStop();
        Notify.loopStop(this);
    }

    @Override
    public String getNotifyName() {
        return TAG;
    }

    @Override
    public void MsgProcess(NotifyMsg msg) {

        switch (msg.getMsgType()) {
            // Stops listening right away so this fragment handles no further messages after
            // logout.
            case NotifyMsg.MT_REQ_LOGOUT:    // logoff, clear history
                Notify.loopStop(this);
                break;
        }
    }
}
