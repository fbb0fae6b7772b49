/*
 * Represents a cloud printer that has no local link, so `write` is a no-op and the device counts
 * as connected from creation. Printing, status checks, binding and unbinding are HTTP requests
 * built from the shop's printer serial, brand and ids. Server replies update the order status or
 * the shop's stored printer. `bind` sends whatever `setMsign` stored beforehand, or null if it was
 * never called.
 */
package com.vellerix.mer.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.order.BeanOrder;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.device.printer.PrintUtil;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONObject;

/**
 * 云打印设备，没有真实的设备做依赖，维护一个标志符来判断，是否已经启用云设备
 */
public final class DeviceCloud extends DeviceBase {

	/**
	 * Created lazily by `getInstance` and keyed by `shop.getIdloc()`, so each shop location gets
	 * one `DeviceCloud`. A later call with another `ShopBean` of the same idloc gets the existing
	 * instance, which keeps its first `_shop`.
	 */
	private static Map<Long, DeviceCloud> map;
	/** 打印机品牌 **/
	private final int PRINTER_XIN_YE = 0, PRINTER_YI_LIAN_YUN = 1, PRINTER_JIA_BO = 2;
	/** 打印机和品牌决定的签名 **/
	private String msign;
	private ShopBean _shop;
	
	protected DeviceCloud(ShopBean shop) {
		super(shop.getPrinterSn());
		_shop = ShopBean.getIns();
		_shop = shop;
		setConn(true);
	}
	
	public static DeviceCloud getInstance(ShopBean shop) {
		if (map == null) {
			map = new HashMap<Long, DeviceCloud>();
		}
		DeviceCloud ret = map.get(shop.getIdloc());
		if (ret == null) {
			ret = new DeviceCloud(shop);
			map.put(shop.getIdloc(), ret);
		}
		return ret;
	}
	/**
	 * 绑定打印机时，后台返回的签名字符，写入云打印的设备
	 * 
	 * @param msg
	 *            服务器返回的签名
	 */
	void setMsign(String msg) {
		msign = msg;
	}
	/**
	 * 获取打印机的品牌
	 * */
	public int getBrand() {
		// Falls back to 0 when the shop or its brand is missing; 0 is also the value of
		// `PRINTER_XIN_YE`.
		if (_shop != null) {
			if (_shop.getPrinterBrand() != null) {
				return _shop.getPrinterBrand();
			}
		}
		return 0;
	}

	/**
	 * 云打印没有真实设备作依靠，空实现
	 */
	@Override
	protected boolean write(byte[] data) {
		return true;
	}

	/**
	 * 云打印服务器改变了订单状态，这里再把订单状态同步到本地.
	 * 
	 * @param order
	 *            订单必需的信息
	 */
	public void print(final Context mContext, final BeanOrder order, final CallbackConn callback) {
		// The request path comes from `urlPathAndData`, e.g.
		// `order/cloudPrint?id=15&type=2&editor=7`, and `response` handles the reply JSON.
		// `callback` must be non-null, since both branches call it.
		NetBbg.getBbgUi(new NetBbg.GetBbg() {
			@Override
			public void response(JSONObject dataJSON) {
				if (NetBbg.isSuc(dataJSON)) {
					// -1 is the default for a missing data field; in that case the order keeps its
					// status.
					int statusEnd = BbgJSONUtil.getInt(dataJSON, "data", -1);
					if (statusEnd != -1) {
						order.setStatus(statusEnd);
					}
					callback.suc();
				} else {
					// Code 722 clears the shop's printer fields, deletes the `PrintUtil` entry
					// keyed by idloc and shows the server message, and `fail` is still called
					// afterwards.
					if (BbgJSONUtil.getInt(dataJSON, "code", 0) == 722) {
						_shop.setPrinterCloud(null, null);
						PrintUtil.getInstance(mContext).del(Long.toString(_shop.getIdloc()));
						Toast.makeText(mContext, BbgJSONUtil.getString(dataJSON,"msg"), Toast.LENGTH_SHORT).show();
					}
					callback.fail();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("order/cloudPrint").append("?id=").append(order.getId()).append("&type=")
				.append(order.getType()).append("&editor=").append(_shop.getUid());
			}
		});
	}
	
	@Override
	protected boolean conn() {
		// Sends sid, msn and brand as query parameters and reports whether `NetBbg.isSuc` accepts
		// the reply.
		StringBuilder url = MyProperUtil.getUrl((byte)0);
		url.append("?sid=").append(_shop.getId()).append("&msn=").append(_shop.getPrinterSn())
		.append("&brand=").append(_shop.getPrinterBrand());
		JSONObject object = NetBbg.getBbg(url);
		return NetBbg.isSuc(object);
	}
	
	/**
	 * 绑定打印机
	 */
	void bind(Activity mContext) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("msn", _shop.getPrinterSn());
		params.put("brand", _shop.getPrinterBrand());
		params.put("msign", msign);
		params.put("name", _shop.getName());
		rqBindPrinter(mContext, params, null);
	}
	
