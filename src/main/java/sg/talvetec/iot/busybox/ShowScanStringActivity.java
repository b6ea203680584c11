/*
 * Shows the text passed in the "scan" Intent extra in one TextView.
 */
package sg.talvetec.iot.busybox;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ShowScanStringActivity extends AppCompatActivity {
	private static final String	TAG = ShowScanStringActivity.class.getSimpleName();
	private String		mScanString;
	private TextView 	mScanView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_scan_string);

		mScanString = this.getIntent().getStringExtra("scan");
		mScanView = findViewById(R.id.scan);
		// If the layout has no such view, nothing is displayed and no error occurs.
		if ( mScanView != null){
			mScanView.setText(mScanString);
		}
	}
}
