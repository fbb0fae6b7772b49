/*
 * Holds the relative request paths the app names by constant, one public static final String per
 * server action, each written as a module segment, a slash and an action name. The class has no
 * methods or state, and callers read the fields directly. Each field is a compile-time constant
 * String, so javac copies the literal into every class that reads it, and a changed value only
 * reaches those classes once they are recompiled. Blank lines and indentation group the constants
 * by feature, but a name's prefix does not always match the first segment of its path.
 */
package com.vellerix.mer.app;

/**
 * Marked final, so it cannot be subclassed. No value here starts or ends with a slash, so any base
 * address and separator must be added by whatever code uses these paths.
 */
public final class NetUrlBbg {
    public static final String LOGIN_SHOP = "shop/login";

    /**
     * The shop module mixes underscore action names (get_stall_info, get_shop_term) with
     * camel-case ones (setTag, setPic, setGoodsTemplDef). Copy each literal character for
     * character rather than inferring the style from a neighbouring constant.
     */
    public static final String GET_STALL_INFO = "shop/get_stall_info";
    public static final String SHOP_SET_TAG = "shop/setTag";
    public static final String STAT_SET_TAG = "shop/setStatTag";
    public static final String SHOP_SET_PIC = "shop/setPic";
    public static final String SHOP_SET_LOC = "shop/setLoc";
    public static final String SHOP_SET_GOODS_TEMPL_DEF = "shop/setGoodsTemplDef";
    public static final String SHOP_SET_STATUS = "shop/setStatus";
    /**
     * The name and the action differ here (SHOP_GET versus getBaseInfo), so search by the literal
     * value, not the constant name, when matching a server route.
     */
    public static final String SHOP_GET = "shop/getBaseInfo";
    public static final String SHOP_SET = "shop/setShop";

    /**
     * The constant says ALL but the action is get_shop_term, another case where the name cannot be
     * used to rebuild the path.
     */
    public static final String GET_SHOP_ALL = "shop/get_shop_term";
    /**
     * The only constant in the printer module.
     */
    public static final String CHECK_PRINTER = "printer/check_printer";

    /**
     * The mer module is spread across the file: team, time, notice, worker, coupon and VIP
     * constants further down also start with mer/.
     */
    public static final String GET_STALL_LIST = "mer/get_stall_list";
    public static final String GET_STALL_LACK = "mer/get_stall_lack";
    public static final String SET_STALL_STATUS = "mer/set_stall_status";

    /**
     * The goods module uses underscore action names throughout (set_goods, add_attr_value,
     * set_cata_sn). Catalogue actions (set_cata_sn, add_cata) share this module instead of having
     * their own.
     */
    public static final String GOODS_SET = "goods/set_goods";
    public static final String GOODS_ADD = "goods/add_goods";
    public static final String GOODS_ATTR_VALUE_SET = "goods/set_attr_value";
    public static final String GOODS_ATTR_VALUE_ADD = "goods/add_attr_value";
    public static final String SET_GOODS_SN = "goods/set_goods_sn";
    public static final String SET_GOODS_STATUS = "goods/set_goods_status";
    public static final String GOODS_GC_SET_SN = "goods/set_gc_sn";
    public static final String GOODS_GE_SET_SN = "goods/set_extra_sn";
    public static final String DEL_GOODS = "goods/del_goods";
    public static final String SET_CATA_SN = "goods/set_cata_sn";
    public static final String SET_CATA_STATUS = "goods/set_cata_status";
    public static final String CATA_ADD = "goods/add_cata";

    /**
     * The desk paths use underscore style. Listing desks is a shop-scoped action (get_desks_shop),
     * while the rest act on a single desk or its order.
     */
    public static final String GET_DESKS = "desk/get_desks_shop";

    public static final String OPEN_DESK = "desk/open_desk";//开台
    public static final String CLOSE_DESK = "desk/close_desk";
    public static final String DESK_SETTLE = "desk/settle";//人工结台
    public static final String DESK_ORDER_DETAIL = "desk/get_order_detail";
    public static final String DESK_UPDATE_GOODS = "desk/update_desk_goods";
    public static final String ADD_DESK = "desk/add_desk";

