/*
 * Binds a list of ClasDO entries to rows of the class list and recycles row views through a holder
 * kept in each view's tag. Each row shows the grade and class with their labels, the two counts,
 * and the teacher's name. The action text reads "add" when there is no teacher and "set" when
 * there is one. A long press on the row's left area dials the stored phone number when one exists.
 */
package com.seldevan.pupil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;

import java.util.List;

final class AdapterClas extends BaseAdapter
{
	private LayoutInflater _inf;
	private List<ClasDO> _listClas;
	//事先获取，避免每次开销
	private String _sGrade;
	private String _sClas;
	private String _addTeacher;
	private String _setTeacher;
	
	AdapterClas(Context mContext, List<ClasDO> listClas){
		_inf = LayoutInflater.from(mContext);
		_listClas = listClas;
		_sGrade = mContext.getString(R.string.grade);
		_sClas = mContext.getString(R.string.clas);
		_addTeacher = mContext.getString(R.string.clas_add_teacher);
		_setTeacher = mContext.getString(R.string.clas_set_teacher);
	}
	
	@Override
	public int getCount() 
	{
		return _listClas.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return _listClas.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The row id is simply the position, so ids change whenever the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		final ClasDO clasDO;
		ViewHolder holder;
		// A new row is inflated only when no recycled view is offered. Its holder is stored in the
		// tag so that later recycled passes can skip findViewById.
		if(v == null)
		{
			holder = new ViewHolder();
			v = _inf.inflate(R.layout.pupil_item_clas, null);
			v.setTag(holder);
			holder.tvClas = (TextView)v.findViewById(R.id.pic_tv_clas);
			holder.tvNum = (TextView)v.findViewById(R.id.pic_tv_num);
			holder.tvNumAll = (TextView)v.findViewById(R.id.pic_tv_num_all);
			holder.tvName = (TextView)v.findViewById(R.id.pic_tv_name);
			holder.tvSet = (TextView)v.findViewById(R.id.pic_tv_set);
			holder.vLeft = v.findViewById(R.id.pic_v_left);
		}
		else
		{
			holder = (ViewHolder)v.getTag();
		}
		
		clasDO = _listClas.get(position);
		// For grade 3, class 2 this produces "3", the grade label, "2", then the class label.
		holder.tvClas.setText(new StringBuilder().append(clasDO.getGrade()).append(_sGrade).
				append(clasDO.getClas()).append(_sClas));
		holder.tvNum.setText(Integer.toString(clasDO.getNum()));
		holder.tvNumAll.setText(Integer.toString(clasDO.getNumAll()));
		// A null teacher leaves the name blank and offers the add-teacher action instead of the
		// set-teacher action.
		if(clasDO.getTeacher() == null)
		{
			holder.tvName.setText("");
			holder.tvSet.setText(_addTeacher);
		}
		else
		{
			holder.tvName.setText(clasDO.getTeacher());
			holder.tvSet.setText(_setTeacher);
		}
		
		// The listener is replaced on every bind so that a recycled row captures the current entry
		// rather than the one it showed before. Returning true consumes the long press even when
		// no number is present.
		holder.vLeft.setOnLongClickListener(new View.OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				if(clasDO.getTel() != null)
					MyUtils.call(_inf.getContext(), clasDO.getTel());
				return true;
			}
		});
		
		holder.tvSet.setOnClickListener(new View.OnClickListener() 
		{
			@Override public void onClick(View v) 
			{//todo 设置班主任
			}
		});
		
		return v;
	}
	
	private class ViewHolder
	{
		//布局
		TextView tvClas;
		TextView tvNum;
		TextView tvNumAll;
		TextView tvName;
		TextView tvSet;
		View vLeft;
	}
}
