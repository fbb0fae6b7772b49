/*
 * Base class for each editor module of a goods item: a module binds its views in init and reacts
 * to template changes. It adds its fields to the request in packRq, writes results back in rqSuc,
 * and handles its activity results. The constructor runs init and then notifyTemplChanged, before
 * any subclass constructor body.
 */
package com.seldevan.mer.goods.self;

import android.content.Intent;
import android.widget.Toast;

import com.seldevan.mer.goods.ConstGoodsType;
import com.seldevan.mer.goods.GoodsTag;
import com.seldevan.mer.goods.IGoods;

import java.util.Map;

import org.json.JSONObject;

/**
 * 每个商品控制逻辑的基类
 */
public abstract class LogicBase<T extends IGoods> implements GoodsTag, ConstGoodsType {
    protected final ActGoodsBase _act;
    protected TemplBase _templ;

    protected LogicBase(ActGoodsBase act, TemplBase templ, T goods, boolean isSet) {
        _act = act;
        _templ = templ;
        // Both calls run before subclass fields are assigned; subclass fields set in init must
        // have no initializer, and notifyTemplChanged must tolerate fields that are still null.
        init(act, goods, isSet);
        notifyTemplChanged(templ);
    }

    protected abstract void init(ActGoodsBase act, T goods, boolean isSet);

    /**
     * 去子模块打包数据请求
     *
     * @param isSet 是否修改
     * @return true-异常 false-正常
     */
    abstract boolean packRq(Map<String, Object> rqMap, T goodsOrig, boolean isSet);

    /**
     * 去子模块打包请求成功后该回写的数据
     */
    abstract void rqSuc(T goods, JSONObject jo);

    /**
     * 通知模板改变
     *
     * @param templ 模板
     */
    abstract void notifyTemplChanged(TemplBase templ);


    /**
     * Replaces the template and lets the module re-apply its visibility rules.
     */
    final void setTempl(TemplBase templ) {
        _templ = templ;
        notifyTemplChanged(templ);
    }

    final void toast(int resid) {
        Toast.makeText(_act, resid, Toast.LENGTH_SHORT).show();
    }

    abstract void reset();

    abstract boolean onActivityResult(int requestCode, Intent data);
}