    /**
     * In the qrcode module, pay orders and offline orders share one first segment, so the
     * PAY_OFFLINE group below differs from this one only in its action names.
     */
    public static final String QRCODE_SET_ORDER_STATUS = "qrcode/setPayOrderStatus";
    public static final String QRCODE_GET_QRCODES = "qrcode/getQrcodesPay";
    public static final String QRCODE_GET_ORDERS = "qrcode/getList";
    /**
     * The trailing digit is part of the literal action getNew1 and must be kept as written.
     */
    public static final String QRCODE_GET_ORDERS_NEW = "qrcode/getNew1";
    public static final String QRCODE_GET = "qrcode/getQrcode";
    /**
     * Despite the QRCODE prefix, this path goes to the mqtt module, not qrcode.
     */
    public static final String QRCODE_SET_CLIENT = "mqtt/setPayCodeClient";//设置挂台

    /**
     * These four use the qrcode module even though their names start with PAY_OFFLINE.
     */
    public static final String PAY_OFFLINE_ADD_ORDER = "qrcode/addPayOfflineOrder";
    public static final String PAY_OFFLINE_GET_LIST = "qrcode/getOfflineOrderList";
    public static final String PAY_OFFLINE_REFRESH = "qrcode/refreshOfflineOrder";
    public static final String PAY_OFFLINE_SET_PAY_STATUS = "qrcode/setOfflineOrderStatus";

    /**
     * The filling paths cover an order built step by step: init, adding and deleting goods, adding
     * the order, then payFinish. refreshScanRs and setGoods work on the same flow.
     */
    public static final String FILLING_INIT = "filling/init";
    public static final String FILLING_DEL_GOODS = "filling/delGoods";
    public static final String FILLING_ADD_GOODS = "filling/addGoods";
    public static final String FILLING_ADD_ORDER = "filling/addOrder";
    public static final String FILLING_PAY_SUC = "filling/payFinish";
    public static final String FILLING_SET_GOODS = "filling/setGoods";
    public static final String FILLING_REFRESH_SCAN_RS = "filling/refreshScanRs";

    /**
     * Set apart from the group above but still in the filling module. The action name ends in
     * Shop, as list-for-shop actions elsewhere do (getOrdersShop, getGoodsesShop).
     */
    public static final String FILLING_GET_ORDER_LIST = "filling/getOrderListShop";

    /**
     * Level actions have add, set, delete and get forms. The Dpm sub-entries in the same module
     * have add, set and get.
     */
    public static final String LEVEL_ADD = "level/addLevel";
    public static final String LEVEL_SET = "level/setLevel";
    public static final String LEVEL_DEL = "level/delLevel";
    public static final String LEVEL_GET = "level/getLevels";
    public static final String LEVEL_DPM_ADD = "level/addDpm";
    public static final String LEVEL_DPM_SET = "level/setDpm";
    public static final String LEVEL_DPM_GET = "level/getDpms";

    /**
     * The BGYPSL suffix in the name does not change the module: this path is order/set_status, not
     * a bgypsl/ path like those below.
     */
    public static final String ORDER_SET_STATUS_BGYPSL = "order/set_status";//设置订单状态
    public static final String ORDER_CLOUD_PRINT = "order/cloudPrint";

    /**
     * The three statistics paths share the order module. The later stat groups (SUPPLY_STAT,
     * CK_STAT) use other modules.
     */
    public static final String ORDER_STAT = "order/stat";
    public static final String ORDER_STAT_ORDERS = "order/getOrdersStat";
    public static final String ORDER_STAT_GOODSES = "order/getGoodsesStat";

    //采购
    public static final String BGYPSL_GET_ORDER_LIST = "bgypsl/getBgypslOrderShop";
    /**
     * BGYPSL_ADD_PUTIN and BGYPSL_GET_PUTIN_LIST live in the bgypsl module. They are distinct from
     * PUTIN_ADD and PUTIN_GET_LIST further down, which use the putin module.
     */
    public static final String BGYPSL_ADD_PUTIN_GOODS = "bgypsl/addPutinGoods";
    public static final String BGYPSL_GET_PUTIN_LIST = "bgypsl/getPutinList";
    public static final String BGYPSL_ADD_PUTIN = "bgypsl/addPutin";
    public static final String BGYPSL_GET_PUTIN_DETAIL = "bgypsl/getPutinDetail";

