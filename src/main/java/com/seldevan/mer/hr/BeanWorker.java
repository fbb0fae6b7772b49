/*
 * Models one shop worker: identity, contact, job code, permission bits, rating, commission
 * settings and certificates. Different screens build it differently: the full JSON constructor for
 * the worker list, and lighter constructors or a factory for search, certificate management and
 * duty lists. After an add, setRsAdd fills in the server-assigned fields. setDetail later fills
 * the account, the permissions and the per-type and per-team commission maps, and hasDetail
 * reports whether that has happened.
 */
package com.seldevan.mer.hr;

import com.seldevan.certificate.CertificateDO;
import com.seldevan.certificate.ContractDO;
import com.seldevan.certificate.ICertificates;
import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.mer.team.BeanTeam;
import com.vellerix.mer.R;
import com.vellerix.mer.app.ShopBean;
import com.vellerix.mer.widget.WdTax;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeanWorker implements ShopJob, ShopPerm, WdTax.ITax,
		ICertificates {
	/**
	 * Kept private so that the static duty-list factory can build a bare instance.
	 */
	private BeanWorker() {
		super();
	}

	public BeanWorker(final JSONObject jo) {
		super();
		id = BbgJSONUtil.getLong(jo, "id");
		uid = BbgJSONUtil.getLong(jo, "uid", 0);
		name = BbgJSONUtil.getString(jo, "name");
		tel = BbgJSONUtil.getString(jo, "tel");
		job = BbgJSONUtil.getInt(jo, "job", JOB_WORKER);
		uid = BbgJSONUtil.getLong(jo, "uid");
		mark = BbgJSONUtil.getInt(jo, "mark", 0);

		scoreAll = BbgJSONUtil.getInt(jo, "scoreAll", 0);
		final int scoreNum = BbgJSONUtil.getInt(jo, "scoreNum", 0);
		this.scoreNum = scoreNum;
		// Float division before rounding gives a mean such as scoreAll 14 and scoreNum 3, which is
		// 4.67 and rounds to 5. With both values at zero the division is NaN, and Math.round
		// returns 0.
		score = Math.round((float) scoreAll / (float) scoreNum);
	}

	/**
	 * 客服专员列表 职责
	 */
	public static BeanWorker getInstanceCourWorkerDuty(final JSONObject jo) {
		// Only name and tel are set; id stays null, uid 0 and job 0, which equals JOB_OWNER.
		final BeanWorker rs = new BeanWorker();
		rs.name = BbgJSONUtil.getString(jo, "name");
		rs.tel = BbgJSONUtil.getString(jo, "tel");
		return rs;
	}

	/**
	 * 资质管理
	 */
	public BeanWorker(final long uid, final String name,
			final List<CertificateDO> cers) {
		super();
		this.uid = uid;
		this.name = name;
		this.cers = cers;
	}

	/**
	 * 搜索人员
	 */
	BeanWorker(final long uid, final String account, final String name,
			final String tel) {
		super();
		this.uid = uid;
		this.account = account;
		this.name = name;
		this.tel = tel;
	}

	public BeanWorker(final String account, final String name, final String tel) {
		super();
		this.account = account;
		this.name = name;
		this.tel = tel;
	}

	/**
	 * Takes the id, mark, uid and perm returned after adding a worker. It replaces both wage maps
	 * with empty ones, so their getters return non-null maps afterwards.
	 */
	void setRsAdd(final JSONObject jo) {
		id = BbgJSONUtil.getLong(jo, "id");
		mark = BbgJSONUtil.getInt(jo, "mark", 0);
		uid = BbgJSONUtil.getLong(jo, "uid", 0);
		perm = BbgJSONUtil.getInt(jo, "perm", 0);
		typeWages = new HashMap<Byte, BeanWages>();
		teamWages = new HashMap<BeanTeam, BeanWages>();
	}

	void set(final int job, final int perm) {
		this.job = job;
		this.perm = perm;
	}

//	1.根据type更新基本提成信息
//	2.根据bid更新小组提成信息
	void setDetail(final JSONObject jo, final ShopBean shop) {
		// A non-null account here is what makes hasDetail return true.
		account = BbgJSONUtil.getString(jo, "account");
		perm = BbgJSONUtil.getInt(jo, "perm", 0);

		// Each wage entry is keyed by its "type" narrowed to a byte (see TaxType); a later entry
		// with the same type replaces an earlier one.
		final JSONArray jaWages = BbgJSONUtil.getJSONArray(jo, "listWages");
		typeWages = new HashMap<Byte, BeanWages>(jaWages.length());
		int i = 0;
		for (; i < jaWages.length(); i++) {
			final JSONObject joWages = BbgJSONUtil.getJSONObjectAt(jaWages, i);
			typeWages.put(BbgJSONUtil.getInt(joWages, "type").byteValue(),
					new BeanWages(joWages));
		}

		// Team entries are matched by "bid" against the shop's current team list and keyed by that
		// list's BeanTeam object. Entries whose bid matches no team are dropped.
		final JSONArray jaTeam = BbgJSONUtil.getJSONArray(jo, "listTeam");
		final List<BeanTeam> listTeam = shop.getTeamList();
		teamWages = new HashMap<BeanTeam, BeanWages>(jaTeam.length());
		for (i = 0; i < jaTeam.length(); i++) {
			final JSONObject joTeam = BbgJSONUtil.getJSONObjectAt(jaTeam, i);
			final long teamId = BbgJSONUtil.getLong(joTeam, "bid", 0);
			for (int j = 0; j < listTeam.size(); j++)
				if (listTeam.get(j).getId() == teamId)
					teamWages.put(listTeam.get(j), new BeanWages(joTeam));
		}
	}

	public final void setCers(final List<CertificateDO> cers) {
		this.cers = cers;
	}

	/**
	 * This is true only after setDetail, or the account-taking constructors, have set the account.
	 */
	boolean hasDetail() {
		return account != null;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Certificates are owned by the user id (uid), not by the worker record id.
	 */
	@Override
	public long getCerOwnerId() {
		return uid;
	}

	public long getUid() {
		return uid;
	}

	public final void setUid(final long uid) {
		this.uid = uid;
	}

	public String getAccount() {
		return account;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTel() {
		return tel;
	}

	public int getJob() {
		return job;
	}

	void setJob(final int job) {
		this.job = job;
	}

	void setPerm(final int perm) {
		this.perm = perm;
	}

	int getPerm() {
		return perm;
	}

	int getMark() {
		return mark;
	}

	int getScoreAll() {
		return scoreAll;
	}

	int getScore() {
		return score;
	}

	int getScoreNum() {
		return scoreNum;
	}

	// interface tax
	@Override
	public Integer getTaxBase() {
		return taxBase;
	}

	@Override
	public void setTaxBase(final Integer taxBase) {
		this.taxBase = taxBase;
	}

	@Override
	public Float getTaxRadio() {
		return taxRadio;
	}

	@Override
	public void setTaxRadio(final Float taxRadio) {
		this.taxRadio = taxRadio;
	}

	@Override
	public Integer getTaxMin() {
		return taxMin;
	}

	@Override
	public void setTaxMin(final Integer taxMin) {
		this.taxMin = taxMin;
	}

	@Override
	public Integer getTaxMax() {
		return taxMax;
	}

	@Override
	public void setTaxMax(final Integer taxMax) {
		this.taxMax = taxMax;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// private
	// /////////////////////////////////////////////////////////////////////////////////
	private Long id;

	private long uid;// 人员uid

	private String name, tel, account;

	private int job;
// 0:老板, 1:管理, 2:店助(兼营业员), 3:维修, 4:销售, 5:客服专员, 6:客服调度, 7:采购, 8:仓库, 9:样品 
	
	private int mark;

	private int perm;

	private int scoreAll;

	private int scoreNum;

	private int score;

	private List<CertificateDO> cers;
	
	/**
	 * Maps the job code to a display string. Any code not listed, such as 3, falls back to the
	 * worker label.
	 */
	int getJobResId() {
		
		switch (job) {
		case ShopJob.JOB_OWNER:
			return R.string.ash_job_owner;
		case ShopJob.JOB_WORKER:
			return R.string.ash_job_worker;
		case ShopJob.JOB_SALE:
			return R.string.ash_job_sale;
		case ShopJob.SHOP_JOB_MANAGE:
			return R.string.ash_job_cap;
		case ShopJob.SHOP_JOB_SAMPLE:
			return R.string.ash_job_sample;
		case ShopJob.SHOP_JOB_COUR_DISPATCH:
			return R.string.ash_job_cour_dispatch;
		case ShopJob.SHOP_JOB_COUR:
			return R.string.ash_job_cour;
		case ShopJob.SHOP_JOB_BUYER:
			return R.string.ash_job_buyer;
		case ShopJob.SHOP_JOB_STOCK:
			return R.string.ash_job_stock;
		default:
			return R.string.ash_job_worker;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// wages
	// ///////////////////////////////////////////////////////////////////////////

	private Integer taxBase, taxMin, taxMax;// 基本提成留底, 最小提成留底, 不超过封顶价
	private Float taxRadio;// 提成比例

	/**
	 * Stays null until setRsAdd or setDetail runs.
	 */
	private Map<BeanTeam, BeanWages> teamWages;

	private Map<Byte, BeanWages> typeWages;// key is TaxType

	Map<BeanTeam, BeanWages> getTeamWages() {
		return teamWages;
	}

	Map<Byte, BeanWages> getTypeWages() {
		return typeWages;
	}

	/**
	 * Returns the name, so the worker shows by name wherever it is displayed through toString.
	 */
	@Override
	public String toString() {
		return name;
	}

	// contract
	@Override
	public List<CertificateDO> getCers() {
		return cers;
	}

	@Override
	public List<ContractDO> getContracts() {
		return null;
	}

}
