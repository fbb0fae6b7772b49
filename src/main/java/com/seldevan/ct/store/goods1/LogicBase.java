/*
 * Base for one section of the goods form. The constructor binds views through init and then
 * applies the template; setTempl swaps in a new template and applies it again. packRq adds request
 * fields and returns true when input is invalid, and rqSuc copies accepted values into the goods.
 */
package com.seldevan.ct.store.goods1;

import android.content.Intent;
import android.widget.Toast;

import com.seldevan.mer.goods.ConstGoodsType;
import com.seldevan.mer.goods.GoodsTag;

import java.util.Map;

import org.json.JSONObject;

/**
 * 商品页面功能逻辑类
 */
public abstract class LogicBase<T extends IGoods> implements GoodsTag, ConstGoodsType {

    final protected ActGoodsBase _act;
    protected TemplBase _templ;

    LogicBase(ActGoodsBase act, TemplBase templ, T goods, boolean isSet) {
        _act = act;
        _templ = templ;

        // Runs before the subclass constructor body and its field initializers, so subclasses must
        // read constructor parameters here, not their own fields.
        init(act, goods, isSet);
        notifyTemplChanged(templ);
    }

    /**
     * 模板变更通知
     * @param templ 新模板
     */
    final void setTempl(TemplBase templ) {
        _templ = templ;
        notifyTemplChanged(templ);
    }

    /**
     * 组织提交服务器的数据（若数据不合法，直接提示并标记数据不合法）
     * @param rqMap 数据集合
     * @return 数据是否不合法
     */
    abstract boolean packRq(Map<String, Object> rqMap, T goodsOrig);

    /**
     * 通知服务端成功后保存数据——增量级更新
     * @param gOrig 保存目标
     */
    @SuppressWarnings("unused")
    abstract void rqSuc(T gOrig, JSONObject j);

    /**
     * 进行一些与初始化参数有关的一次性的操作
     */
    protected abstract void init(ActGoodsBase act, T t, boolean isSet);

    abstract void reset();

    /**
     * 通知模板内容设置——必须要有，因为第一次初始化时此方法内可能对界面有影响
     * @param templ 模板内容
     */
    abstract void notifyTemplChanged(TemplBase templ);

    abstract boolean onActivityResult(int requestCode, Intent data);

    final void toast(int resid) {
        Toast.makeText(_act, resid, Toast.LENGTH_SHORT).show();
    }
}
