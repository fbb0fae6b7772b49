/*
 * Shows barcodes loaded from the local goods database as a list and lets the user turn each one
 * into a shop goods entry. Rows whose goods id is below 1 are added as new goods; the others
 * update goods that already exist. Each row edits its BeanGoods in place, and a successful server
 * post removes the row and its pending barcode. A picture tapped on a row goes through the image
 * selector, then a square crop, and is attached to _goodsChecked; a preview screen can delete it
 * instead. Leaving the screen writes the remaining list back to the database.
 */
package com.seldevan.mer.goods;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.ActPicPreView;
import com.seldevan.common.pic.AsynImageLoader;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.goods.db.DBGoodsService;
import com.seldevan.mer.goods.self.ActGoods;
import com.vellerix.mer.R;
import com.vellerix.mer.app.AppContext;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.utils.MyProperUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.DhNet;
import net.duohuo.dhroid.net.NetTask;
import net.duohuo.dhroid.net.Response;

final public class ActGoodsScanAdd extends BaseAct {

	/**
	 * Result codes that ActGoods returns for a row; both are negative and differ from the
	 * platform's RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult can tell them apart
	 * from the image requests.
	 */
	final private static int RESULT_SET_SUC=-3;
	final private static int RESULT_ADD_SUC=-2;
	
