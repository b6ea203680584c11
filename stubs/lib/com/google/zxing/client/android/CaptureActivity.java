// Stand-in for the ZXing barcode scanner's CaptureActivity (not served here), standing for the
// camera, which is not present: only what this app uses. A plain activity with a text field for
// what the camera would read and a "Scan" button that returns it the way the scanner does: result
// code 161 with the text in the "qr_scan_result" extra.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    private static final int RESULT_SCANNED = 161;
    private static final String EXTRA_RESULT = "qr_scan_result";

    private EditText mCodeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mCodeText = new EditText(this);
        mCodeText.setHint("QR code text");
        layout.addView(mCodeText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button scan = new Button(this);
        scan.setText("Scan");
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(EXTRA_RESULT, mCodeText.getText().toString());
                setResult(RESULT_SCANNED, result);
                finish();
            }
        });
        layout.addView(scan, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
    }
}
