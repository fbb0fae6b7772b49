/*
 * Models a tree of canteen groups, floors and stalls, and tallies orders for each tab status at
 * every level of it. The tree is either built once in code by getInsXjtuSelf or parsed from a JSON
 * array of nodes carrying "id", "name" and nested "orgs", under a root named from a string
 * resource. Building the coded tree records every stall id in a static array, which is then
 * trimmed and searched by indexSid. addOrder sends an order to the stall whose id equals the
 * order's did and adds it to that stall, to each ancestor and to the root, each node holding one
 * SumDO per tab status; reset clears these recursively. getTextSumChild then reports half and
 * whole units per node, split between stalls listed in sidsSelf and all others.
 */
package com.seldevan.ws.basic.order;

import android.util.Log;
import android.util.SparseArray;

import com.seldevan.common.util.BbgJSONUtil;
import com.seldevan.common.util.MyUtils;
import com.vellerix.mer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One node of the tree: a stall (id and addr set, lines null) or a group (lines set, id left at
 * 0).
 */
final class LineDO
{
	private long id;
	private String name;
	private String addr;
	private List<LineDO> lines;
	
	/**
	 * Keyed by tab status, so each tab keeps its own running totals on the same tree.
	 */
	private SparseArray<SumDO> mapSum = new SparseArray<SumDO>();
	
	
	LineDO()
	{
		// Root constructor: id stays 0 and lines stays null until a caller fills them.
		name = MyUtils.getString(R.string.ss_total);
	}
	
	private LineDO(long id, String name, String addr)
	{
		this.id = id;
		this.name = name;
		this.addr = addr;
		// Records each stall id in build order, so indexSid returns its position; indexSids starts
		// at -1, so the first id lands at index 0.
		sids[++indexSids] = id;
	}
	
	private LineDO(String name)
	{
		this.name = name;
		// Group node: starts with an empty list that the builder methods append children to.
		lines = new ArrayList<LineDO>();
	}
	
	private LineDO(JSONObject jo)
	{
		id = BbgJSONUtil.getLong(jo, "id", 0L);
		name = BbgJSONUtil.getString(jo, "name");
		// If this comes back null, setLines returns early and lines stays null, so the node
		// behaves as a leaf.
		JSONArray ja = BbgJSONUtil.getJSONArray(jo, "orgs");
		setLines(ja);
	}
	
	private static LineDO insXjtuSelf;
	/**
	 * Builds the coded tree on the first call and returns the same instance afterwards, so the
	 * static sids array is filled only by that first build.
	 */
	static LineDO getInsXjtuSelf()
	{
		if(insXjtuSelf==null)
		{
			insXjtuSelf = new LineDO(true);
		}
		return insXjtuSelf;
	}
	private LineDO(boolean isXjtu)
	{
		// Gives the root the resource name; the six groups below are then built depth first, each
		// stall constructor appending its id to sids.
		this();
		lines = new ArrayList<LineDO>(6);
		lines.add(getWutong());
		lines.add(getKangqiao());
		lines.add(getYanta());
		lines.add(getCanjing());
		lines.add(getQujiang());
		lines.add(getYicun());
		// ++indexSids turns the last used index into a count, so copyOf trims the buffer to
		// exactly the recorded ids; with 3 stalls, indexSids is 2 and the copy has length 3.
		sids = Arrays.copyOf(sids, ++indexSids);
	}
	
	LineDO(JSONArray ja)
	{
		this();
		setLines(ja);
	}
	
	/**
	 * Linear search over the trimmed ids; returns the build-order position, or logs the id and
	 * returns -1 when it is absent.
	 */
	static int indexSid(long sid)
	{
		long[] sids = LineDO.sids;
		for(int i=0, len=sids.length; i<len; i++)
		{
			if(sids[i]==sid)
			{
				return i;
			}
		}
		Log.d("LineDO", "sid = " + sid);
		return -1;
	}
	
