/*
 * Scans barcodes with the camera, keeps a running list of them, then hands over to ActGoodsScanAdd
 * with the same intent. setContentView sizes top and bottom bands around a square scan window and
 * binds the list to an AdapterBarcode. Each code accepted by handleDecode is moved to the end of
 * the list, counted in tvNum, and stored in the local goods database with the _status chosen from
 * extra "A". Returning to this screen clears the list and the count.
 */
package com.seldevan.mer.goods;

import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.mer.goods.db.DBGoodsService;
import com.vellerix.mer.R;
import com.zxing.android.ActCapture;
import com.zxing.android.AdapterBarcode;
import com.zxing.android.view.ViewfinderView;

import java.util.ArrayList;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 商品新增扫描界面
 */
public final class ActGoodsScan extends ActCapture {

	@InjectView(id = R.id.gascan_sv)
	private SurfaceView surfaceView;
	@InjectView(id = R.id.gascan_vfv)
	private ViewfinderView viewfinderView;
	@InjectView(id = R.id.gascan_lv)
	private ListView lvCode;
	@InjectView(id = R.id.gascan_tv_num)
	private TextView tvNum;
	@InjectView(click = "onClickCallBack", id = R.id.gascan_iv_back)
	private View ibtBack;
	@InjectView(click = "onClickCallBack", id = R.id.gascan_tv_next)
	private View btNext;

	private AdapterBarcode adapterCode;
	private ArrayList<String> list = new ArrayList<String>();
	private byte _status;

	@Override
	protected void setContentView() {
		setContentView(R.layout.goods_act_scan);
		// Status stored with every barcode: 0 when extra "A" is true or absent, otherwise 2.
		_status = getIntent().getBooleanExtra("A", true) ? (byte) 0 : (byte) 2;
		RelativeLayout vCenter = (RelativeLayout) findViewById(R.id.gascan_top);
		RelativeLayout vBottom = (RelativeLayout) findViewById(R.id.gascan_bottom);

		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		int width = point.x;
		int height = point.y;

		// Side length of the square scan window, 70% of the screen width.
		int rectLenght = (int) (width * 0.7f);

		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(vCenter.getLayoutParams());
		margin.setMargins(0, 0, 0, 0);
		margin.width = width;
		// The top band takes half of the height left over by the window; on a 1080x1920 screen the
		// window is 756, so the top band is (1920-756)/2 = 582.
		margin.height = (height - rectLenght) / 2;
		RelativeLayout.LayoutParams paramNew = new RelativeLayout.LayoutParams(margin);
		vCenter.setLayoutParams(paramNew);

		ViewGroup.MarginLayoutParams marginBottom = new ViewGroup.MarginLayoutParams(vBottom.getLayoutParams());
		// The bottom band starts where the window ends: 1920-582 = 1338, leaving exactly 756 px
		// between the two bands.
		marginBottom.setMargins(0, height - margin.height, 0, 0);
		RelativeLayout.LayoutParams paramsBottomNew = new RelativeLayout.LayoutParams(marginBottom);
		vBottom.setLayoutParams(paramsBottomNew);

		adapterCode = new AdapterBarcode(this, list);
		lvCode.setAdapter(adapterCode);
		lvCode.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Keeps the adapter informed of how far the list has been scrolled.
				adapterCode.setLastVisiblePosi(firstVisibleItem + visibleItemCount);
			}
		});
		lvCode.setSelection(19);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart runs when the activity returns from being stopped, such as after coming back
		// from the next screen, so scanning starts over with an empty list.
		list.clear();
		adapterCode.notifyDataSetChanged();
		tvNum.setText("0");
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
			case R.id.gascan_iv_back:
				finish();
				break;

			case R.id.gascan_tv_next:
				Intent intent = getIntent();
				intent.setClass(this, ActGoodsScanAdd.class);
				// The current intent, extras included, is reused to open the add screen.
				startActivity(intent);
				break;
		}
	}

	@Override
	protected void handleDecode(String barcode) {
		int length = list.size();
		if (length > 0) {
			// Repeating the most recent code is rejected with a toast and is not stored again.
			if (list.get(length - 1).equals(barcode)) {
				Toast.makeText(this, R.string.t_scan_exist, 0).show();
				return;
			}
			// An earlier occurrence is removed so the code moves to the end; for example, scanning
			// b into [a,b,c] gives [a,c,b]. In both branches length ends up as the index of the
			// newly added code.
			for (int i = length - 2; i > -1; i--) {
				if (list.get(i).equals(barcode)) {
					list.remove(i);
					length--;
					break;
				}
			}
		}
		list.add(barcode);
		tvNum.setText(Integer.toString(list.size()));
		lvCode.setSelection(length);
		adapterCode.setLastVisiblePosi(length);
		Toast.makeText(this, R.string.t_scan_suc, 0).show();
		DBGoodsService.getIns(this).addBarcode(barcode,_status);
	}

	@Override
	protected boolean isValid(String barcode) {
		// Only 13-character strings that pass the inherited isNumeric check are accepted.
		return barcode.length() == 13 ? isNumeric(barcode) : false;
	}
}
