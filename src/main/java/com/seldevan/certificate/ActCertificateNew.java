/*
 * Shows a compliance maintenance screen: a side list of the login shop, its own factories and its
 * suppliers (a supplier can expand to show its factories), and a detail panel with the chosen
 * entity's info, tips, certificates, workers, contracts and goods. Startup runs in a fixed order:
 * onCreate waits for _logic to load certificate types, then rqGetListNew fetches the whole tree
 * into _root, buildNav turns it into NavItem rows, and selectNav(0) calls bindDetail, which
 * recreates the detail adapters over the selected bean's own lists. Edits go through dialogs and
 * network posts. On success they change those same lists or bean fields in place and then call
 * refreshAfterCerChange or refreshGoodsUi, which both end in refreshComplianceUi to recompute tip
 * text and side-list colours. Colours come from CerCompliance statuses through colorOf, judged
 * against _today and _loginShopType, which are captured once in onCreate.
 */
package com.seldevan.certificate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.WdPicPreview;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.util.PermissionsBbg;
import com.seldevan.common.widget.WdTel;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.cons.GoodsCataUtil;
import com.seldevan.cons.ShopType;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.supply.WdSupplyCtg;
import com.seldevan.supply.buy.BeanSupplyGoodsWsBasic;
import com.seldevan.wholesale.goods.BeanUnit;
import com.seldevan.ws.basic.goods.DialogPatchBarcode;
import com.seldevan.ws.basic.goods.GoodsInspectionDialog;
import com.seldevan.ws.basic.goods.GoodsNormsAllDialog;
import com.seldevan.ws.basic.goods.GoodsTypeSupply;
import com.seldevan.ws.basic.goods.InspectionCerPreview;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdUnitBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资质维护：左侧导航为本店、自营工厂、供应商（可展开其工厂），右侧为选中实体的资质/员工/合同/商品
 */
public final class ActCertificateNew extends BaseAct implements NoticeDay
{
	/**
	 * Caches the views of one worker row, including the nested ListView that holds that worker's
	 * certificates, so recycled rows skip findViewById.
	 */
	private static final class ViewHolderWorker
	{
		TextView tvName;
		ListView lvCer;
		TextView tvTip;
		TextView tvAdd;
	}

	/**
	 * Caches the name and validity views of one certificate or contract row.
	 */
	private static final class ViewHolderCer
	{
		TextView	tvName;
		TextView	tvEnd;
	}

	/**
	 * Lists certificates or contracts. The validity text is coloured by the CerCompliance status
	 * against _today and this adapter's notice days. A tap previews the picture and a long press
	 * opens the update/delete dialog. _rqT is the kind code the callers pass: 1 for entity
	 * certificates, 2 for contracts, 3 for worker certificates. It is forwarded to the dialogs and
	 * to applyCerSaved.
	 */
	private final class AdapterCer extends BaseAdapter
	{
		private final List<? extends CertificateDOBase> _list;
		private final int _noticeDays;
		private final byte _rqT;
		/** 长按弹窗使用的属主；为 null 时取当前选中实体 */
		private final ICertificates _owner;

		/**
		 * Entity certificate and contract lists use this form, so a long press resolves the owner
		 * from whatever entity is selected at that moment.
		 */
		AdapterCer(List<? extends CertificateDOBase> list, int noticeDays, byte rqT){
			this(list, noticeDays, rqT, null);
		}

		AdapterCer(List<? extends CertificateDOBase> list, int noticeDays, byte rqT, ICertificates owner){
			// A null source list becomes an empty list, so the adapter shows zero rows instead of
			// failing in getCount.
			_list = (list == null) ? new ArrayList<>(0) : list;
			_noticeDays = noticeDays;
			_rqT = rqT;
			_owner = owner;
		}

		@Override
		public int getCount(){
			return _list.size();
		}