    //批发
    public static final String WS_GET_PRICES = "wholesale/getWxPrice";//获取批发商提供的
    /**
     * The wholesale module also carries the shelves, warehouse and stock-check paths below, even
     * though their names lack the WS prefix.
     */
    public static final String WS_ORDER_GET = "wholesale/getOrdersShop";
    public static final String WS_ORDER_DETAIL = "wholesale/getOrderDetail";
    public static final String WS_ORDER_NEW = "wholesale/getOrdersNew";
    public static final String WS_ORDER_SET_STATUS = "wholesale/setOrderStatus";
    public static final String WS_GOODS_ADD = "wholesale/addGoods";
    public static final String WS_GOODS_SET = "wholesale/setGoods";
    public static final String WS_GET_BUYER = "wholesale/getWx";
    public static final String WS_GET_SHOP = "wholesale/getShop";
    /**
     * The same action name checkStock appears again as SUPPLY_CHECK_STOCK under the supply module.
     * The two paths differ only in their first segment.
     */
    public static final String CHECK_STOCK = "wholesale/checkStock";//账号库存盘库
    /**
     * SHELVES_GET and SHELVES_GET_STOCK sit here, while SHELVES_ADD and SHELVES_DEL are declared
     * at the end of the file. All four use the wholesale module.
     */
    public static final String SHELVES_GET = "wholesale/getShelves";
    public static final String SHELVES_GET_STOCK = "wholesale/getShelvesStock";
    /**
     * The supply group later has setWareHouse, addWareHouse and delWareHouse with identical action
     * names. Only the wholesale/ versus supply/ segment tells these apart.
     */
    public static final String WAREHOUSE_SET = "wholesale/setWareHouse";
    public static final String WAREHOUSE_ADD = "wholesale/addWareHouse";
    public static final String WAREHOUSE_DEL = "wholesale/delWareHouse";
    public static final String WS_GET_DPM_SCAN_RS = "wholesale/getWsDpmScanRs";

    /**
     * The only lend path. Its action name ends in OrderList rather than the getOrdersShop pattern
     * used by other modules.
     */
    public static final String LEND_GET_ORDER_LIST = "lend/getShopOrderList";

    /**
     * Supplier binding is named as a shop action but uses the org module.
     */
    public static final String SHOP_BIND_SUPPLIER = "org/bindSupplier";
    public static final String SHOP_UNBIND_SUPPLIER = "org/unbindSupplier";
    public static final String SHOP_GET_SUPPLIERS = "org/getSuppliersShop";

    /**
     * The msg module also serves NOTICE_GET below, so not every msg/ path is in this group.
     */
    public static final String MSG_GET_NEW = "msg/getNew";
    public static final String MSG_GET_ALL = "msg/get_all";
    public static final String MSG_DEL = "msg/del";

    /**
     * Team ordering paths use the mer module and underscore style. One uses set_team_sn and the
     * other set_sn_team_addr, with sn in a different position.
     */
    public static final String TEAM_SET_SN = "mer/set_team_sn";
    public static final String TEAM_SET_ADDR_SN = "mer/set_sn_team_addr";

    /**
     * Time-slot paths for the shop, all in the mer module. set_settle_time is a separate action
     * from set_time.
     */
    public static final String SHOP_GET_TIME_LIST = "mer/get_time_list";
    public static final String SHOP_ADD_TIME = "mer/add_time";
    public static final String SHOP_DEL_TIME = "mer/del_time";
    public static final String SHOP_SET_TIME = "mer/set_time";
    public static final String SHOP_SET_SETTLE_TIME = "mer/set_settle_time";

    /**
     * The first notice path uses the msg module and camel case. Every other notice path here uses
     * mer and underscores, so check each one on its own.
     */
    public static final String NOTICE_GET = "msg/getNoticeNew";
    public static final String NOTICE_GET_LIST = "mer/get_notice_list";
    public static final String NOTICE_ADD = "mer/add_notice";
    public static final String NOTICE_SET = "mer/set_notice";
    public static final String NOTICE_DEL = "mer/del_notice";
    public static final String NOTICE_SET_SN = "mer/set_sn_notice";
    public static final String NOTICE_SET_STATUS = "mer/set_status_notice";

    /**
     * The two user paths use camel case.
     */
    public static final String USER_SET_FIRST_PAGE = "user/setFirstPage";
    public static final String USER_GET_TELS = "user/getTels";

