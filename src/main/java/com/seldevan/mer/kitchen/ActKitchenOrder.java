/*
 * Shows a kitchen order screen whose title bar also serves as a hidden trigger: five taps, each
 * within 1.5 seconds of the one before, open a confirmation dialog. Confirming posts the local
 * dispatch queue, read with the shop's location id and a single timestamp, to the add_bug_dispatch
 * URL from the properties. A reply code of 1059 shows the server's message as a toast.
 */
package com.seldevan.mer.kitchen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/** 厨房订单 */
public final class ActKitchenOrder extends BaseAct {
	private AdapterKitchenOrder _adapter;
	@InjectView(id=R.id.bal_lv)
	private ListView _lv;
	@InjectView(id=R.id.bal_wtb)
	private WdTopBar wtb;
	@Inject(name = "shop")
	private ShopBean mShop;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_act_lv);
		initView();
	}
	private void initView(){
		wtb.setText(R.string.ado_title);
		// The title bar is the only view given a touch listener here; the dialog trigger lives in
		// that listener.
		wtb.setOnTouchListener(_onTouchListener);
	}
	
	/*
	 * BUG反馈通道
	 * 
	 * */
	private AlertDialog createDialog() {
		// Cancel only closes the dialog; confirm starts the upload.
		AlertDialog dialog = new AlertDialog.Builder(this)
		//设置对话框显示的内容
		.setMessage(R.string.ado_d_upload_bug_info)
		//设置对话框的按钮
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				rqAddBugDispatch();
			}
		})
		.create();
		return dialog;
	}	
	/** 上传BUG信息到服务器 */
	private void rqAddBugDispatch() {
		// Read once and passed to both payload builders, so both parts use the same moment.
		Long time = System.currentTimeMillis();
		Map<String, Object> map = new HashMap<String, Object>();
		// 队列数据
		map.put("listOrderGoods",
				DBOrderGoodsDispatch.getInstance(this).getRqAddBugDispatch(mShop.getIdloc(), time));
		map.put("listSequence", getRqListSequence(time));

		String url = MyProperUtil.getUrl(this, "add_bug_dispatch");
		// Only reply code 1059 shows a toast; any other code ends without feedback.
		new DhNet(url, MyUtils.packPostData(map))
				.doPostInDialog(new NetTask(this) {

					@Override
					public void doInUI(Response response, Integer transfer) {
						int code = JSONUtil.getInt(response.jSON(), "code");
						if (code == 1059) {
							Toast.makeText(ActKitchenOrder.this,
									JSONUtil.getString(response.jSON(), "message"), Toast.LENGTH_SHORT).show();
						}
					}

				});

	}
	
	private List<Map<String, Object>> getRqListSequence(Long time) {
		
		return null;
	}

	/**
	 * The counter and dialog live in this listener, so they persist across touches for as long as
	 * the activity exists.
	 */
	private View.OnTouchListener _onTouchListener = new View.OnTouchListener() {
		// 快速点击判定器
		private long[] mHits = new long[2];
		// 快速点击计数
		private int clickNum = 0;
		//对话框声明
		private AlertDialog dialog;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
				mHits[mHits.length - 1] = SystemClock.uptimeMillis();
				// The first tap compares against 0 and resets clickNum to 1. Taps at t, t+400,
				// t+800, t+1200 and t+1600 raise it to 5, creating and showing the dialog; any gap
				// of 1500 ms or more starts over at 1.
				if (mHits[mHits.length - 1] - mHits[0] < 1500) {
					clickNum++;
					// Taps after the fifth, while still fast, show the dialog created at five
					// again instead of building a new one.
					if(clickNum > 5){
						dialog.show();
					}else if(clickNum == 5){
						//判定条件达成时执行动作
						/** 创建alertDialog对象 */
						dialog = createDialog();
						dialog.show();
					}
				}else{
					clickNum = 1;
				}
				
			}
			// Returning false leaves the touch to the title bar's own handling.
			return false;
		}
	};

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void log(String msg) {
		Log.i("ActDispatchOrder", msg);
	}
}
