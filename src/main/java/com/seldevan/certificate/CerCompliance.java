/*
 * Grades certificates, contracts, worker health papers and goods records of a supply-chain item
 * into OK, RISK or VIOLATION issues, each carrying an optional UI tip string. Notice windows
 * depend on whether the viewer owns the item and on the logged-in shop type, while the required
 * and optional licence checks use the item's own shop type. collectSelfIssues runs the date,
 * worker, entity and goods checks in that order. statusForNav reduces those issues to the worst
 * status, and for non-owners it recurses through factories and suppliers. Date issues carry no
 * tip, so they raise the status but are dropped by joinTips, which dedupes tips and joins them.
 */
package com.seldevan.certificate;

import android.content.res.Resources;

import com.seldevan.cons.GoodsCata;
import com.seldevan.cons.ShopType;
import com.seldevan.ws.basic.goods.GoodsTypeSupply;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Certificate compliance rules for the UI.
 */
final class CerCompliance implements NoticeDay, CerType, CerTypeUser, ShopType {

	/**
	 * One finding. tip is null for date-only findings, which still count in statusOfIssues but are
	 * dropped by dedupeTipIssues.
	 */
	static final class Issue {
		final Status status;
		final String tip;

		Issue(final Status status, final String tip) {
			this.status = status;
			this.tip = tip;
		}
	}

	/**
	 * Severity ranks OK below RISK below VIOLATION so that worse can pick the higher one.
	 */
	enum Status {
		OK(0), RISK(1), VIOLATION(2);

		final int severity;

		Status(final int severity) {
			this.severity = severity;
		}

		/**
		 * Returns the higher severity of the two, and a null other or a tie keeps this; e.g.
		 * RISK.worse(RISK) is this RISK and RISK.worse(VIOLATION) is VIOLATION.
		 */
		Status worse(final Status other) {
			if (other == null || other.severity <= this.severity) {
				return this;
			} else {
				return other;
			}
		}
	}

	/**
	 * For non-owners these types get the 30-day cer and 18-day goods notice windows, and they are
	 * the only item types checked for an ID certificate.
	 */
	static boolean isWholesaleLike(final byte shopType) {
		return shopType == TYPE_WHOLESALER || shopType == TYPE_FACTORY
				|| shopType == TYPE_CENTRAL_KITCHEN_CHAIN || shopType == TYPE_WORKSHOP;
	}

	static boolean isInnerLike(final byte shopType) {
		return shopType == TYPE_STORE_MAIN || shopType == TYPE_STORE_LOW
				|| shopType == TYPE_INNER_MAKER;
	}

	static boolean isCater(final byte shopType) {
		return shopType == TYPE_CATER;
	}

	/** Inner and catering orgs: organization certs/contracts are not checked for the owner. */
	static boolean skipOwnerOrgCerCheck(final boolean isOwner,
										final byte loginShopType) {
		return isOwner && (isInnerLike(loginShopType) || isCater(loginShopType));
	}

	/** Inner and catering orgs: the owner's own goods are not checked. */
	static boolean skipOwnerGoodsCheck(final boolean isOwner,
									   final byte loginShopType) {
		return isOwner && (isInnerLike(loginShopType) || isCater(loginShopType));
	}

	/**
	 * The owner gets the longest window regardless of shop type: an owner's cert expiring in 45
	 * days is RISK (45 <= 60), while a non-owner wholesaler sees OK (45 > 30).
	 */
	static int noticeDaysCer(final boolean isOwner, final byte loginShopType) {
		if (isOwner) {
			return 60;
		}
		if (isWholesaleLike(loginShopType)) {
			return 30;
		}
		return 14;
	}

	/**
	 * Same ranking as noticeDaysCer with shorter windows: an owner's goods dated 20 days out are
	 * RISK, while a non-wholesale viewer sees OK (20 > 14).
	 */
	static int noticeDaysGoods(final boolean isOwner, final byte loginShopType) {
		if (isOwner) {
			return 24;
		}
		if (isWholesaleLike(loginShopType)) {
			return 18;
		}
		return 14;
	}

