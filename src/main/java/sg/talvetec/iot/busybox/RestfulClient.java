/*
 * Runs a background worker that turns request messages from the Notify bus into asynchronous REST
 * calls, and reports each outcome back as another Notify message. MsgProcess dispatches on the
 * message type to a do* method. That method serializes any request body with Gson, builds a
 * Retrofit instance on Data.ApiServer, enqueues the call with the JWT from Data.mJwt in the
 * Grpc-Metadata-Authorization header, and returns at once. The callbacks copy response data into
 * the shared static state of Data (devices, gateways, alarms, applications, history, server list,
 * MQTT credentials), then publish an OK or FAILED type, usually with the text from
 * getResponseError. A type-0 timer tick keeps the module alive in Keeplive and triggers a relogin
 * when the JWT asks for one; run must be executing for any message to be handled, and MyStop ends
 * it by stopping the loop and polling the static m_this.
 */
package sg.talvetec.iot.busybox;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Being a Thread lets run host the blocking Notify loop on its own thread. Implementing
 * MsgProcessInterface is how that loop hands each message to MsgProcess. The nested interfaces at
 * the end are the Retrofit endpoint declarations the handlers use.
 */
public class RestfulClient extends Thread implements Notify.MsgProcessInterface {
    private static final String TAG = RestfulClient.class.getSimpleName();

    /**
     * Tracks the running instance: the constructor sets it, run clears it after the loop exits,
     * and MyStop polls it from another thread. It is volatile so that the cleared value is seen by
     * the polling thread without locking.
     */
    private static volatile RestfulClient m_this = null;

    /**
     * Construction alone starts nothing; start() must be called so that run enters the loop. If an
     * earlier instance is still tracked, it is simply replaced, so MyStop acts only on the most
     * recently constructed one.
     */
    public RestfulClient() {
        Log.e(TAG, "RestfulClient, m_this=" + m_this + " to set to " + this);
        m_this = this;
    }

    @Override
    public String getNotifyName() {
        return TAG;
    }

    @Override
    public void MsgProcess(NotifyMsg msg) {
        // Each case reads fixed positions of msg.strParam, so the publisher must supply at least
        // that many entries. Unknown types fall to default and are ignored.
        switch (msg.getMsgType()) {
            // Timer tick: report liveness, relogin if the JWT says it is time, then call
            // Notify.alarmMe with 0 and 10000. Since 0 is this case's own type, each tick asks for
            // the next one; without that call the ticks would stop after the first.
            case 0:     //定时器
                Keeplive.live(Keeplive.MOD_RESTFUL);
                if (Data.mJwt.needReloginNow()) {
                    Relogin();
                }
                Notify.alarmMe(0, 10000);
                break;
            // Published by doLogin's callback after the JWT is accepted; handling it here persists
            // configuration through Data.saveConfig(false) on this worker thread.
            case NotifyMsg.MT_LOGIN_OK:
                Data.saveConfig(false);
                break;
            // strParam[0] is the username and strParam[1] the password, passed straight into the
            // login body.
            case NotifyMsg.MT_REQ_LOGIN:
                doLogin(msg.strParam[0], msg.strParam[1]);
                break;
            case NotifyMsg.MT_REQ_GET_GATEWAYS:
                doGetGateways();
                break;
            case NotifyMsg.MT_REQ_GET_DEVICES:
                doGetDevices();
                break;
            case NotifyMsg.MT_REQ_ADD_DEVICES:
                doAddDevice(msg.strParam[0]);
                break;
            // Parameters are devEUI, nickname, field name and value, in that order, matching
            // doSetDetail's signature.
            case NotifyMsg.MT_REQ_SET_DETAIL:
                doSetDetail(msg.strParam[0],
                        msg.strParam[1],
                        msg.strParam[2],
                        msg.strParam[3]);
                break;
            case NotifyMsg.MT_REQ_DELETE_DEVICE:
                doDeleteDevice(msg.strParam[0]);
                break;

            // strParam[0] is the devEUI and strParam[1] the sub-meter serial number, which is sent
            // as the slaveSN query parameter.
            case NotifyMsg.MT_REQ_GET_ONE_DEVICE:
                doGetOneDevice(msg.strParam[0], msg.strParam[1]);
                break;
            // Stopping the loop makes loopStart in run return, which unregisters from Keeplive and
            // clears m_this. After this, no further requests are served by this instance.
            case NotifyMsg.MT_REQ_LOGOUT:
                Notify.loopStop(this);
                break;

            case NotifyMsg.MT_REQ_MODIFY_PASSWORD:
                doModifyPassword(msg.strParam[0], msg.strParam[1]);
                break;
            case NotifyMsg.MT_REQ_GET_ONE_GATEWAY:
                doGetOneGateway(msg.strParam[0]);
                break;
            // Goes through the ordinary set-detail request with an empty nickname, the field
            // "reading" and a fixed value string. Its result therefore arrives as MT_SET_DETAIL_OK
            // or MT_SET_DETAIL_FAILED rather than as a reboot-specific type.
            case NotifyMsg.MT_REQ_REBOOT_DEVICE:
                doSetDetail(msg.strParam[0], "", "reading", "2668809746");
                break;
            // doAddSlave reads five parameters, the fifth being the numeric address it parses.
            case NotifyMsg.MT_REQ_ADD_SLAVE:
                doAddSlave(msg);
                break;
            case NotifyMsg.MT_REQ_GET_APPLICATIONS:
            // Get applications, parameter 0 is organizationID
                getApplications(msg.strParam[0]);
                break;
            case NotifyMsg.MT_REQ_DELETE_SLAVE_METER:
                // strParam[0] is the sub-meter serial number that becomes the path segment of the
                // DELETE.
                doDeleteSlaveMeter(msg.strParam[0]);
                break;
            // doGetHistory reads four parameters: devEUI, optional serial number, unit and span.
            case NotifyMsg.MT_REQ_GET_HISTORY:
                doGetHistory(msg);
                break;
            case NotifyMsg.MT_REQ_GET_ALARM:
                // Offset first, limit second, both as decimal strings parsed inside doGetAlarms.
                doGetAlarms(msg.strParam[0], msg.strParam[1]);
                break;
            // Token requests are dropped without any reply message when Data.loginOK is false, so
            // a caller waiting for MT_ADD_TOKEN_OK or MT_ADD_TOKEN_FAILED receives neither.
            case NotifyMsg.MT_REQ_ADD_TOKEN:
                Log.i("token", "Restful recv add token request, login ok=" + Data.loginOK);
                if (Data.loginOK) {
                    doTokenAdd(msg.strParam[0]);
                }
                break;
            // Same gate as for adding: nothing is sent or published unless Data.loginOK is set.
            case NotifyMsg.MT_REQ_DELETE_TOKEN:
                Log.i("token", "Restful recv delete token request, login ok=" + Data.loginOK);
                if (Data.loginOK) {
                    doTokenDelete(msg.strParam[0]);
                }
                break;
            // doGetAlarms also publishes this type with a computed badge count, so it arrives both
            // from outside and from this client's own alarm handling.
            case NotifyMsg.MT_REQ_SET_BADGE:
                doBadgeSet(msg.strParam[0]);
                break;
            // Unlike the other requests, the server list is fetched from Data.MainApiServer and
            // without a JWT.
            case NotifyMsg.MT_REQ_GET_SERVER_LIST:
                doGetServerList();
                break;
            default:
                break;
        }
    }

