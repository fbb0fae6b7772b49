/*
 * Shows the desks as a list of names with at most one desk highlighted: unselected rows have dark
 * gray text on a light gray background, the selected row white text on blue. Callers select a desk
 * with setChecked, which returns the chosen BeanDesk, and clear the choice with reset. Colors and
 * strings are read from resources once, in the constructor.
 */
package com.seldevan.mer.canteen;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldevan.mer.buy.desk.BeanDesk;
import com.vellerix.mer.R;

import java.util.List;

/************************************************************************
 * <pre>
 * File       : AdapterDesk.java
 * Description: 桌台列表
 * </pre>
 ***********************************************************************/
final class AdapterDesk extends BaseAdapter {

    private final List<BeanDesk> _listDesk;

    private final LayoutInflater _inf;

    private final int _blue;

    private final int _white;

    private final int _gray;

    private final int _grayLight;

    private final String _unitHuman;
    
    /** 当前选中项, -1:初始状态未选定 */
    private int _posiCur = -1;

    public AdapterDesk(Context mContext, List<BeanDesk> listDesk) {
        _inf = LayoutInflater.from(mContext);
        _listDesk = listDesk;
        Resources res = mContext.getResources();
        _unitHuman = res.getString(R.string.unit_human);
        _blue = res.getColor(com.seldevan.common.R.color.blue_light);
        _white = res.getColor(com.seldevan.common.R.color.white);
        _gray = res.getColor(R.color.gray_dark);
        _grayLight = res.getColor(R.color.gray_transparent);
    }

    @Override
    public int getCount() {
        return _listDesk.size();
    }

    @Override
    public Object getItem(int position) {
        return _listDesk.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder h;
        if (v == null) {
            h = new ViewHolder();
            v = _inf.inflate(R.layout.canteen_item_desk, null);
            h.tvName = (TextView) v.findViewById(R.id.bdi_tv_name);
            v.setTag(h);
        } else
            h = (ViewHolder) v.getTag();

        BeanDesk desk = _listDesk.get(position);

        h.tvName.setText(desk.getName());
        
        // If current desk is chosen, show it as blue
        if (position != _posiCur) {
            // Both branches set the text color and the background, because recycled rows keep the
            // colors of their previous position.
            h.tvName.setTextColor(_gray);
            v.setBackgroundColor(_grayLight);
        } else {
            h.tvName.setTextColor(_white);
            v.setBackgroundColor(_blue);
        }
        return v;
    }
    
    BeanDesk setChecked(int position){
        // Redraws only when the selection changes; the desk is returned even when the same
        // position is picked again.
        if(_posiCur != position){
            _posiCur = position;
            notifyDataSetChanged();
        }
        return _listDesk.get(position);
    }
    
    void reset(){
        // Does not call notifyDataSetChanged, so the old highlight stays until the list is redrawn
        // for another reason.
        _posiCur = -1;
    }

    private class ViewHolder {
        TextView tvName;
    }
}