	public void showDialogUnbind(final Context mContext, int resMsg, final CallbackUnbind callback) {
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.dialog_alert)
				.setMessage(resMsg)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.sapc_tv_unbind, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								unBindPrinter(mContext, callback);
							}
						}).create().show();
	}
	/**
	 * 解绑定打印机
	 * 
	 * @param callback
	 *            解绑定成功后的回调
	 */
	public void unBindPrinter(final Context mContext, final CallbackUnbind callback) {
		// An empty map means `rqBindPrinter` adds only sid, and the missing msn key selects its
		// unbind branch.
		Map<String, Object> params = new HashMap<String, Object>();
		rqBindPrinter(mContext, params, callback);
	}

	public interface CallbackUnbind {
		public void suc();
	}

	/**
	 * 绑定或者解绑定该商家的打印机
	 * 
	 * @param params
	 *            不含 msn 时执行解绑定操作，否则参数用于绑定请求提交
	 */
	private void rqBindPrinter(final Context mContext, final Map<String, Object> params, final CallbackUnbind callback) {
		params.put("sid", _shop.getId());
		String url = MyProperUtil.getUrl(mContext, "bind_printer");
		new DhNet(url, MyUtils.packPostData(params)).doPost(new NetTask(mContext) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				JSONObject dataJSON = response.jSON();
				// Success is `ok == 1`; any other value, including a missing field read as 0,
				// shows the server's msg.
				if (BbgJSONUtil.getInt(dataJSON, "ok", 0) == 1) {
					// 请求成功，这里分2个状态，如果map包含msn,才表示绑定态
					if (params.containsKey("msn")) {
						setConn(true);
						// For an `Integer` brand, `hashCode()` is its int value, so the stored
						// brand equals the one sent.
						_shop.setPrinterCloud(params.get("msn").toString(), params
								.get("brand").hashCode());
						Toast.makeText(mContext, R.string.sapc_t_add_suc, Toast.LENGTH_SHORT)
								.show();
					} else {
						// Clears the shop's printer and then runs `callback`, which is null when
						// the request came from `bind`.
						_shop.setPrinterCloud(null, null);
						Toast.makeText(mContext, R.string.sapc_t_unbind, Toast.LENGTH_SHORT)
								.show();
						if (callback != null) {
							callback.suc();
						}
					}
				} else {
					Toast.makeText(mContext, BbgJSONUtil.getString(dataJSON, "msg"),Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	@Override
	public int getType() {
		return -3;
	}

	@Override
	public CharSequence getNameDef() {
		int res;
		// Unboxes the shop's brand to pick a label, and the name is that label followed by the
		// serial; e.g. brand 2 gives the `brand_jiabo` text then the SN. Other values return the
		// `addBugPrintAddrNull` result.
		switch (_shop.getPrinterBrand()) {
		case PRINTER_JIA_BO:
			res = R.string.brand_jiabo;
			break;
		case PRINTER_XIN_YE:
			res = R.string.brand_xinye;
			break;
		case PRINTER_YI_LIAN_YUN:
			res = R.string.brand_yilianyun;
			break;
		default:
			return MyUtils.addBugPrintAddrNull(getClass(), this, "DeviceCloud=161");
		}
		return new StringBuilder(MyUtils.getString(res)).append(_shop.getPrinterSn());
	}
}