    @Override
    public void run() {
        // Logs the process and thread IDs so the worker can be matched in system logs.
        Log.e(TAG, "process id=" + android.os.Process.myPid() + ", thread id=" + android.os.Process.myTid());
        // Registration comes before the loop so the timer ticks report on a registered module.
        // loopStart blocks until loopStop is called for this handler. Only then do the unregister
        // and the clearing of m_this run, and that clearing is the signal MyStop waits for.
        Keeplive.register(Keeplive.MOD_RESTFUL);
        Notify.loopStart(this);
        Log.i(">>> RestfulThread <<<", "onDestroy");
        Keeplive.unregister(Keeplive.MOD_RESTFUL);
        // Clearing m_this last marks the thread as finished; MyStop polls for exactly this null.
        m_this = null;
    }

    /**
     * Stops whichever instance m_this holds, not necessarily this one, then waits up to 100 polls
     * of 10 ms, about one second, for run to clear m_this. It returns immediately when nothing is
     * tracked, and it blocks the calling thread during the wait.
     */
    public void MyStop() {
        Log.e(TAG, "MyStop m_this=" + m_this);
        if (m_this == null)
            return;

        Notify.loopStop(m_this);
        for (int i=0; i<100; i++) {
            if (m_this != null)
                Sleep(10);
            else
                break;
        }
        // A worker that has not finished within the wait is only logged; the caller gets no
        // indication, and the thread may still end later.
        if (m_this != null) {
            Log.e(TAG, "!!! stop failed !!!");
         }
    }

