/*
 * Exposes a long id plus get and set pairs for cer and cerDay.
 */
package com.seldevan.ws.basic.goods;

public interface IGoodsCer {
    long getId();

    int getCerDay();

    void setCerDay(int cerDay);

    String getCer();

    void setCer(String cer);
}
