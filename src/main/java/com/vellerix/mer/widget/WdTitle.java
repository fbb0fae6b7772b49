package com.vellerix.mer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldevan.common.util.BbgJSONUtil;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;

import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

/**
 * Shows an ITitle's title, user and status. A long press always offers calling, and offers
 * changing the status while it is below TITLE_STATUS_COUR_FINISH.
 */
public final class WdTitle extends LinearLayout {
	public static final int TITLE_TYPE_ORG_BUY = 0;
	public static final int TITLE_TYPE_CARD = 1;

	//状态
	final int TITLE_STATUS_NEW = 0; 			//新
	final int TITLE_STATUS_MADE = 1; 			//已做好
	final int TITLE_STATUS_SENDING = 2; 		//正在配送
	final int TITLE_STATUS_COUR_ORDER = 3; 		//已接单
	final int TITLE_STATUS_COUR_RECEIVED = 4; 	//已收货
	final int TITLE_STATUS_COUR_FINISH = 5; 	//配送完成
	final int TITLE_STATUS_FINISH = 6; 			//完成

	//Views
	private TextView _tvTitle;
	private TextView _tvUser;
	private TextView _tvStatus;

	private ITitle _title;

	@Inject(name = "shop")
	private ShopBean mShop;

	public WdTitle(final Context context, AttributeSet attrs) {
		super(context, attrs);
		InjectUtil.inject(this);
		
		//configure views
		View v = LayoutInflater.from(context).inflate(R.layout.wd_title, this,
				true);
		_tvTitle = (TextView) v.findViewById(R.id.wt_tv_title);
		_tvUser = (TextView) v.findViewById(R.id.wt_tv_user);
		_tvStatus = (TextView) v.findViewById(R.id.wt_tv_status);

		// With attachToRoot true, inflate returns this widget, so the long press covers the whole
		// title. setTitleInfo must run before any long press, because both dialogs read _title.
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showDOpt(context);
				return true;
			}
		});
	}

	public void setTitleInfo(ITitle title) {
		_title = title;
		_tvTitle.setText(title.getTitle());
		_tvUser.setText(title.getUser());
		_tvStatus.setText(getStatusResId());
	}

	/**
	 * Status codes without a case here fall back to the R.string.empty text.
	 */
	private int getStatusResId() {
		int resid;
		switch (_title.getStatus()) {
		case TITLE_STATUS_NEW: {
			resid = R.string.wt_status_new;
			break;
		}
		case TITLE_STATUS_MADE: {
			resid = R.string.wt_status_made;
			break;
		}
		case TITLE_STATUS_SENDING: {
			resid = R.string.wt_status_sending;
			break;
		}
		case TITLE_STATUS_COUR_ORDER: {
			resid = R.string.wt_status_cour_order;
			break;
		}
		case TITLE_STATUS_COUR_RECEIVED: {
			resid = R.string.order_status_got_goods;
			break;
		}
		case TITLE_STATUS_COUR_FINISH: {
			resid = R.string.wt_status_cour_finish;
			break;
		}
		case TITLE_STATUS_FINISH: {
			resid = R.string.wt_status_finish;
			break;
		}
		default: {
			resid = R.string.empty;
		}
		}
		return resid;
	}
	
	private void showDOpt(final Context context) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setNegativeButton(R.string.wt_dbtne, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
    			MyUtils.call(context, _title.getTel());
            }  
        });
		// From TITLE_STATUS_COUR_FINISH on, only the call button is offered, so the status can no
		// longer be changed from here.
		if (_title.getStatus() < TITLE_STATUS_COUR_FINISH) {
			dialog.setPositiveButton(R.string.wt_dbtp, new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	            	showDSetStatus(context);
	            }
	        });
		}
		dialog.create().show();
	}

	private void showDSetStatus(final Context context) {
		final Status[] statuss = getArrayStatus(context.getResources());
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.wt_dt_set_status)
		.setItems(statuss, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				rqSetStatus(context, statuss[which]);
			}
		});
		dialog.create().show();
	}
	
	/**
	 * Implementing CharSequence lets setItems list these directly, showing _name. hashCode carries
	 * the numeric status, which rqSetStatus sends and then stores. equals is not overridden.
	 */
	private class Status implements CharSequence {
		private String _name;
		private int _status;
		
		Status(Resources resources, int resId, int status) {
			this._name = resources.getString(resId);
			this._status = status;
		}

		@Override
		public int length() { return _name.length(); }

		@Override
		public char charAt(int index) { return _name.charAt(index); }

		@Override
		public CharSequence subSequence(int start, int end) {
			return _name.subSequence(start, end);
		}

		@Override
		public int hashCode() { return this._status; }

		@Override
		public String toString() { return this._name; }
	}
	
	/**
	 * Offers only the listed later statuses. NEW gives three choices, MADE gives two, and any
	 * other status gives only TITLE_STATUS_COUR_FINISH.
	 */
	private Status[] getArrayStatus(Resources resources) {
		Status statusMade = new Status(resources, R.string.wt_status_made, TITLE_STATUS_MADE);
		Status statusSending = new Status(resources, R.string.wt_status_sending, TITLE_STATUS_SENDING);
		Status statusCourFinish = new Status(resources, R.string.wt_status_cour_finish, TITLE_STATUS_COUR_FINISH);
		Status[] statuss;
		switch (_title.getStatus()) {
		case TITLE_STATUS_NEW: {
			statuss = new Status[] { statusMade, statusSending, statusCourFinish };
			break;
		}
		case TITLE_STATUS_MADE: {
			statuss = new Status[] { statusSending, statusCourFinish };
			break;
		}
		default: {
			statuss = new Status[] { statusCourFinish };
		}
		}
		return statuss;
	}
	
	/**
	 * _title and the status text change only when the reply's code is 195. Any other code, or a
	 * missing one (read as 0), leaves both as they were.
	 */
	private void rqSetStatus(Context context, final Status status) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", _title.getId());
		map.put("type", _title.getType());
		map.put("status", status.hashCode());
		map.put("editor", AppContext.uid);
		String url = MyProperUtil.getUrl(context, "set_status_title");
		DhNet net = new DhNet(url, MyUtils.packPostData(map));
		net.doPost(new NetTask(context) {
			@Override
			public void doInUI(Response response, Integer transfer) {
				if (BbgJSONUtil.getInt(response.jSON(), "code", 0) == 195) {
					_title.setStatus(status.hashCode());
					_tvStatus.setText(status);
				}
			}
		});
	}
	
	public interface ITitle {
		public int getType();
		public Long getId();
		public Integer getStatus();
		public void setStatus(int status);
		public String getTitle();
		public CharSequence getUser();
		public String getTel();
	}
}
