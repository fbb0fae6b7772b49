/*
 * Form for adding a desk, or for showing an existing one, driven by two intent extras: a position
 * in LogicDesk's shared desk list and a modify flag. In modify mode the desk at that position
 * fills the title and the form. Otherwise a position of 0 or more prefills the form from that
 * desk, used as a template. Saving only posts new desks. Once the server returns an id, the desk
 * is written through DBDesk and handed to LogicDesk, the result is set to OK, and a dialog offers
 * to leave, add a similar desk, or clear the form.
 */
package com.seldevan.mer.buy.desk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.view.HorizontalListView;

import org.json.JSONObject;

/**
 * 新增/修改 饭桌。
 */
public final class ActDesk extends BaseAct {

	/** 外部传入的，在饭桌集合中的position。 */
	static final String INTENT_EXTRA_POSI = "A";

	/** 是否为修改。 */
	static final String INTENT_EXTRA_IS_MODIFY = "B";

	// 对象
	private BeanDesk _desk;
	/**
	 * Shared desk store: the position extra indexes its getDesks() list, and saved desks are
	 * handed to it through addDesk.
	 */
	private LogicDesk _logic;

	// ***** 视图 *****
	/** 整体 */
	@InjectView(id = R.id.da)
	private View vWhole;

	/** 滚动 */
	@InjectView(id = R.id.da_sv)
	private ScrollView sv;

	/** 名称 */
	@InjectView(id = R.id.da_et_name)
	private EditText etName;

	/** 人数:快速选择 */
	@InjectView(id = R.id.da_tv_num_descr)
	private TextView tvNumDescr;

	@InjectView(id = R.id.da_tvbt_num_set)
	private TextView tvbtNumSet;

	/** 人数 */
	@InjectView(id = R.id.da_et_num)
	private EditText etNum;

	/** 封面 */
	@InjectView(id = R.id.da_iv_cover)
	private ImageView ivCover;

	@InjectView(id = R.id.da_tvbt_pic_cover)
	private TextView tvbtPicCover;

	/** 顶部 */
	@InjectView(id = R.id.da_lv_pic_top)
	private HorizontalListView lvPicTop;

	@InjectView(id = R.id.da_tvbt_pic_top)
	private TextView tvbtPicTop;

	/** 详情 */
	@InjectView(id = R.id.da_lv_pic_descr)
	private HorizontalListView lvPicDescr;

	@InjectView(id = R.id.da_tvbt_pic_descr)
	private TextView tvbtPicDescr;

	@InjectView(id = R.id.da_rb_descr_pic)
	private RadioButton rbDescrPic;

	@InjectView(id = R.id.da_rb_descr_text)
	private RadioButton rbDescrText;

	@InjectView(id = R.id.da_et_descr)
	private EditText etDescr;

	@InjectView(id = R.id.da_wtb)
	private WdTopBar wtb;

