/*
 * Numeric scene codes held as short constants, which are implicitly public, static and final
 * because they are declared in an interface. Two groups share the type: values from 1000 to 1215,
 * whose names repeat the number so a code and its constant read alike, and four codes from 0 to 3
 * with descriptive names. The groups never overlap, and every value fits in a short, so comparing
 * one with an int widens it without loss.
 */
package com.seldevan.cons;

/**
 * The 1000-and-up group is listed from highest to lowest and is sparse, so a lookup has to match
 * exact values rather than assume an unbroken range; for example, 1001 is followed by 1005 with no
 * constant between them.
 */
public interface Scene {
    /**
     * 1215, 1212, 1208 and 1207 carry no description, so their meaning here rests only on the
     * number. Every value in this group exceeds 127, so none can be assigned to a byte without a
     * cast.
     */
    public static final short SCENE_WX_MIN_1215 =1215;
    public static final short SCENE_WX_MIN_1212 =1212;
    public static final short SCENE_WX_MIN_1208 =1208;
    public static final short SCENE_WX_MIN_1207 =1207;
    public static final short SCENE_WX_MIN_1202 =1202;//从「微信画图」小程序，通过「一起画图」功能进入当前小程序
    public static final short SCENE_WX_MIN_1201 =1201;//发现栏小程序主入口
    /**
     * 1196 and 1195 likewise have no description.
     */
    public static final short SCENE_WX_MIN_1196 =1196;
    public static final short SCENE_WX_MIN_1195 =1195;
    public static final short SCENE_WX_MIN_1194 =1194;//从会话选择界面下拉，顶部搜索发起「群直播」，点击房间内的视频卡片进入当前小程序
    public static final short SCENE_WX_MIN_1193 =1193;//从「微信线下交易」小程序，通过「点击我的-我的订单-联系卖家」进入当前小程序
    public static final short SCENE_WX_MIN_1192 =1192;//从好友和群聊的自定义分享入口处小程序消息卡片进入当前小程序的聊天界面或最近的聊天列表（后一种情况若最近的聊天列表无该小程序，则会被添加到该列表）
    public static final short SCENE_WX_MIN_1191 =1191;//从小程序 forward[m11]功能进入
    public static final short SCENE_WX_MIN_1189 =1189;//从「客服消息列表」入口进入小程序
    public static final short SCENE_WX_MIN_1187 =1187;//从我的卡包-卡详情进入
    public static final short SCENE_WX_MIN_1186 =1186;//从小程序的体验版内看到的码
    public static final short SCENE_WX_MIN_1185 =1185;//从微信首页右上角的"＋"，通过扫一扫界面的小程序的"扫一下"进入
    public static final short SCENE_WX_MIN_1184 =1184;//从「微信画图」小程序，通过「我的话题-话题-参与话题」进入当前小程序
    public static final short SCENE_WX_MIN_1183 =1183;//微信货架
    public static final short SCENE_WX_MIN_1181 =1181;//客服消息列表下发小程序卡片
    public static final short SCENE_WX_MIN_1179 =1179;//从浮窗左上角优惠券消息进入
    public static final short SCENE_WX_MIN_1178 =1178;//从浮窗左上角优惠券领用记录进入
    public static final short SCENE_WX_MIN_1177 =1177;//从朋友圈单页模式进入
    public static final short SCENE_WX_MIN_1176 =1176;//从购物车页进入
    public static final short SCENE_WX_MIN_1175 =1175;//从订单页进入
    public static final short SCENE_WX_MIN_1169 =1169;//从附近的小程序进入
    public static final short SCENE_WX_MIN_1160 =1160;//自动化测试使用
    public static final short SCENE_WX_MIN_1158 =1158;//音频退出微信进入
    public static final short SCENE_WX_MIN_1157 =1157;//关注的公众号内文章下发
    public static final short SCENE_WX_MIN_1155 =1155;//关注的公众号介绍页面
    public static final short SCENE_WX_MIN_1154 =1154;//一物一码 扫码页面
    public static final short SCENE_WX_MIN_1153 =1153;//一物一码 深入页面
    public static final short SCENE_WX_MIN_1152 =1152;//新年红包封面领取成功页面的按钮"商家小程序"
    public static final short SCENE_WX_MIN_1150 =1150;//一物一码 服务号入口的扫码页面
    public static final short SCENE_WX_MIN_1145 =1145;//服务号页面的“商品”按钮
    public static final short SCENE_WX_MIN_1135 =1135;//服务号cell下发
    public static final short SCENE_WX_MIN_1133 =1133;//附近小程序主入口
    public static final short SCENE_WX_MIN_1131 =1131;//会话顶部弹该小程序
    public static final short SCENE_WX_MIN_1129 =1129;//通用入口标识，行业会透出
    /**
     * 1126, 1124 and 1114 each carry a bracketed note that sets them apart from a scan entry with
     * otherwise matching text: 1124 pairs with 1120 and 1114 with 1125, so code must compare the
     * exact number to tell each pair apart.
     */
    public static final short SCENE_WX_MIN_1126 =1126;//从微信首页右上角的"＋"，通过扫一扫界面的小程序二维码进入（码未经过套入程序）
    public static final short SCENE_WX_MIN_1125 =1125;//从微信首页入口下拉，通过扫一扫界面的小程序二维码进入
    public static final short SCENE_WX_MIN_1124 =1124;//从微信消息列表页下拉，通过扫一扫界面的小程序二维码进入（码未经过套入程序）
    public static final short SCENE_WX_MIN_1121 =1121;//从微信会话内右上角的“ ...”-“添加到我的小程序”进入
    public static final short SCENE_WX_MIN_1120 =1120;//从微信消息列表页下拉，通过扫一扫界面的小程序二维码进入
    public static final short SCENE_WX_MIN_1119 =1119;//从桌面点击“微信 ... ”,通过扫一扫界面的小程序二维码进入
    public static final short SCENE_WX_MIN_1114 =1114;//从微信首页入口下拉，通过扫一扫界面的小程序二维码进入（码未经过套入程序）
    public static final short SCENE_WX_MIN_1113 =1113;//从redpacketcard页面进入
    public static final short SCENE_WX_MIN_1107 =1107;//开放组件的条件搜索进入
    public static final short SCENE_WX_MIN_1106 =1106;//由其他小程序的扫一扫二维码打开
    public static final short SCENE_WX_MIN_1104 =1104;//4G/5G页面进入
    public static final short SCENE_WX_MIN_1103 =1103;//高赞美容优品页面进入
    public static final short SCENE_WX_MIN_1102 =1102;//卡券列表进入
    public static final short SCENE_WX_MIN_1100 =1100;//微信一键分享小程序-分享后在微信群浮窗打开
    public static final short SCENE_WX_MIN_1099 =1099;//接人车seat页面跳转
    public static final short SCENE_WX_MIN_1097 =1097;//聊天工具栏-聊天背景模块进入
    public static final short SCENE_WX_MIN_1096 =1096;//聊天记录
    public static final short SCENE_WX_MIN_1095 =1095;//金融城页面进入
    public static final short SCENE_WX_MIN_1091 =1091;//从公众号左上角返回程序
    public static final short SCENE_WX_MIN_1090 =1090;//模版消息入口进入
    public static final short SCENE_WX_MIN_1089 =1089;//畅行页面进入（不鼓励，不会做任何风控处理）
    public static final short SCENE_WX_MIN_1088 =1088;//新导购页面进入
    /**
     * 1084 and 1081 carry identical descriptions; only the number separates them.
     */
    public static final short SCENE_WX_MIN_1084 =1084;//从天天动听的发现页顶部卡片，进入小程序时的页面
    public static final short SCENE_WX_MIN_1082 =1082;//视频号主页商品橱窗入口
    public static final short SCENE_WX_MIN_1081 =1081;//从天天动听的发现页顶部卡片，进入小程序时的页面
    /**
     * The 1046 named here is SCENE_WX_MIN_1046, declared further down with its chat-state
     * condition.
     */
    public static final short SCENE_WX_MIN_1078 =1078;//从会话顶部弹该小程序，使用场景同1046
    public static final short SCENE_WX_MIN_1077 =1077;//收藏-微信收藏的小程序页面
    public static final short SCENE_WX_MIN_1074 =1074;//4g/5g分组中的第三方服务进入
    public static final short SCENE_WX_MIN_1073 =1073;//公众号自定义菜单
    public static final short SCENE_WX_MIN_1072 =1072;//浮窗中打开小程序，poc专用
    public static final short SCENE_WX_MIN_1071 =1071;//语音记事本进入小程序
    /**
     * 1069 has no description.
     */
    public static final short SCENE_WX_MIN_1069 =1069;
    public static final short SCENE_WX_MIN_1067 =1067;//公众号文章广告
    public static final short SCENE_WX_MIN_1065 =1065;//公众号自定义菜单-——电影票
    public static final short SCENE_WX_MIN_1064 =1064;//小程序商品推广活动页
    public static final short SCENE_WX_MIN_1060 =1060;//招聘入口业务收藏按钮
    public static final short SCENE_WX_MIN_1058 =1058;//群公告
    public static final short SCENE_WX_MIN_1057 =1057;//游戏二级界面入口
    public static final short SCENE_WX_MIN_1056 =1056;//游戏我的游戏中入口
    public static final short SCENE_WX_MIN_1054 =1054;//游戏中心推拉条入口
    public static final short SCENE_WX_MIN_1053 =1053;//选购页面进入
    public static final short SCENE_WX_MIN_1052 =1052;//選購－店鋪頁
    public static final short SCENE_WX_MIN_1049 =1049;//订单－订单详情
    public static final short SCENE_WX_MIN_1048 =1048;//潮购-商品成团通知详情进入
    public static final short SCENE_WX_MIN_1047 =1047;//潮购-团长页面进入
    public static final short SCENE_WX_MIN_1046 =1046;//返回公众号（需要聊天状态，状态包括置顶聊天与普通聊天）
    public static final short SCENE_WX_MIN_1045 =1045;//朋友圈广告卡片
    public static final short SCENE_WX_MIN_1044 =1044;//群消息中打开的news信息
    public static final short SCENE_WX_MIN_1043 =1043;//书架有赞微商城物流提醒卡片跳转进入
    public static final short SCENE_WX_MIN_1042 =1042;//乐器页面「微信珍藏榜」进入
    public static final short SCENE_WX_MIN_1039 =1039;//4g页面进入
    /**
     * 1038, 1037 and 1029 all describe coming back from another mini program, while 1036 is being
     * opened by one; they are separate values, so treating every return alike means testing each
     * of them.
     */
    public static final short SCENE_WX_MIN_1038 =1038;//从一个小程序返回另外一个小程序时
    public static final short SCENE_WX_MIN_1037 =1037;//从另一个小程序返回
    public static final short SCENE_WX_MIN_1036 =1036;//被其他小程序通过naviagteToMiniProgramByUsername接口打开
    public static final short SCENE_WX_MIN_1035 =1035;//微信收藏列表进入
    public static final short SCENE_WX_MIN_1034 =1034;//公众号文章内点击图片（大/小）下发
    public static final short SCENE_WX_MIN_1032 =1032;//扫手机号码二维码进入小程序
    public static final short SCENE_WX_MIN_1031 =1031;//长按图片识别二维码
    public static final short SCENE_WX_MIN_1029 =1029;//从另一个小程序点击返回按钮进入
    public static final short SCENE_WX_MIN_1028 =1028;//我的卡包页面
    public static final short SCENE_WX_MIN_1027 =1027;//拉出滑条进入
    public static final short SCENE_WX_MIN_1026 =1026;//微信首页下拉
    public static final short SCENE_WX_MIN_1025 =1025;//扫码二维码返回小程序
    public static final short SCENE_WX_MIN_1024 =1024;//公众号profile页面
    public static final short SCENE_WX_MIN_1023 =1023;//安卓是单聊或群聊页面底部返回小程序箭头
    public static final short SCENE_WX_MIN_1019 =1019;//通过微信钱包打开返回小程序，绿泡泡，自动确认收款
    public static final short SCENE_WX_MIN_1014 =1014;//历史会话进入
    public static final short SCENE_WX_MIN_1013 =1013;//通过「扫一扫」中的条码/二维码使用
    public static final short SCENE_WX_MIN_1012 =1012;//通过卡券页进入
    public static final short SCENE_WX_MIN_1011 =1011;//通过「扫一扫」中的二维码使用
    public static final short SCENE_WX_MIN_1010 =1010;//普通的页面进入
    public static final short SCENE_WX_MIN_1008 =1008;//通过转发聊天窗口的小程序消息卡片使用
    public static final short SCENE_WX_MIN_1007 =1007;//通过转发消息卡片使用
    public static final short SCENE_WX_MIN_1006 =1006;//通过“发现”页面搜索结果进入
    public static final short SCENE_WX_MIN_1005 =1005;//通过发现页-我的小程序“顶部搜索框”搜索结果页进入
    public static final short SCENE_WX_MIN_1001 =1001;//发现入口
    /**
     * 1000 is the lowest value in its group, so a test of value >= 1000 separates the group from
     * the four codes below, which reach only 3.
     */
    public static final short SCENE_WX_MIN_1000 =1000;//其他
    /**
     * The small codes restart at 0 and rise by one to 3, so unlike the group above they are
     * consecutive and each fits in a byte. SCENE_WX_PUB takes 0, the same as a short field's
     * default, so an unset short field reads as this scene.
     */
    public static final short SCENE_WX_PUB=0;//公众号自定义菜单
    public static final short SCENE_H5=1;//H5支付
    public static final short SCENE_BBG_SHOP=2;//购物扫一扫
    /**
     * SCENE_BEVERAGE has no description.
     */
    public static final short SCENE_BEVERAGE=3;

}
