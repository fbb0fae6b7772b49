/*
 * Keeps the current shop's buyer price levels in memory as a process-wide singleton, created by
 * initIns and then reached through getIns. getList loads the levels from the server once and
 * caches them. It splits off the level with id 0 as the ungraded level, which is kept outside list
 * and shown first. setListFromGetGoodsAll can replace the list and also writes new or renamed
 * levels to the local database. A login resets the cache and starts a fresh load.
 */
package com.seldevan.common.level;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.MainDOBase;
import com.seldevan.common.util.NetBbg;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 买家端的级别设置！
 */
public final class LogicLevel {

	private static LogicLevel ins;
	private List<LevelDO> list;// 除去“未定级”的所有级别列表！
	private LevelDO ungradedLevel;// 未分类！
	private DBLevel dbLevel;

	/**
	 * 回调成功时返回一个级别列表：List<LevelDO>，不可能为空！
	 */
	public void getList(final CallbackBbg callback) {
		// A cached list is returned at once, without a network call. After a failed request list
		// is left unchanged, so a null list means the next call tries again.
		if (list != null) {
			callback.suc(list);
		} else {
			ShopBean shop = ShopBean.getIns();
			NetBbg.getBbgUi(
					new StringBuilder("level/getLevels")
							.append("?hasDpm=true&id=").append(shop.getId())
							.append("&rqT=").append(shop.getType()), false,
					new Handler() {
						public void handleMessage(Message msg) {
							if (NetBbg.isSuc(msg)) {
								// {"rs":1,"data":
								// [{"id":1412575122670,"name":"级别1",
								// "dpms":[{"auid":104,"bname":"测试店面-2","no":"NO005"},
								// {"auid":105,"bname":"测试店面-3","no":"NO006"}]},
								// {"id":1412575505608,"name":"级别2"},
								// {"id":1412575658256,"name":"级别3"},
								// ]}
								JSONObject joRs = (JSONObject) msg.obj;
								JSONArray ja = BbgJSONUtil.getJSONArray(joRs,
										"data");
								int len = ja != null ? ja.length() : 0;
								list = new ArrayList<LevelDO>(len);
								// Cleared before parsing, so an ungraded level from an earlier
								// load does not survive when the reply lacks one.
								ungradedLevel = null;

								for (int i = 0; i < len; i++) {
									LevelDO levelDO = new LevelDO(
											BbgJSONUtil.getJSONObjectAt(ja, i));
									if (levelDO.getId() == 0) {// 默认级别！
										ungradedLevel = levelDO;
									} else {
										list.add(levelDO);
									}
								}

								// 确保未定级级别不为空！
								ensureUngradedLevel();

								callback.suc(list);
							} else {
								// On failure the callback gets a fresh empty list, which is not
								// cached.
								callback.suc(new ArrayList<LevelDO>(0));
							}
						}
					});
		}
	}

	private void ensureUngradedLevel() {
		if (ungradedLevel == null) {
			ungradedLevel = new LevelDO(0, null);
		}
	}

	/**
	 * 显示列表的位置！
	 */
	public LevelDO getLevelByDisplayPosi(int displayPosi) {
		ensureUngradedLevel();
		// Display position 0 is the ungraded level and later positions shift by one; for example,
		// displayPosi 3 returns list.get(2). A positive position needs list to be loaded.
		return displayPosi <= 0 ? ungradedLevel : list.get(displayPosi - 1);
	}

	/**
	 * 返回“未定级”级别，没有时创建一个空的！
	 */
	public final LevelDO getUngradedLevel() {
		ensureUngradedLevel();
		return ungradedLevel;
	}

	public final List<LevelDpmDO> getUngradedDpms() {
		return getUngradedLevel().getDpms();
	}

	public final int getPosiPriceShow() {
		return posiPriceShow;
	}

	public final void setPosiPriceShow(int posiPriceShow) {
		this.posiPriceShow = posiPriceShow;
		// The index refers to list, which excludes the ungraded level. The chosen level's idloc is
		// saved as the shop's default level.
		ShopBean.getIns().setLevelDef(list.get(posiPriceShow).getIdloc());
	}

	/**
	 * 除去未分类所有级别列表！可能为空！
	 */
	public List<LevelDO> getList() {
		return list;
	}

	public void initGoodsFinish() {
		if (list != null) {
			for (int i = 0, len = list.size(); i < len; i++) {
				list.get(i).initGoodsFinish();
			}
		}
	}

	/**
	 * 商品-价格-级别展示的位置！
	 */
	private int posiPriceShow;

	void add(LevelDO levelDO) {
		// The new level takes sn equal to the current size, which places it after all stored
		// levels, and insert fills in its idloc.
		dbLevel.insert(levelDO, list.size());
		list.add(levelDO);
	}

	/**
	 * 根据ID获取级别！
	 */
	private LevelDO getLevel(long levelId) {
		LevelDO rs = null;
		if (levelId == 0) {
			// 未定级不在列表中！
		} else {
			if (list != null) {
				for (int i = 0, len = list.size(); i < len; i++) {
					if (list.get(i).getId() == levelId) {
						rs = list.get(i);
						break;
					}
				}
			}
		}
		return rs;
	}

	/**
	 * 商品详情，服务器返回了当前店铺的级别列表，直接获取即可！ <br>
	 */
	public void setListFromGetGoodsAll(JSONArray ja) {
		int len = ja.length();
		List<LevelDO> listNew = new ArrayList<LevelDO>(len);
		for (int i = 0; i < len; i++) {
			JSONObject jo = BbgJSONUtil.getJSONObjectAt(ja, i);
			// Entries with id 0 are skipped, but i still advances. With ids [0, A, B], the sn
			// values stored for A and B are 1 and 2.
			long id = BbgJSONUtil.getLong(jo, "id", 0);
			if (id != 0) {
				String name = BbgJSONUtil.getString(jo, "name");
				LevelDO levelDO = getLevel(id);
				if (levelDO != null) {
					// An existing level object is reused, so its storefronts and idloc survive. It
					// is written to the database only when its name has changed.
					if (!levelDO.getName().equals(name)) {
						levelDO.setName(name);
						// A level loaded from the network has no idloc yet, so it is found by id.
						dbLevel.insert(levelDO, i);
					}
				} else {
					levelDO = new LevelDO(id, name);
					dbLevel.insert(levelDO, i);
				}
				levelDO.setJoPrices(BbgJSONUtil.getJSONObject(jo, "prices"));
				listNew.add(levelDO);
			}
		}
		// Levels missing from the reply drop out of the in-memory list, and ungradedLevel is left
		// as it was.
		list = listNew;
	}

	private LogicLevel(Context mContext) {
		dbLevel = DBLevel.getIns(mContext);
		ShopBean.getIns().addLoginWatcher(new MainDOBase.LoginWatcher() {
			
			@Override
			public void login() {
				list = null;
				ungradedLevel = null;
				getList(new CallbackBbg() {
					@Override
					public void suc(Object rs) {
						
					}
				});
			}
		});
	}

	public static LogicLevel initIns(Context mContext) {
		if (ins == null) {
			ins = new LogicLevel(mContext);
		}
		return ins;
	}

	public static LogicLevel getIns() {
		return ins;
	}
}
