/*
 * Lists past stock checks of one warehouse. The adapter is set first over an empty list; the
 * LogicStock callback then refills that list and notifies the adapter, so each row shows a check
 * time and a user id.
 */
package com.seldevan.supply.stock;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 盘库历史列表
 * 
 */
public final class ActCheckStockLog extends BaseAct {

  @InjectView(id = R.id.acsl_wtb)
  private WdTopBar wtb;
  @InjectView(id = R.id.acsl_lv)
  private ListView lv;

  private final List<GoodsStockCheckDO> list = new ArrayList<GoodsStockCheckDO>();
  private BaseAdapter ada;
  /**
   * Fixed pattern and locale, so times read the same under any device setting.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat(
      "yyyy-MM-dd HH:mm", Locale.CHINA);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_check_stock_log);

    String whName = getIntent().getStringExtra(ActStockMain.EXTRA_WH_NAME);
    wtb.setText(new StringBuilder(whName == null ? "" : whName)
        .append("/").append(getString(R.string.stock_check_log)).toString());

    ada = new BaseAdapter() {

      @Override
      public int getCount() {
        return list.size();
      }

      @Override
      public Object getItem(int position) {
        return list.get(position);
      }

      @Override
      public long getItemId(int position) {
        return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        // Reuses the recycled TextView and sets padding and size only on a new one.
        if (convertView == null) {
          tv = new TextView(ActCheckStockLog.this);
          tv.setPadding(24, 28, 24, 28);
          tv.setTextSize(15f);
        } else {
          tv = (TextView) convertView;
        }

        GoodsStockCheckDO c = list.get(position);
        // A time of 0 or less shows "-" instead of a date.
        String s = c.getTime() > 0l ? sdf.format(new Date(c.getTime())) : "-";
        tv.setText(new StringBuilder(s)
            .append("  uid:").append(c.getUid1()).toString());

        return tv;
      }

    };
    lv.setAdapter(ada);

    // Passed on as it is, even when null.
    Long whid = (Long) getIntent().getSerializableExtra(ActStockMain.EXTRA_WHID);
    LogicStock.getIns().rqListCheckStock(whid, new LogicStock.CallbackListCheck() {

      @Override
      public void onResult(List<GoodsStockCheckDO> data) {
        list.clear();
        // A null result leaves the list empty.
        if (data != null) {
          list.addAll(data);
        }
        ada.notifyDataSetChanged();
      }
    });

  }

}
