/*
 * Shows the certificates, contracts, workers and factories of one certificate owner, and lets the
 * user view, add, modify and delete them. The owner is the LogicCertificate singleton when no "A"
 * extra is given, or else a supplier taken by position from LogicSupply. Loading runs as a chain:
 * certificate types are fetched once into LogicCertificate, then the owner's data is fetched if it
 * is not cached, then the lists are built. Every adapter wraps the owner's own lists, so a save
 * from CertificateUploadDialog or a confirmed delete changes that list in place and then notifies
 * the adapter that shows it.
 */
package com.seldevan.certificate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.seldevan.common.activity.BaseAct;
import com.seldevan.common.pic.WdPicPreview;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.CallbackBbg;
import com.seldevan.common.util.NetBbg;
import com.seldevan.common.widget.WdTopBar;
import com.seldevan.mer.hr.ActHr;
import com.seldevan.mer.hr.BeanWorker;
import com.seldevan.supply.buy.ActAddSupplier;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.LogicSupply;
import com.vellerix.mer.R;
import com.vellerix.mer.app.MyUtils;
import com.vellerix.mer.app.ShopBean;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ActCertificate extends BaseAct {
	/**
	 * Request codes for activities started here. onActivityResult handles them only after
	 * CertificateUploadDialog.onActivityResult has declined the result.
	 */
	private final int REQUEST_CODE_HR = 1, REQUEST_CODE_ADD_FACTOFY = 4;
	/**
	 * Kind of item an action concerns. It picks the branch in applyCerSaved and in the modify
	 * dialog, and it is sent as "rqT" in the delete request.
	 */
	private final byte RQ_T_CER = 1, RQ_T_CONTRACT = 2, RQ_T_WORKER = 3;
	@InjectView(id = R.id.ca_lv_worker)
	private ListView lvWorker;
	@InjectView(click = "onClickCallback", id = R.id.ca_v_contract)
	private View vContract;
	@InjectView(click = "onClickCallback", id = R.id.ca_v_worker)
	private View vWorker;
	@InjectView(click = "onClickCallback", id = R.id.ca_v_cer)
	private View vCer;
	@InjectView(id = R.id.ca_lv_cer)
	private ListView lvCer;
	@InjectView(id = R.id.ca_lv_factory)
	private ListView lvFactory;
	@InjectView(id = R.id.ca_lv_contract)
	private ListView lvContract;
	@InjectView(id = R.id.ca_v_factory)
	private View vFactory;
	@InjectView(id = R.id.ca_wpp)
	private WdPicPreview wpp;
	@InjectView(id = R.id.ca_wtb)
	private WdTopBar wtb;
	@InjectView(id = R.id.ca_cb_expire)
	private CheckBox cbExpire;
	@InjectView(id = R.id.ca_cb_no_cer_id)
	private CheckBox cbNoCerId;
	@InjectView(id = R.id.ca_cb_no_cer_license)
	private CheckBox cbNoCerLicense;
	private LayoutInflater _inf;
	/**
	 * Owner whose data the screen shows: either the LogicCertificate singleton or a BeanSupplier
	 * chosen in onCreate.
	 */
	private CertificateOwnerDOBase _supplier;
	private AdapterCertificate _adapterContract, _adapterCer;
	private LogicCertificate _logic = LogicCertificate.getIns();
	private CertificateUploadDialog _upload;
	/**
	 * _factoriesAll is the owner's full factory list. _factories is a separate list that the
	 * factory adapter shows, and notifyCheckChanged refills it from _factoriesAll.
	 */
	private List<BeanSupplier> _factories, _factoriesAll;
	/**
	 * Day value from MyUtils.getDay, read once when the activity is created. It is passed to every
	 * expiry check, so the screen keeps using the day it was opened on.
	 */
	private int _today = MyUtils.getDay(Calendar.getInstance()),
			_cRed, _cGreen;
	private AdapterWorker _adapterWorker;
	private AdapterFactory _adapterFactory;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certificate_act);
		final Resources rs = getResources();
		_cRed = rs.getColor(R.color.red_pure);
		_cGreen = rs.getColor(R.color.text_green);

		final Intent intent = getIntent();
		// The "A" extra is an index into LogicSupply.getSuppliers(). When it is missing, the value
		// -1 selects the LogicCertificate owner and adds the top-bar button for adding a factory.
		final int posiSupplier = intent.getIntExtra("A", -1);
		if (posiSupplier < 0) {
			_supplier = _logic;
			wtb.setTextRight(R.string.certificate_add_factory,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final Intent intent = new Intent(
									ActCertificate.this,
									ActAddSupplier.class);
							intent.putExtra(ActAddSupplier.INTENT_NAME_SOURCE, ActAddSupplier.SOURCE_CER);
							// onActivityResult answers this request code by fetching the
							// certificate data again.
							startActivityForResult(intent,
									REQUEST_CODE_ADD_FACTOFY);
						}
					});
		} else {
			final BeanSupplier supplier = LogicSupply.getIns().getSuppliers().get(posiSupplier);
			_supplier = supplier;
			wtb.setText(supplier.getName());
		}

		_inf = LayoutInflater.from(this);
		_upload = new CertificateUploadDialog(this);
		// The types are stored in the LogicCertificate singleton, so they are requested only while
		// they are still null.
		if (_logic.getTypes() == null) {// 证书类别未取
			rqGetTypes();
		} else {
			initCertificates();
		}
	}

	private void rqGetTypes() {
		NetBbg.getTextUi(new NetBbg.GetText() {

			@Override
			public void response(String rs) {
				try {
					final JSONObject jo = new JSONObject(rs);
					// Keys "1" and "2" of the response fill the two type lists kept in
					// LogicCertificate.
					_logic.setTypes(getTypes(jo.getJSONArray("1")));
					_logic.setUserTypes(getTypes(jo.getJSONArray("2")));
				} catch (final JSONException e) {
					e.printStackTrace();
				}
				// This call is outside the try block, so loading continues even when parsing
				// fails; the type lists then keep their earlier values.
				initCertificates();
			}

			@Override
			public String ipAndPathAndData() {
				// Builds the standard address plus "cerGet?rqT=3".
				return new StringBuilder(NetBbg.getIpStandard()).append(
						"cerGet?rqT=").append(3).toString();
			}

			private List<CertificateTypeDO> getTypes(JSONArray ja) {
				final int len = ja.length();
				final List<CertificateTypeDO> types = new ArrayList<CertificateTypeDO>(
						len);
				JSONObject jo;
				for (int i = 0; i < len; i++) {
					jo = BbgJSONUtil.getJSONObjectAt(ja, i);
					types.add(new CertificateTypeDO(jo));
				}
				// A CertificateTypeDO built with no arguments is added after the server entries,
				// so 4 types from the server give a list of 5.
				types.add(new CertificateTypeDO());
				return types;
			}
		});
	}

	private void initCertificates() {// 显示证件
		// A null certificate list means the owner has not been loaded yet. Otherwise the cached
		// lists are shown without a request.
		if (_supplier.getCers() == null) {
			rqGetCertificates();
		} else {
			showCertificate();
			if (_supplier.getContracts() != null) {
				showFactoryMayHave();
			}
			if (_supplier.getWorkers() != null) {// 显示工人信息
				showWorkers();
			}
		}
	}

	private void rqGetCertificates() {
		final CertificateOwnerDOBase supplier = _supplier;
		// Builds the query, for example certificate/getList?id=<owner id>&st=<owner
		// type>&ut=<owner ut>.
		NetBbg.getBbgUi(
				new StringBuilder("certificate/getList").append("?id=")
						.append(supplier.getId()).append("&st=")
						.append(supplier.getType()).append("&ut=")
						.append(supplier.getUt()), new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// When the request fails, nothing is stored and the lists stay as they
						// were.
						if (NetBbg.isSuc(msg)) {
							JSONObject jo = (JSONObject) msg.obj;
							jo = BbgJSONUtil.getJSONObject(jo, "data");
							_supplier.setCertificates(BbgJSONUtil.getJSONArray(
									jo, "cers"));
							// showWorkers is not called directly here; it runs through the
							// callback given to setWorkers.
							_supplier.setWorkers(BbgJSONUtil.getJSONArray(jo,
									"workers"), new CallbackBbg() {

										@Override
										public void suc(Object jo) {
											showWorkers();
										}
									});
							// The contracts section is shown only when setFactoryMayHave returns
							// true.
							if (_supplier.setFactoryMayHave(jo)) {
								showFactoryMayHave();
							}
							final JSONArray ja = BbgJSONUtil.getJSONArray(
									jo, "factories");
							// Factories are replaced only when the response holds a "factories"
							// array, so if the key is absent the earlier list is kept.
							if (ja != null) {
								_supplier.setFactories(ja);
							}
							// This runs last because showCertificate also shows the factories when
							// getFactories is non-null, so the factories must be set before it.
							showCertificate();
						}
					}
				});
	}

	/**
	 * Ties one owner to the adapter that shows its list. A successful upload then changes that
	 * owner's list and refreshes that adapter. The adapter must be non-null and must wrap the same
	 * list that applyCerSaved changes.
	 */
	private CertificateUploadDialog.Callback makeCallback(final ICertificates owner,
			final BaseAdapter adapter) {
		return new CertificateUploadDialog.Callback() {
			@Override
			public void onSuccess(CertificateDOBase cer, byte rqT,
					int replaceIndex) {
				applyCerSaved(owner, cer, rqT, replaceIndex);
				adapter.notifyDataSetChanged();
			}
		};
	}

	/**
	 * A negative replaceIndex appends the saved item, and any other value replaces the item at
	 * that index. For example, -1 adds a fourth certificate to three, while 2 overwrites the
	 * third. Contracts go to getContracts; worker and plain certificates share the getCers branch.
	 */
	private void applyCerSaved(ICertificates owner, CertificateDOBase cer,
			byte rqT, int replaceIndex) {
		List<CertificateDO> newCers;
		List<ContractDO> contracts;
		switch (rqT) {
		case RQ_T_CONTRACT:
			contracts = owner.getContracts();
			if (replaceIndex < 0) {
				contracts.add((ContractDO) cer);
			} else {
				contracts.set(replaceIndex, (ContractDO) cer);
			}
			break;
		case RQ_T_WORKER:
		case RQ_T_CER:
			newCers = owner.getCers();
			if (newCers == null) {
				newCers = new ArrayList<CertificateDO>();
				// When getCers was null, only a BeanWorker owner has the new list attached to it.
				if (owner instanceof BeanWorker) {
					((BeanWorker) owner).setCers(newCers);
				}
			}
			if (replaceIndex < 0) {
				newCers.add((CertificateDO) cer);
			} else {
				newCers.set(replaceIndex, (CertificateDO) cer);
			}
			break;
		}
	}

	private void showCertificate() {// 显示证件与工厂的外贸证明
		final CertificateOwnerDOBase supplier = _supplier;
		// A new adapter is built on every call, over the owner's current certificate list.
		_adapterCer = new AdapterCertificate(supplier, supplier.getCers(), RQ_T_CER);
		lvCer.setAdapter(_adapterCer);
		if (_supplier.getFactories() != null) {
			showFactory();
		}
	}

		/**
		 * One adapter type is used for the owner's certificates and contracts, each worker's
		 * certificates, and each factory's certificates and contracts. _owner and _rqT are kept so
		 * that a long press can open the right modify or delete path.
		 */
		private class AdapterCertificate extends BaseAdapter {
		List<? extends CertificateDOBase> _list;
		final ICertificates _owner;
		final byte _rqT;

		AdapterCertificate(ICertificates owner,
				List<? extends CertificateDOBase> list, byte rqT) {
			_list = list;
			_owner = owner;
			_rqT = rqT;
		}

		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Object getItem(int position) {
			return _list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view; the holder stored in the
			// tag saves the findViewById calls.
			if (v == null) {
				holder = new ViewHolder();
				v = _inf.inflate(R.layout.certificate_item, null);
				v.setTag(holder);
				holder.tvName = (TextView) v.findViewById(R.id.ci_tv_cer);
				holder.tvEnd = (TextView) v.findViewById(R.id.ci_tv_time);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			final CertificateDOBase certificateDO = _list.get(position);
			holder.tvName.setText(certificateDO.getName());
			holder.tvEnd.setText(certificateDO.getTimeSpan());
			holder.tvEnd
					.setTextColor(certificateDO.isExpired(_today) ? _cRed : _cGreen);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// getPic holds comma-separated entries. If the first entry ends in "png", all
					// entries go to the picture preview starting at 0. Otherwise only the first
					// entry is opened as a PDF.
					final String[] pics = _list.get(position).getPic()
							.split(",");
					if (pics[0].endsWith("png")) {
						wpp.set(new String[] { "ce" }, pics, 0, false);
					} else {
						NetBbg.openPdfPublic(ActCertificate.this, new String[] { "ce" },
								pics[0]);
					}
				}
			});
			v.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Passes this adapter so that the delete or modify dialog can refresh the same
					// list after it changes.
					showDialogCerOpt(_owner, _list, position, _rqT,
							AdapterCertificate.this);
					return true;
				}
			});
			return v;
		}
	}

	private class ViewHolder {
		TextView tvName, tvEnd;
	}

	private void showWorkers() {
		vWorker.setVisibility(View.VISIBLE);
		_adapterWorker = new AdapterWorker(_supplier.getWorkers());
		lvWorker.setAdapter(_adapterWorker);
	}

	private class AdapterWorker extends BaseAdapter {
		List<BeanWorker> _workers;
		boolean canAdd;

		AdapterWorker(List<BeanWorker> workers) {
			_workers = workers;
			// Workers can be edited only when the owner is LogicCertificate; workers of a supplier
			// are read-only.
			canAdd = _supplier instanceof LogicCertificate;
		}

		@Override
		public int getCount() {
			return _workers.size();
		}

		@Override
		public Object getItem(int position) {
			return _workers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			ViewHolderWorker holder;
			final BeanWorker workerDO = _workers.get(position);
			if (v == null) {
				holder = new ViewHolderWorker();
				v = _inf.inflate(R.layout.certificate_item_worker, null);
				v.setTag(holder);
				holder.tvName = (TextView) v.findViewById(R.id.ciw_tv_name);
				holder.lvCer = (ListView) v.findViewById(R.id.ciw_lv_cer);
				// vAdd and vName are looked up only when canAdd is true and stay null otherwise.
				// canAdd is fixed for the adapter, so recycled holders stay consistent with later
				// uses, which are also guarded by canAdd.
				if (canAdd) {
					holder.vAdd = v.findViewById(R.id.ciw_tv_add);
					holder.vAdd.setVisibility(View.VISIBLE);
					holder.vName = v.findViewById(R.id.ciw_v_name);
				}
			} else {
				holder = (ViewHolderWorker) v.getTag();
			}
			holder.tvName.setText(workerDO.getName());
			AdapterCertificate adapterCer;
			// A worker with null certificates gets no adapter, so its inner list shows nothing
			// until the first add.
			if (workerDO.getCers() == null) {
				adapterCer = null;
			} else {
				adapterCer = new AdapterCertificate(workerDO, workerDO.getCers(),
						RQ_T_WORKER);
				if (canAdd) {
					final AdapterCertificate certificate = adapterCer;
					holder.lvCer
							.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

								@Override
								public boolean onItemLongClick(
										AdapterView<?> parent, View view,
										int pos, long id) {
									showDialogCerOpt(workerDO,
											workerDO.getCers(), pos, RQ_T_WORKER,
											certificate);
									return true;
								}
							});
				}
			}
			holder.lvCer.setAdapter(adapterCer);
			if (canAdd) {
				final AdapterCertificate certificate = adapterCer;
				final ViewHolderWorker worker = holder;
				holder.vName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AdapterCertificate adapterCerTmp = certificate;
						// On the first add, the list and its adapter are created here, so the
						// upload callback has a list to append to and a visible adapter to
						// refresh.
						if (certificate == null) {
							workerDO.setCers(new ArrayList<CertificateDO>());
							adapterCerTmp = new AdapterCertificate(workerDO,
									workerDO.getCers(), RQ_T_WORKER);
							worker.lvCer.setAdapter(adapterCerTmp);
						}
						final AdapterCertificate finalAdapter = adapterCerTmp;
						_upload.showCertificateType(workerDO, workerDO.getUid(),
								RQ_T_WORKER, makeCallback(workerDO, finalAdapter));
					}
				});
			}
			return v;
		}
	}

	private class ViewHolderWorker {
		TextView tvName;
		ListView lvCer;
		View vAdd, vName;
	}

	/**
	 * The filtered list starts as a copy, so filtering never changes the owner's factory list.
	 * Each checkbox re-runs the filter whenever it changes.
	 */
	private void showFactory() {
		_factoriesAll = _supplier.getFactories();
		_factories = new ArrayList<BeanSupplier>(_factoriesAll);
		_adapterFactory = new AdapterFactory(_factories);
		lvFactory.setAdapter(_adapterFactory);
		vFactory.setVisibility(View.VISIBLE);
		cbExpire.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				notifyCheckChanged();
			}
		});
		cbNoCerId.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				notifyCheckChanged();
			}
		});
		cbNoCerLicense.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				notifyCheckChanged();
			}
		});
	}

	private void notifyCheckChanged() {
		final boolean isExpired = cbExpire.isChecked();
		final boolean isNoCerId = cbNoCerId.isChecked();
		final boolean isNoCerLicense = cbNoCerLicense.isChecked();
		final List<BeanSupplier> factories = _factories;
		final List<BeanSupplier> factoriesAll = _factoriesAll;
		// _factories is cleared and refilled in place because the factory adapter holds that same
		// list object.
		factories.clear();
		final int today = _today;
		final int len = factoriesAll.size();
		for (int i = 0; i < len; i++) {
			final BeanSupplier factory = factoriesAll.get(i);
			// A factory is kept when any checked condition matches it. The else chain adds a
			// factory only once even when it matches several conditions. With no box checked the
			// list becomes empty; with only "expire" checked, and 3 of 10 factories expired, 3 are
			// shown.
			if (isExpired && factory.isCerExpired(today)) {
				factories.add(factory);
			} else {
				if (isNoCerId && factory.isNoCerId()) {
					factories.add(factory);
				} else {
					if (isNoCerLicense && factory.isNoCerLicense()) {
						factories.add(factory);
					}
				}
			}
		}
		_adapterFactory.notifyDataSetChanged();
	}

	private class AdapterFactory extends BaseAdapter {
		List<BeanSupplier> _factories;

		AdapterFactory(List<BeanSupplier> factories) {
			_factories = factories;
		}

		@Override
		public int getCount() {
			return _factories.size();
		}

		@Override
		public Object getItem(int position) {
			return _factories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolderFactory holder;
			final BeanSupplier factoryDO = _factories.get(position);
			if (v == null) {
				holder = new ViewHolderFactory();
				v = _inf.inflate(R.layout.cer_item_factory, null);
				v.setTag(holder);
				holder.tvName = (TextView) v.findViewById(R.id.soif_tv_name);
				holder.lvCer = (ListView) v.findViewById(R.id.soif_lv_cer);
				holder.lvContract = (ListView) v
						.findViewById(R.id.soif_lv_constract);
				holder.vNoCer = v.findViewById(R.id.soif_tv_no_cer);
				holder.vContract = v.findViewById(R.id.soif_tv_contract);
				holder.vAddCer = v.findViewById(R.id.soif_tv_add_cer);
				holder.vAddContract = v
						.findViewById(R.id.soif_tv_add_contract);
			} else {
				holder = (ViewHolderFactory) v.getTag();
			}

			holder.tvName.setText(factoryDO.getName());
			AdapterCertificate adapterCer;
			// Factory certificate and contract lists are used with isEmpty, so they are expected
			// to be non-null here. An empty list gets no adapter until the add button creates one.
			if (factoryDO.getCers().isEmpty()) {
				adapterCer = null;
			} else {
				adapterCer = new AdapterCertificate(factoryDO,
						factoryDO.getCers(), RQ_T_CER);
			}
			holder.lvCer.setAdapter(adapterCer);
			final AdapterCertificate certificate = adapterCer;
			final ViewHolderFactory factory = holder;
			holder.vAddCer.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AdapterCertificate adapterCerTmp = certificate;
					if (adapterCerTmp == null) {
						adapterCerTmp = new AdapterCertificate(factoryDO,
								factoryDO.getCers(), RQ_T_CER);
						factory.lvCer.setAdapter(adapterCerTmp);
					}
					_upload.showCertificateType(factoryDO,
							factoryDO.getId(), RQ_T_CER, makeCallback(
									factoryDO, adapterCerTmp));
				}
			});

			AdapterCertificate adapterContract;
			// The contract header is hidden while the factory has no contracts.
			if (factoryDO.getContracts().isEmpty()) {
				adapterContract = null;
				holder.lvContract.setAdapter(adapterContract);
				holder.vContract.setVisibility(View.GONE);
			} else {
				holder.vContract.setVisibility(View.VISIBLE);
				adapterContract = new AdapterCertificate(factoryDO,
						factoryDO.getContracts(), RQ_T_CONTRACT);
				holder.lvContract.setAdapter(adapterContract);
			}
			final AdapterCertificate contract = adapterContract;
			holder.vAddContract.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AdapterCertificate adapterCerTmp = contract;
					if (adapterCerTmp == null) {
						adapterCerTmp = new AdapterCertificate(factoryDO,
								factoryDO.getContracts(), RQ_T_CONTRACT);
						factory.lvContract.setAdapter(adapterCerTmp);
					}

					// Passes null where the modify path passes the existing contract.
					_upload.showContract(factoryDO,
							factoryDO.getId(), null, makeCallback(
									factoryDO, adapterCerTmp));
				}
			});
			return v;
		}
	}

	private class ViewHolderFactory {
		TextView tvName;
		ListView lvCer, lvContract;
		View vNoCer, vContract;
		View vAddCer, vAddContract;
	}

	/**
	 * Shows the contracts section over the owner's contract list; _adapterContract is what the
	 * add-contract click refreshes.
	 */
	private void showFactoryMayHave() {
		final CertificateOwnerDOBase supplier = _supplier;
		vContract.setVisibility(View.VISIBLE);
		_adapterContract = new AdapterCertificate(supplier, supplier.getContracts(),
				RQ_T_CONTRACT);
		lvContract.setAdapter(_adapterContract);
	}

	/**
	 * Click handler wired by the InjectView click attribute for the worker, certificate and
	 * contract views. The certificate and contract cases reuse the adapters built by
	 * showCertificate and showFactoryMayHave.
	 */
	public void onClickCallback(View v) {
		final CertificateOwnerDOBase supplier = _supplier;
		switch (v.getId()) {
		case R.id.ca_v_worker:
			startActivityForResult(new Intent(this, ActHr.class),
					REQUEST_CODE_HR);
			break;
		case R.id.ca_v_cer:
			_upload.showCertificateType(supplier,
					supplier.getId(), RQ_T_CER,
					makeCallback(supplier, _adapterCer));
			break;
		case R.id.ca_v_contract:
			_upload.showContract(supplier,
					supplier.getId(), null, makeCallback(supplier,
							_adapterContract));
			break;
		}
	}

	/**
	 * The negative button leads to the delete confirmation and the positive button to modify.
	 * Modify opens the upload dialog on the item at posi. Plain and worker certificates both use
	 * showCertificate with their own rqT, while contracts use showContract.
	 */
	private void showDialogCerOpt(final ICertificates owner,
			final List<? extends CertificateDOBase> cers, final int posi, final byte rqTDel,
			final AdapterCertificate adaCer) {
		new AlertDialog.Builder(this)
				.setNegativeButton(com.seldevan.common.R.string.del,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showDialogDelCer(owner.getName(), cers, posi,
										rqTDel, adaCer);
							}
						})
				.setPositiveButton(R.string.modify,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								final CertificateDOBase item = cers.get(posi);
								switch (rqTDel) {
								case RQ_T_CER:
									_upload.showCertificate(owner,
											owner.getCerOwnerId(),
											(CertificateDO) item, RQ_T_CER,
											makeCallback(owner, adaCer));
									break;
								case RQ_T_CONTRACT:
									_upload.showContract(owner,
											owner.getCerOwnerId(),
											(ContractDO) item, makeCallback(
													owner, adaCer));
									break;
								case RQ_T_WORKER:
									_upload.showCertificate(owner,
											owner.getCerOwnerId(),
											(CertificateDO) item, RQ_T_WORKER,
											makeCallback(owner, adaCer));
									break;
								}
							}
						}).create().show();
	}

	/**
	 * Asks for confirmation with a message built from the owner name and the item name. The item
	 * is removed from the shared list only after the server reports success, so a failed delete
	 * leaves the list unchanged. posiDel is fixed when the dialog opens, so the list must not
	 * change while the dialog is open.
	 */
	private void showDialogDelCer(String name, final List<? extends CertificateDOBase> cers,
			final int posiDel, final byte rqTDel, final BaseAdapter adaCer) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_alert)
				.setMessage(
						new StringBuilder().append(getString(R.string.dm_del1))
								.append(name).append("-")
								.append(cers.get(posiDel).getName()).append("?"))
				.setNegativeButton(R.string.cancel,
						null)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The capacity of 6 leaves room for the five entries put below.
								final Map<String, Object> map = new HashMap<String, Object>(
										6);
								final ShopBean shop = ShopBean.getIns();
								map.put("id", cers.get(posiDel).getId());
								map.put("rqT", rqTDel);
								map.put("fk", shop.getId());
								map.put("editor", shop.getUid());
								map.put("udid", shop.getUdid());
								NetBbg.postBbgUi("certificate/del", map, false,
										new Handler() {
											@Override
											public void handleMessage(
													Message msg) {
												if (NetBbg.isSuc(msg)) {
													cers.remove(posiDel);
													adaCer.notifyDataSetChanged();
												}
											}
										});
							}
						}).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The upload dialog gets the first chance at every result. A true return means the result
		// belonged to it.
		if (CertificateUploadDialog.onActivityResult(requestCode, resultCode, data)) {
			return;
		}
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_HR:
			// The worker adapter exists only after showWorkers has run, so this refresh is skipped
			// before workers are loaded.
			if (_adapterWorker != null) {
				_adapterWorker.notifyDataSetChanged();
			}
			break;
		case REQUEST_CODE_ADD_FACTOFY:
			// Fetches everything again so that a newly added factory appears.
			rqGetCertificates();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// A press of Back first closes an open picture preview and only then leaves the screen.
		if (wpp.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
		} else {
			wpp.setVisibility(View.GONE);
		}
	}
}