	static int noticeDaysWorker() {
		return 24;
	}

	/**
	 * @param end actual expiry yyyyMMdd
	 */
	static Status dateStatus(final int end, final int today,
							 final int noticeDays) {
		// An end of 0 or below means no expiry date, so it is never flagged.
		if (end <= 0) {
			return Status.OK;
		}
		// yyyyMMdd ints compare in calendar order, so a plain < detects expiry. An end equal to
		// today is not expired, gives 0 days below and so is RISK.
		if (end < today) {
			return Status.VIOLATION;
		}
		// Example: today 20240301, end 20240310 and notice 14 give 9 days, so RISK; end 20240401
		// gives 31 days, so OK.
		if (daysBetween(today, end) <= noticeDays) {
			return Status.RISK;
		}
		return Status.OK;
	}

	static Status statusOfCer(final CertificateDOBase cer, final int today,
							  final int noticeDays) {
		return dateStatus(cer.getEnd(), today, noticeDays);
	}

	/**
	 * Goods date vs notice (true end date = getCerDay() + 10000).
	 */
	static Status statusOfGoodsDate(final BeanCerItemGoods goods,
									final int today, final int noticeDays) {
		// A null cer day means no inspection date and is graded OK here; appendGoodsTipIssues
		// flags the missing date separately.
		final Integer cerDay = goods.getCerDay();
		if (cerDay == null) {
			return Status.OK;
		}
		// Adding 10000 to a yyyyMMdd value moves it one year on, e.g. 20240315 becomes 20250315.
		return dateStatus(cerDay.intValue() + 10000, today, noticeDays);
	}

	static Status statusOfIssues(final List<Issue> issues) {
		// Folds worse over all issues starting from OK, so an empty list is OK and a null status
		// is ignored.
		Status s = Status.OK;
		for (int i = 0, len = issues.size(); i < len; i++) {
			s = s.worse(issues.get(i).status);
		}
		return s;
	}

	/** Dedupe by tip; keep worst status (VIOLATION over RISK, later wins on tie). */
	static List<Issue> dedupeTipIssues(final List<Issue> issues) {
		// Each issue does a linear search of the output, so the cost grows with the square of the
		// list size. A replacement keeps the slot of the tip's first appearance, so the order in
		// which tips were first seen is kept.
		final List<Issue> out = new ArrayList<Issue>();
		for (int i = 0, len = issues.size(); i < len; i++) {
			final Issue issue = issues.get(i);
			final String tip = issue.tip;
			// Untipped issues, such as date findings, never reach the output.
			if (tip == null || tip.length() == 0) {
				continue;
			}
			int found = -1;
			for (int j = 0, olen = out.size(); j < olen; j++) {
				if (tip.equals(out.get(j).tip)) {
					found = j;
					break;
				}
			}
			if (found < 0) {
				out.add(issue);
			} else {
				final Issue prev = out.get(found);
				// worse returns its caller on a tie, so equal severity replaces the earlier issue.
				// With prev VIOLATION and a new RISK, RISK.worse(VIOLATION) is VIOLATION, not
				// RISK, so prev stays.
				if (issue.status.worse(prev.status) == issue.status) {
					out.set(found, issue);
				}
			}
		}
		return out;
	}

	/** Full-width semicolon separated unique compliance tips. */
	static String joinTips(final List<Issue> issues) {
		final List<Issue> unique = dedupeTipIssues(issues);
		final StringBuilder sb = new StringBuilder();
		for (int i = 0, len = unique.size(); i < len; i++) {
			// The separator goes only between entries, so a single tip gets none and an empty list
			// yields an empty string.
			if (sb.length() > 0) {
				sb.append('；');
			}
			sb.append(unique.get(i).tip);
		}
		return sb.toString();
	}