    /**
     * This org group includes ROOM_GET_ALL_RENTER, whose name prefix differs from its org/ module.
     */
    public static final String ORG_GET_BY_IDS = "org/getOrgs";
    public static final String ORG_SEARCH = "org/search";
    public static final String ORG_SEARCH_BY_NO = "org/searchByNo";
    public static final String ORG_ADD = "org/addOrg";
    public static final String ORG_BUY_GET_LIST = "mer/get_org_buy_list";
    public static final String ORG_GET_DRAW_LOG_FROM_SHOP = "org/getDrawLogFromShop";
    public static final String ORG_GET_PARSES = "org/getParses";
    public static final String ROOM_GET_ALL_RENTER = "org/getAllRenter";

    /**
     * Department user listing also lives in the org module.
     */
    public static final String DEPARTMENT_GET_USER_LIST_RAW = "org/getUserListRaw";

    /**
     * Supplier, cooperation and sample-template paths below all use the org module despite their
     * different name prefixes.
     */
    public static final String SUPPLIER_GET_BUYERS = "org/getBuyers";
    public static final String SUPPLIER_GET_ALL_ROOMS = "org/getAllRooms";
    public static final String COOP_SET_B_USER = "org/setCoopBuser";
    public static final String SAMPLE_SET_TEMPL = "org/setSampleTempl";

    /**
     * STORE_CHECK maps to the action addCheck, not a check action name.
     */
    public static final String STORE_GET = "store/getStores";
    public static final String STORE_ADD = "store/addStore";
    public static final String STORE_CHECK = "store/addCheck";

    /**
     * Worker paths use the mer module. HR_ADD uses underscore style (add_worker) while its
     * neighbours use camel case (getWorkerList, getWorker).
     */
    public static final String HR_GET_LIST = "mer/getWorkerList";
    public static final String HR_ADD = "mer/add_worker";
    public static final String WORKER_GET_DETAIL = "mer/getWorker";

    /**
     * The literal store/setGoodsSn is also held by CT_STORE_GOODS_SET_SN. Java treats the two
     * constants as unrelated, so changing the path means editing both.
     */
    public static final String SET_STORE_GOODS_SN = "store/setGoodsSn";

    /**
     * Certificate paths are split into two groups. CERTIFICATE_GET_LIST, CERTIFICATE_ADD_PICS and
     * CERTIFICATE_GET_FILE_NAME appear further down under the same module.
     */
    public static final String CERTIFICATE_SET_TYPE = "certificate/setType";
    public static final String CERTIFICATE_ADD_NEW = "certificate/addNew";
    public static final String CERTIFICATE_DEL = "certificate/del";
    public static final String CERTIFICATE_GET_LIST_NEW = "certificate/getListNew";

    /**
     * Every water path uses camel case, covering tickets, goods, orders, deposit, term and goods
     * categories.
     */
    public static final String WATER_ADD_TICKET = "water/addTicket";
    public static final String WATER_SET_TICKET = "water/setTicket";
    public static final String WATER_DEL_TICKET = "water/delTicket";
    public static final String WATER_ADD_GOODS = "water/addGoods";
    public static final String WATER_SET_GOODS = "water/setGoods";
    public static final String WATER_ORDER_GET = "water/getOrdersShop";
    public static final String WATER_ORDER_NEW = "water/getOrdersNew";
    public static final String WATER_ORDER_SET_STATUS = "water/setOrderStatus";
    public static final String WATER_SET_DEPOSIT= "water/setDeposit";
    public static final String WATER_GET_TERM = "water/getTerm";
    public static final String WATER_ADD_GOODS_CATA = "water/addGoodsCata";
    public static final String WATER_SET_GOODS_CATA = "water/setGoodsCata";

    /**
     * Supply order paths. Batch status setting is its own action, separate from setOrderStatus.
     */
    public static final String SUPPLY_ORDER_GET = "supply/getOrdersShop";
    public static final String SUPPLY_ORDER_NEW = "supply/getOrdersNew";
    public static final String SUPPLY_ORDER_GET_STATUS = "supply/getOrderStatus";
    public static final String SUPPLY_ORDER_SET_STATUS = "supply/setOrderStatus";
    public static final String SUPPLY_ORDER_BATCH_SET_STATUS = "supply/batchSetOrderStatus";

    public static final String SUPPLY_ORDER_DETAIL = "supply/getOrderDetail";

    public static final String SUPPLY_GET_BUYER = "supply/getWx";
    public static final String SUPPLY_GET_SHOP = "supply/getShop";

