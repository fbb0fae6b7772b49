/*
 * Opens a camera barcode scanner built on ActCapture and returns one barcode to the caller. The
 * result goes back as a RESULT_OK extra under INTENT_BARCODE, and the screen then finishes. A
 * barcode can come from a camera decode through handleDecode, with isValid checking it through
 * MyUtils.isBarcodeGoods. It can also come from key events: characters from key code 0 are
 * collected in sbBarcode and sent when Enter is pressed. setContentView sizes the top and bottom
 * bands around a square scan window as wide as 70 percent of the screen.
 */
package com.seldevan.mer.goods.self;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.zxing.android.ActCapture;
import com.zxing.android.AdapterBarcode;
import com.zxing.android.view.ViewfinderView;

import java.util.ArrayList;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 扫码界面，只返回主barcode
 */
public final class ActGoodsScan extends ActCapture {

	/**
	 * The caller reads the barcode from the result Intent under this key.
	 */
	public static final String INTENT_BARCODE = "A";

	@InjectView(id = R.id.gascan_sv)
	private SurfaceView surfaceView;

	@InjectView(id = R.id.gascan_vfv)
	private ViewfinderView viewfinderView;

	@InjectView(click = "onClickCallBack", id = R.id.gascan_iv_back)
	private View ibtBack;

	@InjectView(id = R.id.gascan_lv)
	private ListView lvCode;
	private ArrayList<String> list = new ArrayList<String>();
	private AdapterBarcode adapterCode;

	@InjectView(id = R.id.gascan_tv_num)
	private TextView tvNum;
	/**
	 * Characters from key-code-0 events collect here across events until Enter sends them.
	 */
	private StringBuilder sbBarcode = new StringBuilder();

	@InjectView(click = "onClickCallBack", id = R.id.gascan_tv_next)
	private View btNext;

	@Override
	protected void setContentView() {
		setContentView(R.layout.goods_act_scan);

		RelativeLayout vCenter = (RelativeLayout) findViewById(R.id.gascan_top);
		RelativeLayout vBottom = (RelativeLayout) findViewById(R.id.gascan_bottom);

		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);

		int width = point.x;
		int height = point.y;

		// The window side is 70 percent of the width. On a 1080 by 1920 screen it is 756, the top
		// band is (1920 - 756) / 2 = 582 tall, and the bottom band starts at 1920 - 582 = 1338.
		int rectLenght = (int) (width * 0.7f);

		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(vCenter.getLayoutParams());
		margin.setMargins(0, 0, 0, 0);
		margin.width = width;
		margin.height = (height - rectLenght) / 2;
		RelativeLayout.LayoutParams paramNew = new RelativeLayout.LayoutParams(margin);
		vCenter.setLayoutParams(paramNew);

		ViewGroup.MarginLayoutParams marginBottom = new ViewGroup.MarginLayoutParams(vBottom.getLayoutParams());
		marginBottom.setMargins(0, height - margin.height, 0, 0);
		RelativeLayout.LayoutParams paramsBottomNew = new RelativeLayout.LayoutParams(marginBottom);
		vBottom.setLayoutParams(paramsBottomNew);

		// adapter
		adapterCode = new AdapterBarcode(this, list);
		lvCode.setAdapter(adapterCode);
		lvCode.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The adapter is given the position just past the last visible row, which is first
				// plus count.
				adapterCode.setLastVisiblePosi(firstVisibleItem + visibleItemCount);
			}
		});
		lvCode.setSelection(19);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Emptied when the screen comes back to the front, so rows from an earlier visit are not
		// shown.
		list.clear();
		adapterCode.notifyDataSetChanged();
	}

	@Override
	public ViewfinderView getViewfinderView() {
		return viewfinderView;
	}

	@Override
	protected SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public void onClickCallBack(View v) {
		switch (v.getId()) {
			// Only the back view has a case here; it closes the screen without setting a result.
			case R.id.gascan_iv_back:
				finish();
				break;
		}
	}

	@Override
	protected void handleDecode(String barcode) {
		scanSuc(barcode);
	}

	private void scanSuc(CharSequence barcode) {
		Intent data = new Intent();
		// The CharSequence overload is used, so a StringBuilder from key input is stored just as a
		// String from the camera is.
		data.putExtra(INTENT_BARCODE, barcode);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	protected boolean isValid(String barcode) {
		return MyUtils.isBarcodeGoods(barcode);
	}

	/** 收集键码为 0 的按键字符，回车时把拼好的条码返回 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		if (action == KeyEvent.ACTION_DOWN) {
			char aChar = (char) event.getUnicodeChar();
			switch (event.getKeyCode()) {
				case 0: {
					// getUnicodeChar gives 0 for keys with no printable character, so these are
					// skipped. Enter is consumed and returns what has been collected so far. Other
					// keys go to the default handling.
					if (aChar != 0) {
						sbBarcode.append(aChar);
					}
				}
					break;
				case KeyEvent.KEYCODE_ENTER: {
					scanSuc(sbBarcode);
				}
					return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
