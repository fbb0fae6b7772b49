/*
 * Runs the supplier part of the goods form: a factory-direct checkbox and a tap-to-pick supplier
 * field. showDetail loads the saved supplier id as the baseline. The user then either picks a
 * supplier from a dialog or from the supplier screen (returned through onActivityResult), or
 * checks factory-direct so the factory held by ModuleFactory stands as supplier. packRqMap adds
 * the supplier id to the request only when it differs from the baseline and flags the change.
 * rqSuc then writes it into the goods object and makes it the new baseline. setModuleFactory must
 * be called first, or toggling factory-direct cannot mark the factory as required.
 */
package com.seldevan.ws.basic.goods;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldevan.common.util.CallbackBbg;
import com.seldevan.supply.buy.ActSuppliers;
import com.seldevan.supply.buy.BeanSupplier;
import com.seldevan.supply.buy.DialogSelectOrg;
import com.seldevan.supply.buy.LogicSupply;
import com.vellerix.mer.R;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *  商品供应商功能块
 *
 */
final class ModuleSupplier {
    private final ActSupplyBasicGoods _act;
    private ModuleFactory _mf;

    private CheckBox cbFactoryDirect;
    private TextView tvSupplier;
    private EditText etSupplier;

    /**
     * Supplier id the goods had when loaded or last saved; packRqMap compares against it to decide
     * whether to send anything.
     */
    private long _supplierIdPre;
    private BeanSupplier _supplier;
    /**
     * Blocks a second dialog while the supplier list is still loading from an earlier tap.
     */
    private boolean _showingDialog;
    /**
     * Set by packRqMap and consumed by rqSuc, so the baseline only moves once the request
     * succeeds.
     */
    private boolean _hasChanged;