    /**
     * The deeper indentation of the following lines is only visual grouping under this first
     * constant. Java gives it no meaning.
     */
    public static final String SUPPLY_CATA_SET = "supply/setCata";
        public static final String SUPPLY_CATA_SET_SN = "supply/setCataSn";
        public static final String SUPPLY_CATA_ADD = "supply/addCata";
        public static final String SUPPLY_CATA_DEL = "supply/delCata";
        public static final String SUPPLY_CATA_STATUS = "supply/setCataStatus";

    /**
     * Supply goods paths, indented under SUPPLY_GOODS_SET for grouping only. delCer and
     * unbindGoods act on goods but have their own action names.
     */
    public static final String SUPPLY_GOODS_SET = "supply/setGoods";
        public static final String SUPPLY_GOODS_SET_SN = "supply/setGoodsSn";
        public static final String SUPPLY_GOODS_ADD = "supply/addGoods";
        public static final String SUPPLY_GOODS_DEL = "supply/delGoods";
        public static final String SUPPLY_GOODS_CER_DEL = "supply/delCer";
        public static final String SUPPLY_GOODS_STATUS = "supply/setGoodsStatus";
        public static final String SUPPLY_GOODS_GET_DETAIL = "supply/getGoodsDetail";
        public static final String SUPPLY_GOODS_UNBIND = "supply/unbindGoods";

    /**
     * Although named SUPPLY_STAT, this group uses the shop module, not supply.
     */
    public static final String SUPPLY_STAT = "shop/statSupply";
        public static final String SUPPLY_STAT_AB = "shop/statAB";
        public static final String SUPPLY_STAT_GET_AB = "shop/getStatOrdersAB";
        public static final String SUPPLY_STAT_GET_DETAIL = "shop/getSupplyStatOrderDetail";
        public static final String SUPPLY_STAT_B = "shop/statB";

    /**
     * Replenishment paths cover list, confirm, cancel and add, all in the supply module.
     */
    public static final String SUPPLY_REPLENISH_LIST = "supply/listReplenish";
        public static final String SUPPLY_REPLENISH_CONFIRM = "supply/confirmReplenish";
        public static final String SUPPLY_REPLENISH_CANCEL = "supply/cancelReplenish";
        public static final String SUPPLY_REPLENISH_ADD = "supply/addReplenish";

    /**
     * Stock and stock-log listing in the supply module.
     */
    public static final String SUPPLY_STOCK_LIST = "supply/listStock";
        public static final String SUPPLY_STOCK_LOG_LIST = "supply/listStockLog";

    /**
     * Supply warehouse paths. They mirror the wholesale warehouse actions except for the first
     * segment.
     */
    public static final String SUPPLY_WAREHOUSE_LIST = "supply/listWareHouse";
        public static final String SUPPLY_WAREHOUSE_SET = "supply/setWareHouse";
        public static final String SUPPLY_WAREHOUSE_ADD = "supply/addWareHouse";
        public static final String SUPPLY_WAREHOUSE_DEL = "supply/delWareHouse";

    /**
     * Stock-check paths in the supply module. Compare CHECK_STOCK, which uses wholesale.
     */
    public static final String SUPPLY_CHECK_STOCK_LIST = "supply/listCheckStock";
        public static final String SUPPLY_CHECK_STOCK_DETAIL = "supply/getCheckStockDetail";
        public static final String SUPPLY_CHECK_STOCK = "supply/checkStock";


    /**
     * Production-day paths. setOgProdDay is a separate action from setProdDay.
     */
    public static final String SUPPLY_PROD_DAY_GET = "supply/getProdDay";
        public static final String SUPPLY_PROD_DAY_ADD = "supply/addProdDay";
        public static final String SUPPLY_OG_SET_PROD_DAY = "supply/setOgProdDay";
        public static final String SUPPLY_PROD_DAY_SET = "supply/setProdDay";