	static Status statusForNav(final BeanCerItemNew item, final boolean isOwner,
							   final boolean isLevel0,
							   final byte loginShopType, final int today,
							   final Resources res) {
		// An owner is graded on its own item only; isOwner also turns on the worker checks and,
		// for some shop types, turns off the org and goods checks.
		if (isOwner) {
			return statusOfIssues(
					collectSelfIssues(item, true, isLevel0, loginShopType, today, res));
		}
		return aggregate(item, isLevel0, loginShopType, today, res);
	}

	/**
	 * Non-owner view: the worst status over the item and, recursively, every factory and supplier
	 * below it. Children are graded with isLevel0 false, so the level-0 licence rule applies only
	 * at the top. Both child lists must be non-null because size is called on them.
	 */
	private static Status aggregate(final BeanCerItemNew item,
									final boolean isLevel0,
									final byte loginShopType,
									final int today, final Resources res) {
		Status s = statusOfIssues(collectSelfIssues(item, false, isLevel0, loginShopType, today, res));
		final List<BeanCerItemNew> factories = item.getGoodsesFactory();
		for (int i = 0, len = factories.size(); i < len; i++) {
			s = s.worse(aggregate(factories.get(i), false, loginShopType,
					today, res));
		}
		final List<BeanCerItemNew> suppliers = item.getGoodsesSupplier();
		for (int i = 0, len = suppliers.size(); i < len; i++) {
			s = s.worse(aggregate(suppliers.get(i), false, loginShopType,
					today, res));
		}
		return s;
	}

	static List<Issue> collectSelfIssues(final BeanCerItemNew item,
										 final boolean isOwner,
										 final boolean isLevel0,
										 final byte loginShopType,
										 final int today, final Resources res) {
		// Issues are appended in a fixed order: dates, worker health, entity licences, then each
		// own goods item. Goods are skipped for inner-like and catering owners.
		final List<Issue> issues = new ArrayList<Issue>();
		appendDateIssues(issues, item, isOwner, loginShopType, today);
		appendWorkerHealthIssues(issues, item, isOwner, loginShopType, res);
		appendEntityTipIssues(issues, item, isOwner, isLevel0, loginShopType, res);
		if (!skipOwnerGoodsCheck(isOwner, loginShopType)) {
			final List<BeanCerItemGoods> goodsList = item.getGoodsesSelf();
			for (int i = 0, len = goodsList.size(); i < len; i++) {
				appendGoodsTipIssues(issues, goodsList.get(i),
						noticeDaysGoods(isOwner, loginShopType), today, res);
			}
		}
		return issues;
	}

	/**
	 * Yields at most one RISK, and a null worker counts as lacking the health cert.
	 */
	static List<Issue> collectWorkerTipIssues(final BeanCerItemWorker worker,
											  final byte loginShopType,
											  final Resources res) {
		final List<Issue> issues = new ArrayList<Issue>();
		if (!hasWorkerHealth(worker)) {
			issues.add(new Issue(Status.RISK, res.getString(R.string.cer_no_health)));
		}
		return issues;
	}

	static boolean hasWorkerHealth(final BeanCerItemWorker worker) {
		// Matches the staff type id CER_USER_HEALTH against the worker's cer list, which must be
		// non-null when the worker is.
		return worker != null && hasCerType(worker.getCers(), CER_USER_HEALTH);
	}

	/**
	 * Runs the fresh-meat part of appendEntityTipIssues alone. Together with
	 * collectCerLicenseTipIssues it covers the same checks, split so they can be read separately.
	 */
	static List<Issue> collectEntityTipIssues(final BeanCerItemNew item,
									 final boolean isOwner,
									 final boolean isLevel0,
									 final byte loginShopType,
									 final Resources res) {
		final List<Issue> issues = new ArrayList<Issue>();
		if (!skipOwnerOrgCerCheck(isOwner, loginShopType)) {
			appendFreshMeatIssues(issues, item, res);
		}
		return issues;
	}

