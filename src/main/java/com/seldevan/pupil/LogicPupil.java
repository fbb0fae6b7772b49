/*
 * Caches the school year and class list for the whole process in a single instance created on the
 * first getIns call. ActPupilClas reads the cache through isInited to decide whether to skip the
 * network request.
 */
package com.seldevan.pupil;

import com.seldevan.common.util.MainDOBase;
import com.vellerix.mer.app.ShopBean;

import java.util.List;

final class LogicPupil 
{
	private static LogicPupil ins;
	private int year;
	private List<ClasDO> clasList;
	
	void setInfo(int year, List<ClasDO> clasList)
	{
		this.year = year;
		this.clasList = clasList;
	}
	
	boolean isInited()
	{
		return clasList != null;
	}
	
	final int getYear() {
		return year;
	}

	final void setYear(int year) {
		this.year = year;
	}

	final List<ClasDO> getClasList() {
		return clasList;
	}

	private LogicPupil()
	{
		//换人登录等后清理内存
		ShopBean
		.getIns()
		.addLoginWatcher
		(new MainDOBase.LoginWatcher() {
			@Override
			public void login()
			{
				// Only the list is cleared, which makes isInited false; the old year stays until
				// the next setInfo overwrites it.
				clasList = null;
			}
		});
	}
	
	static LogicPupil getIns()
	{
		if(ins == null)
		{
			ins = new LogicPupil();
		}
		return ins;
	}
}
