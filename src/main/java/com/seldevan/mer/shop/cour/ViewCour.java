/*
 * A settings panel for a shop's courier mode. It offers four radio buttons (self, third, dada,
 * ele) and a print/new send option. Changing a mode button posts the new mode to the server; a
 * failed post puts the saved mode back on screen. The third mode also shows the shop's partnered
 * courier, fetching it if needed, and a list of all couriers loaded once per view; long-pressing a
 * list entry can send a cooperation request. All shop state is read from and written to the shared
 * ShopBean instance.
 */
package com.seldevan.mer.shop.cour;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.CoopStatus;
import com.seldevan.cons.CourMethod;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.vellerix.mer.utils.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.JSONUtil;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class ViewCour extends LinearLayout implements CourMethod
{
	private Context _context;
	private RadioButton rbThird, rbSelf, rbDada, rbEle;
	private RadioButton rbSendPrint, rbSendNew;
	private View vThird, vSend;
	private TextView tvThird, tvThirdStatus;
	private ListView lvThird;

	/**
	 * Shared shop state: courier mode, partnered courier and tag2 are read here, and are updated
	 * only after successful server replies.
	 */
	public ShopBean mShop = ShopBean.getIns();
	/**
	 * Stays null until the first successful list fetch, so selectThird uses null to decide whether
	 * to fetch.
	 */
	private List<BeanCour> _listAllCour;
	private AdapterCour _adapterAllCour;

	ViewCour(Context context)
	{
		super(context);

		_context = context;

		View view = LayoutInflater.from(context).inflate(R.layout.cour_v_cour, this, true);
		rbThird = (RadioButton) view.findViewById(R.id.amc_rb_third);
		rbSelf = (RadioButton) view.findViewById(R.id.amc_rb_self);
		rbDada = (RadioButton) view.findViewById(R.id.amc_rb_dada);
		rbEle = (RadioButton) view.findViewById(R.id.amc_rb_ele);
		rbSendPrint = (RadioButton) view.findViewById(R.id.amc_rb_print);
		rbSendNew = (RadioButton) view.findViewById(R.id.amc_rb_new);

		vThird = view.findViewById(R.id.amc_v_third);
		vSend = view.findViewById(R.id.amc_v_send);

		tvThird = (TextView) view.findViewById(R.id.amc_tv_third);
		tvThirdStatus = (TextView) view.findViewById(R.id.amc_tv_third_status);

		lvThird = (ListView) view.findViewById(R.id.amc_lv_third);

		// Runs before any listener is attached, so restoring the saved mode with setChecked does
		// not post it back to the server.
		showCourInfo();

		CompoundButton.OnCheckedChangeListener onCheckChangeListener = getOnCheckedChangeListener();
		rbThird.setOnCheckedChangeListener(onCheckChangeListener);
		rbSelf.setOnCheckedChangeListener(onCheckChangeListener);
		rbDada.setOnCheckedChangeListener(onCheckChangeListener);
		rbEle.setOnCheckedChangeListener(onCheckChangeListener);

		rbSendPrint.setOnCheckedChangeListener(_onCheckChangeListenerSend);
		rbSendNew.setOnCheckedChangeListener(_onCheckChangeListenerSend);

		// Long-pressing the courier name opens a call dialog, but only once a partnered courier is
		// known.
		tvThird.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				showDialogCourOpt();
				return true;
			}
		});
	}

	/**
	 * Sets the mode button and the panels from the saved mode; a mode matching no case leaves the
	 * buttons and panels as the layout inflated them.
	 */
	private void showCourInfo()
	{
		// courier modes: 1 self, 2 third party, 4 ele, 8 dada
		switch(mShop.getCourMode())
		{
			case SELF:
				rbSelf.setChecked(true);
				vThird.setVisibility(View.GONE);
				vSend.setVisibility(View.GONE);
				break;
			case THIRD:
				rbThird.setChecked(true);
				selectThird();
				break;
			case DADA:
				rbDada.setChecked(true);
				showSend(View.GONE);
				break;
			case ELE:
				rbEle.setChecked(true);
				showSend(View.GONE);
				break;
		}
	}

	/**
	 * Each call builds a new listener. Only the button becoming checked acts, so the sibling being
	 * unchecked sends nothing. The panels change at once, before the server replies.
	 */
	private CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener()
	{
		return new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					switch(buttonView.getId())
					{
						case R.id.amc_rb_third:
							selectThird();
							rqSetCour(THIRD);
							break;
						case R.id.amc_rb_self:
							rqSetCour(SELF);

							vThird.setVisibility(View.GONE);
							vSend.setVisibility(View.GONE);
							break;
						case R.id.amc_rb_dada:
							rqSetCour(DADA);

							vSend.setVisibility(View.VISIBLE);
							vThird.setVisibility(View.GONE);
							break;
						case R.id.amc_rb_ele:
							rqSetCour(ELE);

							vSend.setVisibility(View.VISIBLE);
							vThird.setVisibility(View.GONE);
							break;
					}
				}
			}
		};
	}

	/**
	 * Shows the send options and checks the button that matches tag2. The argument sets the
	 * third-courier panel, for example GONE for dada and ele, VISIBLE for third.
	 */
	private void showSend(int visibilityThird)
	{
		vSend.setVisibility(View.VISIBLE);

		// tag2 bit 4 marks the new print mode
		if(MyUtils.and(mShop.getTag2(), 4))
			rbSendNew.setChecked(true);
		else
			rbSendPrint.setChecked(true);

		vThird.setVisibility(visibilityThird);
	}

	/**
	 * Does nothing without a partnered courier, since the call button needs its phone number.
	 */
	private void showDialogCourOpt()
	{
		if(mShop.getCour() == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);

		builder.setPositiveButton(R.string.dt_call, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MyUtils.call(_context, mShop.getCour().getTel());
			}
		});

		builder.create().show();
	}

	/**
	 * Uses the cached partnered courier when present, otherwise fetches it. The full courier list
	 * is fetched only while no list has loaded yet.
	 */
	private void selectThird()
	{
		showSend(View.VISIBLE);

		if(mShop.getCour() != null)
			showCour();
		else
			rqGetCour();

		if(_listAllCour == null)
			rqGetAllCour();
	}

	/**
	 * Only ever makes the pending-status label visible; this method never hides it again.
	 */
	private void showCour()
	{
		tvThird.setText(mShop.getCour().getName());
		if(mShop.getCour().getStatus() == CoopStatus.APPLY)
		{
			tvThirdStatus.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Three cases. With no partner, the entry can be applied for after confirmation. The current
	 * partner's name gives a repeat notice. Any other entry gives a notice and logs both couriers.
	 */
	private AdapterView.OnItemLongClickListener _onItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			if(mShop.getCour() == null)
			{
				showDialogCourCoopApply(_listAllCour.get(position));
			}
			else if(_listAllCour.get(position).getName().equals(mShop.getCour().getName()))
			{
				toast(R.string.amc_t_cour_apply_again);
			}
			else
			{
				toast(R.string.amc_t_cour_apply);

				// record the current and the requested courier for diagnosis
				StringBuilder sbInfo = new StringBuilder();
				sbInfo.append("courCur = ").append(mShop.getCour().getId()).append("-").append(mShop.getCour().getName())
						.append("-taxBase = ").append(mShop.getCour().getTaxBase())
						.append(" -taxRadio = ").append(mShop.getCour().getTaxRadio());

				BeanCour beanCourNeed = _listAllCour.get(position);
				sbInfo.append("courNeed = ").append(beanCourNeed.getId()).append("-").append(beanCourNeed.getName())
						.append("-taxBase = ").append(beanCourNeed.getTaxBase())
						.append(" -taxRadio = ").append(beanCourNeed.getTaxRadio());

				// Records the current and requested courier ids, names, taxBase and taxRadio
				// values as one string.
				MyUtils.addBugInfo(getClass(), 5, sbInfo);
			}

			return true;
		}
	};

	private void showDialogCourCoopApply(BeanCour beanCour)
	{
		StringBuilder sbMessage = new StringBuilder();
		// The dialog text is the courier name placed between two string resources.
		sbMessage.append(this.getResources().getString(R.string.amc_d_cour_apply_1)).append(beanCour.getName())
				.append(this.getResources().getString(R.string.amc_d_cour_apply_2));

		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(R.string.dialog_alert).setMessage(sbMessage)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						rqCoopApply(beanCour);
					}
				}).create().show();
	}


	//region requests

	private void rqGetCour()
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// Requests the shop's partnered courier by the shop id.
		params.put("pid", mShop.getId());

		String url = MyProperUtil.getUrl(_context, "get_partner");

		new DhNet(url, params).doGetInDialog(new NetTask(_context)
		{
			@Override
			public void doInUI(Response response, Integer transfer)
			{
				// Only code 1069 stores the courier and shows it; any other code shows the server
				// message as a toast.
				switch(BbgJSONUtil.getInt(response.jSON(), "code", 0))
				{
					case 1069:
						mShop.setCour(new BeanCour(JSONUtil.getJSONObject(response.jSON(), "data")));
						showCour();
						break;
					default:
						toast(JSONUtil.getString(response.jSON(), "message"));
						break;
				}
			}
		});
	}

	private void rqGetAllCour()
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// Asks for one page of up to 1000 couriers starting at offset 0.
		params.put("offset", 0);
		params.put("pageSize", 1000);

		String url = MyProperUtil.getUrl(_context, "get_all_cour_list");

		new DhNet(url, params).doGetInDialog(new NetTask(_context)
		{
			@Override
			public void doInUI(Response response, Integer transfer)
			{
				// Codes other than 1068 are ignored, so _listAllCour stays null and the next
				// selectThird fetches again.
				switch(BbgJSONUtil.getInt(response.jSON(), "code", 0))
				{
					case 1068:
					{
						JSONArray jArr = JSONUtil.getJSONArray(response.jSON(), "data");
						_listAllCour = new ArrayList<>(jArr.length());
						for(int i = 0; i < jArr.length(); i++)
							_listAllCour.add(new BeanCour(JSONUtil.getJSONObjectAt(jArr, i)));

						_adapterAllCour = new AdapterCour(_context, _listAllCour);
						lvThird.setAdapter(_adapterAllCour);
						// The long-click listener is attached only after the list exists, so the
						// position it receives always indexes into _listAllCour.
						lvThird.setOnItemLongClickListener(_onItemLongClickListener);
					}
					break;
				}
			}
		});
	}

	private void rqCoopApply(final BeanCour beanCour)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("cid", beanCour.getId());
		map.put("pid", mShop.getId());

		String url = MyProperUtil.getUrl(_context, "cour_coop_apply");

		// A plain post with packed data; unlike the two GET requests it shows no progress dialog.
		new DhNet(url, MyUtils.packPostData(map)).doPost(new NetTask(_context)
		{
			@Override
			public void doInUI(Response response, Integer transfer)
			{
				int code = BbgJSONUtil.getInt(response.jSON(), "code", 0);
				switch(code)
				{
					case 1064:
						// On 1064 the bean takes the id returned in data, is marked APPLY and
						// becomes the shop's courier, so showCour then shows the pending label.
						beanCour.setId(JSONUtil.getLong(response.jSON(), "data"));
						beanCour.setStatus(CoopStatus.APPLY);
						mShop.setCour(beanCour);
						showCour();
						break;
				}
			}
		});
	}

	/**
	 * Only the new button maps to a bit (4). Print maps to 0, which posts nothing. Because the
	 * buttons toggle together, choosing print unchecks new and clears bit 4; choosing new sets it.
	 */
	private CompoundButton.OnCheckedChangeListener _onCheckChangeListenerSend = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			int tagChecked = 0;
			if(isChecked)
			{
				switch(buttonView.getId())
				{
					case R.id.amc_rb_print:
						tagChecked = 0;
						break;
					case R.id.amc_rb_new:
						tagChecked = 4;
						break;
				}

				if(tagChecked > 0)
					NetUtil.rqSetTag(0, tagChecked, true);
			}
            else
            {
				switch(buttonView.getId())
				{
					case R.id.amc_rb_print:
						tagChecked = 0;
						break;
					case R.id.amc_rb_new:
						tagChecked = 4;
						break;
				}

				if(tagChecked > 0)
					NetUtil.rqSetTag(0, tagChecked, false);
            }
		}
	};

	/**
	 * Posts the shop id, the mode value and the shop's uid as editor.
	 */
	private void rqSetCour(final int courMode)
	{
		NetBbg.postBbgUi(new NetBbg.PostBbg()
		{
			@Override
			public String urlPath()
			{
				return "mer/set_cour";
			}

			@Override
			public Map<String, Object> request()
			{
				Map<String, Object> rqMap = new HashMap<>();
				rqMap.put("id", mShop.getId());
				rqMap.put("courType", courMode);
				rqMap.put("editor", mShop.getUid());

				return rqMap;
			}

			@Override
			public void response(JSONObject jo)
			{
				if(NetBbg.isSuc(jo))
				{
					// The mode is saved only after the server accepts it, so a failed reply lets
					// showCourInfo redraw the earlier mode.
					mShop.setCourMode(courMode);

					toast(R.string.t_set_suc);
				}
				else
				{
					// restore the saved mode without posting it again
					setCourListener(null);
					showCourInfo();
					setCourListener(getOnCheckedChangeListener());
				}
			}
		});
	}

	//endregion

	private void setCourListener(CompoundButton.OnCheckedChangeListener listener)
	{
		rbThird.setOnCheckedChangeListener(listener);
		rbSelf.setOnCheckedChangeListener(listener);
		rbDada.setOnCheckedChangeListener(listener);
		rbEle.setOnCheckedChangeListener(listener);
	}

	private void toast(int resId)
	{
		Toast.makeText(_context, resId, Toast.LENGTH_SHORT).show();
	}

	private void toast(String msg)
	{
		Toast.makeText(_context, msg, Toast.LENGTH_SHORT).show();
	}
}
