/*
 * Runs a barcode scanner on top of ActCapture and acts on the decoded text. setContentView
 * inflates the layout, then holds back initView until CAMERA permission is held; initView sizes
 * the masks around a square scan window. handleDecode checks the "bbg" label with
 * checkBbgQrcodeByBbgLabel and then walks fields that each carry a length digit. A matching host
 * id with type 0 opens ActCouponsVerify, while labelled codes starting with '1' only offer an
 * update check.
 */
package com.vellerix.mer.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.util.UpdateManager;
import com.seldevan.mer.promo.coupons.ActCouponsVerify;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.zxing.android.ActCapture;
import com.zxing.android.view.ViewfinderView;

import net.duohuo.dhroid.ioc.annotation.InjectView;

public final class ActScan extends ActCapture{
	/**
	 * Key under which handleDecode passes the code's trailing content to ActCouponsVerify; that
	 * screen must read the same key.
	 */
	public static final String					INTENT_EXTRA_CONT			= "A";					// 字符串

	@InjectView(click = "onClickCallBack", id = R.id.gascan_iv_back)
	private View								ibtBack;
	@InjectView(id = R.id.gascan_vfv)
	private ViewfinderView						viewfinderView;						// 取景器
	@InjectView(id = R.id.gascan_sv)
	private SurfaceView							surfaceView;

	private PermissionsBbg.WatcherPermission _watcher;

@Override
protected void setContentView() {
	setContentView(R.layout.goods_act_scan);
	
	// If CAMERA is already held the layout is sized at once; otherwise initView runs from the
	// watcher's granted callback, and refused supplies the alert text resource.
	if(PermissionsBbg.hasPerm(this, Manifest.permission.CAMERA)){
		initView();
	}else{
		_watcher = new PermissionsBbg.WatcherPermission(){
			@Override
			public int refused() {
				return R.string.camera_permission_alert;
			}
			@Override
			public void granted() {
				initView();
			}};
		PermissionsBbg.addWatcherPermission(Manifest.permission.CAMERA, _watcher);
	}

}

/**
 * The scan window is a square whose side is 70% of the screen width. The top band gets height
 * (screen height minus side) / 2, and the bottom band is pushed down by the screen height minus
 * that value. On a 1080×1920 screen the side is 756, the top band is 582 tall and the bottom band
 * starts at 1338.
 */
private void initView(){
	findViewById(R.id.gascan_tv_next).setVisibility(View.GONE);
	findViewById(R.id.gascan_tv_hint).setVisibility(View.GONE);
	findViewById(R.id.gascan_v_num).setVisibility(View.GONE);

	final RelativeLayout vCenter = (RelativeLayout) findViewById(R.id.gascan_top);
	final RelativeLayout vBottom = (RelativeLayout) findViewById(R.id.gascan_bottom);

	final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

	final Display display = wm.getDefaultDisplay();
	final Point size = new Point();
	display.getSize(size);
	final int screenWidth = size.x;
	final int screenheight = size.y;
	final int rectLenght = (int) (screenWidth * 0.7f);

	final ViewGroup.MarginLayoutParams param = new ViewGroup.MarginLayoutParams(vCenter.getLayoutParams());
	param.setMargins(0, 0, 0, 0);
	param.width = screenWidth;
	param.height = (screenheight - rectLenght) / 2;
	final RelativeLayout.LayoutParams paramNew = new RelativeLayout.LayoutParams(param);
	vCenter.setLayoutParams(paramNew);

	final ViewGroup.MarginLayoutParams paramBottom = new ViewGroup.MarginLayoutParams(vBottom.getLayoutParams());
	paramBottom.setMargins(0, screenheight - param.height, 0, 0);
	final RelativeLayout.LayoutParams paramsBottomNew = new RelativeLayout.LayoutParams(paramBottom);
	vBottom.setLayoutParams(paramsBottomNew);
}

	@Override
	public ViewfinderView getViewfinderView(){
		return viewfinderView;
	}

