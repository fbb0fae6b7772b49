/*
 * Stock-taking entry for one warehouse. onCreate asks LogicStock for the warehouse's goods stock
 * and lists each item with its system quantity beside an editable count. onSubmit reads every
 * count, falls back to the system quantity where a row was never drawn, and posts all counts in
 * one supply/checkStock request; the screen closes on success. stocks and etMap are filled
 * together and keyed by list position.
 */
package com.seldevan.supply.stock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONObject;

/**
 * 盘库录入界面
 */
public final class ActCheckStock extends BaseAct {

  @InjectView(id = R.id.acs_wtb)
  private WdTopBar wtb;
  @InjectView(id = R.id.acs_lv)
  private ListView lv;
  @InjectView(click = "onSubmit", id = R.id.acs_bt_submit)
  private Button btSubmit;

  private Long whid;
  private final List<GoodsStockDO> stocks = new ArrayList<GoodsStockDO>();
  /**
   * Maps each position to the EditText last built for that row; a row never drawn has no entry.
   */
  private final Map<Integer, EditText> etMap = new HashMap<Integer, EditText>();
  private final ShopBean shop = ShopBean.getIns();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_check_stock);

    // whid is null when the extra is absent; the request then omits it, and a missing name gives
    // an empty title part.
    whid = (Long) getIntent().getSerializableExtra(ActStockMain.EXTRA_WHID);
    String whName = getIntent().getStringExtra(ActStockMain.EXTRA_WH_NAME);
    wtb.setText(new StringBuilder(whName == null ? "" : whName)
        .append("/").append(getString(R.string.stock_check)).toString());

    LogicStock.getIns().rqListStock(whid, new LogicStock.CallbackListStock() {

      @Override
      public void onResult(List<GoodsStockDO> list) {
        // Both are cleared before the new adapter is set, so positions in etMap refer to the new
        // list.
        stocks.clear();
        etMap.clear();
        if (list != null) {
          stocks.addAll(list);
        }
        lv.setAdapter(new BaseAdapter() {

          @Override
          public int getCount() {
            return stocks.size();
          }

          @Override
          public Object getItem(int position) {
            return stocks.get(position);
          }

          @Override
          public long getItemId(int position) {
            return position;
          }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built on every call and convertView is not reused, so each EditText
            // lives only until its row is drawn again.
            LinearLayout row = new LinearLayout(ActCheckStock.this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(16, 16, 16, 16);

            GoodsStockDO s = stocks.get(position);

            TextView tv = new TextView(ActCheckStock.this);
            tv.setText("gid:" + s.getGid() + " " + s.getStock() + s.getUnit());
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 2));

            EditText et = new EditText(ActCheckStock.this);
            EditText old = etMap.get(position);
            // Text typed in the row's previous EditText carries over: with system stock 12 and 10
            // typed, a rebuilt row shows 10, not 12.
            et.setText(old != null ? old.getText().toString() : String.valueOf(s.getStock()));
            et.setLayoutParams(new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            etMap.put(position, et);

            row.addView(tv);
            row.addView(et);

            return row;
          }

        });
      }
    });
  }

  /**
   * 提交盘库
   */
  public void onSubmit(View v) {
    final List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    int len = stocks.size();
    // Any count that parseInt rejects, such as an empty field or 7.5, shows a toast and stops the
    // whole submit before anything is sent.
    for (int i = 0; i < len; i++) {
      GoodsStockDO s = stocks.get(i);
      EditText et = etMap.get(i);
      int actual = s.getStock();// 实盘数量，默认为系统数量
      if (et != null) {// 获取用户输入值
        try {
          actual = Integer.parseInt(et.getText().toString().trim());
        } catch (Exception e) {// 录入非法
          Toast.makeText(this, R.string.stock_num_invalid,
              Toast.LENGTH_SHORT).show();
          return;
        }
      }
      Map<String, Object> it = new HashMap<String, Object>();
      it.put("gid", s.getGid());
      it.put("gt", s.getGt());
      it.put("unit", s.getUnit());
      it.put("unitOg", s.getUnitOg());
      it.put("numUnit", s.getNumUnit());
      it.put("actual", actual);// 实盘数量
      list.add(it);
    }
    // The body holds the shop id, the warehouse when known, the editing user and one map per item
    // with its actual count.
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("sid", shop.getId());
    if (whid != null) {
      map.put("whid", whid);
    }
    map.put("editor", shop.getUid());
    map.put("items", list);
    NetBbg.postBbgUi("supply/checkStock", map, true, new Handler() {

      @Override
      public void handleMessage(Message msg) {
        JSONObject jo = (JSONObject) msg.obj;
        // A failed response leaves the screen open with the entered counts.
        if (NetBbg.isSuc(jo)) {
          Toast.makeText(ActCheckStock.this,
              R.string.stock_check_ok, Toast.LENGTH_SHORT).show();
          finish();
        }
      }
    });
  }
}
