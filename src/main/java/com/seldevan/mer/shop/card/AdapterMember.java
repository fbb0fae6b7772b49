/*
 * Binds members to list rows. Each row shows the name, the balance, the last charge date, the end
 * date or a permanent label, and a phone number split into two parts. Rows use the same
 * inflate-once, holder-in-tag recycling as the other list adapters here. The member list is read
 * by reference on each call, so the rows track the caller's list.
 */
package com.seldevan.mer.shop.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterMember extends BaseAdapter {

    private List<BeanItemMember> _listMember;

    private LayoutInflater _inflater;

    AdapterMember(Context mContext, List<BeanItemMember> listMember) {
        _inflater = LayoutInflater.from(mContext);
        _listMember = listMember;
        mContext.getResources();
    }

    @Override
    public int getCount() {
        return _listMember.size();
    }

    @Override
    public Object getItem(int position) {
        return _listMember.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, which is why the null-root lint warning is suppressed.
            convertView = _inflater.inflate(R.layout.item_member, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.im_tv_name);
            holder.tvBalance = (TextView) convertView
                    .findViewById(R.id.im_tv_balance);
            holder.tvTimeLastCharge = (TextView) convertView
                    .findViewById(R.id.im_tv_time_last);
            holder.tvTimeEnd = (TextView) convertView
                    .findViewById(R.id.im_tv_time_end);
            holder.tvTel7 = (TextView) convertView.findViewById(R.id.im_tv_tel7);
            holder.tvTel4 = (TextView) convertView.findViewById(R.id.im_tv_tel4);
            holder.vNameTel = convertView.findViewById(R.id.im_v_name_tel);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder attached on first inflation, so every field below
            // must be set again on each bind.
            holder = (ViewHolder) convertView.getTag();
        }
        BeanItemMember member = _listMember.get(position);
        holder.tvName.setText(member.getName());
        holder.tvBalance.setText(MyUtils.getMoneyWithLabel(member.getBalance()));
        // The last charge time is a primitive read with a default of 0, so it is always formatted,
        // even when the source had no value.
        holder.tvTimeLastCharge.setText(MyUtils.getFormatDate(member
                .getTimeLast()));
        // A null end time means the membership does not expire.
        if (member.getTimeEnd() != null)
            holder.tvTimeEnd.setText(MyUtils.getFormatDate(member.getTimeEnd()));
        else
            holder.tvTimeEnd.setText(R.string.permanent);

        String tel = member.getTel();
        // The name and phone block appears only when both the phone and the name are present.
        if (tel != null && member.getName() != null) {
            holder.vNameTel.setVisibility(View.VISIBLE);
            // Splits the number into everything but the last four characters and the last four. An
            // 11-character number gives 7 and 4; a shorter one than 4 goes whole into tvTel4.
            final int cut = Math.max(0, tel.length() - 4);
            holder.tvTel7.setText(tel.substring(0, cut));
            holder.tvTel4.setText(tel.substring(cut));
        } else {
            // Both branches set the visibility, because a recycled row would otherwise keep the
            // previous member's state.
            holder.vNameTel.setVisibility(View.GONE);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView tvName, tvBalance, tvTimeLastCharge, tvTimeEnd, tvTel7, tvTel4;
        View vNameTel;
    }

}
