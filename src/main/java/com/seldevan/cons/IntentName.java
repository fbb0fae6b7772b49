package com.seldevan.cons;

/**
 * <b>Application:</b>    IntentName.java <br>
 */
public interface IntentName {

    // 用户位置（经纬度）
    String POSI = "A";
}
