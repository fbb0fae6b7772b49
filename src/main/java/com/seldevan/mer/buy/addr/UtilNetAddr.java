/*
 * Moves address-book data between DBUserAddr and the server. On creation, the single instance
 * joins UtilUploadLocData's upload queue with a request that uploads whenever DBUserAddr.needSync
 * reports rows below sync 6. An upload posts the unsynced rows and the server ids marked for
 * deletion together, then stores the ids the server returns and settles the rows. A fetch merges
 * the server's list into the table.
 */
package com.seldevan.mer.buy.addr;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.mer.buy.UtilUploadLocData;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UtilNetAddr {

	private static UtilNetAddr util;

	public static UtilNetAddr getInstance(final Context mContext) {
		if (util == null) {
			util = new UtilNetAddr(mContext);
			UtilUploadLocData.addToUploadQueue(new UtilUploadLocData.UploadRequest() {

				@Override
				public void upload() {
					util.rqBatchAddUserAddr(mContext);
				}

				@Override
				public boolean needUpload() {
					return util._dbUserAddr.needSync();
				}
			});
		}
		return util;
	}

	private DBUserAddr _dbUserAddr;
	private ShopBean mShop = ShopBean.getIns();

	private UtilNetAddr(Context mContext) {
		_dbUserAddr = DBUserAddr.getInstance(mContext);
	}

	/**
	 * sid here is the shop's server id, unlike the local idloc the table uses. params is read
	 * again in the reply handler for idsDel, so the deletions settled are exactly those sent.
	 */
	public void rqBatchAddUserAddr(final Context context) {
		if (_dbUserAddr.needSync()) {
			final List<BeanUserAddr> listAddr = util._dbUserAddr
					.getUserAddrListUnsync();
			JSONObject params = new JSONObject();
			try {
				params.put("sid", mShop.getId());
				params.put("udid", mShop.getUdid());
				JSONArray list = new JSONArray();

				for (BeanUserAddr addr : listAddr) {
					JSONObject obj = new JSONObject();
					// Only rows already known to the server send an id; new rows send none.
					if (addr.getId() > 0) {
						obj.put("id", addr.getId());
					}
					obj.put("tel", addr.getTel());
					obj.put("name", addr.getName());
					obj.put("addr", addr.getAddr());
					obj.put("time", addr.getTime());
					list.put(obj);
				}
				params.put("list", list);

				params.put("idsDel",
						util._dbUserAddr.getUserAddrListDelUnsync());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("data", params.toString());

			NetBbg.postBbgUi("loc/batch_upload_addr", map, new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// On failure nothing changes, so needSync stays true and the rows go out again
					// on the next upload.
					if (NetBbg.isSuc(msg)) {
						// The ids in the reply are assigned by position to listAddr, so the reply
						// must keep the order of the uploaded list. Each is kept in the address's
						// row and in the listed address.
						JSONArray idsNew = BbgJSONUtil.getJSONArray(
								(JSONObject) msg.obj, "data");
						try {
							for (int i = 0; i < idsNew.length(); i++) {
								listAddr.get(i).setId(idsNew.getLong(i));
								util._dbUserAddr.updateId(listAddr.get(i));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						util._dbUserAddr.sync(listAddr, params.optJSONArray("idsDel"));
					}
				}
			});
		}
	}

	/**
	 * Fetches the shop's server list and merges it through batchInsertOrUpdate; handler may be
	 * null and runs only after a successful merge, while a failed request does nothing.
	 */
	void getUserAddrList(final Context context, final IhandlerRqGetUserAddrList handler) {
		StringBuilder url = new StringBuilder("order/get_user_addr_list");
		url.append("?sid=").append(mShop.getId());
		NetBbg.getBbgUi(url, new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (NetBbg.isSuc(msg)) {
					JSONArray array = JSONUtil.getJSONArray(
							(JSONObject) msg.obj, "data");
					List<BeanUserAddr> listAddr = new ArrayList<BeanUserAddr>(
							array.length());
					for (int i = 0; i < array.length(); i++) {
						listAddr.add(new BeanUserAddr(JSONUtil
								.getJSONObjectAt(array, i)));
					}
					DBUserAddr dbAddr=DBUserAddr.getInstance(context);
					dbAddr.batchInsertOrUpdate(listAddr);
					if (handler != null) {
						handler.handle();
					}
				}
			}

		});
	}

	/**
	 * Called once a fetched list has been merged into the table.
	 */
	interface IhandlerRqGetUserAddrList {
		void handle();
	}

	interface IHandlerRqAddUserAddr {
		void handleAfterAddUserAddr();
	}

}
