/*
 * Collects a cloud printer's serial number and brand, either typed or taken from a scanned code.
 * It saves them on the shared ShopBean and returns the serial under the extra "A" with RESULT_OK.
 * The three brand radio buttons share one listener that swaps the serial label and shows the msign
 * field only for rbYilianyun. Scanning needs camera permission, and the shape of the scanned text
 * picks the brand. Binding validates the input, updates the shop, hands the data to DeviceCloud
 * and finishes.
 */
package com.vellerix.mer.device;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.karics.library.zxing.android.CaptureActivity;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云打印机绑定 Act Printer Cloud
 * RESULT_OK 时返回机身号
 */
public final class ActCloud extends BaseAct{	
	
	@InjectView(click = "onClickCallBack", id =R.id.apc_bt_bind)
	private Button _btBind;
	@InjectView(id = R.id.apc_tv_sn)
	private TextView _tvSn;
	@InjectView(id = R.id.apc_et_sn)
	private EditText _etSn;
	@InjectView(id = R.id.apc_v_msign)
	private View _vMsign;
	@InjectView(id = R.id.apc_et_msign)
	private EditText _etMsign;
	@InjectView(id = R.id.apc_rb_xinye)
	private RadioButton rbXinye;
	@InjectView(id = R.id.apc_rb_yilianyun)
	private RadioButton rbYilianyun;
	@InjectView(id = R.id.apc_rb_jiabo)
	private RadioButton rbJiabo;
	@InjectView(click = "onClickCallBack", id =R.id.apc_iv_scan)
	private ImageView _ivScan;
	
	private static final String DECODED_CONTENT_KEY = "codedContent";
	@SuppressWarnings("unused")
	private static final String DECODED_BITMAP_KEY = "codedBitmap";
	private static final int REQUEST_CODE_SCAN = 0x0000;
	/**
	 * Brand codes saved on the shop with the serial; showPrinterExist maps a saved code back to
	 * its radio button, and a code outside 0 to 2 checks none.
	 */
	private final int PRINTER_XIN_YE = 0;
	private final int PRINTER_YI_LIAN_YUN = 1;
	private final int PRINTER_JIA_BO = 2;
	private ShopBean _shop = ShopBean.getIns();
	private OnCheckedChangeListener _onCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The listener also fires for the button being unchecked, so only the newly checked
			// one updates the label and msign field.
			if (isChecked) {
				switch (buttonView.getId()) {
				case R.id.apc_rb_xinye:
					_tvSn.setText(R.string.printer_sn_xinye);
					_vMsign.setVisibility(View.GONE);
					break;
					
				case R.id.apc_rb_yilianyun:
					_tvSn.setText(R.string.printer_sn_yilianyun);
					_vMsign.setVisibility(View.VISIBLE);
					break;
					
				case R.id.apc_rb_jiabo:
					_tvSn.setText(R.string.printer_sn_jiabo);
					_vMsign.setVisibility(View.GONE);
					break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.printer_act_cloud);
		rbXinye.setOnCheckedChangeListener(_onCheckedChangeListener);
		rbYilianyun.setOnCheckedChangeListener(_onCheckedChangeListener);
		rbJiabo.setOnCheckedChangeListener(_onCheckedChangeListener);
		// A saved serial fills the form and checks the saved brand, which through the listener
		// also sets the label and msign field.
		if (_shop.getPrinterSn() != null) {
			showPrinterExist();
		}
	}
	
	private void showPrinterExist() {
		_etSn.setText(_shop.getPrinterSn());
		switch (_shop.getPrinterBrand()) {
		case PRINTER_XIN_YE:
			rbXinye.setChecked(true);
			break;
		case PRINTER_YI_LIAN_YUN:
			rbYilianyun.setChecked(true);
			break;
		case PRINTER_JIA_BO:
			rbJiabo.setChecked(true);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("ActPrinterCloud", "requestCode-requestCode = " + requestCode + "--resultCode = " + resultCode);
		//处理扫描结果（在界面上显示）
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (data != null) {
                String content = data.getStringExtra(DECODED_CONTENT_KEY);
                // A code starting with '{' is read as JSON with machineCode and msign and selects
                // rbYilianyun; a parse error is only printed.
                if (content.charAt(0) == '{') {//json
                	rbYilianyun.setChecked(true);
                	try {
                		JSONObject jo = new JSONObject(content);
                		_etSn.setText(jo.getString("machineCode"));
                		_etMsign.setText(jo.getString("msign"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any other code is taken as the serial, and its trimmed length picks the
					// brand: 16 characters gives rbXinye, 17 or more gives rbJiabo. The untrimmed
					// text is what goes into the field.
					int len = content.trim().length();
					_etSn.setText(content);
					if (len < 17) {//xinye
						rbXinye.setChecked(true);
					} else {//jiabo
						rbJiabo.setChecked(true);
					}
				}
            }
        }
    }
	
	//点击回调
	public void onClickCallBack(View view) {
		switch (view.getId()) {
		case R.id.apc_iv_scan://跳转到扫描界面扫描
			gotoScan();
			break;
			
		case R.id.apc_bt_bind:
			bindPrinter();
			break;
		}
	}
	
	private void gotoScan() {
		// Without camera permission, a request is made and nothing opens; a grant in
		// onRequestPermissionsResult calls this again.
		if (hasPermStorage()) {
			Intent intent = new Intent(this, CaptureActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SCAN);
		}
    }
	
	private boolean hasPermStorage() {
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.CAMERA }, 10);
			return false;
		}
        return true;
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
		for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {//camera
                gotoScan();
            }
        }
	}
	
	private void bindPrinter() {
		String msn = _etSn.getText().toString();
		// The serial must have at least 9 characters; the message begins with the current label,
		// so it names the selected brand's serial field.
		if (msn.length() < 9) {
			Toast.makeText(this, _tvSn.getText().toString() + getResources().getString(R.string.sapc_t_sn_error), Toast.LENGTH_SHORT).show();
		} else {
			String msign = null;
			int brand;
			if (rbXinye.isChecked()) {
				brand = PRINTER_XIN_YE;
			} else if (rbYilianyun.isChecked()) {
				// Only rbYilianyun needs msign, trimmed and at least 10 characters long; for the
				// other brands msign stays null when passed to DeviceCloud.
				msign = _etMsign.getText().toString().trim();
				if (msign.length() < 10) {
					toast(R.string.sapc_t_msign_error);
					return;
				}
				brand = PRINTER_YI_LIAN_YUN;
			} else if (rbJiabo.isChecked()) {
				brand = PRINTER_JIA_BO;
			} else {
				toast(R.string.sapc_t_no_brand);
				return;
			}
			// The shop is given the new serial and brand before DeviceCloud.getInstance is called
			// with it.
			_shop.setPrinterCloud(msn, brand);
			
			DeviceCloud cloud = DeviceCloud.getInstance(_shop);
			cloud.setMsign(msign);
			cloud.bind(this);
					
			
			// The screen finishes right after bind is called, without waiting for any result from
			// it, and returns the untrimmed serial.
			Intent data = new Intent();
			data.putExtra("A", msn);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	protected void toast(int resId) {
		 Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