    ModuleSupplier(ActSupplyBasicGoods act) {
        _act = act;

        tvSupplier = act.findViewById(R.id.sga_tv_supplier);
        etSupplier = act.findViewById(R.id.sga_et_supplier);
        cbFactoryDirect = act.findViewById(R.id.sga_cb_factory_direct);

        etSupplier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In factory-direct mode the field is hidden and disabled, but this check also
                // ignores any stray click.
                if (!cbFactoryDirect.isChecked()) showDialogSupplier();
            }
        });

        cbFactoryDirect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onFactoryDirectChanged(isChecked);
            }
        });
    }

    void setModuleFactory(ModuleFactory mf) {
        _mf = mf;
    }

    boolean isFactoryDirect() {
        return cbFactoryDirect.isChecked();
    }

    /**
     * Ids of zero or less leave the field empty. If the supplier is not yet cached, the supplier
     * list is loaded and the lookup is retried in the callback. The field stays empty if the
     * supplier is still not found.
     */
    void showDetail(final long supplierId) {
        _supplierIdPre = supplierId;

        if (supplierId > 0) {
            BeanSupplier s = LogicSupply.getIns().getSupplier(supplierId);
            if (s != null) {
                _supplier = s;
                etSupplier.setText(s.getName());
            } else {
                LogicSupply.getIns().getSuppliersForGoods(_act, new CallbackBbg() {
                    public void suc(Object rs) {
                        BeanSupplier loaded = LogicSupply.getIns().getSupplier(supplierId);

                        if (loaded != null) {
                            _supplier = loaded;
                            etSupplier.setText(loaded.getName());
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks factory-direct when the chosen factory is the goods' saved supplier, for example
     * factory id 7 with baseline 7. The checkbox listener then hides the supplier field and clears
     * the selection.
     */
    void syncFactoryDirectIfSame(BeanSupplier factory) {
        if (factory != null && _supplierIdPre > 0 && factory.getId() == _supplierIdPre) {
            cbFactoryDirect.setChecked(true);
        }
    }

    private void onFactoryDirectChanged(boolean isChecked) {
        // Checked hides the label and field (GONE), so they take no layout space.
        int viewVisibility = isChecked ? View.GONE : View.VISIBLE;

        tvSupplier.setVisibility(viewVisibility);
        etSupplier.setVisibility(viewVisibility);
        etSupplier.setEnabled(!isChecked);
        etSupplier.setClickable(!isChecked);

        if (isChecked) {
            // Dropping the manual selection leaves packRqMap to take the supplier from the factory
            // instead.
            _supplier = null;
            etSupplier.setText("");

            if (_mf != null) _mf.setFactoryRequired(true);
        } else {
            if (_mf != null) _mf.setFactoryRequired(false);
        }
    }

    private void showDialogSupplier() {
        if (!_showingDialog) {
            _showingDialog = true;

            // The dialog opens only after the supplier list arrives, so the flag covers that wait.
            LogicSupply.getIns().getSuppliersForGoods(_act, new CallbackBbg() {
                @SuppressWarnings("unchecked")
                @Override
                public void suc(Object rs) {
                    List<BeanSupplier> suppliers = (List<BeanSupplier>) rs;

                    DialogSelectOrg.show(_act, _act.getString(R.string.please_select_supplier), _act.getString(R.string.supplier_add_new), suppliers, new DialogSelectOrg.Callback() {
                        @Override
                        public void onDelete() {
                        }

                        @Override
                        public void onSelected(BeanSupplier org) {
                            _showingDialog = false;
                            showSupplier(org);
                        }

                        @Override
                        public void onAddNew() {
                            _showingDialog = false;

                            Intent intent = new Intent(_act, ActSuppliers.class);
                            intent.putExtra(ActSuppliers.INTENT_NAME_SOURCE, ActSuppliers.SOURCE_BUY_GOODS);
                            // The field's view id is reused as the request code. onActivityResult
                            // does not check it.
                            _act.startActivityForResult(intent, R.id.sga_et_supplier);
                        }
                    });

                    _showingDialog = false;
                }
            });
        }
    }

    private void showSupplier(BeanSupplier supplier) {
        _supplier = supplier;
        etSupplier.setText(supplier.getName());
    }

    void setSupplierFromFactory(BeanSupplier factory) {
        if (isFactoryDirect() && factory != null) {
            _supplier = factory;
            etSupplier.setText(factory.getName());
        }
    }

    /**
     * Ignores the request and result codes. When the result carries a positive org id, that
     * supplier is shown. Otherwise the last entry of the cached supplier list is used, and nothing
     * changes if the list is null or empty.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && data.hasExtra(ActSuppliers.EXTRA_ORG_ID)) {
            long id = data.getLongExtra(ActSuppliers.EXTRA_ORG_ID, 0l);
            String name = data.getStringExtra(ActSuppliers.EXTRA_ORG_NAME);
            byte type = data.getByteExtra(ActSuppliers.EXTRA_ORG_TYPE, (byte) 0);

            if (id > 0) {
                showSupplier(new BeanSupplier(id, name, type));

                return;
            }
        }

        List<BeanSupplier> suppliers = LogicSupply.getIns().getSuppliers();

        if (suppliers != null && !suppliers.isEmpty()) {
            showSupplier(suppliers.get(suppliers.size() - 1));
        }
    }

    /**
     * Returns true only when factory-direct is checked but no factory is set, after showing a
     * toast; otherwise false. Example: baseline 5, manual pick 8 puts supplier=8 and flags a
     * change; picking 5 again puts nothing.
     */
    boolean packRqMap(Map<String, Object> rqMap) {
        if (isFactoryDirect()) {
            if (_mf != null && _mf.hasFactory()) {
                BeanSupplier factory = _mf.getFactory();
                long factoryId = factory.getId();

                // A factory equal to the baseline means the supplier is unchanged, so nothing is
                // sent.
                if (factoryId != _supplierIdPre) {
                    rqMap.put("supplier", factoryId);

                    _supplier = factory;
                    _hasChanged = true;
                }
            } else {
                Toast.makeText(_act, R.string.factory_direct_required, Toast.LENGTH_SHORT).show();

                return true;
            }
        } else {
            if (_supplier != null && _supplier.getId() != _supplierIdPre) {
                rqMap.put("supplier", _supplier.getId());
                _hasChanged = true;
            }
        }

        return false;
    }

    /**
     * Only acts when packRqMap flagged a change; the saved id becomes the new baseline for the
     * next comparison.
     */
    void rqSuc(SupplyGoodsDO goods, JSONObject jo) {
        if (_hasChanged) {
            goods.setSupplierId(_supplier.getId());

            _supplierIdPre = _supplier.getId();
            _hasChanged = false;
        }
    }

}
