/*
 * Turns a code built from GoodsCata bit constants into a readable list of localized category
 * names. format checks the code against all 25 GoodsCata constants in a fixed order through the
 * private append helper. Each matching check adds its string resource to one shared StringBuilder,
 * with '、' between entries. A zero code, or one for which no check adds text, yields the
 * cer_ctg_unset string instead.
 */
package com.seldevan.cons;

import android.content.Context;

import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

/**
 * @ClassName GoodsCataUtil
 */
public final class GoodsCataUtil {

    private GoodsCataUtil() { }

    public static String format(Context ctx, int ctgCode) {
        // Zero skips all 25 checks and returns the unset string at once.
        if (ctgCode == 0) {
            return ctx.getString(R.string.cer_ctg_unset);
        }
        StringBuilder sbCode = new StringBuilder();
        // The names follow the order of these calls, not bit order: a code holding FRUIT (bit 22)
        // and FRESH_MEAT (bit 3) lists fruit before fresh meat.
        append(sbCode, ctx, ctgCode, GoodsCata.VEGETABLE, R.string.vegetable);

        append(sbCode, ctx, ctgCode, GoodsCata.FRUIT, R.string.fruit);

        // 新肉
        append(sbCode, ctx, ctgCode, GoodsCata.FRESH_MEAT, R.string.fresh_meat);
        append(sbCode, ctx, ctgCode, GoodsCata.FRESH_BEEF_MUTTON, R.string.fresh_beef_mutton);
        append(sbCode, ctx, ctgCode, GoodsCata.AQUATIC, R.string.aquatic_products);
        append(sbCode, ctx, ctgCode, GoodsCata.FRESH_MEAT_OTHER, R.string.fresh_meat_other);

        append(sbCode, ctx, ctgCode, GoodsCata.FROZEN_MEAT, R.string.frozen_meat);
        
        append(sbCode, ctx, ctgCode, GoodsCata.STAPLE_FOOD, R.string.staple_food);

        append(sbCode, ctx, ctgCode, GoodsCata.NON_STAPLE_FOOD, R.string.non_staple_food);
        append(sbCode, ctx, ctgCode, GoodsCata.BEAN_PRODUCTIONS, R.string.bean_products);
        append(sbCode, ctx, ctgCode, GoodsCata.FOOD_HALF, R.string.food_half);
        append(sbCode, ctx, ctgCode, GoodsCata.NOODLE, R.string.noodle);

        append(sbCode, ctx, ctgCode, GoodsCata.TABLEWARE, R.string.tableware);

        // 酱
        append(sbCode, ctx, ctgCode, GoodsCata.SEASONING, R.string.seasoning);
        append(sbCode, ctx, ctgCode, GoodsCata.BEVERAGE, R.string.beverage);
        append(sbCode, ctx, ctgCode, GoodsCata.OIL, R.string.oil);
        append(sbCode, ctx, ctgCode, GoodsCata.EGG, R.string.egg);
        append(sbCode, ctx, ctgCode, GoodsCata.MILK, R.string.milk);
        append(sbCode, ctx, ctgCode, GoodsCata.SAUCE, R.string.sauce);
        append(sbCode, ctx, ctgCode, GoodsCata.IMM_FOOD, R.string.imm_food);
        append(sbCode, ctx, ctgCode, GoodsCata.FOOD_ADDITIVE, R.string.food_additive);
        append(sbCode, ctx, ctgCode, GoodsCata.PICKLES, R.string.pickles);
        append(sbCode, ctx, ctgCode, GoodsCata.PRE_MADE_DISHES, R.string.pre_made_dishes);
        append(sbCode, ctx, ctgCode, GoodsCata.OTHER_INGREDIENT, R.string.other_ingredient);

        // 其他
        append(sbCode, ctx, ctgCode, GoodsCata.OTHER, R.string.other);
        // The builder is empty only when no category matched, so the result is then the same as
        // for zero.
        if (sbCode.length() > 0) {
            return sbCode.toString();
        }
        return ctx.getString(R.string.cer_ctg_unset);
    }

    /**
     * Appends the name for ctgNameId only when MyUtils.and reports a match of tag in ctgCode, so a
     * category that does not match leaves sbCode unchanged.
     */
    private static void append(StringBuilder sbCode, Context ctx, int ctgCode, int tag, int ctgNameId) {
        if (MyUtils.and(ctgCode, tag)) {
            // The separator goes before every name except the first, so a single match gets no
            // separator.
            if (sbCode.length() > 0) {
                sbCode.append('、');
            }
            sbCode.append(ctx.getString(ctgNameId));
        }
    }
}
