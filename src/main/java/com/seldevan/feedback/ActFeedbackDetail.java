package com.seldevan.feedback;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.app.MyUtils;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.ImageViewBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.feedback.msg.LogicMsg;
import com.seldevan.feedback.msg.MsgNewDO;
import com.seldevan.mer.hr.ShopPerm;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

public final class ActFeedbackDetail extends BaseAct {

	public static final String INTENT_EXTRA_NAME = "A";
	
	static final String INTENT_EXTRA_IS_FROM_FEEDBACKlIST = "B";

	@InjectView(click = "onClickCallback", id = R.id.fad_tv_praise_use)
	private TextView tvPraiseUse;

	@InjectView(id = R.id.fad_tv_cont)
	private TextView tvCont;

	@InjectView(id = R.id.fad_tv_name)
	private TextView tvName;

	@InjectView(id = R.id.fad_tv_orgs)
	private TextView tvOrgs;

	@InjectView(id = R.id.fad_tv_time)
	private TextView tvTime;

	@InjectView(id = R.id.fad_tv_type)
	private TextView tvType;
	
	@InjectView(click = "onClickCallback", id = R.id.fad_tv_send)
	private TextView tvSend;

	@InjectView(id = R.id.fad_wt)
	private WdTel wt;

	@InjectView(id = R.id.fad_wtb)
	private WdTopBar wtb;

	@InjectView(id = R.id.fad_et_msg)
	private EditText etMsg;

	@InjectView(id = R.id.fad_lv_msg)
	private ListView lvMsg;

	private AdapterChat _adapterChat;

	@InjectView(click = "onClickCallback", id = R.id.fad_v_bg_pic)
	private View vPicBig;

	@InjectView(id = R.id.fad_iv_big)
	private ImageViewBbg ivPicBig;

	@InjectView(id = R.id.fad_gv_pics)
	private GridView gvPics;

	@InjectView(click = "onClickCallback", id = R.id.fad_tv_pic)
	private TextView tvPic;

	@InjectView(click = "onClickCallback", id = R.id.fad_tv_tel_use)
	private TextView tvTelUse;

	@InjectView(click = "onClickCallback", id = R.id.fad_tv_understanding_use)
	private TextView tvUnderstandingUse;

	@InjectView(id = R.id.fad_v_bottom)
	private View vBottom;

	@InjectView(id = R.id.fad_v_buyer)
	private View vBuyer;

	@InjectView(id = R.id.fad_v_common_use)
	private View vCommonUse;

	private FeedbackDO _feedbackDO;

	private int _widthPic;

	/**
	 * 进入本界面时intent中传入的位置
	 */
	private int _posi;

	private boolean _isFromFeedbackList;

	@InjectView(id = R.id.fad_sv)
	private ScrollView sv;

	private boolean firstLoad = true;

	private boolean firstChange = true;

	private int layoutHeight = 0;

	private List<FeedbackMsgDO> _listMsg;

	private String[] _picsAll;