    /**
     * sleep here resolves to the static Thread.sleep, so it pauses the calling thread (the one
     * running MyStop), not the worker. An interrupt ends the pause early and is only printed.
     */
    public void Sleep(long millis) {
        try {
            sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a response into a reason text for FAILED notifications. A null response gives a fixed
     * text, HTTP 200 gives an empty string, and any other code has its error body parsed as a
     * RestfulErrorBean whose error text is returned. With no error body, an unparsable one, or a
     * null bean, the result is the status code, e.g. a 404 with no usable body gives "response
     * code=404".
     */
    private String getResponseError(Response<?> response) {
        if (response == null)
            return "response is empty";
        // Callbacks that require a non-null body also reach this with code 200 when the body is
        // empty, and the FAILED message then carries an empty string.
        if (response.code() == 200)
            return "";
        if (response.errorBody() != null) {
            try {
                // OkHttp's ResponseBody.string() consumes the body, so the error text can be read
                // only once per response.
                String strError = response.errorBody().string();
                Gson gson = new Gson();
                RestfulErrorBean errBean;
                errBean = gson.fromJson(strError, RestfulErrorBean.class);
                if (errBean != null) {
                    Log.e(TAG, "response error=" + errBean.getError() + ", code=" + errBean.getCode());
                    return errBean.getError();
                }
            }
            catch (Exception e) {
                // Any exception, including a Gson parse failure, lands here despite the log
                // wording, and then falls through to the status-code text.
                Log.e(TAG, "getResponeError IOException");
            }
        }
        return "response code=" + response.code();
    }

    /**
     * Marks a login as in flight via Data.inLogin, which both callbacks reset, then posts the
     * credentials with no Authorization header. The body is serialized by hand with Gson into a
     * JSON RequestBody, so the Gson converter only parses the LoginResponseBean. Retrofit requires
     * the base URL to end in a slash, so Data.ApiServer must, and the relative path
     * "api/internal/login" is appended to it.
     */
    private void doLogin(String username, String password) {
        Data.inLogin = true;
        LoginRequestBean body = new LoginRequestBean(Data.ApiServer, username, password);
        Gson gson = new Gson();
        String json = gson.toJson(body);
        // A new Retrofit instance per request means a change to Data.ApiServer takes effect on the
        // next call, without restarting the thread.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())   //设置使用Gson解析(记得加入依赖)
                .build();
        PostLoginService postLoginService = retrofit.create(PostLoginService.class);

        Call<LoginResponseBean> call = postLoginService.postLoginRoute(
                RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));
        // enqueue returns immediately. On Android, Retrofit delivers onResponse and onFailure on
        // the main thread, so the Data writes and publishes in these callbacks happen there, not
        // on the worker.
        call.enqueue(new Callback<LoginResponseBean>() {    //Callback是异步任务
            @Override
            public void onResponse(Call<LoginResponseBean> call, Response<LoginResponseBean> response) {
                //200-success
                Data.inLogin = false;
                // Only HTTP 200 counts as success, and then the token is handed to
                // Data.mJwt.setJWT. A false result from setJWT is reported as a login failure with
                // a fixed reason.
                if (response.code() == 200) {
                    if (Data.mJwt.setJWT(response.body().getJwt())) {
                        Log.i("login", "login ok");
                        Notify.publish(NotifyMsg.MT_LOGIN_OK);
                    }
                    else
                        Notify.publish(NotifyMsg.MT_LOGIN_FAILED, "Invalid JWT from server");
                }
                else {
                    // Any other status is logged with the server's reason. The published text is
                    // always the same invalid-credentials message whatever the code, e.g. also for
                    // a 500.
                    String loginErr = getResponseError(response);
                    Log.e("login", "login error code="+response.code()+", err="+loginErr);
                    Notify.publish(NotifyMsg.MT_LOGIN_FAILED, "Invalid username or password");
                }
            }
            @Override
            public void onFailure(Call<LoginResponseBean> call, Throwable t) {
                // Transport failures, timeouts and responses the converter cannot parse end up
                // here; inLogin is cleared just as on the response path.
                Data.inLogin = false;
                Log.e("login", "login failed: " + t.getMessage());
                Notify.publish(NotifyMsg.MT_LOGIN_FAILED, "Please check your Internet access");
            }
        });
    }

    /**
     * Called from the timer tick. It reuses the credentials kept in Data.restfulUsername and
     * Data.restfulPassword and reports through the same MT_LOGIN_OK or MT_LOGIN_FAILED messages as
     * a user login.
     */
    private void Relogin() {
        Log.i(TAG, "Try relogin now...");
        doLogin(Data.restfulUsername, Data.restfulPassword);
    }

    /**
     * Registers a push token with the server by POSTing a TokenAddBean, authenticated with the
     * current JWT. Success needs HTTP 200 and a parsed body; a 200 with no body is reported as
     * MT_ADD_TOKEN_FAILED with the empty reason from getResponseError.
     */
    private void doTokenAdd(String token) {
        TokenAddBean body = new TokenAddBean(token);
        Gson gson = new Gson();
        String json = gson.toJson(body);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())   //设置使用Gson解析(记得加入依赖)
                .build();
        TokenAddService service = retrofit.create(TokenAddService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Call<EmptyResponseBean> call = service.tokenAdd(Data.mJwt.getJWT(), requestBody);
        Log.i("token", "add token begin...");
        call.enqueue(new Callback<EmptyResponseBean>() {    //Callback是异步任务
            @Override
            public void onResponse(Call<EmptyResponseBean> call, Response<EmptyResponseBean> response) {
                //200-success
                if (null != response && response.code() == 200 && response.body() != null) {
                    Log.i("token", "add token ok!");
                    Notify.publish(NotifyMsg.MT_ADD_TOKEN_OK);
                }
                else {
                    Log.e("token", "add token failed");
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_ADD_TOKEN_FAILED, getResponseError(response)));
                }
            }
            @Override
            public void onFailure(Call<EmptyResponseBean> call, Throwable t) {
                Log.e("token", "add token failed: " + t.getMessage());
                // On transport failure the reason is the Throwable's toString, which includes its
                // class name and message.
                Notify.publish(new NotifyMsg(NotifyMsg.MT_ADD_TOKEN_FAILED, t.toString()));
            }
        });
    }

    /**
     * Removes a push token by sending it as a path segment of a DELETE. Here HTTP 200 alone counts
     * as success, body or not.
     */
    private void doTokenDelete(String token) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        DeleteTokenService delServer = retrofit.create(DeleteTokenService.class);
        Call<EmptyResponseBean> call = delServer.deleteToken(token, Data.mJwt.getJWT());
        call.enqueue(new Callback<EmptyResponseBean>() {
            @Override
            public void onResponse(Call<EmptyResponseBean> call, retrofit2.Response<EmptyResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if (null != response && response.code() == 200) {
                    Log.i("token", "delete token ok!");
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_TOKEN_OK));
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_TOKEN_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<EmptyResponseBean> call, Throwable t) {
                Log.e("token", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_TOKEN_FAILED, t.toString()));
            }
        });
    }

    /**
     * Sends the unread count to the server for the push token stored under key "token" in the
     * local key-value table. With no stored token it logs and returns without publishing any
     * result.
     */
    private void doBadgeSet(String strBadge) {
        String token = Data.dbGlobalHelper.keyValueGet("token");
        if (token==null || token.length()==0) {
            Log.e(TAG, "doBadgeSet token is null, badge="+strBadge);
            return;
        }
        // Badge parsing never fails: non-numeric input becomes 0 and negatives are clamped, e.g.
        // "abc" → 0, "-3" → 0, "7" → 7.
        int badge = 0;
        try {
            badge  = Integer.valueOf(strBadge);
        }
        catch (Exception e) {
            badge = 0;
        }
        if (badge < 0)
            badge = 0;
        Log.i(TAG, "doBadgeSet badge=" + badge + ", token=" + token);

        // The body carries the stored token, the action "set" and the clamped count.
        BadgeSetBean body = new BadgeSetBean(token, "set", badge);

        Gson gson = new Gson();
        String json = gson.toJson(body);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        BadgeSetService service = retrofit.create(BadgeSetService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Call<EmptyResponseBean> call = service.badgeSet(Data.mJwt.getJWT(), requestBody);
        call.enqueue(new Callback<EmptyResponseBean>() {
            @Override
            public void onResponse(Call<EmptyResponseBean> call, Response<EmptyResponseBean> response) {
                //200-success
                if (null != response && response.code() == 200 && response.body() != null) {
                    Notify.publish(NotifyMsg.MT_SET_BADGE_OK);
                } else {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_SET_BADGE_FAILED, getResponseError(response)));
                }
            }

            @Override
            public void onFailure(Call<EmptyResponseBean> call, Throwable t) {
                Log.e("doBadgeSet", "set badge failed: " + t.getMessage());
                Notify.publish(new NotifyMsg(NotifyMsg.MT_SET_BADGE_FAILED, t.toString()));
            }
        });
    }


    //---------------- Add Device ----------------
    private void doAddDevice(String devEUI) {
        // Registers a device by its devEUI, and the server answers with the full device record.
        // That record is cached through updateDeviceOnResponse before any notification goes out,
        // so listeners of MT_ADD_DEVICE_OK can already read it from Data.
        AddDeviceRequestBean body = new AddDeviceRequestBean(devEUI);
        Gson gson = new Gson();
        String json = gson.toJson(body);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())   //设置使用Gson解析(记得加入依赖)
                .build();
        AddDeviceService service = retrofit.create(AddDeviceService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Call<DeviceResponseBean> call = service.addDevice(Data.mJwt.getJWT(),requestBody);
        call.enqueue(new Callback<DeviceResponseBean>() {    //Callback是异步任务
            @Override
            public void onResponse(Call<DeviceResponseBean> call, Response<DeviceResponseBean> response) {
                //200-success
                if (null != response && response.code() == 200 && response.body()!=null ) {
                    Data.Device device = updateDeviceOnResponse(response.body());
                    // For a bridge type a full device-list refresh is requested as well, and that
                    // MT_REQ_GET_DEVICES message is handled by this client's own switch. The OK
                    // message carries the devEUI that the server returned.
                    if (device.devType == Data.Device.DEV_TYPE_485_BRIDGE) {
                        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_GET_DEVICES));
                    }
                    Notify.publish(NotifyMsg.MT_ADD_DEVICE_OK, device.devEUI);
                }
                else {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_ADD_DEVICE_FAILED, getResponseError(response)));
                }
            }
            @Override
            public void onFailure(Call<DeviceResponseBean> call, Throwable t) {
                Log.e("doAddDevice", "add device failed: " + t.getMessage());
                Notify.publish(new NotifyMsg(NotifyMsg.MT_ADD_DEVICE_FAILED, t.toString()));
            }
        });
    }

    //---------------- Get 1 Device ----------------
    private void doGetOneDevice(String devEUI, String slaveSn) {
        // Fetches one device by devEUI, with slaveSn as the slaveSN query parameter; Retrofit
        // leaves out a query parameter whose value is null. The returned record replaces the
        // cached entry through updateDeviceOnResponse before the payload-free MT_GET_ONE_DEVICE_OK
        // is published.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        GetDeviceOneService devServer = retrofit.create(GetDeviceOneService.class);
        Call<DeviceResponseBean> call = devServer.getSlaveDevice(devEUI, Data.mJwt.getJWT(), slaveSn);

        call.enqueue(new Callback<DeviceResponseBean>() {
            @Override
            public void onResponse(Call<DeviceResponseBean> call, retrofit2.Response<DeviceResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if (null != response && response.code() == 200 && response.body()!=null ) {
                    updateDeviceOnResponse(response.body());
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ONE_DEVICE_OK));
                }
                else {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ONE_DEVICE_FAILED, getResponseError(response)));
                }
            }
            @Override
            public void onFailure(Call<DeviceResponseBean> call, Throwable t) {
                Log.e("doGetOneDevice", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ONE_DEVICE_FAILED, t.toString()));
            }
        });
    }

    //---------------- Delete Device ----------------
    private void doDeleteDevice(String devEUI) {
        // Deletes by devEUI, and HTTP 200 alone is success. Nothing in Data is changed here, so
        // the cached device list is only updated when a refresh such as MT_REQ_GET_DEVICES is
        // requested separately.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        DeleteDeviceService delServer = retrofit.create(DeleteDeviceService.class);
        Call<EmptyResponseBean> call = delServer.deleteDevice(devEUI, Data.mJwt.getJWT());
        call.enqueue(new Callback<EmptyResponseBean>() {
            @Override
            public void onResponse(Call<EmptyResponseBean> call, retrofit2.Response<EmptyResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if (null != response && response.code()==200) {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_DEVICE_OK));
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_DEVICE_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<EmptyResponseBean> call, Throwable t) {
                Log.e("doDeleteDevice", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_DEVICE_FAILED, t.toString()));
            }
        });
    }

    //---------------- Add Slave ----------------
    private void doAddSlave(NotifyMsg msg) {
        // The address in strParam[4] must be a decimal integer. Anything else is logged and the
        // request abandoned with no FAILED message, so whoever asked gets no reply, e.g. "12" → 12
        // but "0x0C" → abandoned.
        int modbusAddress = 0;
        try {
            modbusAddress = Integer.parseInt(msg.strParam[4]);
        }
        catch (Exception e) {
            Log.e(TAG, "doAddSlave bad modbusAddress="+msg.strParam[4]);
            // Bad modbus address, give up
            return;
        }
        // strParam[0] to strParam[3] go to the bean's constructor in order, followed by the parsed
        // address.
        AddSlaveRequestBean body = new AddSlaveRequestBean(
                msg.strParam[0],
                msg.strParam[1],
                msg.strParam[2],
                msg.strParam[3],
                modbusAddress);
        Gson gson = new Gson();
        String json = gson.toJson(body);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())   //设置使用Gson解析(记得加入依赖)
                .build();
        AddSlaveService service = retrofit.create(AddSlaveService.class);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Call<EmptyResponseBean> call = service.post(Data.mJwt.getJWT(),requestBody);
        call.enqueue(new Callback<EmptyResponseBean>() {    //Callback是异步任务
            @Override
            public void onResponse(Call<EmptyResponseBean> call, Response<EmptyResponseBean> response) {
                //200-success
                if (null != response && response.code()==200 && response.body()!=null) {
                    // After success the device list is re-fetched so the new sub-meter shows up in
                    // Data. A 200 with an empty body counts as failure here.
                    Notify.publish(NotifyMsg.MT_ADD_SLAVE_OK);
                    Notify.publish(NotifyMsg.MT_REQ_GET_DEVICES);
                }
                else {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_ADD_SLAVE_FAILED, getResponseError(response)));
                }
            }
            @Override
            public void onFailure(Call<EmptyResponseBean> call, Throwable t) {
                Log.e("doAddSlave", "add slave failed: " + t.getMessage());
                Notify.publish(new NotifyMsg(NotifyMsg.MT_ADD_SLAVE_FAILED, t.toString()));
            }
        });
    }

    //---------------- Delete Slave Meter ----------------
    private void doDeleteSlaveMeter(String sn) {
        // Removes a sub-meter by serial number. On HTTP 200 it publishes success and then asks for
        // a device-list refresh, so the cached list is rebuilt from the server.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        DeleteSlaveMeterService delServer = retrofit.create(DeleteSlaveMeterService.class);
        Call<EmptyResponseBean> call = delServer.delete(sn, Data.mJwt.getJWT());
        call.enqueue(new Callback<EmptyResponseBean>() {
            @Override
            public void onResponse(Call<EmptyResponseBean> call, retrofit2.Response<EmptyResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if (null != response && response.code()==200) {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_SLAVE_METER_OK));
                    Notify.publish(NotifyMsg.MT_REQ_GET_DEVICES);
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_SLAVE_METER_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<EmptyResponseBean> call, Throwable t) {
                Log.e("doDeleteSlaveMeter", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_DELETE_SLAVE_METER_FAILED, t.toString()));
            }
        });
    }

    //---------------- Modify Password ----------------
    private void doModifyPassword(String orgPassword, String newPassword) {
        // Sends the current and new password in one JSON body, authenticated with the JWT. Only
        // HTTP 200 counts as success, and Data.mJwt is not touched either way.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        ModifyPasswordRequestBean body = new ModifyPasswordRequestBean(orgPassword, newPassword);
        Gson gson = new Gson();
        String json = gson.toJson(body);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Log.e(TAG, "modify password request");
        ModifyPasswordService service = retrofit.create(ModifyPasswordService.class);
        Call<EmptyResponseBean> call = service.modifyPassword(Data.mJwt.getJWT(), requestBody);
        call.enqueue(new Callback<EmptyResponseBean>() {
            @Override
            public void onResponse(Call<EmptyResponseBean> call, retrofit2.Response<EmptyResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if ( null != response && response.code()==200) {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_MODIFY_PASSWORD_OK));
                }
                else {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_MODIFY_PASSWORD_FAILED, getResponseError(response)));
                }
            }
            @Override
            public void onFailure(Call<EmptyResponseBean> call, Throwable t) {
                Log.e("doModifyPassword", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_MODIFY_PASSWORD_FAILED, t.toString()));
            }
        });
    }

    /**
     * Copies every field of a single-device response into a fresh Data.Device, stores it with
     * Data.setDevice and returns it so doAddDevice can read its type and devEUI. It mirrors the
     * per-item copy in doGetDevices, which works on a separate bean class and uses CopyExReading2
     * instead of CopyExReading3, so a new device field has to be added in both places.
     */
    private Data.Device updateDeviceOnResponse(DeviceResponseBean bean) {
        Data.Device device = new Data.Device();
        device.devEUI = bean.getDevEUI();
        device.sn = bean.getSn();
        device.devType = bean.getDevType();
        device.organizationID = bean.getOrganizationID();
        device.organization = bean.getOrganization();
        device.applicationID = bean.getApplicationID();
        device.appType = bean.getAppType();
        device.application = bean.getApplication();
        device.nickname= bean.getNickname();
        device.address = bean.getAddress();
        device.lastActive = bean.getLastActive();
        device.uptime = bean.getUptime();
        device.reading = bean.getReading();
        device.prepayment = bean.getPrepayment();
        device.alarm = bean.getAlarm();
        device.battery = bean.getBattery();
        device.batteryVol = bean.getBatteryVol();
        device.version = bean.getVersion();
        device.rssi = bean.getRssi();
        device.snr = bean.getSnr();
        device.valve = bean.getValve();
        device.admin = bean.isAdmin();
        device.pulseunit = bean.getPulseunit();
        device.exReading = device.CopyExReading3(bean.getItems());
        // A report interval of zero or less shows as "N/A", and positive values become their
        // decimal string, e.g. 0 → "N/A", 900 → "900".
        if (bean.getReportInt() <= 0)
            device.reportInt = "N/A";
        else
            device.reportInt = "" + bean.getReportInt();
        device.ctRatio = bean.getCtRatio();
        device.vtRatio = bean.getVtRatio();
        device.timezone = bean.getTimezone();

        Data.setDevice(device);
        Log.i("===>>", "updateDeviceOnResponse==>> devEUI=" + device.devEUI + ", type=" + device.devType+", sn="+device.sn);
        return device;
    }

    //------------ SetDetail ---------------
    private void doSetDetail(String devEUI, String nickName, String field, String value) {
        // Updates one field of a device with a PUT that carries devEUI both in the path and in the
        // body. The server replies with the updated record, which replaces the cached one before
        // MT_SET_DETAIL_OK is published.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        SetDetailService service = retrofit.create(SetDetailService.class);
        SetDetailRequestBean body = new SetDetailRequestBean(devEUI, nickName, field, value);
        Gson gson = new Gson();
        String json = gson.toJson(body);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Call<DeviceResponseBean> call = service.setDetail(devEUI, Data.mJwt.getJWT(), requestBody);
        call.enqueue(new Callback<DeviceResponseBean>() {
            @Override
            public void onResponse(Call<DeviceResponseBean> call, retrofit2.Response<DeviceResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if (null != response && response.code()==200 && response.body()!=null) {
                    updateDeviceOnResponse(response.body());
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_SET_DETAIL_OK));
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_SET_DETAIL_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<DeviceResponseBean> call, Throwable t) {
                Log.e("doSetDetail", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_SET_DETAIL_FAILED, t.toString()));
            }
        });
    }

    /**
     * Fetches the user's whole device list in one GET, rebuilds it as Data.Device objects, and
     * replaces the cached list with Data.setDevices. A null result still stores an empty list, so
     * devices removed on the server disappear locally. The same response carries the MQTT
     * credentials that decide whether the MQTT client is restarted.
     */
    public void doGetDevices() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        GetDeviceService devServer = retrofit.create(GetDeviceService.class);
        Call<devicesResponseBean> call = devServer.getDevices(Data.mJwt.getJWT());
        call.enqueue(new Callback<devicesResponseBean>() {
            @Override
            public void onResponse(Call<devicesResponseBean> call, retrofit2.Response<devicesResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if (null != response && response.code()==200 && response.body()!=null) {
                    // The list is complete before Data.setDevices receives it; entries are never
                    // added to Data one by one.
                    List<Data.Device> list = new ArrayList<Data.Device>();
                    Log.i("doGetDevices", "MQTT username="+response.body().getMqttUser());
                    if (response.body().getResult()==null) {
                        Log.i("doGetDevices", "No devices now.");
                    }
                    else {
                        Log.i("doGetDevices", "Device TotalCount=" + response.body().getResult().size());
                        for (devicesResponseBean.ResultBean bean : response.body().getResult()) {
                            Log.i(TAG, "-------------------------------");
                            Log.i(TAG, "  devEUI =" + bean.getDevEUI());
                            Log.i(TAG, "  sn =" + bean.getSn());
                            Log.i(TAG, "  devType =" + bean.getDevType());
                            Log.i(TAG, "  Organization =" + bean.getOrganization());
                            Log.i(TAG, "  Application =" + bean.getApplication());

                            Data.Device device = new Data.Device();
                            device.devEUI = bean.getDevEUI();
                            device.sn = bean.getSn();
                            device.devType = bean.getDevType();
                            device.organizationID = bean.getOrganizationID();
                            device.organization = bean.getOrganization();
                            device.applicationID = bean.getApplicationID();
                            device.application = bean.getApplication();
                            device.appType = bean.getAppType();
                            device.nickname = bean.getNickname();
                            device.address = bean.getAddress();
                            device.lastActive = bean.getLastActive();
                            device.uptime = bean.getUptime();
                            device.reading = bean.getReading();
                            device.prepayment = bean.getPrepayment();
                            device.alarm = bean.getAlarm();
                            device.battery = bean.getBattery();
                            device.batteryVol = bean.getBatteryVol();
                            device.version = bean.getVersion();
                            device.rssi = bean.getRssi();
                            device.snr = bean.getSnr();
                            device.valve = bean.getValve();
                            device.admin = bean.isAdmin();
                            device.pulseunit = bean.getPulseunit();
                            // Same mapping as updateDeviceOnResponse, except that list items go
                            // through CopyExReading2.
                            device.exReading = device.CopyExReading2(bean.getItems());
                            if (bean.getReportInt() <= 0)
                                device.reportInt = "N/A";
                            else
                                device.reportInt = "" + bean.getReportInt();
                            device.ctRatio = bean.getCtRatio();
                            device.vtRatio = bean.getVtRatio();
                            device.timezone = bean.getTimezone();
                            list.add(device);
                        }
                        Log.i(TAG, "-------------------------------");
                    }
                    Data.setDevices(list);

                    // If either MQTT credential differs from the stored one, both stored values
                    // are replaced and the MQTT client is rebuilt. The old client is stopped
                    // before the new one is created and started, so Data.mqttClient holds one
                    // client at a time. Matching credentials leave the running client alone.
                    if (!Data.mqttUsername.equals(response.body().getMqttUser())
                    || !Data.mqttPassword.equals(response.body().getMqttPassword())) {
                        Data.mqttUsername = response.body().getMqttUser();
                        Data.mqttPassword = response.body().getMqttPassword();
                        if (Data.mqttClient != null) {
                            Data.mqttClient.MyStop();
                            Data.mqttClient = null;
                        }
                        Data.mqttClient = new MqttClient();
                        Data.mqttClient.start();
                    }

                    // Published only after the device list and any MQTT restart are done, so
                    // listeners see both updates.
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_DEVICES_OK));
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_DEVICES_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<devicesResponseBean> call, Throwable t) {
                Log.e("doGetDevices", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_DEVICES_FAILED, t.toString()));
            }
        });
    }

    /**
     * Reads gateways with limit 1000 and offset 0 as a single page, so only the first 1000 entries
     * the server returns are cached. A totalCount of zero or a null result still stores an empty
     * list.
     */
    public void doGetGateways() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        GetGatewaysService gwServer = retrofit.create(GetGatewaysService.class);
        Call<gatewaysResponseBean> call = gwServer.getGateways(Data.mJwt.getJWT(), 1000, 0);
        call.enqueue(new Callback<gatewaysResponseBean>() {
            @Override
            public void onResponse(Call<gatewaysResponseBean> call, retrofit2.Response<gatewaysResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if (null != response && response.code()==200 && response.body()!=null) {
                    List<Data.Gateway> list = new ArrayList<Data.Gateway>();
                    Log.i("doGetGateways", "TotalCount=" + response.body().getTotalCount());
                    if (response.body().getTotalCount()>0 && response.body().getResult()!=null) {
                        for (gatewaysResponseBean.ResultBean bean : response.body().getResult()) {
                            Log.i("gw", "-------------------------------");
                            Log.i("gw", "  MAC =" + bean.getMac());
                            Log.i("gw", "  Name =" + bean.getName());
                            Log.i("gw", "  OrganizationID =" + bean.getOrganizationID());
                            Log.i("gw", "  CreateAt =" + bean.getCreatedAt());
                            Data.Gateway gw = new Data.Gateway();
                            gw.mac = bean.getMac();
                            gw.name = bean.getName();
                            gw.desc = bean.getDescription();
                            gw.orgID = bean.getOrganizationID();
                            gw.createAt = bean.getCreatedAt();
                            gw.lastUpdate = bean.getUpdatedAt();
                            list.add(gw);
                        }
                        Log.i("gw", "-------------------------------");
                    }
                    // The new list is stored before MT_GET_GATEWAYS_OK is published, so listeners
                    // read the refreshed gateways.
                    Data.setGateways(list);
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_GATEWAYS_OK));
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_GATEWAYS_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<gatewaysResponseBean> call, Throwable t) {
                Log.e("doGetGateways", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_GATEWAYS_FAILED, t.toString()));
            }
        });
    }

    /**
     * Fetches a page of push alarm messages, adds each one to Data, and derives the app badge from
     * the server's total count.
     */
    public void doGetAlarms(String strOffset, String strLimit) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())  //设置使用Gson解析数据
                .build();
        GetAlarmsService server = retrofit.create(GetAlarmsService.class);

        // Both values are parsed in one try block. If the offset parses and the limit does not,
        // the parsed offset stays with the default limit; if the offset fails, the limit is never
        // parsed, e.g. ("20","x") gives 20 and EntriesOneTime, while ("x","50") gives -1 and
        // EntriesOneTime.
        int offset = -1;
        int limit = MyDatabaseHelper.EntriesOneTime;
        try {
            offset = Integer.parseInt(strOffset);
            limit = Integer.parseInt(strLimit);
        }catch (NumberFormatException e) {
            Log.e(TAG, "doGetAlarms("+strOffset+", "+strLimit+") parseInt exception");
        }

        Call<alarmsResponseBean> call = server.get(Data.mJwt.getJWT(),
                offset,
                limit);
        call.enqueue(new Callback<alarmsResponseBean>() {
            @Override
            public void onResponse(Call<alarmsResponseBean> call, retrofit2.Response<alarmsResponseBean> response) {
                //如果Post接口返回的数据与JSONObject对象有差别那么就会onFailure
                if ( null != response && response.code()==200 && response.body()!=null) {
                    alarmsResponseBean.ResultBean lastAlarm = null;
                    // The total count is kept as Data.MaxServerAlarmID and serves as the highest
                    // ID in the badge arithmetic below.
                    Data.MaxServerAlarmID = response.body().getTotalCount();
                    Log.i("doGetAlarms", "MaxID="+Data.MaxServerAlarmID);
                    if (response.body().getResult() != null) {
                        for (alarmsResponseBean.ResultBean bean : response.body().getResult()) {
                            // Each alarm is copied into a new bean before Data.alarmAdd, so Data
                            // holds its own objects rather than the ones Gson built for this
                            // response.
                            alarmsResponseBean.ResultBean alarm = new alarmsResponseBean.ResultBean();
                            alarm.copy(bean);
                            Data.alarmAdd(alarm, true);
                            lastAlarm = alarm;
                        }
                    }

                    // The badge is the total count minus the ID of the last alarm in the page,
                    // e.g. a total of 120 and a last ID of 115 gives 5; a negative result is
                    // logged and clamped to 0. It is sent as MT_REQ_SET_BADGE, which doBadgeSet
                    // parses back into an int. An empty page sends no badge but still reports
                    // MT_GET_ALARM_OK.
                    if (lastAlarm != null) {
                        int badge = Data.MaxServerAlarmID-lastAlarm.getId();
                        if (badge<0) {
                            Log.e(TAG, "MaxServerAlarmID="+Data.MaxServerAlarmID+", but last alarm ID="+lastAlarm.getId());
                            badge=0;
                        }
                        Log.i("doGetAlarms", "MaxID="+Data.MaxServerAlarmID+", last ID="+lastAlarm.getId()+", badge="+badge);
                        Notify.publish(new NotifyMsg(NotifyMsg.MT_REQ_SET_BADGE, String.format("%d", badge)));
                    }
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ALARM_OK));
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ALARM_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<alarmsResponseBean> call, Throwable t) {
                Log.e("doGetAlarms", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ALARM_FAILED, t.toString()));
            }
        });
    }

    // Get applications, parameter 0 is organizationID
    private void getApplications(String organizationIdStr) {
        // Lists the applications of one organization, whose ID arrives as a decimal string. A
        // non-numeric ID publishes MT_GET_APPLICATIONS_FAILED without a reason text, and no
        // request is sent.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GetApplicationsService server = retrofit.create(GetApplicationsService.class);

        Log.e(TAG, "getApplications " + organizationIdStr);
        Integer organizationId = 0;
        try {
            organizationId = Integer.parseInt(organizationIdStr);
        }catch (Exception e) {
            Log.e(TAG, "getApplications parseInt failed");
            Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_APPLICATIONS_FAILED));
            return;
        }
        // Limit 10000 with offset 0 fetches a single page. The result list goes to
        // Data.setApplicationList exactly as returned, including null.
        Call<ApplicationsResponseBean> call = server.get(Data.mJwt.getJWT(), 10000, 0, organizationId);
        call.enqueue(new Callback<ApplicationsResponseBean>() {
            @Override
            public void onResponse(Call<ApplicationsResponseBean> call, retrofit2.Response<ApplicationsResponseBean> response) {
                if (null != response && response.code()==200 && response.body()!=null) {
                    Data.setApplicationList(response.body().getResult());
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_APPLICATIONS_OK));
                }
                else
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_APPLICATIONS_FAILED, getResponseError(response)));
            }
            @Override
            public void onFailure(Call<ApplicationsResponseBean> call, Throwable t) {
                Log.e("getApplications", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_APPLICATIONS_FAILED, t.toString()));
            }
        });
    }

    /**
     * Only the MAC and the first-seen and last-seen times of the response are used.
     * Data.updateGateway's boolean is passed back, but doGetOneGateway ignores it.
     */
    private boolean updateGatewayOnResponse(oneGatewayResponseBean bean) {
        return Data.updateGateway(bean.getMac(), bean.getFirstSeenAt(), bean.getLastSeenAt());
    }
    /**
     * Refreshes one cached gateway by MAC. MT_GET_ONE_GATEWAY_OK is published even when
     * updateGatewayOnResponse returns false.
     */
    private void doGetOneGateway(String mac) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Data.ApiServer)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        GetGatewayOneService server = retrofit.create(GetGatewayOneService.class);
        Log.i(TAG, "Get gateway for " + mac);
        Call<oneGatewayResponseBean> call = server.getGateway(mac, Data.mJwt.getJWT());
        call.enqueue(new Callback<oneGatewayResponseBean>() {
            @Override
            public void onResponse(Call<oneGatewayResponseBean> call, retrofit2.Response<oneGatewayResponseBean> response) {
                if (null != response && response.code()==200 && response.body()!=null) {
                    updateGatewayOnResponse(response.body());
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ONE_GATEWAY_OK));
                }
                else {
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ONE_GATEWAY_FAILED, getResponseError(response)));
                }
            }
            @Override
            public void onFailure(Call<oneGatewayResponseBean> call, Throwable t) {
                Log.e("doGetOnGateway", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_ONE_GATEWAY_FAILED, t.toString()));
            }
        });
    }


    /**
     * Fetches the list of selectable API servers from Data.MainApiServer with no JWT, so no login
     * is needed first. On success it stores the list, sets Data.getServerListOk, persists the
     * servers and publishes MT_UI_SERVER_LIST_UPDATE. Failures are only logged and no FAILED type
     * is published, so the flag keeps its previous value.
     */
    private void doGetServerList() {
        Retrofit retrofit = new Retrofit.Builder()
                                .baseUrl(Data.MainApiServer)
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();
        GetServerListService server = retrofit.create(GetServerListService.class);
        Log.i(TAG, "Get server list now");
        Call<serverListResponseBean> call = server.get();
        call.enqueue(new Callback<serverListResponseBean>() {
            @Override
            public void onResponse(Call<serverListResponseBean> call, retrofit2.Response<serverListResponseBean> response) {
                if (null != response && response.code()==200 && response.body()!=null) {
                    Data.setServerList(response.body().getServers());
                    Data.getServerListOk = true;
                    Data.saveConfigServers();
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_UI_SERVER_LIST_UPDATE));
                }
                else
                    Log.e(TAG, "Get server list failed");
            }
            @Override
            public void onFailure(Call<serverListResponseBean> call, Throwable t) {
                Log.e("doGetServerList", "onFailure");
            }
        });
    }

    // Get application history, app data
    private void doGetHistory(NotifyMsg msg) {
        // Parameters are strParam[0] devEUI, [1] optional serial number, [2] unit and [3] span.
        // The span goes through Integer.valueOf outside any try, so a non-numeric span throws out
        // of MsgProcess before any request is made.
        Retrofit retrofit = new Retrofit.Builder()
                               .baseUrl(Data.ApiServer)
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();
        GetHistoryService server = retrofit.create(GetHistoryService.class);
        // TextUtils.isEmpty treats null as empty, so a missing serial number is sent as an empty
        // sn query parameter rather than being dropped.
        String sn = TextUtils.isEmpty(msg.strParam[1]) ? "" : msg.strParam[1];
        Call<historyResponseBean> call = server.get(Data.mJwt.getJWT(), msg.strParam[0], sn, msg.strParam[2], Integer.valueOf(msg.strParam[3]));
        call.enqueue(new Callback<historyResponseBean>() {
            @Override
            public void onResponse(Call<historyResponseBean> call, retrofit2.Response<historyResponseBean> response) {
                if (null != response && response.code()==200 && response.body()!=null) {
                    historyResponseBean data = response.body();
                    // The response's time zone and items are handed to Data.setHistory together
                    // before MT_GET_HISTORY_OK is published.
                    Data.setHistory(data.getTimeZone(), data.getItems());
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_HISTORY_OK));
                }
                else {
                    Log.e(TAG, "Get history failed");
                    Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_HISTORY_FAILED, getResponseError(response)));
                }
            }
            @Override
            public void onFailure(Call<historyResponseBean> call, Throwable t) {
                Log.e("doGetHistory", "onFailure");
                Notify.publish(new NotifyMsg(NotifyMsg.MT_GET_HISTORY_FAILED, t.toString()));
            }
        });
    }

