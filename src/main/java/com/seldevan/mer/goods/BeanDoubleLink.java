/*
 * Links objects into a doubly linked list whose head is stored on a ShopBean through the
 * subclass's getHead and setHead. setPre and setNext also write the reverse link on the other
 * node, which keeps both directions in step for addToLink and deleteFromLink. Removing the head
 * makes its successor the new head.
 */
package com.seldevan.mer.goods;

import com.vellerix.mer.app.ShopBean;

public abstract class BeanDoubleLink {
    private BeanDoubleLink pre;
    private BeanDoubleLink next;

    BeanDoubleLink getPre() {
        return pre;
    }

    void setPre(BeanDoubleLink goods) {
        pre = goods;
        if(goods!=null) goods.next = this;
    }

    public BeanDoubleLink getNext() {
        return next;
    }

    void setNext(BeanDoubleLink goods) {
        next = goods;
        if(goods!=null) goods.pre = this;
    }

    void deleteFromLink(ShopBean shop) {
        if(pre != null) {
            pre.setNext(next);
        } else {
            if(getHead(shop) == this) setHead(shop, next);
            if(next != null) next.setPre(null);
        }
    }

    void addToLink(BeanDoubleLink pre, BeanDoubleLink next, ShopBean shop) {
        if(pre==null) setHead(shop, this);
        setPre(pre);
        setNext(next);
    }

    abstract void setHead(ShopBean shop, BeanDoubleLink obj);
    abstract BeanDoubleLink getHead(ShopBean shop);
}
