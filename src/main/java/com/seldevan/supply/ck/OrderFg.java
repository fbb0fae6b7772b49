/*
 * Order tab: it chooses a meal, shows that meal's order summary through OrderAdapterSum and lets
 * the title switch meals. initTimeChecked reads LogicCk's meals, puts yesterday's copy of the
 * latest meal in slot 0 of _times, picks _iTime and stores that index in LogicCk. With no meals it
 * offers TimeAct, and a RESULT_OK from TimeAct rebuilds the choice. The title, the choice dialog
 * and the adapter all index _times with _iTime.
 */
package com.seldevan.supply.ck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seldevan.common.widget.WdTopBar;
import com.vellerix.mer.R;

import java.util.List;

import net.duohuo.dhroid.ioc.InjectUtil;
import net.duohuo.dhroid.ioc.annotation.InjectView;

/**
 * 订货
 * 
 */
public final class OrderFg extends Fragment {

  @InjectView(id = R.id.bal_lv)
  private ListView lv;

  @InjectView(id = R.id.bal_wtb)
  private WdTopBar wtb;

  /** 当前选中的餐的下标 */
  private int _iTime;
  /** 收货餐 */
  private TimeDO[] _times;

  private LogicCk _logic = LogicCk.getIns();
  private OrderAdapterSum _adapterSum;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.base_act_lv, null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    InjectUtil.inject(this);

    wtb.setGoneBack();
    wtb.setTextRight(R.string.statistics, new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        startActivity(new Intent(getContext(), ActStatCk.class));
      }
    });

    initTimeChecked();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // TimeAct sets RESULT_OK after a saved change and leaves LogicCk's index at -1, so the meals
    // and the default choice are worked out again.
    if (resultCode == Activity.RESULT_OK) {
      initTimeChecked();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (_adapterSum != null) {
      _adapterSum.removeLineChangedWatcher();
    }
  }

  private void initTimeChecked() {
    List<TimeDO> times = _logic.getTimes();
    if (times != null) {
      _iTime = _logic.getItime();
      if (_iTime < 0) {// 未记录，获取最适合的餐
        int len = times.size();
        if (len > 0) {
          long deadlineMax = Long.MAX_VALUE;
          long deadlineMin = 0;
          TimeDO timeMax = null;// 最晚一餐
          // Slot 0 is kept for yesterday's copy of the latest meal, so list item k lands in slot
          // k+1.
          _times = new TimeDO[len + 1];
          int i;
          for (i = 0; i < len;) {
            TimeDO timeDO = times.get(i);
            // The pre-increment leaves i at the new slot, so _iTime is an index into _times, not
            // into the list.
            _times[++i] = timeDO;
            long deadline = timeDO.initDeadline();
            // deadlineMax tracks the smallest deadline and deadlineMin the largest. With strict
            // comparisons, the first of several equal deadlines wins.
            if (deadline < deadlineMax) {// 寻找最小的
              deadlineMax = deadline;
              _iTime = i;
            }
            if (deadline > deadlineMin) {
              deadlineMin = deadline;
              timeMax = timeDO;
            }
          }
          _times[0] = timeMax.getYesterday();
          // The copy is also put at the head of LogicCk's list, so list positions match _times
          // indices from here on.
          times.add(0, _times[0]);
          // This is the midpoint between yesterday's latest deadline and the earliest coming one.
          // With deadlines at 10:00 and 16:00 of one day, the copy is due 16:00 the day before and
          // the midpoint is 01:00. At 00:30 the midpoint is still ahead, so yesterday's meal is
          // chosen; at 08:00 the 10:00 meal stays.
          long deadlineMid = (_times[0].getDeadline() + _times[_iTime].getDeadline()) / 2;
          if (deadlineMid > System.currentTimeMillis()) {
            _iTime = 0;// 中间时间比当前时间大，使用昨天的最晚一餐
          }
          initHasTimes();
          _logic.setItime(_iTime);
        } else {
          showDialogAddTimesForStart();
        }
      } else {
        // An earlier pass already put yesterday's copy at index 0 of the list, so the stored
        // _iTime is used as it is.
        _times = times.toArray(new TimeDO[times.size()]);
        initHasTimes();
      }
    }
  }

  private void initHasTimes() {
    showTimeChecked();
    wtb.setOnClickListenerTitle(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showDialogMealChoice();
      }
    });

    _adapterSum = new OrderAdapterSum(this, _times[_iTime]);
    lv.setAdapter(_adapterSum);
  }

  private void showTimeChecked() {
    wtb.setText(_times[_iTime]);
  }

  private void showDialogAddTimesForStart() {
    new AlertDialog.Builder(getContext()).setTitle(R.string.dialog_alert)
        .setMessage(R.string.ck_dm_add_time_for_start)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            startActivityForResult(new Intent(getContext(), TimeAct.class), 0);
          }
        }).create().show();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  private void showDialogMealChoice() {
    // TimeDO implements CharSequence, so _times serves directly as the item array, and dialog
    // positions are _times indices.
    new AlertDialog.Builder(getContext()).setSingleChoiceItems(_times, _iTime,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            // Picking the current meal only closes the dialog. Picking another updates the title,
            // moves the adapter to that meal and stores the index for the next initTimeChecked.
            if (which != _iTime) {
              _iTime = which;
              showTimeChecked();
              _adapterSum.switchTime(_times[which]);
              _logic.setItime(which);
            }
            dialog.dismiss();
          }
        }).create().show();
  }
}