//================ Interfaces ===============
    public interface PostLoginService {
        /**
         * Paths are relative to the base URL given to the Retrofit builder. Login is the only POST
         * here without the Grpc-Metadata-Authorization header, since it is the call that obtains
         * the JWT.
         */
        @Headers({"Content-Type: application/json","Accept: application/json"})
        @POST("api/internal/login")
        Call<LoginResponseBean> postLoginRoute(@Body RequestBody body);
    }

    public interface TokenAddService {
        /**
         * The JWT travels in the Grpc-Metadata-Authorization header, as in every authenticated
         * endpoint below, passed exactly as Data.mJwt.getJWT() returns it.
         */
        @Headers({"Content-Type: application/json","Accept: application/json"})
        @POST("api/app/push/token")
        Call<EmptyResponseBean> tokenAdd(
                @Header("Grpc-Metadata-Authorization") String Authorization,
                @Body RequestBody body);
    }

    public interface DeleteTokenService {
        @DELETE("api/app/push/token/{token}")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<EmptyResponseBean> deleteToken(@Path("token") String token,
                                    @Header("Grpc-Metadata-Authorization") String Authorization);
    }

    public interface BadgeSetService {
        /**
         * Same authenticated POST shape as TokenAddService; used by doBadgeSet.
         */
        @Headers({"Content-Type: application/json","Accept: application/json"})
        @POST("api/app/push/badge")
        Call<EmptyResponseBean> badgeSet(
                @Header("Grpc-Metadata-Authorization") String Authorization,
                @Body RequestBody body);
    }