	static List<Issue> collectCerLicenseTipIssues(final BeanCerItemNew item,
											 final boolean isOwner,
											 final boolean isLevel0,
											 final byte loginShopType,
											 final Resources res) {
		final List<Issue> issues = new ArrayList<Issue>();
		if (!skipOwnerOrgCerCheck(isOwner, loginShopType)) {
			appendRequiredCerIssues(issues, item, res);
			appendOptionalCerIssues(issues, item, isLevel0, res);
		}
		return issues;
	}

	/**
	 * Runs the per-goods step of collectSelfIssues on one goods item, without applying
	 * skipOwnerGoodsCheck.
	 */
	static List<Issue> collectGoodsTipIssues(final BeanCerItemGoods goods,
											  final boolean isOwner,
											  final byte loginShopType,
											  final int today,
											  final Resources res) {
		final List<Issue> issues = new ArrayList<Issue>();
		appendGoodsTipIssues(issues, goods, noticeDaysGoods(isOwner, loginShopType), today, res);
		return issues;
	}

	private static void appendDateIssues(final List<Issue> issues, final BeanCerItemNew item,
										 final boolean isOwner,
										 final byte loginShopType, final int today) {
		// Certificates and contracts share the cer notice window. Each non-OK date adds an
		// untipped issue, so these dates affect the status only.
		if (!skipOwnerOrgCerCheck(isOwner, loginShopType)) {
			final int cerNotice = noticeDaysCer(isOwner, loginShopType);
			final List<CertificateDO> cers = item.getCers();
			for (int i = 0, len = cers.size(); i < len; i++) {
				final Status st = statusOfCer(cers.get(i), today, cerNotice);
				if (st != Status.OK) {
					issues.add(new Issue(st, null));
				}
			}
			final List<ContractDO> contracts = item.getContracts();
			for (int i = 0, len = contracts.size(); i < len; i++) {
				final Status st = statusOfCer(contracts.get(i), today,
						cerNotice);
				if (st != Status.OK) {
					issues.add(new Issue(st, null));
				}
			}
		}
		// Worker certificates are checked only for the owner, with a fixed 24-day window, even for
		// inner-like or catering owners whose org checks are skipped.
		if (isOwner) {
			final int workerNotice = noticeDaysWorker();
			final List<BeanCerItemWorker> workers = item.getWorkers();
			for (int i = 0, wlen = workers.size(); i < wlen; i++) {
				final List<CertificateDO> wCers = workers.get(i).getCers();
				for (int j = 0, clen = wCers.size(); j < clen; j++) {
					final Status st = statusOfCer(wCers.get(j), today, workerNotice);
					if (st != Status.OK) {
						issues.add(new Issue(st, null));
					}
				}
			}
		}
	}

	private static void appendWorkerHealthIssues(final List<Issue> issues,
												 final BeanCerItemNew item,
												 final boolean isOwner,
												 final byte loginShopType,
												 final Resources res) {
		// Adds one RISK per worker lacking a health cert. They all share one tip, so joinTips
		// shows it once.
		if (isOwner) {
			final List<BeanCerItemWorker> workers = item.getWorkers();
			for (int i = 0, wlen = workers.size(); i < wlen; i++) {
				if (!hasWorkerHealth(workers.get(i))) {
					issues.add(new Issue(Status.RISK, res.getString(R.string.cer_no_health)));
				}
			}
		}
	}

	private static void appendEntityTipIssues(final List<Issue> issues, final BeanCerItemNew item,
										 final boolean isOwner,
										 final boolean isLevel0,
										 final byte loginShopType, final Resources res) {
		if (!skipOwnerOrgCerCheck(isOwner, loginShopType)) {
			appendRequiredCerIssues(issues, item, res);
			appendOptionalCerIssues(issues, item, isLevel0, res);
			appendFreshMeatIssues(issues, item, res);
		}
	}