    /**
     * The following constants are not grouped by module: wx, shop and supply paths are
     * interleaved, so read each literal.
     */
    public static final String SUPPLY_NOTIFY_PRICE_CHANGED = "supply/notifyOgPrice";
    public static final String WX_SEND_MSG = "wx/sendMsg";
    /**
     * These two SUPPLY constants use the shop module, unlike SUPPLY_ORDER_SET_STATUS and
     * SUPPLY_ORDER_NEW, which use supply.
     */
    public static final String SUPPLY_SET_ORDER_STATUS = "shop/setSupplyOrderStatus";
    public static final String SUPPLY_GET_ORDERS_NEW = "shop/getSupplyOrdersNew";
    public static final String SUPPLY_GET_BGIDS = "supply/getBgids";
    public static final String SUPPLY_ORDER_ADD_PICS = "supply/addOrderPics";
    public static final String SUPPLY_ORDER_DEL_PICS = "supply/delOrderPics";
    public static final String SUPPLY_ORDER_ADD_NEW = "supply/addOrderNew";
    public static final String SUPPLY_GET_GOODSES_FACTORY = "supply/getGoodsesFactory";
    public static final String SUPPLY_GET_FACTORIES_BY_GOODS = "supply/getFactoriesByGoods";
    public static final String SUPPLY_ORDER_GET_DPM_LAST = "supply/getLastOrdersDpm";
    public static final String SUPPLY_CHANGE_OG_NUM_SIGN = "supply/changeOgNumSign";
    public static final String SUPPLY_CHANGE_OG_NUM_HANDOUT = "supply/changeOgNumHandout";

    /**
     * Every sample path uses camel case. The goods, box and G entries each have add, set and
     * delete actions.
     */
    public static final String SAMPLE_GOODS_GET = "sample/getGoodsesShop";
    public static final String SAMPLE_GOODS_ADD = "sample/addGoods";
    public static final String SAMPLE_GOODS_SET = "sample/setGoods";
    public static final String SAMPLE_GOODS_DEL = "sample/delGoods";
    public static final String SAMPLE_GOODS_SET_SN = "sample/setGoodsSn";
    public static final String SAMPLE_GOODS_ADD_BOX = "sample/addBox";
    public static final String SAMPLE_GOODS_SET_BOX = "sample/setBox";
    public static final String SAMPLE_GOODS_DEL_BOX = "sample/delBox";
    public static final String SAMPLE_GOODS_ADD_G = "sample/addG";
    public static final String SAMPLE_GOODS_SET_G = "sample/setG";
    public static final String SAMPLE_GOODS_DEL_G = "sample/delG";
    /**
     * Order listing uses getOrdersShop, while a single order uses getOrderSim. getForClear is a
     * separate read.
     */
    public static final String SAMPLE_ORDERS_GET = "sample/getOrdersShop";
    public static final String SAMPLE_ORDER_GET = "sample/getOrderSim";
    public static final String SAMPLE_ORDER_GET_FOR_CLEAR = "sample/getForClear";
    public static final String SAMPLE_ORDER_STATUS = "sample/setOrderStatus";
    public static final String SAMPLE_ORDER_ADD_OG = "sample/addOg";
    public static final String SAMPLE_ORDER_ADD = "sample/addOrder";
    public static final String SAMPLE_ORDER_DEL_OG = "sample/delOg";

    /**
     * The putin module here is distinct from the bgypsl putin actions listed earlier.
     */
    public static final String PUTIN_GET_LIST = "putin/getList";
    public static final String PUTIN_ADD = "putin/add";

    /**
     * The second certificate group. CERTIFICATE_GET_FILE_NAME maps to the action getCer.
     */
    public static final String CERTIFICATE_GET_LIST = "certificate/getList";
    public static final String CERTIFICATE_ADD_PICS = "certificate/addPics";
    public static final String CERTIFICATE_GET_FILE_NAME = "certificate/getCer";

    /**
     * Meat certificate paths use the shop module. The new-list and plain-list reads are separate
     * actions.
     */
    public static final String MEAT_CER_GET_NEW = "shop/getMeatCersNew";
    public static final String MEAT_CER_ADD = "shop/addMeatCers";
    public static final String MEAT_CER_GET = "shop/getMeatCers";

    public static final String SHOP_SET_COUR = "mer/set_cour";//设置外卖配送类型

    /**
     * The cart paths in the buyLib module.
     */
    public static final String BUY_LIB_ADD = "buyLib/add";//购物车添加
    public static final String BUY_LIB_ADD_ORDER_NEW = "buyLib/addOrderNew";
    public static final String BUY_LIB_DEL = "buyLib/del";//购物车删除
    public static final String BUY_LIB_SET_NUM = "buyLib/setNum";//购物车设置数量
    public static final String BUY_LIB_SET_SN = "buyLib/setSn";//购物车设置排序编号
    /**
     * The digits are part of the literal action name and are sent as written. Nothing here builds
     * them at runtime.
     */
    public static final String BUY_LIB_GET_LIST = "buyLib/getList260814";//获取购物车列表
    public static final String BUY_LIB_SET_SUPPLIER_SN = "buyLib/setSupplierSn";//供货商排序