//----------- Add Device --------
    public interface AddDeviceService {
        /**
         * A POST to the device list creates a device, and the response is the created device
         * record.
         */
        @Headers({"Content-Type: application/json","Accept: application/json"})
        @POST("api/app/devlist")
        Call<DeviceResponseBean> addDevice(
                @Header("Grpc-Metadata-Authorization") String Authorization,
                @Body RequestBody body);
    }

    public interface GetDeviceOneService {
        /**
         * Shares its path with DeleteDeviceService and SetDetailService, and only the HTTP method
         * decides between read, delete and update. The slaveSN query narrows the read to one
         * sub-meter.
         */
        @GET("api/app/devlist/{eui}")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<DeviceResponseBean> getSlaveDevice(@Path("eui") String eui,
                                                @Header("Grpc-Metadata-Authorization") String Authorization,
                                                @Query("slaveSN") String slaveSN);
    }

    public interface DeleteDeviceService {
        /**
         * Answers with an empty bean; doDeleteDevice checks only the status code.
         */
        @DELETE("api/app/devlist/{eui}")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<EmptyResponseBean> deleteDevice(@Path("eui") String eui,
                                             @Header("Grpc-Metadata-Authorization") String Authorization);
    }

    public interface GetDeviceService {
        /**
         * Returns the whole list plus the MQTT credentials that doGetDevices reads.
         */
        @GET("api/app/devlist")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<devicesResponseBean> getDevices(@Header("Grpc-Metadata-Authorization") String Authorization);
    }

    public interface DeleteSlaveMeterService {
        /**
         * Sub-meters are addressed by serial number under their own path, separate from the device
         * list.
         */
        @DELETE("api/subMeter/{sn}")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<EmptyResponseBean> delete(@Path("sn") String sn,
                                             @Header("Grpc-Metadata-Authorization") String Authorization);
    }

    public interface GetGatewaysService {
        /**
         * Retrofit omits a query parameter whose Integer value is null; doGetGateways always
         * passes 1000 and 0.
         */
        @GET("api/gateways")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<gatewaysResponseBean> getGateways(@Header("Grpc-Metadata-Authorization") String Authorization,
                                               @Query("limit") Integer limit,
                                               @Query("offset") Integer offset);
    }

    public interface GetAlarmsService {
        /**
         * Offset comes before limit here, the reverse of GetGatewaysService, so arguments must
         * follow this order.
         */
        @GET("api/app/push/messages")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<alarmsResponseBean> get(@Header("Grpc-Metadata-Authorization") String Authorization,
                                               @Query("offset") Integer offset,
                                               @Query("limit") Integer limit);
    }

