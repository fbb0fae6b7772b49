/*
 * Payment QR panel. The constructor inflates the layout and sizes the code from the screen width,
 * capped at 500 pixels. showQrcode encodes the content through QrcodeGenUtil into a bitmap of that
 * width and shows the total; if encoding fails, the panel is hidden. showButtonClose reveals a
 * close control that hides the whole widget.
 */
package com.vellerix.mer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;
import com.vellerix.mer.utils.QrcodeGenUtil;
import com.google.zxing.WriterException;

/** 二维码 */
public final class WdQrcodePay extends LinearLayout {
	
	private int _widthRqCode;
	private ImageView iv;
	private TextView tvTotal;
	
	/**二维码生成器*/
	private QrcodeGenUtil _qrcodeUtil;

	public WdQrcodePay(Context context, AttributeSet attrs) {
		super(context, attrs);
		_qrcodeUtil=QrcodeGenUtil.getIns();
		
		LayoutInflater lf=LayoutInflater.from(context);
		lf.inflate(R.layout.wd_qrcode_pay, this, true);
		
		iv=(ImageView) findViewById(R.id.wqp_iv);
		tvTotal=(TextView) findViewById(R.id.wqp_tv_total);
		
		WindowManager wm = (WindowManager) context.getSystemService(
		        Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		
		// The bitmap size follows the full screen width in pixels.
		_widthRqCode=metrics.widthPixels;
		
		// On a 1080-pixel screen, the code, its container width and the image are all set to 500.
		// On a 480-pixel screen, the code is 480 and the layout sizes stay as inflated.
		if(_widthRqCode>500){
			final int wRqCode=500;
			RelativeLayout vBody=(RelativeLayout) findViewById(R.id.wqp_v);
			_widthRqCode=wRqCode;
			
			final ViewGroup.LayoutParams lp1=vBody.getLayoutParams();
			final ViewGroup.LayoutParams lp=iv.getLayoutParams();
			lp1.width=wRqCode;
			
			lp.width=wRqCode;
			lp.height=wRqCode;
			
			vBody.setLayoutParams(lp1);
			iv.setLayoutParams(lp);
		}
	}
	
	/** 显示“关闭”按钮 */
	public void showButtonClose(){
		final View vClose=findViewById(R.id.wqp_tv_close);
		vClose.setVisibility(View.VISIBLE);
		vClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only hides the panel; the bitmap stays in the ImageView until the next
				// showQrcode call.
				setVisibility(View.GONE);
			}
		});
	}

	/** 显示二维码
	 * 
	 * @param cont 二维码内容
	 * @param total 总价格
	 */
	public void showQrcode(String cont,int total){
		Log.d("WdQrcodePay", "showQrcode-cont= "+cont);
		try {
			// If encoding fails, the previous image is cleared and the widget is hidden.
			iv.setImageBitmap(_qrcodeUtil.createQRCode(cont,_widthRqCode));
		} catch (WriterException e) {
			e.printStackTrace();
			iv.setImageBitmap(null);
			setVisibility(View.GONE);
			return;
		}
		// The total is formatted by MyUtils.getMoneyNum and is set only after encoding succeeds,
		// so a failure leaves the old total text in place.
		tvTotal.setText(MyUtils.getMoneyNum(total));
		
		setVisibility(View.VISIBLE);
	}
}
