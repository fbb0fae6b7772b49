/*
 * Shows the stock in and out log for the current shop. onCreate builds a GET url with optional
 * warehouse and goods filters from the extras. The response handler turns each entry into one line
 * of its op code, quantity and goods id. The adapter reads the rows list, which the handler
 * refills before notifying.
 */
package com.seldevan.supply.stock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 出入库明细列表
 * 
 */
public final class ActStockLogList extends BaseAct {

  /**
   * Callers must put Long values, because both extras are read back with getSerializableExtra and
   * cast to Long.
   */
  public static final String EXTRA_WHID = "whid";
  public static final String EXTRA_GID = "gid";

  @InjectView(id = R.id.asll_wtb)
  private WdTopBar wtb;
  @InjectView(id = R.id.asll_lv)
  private ListView lv;

  private final List<String> rows = new ArrayList<String>();
  private BaseAdapter ada;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_stock_log_list);

    wtb.setText(R.string.stock_log_title);
    
    ada = new BaseAdapter() {

      @Override
      public int getCount() {
        return rows.size();
      }

      @Override
      public Object getItem(int position) {
        return rows.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        if (convertView == null) {
          tv = new TextView(ActStockLogList.this);
          tv.setPadding(24, 24, 24, 24);
          tv.setTextSize(14f);
        } else {
          tv = (TextView) convertView;
        }
        tv.setText(rows.get(position));
        return tv;
      }

    };
    lv.setAdapter(ada);
    
    // fk is the current shop id, and max=100 asks for at most 100 entries. A whid and gid, when
    // given, narrow the log to that goods in that warehouse.
    StringBuilder url = new StringBuilder("supply/listStockLog")
      .append("?fk=").append(ShopBean.getIns().getId())
      .append("&max=100");   
    Long whid = (Long) getIntent().getSerializableExtra(EXTRA_WHID);
    Long gid = (Long) getIntent().getSerializableExtra(EXTRA_GID);
    if (whid != null) url.append("&whid=").append(whid);
    if (gid != null) url.append("&gid=").append(gid);
    NetBbg.getBbgUi(url, true, new Handler(){
      
      @Override
      public void handleMessage(Message msg) {
        JSONObject jo = (JSONObject) msg.obj;
        // Cleared before the success check, so a failed response leaves an empty list instead of
        // the previous rows.
        rows.clear();
        if (NetBbg.isSuc(jo)) {
          JSONArray ja = BbgJSONUtil.getJSONArray(jo, "data");
          // A response without a data array also leaves the list empty.
          if (ja != null) {
            int len = ja.length();
            
            for (int i = 0; i < len; i++) {
              // Missing fields show 0, for example "op:0 num:5 gid:0".
              JSONObject row = BbgJSONUtil.getJSONObjectAt(ja, i);
              rows.add("op:" + BbgJSONUtil.getInt(row, "op", 0)
                  + " num:" +  BbgJSONUtil.getInt(row, "num", 0)
                  + " gid:" +  BbgJSONUtil.getLong(row, "gid", 0));
            }
          }          
        }
        ada.notifyDataSetChanged();
      }
      
    });
  }
  
}