	private static void appendRequiredCerIssues(final List<Issue> issues,
							final BeanCerItemNew item, final Resources res) {
		// The item's own shop type decides the required licences here, independent of the viewer's
		// login type.
		final byte type = item.getType();
		if (isWholesaleLike(type)) {
			final List<CertificateDO> cers = item.getCers();
			// Every wholesale-like item without an ID certificate is a violation.
			if (!hasCerType(cers, CER_ID)) {
				issues.add(new Issue(Status.VIOLATION,
						res.getString(R.string.cer_no_id)));
			}
			if (type == TYPE_FACTORY) {
				// A factory passes with any one of the three licence types. Without one, it is
				// flagged only when its ctg shares a bit with the 0x400001 mask.
				if (!hasCerType(cers, CER_FOOD_FACTORY)
						&& !hasCerType(cers, CER_FACTORY)
						&& !hasCerType(cers, CER_ANIMAL_EPIDEMIC_PREVENTION)
						&& (item.getCtg() & 0x400001) > 0) {
					issues.add(new Issue(Status.VIOLATION,
							res.getString(R.string.cer_no_prod_license)));
				}
			} else if (type == TYPE_WORKSHOP) {
				// A workshop passes with a workshop, food-factory or small-catering licence.
				if (!hasCerType(cers, CER_FOOD_WORKSHOP) && !hasCerType(cers, CER_FOOD_FACTORY)
						&& !hasCerType(cers, CER_CATER_SMALL)) {
					issues.add(new Issue(Status.VIOLATION,
							res.getString(R.string.cer_no_prod_license)));
				}
			}
		}
	}

	private static void appendOptionalCerIssues(final List<Issue> issues,
							 final BeanCerItemNew item, final boolean isLevel0,
							 final Resources res) {
		final byte type = item.getType();
		final List<CertificateDO> cers = item.getCers();
		// Any cert with a type id of 3 or above satisfies this, e.g. CER_FACTORY (5), so only a
		// list with no such id fails for items that are neither factory nor workshop.
		if (type != TYPE_FACTORY && type != TYPE_WORKSHOP
				&& !hasCerTypeAtLeast(cers, CER_FOOD_SELL)) {
			issues.add(new Issue(Status.RISK,
					res.getString(R.string.cer_no_license)));
		} else if (isLevel0 && (type == TYPE_WHOLESALER || type == TYPE_CENTRAL_KITCHEN_CHAIN)
				&& hasGoodsType(item.getGoodsesSelf(), GoodsTypeSupply.TYPE_FOOD_FACTORY)
				&& !hasCerType(cers, CER_PREPACKAGED_FOOD_SALES_FILLIN)
				&& !hasCerType(cers, CER_FOOD_SELL)) {
			// A wholesaler or central kitchen chain reaches this branch only when it already holds
			// some type id of 3 or above. At level 0, selling factory food then also needs the
			// food-sell or prepackaged-sales type, so a wholesaler holding only CER_FACTORY gets
			// this RISK.
			issues.add(new Issue(Status.RISK,
					res.getString(R.string.cer_no_license)));
		}
	}

