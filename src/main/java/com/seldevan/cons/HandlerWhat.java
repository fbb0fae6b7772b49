/*
 * Declares int what-codes for Handler messages: one consecutive block from 500 to 503, and a
 * separate 1001 for showing the soft keyboard.
 */
package com.seldevan.cons;

/**
 *  <b>Description:</b>  请注意，所有Handler消息标记均放置在这里，禁止再各个Activity中独立标记常量
 */
public interface HandlerWhat {

    int BLUETOOTH_NOT_OPEN = 500; // 蓝牙未开启
    int BLUETOOTH_OPEN_SUC = 501; // 蓝牙开启成功
    int BLUETOOTH_ADD_ALREADY = 502; // 蓝牙已添加
    int HANDLER_WHAT_NET_REQUEST_SUC = 503; // 从网络请求数据成功(换界面点击【否】，预防在没有收到网络响应才换界面)

    int HANDLER_WHAT_SHOW_SOFTWARE = 1001; // 显示软键盘
}