		@Override
		public Object getItem(int position){
			return _list.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent){
			ViewHolderCer h;
			if(v == null){
				h = new ViewHolderCer();
				v = _inf.inflate(R.layout.certificate_item, parent, false);

				h.tvName = v.findViewById(R.id.ci_tv_cer);
				h.tvEnd = v.findViewById(R.id.ci_tv_time);
				v.setTag(h);
			}else{
				h = (ViewHolderCer)v.getTag();
			}

			final CertificateDOBase cer = _list.get(position);
			h.tvName.setText(cer.getName());
			h.tvEnd.setText(cer.getTimeSpan());
			h.tvEnd.setTextColor(colorOf(CerCompliance.statusOfCer(cer, _today, _noticeDays)));

			v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					previewCer(cer);
				}
			});

			v.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v){
					// The owner is resolved at long-press time. If no owner is given and nothing
					// is selected, no dialog opens, but the press is still consumed by returning
					// true.
					final ICertificates owner = (_owner != null) ? _owner : selectedOwner();
					if(owner != null){
						// The dialog gets this adapter's own list and position, so delete and
						// update act on the same list object this row reads from.
						showDialogCerOpt(owner, _list, position, _rqT, AdapterCer.this);
					}
					return true;
				}
			});
			return v;
		}
	}


	/**
	 * Renders the visible side-list rows straight from _navItems, so any change to that list must
	 * be followed by notifyDataSetChanged. Each row's colour comes from
	 * CerCompliance.statusForNav.
	 */
	private final class AdapterNav extends BaseAdapter
	{
		@Override
		public int getCount(){
			return _navItems.size();
		}

		@Override
		public Object getItem(int position){
			return _navItems.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent){
			if(v == null){
				v = _inf.inflate(R.layout.certificate_nav_item, parent, false);
			}

			TextView tv = v.findViewById(R.id.cni_tv_name);
			NavItem navItem = _navItems.get(position);
			tv.setText(navItem.title);

			// Level-0 rows have no start margin. Any deeper row gets one mlr dimension of indent,
			// which is how supplier factories appear nested under their supplier.
			int indentPx = getResources().getDimensionPixelSize(com.seldevan.common.R.dimen.mlr);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)tv.getLayoutParams();
			lp.setMarginStart(navItem.level <= 0 ? 0 : indentPx);
			tv.setLayoutParams(lp);

			// Reference identity decides whether this row is the login shop itself, because the
			// self row holds the _root object.
			boolean isRoot = (navItem.item == _root);
			CerCompliance.Status navStatus = CerCompliance.statusForNav(navItem.item, isRoot,
				navItem.level == 0, _loginShopType, _today, getResources());
			int navSideColor = colorOf(navStatus);
			// The selected row is drawn inverted: white background with status-coloured text.
			// Other rows get a status-coloured background with white text.
			boolean selected = position == _navSelected;
			v.setBackgroundColor(_cWhite);
			if(selected){
				tv.setBackgroundColor(_cWhite);
				tv.setTextColor(navSideColor);
			}else{
				tv.setBackgroundColor(navSideColor);
				tv.setTextColor(_cWhite);
			}
			return v;
		}
	}


	/**
	 * Lists the login shop's workers. Each row shows compliance tips, an add button and a nested
	 * certificate list whose edits are applied to that worker.
	 */
	private final class AdapterWorker extends BaseAdapter
	{
		private final List<BeanCerItemWorker> _list;

		AdapterWorker(List<BeanCerItemWorker> list){
			_list = (list == null) ? new ArrayList<>(0) : list;
		}

		@Override
		public int getCount(){
			return _list.size();
		}

		@Override
		public Object getItem(int position){
			return _list.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent){
			ViewHolderWorker h;
			if(v == null){
				h = new ViewHolderWorker();
				v = _inf.inflate(R.layout.certificate_item_worker, parent, false);

				h.tvName = v.findViewById(R.id.ciw_tv_name);
				h.tvTip = v.findViewById(R.id.ciw_tv_tip);
				h.tvAdd = v.findViewById(R.id.ciw_tv_add);
				h.lvCer = v.findViewById(R.id.ciw_lv_cer);
				v.setTag(h);
			}else{
				h = (ViewHolderWorker)v.getTag();
			}

			final BeanCerItemWorker worker = _list.get(position);

			h.tvName.setText(emptyToDash(worker.getName()));
			h.tvAdd.setVisibility(View.VISIBLE);
			List<CerCompliance.Issue> workerTipIssues = CerCompliance.collectWorkerTipIssues(
				worker, _loginShopType, getResources());
			String workerTips = CerCompliance.joinTips(workerTipIssues);
			// The tip line appears only when at least one issue produced text. Its colour is the
			// combined status of the same issues that produced the text.
			if(workerTips.length() > 0){
				h.tvTip.setVisibility(View.VISIBLE);
				h.tvTip.setText(workerTips);
				h.tvTip.setTextColor(colorOf(CerCompliance.statusOfIssues(workerTipIssues)));
			}else{
				h.tvTip.setVisibility(View.GONE);
				// The text is cleared as well as hidden, so a recycled row cannot keep the
				// previous worker's tips.
				h.tvTip.setText("");
			}

			// 员工证书的属主
			final CerItemOwner workerOwner = new CerItemOwner(worker);

			// Adding a certificate passes a BeanWorker built from this worker, the selected
			// entity's id as the owning entity, and kind 3. The callback is bound to workerOwner,
			// so a saved result lands in this worker's list.
			h.tvAdd.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					BeanWorker beanWorker = new BeanWorker(worker.getId(), worker.getName(), worker.getCers());
					_upload.showCertificateType(beanWorker, _selected.getId(), (byte)3, makeCerCallback(workerOwner, (byte)3));
				}
			});

			h.tvName.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v){
					// A long press on the worker's name dials the worker's phone number.
					MyUtils.dial(ActCertificateNew.this, worker.getTel());
					return true;
				}
			});

			// A new nested adapter is built on every bind. Because of this, notifying the worker
			// adapter is enough to refresh worker certificates after an edit.
			h.lvCer.setAdapter(new AdapterCer(worker.getCers(), CerCompliance.noticeDaysWorker(),
				(byte)3, workerOwner));
			return v;
		}
	}

	/**
	 * Caches the six text views of one goods row.
	 */
	private static final class ViewHolderGoods
	{
		TextView	tvName;
		TextView	tvType;
		TextView	tvCer;
		TextView	tvBarcode;
		TextView	tvNorm;
		TextView	tvUnitBase;
	}

	/**
	 * Lists the selected entity's goods. Each bind helper decides its own field's visibility, text
	 * and colour, so a recycled row's fields are always reset.
	 */
	private final class AdapterGoods extends BaseAdapter
	{
		private final List<BeanCerItemGoods> _list;
		/** 是否为本店自身的商品列表 */
		private final boolean _isOwner;
		/**
		 * Gray is read once per adapter and used for neutral values such as the type label and a
		 * present barcode.
		 */
		private final int _cGray;

		AdapterGoods(List<BeanCerItemGoods> list, boolean isOwner){
			_list = (list == null) ? new ArrayList<>(0) : list;
			_isOwner = isOwner;
			_cGray = getResources().getColor(com.seldevan.common.R.color.text_gray);
		}

		/** 按位置取商品；越界返回 null */
		BeanCerItemGoods getGoods(int position){
			// Returns null instead of throwing when the position is out of range, so the click and
			// long-press handlers can test the result.
			return (position >= 0 && position < _list.size()) ? _list.get(position) : null;
		}

		@Override
		public int getCount(){
			return _list.size();
		}

		@Override
		public Object getItem(int position){
			return _list.get(position);
		}

		@Override
		public long getItemId(int position){
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent){
			ViewHolderGoods h;
			if(v == null){
				h = new ViewHolderGoods();
				v = _inf.inflate(R.layout.certificate_item_goods, parent, false);

				h.tvName = v.findViewById(R.id.cig_tv_name);
				h.tvType = v.findViewById(R.id.cig_tv_type);
				h.tvCer = v.findViewById(R.id.cig_tv_cer);
				h.tvBarcode = v.findViewById(R.id.cig_tv_barcode);
				h.tvNorm = v.findViewById(R.id.cig_tv_norm);
				h.tvUnitBase = v.findViewById(R.id.cig_tv_unit_base);
				v.setTag(h);
			}else{
				h = (ViewHolderGoods)v.getTag();
			}

			final BeanCerItemGoods g = _list.get(position);
			h.tvName.setText(emptyToDash(g.getName()));
			bindGoodsType(h.tvType, g);
			bindGoodsCer(h.tvCer, g);
			bindGoodsBarcode(h.tvBarcode, g);
			bindGoodsNorm(h.tvNorm, g);
			bindGoodsUnitBase(h.tvUnitBase, g);
			return v;
		}

		/**
		 * The type label is hidden when the type is 0 or when GoodsTypeSupply maps it to the empty
		 * string resource. Otherwise it shows in gray.
		 */
		private void bindGoodsType(TextView tv, BeanCerItemGoods g){
			int rs = GoodsTypeSupply.getTypeResid(g.getType());
			if(g.getType() == 0 || rs == com.seldevan.common.R.string.empty){
				tv.setVisibility(View.GONE);
			}else{
				tv.setVisibility(View.VISIBLE);
				tv.setText(rs);
				tv.setTextColor(_cGray);
			}
		}

		/**
		 * There are three outcomes. A known report day shows the report label plus the full day,
		 * coloured by date status with notice days that depend on own shop and login shop type. A
		 * missing report on a food-factory product shows in violation colour, and on the other two
		 * required types in risk colour. In every other case the field is hidden.
		 */
		private void bindGoodsCer(TextView tv, BeanCerItemGoods g){
			boolean missingInspection = isMissingInspection(g);
			Integer cerDay = g.getCerDay();
			if(cerDay != null){
				tv.setVisibility(View.VISIBLE);
				tv.setText(new StringBuilder(getString(R.string.inspection_report)).append(MyUtils.getDayFull(cerDay.intValue())));
				tv.setTextColor(colorOf(CerCompliance.statusOfGoodsDate(g, _today, CerCompliance.noticeDaysGoods(g.isOwnShop(), _loginShopType))));
			}else if(missingInspection){
				tv.setVisibility(View.VISIBLE);
				tv.setText(R.string.supply_check_no_inspection_sim);
				byte gt = g.getType();
				tv.setTextColor(colorOf(gt == GoodsTypeSupply.TYPE_FOOD_FACTORY
					? CerCompliance.Status.VIOLATION : CerCompliance.Status.RISK));
			}else{
				tv.setVisibility(View.GONE);
			}
		}

		/**
		 * A positive barcode shows in gray. A food-factory product with barcode 0 or less shows
		 * the no-barcode text in risk colour. Other types without a barcode hide the field; for
		 * example, type TYPE_UNFOOD with barcode 0 shows nothing.
		 */
		private void bindGoodsBarcode(TextView tv, BeanCerItemGoods g){
			boolean missingBarcode = (g.getType() == GoodsTypeSupply.TYPE_FOOD_FACTORY
				&& g.getBarcode() <= 0);
			long barcode = g.getBarcode();
			if(barcode > 0){
				tv.setVisibility(View.VISIBLE);
				tv.setText(String.valueOf(barcode));
				tv.setTextColor(_cGray);
			}else if(missingBarcode){
				tv.setVisibility(View.VISIBLE);
				tv.setText(R.string.supply_check_no_barcode);
				tv.setTextColor(colorOf(CerCompliance.Status.RISK));
			}else{
				tv.setVisibility(View.GONE);
			}
		}

		private void bindGoodsNorm(TextView tv, BeanCerItemGoods g){
			String norm = g.getNorm();
			if(norm != null && norm.length() > 0){
				tv.setVisibility(View.VISIBLE);
				tv.setText(norm);
			}else{
				tv.setVisibility(View.GONE);
			}
		}

		/**
		 * Only visibility and colour are set here. The text comes from the row layout, and it
		 * shows in risk colour whenever CerCompliance says the unit or norm needs patching.
		 */
		private void bindGoodsUnitBase(TextView tv, BeanCerItemGoods g){
			if(CerCompliance.needsPatchUnitNorm(g)){
				tv.setVisibility(View.VISIBLE);
				tv.setTextColor(colorOf(CerCompliance.Status.RISK));
			}else{
				tv.setVisibility(View.GONE);
			}
		}

		/**
		 * A report counts as missing only when there is no report day and the type is food
		 * factory, immediate make or non-food. Other types never count as missing.
		 */
		private boolean isMissingInspection(BeanCerItemGoods g){
			if(g.getCerDay() != null){
				return false;
			}
			byte gt = g.getType();
			return gt == GoodsTypeSupply.TYPE_FOOD_FACTORY || gt == GoodsTypeSupply.TYPE_IMM_MAKE || gt == GoodsTypeSupply.TYPE_UNFOOD;
		}
	}

	/**
	 * One side-list row. Level 0 rows are the self, self-factory and supplier entries; level 1
	 * rows are a supplier's factories. children is non-null only for a supplier that has at least
	 * one factory.
	 */
	private static final class NavItem
	{
		final int level;
		final String title;
		final BeanCerItemNew item;
		final List<NavItem> children;

		NavItem(int level, String title, BeanCerItemNew item, List<NavItem> children){
			this.level = level;
			this.title = title;
			this.item = item;
			this.children = children;
		}
	}

	/**
	 * Shared certificate-type source. It is asked to load types before the list request, and it is
	 * handed to each parsed bean.
	 */
	private final LogicCertificate _logic = LogicCertificate.getIns();

	@InjectView(id = R.id.can_wtb)
	private WdTopBar wtb;

	@InjectView(id = R.id.can_lv_nav)
	private ListView lvNav;

	@InjectView(id = R.id.cdp_tv_name)
	private TextView tvName;
	@InjectView(id = R.id.cdp_tv_tips)
	private TextView tvTips;
	@InjectView(id = R.id.cdp_wt_tel)
	private WdTel wtTel;

	@InjectView(id = R.id.cdp_tv_dpm_no)
	private TextView tvDpmNo;
	@InjectView(id = R.id.cdp_tv_addr)
	private TextView tvAddr;
	@InjectView(id = R.id.cdp_tv_ctg)
	private TextView tvCtg;

	@InjectView(id = R.id.cdp_v_cer_title)
	private View vCerTitle;
	@InjectView(id = R.id.cdp_tv_cer_add)
	private TextView tvCerAdd;
	@InjectView(id = R.id.cdp_lv_cer)
	private ListView lvCer;
	@InjectView(id = R.id.cdp_tv_cer_tips)
	private TextView tvCerTips;

	@InjectView(id = R.id.cdp_v_worker_title)
	private View vWorkerTitle;
	@InjectView(id = R.id.cdp_lv_worker)
	private ListView lvWorker;

	@InjectView(id = R.id.cdp_v_contract_title)
	private View vContractTitle;
	@InjectView(id = R.id.cdp_tv_contract_add)
	private TextView tvContractAdd;
	@InjectView(id = R.id.cdp_lv_contract)
	private ListView lvContract;

	@InjectView(id = R.id.cdp_v_goods_title)
	private View vGoodsTitle;

	//商品列表
	@InjectView(id = R.id.cdp_lv_goods)
	private ListView lvGoods;

	//资质图片预览
	@InjectView(id = R.id.can_wpp)
	private WdPicPreview wpp;

	/**
	 * Inflater for every adapter row in this screen. It is set first in onCreate, before any
	 * adapter can be built.
	 */
	private LayoutInflater _inf;
	private BeanCerItemNew _root;// getListNew 根：本店 + 工厂 + 供应商
	/**
	 * Full level-0 list, rebuilt from _root by buildNav. Supplier children live inside each
	 * NavItem and are not in this list.
	 */
	private final List<NavItem> _navLevel0 = new ArrayList<>();// 一级：自己、供应商、工厂等
	/**
	 * Rows actually shown: the level-0 items plus the children of _expandedSupplier inserted right
	 * after it. _navSelected indexes into this list.
	 */
	private final List<NavItem> _navItems = new ArrayList<>();// 当前侧栏行
	/**
	 * At most one supplier is expanded at a time. null means every supplier is collapsed.
	 */
	private NavItem _expandedSupplier;// 当前展开的供应商
	private BeanCerItemNew _selected;
	private byte _loginShopType;
	private AdapterNav _adapterNav;
	private AdapterCer _adapterCer;
	private AdapterWorker _adapterWorker;
	private AdapterCer _adapterContract;
	private AdapterGoods _adapterGoods;
	private CertificateUploadDialog _upload;
	private int _navSelected = 0;
	/**
	 * Day number of the day the screen was created. Every validity colour compares against it, and
	 * it is not recomputed while the activity lives.
	 */
	private int _today;
	private int _cRed;
	private int _cGreen;
	private int _cRisk;
	private int _cWhite;
	/**
	 * Level of the selected side-list row. 0 tells the compliance tip builders that the entity is
	 * a top-level entry rather than a supplier's factory.
	 */
	private int _selectedLevel = 0;

	/** 非本店商品补单位规格时的单位基线快照（key=商品 id，首次打开时生成） */
	private final Map<Long, List<BeanUnit>> _normsLockBaseline = new HashMap<>();

	/**
	 * Fills only the gaps the server left (id 0, empty name, tel or addr, type 0) from the login
	 * ShopBean. Values the server did send are kept.
	 */
	private void fillRootFromShop(BeanCerItemNew root){
		ShopBean shop = ShopBean.getIns();
		if(root.getId() == 0L){
			root.setId(shop.getId());
		}
		if(root.getName() == null || root.getName().length() == 0){
			root.setName(shop.getName());
		}
		if(root.getTel() == null || root.getTel().length() == 0){
			root.setTel(shop.getTel());
		}
		if(root.getAddr() == null || root.getAddr().length() == 0){
			root.setAddr(shop.getAddr());
		}
		if(root.getType() == 0){
			root.setType(shop.getType());
		}
	}

	/**
	 * Called once in onCreate. Because the login shop type does not change here, contract views
	 * stay hidden for the whole session on shops that are not wholesale-like.
	 */
	private void applyWholesaleLikeVisibility(){
		if(!CerCompliance.isWholesaleLike(_loginShopType)){
			vContractTitle.setVisibility(View.GONE);
			lvContract.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed(){
		// While a picture preview is open, Back closes the preview instead of leaving the screen.
		if(wpp.getVisibility() != View.VISIBLE){
			super.onBackPressed();
		}else{
			wpp.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int rqCode, int resCode, Intent data){
		// Each upload or edit dialog gets the result first and returns true when it owns the
		// request code. The first owner ends the chain, and only unclaimed results reach the base
		// activity.
		if(CertificateUploadDialog.onActivityResult(rqCode, resCode, data)){
			return;
		}
		if(GoodsInspectionDialog.onActivityResult(rqCode, resCode, data)){
			return;
		}
		if(DialogPatchBarcode.onActivityResult(rqCode, resCode, data)){
			return;
		}
		super.onActivityResult(rqCode, resCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// Permission results go to PermissionsBbg with this activity; the base implementation is
		// not called.
		PermissionsBbg.onRequestPermissionsResult(this, permissions, grantResults);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate_act_new);

		_inf = LayoutInflater.from(this);
		// Colours and shop type are read before any data arrives, so the adapters created later
		// can use them immediately.
		_today = MyUtils.getDay(Calendar.getInstance());
		_cRed = getResources().getColor(R.color.red_pure);
		_cGreen = getResources().getColor(R.color.text_green);
		_cRisk = getResources().getColor(R.color.text_yellow);
		_cWhite = getResources().getColor(com.seldevan.common.R.color.white);
		_loginShopType = ShopBean.getIns().getType();

		_upload = new CertificateUploadDialog(this);
		applyWholesaleLikeVisibility();

		tvAddr.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				if(_selected != null){
					showAddrDialog(_selected);
				}
				return true;
			}
		});

		tvCtg.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v){
				if(_selected != null){
					showCtgDialog(_selected);
				}
				return true;
			}
		});

		tvCerAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				clickAddCer();
			}
		});

		tvContractAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				clickAddContract();
			}
		});

		lvNav.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				selectNav(position);
			}
		});

		// 商品：单击预览质检报告；长按弹操作菜单
		lvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if(_adapterGoods != null){
					previewGoodsInspection(_adapterGoods.getGoods(position));
				}
			}
		});
		lvGoods.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
				showGoodsOptMenu(position);
				return true;
			}
		});

		// 证件类型加载完成后再拉取数据
		_logic.ensureTypesLoaded(new CallbackBbg()
		{
			@Override
			public void suc(Object jo){
				rqGetListNew();
			}
		});
	}

	//一次拉取供应商-生产厂家树形
	private void rqGetListNew(){
		final ShopBean shop = ShopBean.getIns();
		final StringBuilder url = new StringBuilder("certificate/getListNew")
			.append("?id=").append(shop.getId())
			.append("&ot=").append(1)
			.append("&st=").append(shop.getType())
			.append("&tag=0");
		NetBbg.getBbgUi(url, new Handler(){
			@Override
			public void handleMessage(Message msg){
				if(NetBbg.isSuc(msg)){
					final JSONObject jo = BbgJSONUtil.getJSONObject((JSONObject)msg.obj, "data");
					// The root bean is parsed from the data object with the login shop id and
					// type, then missing fields are filled from ShopBean before any row is drawn.
					_root = new BeanCerItemNew(jo, _logic, shop.getId(), shop.getType());
					fillRootFromShop(_root);
					buildNav();

					// The nav adapter is created only after _navItems is filled, and selectNav
					// relies on _adapterNav being non-null.
					_adapterNav = new AdapterNav();
					lvNav.setAdapter(_adapterNav);
					if(!_navItems.isEmpty()){
						selectNav(0);
					}
				}
			}
		});
	}

	//构建侧栏：本店、自营工厂、供应商（含其工厂）
	private void buildNav(){
		_navLevel0.clear();
		// Expansion is reset because the old NavItem objects are discarded and no longer match
		// anything in the new list.
		_expandedSupplier = null;
		_navLevel0.add(new NavItem(0, getString(R.string.cer_self), _root, null));

		List<BeanCerItemNew> selfFactories = _root.getGoodsesFactory();
		for(int i = 0, len = selfFactories.size(); i < len; i++){
			BeanCerItemNew itemWdD = selfFactories.get(i);
			_navLevel0.add(new NavItem(0, navTitle(itemWdD), itemWdD, null));
		}

		List<BeanCerItemNew> suppliers = _root.getGoodsesSupplier();
		for(int i = 0, len = suppliers.size(); i < len; i++){// 供应商
			BeanCerItemNew itemWd = suppliers.get(i);
			List<BeanCerItemNew> factories = itemWd.getGoodsesFactory();
			List<NavItem> children = null;
			if(factories != null && !factories.isEmpty()){
				children = new ArrayList<>(factories.size());
				for(int j = 0, flen = factories.size(); j < flen; j++){// 供应商下的工厂
					BeanCerItemNew itemWdF = factories.get(j);
					children.add(new NavItem(1, navTitle(itemWdF), itemWdF, null));
				}
			}
			_navLevel0.add(new NavItem(0, navTitle(itemWd), itemWd, children));
		}

		rebuildVisibleNav();
	}

	//侧栏行：只展开点中的供应商
	private void rebuildVisibleNav(){
		_navItems.clear();
		for(int i = 0, len = _navLevel0.size(); i < len; i++){
			NavItem item = _navLevel0.get(i);
			_navItems.add(item);
			if(_expandedSupplier == item && item.children != null){
				_navItems.addAll(item.children);// 展开选中的供应商的工厂列表
			}
		}
	}

	/**
	 * Uses the numeric id as the title when the entity has no name, so no row is blank.
	 */
	private String navTitle(BeanCerItemNew item){
		String name = item.getName();
		return (name != null && name.length() > 0) ? name : String.valueOf(item.getId());
	}

	//侧栏点击
	private void selectNav(int position){
		NavItem navItem = _navItems.get(position);// 导航选中

		// 当前选中的是第一层
		if(navItem.level == 0){
			if(navItem.children != null && !navItem.children.isEmpty()){
				_expandedSupplier = navItem;// 有下层，展开二级
			}else{
				_expandedSupplier = null;// 第一层且无下级
			}
			rebuildVisibleNav();
			_navSelected = _navItems.indexOf(navItem);
		}else{
			_navSelected = position;// 第二层
		}

		_selected = navItem.item;// 切换右侧面板数据
		_selectedLevel = navItem.level;// 0=第一层
		// The nav is redrawn so the new selection's inverted colours show. The right panel is then
		// rebuilt for the new entity.
		_adapterNav.notifyDataSetChanged();
		bindDetail(_selected);// 填充右侧面板
	}

	/**
	 * Rebuilds the whole detail panel for one entity, creating new adapters over that entity's own
	 * lists so later in-place edits show after a notify. Self on an inner-like shop hides number,
	 * address and the certificate block. Self on an inner-like or catering shop hides goods.
	 */
	private void bindDetail(BeanCerItemNew item){
		tvName.setText(detailNameWithType(item));

		boolean isSelf = (item == _root);
		// 本店且为内部类店铺
		boolean isReadOnlySelf = isSelf && CerCompliance.isInnerLike(_loginShopType);
		// 本店且为餐饮类店铺
		boolean isCaterSelf = isSelf && CerCompliance.isCater(_loginShopType);
		// 以上两种情况隐藏商品
		boolean hideGoods = isReadOnlySelf || isCaterSelf;

		// The login shop's own phone is never shown; other entities show theirs only when it is
		// non-empty.
		if(isSelf){
			wtTel.setVisibility(View.GONE);
		}else{
			String tel = item.getTel();
			if(tel != null && tel.length() > 0){
				wtTel.setVisibility(View.VISIBLE);
				wtTel.setText(tel);
			}else{
				wtTel.setVisibility(View.GONE);
			}
		}

		//本店-内部类：隐藏编号与地址
		if(isReadOnlySelf){
			tvDpmNo.setVisibility(View.GONE);
			tvAddr.setVisibility(View.GONE);
		}else{
			tvDpmNo.setVisibility(View.VISIBLE);
			tvAddr.setVisibility(View.VISIBLE);
			// A present value is shown as is. An empty one becomes label, full-width colon and the
			// "nothing" string.
			tvDpmNo.setText(formatOptionalField(R.string.department_no, item.getDpmNo()));
			tvAddr.setText(formatOptionalField(R.string.addr, item.getAddr()));
		}

		refreshCtgText(item);
		// Category is shown for every entity on wholesale-like shops. On catering shops it is
		// shown only for entities other than self.
		boolean showCtg = CerCompliance.isWholesaleLike(_loginShopType)
			|| (CerCompliance.isCater(_loginShopType) && !isSelf);
		tvCtg.setVisibility(showCtg ? View.VISIBLE : View.GONE);

		refreshEntityTips(item);

		// The worker block exists only for the login shop itself. For any other entity the adapter
		// is dropped so refreshAfterCerChange skips it.
		int workerVis = isSelf ? View.VISIBLE : View.GONE;
		vWorkerTitle.setVisibility(workerVis);
		lvWorker.setVisibility(workerVis);
		if(isSelf){
			_adapterWorker = new AdapterWorker(item.getWorkers());
			lvWorker.setAdapter(_adapterWorker);
		}else{
			_adapterWorker = null;
			lvWorker.setAdapter(null);
		}

		// One notice-day value serves both certificates and contracts of the shown entity. It
		// depends on whether the entity is self and on the login shop type.
		int cerNoticeDays = CerCompliance.noticeDaysCer(isSelf, _loginShopType);

		// 本店-内部类：隐藏整块资质（标题、列表、提示）
		if(isReadOnlySelf){
			vCerTitle.setVisibility(View.GONE);
			lvCer.setVisibility(View.GONE);
			tvCerTips.setVisibility(View.GONE);
			lvCer.setAdapter(null);
			_adapterCer = null;
		}else{
			vCerTitle.setVisibility(View.VISIBLE);
			lvCer.setVisibility(View.VISIBLE);
			_adapterCer = new AdapterCer(item.getCers(), cerNoticeDays, (byte)1);
			lvCer.setAdapter(_adapterCer);
		}

		if(hideGoods){
			vGoodsTitle.setVisibility(View.GONE);
			lvGoods.setVisibility(View.GONE);
			lvGoods.setAdapter(null);
			_adapterGoods = null;
		}else{
			vGoodsTitle.setVisibility(View.VISIBLE);
			lvGoods.setVisibility(View.VISIBLE);
			_adapterGoods = new AdapterGoods(item.getGoodsesSelf(), isSelf);
			lvGoods.setAdapter(_adapterGoods);
		}

		// Contracts are bound only for wholesale-like shops. On other shops _adapterContract is
		// never assigned and stays null.
		if(CerCompliance.isWholesaleLike(_loginShopType)){
			_adapterContract = new AdapterCer(item.getContracts(), cerNoticeDays, (byte)2);
			lvContract.setAdapter(_adapterContract);
		}
	}

	/**
	 * 实体合规提示，并刷新证照提示
	 */
	private void refreshEntityTips(BeanCerItemNew item){
		List<CerCompliance.Issue> issues = CerCompliance.collectEntityTipIssues(item,
			item == _root, _selectedLevel == 0, _loginShopType, getResources());
		String tips = CerCompliance.joinTips(issues);
		if(tips.length() > 0){
			tvTips.setVisibility(View.VISIBLE);
			tvTips.setText(tips);
			// The colour comes from CerCompliance.statusOfIssues on the deduplicated issue list.
			tvTips.setTextColor(colorOf(CerCompliance.statusOfIssues(CerCompliance.dedupeTipIssues(issues))));
		}else{
			tvTips.setVisibility(View.GONE);
			tvTips.setText("");
		}
		refreshCerLicenseTips(item);
	}

	// 证照块提示：放在证照标题下方
	private void refreshCerLicenseTips(BeanCerItemNew item){
		// 本店-内部类：证照块整块隐藏，提示也不显示
		boolean hideCerBlock = (item == _root) && CerCompliance.isInnerLike(_loginShopType);
		if(hideCerBlock){
			tvCerTips.setVisibility(View.GONE);
			tvCerTips.setText("");
			return;
		}
		List<CerCompliance.Issue> issues = CerCompliance.collectCerLicenseTipIssues(item,
			item == _root, _selectedLevel == 0, _loginShopType, getResources());
		String tips = CerCompliance.joinTips(issues);
		if(tips.length() > 0){
			tvCerTips.setVisibility(View.VISIBLE);
			tvCerTips.setText(tips);
			tvCerTips.setTextColor(colorOf(CerCompliance.statusOfIssues(CerCompliance.dedupeTipIssues(issues))));
		}else{
			tvCerTips.setVisibility(View.GONE);
			tvCerTips.setText("");
		}
	}

	private void refreshCtgText(BeanCerItemNew item){
		// Text is the category label, a full-width colon, and the category value formatted by
		// GoodsCataUtil.
		tvCtg.setText(new StringBuilder(getString(R.string.cer_ctg)).append('：').append(GoodsCataUtil.format(this, item.getCtg())));
	}

	private CharSequence formatOptionalField(int labelRid, String value){
		if(value == null || value.length() <= 0){
			return new StringBuilder(getString(labelRid)).append('：').append(getString(R.string.nothing));
		}
		return value;
	}

	/**
	 * Prefixes the name with a type label for wholesaler, central-kitchen chain, factory and
	 * workshop entities, for example factory label, "-", name. Any other type shows just the name,
	 * or "-" when the name is empty.
	 */
	private CharSequence detailNameWithType(BeanCerItemNew item){
		CharSequence name = emptyToDash(item.getName());
		int ntRid = 0;
		switch(item.getType()){
			case ShopType.TYPE_WHOLESALER: ntRid = R.string.supply_wholesale; break;
			case ShopType.TYPE_CENTRAL_KITCHEN_CHAIN: ntRid = R.string.supply_chain; break;
			case ShopType.TYPE_FACTORY: ntRid = R.string.factory; break;
			case ShopType.TYPE_WORKSHOP: ntRid = R.string.supply_workshop; break;
			default: break;
		}
		if(ntRid == 0){
			return name;
		}
		return new StringBuilder(getString(ntRid)).append("-").append(name);
	}

	private static String emptyToDash(String s){
		return (s == null || s.length() == 0) ? "-" : s;
	}

	/** 当前选中实体的证书属主；未选中返回 null */
	private CerItemOwner selectedOwner(){
		return (_selected == null) ? null : new CerItemOwner(_selected);
	}

	/**
	 * Nothing happens until an entity is selected. The dialog gets the owner's id and kind 1, and
	 * its callback writes the result back into this owner's certificate list.
	 */
	private void clickAddCer(){
		if(_selected == null){
			return;
		}
		final CerItemOwner owner = selectedOwner();
		_upload.showCertificateType(owner, owner.getCerOwnerId(), (byte)1, makeCerCallback(owner, (byte)1));
	}

	private void clickAddContract(){
		if(_selected == null){
			return;
		}
		final CerItemOwner owner = selectedOwner();
		// A null contract argument opens the contract dialog for a new entry. The saved result
		// comes back as kind 2.
		_upload.showContract(owner, owner.getCerOwnerId(), null, makeCerCallback(owner, (byte)2));
	}

	/**
	 * 证书/合同保存回调：写回本地列表并刷新
	 */
	private CertificateUploadDialog.Callback makeCerCallback(final CerItemOwner owner, final byte rqT) {
		return new CertificateUploadDialog.Callback() {
			@Override
			public void onSuccess(CertificateDOBase cer, byte rqType, int editIndex) {
				// The saved item is written into the owner's list first, and only then are the
				// adapters and compliance colours refreshed, so the redraw sees the new entry.
				applyCerSaved(owner, cer, rqType, editIndex);
				refreshAfterCerChange();
			}
		};
	}

	/**
	 * 把保存成功的证书/合同写回属主列表：editIndex&lt;0 为新增，否则替换
	 */
	private void applyCerSaved(CerItemOwner owner, CertificateDOBase cer, byte rqT, int editIndex) {
		switch (rqT) {
			case 1:
			case 3:
				List<CertificateDO> cers = owner.getCers();
				if (cers != null) {
					if (editIndex < 0) {
						cers.add((CertificateDO) cer);
					}else{
						cers.set(editIndex, (CertificateDO) cer);
					}
				}
				break;
			case 2:
				List<ContractDO> contracts = owner.getContracts();
				if (contracts != null) {
					if (editIndex < 0) {
						contracts.add((ContractDO) cer);
					}else{
						contracts.set(editIndex, (ContractDO) cer);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 刷新选中实体的合规提示与侧栏状态色
	 */
	private void refreshComplianceUi(){
		if(_selected != null){
			refreshEntityTips(_selected);
		}
		if(_adapterNav != null){
			_adapterNav.notifyDataSetChanged();
			lvNav.invalidateViews();
		}
	}

	/**
	 * All three list adapters are notified because an edit may belong to an entity certificate, a
	 * contract or a worker; rebinding worker rows rebuilds their nested certificate lists.
	 */
	private void refreshAfterCerChange(){
		if(_adapterCer != null){
			_adapterCer.notifyDataSetChanged();
		}
		if(_adapterContract != null){
			_adapterContract.notifyDataSetChanged();
		}
		if(_adapterWorker != null){
			_adapterWorker.notifyDataSetChanged();
		}
		refreshComplianceUi();
	}

	/**
	 * Offers delete and update for every kind, plus change-type for kinds 1 and 3. Update acts
	 * only when the owner is a CerItemOwner, and it sends the callback back to that same owner.
	 */
	private void showDialogCerOpt(final ICertificates owner, final List<? extends CertificateDOBase> cers, final int posi, final byte rqT, final BaseAdapter adapter){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setNegativeButton(R.string.goods_status_del, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				showDialogDelCer(owner.getName(), cers, posi, rqT, adapter);
			}
		})
		.setPositiveButton(R.string.update, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				CertificateDOBase cer = cers.get(posi);
				if(owner instanceof CerItemOwner){
					CerItemOwner host = (CerItemOwner)owner;
					switch(rqT){
						case 1:
							_upload.showCertificate(host, host.getCerOwnerId(), (CertificateDO)cer, (byte)1, makeCerCallback(host, rqT));
							break;
						case 2:
							_upload.showContract(host, host.getCerOwnerId(), (ContractDO)cer, makeCerCallback(host, rqT));
							break;
						case 3:
							BeanWorker beanWorker = new BeanWorker(host.getCerOwnerId(), host.getName(), host.getCers());
							// A worker update builds a BeanWorker from the owner's id, name and
							// certificates, and uses the selected entity's id. This relies on
							// _selected being set, which holds because worker rows exist only
							// while self is shown.
							_upload.showCertificate(beanWorker, _selected.getId(), (CertificateDO)cer, (byte)3, makeCerCallback(host, rqT));
							break;
						default:
							break;
					}
				}
			}
		});
		if(rqT == 1 || rqT == 3){
			// Contracts have no type picker, so this neutral button is added only for kinds 1 and
			// 3.
			builder.setNeutralButton(R.string.cer_modify_type, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					CertificateDOBase itemBase = cers.get(posi);
					if(itemBase instanceof CertificateDO){
						showPickCerTypeForSet((CertificateDO)itemBase, rqT, adapter);
					}
				}
			});
		}
		builder.create().show();
	}

	/** 修改类型：员工证书用 userTypes，其余用 types */
	private void showPickCerTypeForSet(final CertificateDO cer, final byte rqT, final BaseAdapter adapter){
		List<CertificateTypeDO> list = (rqT == 3) ? _logic.getUserTypes() : _logic.getTypes();
		if(list == null || list.isEmpty()){
			return;
		}
		ArrayAdapter<CertificateTypeDO> adapterType = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);
		new AlertDialog.Builder(this)
		.setTitle(R.string.certificate_dt_check)
		.setAdapter(adapterType, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which){
				CertificateTypeDO type = list.get(which);
				if(type.getId() != 0){
					rqSetCerType(cer, type, rqT, adapter);
				}
			}
		})
		.create().show();
	}

	//注：rqT=certificate-rqT；type=certificate_type-id
	private void rqSetCerType(final CertificateDO cer, final CertificateTypeDO type, byte rqT, final BaseAdapter adapter){
		Map<String, Object> map = new HashMap<>();
		map.put("id", cer.getId());
		map.put("type", type.getId());
		map.put("rqT", rqT);
		map.put("udid", ShopBean.getIns().getUdid());
		NetBbg.postBbgUi("certificate/setType", map, true, new Handler(){
			@Override
			public void handleMessage(Message msg){
				JSONObject jo = (JSONObject) msg.obj;
				if(NetBbg.isSuc(jo)){
					cer.updateType(type);
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
					refreshComplianceUi();
				}else if(jo != null){
					Toast.makeText(ActCertificateNew.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * The confirmation text combines the owner's name and the item's name. On confirm the item id,
	 * kind, login shop id, editor uid and udid are posted.
	 */
	private void showDialogDelCer(final String name, final List<? extends CertificateDOBase> cers, final int posiDel, final byte rqTDel, final BaseAdapter adapter){
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_alert)
		.setMessage(new StringBuilder().append(getString(R.string.dm_del1)).append(name).append('-').append(cers.get(posiDel).getName()).append('?'))
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				Map<String, Object> map = new HashMap<>();
				ShopBean shop = ShopBean.getIns();
				map.put("id", cers.get(posiDel).getId());
				map.put("rqT", rqTDel);
				map.put("fk", shop.getId());
				map.put("editor", shop.getUid());
				map.put("udid", shop.getUdid());
				NetBbg.postBbgUi("certificate/del", map, false, new Handler(){
					@Override
					public void handleMessage(Message msg){
						if(NetBbg.isSuc(msg)){
							// Removes by the position captured when the dialog opened, so the list
							// must not change order between opening the dialog and the server
							// reply.
							cers.remove(posiDel);
							refreshAfterCerChange();
						}
					}
				});
			}
		})
		.create().show();
	}

	/**
	 * 商品所属实体：选中实体有效则用其 id，否则回退本店
	 */
	private long ownerSid(){
		return (_selected != null && _selected.getId() > 0) ? _selected.getId() : ShopBean.getIns().getId();
	}

	private byte ownerSt(){
		return (_selected != null && _selected.getType() != 0) ? _selected.getType() : _loginShopType;
	}

	/** 长按菜单：下架、删除、改质检报告、补条码；按需显示补单位规格 */
	private void showGoodsOptMenu(final int position){
		if(_adapterGoods == null || _selected == null){
			return;
		}
		final BeanCerItemGoods goods = _adapterGoods.getGoods(position);
		if(goods == null){
			return;
		}
		final String optOffline = getString(R.string.goods_status_offline);
		final String optDel = getString(R.string.goods_status_del);
		final String optInspection = getString(R.string.cer_goods_update_inspection);
		final String optBarcode = getString(R.string.cer_goods_patch_barcode);
		final String optPatchUnitNorm = getString(R.string.cer_goods_patch_unit_norm);
		final List<String> items = new ArrayList<>(5);
		items.add(optOffline);
		items.add(optDel);
		items.add(optInspection);
		items.add(optBarcode);
		if(CerCompliance.showPatchUnitNormMenu(goods, goods.isOwnShop())){
			items.add(optPatchUnitNorm);
		}
		new AlertDialog.Builder(this)
			.setTitle(emptyToDash(goods.getName()))
			.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String item = items.get(which);
					if (optOffline.equals(item)) {
						confirmOfflineGoods(goods);
					}else if (optDel.equals(item)) {
						confirmDelGoods(goods);
					}else if (optInspection.equals(item)) {
						showUpdateInspection(goods);
					}else if (optBarcode.equals(item)) {
						showPatchBarcodeDialog(goods);
					}else if (optPatchUnitNorm.equals(item)) {
						showPatchUnitNormDialog(goods);
					}
				}
			})
			.show();
	}

	/** 补单位规格：有 norm 时先拉 getGoodsDetail(tag=-1) 回显；无 norm 直接开弹窗 */
	private void showPatchUnitNormDialog(final BeanCerItemGoods goods){
		String normHint = (goods.getNorm() == null) ? "" : goods.getNorm();
		if(normHint.length() > 0){
			rqGetGoodsDetailForNorms(goods);
		}else{
			// With no norm there is nothing to fetch. The dialog opens with no unit tiers, no
			// minimum unit and empty unit and price text, and it is marked as a modify only when a
			// base unit already exists.
			openNormsDialog(goods, new ArrayList<BeanUnit>(0), null, goods.getUnitBase(), "", "", goods.getUnitBase() != null);
		}
	}

	/**
	 * Fetches the goods detail with tag -1 so the dialog can show the current tiers, base unit,
	 * unit text and price. A failed reply shows the server message, and a reply without data shows
	 * the unit-or-norms hint.
	 */
	private void rqGetGoodsDetailForNorms(final BeanCerItemGoods goods){
		final StringBuilder url = new StringBuilder("supply/getGoodsDetail")
			.append("?id=").append(goods.getId())
			.append("&tag=-1")
			.append("&st=").append(goods.getSt());
		NetBbg.getBbgUi(url, true, new Handler(){
			@Override
			public void handleMessage(Message msg){
				JSONObject jo = (JSONObject)msg.obj;
				if(!NetBbg.isSuc(jo)){
					if(jo != null){
						Toast.makeText(ActCertificateNew.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
					}
					return;
				}
				JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
				if(data == null){
					Toast.makeText(ActCertificateNew.this, R.string.cer_goods_t_unit_or_norms, Toast.LENGTH_SHORT).show();
					return;
				}
				Byte unitBase = BbgJSONUtil.getByte(data, "unitBase");
				List<BeanUnit> dialogUnits = new ArrayList<>();
				String unitMin = null;
				JSONArray ja = BbgJSONUtil.getJSONArray(data, "units");
				if(ja != null && ja.length() > 0){
					int len = ja.length();
					List<BeanUnit> all = new ArrayList<>(len);
					for(int i = 0; i < len; i++){
						all.add(new BeanUnit(BbgJSONUtil.getJSONObjectAt(ja, i)));
					}
					dialogUnits.addAll(all);
					// The minimum unit comes from the base unit when present. Otherwise it is the
					// last tier's name; for example, tiers [box, bag] give "bag". With no tiers it
					// stays null.
					if(unitBase != null){// 有主单位：unitMin 用主单位名
						unitMin = WdUnitBase.getUnit(unitBase);
					}else{// 无主单位：取最后一档
						unitMin = all.get(len - 1).getName();
					}
				}
				// The price arrives as an integer and is turned into display text through
				// MyUtils.getMoneyNum before being handed to the dialog.
				openNormsDialog(goods, dialogUnits, unitMin, unitBase,
					BbgJSONUtil.getString(data, "unit", ""),
					MyUtils.getMoneyNum(BbgJSONUtil.getInt(data, "price", 0)).toString(),
					true);
			}
		});
	}

	/**
	 * For the login shop's own goods the base unit can be edited and a price is offered. For other
	 * goods the existing tiers are locked against the stored baseline and the price text is
	 * emptied.
	 */
	private void openNormsDialog(final BeanCerItemGoods goods, List<BeanUnit> units, String unitMin,
		Byte unitBase, String unit, String priceText, boolean isModify){
		boolean canEditBase = goods.isOwnShop();
		boolean lockExisting = !canEditBase;
		boolean givePrice = canEditBase;
		List<BeanUnit> baseline = null;
		if(lockExisting){
			baseline = ensureNormsLockBaseline(goods.getId(), units, unitMin, unitBase);
		}
		String priceOut = (givePrice && priceText != null) ? priceText : "";
		GoodsNormsAllDialog.show(this, isModify, goods.getName(), units, unitMin, unitBase, unit, priceOut,
			givePrice, null, null, lockExisting, baseline, new GoodsNormsAllDialog.Callback(){
			@Override
			public void onConfirm(AlertDialog dg, List<BeanUnit> units, String unitMin, Byte unitBase,
				String unit, String priceText, Integer priceFen){
				// The dialog stays open when validation fails. It needs non-empty unit text and
				// either a base unit or at least one tier.
				if(unit == null || unit.length() == 0){
					Toast.makeText(ActCertificateNew.this, R.string.cer_goods_t_unit_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				boolean hasUnits = (units != null && !units.isEmpty());
				if(unitBase == null && !hasUnits){
					Toast.makeText(ActCertificateNew.this, R.string.cer_goods_t_unit_or_norms, Toast.LENGTH_SHORT).show();
					return;
				}
				rqPatchGoodsCerUnitNorm(goods, unitBase, unit, units, unitMin, priceFen, new Runnable(){
					@Override
					public void run(){
						// The dialog is dismissed only after the server accepts the patch, so a
						// failed request leaves the input in place for another try.
						dg.dismiss();
					}
				});
			}
		});
	}

	/**
	 * The first call for a goods id builds and stores the snapshot. Later calls return that
	 * snapshot unchanged even if the passed units differ.
	 */
	private List<BeanUnit> ensureNormsLockBaseline(long goodsId, List<BeanUnit> units, String unitMin, Byte unitBase){
		List<BeanUnit> hit = _normsLockBaseline.get(goodsId);
		if(hit == null){
			hit = buildNormsLockBaseline(units, unitMin, unitBase);
			_normsLockBaseline.put(goodsId, hit);
		}
		return hit;
	}

	/**
	 * Copies each named tier, keeping its count when it is 1 or more and its id when it is
	 * positive, then appends the minimum unit unless it is already last. Example: [(box,12)] with
	 * minimum "bag" gives [(box,12),(bag)], while [(box,12),(bag)] with minimum "bag" stays the
	 * same.
	 */
	private static List<BeanUnit> buildNormsLockBaseline(List<BeanUnit> units, String unitMin, Byte unitBase){
		List<BeanUnit> snap = new ArrayList<>();
		if(units != null){
			for(int i = 0; i < units.size(); i++){
				BeanUnit u = units.get(i);
				if(u == null || u.getName() == null){
					continue;
				}
				BeanUnit c = (u.getNum() >= 1)
					? new BeanUnit(u.getName(), u.getNum())
					: new BeanUnit(u.getName());
				if(u.getId() > 0L){
					c.setId(u.getId());
				}
				snap.add(c);
			}
		}
		String minName = "";
		// A base unit takes priority over the minimum-unit text when naming the smallest unit. The
		// text is trimmed, and empty text adds nothing.
		if(unitBase != null){
			minName = WdUnitBase.getUnit(unitBase);
		}else if(unitMin != null){
			minName = unitMin.trim();
		}
		// 末档不是同名最小单位时补上最小单位
		if(minName.length() > 0){
			boolean tailHit = !snap.isEmpty()
				&& snap.get(snap.size() - 1).getNum() < 1
				&& minName.equals(snap.get(snap.size() - 1).getName());
			if(!tailHit){
				snap.add(new BeanUnit(minName));
			}
		}
		return snap;
	}

	private void confirmOfflineGoods(final BeanCerItemGoods goods){
		// Every "?" in the message template is replaced with the goods name, or "-" when the name
		// is empty.
		String msg = getString(R.string.goods_dm_offline).replace("?", emptyToDash(goods.getName()));
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(msg)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which){
					rqOfflineGoods(goods);
				}
			})
			.show();
	}

	private void confirmDelGoods(final BeanCerItemGoods goods){
		StringBuilder msg = new StringBuilder(getString(R.string.mt2_d_del_0))
			.append(emptyToDash(goods.getName()))
			.append(getString(R.string.mt2_d_del_goods_1));

		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_alert)
			.setMessage(msg)
			.setNegativeButton(R.string.cancel, null)
			.setNeutralButton(R.string.goods_status_offline, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which){
					rqOfflineGoods(goods);
				}
			})
			.setPositiveButton(R.string.d_del_pos, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which){
					rqDelGoods(goods);
				}
			})
			.show();
	}

	/**
	 * 新增或修改商品质检报告
	 */
	private void showUpdateInspection(final BeanCerItemGoods goods){
		GoodsInspectionDialog dlg = new GoodsInspectionDialog(this);
		GoodsInspectionDialog.Callback callback = new GoodsInspectionDialog.Callback()
		{
			@Override
			public void onSuccess(String cer, int cerDay){
				goods.setCerDay(cerDay);
				goods.setCer(cer);
				refreshGoodsUi();
			}
		};
		byte st = goods.getSt();
		String goodsName = emptyToDash(goods.getName()).toString();
		if(goods.getCerDay() != null){
			dlg.showModify(goods.getId(), st, goods.getCer(), goodsName, callback, true);
		}else{
			dlg.showAdd(goods.getId(), st, goodsName, callback, true);
		}
	}

	private void showPatchBarcodeDialog(final BeanCerItemGoods goods){
		// The current barcode is pre-filled only when it is positive.
		String init = (goods.getBarcode() > 0) ? String.valueOf(goods.getBarcode()) : null;
		DialogPatchBarcode.show(this, emptyToDash(goods.getName()), init, getString(R.string.cancel),
			new DialogPatchBarcode.Callback(){
				@Override
				public void onConfirm(String code){
					// The confirmed code is parsed as a long, so the dialog must hand back digits
					// only.
					final long barcode = Long.parseLong(code);
					rqPatchGoodsCerBarcode(goods, barcode);
				}

				@Override
				public void onNegative(){
				}
			});
	}

	/** 下架商品 */
	private void rqOfflineGoods(final BeanCerItemGoods goods){
		ShopBean shop = ShopBean.getIns();
		Map<String, Object> rqMap = new HashMap<>();
		rqMap.put("id", goods.getId());
		rqMap.put("mode", shop.getMode());
		rqMap.put("normal", false);
		rqMap.put("sid", ownerSid());
		rqMap.put("st", ownerSt());
		NetBbg.postBbgUi(shop.getType() == ShopType.TYPE_WHOLESALER ? "supply/setGoodsStatus" : "supply/setGoodsStatus", rqMap, true, new Handler(){
			@Override
			public void handleMessage(Message msg){
				JSONObject jo = (JSONObject)msg.obj;
				if(NetBbg.isSuc(jo)){
					removeGoodsLocal(goods);
				}else if(jo != null){
					Toast.makeText(ActCertificateNew.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/** 删除商品 */
	private void rqDelGoods(final BeanCerItemGoods goods){
		ShopBean shop = ShopBean.getIns();
		Map<String, Object> rqMap = new HashMap<>();
		rqMap.put("id", goods.getId());
		rqMap.put("sid", ownerSid());
		rqMap.put("st", ownerSt());
		rqMap.put("udid", shop.getUdid());
		NetBbg.postBbgUi(shop.getType() == ShopType.TYPE_WHOLESALER ? "supply/delGoods" : "supply/delGoods", rqMap, true, new Handler(){
			@Override
			public void handleMessage(Message msg){
				JSONObject jo = (JSONObject)msg.obj;
				if(NetBbg.isSuc(jo)){
					Toast.makeText(ActCertificateNew.this, R.string.t_del_goods_suc, Toast.LENGTH_SHORT).show();
					removeGoodsLocal(goods);
				}else if(jo != null){
					Toast.makeText(ActCertificateNew.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 仅补条码 op=1
	 */
	private void rqPatchGoodsCerBarcode(final BeanCerItemGoods goods, final long barcode){
		Map<String, Object> extra = new HashMap<>();
		extra.put("code", barcode);
		rqSetGoodsPartial(goods, (byte)1, extra, new Runnable(){
			@Override
			public void run(){
				goods.setBarcode(barcode);
				refreshGoodsUi();
			}
		});
	}

	/**
	 * 仅补单位/规格 op=2
	 * 非本店商品不传 unit 与 price，单位只传相对基线的新增段。
	 */
	private void rqPatchGoodsCerUnitNorm(final BeanCerItemGoods goods, final Byte unitBase, final String unit,
		final List<BeanUnit> units, final String unitMin, final Integer priceFen, final Runnable onSucExtra){
		Map<String, Object> extra = new HashMap<>();
		if(unitBase != null){
			extra.put("unitBase", unitBase.byteValue());
		}
		boolean nonOwn = !goods.isOwnShop();
		if(!nonOwn){
			extra.put("unit", unit);
			if(priceFen != null && priceFen.intValue() > 0){
				extra.put("price", priceFen.intValue());
			}
		}
		List<BeanUnit> packed = GoodsNormsAllDialog.buildUnitsForPackNorms(units, unitMin, unitBase);
		final List<BeanUnit> unitsSent;
		if(nonOwn){
			List<BeanUnit> baseline = _normsLockBaseline.get(goods.getId());
			unitsSent = GoodsNormsAllDialog.buildUnitsSegmentForNonOwn(packed, baseline);
			if(!unitsSent.isEmpty()){
				GoodsNormsAllDialog.putPackedUnitsToRqMap(extra, unitsSent);
			}
		}else{
			unitsSent = packed;
			GoodsNormsAllDialog.putPackedUnitsToRqMap(extra, packed);
		}
		rqSetGoodsPartial(goods, (byte)2, extra, new Runnable(){
			@Override
			public void run(){
				if(unitBase != null){
					goods.setUnitBase(unitBase);
				}
				// The norm text is rebuilt from every tier in the dialog, not just the sent
				// segment, so the row shows the goods' full norm after a non-own patch. It is
				// applied only when the packed text is not empty.
				List<BeanUnit> fullUnits = GoodsNormsAllDialog.buildUnitsForPackNorms(units, unitMin, unitBase);
				if(fullUnits != null && !fullUnits.isEmpty()){
					String norm = BeanSupplyGoodsWsBasic.packNorms(fullUnits, unitBase, new StringBuilder());
					if(com.vellerix.mer.app.MyUtils.notEmpty(norm)){
						goods.setNorm(norm);
					}
				}
				refreshGoodsUi();
				if(onSucExtra != null){
					onSucExtra.run();
				}
			}
		}, unitsSent);
	}

	/**
	 * Variant for patches that send no unit tiers, so no unit ids are written back.
	 */
	private void rqSetGoodsPartial(final BeanCerItemGoods goods, byte op, Map<String, Object> extra, final Runnable onSuc){
		rqSetGoodsPartial(goods, op, extra, onSuc, null);
	}

	/**
	 * Every partial goods update sends the goods id and type, the login shop id, the op code, the
	 * app version and the udid. The extra entries are merged last, so any same-named key in extra
	 * overrides these.
	 */
	private void rqSetGoodsPartial(final BeanCerItemGoods goods, byte op, Map<String, Object> extra, final Runnable onSuc, final List<BeanUnit> unitsSentForIds){
		ShopBean shop = ShopBean.getIns();
		Map<String, Object> rqMap = new HashMap<>();
		rqMap.put("id", goods.getId());
		rqMap.put("st", goods.getSt());
		//注：sidCur=登录用户本店id
		rqMap.put("sidCur", shop.getId());
		rqMap.put("op", op);
		rqMap.put("apk", AppContext.utils.getVersion());
		rqMap.put("udid", shop.getUdid());
		if(extra != null){
			rqMap.putAll(extra);
		}
		NetBbg.postBbgUi("supply/setGoods", rqMap, true, new Handler(){
			@Override
			public void handleMessage(Message msg){
				JSONObject jo = (JSONObject)msg.obj;
				if(NetBbg.isSuc(jo)){
					// Unit ids are written back before the success runnable runs, so anything it
					// builds from the sent units already has the new ids.
					applyIdsUnitFromResp(jo, unitsSentForIds);
					if(onSuc != null){
						onSuc.run();
					}
					return;
				}
				if(jo != null){
					Toast.makeText(ActCertificateNew.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// 按顺序把回包 idsUnit 写回已发送的单位
	private static void applyIdsUnitFromResp(JSONObject jo, List<BeanUnit> unitsSent){
		if(unitsSent == null || unitsSent.isEmpty() || jo == null){
			return;
		}
		JSONObject data = BbgJSONUtil.getJSONObject(jo, "data");
		JSONArray ids = (data != null) ? BbgJSONUtil.getJSONArray(data, "idsUnit") : null;
		if(ids == null || ids.length() == 0){
			return;
		}
		for(int i = 0, len = unitsSent.size(); i < len; i++){
			BeanUnit u = unitsSent.get(i);
			try{
				u.setId(ids.getLong(i));
			}catch(JSONException e){
				return;
			}
		}
	}

	/**
	 * The goods adapter reads the selected entity's own goods list, so removing from it and
	 * notifying is enough to drop the row. A goods not found in that list leaves it unchanged.
	 */
	private void removeGoodsLocal(BeanCerItemGoods goods){
		if(_selected != null && _selected.getGoodsesSelf() != null){
			_selected.getGoodsesSelf().remove(goods);
		}
		refreshGoodsUi();
	}

	private void refreshGoodsUi(){
		if(_adapterGoods != null){
			_adapterGoods.notifyDataSetChanged();
		}
		refreshComplianceUi();// 刷新合规提示
	}

	/**
	 * Pre-fills the current address with the cursor at the end. The entry is trimmed and may be
	 * empty. It is saved with op 1, and only after success is it applied locally and the tips
	 * refreshed.
	 */
	private void showAddrDialog(final BeanCerItemNew item){
		final EditText et = new EditText(this);
		et.setHint(R.string.addr);
		et.setMaxLines(3);
		String addr = item.getAddr();
		if(addr != null && addr.length() > 0){
			et.setText(addr);
			et.setSelection(et.getText().length());
		}
		new AlertDialog.Builder(this)
		.setTitle(R.string.addr)
		.setView(et)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				final String addr = et.getText().toString().trim();
				Map<String, Object> extra = new HashMap<>();
				extra.put("addr", addr);
				rqSetShopInfo(item, (byte)1, extra, new Runnable(){
					@Override
					public void run(){
						item.setAddr(addr);
						tvAddr.setText(formatOptionalField(R.string.addr, addr));
						refreshComplianceUi();
					}
				});
			}
		})
		.show();
	}

	/**
	 * The category picker sits in a ScrollView so a long list still fits in the dialog. It is
	 * saved with op 2 and applied locally only after the server succeeds.
	 */
	private void showCtgDialog(final BeanCerItemNew item){
		final WdSupplyCtg wdCtg = new WdSupplyCtg(this, null);
		wdCtg.setCtg(item.getCtg());
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(wdCtg, new ViewGroup.LayoutParams(-1, -2));
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle(R.string.cer_ctg)
		.setView(scroll)
		.setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				final int ctg = wdCtg.getCtg();
				Map<String, Object> extra = new HashMap<>();
				extra.put("ctg", ctg);
				rqSetShopInfo(item, (byte)2, extra, new Runnable(){
					@Override
					public void run(){
						item.setCtg(ctg);
						refreshCtgText(item);
						refreshComplianceUi();
					}
				});
			}
		})
		.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener(){
			@Override
			public void onShow(DialogInterface d){
				// Heights are measured in a posted runnable, after layout. Example: on a
				// 2000-pixel-tall screen, content taller than 1200 pixels is capped at 1200 and
				// scrolls.
				scroll.post(new Runnable(){
					@Override
					public void run(){
						// 内容高于屏高 60% 时限制滚动区高度
						int maxH = (int)(getResources().getDisplayMetrics().heightPixels * 0.6F);
						View child = scroll.getChildAt(0);
						int contentH = (child != null) ? child.getHeight() : scroll.getHeight();
						if(contentH > maxH){
							ViewGroup.LayoutParams lp = scroll.getLayoutParams();
							lp.height = maxH;
							scroll.setLayoutParams(lp);
						}
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * 修改实体资料：op 1=地址，2=类目
	 */
	private void rqSetShopInfo(final BeanCerItemNew item, byte op, Map<String, Object> extra, final Runnable onSuc){
		Map<String, Object> rqMap = new HashMap<>();
		rqMap.put("id", item.getId());
		rqMap.put("op", op);
		rqMap.put("udid", ShopBean.getIns().getUdid());
		if(extra != null){
			rqMap.putAll(extra);
		}
		NetBbg.postBbgUi("shop/setShop", rqMap, true, new Handler(){
			@Override
			public void handleMessage(Message msg){
				JSONObject jo = (JSONObject)msg.obj;
				if(NetBbg.isSuc(jo)){
					if(onSuc != null){
						onSuc.run();
					}
				}else if(jo != null){
					Toast.makeText(ActCertificateNew.this, BbgJSONUtil.getString(jo, "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Violation maps to red and risk to yellow. Any other status, including null, maps to green.
	 */
	private int colorOf(CerCompliance.Status status){
		return status == CerCompliance.Status.VIOLATION ? _cRed : (status == CerCompliance.Status.RISK ? _cRisk : _cGreen);
	}

	/**
	 * Shows the certificate's picture in the in-screen preview view, which Back closes first.
	 */
	private void previewCer(CertificateDOBase cer){
		InspectionCerPreview.preview(this, wpp, cer.getPic());
	}

	/**
	 * A goods with no report day only shows a toast. Otherwise the report is loaded and previewed,
	 * and the returned report is cached on the goods for later use.
	 */
	private void previewGoodsInspection(final BeanCerItemGoods goods){
		if(goods == null){
			return;
		}
		if(goods.getCerDay() == null){
			Toast.makeText(this, R.string.supply_check_no_inspection_sim, Toast.LENGTH_SHORT).show();
			return;
		}
		InspectionCerPreview.loadAndPreview(this, wpp, goods.getId(), goods.getSt(),
			(byte)0, goods.getCerDay(), goods.getCer(), new InspectionCerPreview.CerConsumer()
		{
			@Override
			public void onCer(String cer){
				goods.setCer(cer);
			}
		});
	}

}