    /**
     * Coupon paths use the mer module and camel case, unlike the underscore style of most other
     * mer paths.
     */
    public static final String COUPONS_ADD = "mer/addCoupons";
    public static final String COUPONS_DEL = "mer/delCoupons";
    public static final String COUPONS_SET = "mer/setCoupons";
    public static final String COUPONS_GET_LIST = "mer/getCouponsList";
    public static final String COUPONS_GET_VERIFY = "mer/getCouponsVerify";
    public static final String COUPONS_GET_DETAIL = "mer/getCouponsDetail";
    public static final String COUPONS_SET_SHARE = "mer/setCouponsShare";
    public static final String COUPONS_SET_NORM = "mer/setCouponsNorm";
    public static final String COUPONS_SET_PRIVILEGE = "mer/setCouponsPrivilege";
    public static final String COUPONS_USE = "mer/useCoupons";

    /**
     * VIP level, norm and privilege paths, all in the mer module with add, set and delete forms.
     */
    public static final String VIP_ADD = "mer/addVipLevel";
    public static final String VIP_DEL = "mer/delVipLevel";
    public static final String VIP_NORM_ADD = "mer/addVipNorm";
    public static final String VIP_NORM_DEL = "mer/delVipNorm";
    public static final String VIP_SET = "mer/setVipLevel";
    public static final String VIP_NORM_SET = "mer/setVipNorm";
    public static final String VIP_PRIVILEGE_ADD = "mer/addVipPrivilege";
    public static final String VIP_PRIVILEGE_SET = "mer/setVipPrivilege";
    public static final String VIP_PRIVILEGE_DEL = "mer/delVipPrivilege";
    public static final String VIP_GET_DETAIL = "mer/getVipLevelDetail";
    public static final String VIP_GET_LIST = "mer/getVipLevelList";

    //核销
    public static final String VERIFY_ADD = "verify/addVerify";
    public static final String VERIFY_GET_LIST = "verify/getVerifyList";
    public static final String VERIFY_GET_WORKER_LIST = "verify/getVerifyWorkerList";
    public static final String VERIFY_SET_WORKER = "verify/setVerifyWorker";

    //档口
    public static final String CK_INIT = "ck/getCk";//档口信息
    public static final String CK_SET_SHOP_SN = "ck/setShopSn";//设置摊档顺序
    public static final String CK_ADD_SHOP = "ck/addShop";//添加摊档
    public static final String CK_DEL_SHOP = "ck/delShop";//删除摊档
    public static final String CK_GET_SHOPS = "ck/getShops";//档口摊档列表
    public static final String CK_SET_OG = "ck/setOg";//设置商品数量
    public static final String CK_ADD_OGS = "ck/addOgs";//添加商品
    public static final String CK_GET_ORDERS_LINE = "ck/getOrdersLine";//档口摊档订单管理
    public static final String CK_ADD_TIME = "ck/addTime";//添加时段
    public static final String CK_DEL_TIME = "ck/delTime";//删除时段
    public static final String CK_SET_TIME = "ck/setTime";//编辑时段
    public static final String CK_ADD_ORDER = "ck/addOrder";//添加订单
    public static final String CK_ADD_LINE = "ck/addLine";//添加档口线路
    public static final String CK_DEL_LINE = "ck/delLine";//删除
    public static final String CK_SET_LINE = "ck/setLine";//设置
    public static final String CK_ADD_GOODS = "ck/addGoods";//添加档口商品
    public static final String CK_DEL_GOODS = "ck/delGoods";//删除档口商品
    public static final String CK_SET_GOODS = "ck/setGoods";//设置档口商品
    public static final String CK_SET_GOODS_STATUS = "ck/setGoodsStatus";//设置档口商品
    public static final String CK_SET_GOODS_SN = "ck/setGoodsSn";//档口商品排序
    public static final String CK_STAT_B = "ck/statByB";//统计
    public static final String CK_STAT_NEW = "ck/statNew";//统计
    public static final String CK_STAT_GET_B = "ck/getStatListByB";//统计列表




