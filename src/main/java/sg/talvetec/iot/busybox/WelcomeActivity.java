/*
 * Decides the first screen: when Data.tryRestore() succeeds it opens MainActivity, and otherwise
 * it opens LoginActivity. Both paths finish this activity, so it does not stay on the back stack.
 * A new intent sent to an existing instance runs the same check after replacing the stored intent.
 */
package sg.talvetec.iot.busybox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WelcomeActivity extends Activity {

	private static final String TAG = WelcomeActivity.class.getSimpleName();

	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(TAG, "onNewIntent");
		super.onNewIntent(intent);
		setIntent(intent);
		if (Data.tryRestore())
			jumpMain();
		else
		    jumpLogin();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.e(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		if (Data.tryRestore())
			jumpMain();
		else {
			jumpLogin();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.e(TAG,"onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void jumpLogin(){
		Intent intent = new Intent(this, LoginActivity.class);
		// Resets Data.loginOK whenever the restore fails, before the login screen opens.
		Data.loginOK = false;
		startActivity(intent);
		finish();
	}


	private void jumpMain(){
		Log.e(TAG,"jumpMain");
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
