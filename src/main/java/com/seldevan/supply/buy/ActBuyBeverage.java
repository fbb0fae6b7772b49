/*
 * Lists the shop's customers, each with its most recent order, so one can be picked to buy on
 * their behalf. On first entry, init fetches the last orders into a map keyed by customer id. It
 * then loads the customers, by level for wholesalers and through a buyers request otherwise, and
 * shows them through the adapter. Later entries reuse the static caches until loginOut clears
 * them. Tapping a row hands that customer to ActBuyBeverageCustomer with the row position as
 * request code, and a positive result is recorded as a fresh last order.
 */
package com.seldevan.supply.buy;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.common.activity.BaseActLv;
import com.seldevan.common.level.LevelDO;
import com.seldevan.common.level.LevelDpmDO;
import com.seldevan.common.level.LogicLevel;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.ShopType;
import com.seldevan.supply.basic.CustomerDO;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActBuyBeverage extends BaseActLv
{
	/**
	 * Static, so it outlives this activity; its order matches the list rows, and onActivityResult
	 * indexes it by request code.
	 */
	private static List<CustomerDO> _customers;
	/**
	 * Customer id to last order; always filled before _customers is set, so the adapter never
	 * reads it while null.
	 */
	private static LongSparseArray<OrderLast> _mapOrderLast;

	private AdapterCustomer _adapter;

	@Override
	protected void init()
	{
		wtb.setText(R.string.ws_replace_customer_buy);

		// Only _customers is checked: if the order request succeeded but customer loading failed,
		// the next entry fetches both again.
		if(_customers==null)
			rqGetOrdersLast();
		else
			showCustomers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// RESULT_OK (-1) and RESULT_CANCELED (0) both fail this test, so only a positive amount
		// counts as a placed order.
		if(resultCode>0)
		{//下单成功，resultCode为订单金额
			// requestCode is the list position given to startActivityForResult; any earlier entry
			// for this id is replaced.
			_mapOrderLast.put(_customers.get(requestCode).getId()
					, new OrderLast(resultCode));
			_adapter.notifyDataSetChanged();
			// Passes success on to whoever started this screen.
			setResult(Activity.RESULT_OK);
		}
	}

	/**获取各顾客的最近订单*/
	private void rqGetOrdersLast()
	{
		ShopBean shop=ShopBean.getIns();
		StringBuilder url=new StringBuilder("supply/getLastOrdersDpm")
			.append("?sid=").append(shop.getId())
			.append("&st=").append(shop.getType());
		NetBbg.getBbgUi(url, false, new Handler(){
			@Override
			public void handleMessage(Message msg
					)
			{
				// On failure nothing is shown and both caches keep their previous values.
				if(!NetBbg.isSuc(msg))
					return;

				JSONArray ja=BbgJSONUtil.getJSONArray((JSONObject)msg.obj
						, "data");
				final int N=ja.length();
				LongSparseArray<OrderLast> mapOrderLast
					=new LongSparseArray<OrderLast>(N);
				_mapOrderLast=mapOrderLast;
				JSONArray jaItem;
				for(int i=0;i<N;i++)
				{
					try{
						// Each element is an array whose index 0 is the customer id; OrderLast
						// reads indexes 1 to 4, and an element that fails to parse is skipped.
						jaItem=ja.getJSONArray(i);
						mapOrderLast.put(jaItem.getLong(0), new OrderLast(jaItem));
					} catch(JSONException e){
						e.printStackTrace();
					}
				}
				// Customers load only after the orders arrive, so every row can look up its order.
				initCustomers();
			}
		});
	}

	/**初始化所有顾客*/
	private void initCustomers()
	{
		final ShopBean shop=ShopBean.getIns();
		if(shop.getType()==ShopType.TYPE_WHOLESALER)
		{//按等级加载顾客
			LogicLevel.getIns().getList(new CallbackBbg(){
				@Override
				public void suc(Object rs)
				{
					List<LevelDO> levels=(List<LevelDO>)rs;
					List<CustomerDO> customers=new ArrayList<CustomerDO>();
					_customers=customers;
					// Numbering is 1-based and runs on across levels: levels holding 2 and 3
					// customers give numbers 1 to 5, and ungraded customers then start at 6.
					int customerNo=0;
					LevelDO level;
					List<LevelDpmDO> dpms;
					LevelDpmDO dpm;
					int i,j,len,lenj;
					len=levels.size();
					for(i=0;i<len;i++)
					{
						level=levels.get(i);
						dpms=level.getDpms();
						// A level without customers adds nothing.
						if(dpms==null)
							continue;

						for(j=0,lenj=dpms.size();j<lenj;j++)
						{
							dpm=dpms.get(j);
							customers.add(new CustomerDO(dpm, ++customerNo));
						}
					}

					// Customers without a level are appended after all graded ones.
					dpms=LogicLevel.getIns().getUngradedDpms();
					if(dpms!=null)
					{
						for(j=0,lenj=dpms.size();j<lenj;j++)
						{
							dpm=dpms.get(j);
							customers.add(new CustomerDO(dpm, ++customerNo));
						}
					}

					showCustomers();
				}
			});

			// Wholesalers stop here and skip the buyers request below.
			return;
		}

		StringBuilder url=new StringBuilder("org/getBuyers")
			.append("?id=").append(shop.getId())
			.append("&st=").append(shop.getType());
		NetBbg.getBbgUi(url, false, new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				if(!NetBbg.isSuc(msg))
					return;

				JSONArray ja=BbgJSONUtil.getJSONArray((JSONObject)msg.obj
						, "data");
				final int N=ja.length();
				List<CustomerDO> customers=new ArrayList<CustomerDO>(N);
				_customers=customers;
				for(int i=0;i<N;)
				{
					// The object at i is read before ++i runs, so element i gets number i+1.
					customers.add(new CustomerDO(
							BbgJSONUtil.getJSONObjectAt(ja, i), ++i));
				}

				showCustomers();
			}
		});
	}

	/**显示所有顾客*/
	private void showCustomers()
	{
		_adapter=new AdapterCustomer();
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
			{
				// The customer is handed over through a static setter before the activity starts.
				ActBuyBeverageCustomer.setCustomer(_customers.get(position));
				startActivityForResult(new Intent(ActBuyBeverage.this
						, ActBuyBeverageCustomer.class), position);
			}
		});
	}

	/**
	 * Clears both caches so the next account fetches its own customers and orders.
	 */
	public static void loginOut()
	{
		_customers=null;
		_mapOrderLast=null;
	}

	/**顾客列表适配器*/
	private class AdapterCustomer extends BaseAdapter
	{
		private LayoutInflater _inf=LayoutInflater.from(ActBuyBeverage.this);
		private Resources _res=getResources();

		@Override
		public int getCount()
		{
			return _customers.size();
		}

		@Override
		public CustomerDO getItem(int position)
		{
			return _customers.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// The position doubles as the id; the click handler and request code also work by
			// position.
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent
				)
		{
			ViewHolder holder;
			// A recycled row reuses the holder stored in its tag.
			if(v==null)
			{
				holder=new ViewHolder();
				v=_inf.inflate(R.layout.supply_item_customer_buy, null);
				holder.tvName=(TextView)v.findViewById(R.id.sicb_tv_name);
				holder.tvAddr=(TextView)v.findViewById(R.id.sicb_tv_addr);
				holder.tvDay=(TextView)v.findViewById(R.id.sicb_tv_day);
				holder.tvTotal=(TextView)v.findViewById(R.id.sicb_tv_total);
				holder.tvStatus=(TextView)v.findViewById(R.id.sicb_tv_status);
				holder.tvStatusTime=(TextView)v.findViewById(R.id.sicb_tv_status_time);
				v.setTag(holder);
			}
			else holder=(ViewHolder)v.getTag();

			CustomerDO customerDO=_customers.get(position);
			holder.tvName.setText(customerDO.getName());
			holder.tvAddr.setText(customerDO.getAddr());

			// A customer with no entry in the map gets the "no buy" text.
			OrderLast order=_mapOrderLast.get(customerDO.getId());
			if(order!=null)
			{
				holder.tvDay.setText(MyUtils.getDay(order.day));
				holder.tvTotal.setText(MyUtils.getMoneyWithLabel(order.total));
				holder.tvStatus.setText(_res.getString(order.getStatusResId()));
				holder.tvStatusTime.setText(MyUtils
						.getFormatDateNoYearSingleLine(order.timeStatus));
			}
			else
			{
				// Every field is reset because a recycled row may still show another customer's
				// order.
				holder.tvDay.setText(R.string.supply_no_buy);
				holder.tvTotal.setText("");
				holder.tvStatus.setText("");
				holder.tvStatusTime.setText("");
			}

			return v;
		}
	}

    private class ViewHolder
	{
    	private TextView tvName;
    	private TextView tvAddr;
    	private TextView tvDay;
		private TextView tvTotal;
		private TextView tvStatus;
		private TextView tvStatusTime;
	}

    private class OrderLast
    {
    	int total;
    	byte status;
    	int day;
    	long timeStatus;

		/**
		 * Reads total, status, day and status time from indexes 1 to 4 of the server array.
		 */
		OrderLast(JSONArray ja) throws JSONException
		{
			total=ja.getInt(1);
			status=(byte)ja.getInt(2);
			day=ja.getInt(3);
			timeStatus=ja.getLong(4);
		}

		/**
		 * Built locally after a successful order: the status is fixed, and day and status time
		 * come from the current moment.
		 */
		OrderLast(int total)
		{
			this.status=6;
			this.total=total;
			day=MyUtils.getDay(Calendar.getInstance());
			timeStatus=System.currentTimeMillis();
		}

		int getStatusResId()
		{
			// A status not matched below keeps the empty string resource.
			int statusRes=com.seldevan.common.R.string.empty;
			switch(status)
			{
			// New and seen orders share one label.
			case OrderStatusNew.ORDER_STATUS_NEW:
			case OrderStatusNew.ORDER_STATUS_SAW:
				statusRes=R.string.order_status_new;
				break;
			case OrderStatusNew.ORDER_STATUS_SHOP_ACCEPT:
				statusRes=R.string.order_status_accept;
				break;
			case OrderStatusNew.ORDER_STATUS_SHOP_HAND_OUT:
				statusRes=R.string.wso_status_handout;
				break;
			case OrderStatusNew.ORDER_STATUS_GOT_GOODS:
				statusRes=R.string.order_status_got_goods;
				break;
			case OrderStatusNew.ORDER_STATUS_COUR_ARRIVE:
				statusRes=R.string.order_status_cour_arrive;
				break;
			case OrderStatusNew.ORDER_STATUS_COUR_FINISH:
				statusRes=R.string.order_status_cour_finish;
				break;
			}
			return statusRes;
		}
	}
}
