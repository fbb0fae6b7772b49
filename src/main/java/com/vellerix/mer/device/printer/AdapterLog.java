/*
 * Shows a list of print log entries as rows, each with the entry's formatted time and a success or
 * failure label. Row views are recycled: the first time a row is built, its two text views are
 * looked up and kept in a holder attached to the row. Later binds reuse that holder. The list
 * passed to the constructor is read directly on every call, so it must not be null.
 */
package com.vellerix.mer.device.printer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

/** 打印日志Adapter */
final class AdapterLog extends BaseAdapter {
    private LayoutInflater _inflater;
    /**
     * Stored as given, not copied, so changes to it appear once the list view refreshes.
     */
    private List<BeanPrintLog> _listLog;

    public AdapterLog(Context mContext, List<BeanPrintLog> listLog) {
        this._inflater = LayoutInflater.from(mContext);
        this._listLog = listLog;
    }

    @Override
    public int getCount() {
        return _listLog.size();
    }

    @Override
    public Object getItem(int position) {
        return _listLog.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever entries are added or removed.
        return position;
    }

    private class ViewHolder {
        TextView tvTime;
        TextView tvStatus;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so a new row is inflated and its
        // views cached in the tag. A recycled row must already carry a ViewHolder tag, which the
        // cast relies on.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.printer_item_log, null);
            viewHolder = new ViewHolder();
            viewHolder.tvTime = (TextView) convertView
                    .findViewById(R.id.pil_tv_time);
            viewHolder.tvStatus = (TextView) convertView
                    .findViewById(R.id.pil_tv_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every bind sets both texts, so a recycled row never shows data left over from its
        // previous entry.
        BeanPrintLog bean = _listLog.get(position);
        viewHolder.tvTime.setText(MyUtils.getFormatDate(bean.getTime()));
        // A true status shows the success string and a false status shows the error string.
        viewHolder.tvStatus
                .setText(bean.isStatus() ? R.string.app_tv_log_suc : R.string.app_tv_log_error);
        return convertView;
    }

}