	// 其他
	private AsynImageLoader _imageLoader = AsynImageLoader.getIns();
	private ShopBean _shop = ShopBean.getIns();
	// 动画
	private AlphaAnimation mHideAnimation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.desk_act);

		_logic = LogicDesk.getIns(this);

		// -1 means no template; with the modify flag unset, any position of 0 or more prefills the
		// form from that desk.
		int posiDesk = getIntent().getIntExtra(INTENT_EXTRA_POSI, -1);
		boolean isModify = getIntent().getBooleanExtra(INTENT_EXTRA_IS_MODIFY, false);

		if (isModify) {// 设置
			// Kept in _desk so clickSave can tell modify mode (non-null) from add mode (null).
			_desk = _logic.getDesks().get(posiDesk);
			showDeskSet(_desk);
		} else {// 新增、加
			wtb.setText(R.string.desk_bt_add);
			if (posiDesk > -1) {// 加
				showDeskAddSimilar(_logic.getDesks().get(posiDesk));
			}
		}
	}

	// ***** 事件 *****
	private void gotoFinish() {
		// 隐藏小键盘
		View v = getCurrentFocus();
		// Hides the soft keyboard tied to the focused view's window before the screen closes.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		finish();
	}

	@Override
	protected void onStop() {
		// 隐藏小键盘
		View v = getCurrentFocus();
		// Same keyboard hiding as gotoFinish, for when the screen stops without finishing.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void showDeskSet(BeanDesk desk) {
		// The title shows the desk name, then the form fills exactly as on the add-similar path.
		wtb.setText(desk.getName());

		showDeskAddSimilar(desk);
	}

	private void showDeskAddSimilar(BeanDesk desk) {
		etName.setText(desk.getName());
		// num is a byte, so the field gets its decimal text, e.g. 6 becomes "6".
		etNum.setText(Byte.toString(desk.getNum()));

		// 封面
		_imageLoader.showImgSmallGoods(ivCover, desk.getPic());

		// A non-null description switches the description choice to text; otherwise the radio
		// buttons keep their layout state.
		if (desk.getDescr() != null) {
			rbDescrText.setChecked(true);
		}
	}

	/*****************
	 * 保存 */
	public void clickSave(View v) {
		// A desk loaded for modifying only shows a notice here; only add mode reaches the network
		// request.
		if (_desk != null) {
			toast("暂不支持，如有需要，请联系客服：12300000000");
		}
		else {
			rqAddDesk();
		}
	}
	
	/*****************
	 * 二维码、标识 */
	public void clickQrcode(View v) {
		toast("暂不支持，如有需要，请联系客服：12300000000");
	}

	private void rqAddDesk() {
		final String name = etName.getText().toString();
		// Name and head count must both be non-empty, and each failing check stops with its own
		// toast.
		if (name.isEmpty()) {
			toast(R.string.desk_t_name_null);
			return;
		}

		final String sNum = etNum.getText().toString();
		if (sNum.isEmpty()) {
			toast(R.string.desk_t_num_null);
			return;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sid", _shop.getId());
		map.put("name", name);
		// The count is sent as the raw typed text, without being parsed to a number.
		map.put("num", sNum);

		// The handler gets the parsed JSON reply in msg.obj; on success, "id" inside "data"
		// becomes the new desk's server id.
		NetBbg.postBbgUi("desk/add_desk", map, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				JSONObject jo = (JSONObject) msg.obj;
				if (NetBbg.isSuc(jo)) {
					jo = BbgJSONUtil.getJSONObject(jo, "data");
					// The id falls back to 0 when missing, and the local desk gets only id and
					// name, not the typed count.
					BeanDesk desk = new BeanDesk(BbgJSONUtil.getLong(jo, "id", 0L), name);
					// Stored in the local database, then added to the shared list that ActDeskList
					// shows.
					DBDesk.getIns(ActDesk.this).insert(desk);

					_logic.addDesk(desk);

					showDialogAddSuc();
					// RESULT_OK makes ActDeskList refresh its adapter and pass the change on to
					// its own caller.
					setResult(RESULT_OK);
				} else {
					toast(BbgJSONUtil.getString(jo, "msg"));
				}
			}
		});
	}

	/**
	 * 添加成功：返回、加类似的或继续新增。
	 */
	private void showDialogAddSuc() {
		// Negative closes the screen, neutral keeps the typed values for a similar desk, and
		// positive clears the form for a fresh one.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.desk_dm_add)
				.setNegativeButton(R.string.dt_add_neg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoFinish();
					}
				}).setNeutralButton(R.string.desk_dt_add_similar, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name and count stay in place so the next save posts a similar desk;
						// the flash and the scroll to the top mark a new entry.
						_desk = null;
						flash();
					}
				}).setPositiveButton(R.string.desk_bt_add, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						_desk = null;
						// Clears name, count and the quick head-count hint so the next save starts
						// empty.
						resetEidtors();
					}
				}).create().show();
	}

	/**
	 * 交替变换，不可见、可见 */
	private void flash() {
		if (mHideAnimation != null) {
			mHideAnimation.cancel();
		}
		// Fade-out of the whole form over 200 ms, keeping its end state.
		mHideAnimation = new AlphaAnimation(1f, 0f);
		mHideAnimation.setDuration(200L);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		// Fade-in over 100 ms, started right after, so the form ends fully visible.
		mHideAnimation = new AlphaAnimation(0f, 1f);
		mHideAnimation.setDuration(100L);
		mHideAnimation.setFillAfter(true);
		vWhole.startAnimation(mHideAnimation);

		// Returns to the top so the name field is in view for the next entry.
		sv.smoothScrollTo(0, 0);
	}

	private void resetEidtors() {
		etName.setText("");
		etNum.setText("");

		// 人数快速选择
		tvNumDescr.setText("");
		// Hides the quick head-count button along with its cleared description.
		tvbtNumSet.setVisibility(View.GONE);
	}

	@Override
	protected void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
