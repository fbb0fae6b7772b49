/*
 * Supplies the water template settings to TemplBase: id, name, description, course, barcode and
 * stock all return 0; multi-unit, tolerance and purchase price are switched off; and the default
 * unit is the container string resource.
 */
package com.seldevan.water.goods;

import com.seldevan.mer.goods.self.TemplBase;
import com.vellerix.mer.R;

final class TemplWater extends TemplBase {
    @Override
    protected int getTemplateId() {
        return 0;
    }

    @Override
    protected int getTemplateName() {
        return 0;
    }

    @Override
    protected int getTemplateDescr() {
        return 0;
    }

    @Override
    protected int getCourse() {
        return 0;
    }

    @Override
    protected int unitDefResid() {
        return R.string.unit_container;
    }

    @Override
    protected boolean unitMulti() {
        return false;
    }

    @Override
    protected boolean unitTolerance() {
        return false;
    }

    @Override
    protected byte barcode() {
        return 0;
    }

    @Override
    protected boolean pricePurchase() {
        return false;
    }

    @Override
    protected byte stock() {
        return 0;
    }
}
