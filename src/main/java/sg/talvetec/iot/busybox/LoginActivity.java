package sg.talvetec.iot.busybox;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Login screen. The server is picked from Data.getServerList() (asked for again with 10100 and
 * refreshed on 200) or typed in, then the username and password are sent with 10000. Reply 1 opens
 * MainActivity, reply 2 shows the error.
 */
public class LoginActivity extends AppCompatActivity implements Notify.MsgProcessInterface {
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mEditServer;
    private EditText mEditUsername;
    private EditText mEditPassword;
    private View mProgress;
    private View mLoginForm;
    private ListPopupWindow listPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("Login");

        mEditServer = findViewById(R.id.server);
        mEditUsername = findViewById(R.id.username);
        mEditPassword = findViewById(R.id.password);
        mProgress = findViewById(R.id.login_progress);
        mLoginForm = findViewById(R.id.login_form);

        mEditUsername.setText(Data.restfulUsername);
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setAnchorView(mEditServer);
        listPopupWindow.setModal(true);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mEditServer.setText((String) parent.getItemAtPosition(position));
                listPopupWindow.dismiss();
            }
        });
        mEditServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listPopupWindow.show();
            }
        });
        showServerList();

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // Nothing else starts the REST client on a fresh install.
        if (Data.restfulClient == null) {
            Data.restfulClient = new RestfulClient();
            Data.restfulClient.start();
        }
    }

    private void showServerList() {
        List<String> servers = new ArrayList<String>();

        for (serverListResponseBean.ServersBean server : Data.getServerList()) {
            servers.add(server.getAddress());
        }
        listPopupWindow.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, servers));
        if (TextUtils.isEmpty(mEditServer.getText()) && servers.size() > 0) {
            mEditServer.setText(servers.get(0));
        }
    }

    private void showProgress(final boolean show) {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * An empty field is refused on the form, and nothing is sent.
     */
    private void attemptLogin() {
        EditText[] fields = {mEditServer, mEditUsername, mEditPassword};

        for (EditText field : fields) {
            if (TextUtils.isEmpty(field.getText())) {
                field.setError("This field is required");
                field.requestFocus();
                return;
            }
        }

        Data.setServer(mEditServer.getText().toString().trim());
        Data.restfulUsername = mEditUsername.getText().toString();
        Data.restfulPassword = mEditPassword.getText().toString();
        showProgress(true);
        Notify.publish(NotifyMsg.MT_REQ_LOGIN, Data.restfulUsername, Data.restfulPassword);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Notify.loopStart(this);
        // Gives the REST client's thread time to start listening before the server list is asked for.
        Notify.alarmMe(0, 500);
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
        switch (msg.getMsgType()) {
            case 0:
                Notify.publish(NotifyMsg.MT_REQ_GET_SERVER_LIST);
                break;
            case NotifyMsg.MT_LOGIN_OK:
                // MainActivity asks only for the gateways after a fresh login; the device list
                // also brings the MQTT account.
                Notify.publish(NotifyMsg.MT_REQ_GET_DEVICES);
                // Leave the bus now: MainActivity.onCreate arms its keep-alive tick on the first
                // main-thread listener, which must not be this finishing screen.
                Notify.loopStop(this);
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case NotifyMsg.MT_LOGIN_FAILED:
                showProgress(false);
                Toast.makeText(this, "Login failed: " + msg.getError(), Toast.LENGTH_SHORT).show();
                break;
            case NotifyMsg.MT_UI_SERVER_LIST_UPDATE:
                showServerList();
                break;
        }
    }
}