//--------- Set Detail -----------
    public interface SetDetailService {
        /**
         * The only PUT; its body is the serialized SetDetailRequestBean, and the reply is the
         * updated device.
         */
        @Headers({"Content-Type: application/json","Accept: application/json"})
        @PUT("api/app/devlist/{eui}")
        Call<DeviceResponseBean> setDetail(@Path("eui") String eui,
                                           @Header("Grpc-Metadata-Authorization") String Authorization,
                                           @Body RequestBody body);
    }

//--------- Modify Password -----------
    public interface ModifyPasswordService {
        /**
         * Password change is an authenticated POST whose reply body is not inspected.
         */
        @Headers({"Content-Type: application/json","Accept: application/json"})
        @POST("api/app/password")
        Call<EmptyResponseBean> modifyPassword(
                @Header("Grpc-Metadata-Authorization") String Authorization,
                @Body RequestBody body);
    }
//--------- Slaver Meter -----------

    public interface AddSlaveService {
        /**
         * Creates a sub-meter; the response body must be present for doAddSlave to report success.
         */
        @Headers({"Content-Type: application/json","Accept: application/json"})
        @POST("api/subMeter")
        Call<EmptyResponseBean> post(
                @Header("Grpc-Metadata-Authorization") String Authorization,
                @Body RequestBody body);
    }

    public interface GetApplicationsService {
        /**
         * organizationID filters the list, and getApplications passes limit 10000 with offset 0.
         */
        @GET("api/applications")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<ApplicationsResponseBean> get(@Header("Grpc-Metadata-Authorization") String Authorization,
                                 @Query("limit") Integer limit,
                                 @Query("offset") Integer offset,
                                 @Query("organizationID") Integer organizationID);
    }

    public interface GetGatewayOneService {
        @GET("api/gateways/{mac}")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<oneGatewayResponseBean> getGateway(
                @Path("mac") String mac,
                @Header("Grpc-Metadata-Authorization") String Authorization);
    }

    public interface GetServerListService {
        /**
         * Takes no parameters and no Authorization header; doGetServerList builds it against
         * Data.MainApiServer.
         */
        @GET("api/internal/servers")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<serverListResponseBean> get();
    }

    public interface GetHistoryService {
        /**
         * All filters go in the query string. span is the only numeric one, and sn may be an empty
         * string.
         */
        @GET("api/dc/history/meter")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Call<historyResponseBean> get(@Header("Grpc-Metadata-Authorization") String Authorization,
                                      @Query("devEUI") String devEUI,
                                      @Query("sn") String sn,
                                      @Query("unit") String unit,
                                      @Query("span") Integer span);
    }
}