	/**
	 * Holds at most 150 ids before trimming; a 151st stall constructor would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static long[] sids = new long[150];
	private static int indexSids = -1;
	static long[] getSids()
	{
		// Returns the shared array itself, so writing into it changes what indexSid finds.
		return sids;
	}
	
	
	/**
	 * Child order here fixes the order of ids in sids and the order of lines in printed summaries.
	 */
	private LineDO getWutong()
	{
		LineDO line = new LineDO("梧桐苑");
		List<LineDO> lines = line.lines;
		lines.add(getWutong1());
		lines.add(getWutong2());
		lines.add(getWutong3j());
		lines.add(getWutong3m());
		lines.add(getWutong3x());
		return line;
	}
	private LineDO getWutong1()
	{
		LineDO line = new LineDO("1楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545786,"脆香鸡烧肉饭", "1号"));
		lines.add(new LineDO(49545787,"肠粉 烧鸭饭", "2号"));
		lines.add(new LineDO(49545833,"馄饨汤包", "3号"));
		lines.add(new LineDO(49545834,"荷叶饼夹馍", "4号"));
		lines.add(new LineDO(49545835,"紫菜包饭", "5号"));
		lines.add(new LineDO(49545836,"重庆小面", "6号"));
		lines.add(new LineDO(49545837,"削筋面", "7号"));
		lines.add(new LineDO(49545838,"凉皮饸饹", "8号"));
		lines.add(new LineDO(49545839,"丸子粉丝汤", "9号"));
		lines.add(new LineDO(49545840,"鸡排饭", "10号"));
		lines.add(new LineDO(49545841,"\u7a3b\u7c94\u8336\u6ce1\u996d", "11号"));
		lines.add(new LineDO(49545842,"啵啵鱼", "12号"));
		lines.add(new LineDO(49545843,"小豆花", "13号"));
		lines.add(new LineDO(49545844,"面夫子", "14号"));
		lines.add(new LineDO(49545845,"煎饼果子土豆粉", "15号"));
		lines.add(new LineDO(49545846,"香辣锅", "16号"));
		lines.add(new LineDO(49545847,"西式快餐", "17号"));
		lines.add(new LineDO(49545848,"民族风味小吃", "18号"));
		lines.add(new LineDO(49545849,"时光水吧", "19号"));
		lines.add(new LineDO(49545850,"江记旧迹", "20号"));
		lines.add(new LineDO(49545851,"川不离火锅饭", "21号"));
		lines.add(new LineDO(49545852,"炸吧", "22号"));
		lines.add(new LineDO(49545853,"粥饼屋", "23号"));
		lines.add(new LineDO(49545854,"鲜享优果水果店", "24号"));
		return line;
	}
	private LineDO getWutong2()
	{
		LineDO line = new LineDO("2楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49546483,"称重餐", "称重餐台"));
		lines.add(new LineDO(49545855,"自选餐台", "自选餐台"));
		lines.add(new LineDO(49545856,"梧桐二楼快餐", "1号"));
		lines.add(new LineDO(49545857,"三低营养餐", "2号"));
		lines.add(new LineDO(49545858,"美润水饺", "3号"));
		lines.add(new LineDO(49545859,"F+牛肉饭", "4号"));
		lines.add(new LineDO(49545860,"库迪咖啡", "5号"));
		lines.add(new LineDO(49545861,"和古烧", "6号"));
		return line;
	}
	private LineDO getWutong3j()
	{
		LineDO line = new LineDO("3楼教工");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545862,"多味盖饭", "1号"));
		lines.add(new LineDO(49545863,"精品卤凉", "2号"));
		lines.add(new LineDO(49545864,"骨汤冒菜", "3号"));
		lines.add(new LineDO(49545865,"交大传统菜", "4号"));
		lines.add(new LineDO(49546281,"隆江猪脚饭", "5号"));
		lines.add(new LineDO(49546485,"陕西特色手工面", "6号"));
		lines.add(new LineDO(49545868,"特色蒸碗", "7号"));
		lines.add(new LineDO(49545869,"四川名小吃", "8号"));
		lines.add(new LineDO(49545870,"摇滚炒鸡", "9号"));
		lines.add(new LineDO(49545871,"岐山臊子面", "10号"));
		return line;
	}
	private LineDO getWutong3m()
	{
		LineDO line = new LineDO("3楼民族");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545872,"民族快餐", "1号"));
		return line;
	}
	private LineDO getWutong3x()
	{
		LineDO line = new LineDO("3楼西餐");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49546188,"梧桐三楼阅悦咖啡", ""));
		return line;
	}
	
	private LineDO getKangqiao()
	{
		LineDO line = new LineDO("康桥苑");
		List<LineDO> lines = line.lines;
		lines.add(getKangqiao1());
		lines.add(getKangqiao2());
		lines.add(getKangqiao3());
		return line;
	}
	private LineDO getKangqiao1()
	{
		LineDO line = new LineDO("1楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545880,"驴蹄子面", "南1号"));
		lines.add(new LineDO(49545881,"锡纸包饭", "南2号"));
		lines.add(new LineDO(49545882,"饸烙面", "南3号"));
		lines.add(new LineDO(49545883,"临沂炒鸡", "南4号"));
		lines.add(new LineDO(49545884,"土豆泥拌饭", "南5号"));
		lines.add(new LineDO(49545885,"学一快餐", "南6号"));
		lines.add(new LineDO(49545886,"便当饭", "南7号"));
		lines.add(new LineDO(49545887,"炸吧", "南8号"));
		lines.add(new LineDO(49545888,"麻辣香锅", "北1号"));
		lines.add(new LineDO(49546364,"盖了盖了盖浇饭", "北2号"));
		lines.add(new LineDO(49545891,"潼关肉夹馍", "北3号"));
		lines.add(new LineDO(49545892,"砂锅饺子", "北4号"));
		lines.add(new LineDO(49545893,"炒烩", "北5号"));
		lines.add(new LineDO(49545889,"学二快餐", "北6号"));
		lines.add(new LineDO(49545894,"面包工作室", "北7号"));
		lines.add(new LineDO(49545895,"唐茶饮品", "北8号"));
		return line;
	}
	private LineDO getKangqiao2()
	{
		LineDO line = new LineDO("2楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49546368,"蘭心特色面", "南1号"));
		lines.add(new LineDO(49545897,"上海生煎", "南2号"));
		lines.add(new LineDO(49545898,"鱼小瞄酸菜鱼", "南3号"));
		lines.add(new LineDO(49545899,"F+牛肉饭", "南4号"));
		lines.add(new LineDO(49545900,"刀削面", "南5号"));
		lines.add(new LineDO(49545901,"味缘盖浇饭", "南6号"));
		lines.add(new LineDO(49545902,"意大利面泡馍", "南7号"));
		lines.add(new LineDO(49545903,"小碗蒸菜", "南8号"));
		lines.add(new LineDO(49545904,"佳肴冒菜", "北1号"));
		lines.add(new LineDO(49545905,"石榴花美食", "北2号"));
		lines.add(new LineDO(49545906,"川渝鸡公煲", "北3号"));
		lines.add(new LineDO(49545907,"学四快餐", "北4号"));
		lines.add(new LineDO(49545909,"美润水饺", "北5号"));
		lines.add(new LineDO(49545910,"江西瓦罐汤", "北6号"));
		lines.add(new LineDO(49545908,"自选餐台", "北7号"));
		return line;
	}
	private LineDO getKangqiao3()
	{
		LineDO line = new LineDO("3楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545916,"川香盖浇饭", "1号"));
		lines.add(new LineDO(49546484,"东苑餐厅面", "2号"));
		lines.add(new LineDO(49545914,"五谷渔粉", "3号"));
		lines.add(new LineDO(49545913,"湘菜小炒", "4号"));
		lines.add(new LineDO(49545912,"云南米线", "5号"));
		lines.add(new LineDO(49545911,"东苑快餐", "6号"));
		return line;
	}
	
	private LineDO getYanta()
	{
		LineDO line = new LineDO("雁塔小康桥");
		List<LineDO> lines = line.lines;
		lines.add(getYanta1());
		lines.add(getYanta2());
		lines.add(getYanta2m());
		lines.add(getYanta3());
		lines.add(getYanta3x());
		return line;
	}
	private LineDO getYanta1()
	{
		LineDO line = new LineDO("1楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545815,"水果捞", "1号"));
		lines.add(new LineDO(49545816,"益禾堂", "2号"));
		lines.add(new LineDO(49546486,"三低营养餐", "3号"));
		lines.add(new LineDO(49545923,"潼关肉夹馍", "4号"));
		lines.add(new LineDO(49545819,"烤盘饭(面)", "5号"));
		lines.add(new LineDO(49545818,"雁塔快餐", "6号"));
		lines.add(new LineDO(49545921,"自选餐台", "8号"));
		return line;
	}
	private LineDO getYanta2()
	{
		LineDO line = new LineDO("2楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49546362,"汉堡", "1号"));
		lines.add(new LineDO(49546369,"菠菜面", "4号"));
		lines.add(new LineDO(49546370,"螺蛳粉拌面", "5号"));
		lines.add(new LineDO(49546371,"烤肉饭", "7号"));
		lines.add(new LineDO(49546372,"重庆小面", "9号"));
		lines.add(new LineDO(49546373,"冒菜", "11号"));
		return line;
	}
	private LineDO getYanta2m()
	{
		LineDO line = new LineDO("2楼民族");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545821,"百味民族餐厅", ""));
		return line;
	}
	private LineDO getYanta3x()
	{
		LineDO line = new LineDO("3楼西餐");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545814,"雁塔三楼阅悦咖啡", ""));
		return line;
	}
	private LineDO getYanta3()
	{
		LineDO line = new LineDO("3楼");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49546391,"辣椒炒肉", "3号"));
		lines.add(new LineDO(49546392,"水煮肉片", "4号"));
		lines.add(new LineDO(49546393,"麻辣烫", "6号"));
		lines.add(new LineDO(49546394,"牛肉粉面", "7号"));
		lines.add(new LineDO(49546395,"自选快餐", "8号"));
		return line;
	}
	
	private LineDO getCanjing()
	{
		LineDO line = new LineDO("财经食堂");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545829,"贡茶", "北1号"));
		lines.add(new LineDO(49546388,"三汁焖锅", "北2号"));
		lines.add(new LineDO(49546389,"麦香面", "北3号"));
		lines.add(new LineDO(49545826,"快餐", "北4号"));
		lines.add(new LineDO(49545832,"牛肉水饺", "南1号"));
		lines.add(new LineDO(49545831,"砂锅", "南2号"));
		lines.add(new LineDO(49545830,"盖浇饭", "南3号"));
		return line;
	}
	
	private LineDO getQujiang()
	{
		LineDO line = new LineDO("曲江餐厅");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49545919,"曲江快餐", "1号"));
		lines.add(new LineDO(49545918,"包子", "2号"));
		lines.add(new LineDO(49545917,"自选餐台", "3号"));
		lines.add(new LineDO(49545920,"曲江小厨", "4号"));
		return line;
	}
	
	private LineDO getYicun()
	{
		LineDO line = new LineDO("一村教工食堂");
		List<LineDO> lines = line.lines;
		lines.add(new LineDO(49546155,"酱卤菜", "1号"));
		lines.add(new LineDO(49546156,"鲜肉月饼", "2号"));
		lines.add(new LineDO(49546157,"周鸭子烧鸭饭", "3号"));
		lines.add(new LineDO(49546174,"一村小餐厅", "5号"));
		lines.add(new LineDO(49546165,"2楼", "2楼"));
		return line;
	}
	
	
	
	/**
	 * Replaces any existing children with nodes parsed recursively by the JSON constructor,
	 * keeping the array's order.
	 */
	private void setLines(JSONArray ja)
	{
		if(ja==null)
		{
			return;
		}
		
		int len = ja.length();
		lines = new ArrayList<LineDO>(len);
		for(int i=0; i<len; i++)
		{
			LineDO line = new LineDO(BbgJSONUtil.getJSONObjectAt(ja, i));
			lines.add(line);
		}
	}
	
	
	final long getId()
	{
		return id;
	}
	
	public final String getName()
	{
		return name;
	}
	
	final String getAddr()
	{
		return addr;
	}
	
	
	/**
	 * Empties this node's sum for the tab, creating one if absent, then recurses; this also
	 * ensures every node has a sum for the tab before appendTextSumChild reads it.
	 */
	void reset(int tabStatus)
	{
		getSum(tabStatus).reset();
		
		if(lines!=null)
		{
			List<LineDO> lines = this.getLines();
			for(int i=0, len=lines.size(); i<len; i++)
			{
				LineDO lineDO = lines.get(i);
				lineDO.reset(tabStatus);
			}
		}
	}
	
	
	final List<LineDO> getLines()
	{
		return lines;
	}
	
	/**
	 * Unlike getSum, returns null when nothing was ever recorded for this tab.
	 */
	final SumDO getSumForPrint(int tabStatus)
	{
		return mapSum.get(tabStatus);
	}
	
	final SumDO getSum(int tabStatus)
	{
		SumDO sum = mapSum.get(tabStatus);
		if(sum==null)
		{
			sum = new SumDO();
			mapSum.put(tabStatus, sum);
		}
		return sum;
	}
	
	/**
	 * Stall-level and group-level totals come from addToLine; the root always receives the order
	 * here, even when no stall id matches.
	 */
	void addOrder(int tabStatus, WsBasicOrderDO order)
	{
		if(lines!=null)
		{
			addToLine(lines, tabStatus, order.getDid(), order);
		}
		
		getSum(tabStatus).addOrder(order);
	}
	
	/**
	 * Depth-first search that returns true once a node with the order's did is found; each group
	 * on the path adds the order while unwinding, and the search stops at the first match. For a
	 * did on a 1楼 stall of 梧桐苑, the stall, 1楼 and 梧桐苑 each add it, then the root adds it in
	 * addOrder.
	 */
	private boolean addToLine(List<LineDO> lines, int tabStatus, long did, WsBasicOrderDO order)
	{
		for(int i=0, len=lines.size(); i<len; i++)
		{
			LineDO lineTmp = lines.get(i);
			if(lineTmp.getId()==did)
			{
				lineTmp.getSum(tabStatus).addOrder(order);
				return true;
			}
			else if(lineTmp.getLines()!=null)
			{
				if(addToLine(lineTmp.getLines(), tabStatus, did, order))
				{
					lineTmp.getSum(tabStatus).addOrder(order);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Chooses the level to report: if the first child's children are leaves, one line per child;
	 * if lines2 is null or goes one level deeper, a single line for this node. The coded tree has
	 * three levels, so it yields one line for the root.
	 */
	StringBuilder getTextSumChild(int tabStatus)
	{
		StringBuilder sb = new StringBuilder();
		List<LineDO> lines2 = this.lines.get(0).getLines(); // 取出二级分类，如梧桐一楼、二楼等
		if(lines2==null || lines2.get(0).getLines()!=null)
		{
			appendTextSumChild(sb, this, tabStatus);
		}
		else
		{
			for(int i=0, len=lines.size(); i<len; i++)
			{
				LineDO lineDO = lines.get(i);
				appendTextSumChild(sb, lineDO, tabStatus);
			}
		}
		// Each appended entry starts with a newline, so removing the first character drops only
		// the leading one.
		return sb.deleteCharAt(0);
	}
	
	/**
	 * Expects a SumDO for the tab to exist already, as reset or addOrder create; counts a GID_HALF
	 * item as 1 per num and a GID_WHOLE item as 2, and ignores other goods. An order with 3 half
	 * and 2 whole adds 3 + 2×2 = 7.
	 */
	private void appendTextSumChild(StringBuilder sb, LineDO lineDO, int tabStatus)
	{
		int numSelf = 0, numOut = 0;
		List<WsBasicOrderDO> orders = lineDO.mapSum.get(tabStatus).orders;
		for(int i=0, len=orders.size(); i<len; i++)
		{
			WsBasicOrderDO order = orders.get(i);
			WsBasicOgDO[] ogs = order.getOgs();
			// Orders whose did is in sidsSelf count as self-run, all others as outsourced.
			if(Arrays.binarySearch(sidsSelf, order.getDid())<0)
			{
				for(int j=0; j<ogs.length; j++)
				{
					WsBasicOgDO og = ogs[j];
					if(og.getGid()==ConstRice.GID_HALF)
					{
						numOut += og.getNum();
					}
					else if(og.getGid()==ConstRice.GID_WHOLE)
					{
						numOut += og.getNum()*2;
					}
				}
			}
			else
			{
				for(int j=0; j<ogs.length; j++)
				{
					WsBasicOgDO og = ogs[j];
					if(og.getGid()==ConstRice.GID_HALF)
					{
						numSelf += og.getNum();
					}
					else if(og.getGid()==ConstRice.GID_WHOLE)
					{
						numSelf += og.getNum()*2;
					}
				}
			}
		}
		sb.append("\n").append(lineDO.name).append("自营：").append(numSelf).append("锅").append("，外包:").append(numOut).append("锅");
	}
	
	/**
	 * Must stay sorted ascending, because Arrays.binarySearch on an unsorted array gives undefined
	 * results.
	 */
	private static long[] sidsSelf = new long[]{
			49545818,49545826,49545843,49545855,49545856,49545857,49545862,49545863,49545864,49545865
			,49545868,49545885,49545889,49545907,49545908,49545911
			,49545913,49545917,49545919,49545921
			,49546483,49546484,49546485,49546486
			};
	/**
	 * Running totals for one node and tab: the raw orders plus their goods merged by gid.
	 */
	class SumDO
	{
		private List<WsBasicOrderDO> orders = new ArrayList<WsBasicOrderDO>();
		/**
		 * Holds clones, so addNum on a merged entry never alters the goods inside a stored order.
		 */
		private List<WsBasicOgDO> ogs = new ArrayList<WsBasicOgDO>();
		
		private void addOrder(WsBasicOrderDO order)
		{
			orders.add(order);
			
			WsBasicOgDO[] ogsAdd = order.getOgs();
			for(int i=0, len=ogsAdd.length; i<len; i++)
			{
				addOg(ogsAdd[i]);
			}
		}
		
		/**
		 * Adds to the entry with the same gid if one exists; otherwise inserts a clone, putting
		 * gid 2 at the head so it comes before entries added earlier.
		 */
		private void addOg(WsBasicOgDO og)
		{
			List<WsBasicOgDO> ogs = this.ogs;
			long gid = og.getGid();
			for(int i=0, len=ogs.size(); i<len; i++)
			{
				if(ogs.get(i).getGid() == gid)
				{
					ogs.get(i).addNum(og.getNum());
					return;
				}
			}
			
			if(gid==2l && !ogs.isEmpty())
			{
				ogs.add(0, og.clone());
			}
			else
			{
				ogs.add(og.clone());
			}
		}
		
		final List<WsBasicOgDO> getOgs()
		{
			return ogs;
		}
		
		final List<WsBasicOrderDO> getOrders()
		{
			return orders;
		}
		
		private void reset()
		{
			ogs.clear();
			orders.clear();
		}
		
		/**
		 * Same weighting as the text summary, applied to the merged goods: 4 half plus 5 whole
		 * gives 4 + 10 = 14.
		 */
		final int getNumMakeUnit()
		{
			int numMake = 0;
			for(int i=0, len=ogs.size(); i<len; i++)
			{
				long gid = ogs.get(i).getGid();
				if(gid==ConstRice.GID_HALF)
				{
					numMake += ogs.get(i).getNum();
				}
				else if(gid==ConstRice.GID_WHOLE)
				{
					numMake += ogs.get(i).getNum()*2;
				}
			}
			return numMake;
		}
	}
}