	private static void appendFreshMeatIssues(final List<Issue> issues,
											  final BeanCerItemNew item,
											  final Resources res) {
		// Only non-factory items that list fresh-meat goods of their own are checked. Missing
		// animal certs give a VIOLATION and a missing ctg gives a RISK.
		if (hasGoodsType(item.getGoodsesSelf(), GoodsTypeSupply.TYPE_FRESH_MEAT)
				&& item.getType() != TYPE_FACTORY) {
			final List<BeanCerItemNew> factories = item.getGoodsesFactory();
			if (factories == null || factories.isEmpty()) {
				// No factory listed: only the item's own ctg is checked
				if (!hasFreshMeatCtg(item.getCtg())) {
					issues.add(new Issue(Status.RISK, res
							.getString(R.string.cer_ctg_no_fresh_meat)));
				}
				return;
			}
			boolean hasEpidemic = false;
			boolean hasSlaughter = false;
			BeanCerItemNew qualified = null;
			// Stops at the first factory holding both certs. The flags accumulate over the
			// factories scanned, so certs split across two factories avoid both violations yet
			// leave qualified null.
			for (int i = 0, len = factories.size(); i < len; i++) {
				final BeanCerItemNew factory = factories.get(i);
				final boolean epi = hasCerType(factory.getCers(),
						CER_ANIMAL_EPIDEMIC_PREVENTION);
				final boolean slaughter = hasCerType(factory.getCers(),
						CER_ANIMAL_SLAUGHTER);
				hasEpidemic |= epi;
				hasSlaughter |= slaughter;
				if (epi && slaughter) {
					qualified = factory;
					break;
				}
			}
			// Without a qualified factory, the ctg check covers every listed factory rather than
			// one.
			if (qualified == null) {
				if (!hasEpidemic) {
					issues.add(new Issue(Status.VIOLATION,
							res.getString(R.string.cer_no_animal_epidemic)));
				}
				if (!hasSlaughter) {
					issues.add(new Issue(Status.VIOLATION,
							res.getString(R.string.cer_no_animal_slaughter)));
				}
				appendFreshMeatCtgRisk(issues, item, factories, null, res);
				return;
			}
			// With a qualified factory, only the item's ctg and that factory's ctg are checked.
			appendFreshMeatCtgRisk(issues, item, null, qualified, res);
		}
	}

	/** Risk when the item, the qualified factory or any listed factory
	 * lacks the fresh-meat ctg. */
	private static void appendFreshMeatCtgRisk(final List<Issue> issues,
											   final BeanCerItemNew item,
											   final List<BeanCerItemNew> factories,
											   final BeanCerItemNew qualified,
											   final Resources res) {
		// Both callers pass exactly one of factories or qualified. At most one RISK is added,
		// however many factories lack the ctg.
		boolean needTip = !hasFreshMeatCtg(item.getCtg());
		if (!needTip && qualified != null) {
			needTip = !hasFreshMeatCtg(qualified.getCtg());
		}
		if (!needTip && factories != null) {
			for (int i = 0, len = factories.size(); i < len; i++) {
				if (!hasFreshMeatCtg(factories.get(i).getCtg())) {
					needTip = true;
					break;
				}
			}
		}
		if (needTip) {
			issues.add(new Issue(Status.RISK, res
					.getString(R.string.cer_ctg_no_fresh_meat)));
		}
	}

	private static void appendGoodsTipIssues(final List<Issue> issues, final BeanCerItemGoods goods,
										final int goodsNoticeDays, final int today, final Resources res) {
		// A null cer day grades OK here and is handled by the checks below.
		final Status dateSt = statusOfGoodsDate(goods, today, goodsNoticeDays);
		if (dateSt != Status.OK) {
			issues.add(new Issue(dateSt, null));
		}
		final byte gType = goods.getType();
		// TYPE_FOOD_FACTORY goods without an inspection date are a VIOLATION, while TYPE_IMM_MAKE
		// and TYPE_UNFOOD goods are only a RISK. They share one tip, so dedupe keeps the worse of
		// the two.
		if (gType == GoodsTypeSupply.TYPE_FOOD_FACTORY && goods.getCerDay() == null) {
			issues.add(new Issue(Status.VIOLATION,
					res.getString(R.string.supply_check_no_inspection_sim)));
		}
		if ((gType == GoodsTypeSupply.TYPE_IMM_MAKE || gType == GoodsTypeSupply.TYPE_UNFOOD)
				&& goods.getCerDay() == null) {
			issues.add(new Issue(Status.RISK,
					res.getString(R.string.supply_check_no_inspection_sim)));
		}
		if (needsPatchUnitNorm(goods)) {
			issues.add(new Issue(Status.RISK,
					res.getString(R.string.supply_check_no_unit_base)));
		}
		// A barcode of zero or less counts as missing.
		if (gType == GoodsTypeSupply.TYPE_FOOD_FACTORY && goods.getBarcode() <= 0L) {
			issues.add(new Issue(Status.RISK,
					res.getString(R.string.supply_check_no_barcode)));
		}
	}

