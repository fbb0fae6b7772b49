/*
 * Base for per-goods-type edit logic bound to one goods activity and template. The constructor
 * calls init and then notifyTemplChanged before any subclass field initializers run, so overrides
 * must not rely on subclass fields. setTempl swaps the template and notifies again. Subclasses
 * also pack request maps, apply responses and handle activity results.
 */
package com.seldevan.wholesale.goods;

import android.content.Intent;
import android.widget.Toast;

import com.seldevan.mer.goods.ConstGoodsType;
import com.seldevan.mer.goods.GoodsTag;
import com.seldevan.mer.goods.IGoods;

import java.util.Map;

import org.json.JSONObject;

public abstract class LogicBase<T extends IGoods> implements GoodsTag, ConstGoodsType
{
	protected final ActGoodsBase _act;
	protected TemplBase _templ;

	protected LogicBase(ActGoodsBase act, TemplBase templ, T goods, boolean isSet)
	{
		_act = act;
		_templ = templ;
		init(act, goods, isSet);
		notifyTemplChanged(templ);
	}

	abstract void reset();

	protected abstract void init(ActGoodsBase act, T goods, boolean isSet);

	final void setTempl(TemplBase templ)
	{
		_templ = templ;
		notifyTemplChanged(templ);
	}

	abstract void notifyTemplChanged(TemplBase templ);

	abstract boolean packRq(Map<String, Object> mapRq, T goods);

	abstract void rqSuc(T goods, JSONObject joRs);

	final void toast(int resid)
	{
		Toast.makeText(_act, resid, Toast.LENGTH_SHORT).show();
	}

	abstract boolean onActivityResult(int requestCode, Intent data);
}
