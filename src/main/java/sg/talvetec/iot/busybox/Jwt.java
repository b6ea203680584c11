/*
 * Keeps the current JWT, decoding its payload to learn when it expires, and records the login time
 * so a relogin can be planned halfway to expiry. A successful setJWT also sets Data's login flags;
 * needReloginNow reads those flags together with getReloginWait.
 */
package sg.talvetec.iot.busybox;

import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

public class Jwt {
    private static final  String TAG = RestfulClient.class.getSimpleName();
    private String mJWT;
    private int mTimeLogin;
    private static final int mTimeRelogin = 1800;// relogin interval(seconds)
    private JwtBean mBean;
    public String getJWT() {
        return mJWT;
    }
    public int getLoginTime() {
        return mTimeLogin;
    }
    /**
     * Seconds since the epoch, as an int.
     */
    public int time() {
        return (int)(System.currentTimeMillis() / 1000);
    }

    //set jwt and record the login time as now
    public boolean setJWT(String jwt) {

        // A token whose payload does not decode leaves the stored token, login time and flags as
        // they were.
        if(! parseJWT(jwt)) {
            return false;
        }
        this.mJWT = jwt;
        mTimeLogin = time();
        Data.loginOK = true;
        Data.hasLoginOK = true;
        Log.i(TAG, "JWT timeout after " + ((double)(mBean.getExp() - mTimeLogin)) / 3600 + " hours");
        return true;
    }

    //set jwt with a given login time
    public boolean setJWT(String jwt, int mTimeLogin) {

        if(! setJWT(jwt)) {
            return false;
        }
        // A login time of zero or less keeps the time just recorded by setJWT.
        if(mTimeLogin > 0) {
            this.mTimeLogin = mTimeLogin;
            Log.i(TAG, "login " + (time() - mTimeLogin) + " seconds befor");
        }
        return true;

    }

    //解析Jwt Token
    private boolean parseJWT(String jwt) {
        // token中间部分base64后就是payload
        String[] pieces = jwt.split("\\.");
        Gson gson;

        // Needs at least three dot-separated parts. The middle part is the URL-safe Base64
        // payload, decoded into mBean.
        if(pieces.length < 3) {
            Log.e(TAG, "BAD jwt");
            return false;
        }
        try {
            String str = new String(Base64.decode(pieces[1], Base64.URL_SAFE));
            gson = new Gson();
            mBean = gson.fromJson(str, JwtBean.class);
        } catch (Exception e) {
            Log.e(TAG,"parse jwt failed: " + e);
            return false;
        }
        return true;
    }
    /**
     * Needs a successful setJWT first, because mBean is only assigned there. With a login at 1000
     * and exp at 8200, the relogin point is 4600; at now = 4000 the wait is 600. It is never
     * negative.
     */
    public long getReloginWait() {
        long wait;
        long mTimeNow = time();

        // relogin halfway between login time and expiry
        wait = ( mTimeLogin + mBean.getExp()) / 2 - mTimeNow;
        if(wait < 0) {
            wait = 0;
        }
        Log.d(TAG, "relogin after " + wait + " seconds."
                + " Login ok time=" + mTimeLogin + ", exp=" + mBean.getExp() + ", now=" + mTimeNow);
        return wait;

    }
    /**
     * True only after an earlier successful login, while no login is running, and once the halfway
     * point has passed.
     */
    public boolean needReloginNow() {
        long wait;
        if(Data.hasLoginOK && !Data.inLogin) {
            wait = getReloginWait();
            if (wait <= 0)  {
                return true;
            }
        }
        return false;
    }
}
