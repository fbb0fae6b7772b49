package com.seldevan.cons;

/**
 * <b>Application:</b>    BugCode.java <br>
 */
public final class BugCode extends com.seldevan.common.util.BugCode{

    /**
     * The byte type keeps codes within 1 to 127; values here run 1 to 36 without gaps or repeats.
     * Inside com.seldevan.cons, the simple name BugCode means this class, not its parent
     * com.seldevan.common.util.BugCode.
     */
    public static final byte CODE_USB_BROADCAST_ERROR = 1; // USB升级广播与绑定码不符合
    public static final byte CODE_USB_ADDR_NULL_ATTACH = 2; // 链接到usb设备产生的断言异常
    public static final byte CODE_USB_ADDR_NULL_DETACH = 3; // 用户取消连接USB产生的异常
    public static final byte CODE_DEVICE_ADDR_NULL = 4; // 绑定码为空或者没有获取到绑定码
    public static final byte CODE_COUR_COOP = 5; // 配送合作社数据异常 -- 可能解决方案（目前没有）：请清空系统缓存
    public static final byte CODE_UPDATE_ORDER_STATUS = 6; // 收集订单状态更改有误
    public static final byte CODE_BUY_HAS_ORDER_ERROR = 7; // 有待收货的订单，拨打电话
    public static final byte WIFI_SERVER_BIND_ADDR_EXCEPTION = 8; // （buy_mer）扫码进入，服务器未读取到绑定码
    public static final byte DB_EXCEPTION = 9; // 数据库异常
    public static final byte CANTEEN_GOODS_DIALOG = 10; // 分拣中心衣物价格异常
    public static final byte DB_GET_GOODS_ATTR_NULL = 11; // 使用逗号分割数字串出现的问题
    public static final byte CANTEEN_SN0 = 12; // 取流水号出现gg（店铺）
    public static final byte PRINTER_NULL = 13; // 打印机对象为空(非USB打印机无法正常打印)
    public static final byte ORDER_PRINTER_SHOW_DIALOG_ERROR = 14; // 订单详情界面显示创建订单成功multiPrinter2为空
    public static final byte ORDER_PRINTER_USB_ERROR = 15; // 打印订单时出现问题
    public static final byte CANTEEN_INIT_PRINT_ERROR = 16; // 分拣中心初始化打印机异常
    public static final byte PRINT_CLICK_USB = 17; // 点击查看USB打印机出现异常
    public static final byte CANTEEN_REINIT_PRINT = 18; // 分拣中心重新初始化打印机异常
    public static final byte CANTEEN_DISMISS_DIALOG_PRINT = 19; // 分拣中心无法正常解散Dialog
    public static final byte CANTEEN_CRASH_FIRST = 20; // 分拣中心第一次居然找到了打印机（appCrashFrequency统计意义）
    public static final byte CANTEEN_START_LOCATION = 21; // 分拣中心开始定位，结果地址为空
    /**
     * Codes 22 to 25 cover USB printer connection and interface failures.
     */
    public static final byte PRINTER_USB_CONNECTION_NULL = 22; // PrinterUsbDat.POSIConnect()中关闭连接产生的异常
    public static final byte PRINTER_USB_INTERFACE0_NOT_PRINTER = 23; // 接口不是PrinterUtil接口
    public static final byte ORDER_NULL = 24; // 订单解散时出现的异常（光速完毕，没有数据）
    public static final byte PRINTER_USB_UNEXIST = 25; // usb打印机非法拔出
    
    /**
     * Numbering continues straight on from 25.
     */
    public static final byte PRINTER_NULL_WHEN_SAVE = 26; // 打印机对象未新建
    public static final byte PRINTER_USB_CONNECTION_NULL_IN_CONN = 27; // 打印时无法连接USB打印机
    public static final byte PRINTER_USB_CONNECTION_NULL_IN_CONN2 = 28; // 非打印部分
    public static final byte SUPPLIER_SCAN_ERROR = 29; // 二维码信息错误
    public static final byte RICE_EXCEPTION = 30; // RichEditText 标记异常
    public static final byte UPLOAD_DATA_ERROR_RESULT = 31; // 修改订单失败
    public static final byte UPLOAD_DATA_ERROR_TIME = 32; // 上传有误的时间
    public static final byte USB_PRINTER_INFO = 33; // 获取USB打印机型号
    public static final byte PRINTER_ADDR_NULL = 34; // 为打印订单用时：打印机地址为空
    public static final byte PRINTER_UNCONN_NULL = 35; // 为打印订单用时：以前连接的打印机不是这个地址
    /**
     * This is the last code in use, so a new code takes 37.
     */
    public static final byte BUY_LIB_ADD_DUPLICATE = 36; // 进货库添加(与"添加"字段混乱)：添加失败
}
