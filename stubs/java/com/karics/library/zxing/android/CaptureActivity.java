// Stand-in for the camera barcode scanner (com.karics.library.zxing.android.CaptureActivity): a plain stand-in with no camera.
package com.karics.library.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Returns a scanned code under {@link #EXTRA_CODED_CONTENT} with RESULT_OK. A code handed to it
 * under that extra in its starting intent is returned at once; otherwise the code is typed into a
 * field (what a scanner gun or the camera would fill in) and confirmed with OK. Back cancels.
 */
public class CaptureActivity extends Activity {
	public static final String EXTRA_CODED_CONTENT = "codedContent";

	private EditText etCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String handed = getIntent().getStringExtra(EXTRA_CODED_CONTENT);
		if (handed != null) {
			finishWith(handed);
			return;
		}
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		etCode = new EditText(this);
		etCode.setHint("Code");
		etCode.setSingleLine(true);
		Button btOk = new Button(this);
		btOk.setText("OK");
		btOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = etCode.getText().toString().trim();
				if (code.length() > 0) {
					finishWith(code);
				}
			}
		});
		root.addView(etCode);
		root.addView(btOk);
		setContentView(root);
	}

	private void finishWith(String code) {
		Intent data = new Intent();
		data.putExtra(EXTRA_CODED_CONTENT, code);
		setResult(RESULT_OK, data);
		finish();
	}
}