    //经营团队
    public static final String CT_ORDER_LIST_SHOP = "ct/getOrdersShop";//商户获取外卖订单列表
    public static final String CT_ORDER_SET_STATUS = "ct/setOrderStatus";//设置订单状态
    public static final String CT_ORDER_DETAIL = "ct/getOrderDetailShop";//获取订单详情
    public static final String CT_SET_AS_TAKEN = "ct/setAsTaken";//骑手接单
    public static final String CT_SET_COUR_TYPE = "ct/setCourType";//设置是否配送
    // 课外
    public static final String PUPIL_GET_CLAS_LIST = "pupil/getClasList";//获取课外班级列表

    //供应链-供应商合同
    public static final String CONTRACT_GET_LIST = "contract/getList";//供应商合同列表
    public static final String CONTRACT_ADD = "contract/add";//供应商合同增加
    public static final String CONTRACT_ADD_LOG = "contract/addLog";//供应商合同事件

    //库存
    public static final String CT_STORE_GET_SHOP = "store/getShop";//获取shop
    public static final String CT_STORE_GOODS_SET_SN = "store/setGoodsSn";//设置排序
    public static final String CT_STORE_GET_BUYER = "store/getBuyer";

    //经营团队 商品
    public static final String CT_STORE_GOODS_SET = "store/setGoods";//设置商品
    public static final String CT_STORE_GOODS_ADD = "store/addGoods";//添加商品
    public static final String CT_STORE_GOODS_DEL = "store/delGoods";//删除商品
    public static final String CT_STORE_CATA_SET_STATUS = "store/setCataStatus";//设置类目状态，取消或恢复
    public static final String CT_STORE_GOODS_SET_STATUS = "store/setGoodsStatus";//设置商品状态，下架&取消&恢复
    public static final String CT_STORE_CATA_ADD = "store/addCata";//添加类目
    //经营团队 采购单
    public static final String CT_INGREDIENT_GET_LIST = "ingredient/getGoodses";//获取采购单
    public static final String CT_INGREDIENT_GET_CATAS = "ingredient/getCatas";//获取商品分组
    public static final String CT_INGREDIENT_ADD = "ingredient/addGoods";//添加
    //供应商管理
    public static final String CT_SUPPLIER_GET_LIST = "ingredient/getSuppliers";//供应商列表
    public static final String CT_SUPPLIER_ADD = "ingredient/addSupplier";//添加供应商
    public static final String CT_SUPPLIER_GET_DETAIL = "ingredient/getSupplierDetail";//获取供应商详情

    /**
     * Feedback paths. Listing uses getListDpm, while detail, delete and response use plain action
     * names.
     */
    public static final String FEEDBACK_GET_LIST = "feedback/getListDpm";
    public static final String FEEDBACK_GET_DETAIL = "feedback/getDetail";
    public static final String FEEDBACK_DEL = "feedback/del";
    public static final String FEEDBACK_RESP = "feedback/resp";

    /**
     * Loc paths mostly use camel case. LOC_BATCH_ADD_ADDR uses underscores, and the last two use
     * the order module.
     */
    public static final String LOC_GET_ORDERS_SHOP = "loc/getOrdesShop";//获取订单
    public static final String LOC_SET_OS_STATUS = "loc/setOsStatus";//设置订单状态
    public static final String LOC_ADD_OS = "loc/addOs";
    public static final String LOC_GET_OS_PAY_STATUS = "loc/getPayStatus";
    public static final String LOC_SET_OS_PAY_STATUS = "loc/setPayStatus";
    public static final String LOC_BATCH_ADD_OS = "loc/batchAddOs";
    public static final String LOC_BATCH_ADD_ADDR = "loc/batch_upload_addr";
    /**
     * This LOC constant points into the order module with underscore naming.
     */
    public static final String LOC_BATCH_ADD_OS_STALL = "order/batch_add_order_stall";
    public static final String LOC_GET_USER_ADDR = "order/get_user_addr_list";


    /**
     * Belongs with SHELVES_GET at the wholesale group: same module, declared apart.
     */
    public static final String SHELVES_ADD = "wholesale/addShelves";

    /**
     * The last shelves path, also in the wholesale module.
     */
    public static final String SHELVES_DEL = "wholesale/delShelves";

}