	@Override
	protected SurfaceView getSurfaceView(){
		return surfaceView;
	}

	/**
	 * 按钮回调
	 * @param v
	 */
	public void onClickCallBack(final View v){
		
		switch(v.getId()){
			case R.id.gascan_iv_back:
				finish();
				break;
		}
	}

	/**
	 * A second character of '0' marks a labelled code with host and type fields. A first character
	 * of '1' with a valid label only prompts an update. Anything else goes to
	 * showDialogNotBbgQrCode.
	 */
	@Override
	protected void handleDecode(String str){
		log("barcode = " + str);
		
		int lenth = 0;
		
		if(str.charAt(1)=='0'){
			try{
			// lenth is the index just past the label. A malformed length, number or index in any
			// field throws an exception that is caught below and treated as a foreign code.
			lenth = checkBbgQrcodeByBbgLabel(str);
			if(lenth >0){
				// each field is preceded by a single digit giving its length
				lenth++;
				// After the increment, lenth indexes the host field and lenth-1 holds its length
				// digit. For "X03bbg215" followed by "10ABC", the label ends at 6 and the digit at
				// 6 is 2, so newLenth is 9 and the host id is "15".
				final int newLenth = Integer.parseInt(str.substring(lenth-1,lenth))+lenth;
				
				short hostId = Short.parseShort(str.substring(lenth, newLenth));
				if(hostId==AppContext.utils.getHostId()){
					lenth=newLenth+1;
					// The type field follows the same scheme. In the example index 9 holds 1, so
					// the type is the single character at 10 ("0") and cont is the rest, "ABC".
					final int LenthTypeCont = Integer.parseInt(str.substring(newLenth,lenth))+lenth;
					
					final byte type = Byte.parseByte(str.substring(lenth, LenthTypeCont));
					final String cont = str.substring(LenthTypeCont);
					// Only type 0 is acted on: it opens coupon verification with cont and finishes
					// this screen. Other types do nothing.
					switch (type) {
					case 0:// coupon
						Intent intent = new Intent(this, ActCouponsVerify.class);//activity名
						intent.putExtra(INTENT_EXTRA_CONT, cont);
						startActivity(intent);
						finish();
						break;
					}
				}else{
					showDialogBbgServerError(hostId);
				}
			}else
				showDialogNotBbgQrCode(str);
			}catch(NumberFormatException | IndexOutOfBoundsException e){
				showDialogNotBbgQrCode(str);
			}
		}else if(str.charAt(0)=='1'){
			lenth = checkBbgQrcodeByBbgLabel(str);
			if(lenth >0){
				showDialogUpdate();
			}else
				showDialogNotBbgQrCode(str);
		}else
			showDialogNotBbgQrCode(str);
	}

	/**
	 * Returns the index just past the label, or 0 when it is absent. The digit at index 2 gives
	 * the label length n, and indexes 3 to n+2 must read "bbg" with at least one character after
	 * them. For "X03bbgZ" this returns 6.
	 */
	private int checkBbgQrcodeByBbgLabel(String str) {
		int lenBarcode = str.length();
		if(lenBarcode >= 4){
			int lenth = Integer.parseInt(str.substring(2, 3))+3;
			if(lenBarcode>lenth && str.subSequence(3, lenth).equals("bbg"))   return lenth; 
		}
		return 0;
	}

	private void showDialogUpdate() {
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(
			R.string.scan_t_upload).setPositiveButton(R.string.setting_update_version, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which){
				new UpdateManager(ActScan.this).checkNewVersion(true);
			}
		}).create().show();
	}

	private void showDialogBbgServerError(short hostIdBarcode) {
		
	}

	private void showDialogNotBbgQrCode(String str) {
		
	}

	/**
	 * Requires more than three characters, matching the minimum length checkBbgQrcodeByBbgLabel
	 * needs before it reads the label.
	 */
	@Override
	protected boolean isValid(String PrebarCode) {
		return PrebarCode.length() >3;
	}
	
	
}
