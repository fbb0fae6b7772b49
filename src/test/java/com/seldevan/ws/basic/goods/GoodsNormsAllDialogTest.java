package com.seldevan.ws.basic.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.seldevan.wholesale.goods.BeanUnit;
import com.seldevan.ws.basic.goods.GoodsNormsAllDialog.NormsDraft;
import com.vellerix.mer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoodsNormsAllDialogTest {
	private Activity act;
	private List<BeanUnit> got;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(Activity.class).setup().get();
		act.setTheme(R.style.AppTheme);
		got = null;
	}

	private static BeanUnit u(String name, int num, long id) {
		BeanUnit b = num > 0 ? new BeanUnit(name, num) : new BeanUnit(name);
		b.setId(id);
		return b;
	}

	private static NormsDraft conv(String big, String num, String small) {
		return new NormsDraft(big, num, small, "", true, false, true, false);
	}

	private static NormsDraft min(String name) {
		return new NormsDraft(name, "", "", "", true, false, true, true);
	}

	private AlertDialog open(List<BeanUnit> units, boolean lock) {
		GoodsNormsAllDialog.show(act, true, "Cola", units, "bottle", null, "case", null, false,
				null, null, lock, lock ? units : null, new GoodsNormsAllDialog.Callback() {
					@Override
					public void onConfirm(AlertDialog dg, List<BeanUnit> units, String unitMin,
							Byte unitBase, String unit, String priceText, Integer priceFen) {
						got = units;
					}
				});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static View row(AlertDialog dg, int i) {
		return ((LinearLayout) dg.findViewById(R.id.wbdu_v_rows)).getChildAt(i);
	}

	@Test
	public void zeroConversionStopsConfirm() {
		AlertDialog dg = open(new ArrayList<>(Arrays.asList(u("case", 120, 7L), u("bottle", 0, 8L))), false);
		((EditText) row(dg, 0).findViewById(R.id.wbur_et_num)).setText("0");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(got);
		assertEquals(act.getString(R.string.t_num_zero), ShadowToast.getTextOfLatestToast());
	}

	/** Locked rows hide their delete and keep the baseline: renaming one refuses the confirm. */
	@Test
	public void lockedRowsKeepBaseline() {
		AlertDialog dg = open(new ArrayList<>(Arrays.asList(u("case", 120, 7L), u("bottle", 0, 8L))), true);
		View r0 = row(dg, 0);
		assertEquals(View.GONE, r0.findViewById(R.id.wbur_tv_del).getVisibility());
		assertFalse(r0.findViewById(R.id.wbur_et_big).isFocusable());
		assertFalse(r0.findViewById(R.id.wbur_et_num).isFocusable());

		((EditText) r0.findViewById(R.id.wbur_et_big)).setText("crate");
		dg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(got);
		assertEquals(act.getString(R.string.cer_goods_norms_lock_keep), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lockedInsertAndAppendRules() {
		List<NormsDraft> d = new ArrayList<>(Arrays.asList(conv("case", "12", "pack"), conv("pack", "6", "bottle"), min("bottle")));
		d.get(0).locked = true;
		d.get(1).locked = true;
		assertFalse(GoodsNormsAllDialog.canInsertAfterLocked(d, 0)); // next row locked
		assertTrue(GoodsNormsAllDialog.canInsertAfterLocked(d, 1));
		assertFalse(GoodsNormsAllDialog.canInsertAfterLocked(d, 2)); // minimum row

		// A new smaller unit below the last locked conversion row takes over its small.
		assertTrue(GoodsNormsAllDialog.appendSmallerBelowLocked(d, "case"));
		assertEquals("", d.get(1).small);
		assertEquals("bottle", d.get(2).small);
		assertFalse(d.get(2).baseLayer);

		// A locked minimum row becomes a conversion row followed by a new minimum row.
		List<NormsDraft> m = new ArrayList<>(Arrays.asList(conv("case", "12", "bottle"), min("bottle")));
		m.get(1).locked = true;
		assertTrue(GoodsNormsAllDialog.appendSmallerBelowLocked(m, "case"));
		assertFalse(m.get(1).baseLayer);
		assertTrue(m.get(2).baseLayer);

		assertFalse(GoodsNormsAllDialog.appendSmallerBelowLocked(new ArrayList<>(Arrays.asList(conv("a", "2", "b"))), ""));
	}

	@Test
	public void smallestUnitFollowsLastConversion() {
		Byte[] ub = { null };
		List<NormsDraft> d = new ArrayList<>(Arrays.asList(conv("case", "12", "kg")));
		GoodsNormsAllDialog.syncEnsureMinLayer(d, "", ub);
		assertEquals(2, d.size());
		assertTrue(d.get(1).baseLayer);
		assertEquals("kg", d.get(1).big);
		assertEquals(Byte.valueOf((byte) 2), ub[0]); // a standard unit name sets the unit base

		d.get(0).small = "bag"; // renamed, not a unit base: the minimum row follows, base cleared
		GoodsNormsAllDialog.syncEnsureMinLayer(d, "", ub);
		assertEquals(2, d.size());
		assertEquals("bag", d.get(1).big);
		assertNull(ub[0]);

		d.get(0).small = ""; // blank small drops the minimum row
		GoodsNormsAllDialog.syncEnsureMinLayer(d, "", ub);
		assertEquals(1, d.size());

		// unless the minimum row is locked: then the small is refilled from it
		d.add(min("bag"));
		d.get(1).locked = true;
		GoodsNormsAllDialog.syncEnsureMinLayer(d, "", ub);
		assertEquals(2, d.size());
		assertEquals("bag", d.get(0).small);

		// the unit-base picker sits on the last conversion row, or on a formula minimum row
		assertEquals(0, GoodsNormsAllDialog.resolveWubHostIndex(Arrays.asList(conv("a", "2", "kg"), min("kg"))));
		assertEquals(1, GoodsNormsAllDialog.resolveWubHostIndex(Arrays.asList(conv("a", "2", "b"), min("b"))));
		assertEquals(-1, GoodsNormsAllDialog.resolveWubHostIndex(new ArrayList<NormsDraft>()));
	}

	/** The smallest unit is re-added from unitMin unless the last unit is a base unit or repeats a larger one. */
	@Test
	public void packingKeepsSmallestUnit() {
		List<BeanUnit> p = GoodsNormsAllDialog.buildUnitsForPackNorms(
				Arrays.asList(u("case", 120, 0L), u("bottle", 0, 0L)), "bottle", null);
		assertEquals(2, p.size());
		assertEquals("bottle", p.get(1).getName());
		assertEquals(1, GoodsNormsAllDialog.buildUnitsForPackNorms(
				Arrays.asList(u("case", 120, 0L), u("kg", 0, 0L)), "kg", null).size());
		assertEquals(1, GoodsNormsAllDialog.buildUnitsForPackNorms(
				Arrays.asList(u("case", 120, 0L), u("case", 0, 0L)), "case", null).size());
	}

	@Test
	public void segmentAfterBaseline() {
		List<BeanUnit> base = Arrays.asList(u("case", 120, 1L), u("pack", 60, 2L));
		List<BeanUnit> seg = GoodsNormsAllDialog.buildUnitsSegmentForNonOwn(
				Arrays.asList(u("case", 120, 1L), u("pack", 60, 2L), u("bottle", 0, 0L)), base);
		// the new unit has no id, so the segment opens with the last matching baseline unit
		assertEquals(2, seg.size());
		assertEquals("pack", seg.get(0).getName());
		assertEquals(2L, seg.get(0).getId());

		assertEquals(0, GoodsNormsAllDialog.buildUnitsSegmentForNonOwn(base, base).size());
		assertEquals(3, GoodsNormsAllDialog.buildUnitsSegmentForNonOwn(
				Arrays.asList(u("a", 2, 0L), u("b", 3, 0L), u("c", 0, 0L)), null).size());
	}
}