	/** Goods types 16 and 64 don't need a base unit. */
	private static boolean typeNeedsUnitNorm(final byte gType) {
		return gType != GoodsTypeSupply.TYPE_UNFOOD && gType != GoodsTypeSupply.TYPE_OTHER;
	}

	/** Goods missing the base unit whose type needs one. */
	static boolean needsPatchUnitNorm(final BeanCerItemGoods goods) {
		// Null goods never need patching.
		return goods != null && goods.getUnitBase() == null
				&& typeNeedsUnitNorm(goods.getType());
	}

	/**
	 * Show menu to patch the base unit.
	 * Own goods: only when missing; others: always for types that need it.
	 */
	static boolean showPatchUnitNormMenu(final BeanCerItemGoods goods, final boolean isOwn) {
		// Types that never need a base unit hide the menu for both own and other goods.
		if (goods == null || !typeNeedsUnitNorm(goods.getType())) {
			return false;
		}
		return isOwn ? needsPatchUnitNorm(goods) : true;
	}

	static boolean hasFreshMeatCtg(final int ctg) {
		// Every bit of one of the two masks must be set; a partial match of either mask fails.
		return (ctg & GoodsCata.FRESH_MEAT) == GoodsCata.FRESH_MEAT
				|| (ctg & GoodsCata.FRESH_BEEF_MUTTON) == GoodsCata.FRESH_BEEF_MUTTON;
	}

	/**
	 * Linear scan: an empty list gives false, and the list itself must be non-null.
	 */
	static boolean hasCerType(final List<CertificateDO> cers, final byte cerType) {
		for (int i = 0, len = cers.size(); i < len; i++) {
			if (cers.get(i).getType() == cerType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares signed byte ids, so the numeric order of the CerType values decides the result.
	 */
	static boolean hasCerTypeAtLeast(final List<CertificateDO> cers, final byte minType) {
		for (int i = 0, len = cers.size(); i < len; i++) {
			if (cers.get(i).getType() >= minType) {
				return true;
			}
		}
		return false;
	}

	static boolean hasGoodsType(final List<BeanCerItemGoods> goodsList,
								final byte goodsType) {
		for (int i = 0, len = goodsList.size(); i < len; i++) {
			if (goodsList.get(i).getType() == goodsType) {
				return true;
			}
		}
		return false;
	}

	static int daysBetween(final int fromYmd, final int toYmd) {
		final Calendar from = ymdToCalendar(fromYmd);
		final Calendar to = ymdToCalendar(toYmd);
		// Both dates are midnight UTC, so the millisecond gap is a whole number of days with no
		// daylight-saving drift; e.g. 20240228 to 20240301 gives 2 in a leap year. A from later
		// than to gives a negative count.
		return (int) ((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000L);
	}

	private static Calendar ymdToCalendar(final int ymd) {
		// 20240315 splits into year 2024 and monthDay 315, which is month 3 and day 15.
		final int year = ymd / 10000;
		final int monthDay = ymd % 10000;
		final Calendar cld = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear zeroes the time fields so the instant is midnight. Without it the current time of
		// day would remain and skew daysBetween.
		cld.clear();
		// Calendar months are zero-based, hence the minus one.
		cld.set(year, monthDay / 100 - 1, monthDay % 100);
		return cld;
	}
}