	private int _posiPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_act_detail);

		// The position indexes LogicFeedback's feedback list when opened from that list, otherwise
		// LogicMsg's message list, so it must match that list as it was when the intent was built.
		int posi = getIntent().getIntExtra(INTENT_EXTRA_NAME, 0);
		_posi = posi;

		_isFromFeedbackList = getIntent().getBooleanExtra(INTENT_EXTRA_IS_FROM_FEEDBACKlIST, false);
		if (_isFromFeedbackList) {
			_feedbackDO = LogicFeedback.getIns().getFeedbackList().get(posi);
		} else {
			_feedbackDO = LogicMsg.getIns().getMsgs().get(posi).getFeedbackDO();
		}

		initView();

		// Replies need permission 2 and are never offered on type 2 (complaint). Cached messages
		// are shown directly; the server is asked only while getMsgs() is null.
		if (ShopBean.getIns().hasPerm(ShopPerm.PERM_FEEDBACK_REPLY) && _feedbackDO.getType() != FeedbackDO.FEEDBACK_TYPE_COMPLAIN) {
			if (_feedbackDO.getMsgs() == null) {
				rqDetail();
			} else {
				showDetail();
			}
		} else {
			vBottom.setVisibility(View.GONE);
			vBuyer.setVisibility(View.GONE);
			vCommonUse.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the enlarged picture first and leaves the screen only when none is showing.
		if (vPicBig.getVisibility() == View.VISIBLE) {
			dismissPicBig();
		} else {
			super.onBackPressed();
		}
	}

	@SuppressLint("NewApi")
	private void initView() {
		FeedbackDO feedbackDO = _feedbackDO;
		wtb.setText(R.string.feedback_title);

		tvCont.setText(feedbackDO.getCont());

		if (feedbackDO.getOrgs() != null) {
			tvOrgs.setText(feedbackDO.getOrgs());
		} else {
			tvOrgs.setVisibility(View.GONE);
		}

		tvTime.setText(MyUtils.getFormatDate(feedbackDO.getTime()));
		

		// Type 0, 1 and 2 pick the label and background; any other type keeps the layout defaults.
		switch (feedbackDO.getType()) {
		case FeedbackDO.FEEDBACK_TYPE_SUGGEST:
			this.tvType.setText(R.string.suggest);
			tvType.setBackground(getResources().getDrawable(com.seldevan.common.R.drawable.bt_app));
			break;
		case FeedbackDO.FEEDBACK_TYPE_PRAISE:
			this.tvType.setText(R.string.praise);
			tvType.setBackground(getResources().getDrawable(R.drawable.bt_green_wx));
			break;
		case FeedbackDO.FEEDBACK_TYPE_COMPLAIN:
			this.tvType.setText(R.string.complain);
			tvType.setBackground(getResources().getDrawable(R.drawable.bt_red));
			vBottom.setVisibility(View.GONE);
			vBuyer.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	private void rqDetail() {
		NetBbg.getBbgUi(new NetBbg.GetBbg() {

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_feedbackDO.setDetail(BbgJSONUtil.getJSONObject(jo, "data"));
					showDetail();
				}
			}

			@Override
			public StringBuilder urlPathAndData() {
				return new StringBuilder("feedback/getDetail").append("?id=").append(_feedbackDO.getId()).append("&uid=").append(ShopBean.getIns().getUid());
			}

		});
	}

	private void showDetail() {
		FeedbackDO feedbackDO = _feedbackDO;

		_listMsg = feedbackDO.getMsgs();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		// Chat pictures take a quarter of the screen width, e.g. 1080 px gives 270 px.
		_widthPic = displayMetrics.widthPixels / 4;

		_adapterChat = new AdapterChat(this, feedbackDO, _widthPic);
		lvMsg.setAdapter(_adapterChat);
		
		lvMsg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				clickItemMsgForDel(position);

				return true;
			}
		});

		if (feedbackDO.getPics() != null) {
			Resources localResources = getResources();
			DisplayMetrics localDisplayMetric = localResources.getDisplayMetrics();
			// Thumbnail size: (1080 - 42) / 5 = 207 px on a 1080 px wide screen.
			int width = localDisplayMetric.widthPixels - 14 * 3;
			gvPics.setAdapter(new AdapterPic(this, feedbackDO.getPics(), width / 5));
			gvPics.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					previewPicOfFeedback(position);
				}
			});
		}

		if (TextUtils.isEmpty(feedbackDO.getName())) {
			tvName.setVisibility(View.GONE);
		} else {
			tvName.setText(feedbackDO.getName());
		}

		if (TextUtils.isEmpty(feedbackDO.getTel())) {
			wt.setVisibility(View.GONE);
		} else {
			wt.setText(feedbackDO.getTel());
		}

		// Scrolls to the newest message, which is last in the list.
		lvMsg.setSelection(_listMsg.size() - 1);
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The layout listener is added only once, on the first focus gain. Its first callback
		// records the ScrollView height; any later, shorter measurement scrolls back down by that
		// height.
		if (hasFocus && firstLoad) {
			firstLoad = false;
			sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (firstChange) {
						firstChange = false;
						layoutHeight = sv.getMeasuredHeight();
					} else {
						int h = sv.getMeasuredHeight();
						if (h < layoutHeight) {
							sv.scrollTo(0, layoutHeight);
						}
					}
				}
			});
		}
	}

	public void onClickCallback(View v) {
		switch (v.getId()) {
		case R.id.fad_tv_send:
			send();
			break;
		case R.id.fad_tv_praise_use:
			sendPraise();
			break;
		case R.id.fad_tv_tel_use:
			sendTel();
			break;
		case R.id.fad_tv_understanding_use:
			sendUnderstanding();
			break;
		case R.id.fad_v_bg_pic:
			dismissPicBig();
			break;
		default:
			break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionsBbg.onRequestPermissionsResult(this, permissions, grantResults);
	}

	private void send() {
		String msg = etMsg.getText().toString().trim();
		if (msg.length() == 0) {
			toast(com.seldevan.common.R.string.t_null);
		} else {
			send(msg, (byte) 0, tvSend);
		}
	}

	private void sendPraise() {
		send(getString(R.string.feedback_msg_praise), (byte) 0, tvPraiseUse);
	}

	private void sendUnderstanding() {
		send(getString(R.string.feedback_msg_understanding), (byte) 0, tvUnderstandingUse);
	}

	private void sendTel() {
		// Type 32 carries no text; on success the thread summary becomes the msg_tel string
		// instead.
		send(null, (byte) 32, tvTelUse);
	}

	private void send(final String msg, final byte type, final View vClicked) {
		// The view stays disabled until the server answers, so a second tap cannot send twice. It
		// is enabled again on failure as well.
		vClicked.setClickable(false);
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public String urlPath() {
				return "feedback/resp";
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					// The new message id comes from "data", and is 0 if the key is absent.
					long id = BbgJSONUtil.getLong(jo, "data", 0L);
					FeedbackMsgDO msgDO = new FeedbackMsgDO(id, msg, type);
					_listMsg.add(msgDO);
					// This runs after the add, so a list size of 1 in checkWxNotice means this was
					// the first reply.
					checkWxNotice(msgDO, jo);
					_adapterChat.notifyDataSetChanged();
					lvMsg.setSelection(_listMsg.size() - 1);
					if (type == 32) {
						_feedbackDO.setMsg(getString(R.string.msg_tel));
					} else {
						etMsg.setText("");
						_feedbackDO.setMsg(msg);
					}
				}
				vClicked.setClickable(true);
			}

			@Override
			public Map<String, Object> request() {
				return getRqSendParams(msg, type);
			}

		});
	}

	private Map<String, Object> getRqSendParams(String msg, byte type) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fk", _feedbackDO.getId());
		map.put("uid", ShopBean.getIns().getUid());
		map.put("msg", msg);
		map.put("type", type);
		// "buyer" is the uid of the feedback's author. "msg" is null for type 32.
		map.put("buyer", _feedbackDO.getUid());
		return map;
	}

	private void checkWxNotice(final FeedbackMsgDO msgDO, JSONObject joRs) {
		// Code 0 marks the message as sent on as a WeChat notice. Any other code offers a call
		// only when this is the first reply, the tel passes isPhonenum and the type is 0 or 2.
		int wxNoticeCode = BbgJSONUtil.getInt(joRs, "code", 0);
		if (wxNoticeCode == 0) {
			msgDO.setWxNoticed();
		} else {
			if (_listMsg.size() == 1 && MyUtils.isPhonenum(null, _feedbackDO.getTel())) {
				byte type = _feedbackDO.getType();
				if (type == FeedbackDO.FEEDBACK_TYPE_SUGGEST || type == FeedbackDO.FEEDBACK_TYPE_COMPLAIN) {
					new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.feedback_dm_wx_notice_error)
							.setNegativeButton(R.string.cancel, null).setPositiveButton(com.seldevan.common.R.string.tel, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									MyUtils.call(ActFeedbackDetail.this, _feedbackDO.getTel());
								}
							}).create().show();
				}
			}
		}
	}

	private void dismissPicBig() {
		vPicBig.setVisibility(View.GONE);
		ivPicBig.setVisibility(View.GONE);
	}

	private void previewPicOfFeedback(int position) {
		String[] pics = _feedbackDO.getPics();
		previewPic(pics[position]);
		_posiPic = position;
	}

	void previewPicOfMsg(String picName) {
		// previewPic must run first: it builds _picsAll on first use, and the loop below reads it.
		previewPic(picName);
		String[] pics = _picsAll;
		final int len = pics.length;
		for (int i = 0; i < len; i++) {
			if (picName.equals(pics[i])) {
				_posiPic = i;
				break;
			}
		}
	}

	private void previewPic(String picName) {
		vPicBig.setVisibility(View.VISIBLE);
		ivPicBig.setVisibility(View.VISIBLE);
		ivPicBig.setImagePrivate(new String[] { "fb", "b" }, picName, true);

		if (_picsAll == null) {
			initPicsAllForPreview();
		}
	}

	private void initPicsAllForPreview() {
		// Combined order is feedback pictures first, then each message's pictures in list order. m
		// is the index of the last filled slot and stays -1 when there are none.
		String[] pics = _feedbackDO.getPics();
		String[] picsAll;
		int m;
		if (pics != null) {
			m = pics.length - 1;
			// Fixed buffer of 100 slots, trimmed below to m + 1; e.g. 3 feedback pictures and 2
			// message pictures give m = 4 and a length of 5.
			picsAll = Arrays.copyOf(pics, 100);
		} else {
			m = -1;
			picsAll = new String[100];
		}

		List<FeedbackMsgDO> listMsg = _listMsg;
		if (listMsg != null) {
			int len = listMsg.size();
			for (int i = 0; i < len; i++) {
				pics = listMsg.get(i).getPics();
				if (pics != null) {
					for (int j = 0; j < pics.length; j++) {
						picsAll[++m] = pics[j];
					}
				}
			}
		}

		final int posiMax = m;
		_picsAll = Arrays.copyOf(picsAll, posiMax + 1);
		ivPicBig.setOnTouchListener(new View.OnTouchListener() {
			// The listener keeps its own index, starting from _posiPic as it is at build time.
			private int posi = _posiPic;
			private float mPosX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPosX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					float chg = event.getX() - mPosX;
					// A horizontal move of more than 120 px between down and up counts as a swipe.
					// The index wraps at both ends.
					if (chg < -120f) {
						// 向左滑
						if (posi < posiMax) {
							posi++;
						} else {
							posi = 0;
						}
						previewPic(_picsAll[posi]);
					} else if (chg > 120f) {
						// 向右滑
						if (posi > 0) {
							posi--;
						} else {
							posi = posiMax;
						}
						previewPic(_picsAll[posi]);
					}

					break;

				default:
					break;
				}
				// Returning true consumes every touch, so ACTION_UP is always delivered to this
				// listener.
				return true;
			}
		});
	}
	
	void clickItemMsgForDel(final int posi) {
		final FeedbackMsgDO msgDO = _listMsg.get(posi);
		// Only the shop's own messages can be deleted, and only while unread; long-pressing anyone
		// else's message does nothing.
		if (msgDO.getUid() == ShopBean.getIns().getUid()) {
			if (msgDO.isRead()) {
				toast(R.string.feedback_t_isread);
			} else {
				new AlertDialog.Builder(this).setTitle(R.string.dialog_alert).setMessage(R.string.feedback_dm_del_msg).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.confirm_del, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						rqDelMsg(posi, msgDO);
					}
				}).create().show();
			}
		}
	}

	private void rqDelMsg(final int posi, final FeedbackMsgDO msgDO) {
		NetBbg.postBbgUi(new NetBbg.PostBbg() {

			@Override
			public String urlPath() {
				return "feedback/del";
			}

			@Override
			public void response(JSONObject jo) {
				if (NetBbg.isSuc(jo)) {
					_listMsg.remove(posi);
					_adapterChat.notifyDataSetChanged();
					// After the removal, posi equals the size only if the deleted message was the
					// last one, so only then is the summary recomputed.
					if (posi == _listMsg.size()) {
						_feedbackDO.updateMsgAfterDelLastMsg();
					}
				} else {
					// On failure the server's "msg" text is shown and the list is left unchanged.
					Toast.makeText(ActFeedbackDetail.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public Map<String, Object> request() {
				ShopBean mainDO = ShopBean.getIns();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("id", msgDO.getId());
				map.put("uid", mainDO.getUid());
				map.put("did", mainDO.getId());
				return map;
			}
		});

	}

}