	private @InjectView(id=R.id.gasa_wtb) WdTopBar _wtb;
	private @InjectView(id=R.id.gasa_lv) ListView _lvGoods;
	private final int RQ_PERM_STORAGE_WHEN_ADD=9;
	private final int REQUEST_IMAGE=10000;
	private static final int REQUEST_IMAGE_PREVIEW = 10001;
	/**
	 * Pending rows, shared by the adapter and every request callback; a row's position in this
	 * list is also the request code used when it is opened in ActGoods.
	 */
	private List<BeanGoods> _listGoods;
	private BaseAdapter _adapterGoods;
	/**
	 * Keyed by barcode; a successful edit is copied into the entry found here, so a barcode
	 * missing from this map cannot be saved.
	 */
	private Map<String,BeanGoods> _mapGoodsSource=new HashMap<>();
	private DBGoodsService _dbGoods;
	/**
	 * _goodsAddLast is the row most recently removed, which back() checks; _goodsChecked is the
	 * row whose picture was tapped and receives the crop or preview result.
	 */
	private BeanGoods _goodsAddLast,_goodsChecked;
	private AsynImageLoader _imageLoader=AsynImageLoader.getIns();
	private ShopBean mShop=ShopBean.getIns();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_act_scan_add);
		_dbGoods=DBGoodsService.getIns(this);
		_listGoods=_dbGoods.getListBarcode();
		_adapterGoods=getAdapter();
		_lvGoods.setAdapter(_adapterGoods);
		rqGetBarcodes();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * The barcode table is rewritten from _listGoods before finishing, so rows still shown are
	 * kept for the next visit.
	 */
	protected void back() {
		if(_goodsAddLast!=null){
			_goodsAddLast.getCata();
			LogicGoods.getIns().getCataChecked();
		}
		_dbGoods.batchUpdateBarcode(_listGoods);
		finish();
	}

	/**
	 * 收集待查询的条码及条码ID
	 */
	private void rqGetBarcodes(){
		// Goods without a server id (id < 1) add their raw barcode, while the others add their
		// barcode id, each joined with commas.
		StringBuilder sbBarcodes=new StringBuilder();
		StringBuilder sbBarcodeIds=new StringBuilder();

		List<BeanGoods> listGoods=_listGoods;
		int size=listGoods.size();
		int indexExist[]=new int[size];
		int count=0;

		for(int i=0;i<size;++i){
			BeanGoods goods=listGoods.get(i);
			if(goods.getId()<1){
				sbBarcodes.append(goods.getBarcode()).append(",");
			}else{
				sbBarcodeIds.append(goods.getBarcodeId()).append(",");
				indexExist[count++]=i;
			}
		}

		Map<String,Object> map=new HashMap<>();
		// The trailing comma is trimmed only when something was appended; for example rows with
		// barcodes A and B and no ids give barcodes "A,B", and barcodeIds is not put in the map.
		if(sbBarcodeIds.length()>0){
			sbBarcodeIds.deleteCharAt(sbBarcodeIds.length()-1);
			map.put("barcodeIds", sbBarcodeIds);
		}
		if(sbBarcodes.length()>0){
			sbBarcodes.deleteCharAt(sbBarcodes.length()-1);

			map.put("barcodes", sbBarcodes);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		// For these two result codes, requestCode is the row position given to
		// startActivityForResult in the row click handler.
		case RESULT_SET_SUC:
			BeanGoods goodsAfterSet=_listGoods.get(requestCode);
			BeanGoods goodsToFill=_mapGoodsSource.get(goodsAfterSet.getBarcode());
			goodsToFill.saveAfterRqSetSuc(goodsAfterSet);
			_adapterGoods.notifyDataSetChanged();
			break;
		case RESULT_ADD_SUC:
			remove(requestCode);
			break;
		default:
			// Any other result code falls through to the image requests, which are matched by
			// request code.
			switch (requestCode) {
			case REQUEST_IMAGE_PREVIEW:
				// The preview screen returns the index of a deleted picture under "position", or
				// -1 when nothing was deleted.
				Bundle bd=data.getExtras();
				previewOrDelete(bd.getInt("position"));
				break;
			case REQUEST_IMAGE:
				if(resultCode==RESULT_OK){
					List<String> pathsNew = data.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
					// The selector is opened in single mode, so only the first path is used.
					beginCrop(Uri.fromFile(new File(pathsNew.get(0))));
				}
				break;
			case Crop.REQUEST_CROP:
				handleCrop(data);
				break;
			default:
				break;
			}
			break;
		}
	}

	private void beginCrop(Uri source) {
		// Every crop writes to the same cache file, so each new crop replaces the previous one.
		Uri destination = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
		Crop.of(source, destination).asSquare().start(this);
	}

	private void handleCrop(Intent result) {
		if (result != null) {
			Uri uri = Crop.getOutput(result);
			// The cropped file is saved through the image loader; the returned name becomes both
			// the main picture and an entry in the picture list.
			String picName=_imageLoader.saveCropGoods(uri.getPath());

			_goodsChecked.setPic(picName);
			_goodsChecked.getPics().add(picName);
			_adapterGoods.notifyDataSetChanged();
		} else {
			//按了手机返回键
			openImageSelector();
		}
	}

	private void previewOrDelete(int position){
		if(position!=-1){
			_goodsChecked.getPics().remove(position);
			// When the first picture is removed, the next one becomes the main picture, or it is
			// cleared when the list is now empty.
			if(position==0){
				if(_goodsChecked.getPics().isEmpty()){
					_goodsChecked.setPic(null);
				}else{
					_goodsChecked.setPic(_goodsChecked.getPics().get(0));
				}
			}
			_adapterGoods.notifyDataSetChanged();
		}
	}

	private BaseAdapter getAdapter(){
		final LayoutInflater inflater=LayoutInflater.from(this);
		return new BaseAdapter() {
			@Override
			public View getView(final int position, View view, ViewGroup parent) {
				final BeanGoods goods=_listGoods.get(position);
				// A new row view is inflated on every call instead of reusing the old one, so
				// listeners are never attached twice to the same widgets.
				view=inflater.inflate(R.layout.goods_item_barcode, null);
				final ViewHolder h=new ViewHolder();
				h.tvName=(TextView) view.findViewById(R.id.gib_tv_name);
				h.btAdd=(TextView) view.findViewById(R.id.gib_bt_add);
				h.btSave=(TextView) view.findViewById(R.id.gib_bt_save);
				h.btDel=(TextView) view.findViewById(R.id.gib_bt_del);
				h.btNotSet=(TextView) view.findViewById(R.id.gib_bt_no);
				h.etName=(EditText) view.findViewById(R.id.gib_et_name);
				h.wp=(WgPrice) view.findViewById(R.id.gib_wp);
				h.wb=(WgBarcode) view.findViewById(R.id.gib_wb);
				h.vWb=view.findViewById(R.id.gib_v_wb);
				h.wc=(WgCata) view.findViewById(R.id.gib_wc);
				h.etStock=(EditText) view.findViewById(R.id.gib_et_stock);
				h.ivPic=(ImageView) view.findViewById(R.id.gib_iv);
				h.cbOffline=(CheckBox) view.findViewById(R.id.gib_status);
				h.ivPic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						_goodsChecked=goods;
						clickPic(goods);
					}
				});
				h.wp.init(goods,-1,new WgPrice.OnContentChangedListener() {
					@Override
					public WgPrice getWpApDef() {
						return null;
					}
					@Override
					public void notifyUnitChanged(String unitNew) {
					}
					@Override
					public WgPrice getWp() {
						return h.wp;
					}
				});
				// Bit 2 of the status is shown as the offline check box.
				h.cbOffline.setChecked(MyUtils.and(goods.getStatus(), 2));

				_imageLoader.showImgSmallGoods(h.ivPic,goods.getPic());
				h.etStock.setText(goods.getStock()==null?"":goods.getStock().toString());
				h.wc.initSelection(goods.getCata());

				// A goods id below 1 marks a goods not yet on the server, shown with an add
				// button; otherwise it is shown as an existing goods to update.
				if(goods.getId()<1){
					showAsAdd(h, goods, position);
				}else{
					showAsSet(h,goods,position);
				}

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent;
						// Unsaved goods reuse this screen's own intent, keeping its extras, while
						// saved goods get an empty intent; in both cases ActGoods receives the
						// goods through setGoodsSet.
						if(goods.getId()<1){
							intent=getIntent();
						}else{
							intent=new Intent();
						}
						ActGoods.setGoodsSet(goods);
						intent.setClass(ActGoodsScanAdd.this, ActGoods.class);
						startActivityForResult(intent,position);
					}
				});

				h.cbOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int status=goods.getStatus();
						// Only bit 2 changes; for example status 5 becomes 7 when checked and goes
						// back to 5 when unchecked.
						if(isChecked){
							status|=2;
						}else{
							status&=~2;
						}
						
						goods.setStatus((byte) status);
					}
				});
				h.etStock.addTextChangedListener(new TextWatcher() 
				{
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						String tmp = s.toString().trim();
						// An empty field clears the stock to null rather than zero, and getRqData
						// sends that value as it is.
						if(tmp.length()==0){
							goods.setStock(null);
						}else{
							goods.setStock(Integer.parseInt(tmp));
						}

					}
				});
				return view;
			}

			private void showAsAdd(ViewHolder h, final BeanGoods goods,final int posi) {
				h.btAdd.setVisibility(View.VISIBLE);
				h.btSave.setVisibility(View.GONE);
				h.btNotSet.setVisibility(View.GONE);
				h.btAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rqAddGoods(goods,posi,null);
					}
				});
				// A barcode already known on the server, either marked correct or used before,
				// gets a read-only name and no barcode widget; any other barcode can be renamed or
				// deleted.
				if(goods.getBarcodeId()>0 && (goods.isBarcodeCorrect() || goods.getBarcodeUsed()>0)){
					h.vWb.setVisibility(View.GONE);
					showUneditable(h, goods);
				}else{
					showAsAddNoInfo(h, goods, posi);
				}
			}

			private void showAsAddNoInfo(ViewHolder h,final BeanGoods goods,final int posi){
				showEditable(h,goods);
				h.vWb.setVisibility(View.VISIBLE);
				h.wb.setText(goods.getBarcode());

				h.btDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Deletes only the local pending barcode and the row; nothing is sent to
						// the server.
						_dbGoods.delBarcode(goods.getBarcode());
						_listGoods.remove(posi);
						_adapterGoods.notifyDataSetChanged();
					}
				});
			}

			private void showAsSet(final ViewHolder h, final BeanGoods goods,final int posi) {
				h.btAdd.setVisibility(View.GONE);
				h.vWb.setVisibility(View.GONE);
				h.btSave.setVisibility(View.VISIBLE);
				h.btNotSet.setVisibility(View.VISIBLE);

				// The name stays read-only when the barcode is correct or shared by more than one
				// goods.
				if(goods.isBarcodeCorrect()
						|| goods.getBarcodeUsed()>1){
					showUneditable(h, goods);
				}else{
					showEditable(h,goods);
				}

				h.btNotSet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Drops the row and its pending barcode without saving the goods.
						remove(posi);
					}
				});

				h.btSave.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						rqSetGoods(goods,posi,h.wc);
					}
				});
			}

			private void showEditable(ViewHolder h,final BeanGoods goods){
				h.etName.setVisibility(View.VISIBLE);
				h.etName.setText(goods.getName());
				h.etName.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
					@Override
					public void afterTextChanged(Editable s) {
						goods.setName(s.toString().trim());
					}
				});
				h.tvName.setVisibility(View.GONE);
			}

			private void showUneditable(ViewHolder h,BeanGoods goods){
				h.etName.setVisibility(View.GONE);
				h.tvName.setVisibility(View.VISIBLE);
				h.wp.setUnitUneditable();
				h.tvName.setText(goods.getName());
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return _listGoods.get(position);
			}

			@Override
			public int getCount() {
				return _listGoods.size();
			}

			class ViewHolder{
				TextView tvName,btAdd,btSave,btDel,btNotSet;
				EditText etName,etStock;
				WgPrice wp;
				WgBarcode wb;
				WgCata wc;
				View vWb;
				ImageView ivPic;
				CheckBox cbOffline;
			}
		};
	}

	private void clickPic(BeanGoods goods) {
		String pic=goods.getPic();
		// A goods without a picture opens the selector; one with a picture opens the preview.
		if(pic==null){
			openImageSelector();
		}else{
			imagePreView(goods);
		}
	}

	/**
	 * pic is non-null only when called back from rqUploadPic with the uploaded name.
	 */
	private void rqAddGoods(final BeanGoods goods,final int posi,String pic) {
		if(goods.getPrice()==null){
			toast(R.string.t_price_null);
			return;
		}

		String url;
		Map<String, Object> map=getRqData(goods);
		map.put("sid", mShop.getId());
		// With a known barcode id, add_goods_sim is used and only the barcode id and picture are
		// added; a picture name starting with an underscore is uploaded first and this method runs
		// again from the upload callback.
		if(goods.getBarcodeId()>0){
			map.put("barcodeId", goods.getBarcodeId());
			if(pic!=null){
				map.put("pic", pic);
			}else if(goods.getPic()!=null&& goods.getPic().startsWith("_")){
				rqUploadPic(goods, posi);
				return;
			}
			url="add_goods_sim";
		}else{
			// Without a barcode id, add_goods gets the full description: name, unit, barcode and,
			// when present, the picture both as "pic" and as a one-item "pics" list.
			if(goods.getPic()!=null){
				if(goods.getPic().startsWith("_")){
					rqUploadPic(goods, posi);
					return;
				}else{
					map.put("pic", goods.getPic());
					List<Map<String, Object>> listPic=new ArrayList<>();
					Map<String,Object> mapPic=new HashMap<>();
					mapPic.put("name", goods.getPic());
					listPic.add(mapPic);
					map.put("pics", listPic);
				}
			}
			map.put("name", goods.getName());
			map.put("unit", goods.getUnit());
			Map<String,Object> mapBarcode=new HashMap<>();
			mapBarcode.put("barcode", goods.getBarcode());
			map.put("barcode", mapBarcode);
			map.put("editor", AppContext.uid);
			url="add_goods";
		}

		new DhNet(MyProperUtil.getUrl(ActGoodsScanAdd.this,url), MyUtils.packPostData(map)).doPost(new NetTask(ActGoodsScanAdd.this){
			@Override
			public void doInUI(Response response, Integer transfer) {
				// "ok" equal to 1 means success; the new goods id is read from "data" and the
				// goods is stored locally before its row is removed.
				int statusCode=BbgJSONUtil.getInt(response.jSON(), "ok", 0);
				if(statusCode==1){
					toast(R.string.t_add_goods_suc);
					goods.setId(BbgJSONUtil.getInt(response.jSON(), "data"));
					DBGoodsService.getIns(ActGoodsScanAdd.this).addGoods(goods);
					remove(posi);
				}else{
					//显示服务器返回的错误信息
					Toast.makeText(ActGoodsScanAdd.this, BbgJSONUtil.getString(response.jSON(), "msg"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Fields shared by the add and set requests; a category whose status is non-zero also forces
	 * the offline flag onto the goods itself, so the goods keeps that flag even if the request
	 * fails.
	 */
	private Map<String,Object> getRqData(BeanGoods goods){
		Map<String,Object> map=new HashMap<>();
		map.put("cid", goods.getCid());
		map.put("price", goods.getPrice());
		map.put("priceOrig", goods.getPriceOrig());
		if(goods.getCata().getStatus()!=0){
			goods.setStatus((byte) (goods.getStatus()|GoodsStatus.GOODS_STATUS_OFFLINE_C));
		}
		map.put("status", goods.getStatus());
		map.put("stock", goods.getStock());
		return map;
	}

	private void rqSetGoods(final BeanGoods goods,final int posi,final WgCata wc) {
		if(goods.getPrice()==null){
			toast(R.string.t_price_null);
			return;
		}

		String url;
		Map<String, Object> map=getRqData(goods);

		map.put("id", goods.getId());
		map.put("editor", AppContext.uid);

		// Both branches post to the same address; a barcode used by exactly one goods and not
		// marked correct also sends its name, unit, picture and shop.
		if(goods.getBarcodeUsed()==1 && !goods.isBarcodeCorrect()){
			map.put("barcodeId", goods.getBarcodeId());
			map.put("name", goods.getName());
			map.put("unit", goods.getUnit());
			map.put("pic", goods.getPic());
			map.put("sid", mShop.getId());
			url="set_goods_sim";
		}else{
			url="set_goods_sim";
		}

		new DhNet(MyProperUtil.getUrl(ActGoodsScanAdd.this,url), MyUtils.packPostData(map)).doPost(new NetTask(ActGoodsScanAdd.this){
			@Override
			public void doInUI(Response response, Integer transfer) {
				int statusCode=BbgJSONUtil.getInt(response.jSON(), "ok", 0);
				if(statusCode==1){
					toast(R.string.t_set_suc);
					BeanGoods goodsSource=_mapGoodsSource.get(goods.getBarcode());
					// Tag and status are read before copying so the database update can find the
					// old record and a status change can be detected.
					int tagPre=goodsSource.getTag();
					int statusPre=goodsSource.getStatus();
					goodsSource.saveAfterRqSetSuc(goods);
					// When the category widget does not move the goods to a new category, a status
					// change is applied to the status lists here instead.
					if(!wc.moveToNewCataAfterSetGoodsSuc(goodsSource)){
						if(statusPre!=goodsSource.getStatus()){
							goodsSource.changeStatusList(goodsSource.getStatus());
						}
					}
					_dbGoods.setGoods(goodsSource,tagPre);
					remove(posi);
				}
			}
		});
	}


	/**
	 * Keeps the removed goods in _goodsAddLast for back() and deletes its barcode from the pending
	 * table.
	 */
	private void remove(int posi){
		_goodsAddLast=_listGoods.remove(posi);
		_adapterGoods.notifyDataSetChanged();
		_dbGoods.delBarcode(_goodsAddLast.getBarcode());
	}

	private void rqUploadPic(final BeanGoods goods,final int posi) {
		// The handler gets the uploaded picture name in msg.obj; it is stored on the goods and the
		// add request is retried with it.
		_imageLoader.uploadImgGoods(ActGoodsScanAdd.this,goods.getPic(),new Handler(){
			@Override
			public void handleMessage(Message msg) {
				String pic=msg.obj.toString();
				goods.setPic(pic);
				rqAddGoods(goods,posi,pic);
			}
		});
	}

	private void openImageSelector(){
		if(hasPermStorage(RQ_PERM_STORAGE_WHEN_ADD)){
			Intent intent = new Intent(ActGoodsScanAdd.this, MultiImageSelectorActivity.class);
			intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, true);
			intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, 1);
			intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, MultiImageSelectorActivity.MODE_SINGLE);
			startActivityForResult(intent, REQUEST_IMAGE);
		}
	}

	private void imagePreView(BeanGoods goods) {
		if(hasPermStorage(RQ_PERM_STORAGE_WHEN_ADD)){
			Intent intent = new Intent(this, ActPicPreView.class);
			intent.putExtra("4", 0);
			ArrayList<String> pics=new ArrayList<>(1);
			pics.add(goods.getPic());
			intent.putStringArrayListExtra("1", pics);
			intent.putExtra("2", (byte)0);
			// Deletion is allowed for pictures whose names start with an underscore, which
			// rqAddGoods uploads before sending, or when the goods' barcode is editable.
			boolean canDel=goods.getPic().startsWith("_")
					|| goods.isBarcodeEditable();
			intent.putExtra("3", canDel);
			startActivityForResult(intent, REQUEST_IMAGE_PREVIEW);
		}
	}

	/**
	 * Returns true only when storage write permission is already granted; otherwise it requests
	 * the permission with rqCode and returns false, so the caller opens nothing on that tap.
	 */
	private boolean hasPermStorage(int rqCode){
		boolean hasPerm=false;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					rqCode);
		} else {
			hasPerm=true;
		}
		return hasPerm;
	}

	@Override
	protected void log(String msg) {
		Log.i("ActGoodsScanAdd", msg);
	}
}
