/*
 * Keeps the kitchen's ordered queue of dispatch items in _listGoods, shows it through an adapter
 * on a list view, and holds a cursor (_posiCur, _goodsCur) on the item currently picked for
 * printing. The constructor loads pending rows and builds the queue by merging equal items into a
 * main item until it no longer needs filling, splitting an item when it overflows. New orders,
 * cancellations and priority raises then edit the queue in place. Inserts and removals go through
 * the add/remove helpers, so the cursor index shifts with the list and the view selection follows.
 * Items are ranked by compareTo and matched by equals and indexOf.
 */
package com.seldevan.mer.kitchen;

import android.content.Context;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.seldevan.cons.OrderStatusNew;
import com.seldevan.cons.Prio;
import com.seldevan.mer.kitchen.BeanDispatchGoods.BeanDispatchGoodsAttr;
import com.vellerix.mer.bean.DOOrderGoodsDispatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 订单菜品调度算法（具体业务处理）
 */
public final class DispatchAlgorith {

	/**
	 * 取消成功
	 */
	public static final char	CANCEL_RS_SUC	= '1';

	/**
	 * 制作中
	 */
	public static final char	CANCEL_RS_MAKING	= '2';

	/**
	 * 已制作
	 */
	public static final char	CANCEL_RS_MAKED	= '3';

	/**
	 * 已取消
	 */
	public static final char	CANCEL_RS_CANCELED	= '4';

	/**
	 * 不存在
	 */
	public static final char	CANCEL_RS_UNEXIST	= '5';

	/**
	 * Queue in display order; it is passed to the adapter in the constructor, and each public
	 * method that changes it calls notifyDataSetChanged afterwards.
	 */
	private List<BeanDispatchGoods>	_listGoods;
	/**
	 * 当前菜品在{@link #_listGoods}中位置索引，等于-2为位置初始化状态（无待显示菜品信息）
	 */
	private int								_posiCur	= -2;
	/**
	 * Item at _posiCur; it is set by setPosiCur and print, and is null before the first setPosiCur
	 * and after print empties the list. canCancel refuses any cancellation that touches it.
	 */
	private BeanDispatchGoods				_goodsCur;
	private DBOrderGoodsDispatch			_dbOrderGoodsDispatch;
	private AdapterDispatchGoods			_adapterGoods;
	/**
	 * List view whose selection updateShowPosi keeps on _posiCur.
	 */
	private AdapterView<ListAdapter>		_lvGoods;

	public DispatchAlgorith(Context mContext, AdapterView<ListAdapter> lvGoods) {
		this._lvGoods = lvGoods;

		// The list is created before sorting because sortByAlgorithm appends straight into it.
		this._listGoods = new ArrayList<BeanDispatchGoods>();

		// 从数据库查询出未执行的数据，按算法进行排序
		this._dbOrderGoodsDispatch = DBOrderGoodsDispatch.getInstance(mContext);
		// 重置所有的订单ID
		this._dbOrderGoodsDispatch.resetOrderId();
		// The returned list is used up by sortByAlgorithm, which removes its elements as it merges
		// them.
		List<BeanDispatchGoods> listGoodsSource = this._dbOrderGoodsDispatch.getDispatchGoodsList();
		// 执行调度算法
		sortByAlgorithm(listGoodsSource);

		// The adapter is built after sorting, so the first display already has the full queue;
		// _posiCur stays -2 until setPosiCur is called.
		this._adapterGoods = new AdapterDispatchGoods(mContext, _listGoods);
		this._lvGoods.setAdapter(_adapterGoods);

		log("执行完了");
	}

	private void log(String msg) {
		Log.i("DispatchAlgorith", msg);
	}

	/**
	 * 设置当前待显示菜品信息，有参显示菜品时必须调用
	 * 
	 * @return 当前待显示菜品信息
	 */
	public BeanDispatchGoods setPosiCur(int posiCur) {
		// posiCur must be a valid index, or _listGoods.get throws IndexOutOfBoundsException.
		_posiCur = posiCur;
		_goodsCur = _listGoods.get(_posiCur);
		updateShowPosi();
		_adapterGoods.notifyDataSetChanged();
		return _goodsCur;
	}

	/**
	 * 是否存在待显示菜品信息
	 */
	public boolean notEmpty() {
		return this._listGoods.size() > 0;
	}

	/**
	 * 向左移一个位置，若已是头则不移动
	 * 
	 * @return 移动后的位置索引；-1表示已是头
	 */
	public int moveLeft() {
		// Only _posiCur changes here; _goodsCur and the view selection stay as they are until
		// setPosiCur is called with the returned index.
		int rs = -1;
		if (_posiCur > 0) {
			this._posiCur--;
			rs = _posiCur;
		}
		return rs;
	}

	/**
	 * 向右移一个位置，若已是尾则不移动
	 * 
	 * @return 移动后的位置索引；-1表示已是尾
	 */
	public int moveRight() {
		int rs = -1;
		// Same as moveLeft: the cursor item and selection are left to setPosiCur.
		if (_posiCur < _listGoods.size() - 1) {
			this._posiCur++;
			rs = _posiCur;
		}
		return rs;
	}

	/**
	 * 打印（默认成功）并更新显示
	 * 
	 * @return 打印后的当前待显示菜品信息
	 */
	public BeanDispatchGoods print() {
		// 保存开始打印的状态
		_dbOrderGoodsDispatch.updateStatusMaking(_goodsCur);
		// 结束打印（默认成功）
		_listGoods.remove(_posiCur);

		// After the removal, the next item slides into _posiCur, so the same index shows it. For
		// example, with 3 items and cursor 1, the former item 2 becomes current at index 1. With
		// cursor 2 of 3, the size is now 2, so the cursor wraps to 0.
		if (_listGoods.size() > _posiCur) {
			_goodsCur = _listGoods.get(_posiCur);
		} else if (_posiCur < 1) {
			// This branch is reached only when the removed item was the last one, so the cursor
			// returns to its empty state.
			_posiCur = -2;
			_goodsCur = null;
		} else {
			_posiCur = 0;
			_goodsCur = _listGoods.get(0);
			updateShowPosi();
		}
		_adapterGoods.notifyDataSetChanged();
		return _goodsCur;
	}

	/**
	 * 新增菜品订单
	 */
	public void addNewOrder() {

		// 从数据库获取新添加的订单菜品，并按算法排序
		List<BeanDispatchGoods> goodsListNew = _dbOrderGoodsDispatch.getDispatchGoodsList();

		// An empty fetch returns without refreshing the view.
		if (goodsListNew.size() <= 0) {
			return;
		} else {
			// 执行调度算法
			sortByAlgorithmForNewOrder(goodsListNew);
			_adapterGoods.notifyDataSetChanged();
		}
	}

	/**
	 * 取消菜品（及其所属订单）
	 * <p>
	 * 取消成功时更新订单菜品状态为取消，<br/>
	 * 不成功时查询订单菜品已是什么状态，并组装返回值信息<br/>
	 * （“1”取消成功，大于“1”表示取消失败，以字符表示错误类型）
	 * 
	 * @return 取消操作结果码：取消成功{@value #CANCEL_RS_SUC}；取消失败<br/>
	 *         {@value #CANCEL_RS_MAKING}制作中；{@value #CANCEL_RS_MAKED}已制作；<br/>
	 *         {@value #CANCEL_RS_CANCELED}已取消；{@value #CANCEL_RS_UNEXIST}不存在
	 */
	public char cancel(long orderId, int termSn, String macAddr) {
		char rsCode = CANCEL_RS_SUC;
		// 取消操作结果（取消成功时表示要删除的菜品；取消失败时表示要确认的菜品）
		DOOrderGoodsDispatch[] goodsDOListCancel = _dbOrderGoodsDispatch.getDispatchGoodsListForCancel(orderId,
				termSn);

		// start:取消成功时更新本地数据库
		if (goodsDOListCancel.length > 0) {
			// 判断取消的订单是否可以取消（即正在打印，不能删除）
			if (canCancel(goodsDOListCancel)) {
				// canCancel has already checked every row, so either all of them are removed from
				// the queue or none are.
				for (DOOrderGoodsDispatch goodsCancel : goodsDOListCancel) {
					// 订单取消成功时更新本地数据及界面显示
					removeGoodsForCancel(goodsCancel);
				}
				_adapterGoods.notifyDataSetChanged();
			} else {
				// The database status is left unchanged when the current item holds any of the
				// rows.
				return CANCEL_RS_MAKING;
			}

			// 更新本地订单菜品状态为已取消
			_dbOrderGoodsDispatch.updateStatus(orderId, termSn, OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS);
			return rsCode;
		}
		// end:取消成功时更新本地数据库

		// start:取消失败时上报实际状态
		goodsDOListCancel = _dbOrderGoodsDispatch.getDispatchGoodsList(orderId, termSn);

		// When nothing could be cancelled, the rows for the order and terminal decide the code. A
		// first row with the cancelled status gives '4', any other status gives '3', and no rows
		// gives '5'.
		if (goodsDOListCancel.length > 0) {
			rsCode = goodsDOListCancel[0].getStatus() == OrderStatusNew.ORDER_STATUS_CANCEL_SECCESS ? CANCEL_RS_CANCELED
					: CANCEL_RS_MAKED;
		} else {
			rsCode = CANCEL_RS_UNEXIST;
		}// end:取消失败时上报实际状态

		return rsCode;
	}

	/**
	 * 处理催单
	 */
	public void urg(long orderId, int termSn, String macAddr) {
		// 催单项列表
		DOOrderGoodsDispatch[] urgGoodsList = _dbOrderGoodsDispatch.getDispatchGoodsList(orderId, termSn, 9);
		// Items are first pulled out and collected in their old order, then reinserted by
		// priority, so reinsertion never runs into an item that is still waiting to be raised.
		if (urgGoodsList.length > 0) {
			BeanDispatchGoods[] beanUrgGoodsList = removeGoodsUrg(urgGoodsList);
			addBackUrgGoods(beanUrgGoodsList);
			_adapterGoods.notifyDataSetChanged();
		}
	}

	/**
	 * 调用算法将菜品列表重新排序（算法入口）
	 * 
	 * @param listGoodsSource 算法用到的数据源，在列表中的相同项（订单菜品相同）要相邻，对应列表中的第一个（最小算法ID）要在首位
	 */
	private void sortByAlgorithm(List<BeanDispatchGoods> listGoodsSource) {
		// Each call takes one main item from the head of the source, fills it, appends it and
		// recurses on the rest. The recursion depth therefore grows with the number of main items
		// produced.
		if (listGoodsSource.size() <= 0) {
			return;
		}
		// 移除源头首项，作为临时主项
		BeanDispatchGoods mainGoods = listGoodsSource.remove(0);

		// 准备开始合并，合并前先切分，得到合并前数据状态
		if (mainGoods.needSplit()) {
			// Split pieces of the main item go into the queue ahead of the main item itself.
			_listGoods.addAll(mainGoods.split(0, _dbOrderGoodsDispatch));
		}

		// 准备开始合并，判断主项是否需填数，是则填数并更新数据库，否则直接加入列表
		while (mainGoods.needFillData()) {
			// 从头开始查找第一个跟主项相同的订单项，相同项出现在首尾或中间
			int posiChild = listGoodsSource.indexOf(mainGoods);
			if (posiChild > -1) {
				BeanDispatchGoods childGoods = listGoodsSource.remove(posiChild);
				// If the child fits, it is merged whole and the loop looks for another match.
				if (!childGoods.needSplit(mainGoods.getAmount())) {
					// 将子项订单菜品填充对象信息到主项
					mainGoods.add(childGoods, _dbOrderGoodsDispatch);
					//填数成功可以试着继续将相同订单的项填充到此主项
					continue;
				} else {
					// 分裂子项，子项第一个填充到主项，子项本身及其后面的分裂项放回原位置，退出循环
					List<BeanDispatchGoods> listChildGoodsSplit = childGoods.split(mainGoods.getAmount(),
							_dbOrderGoodsDispatch);
					// Pieces are reinserted at posiChild one by one, so each lands in front of the
					// previous one. For split result [a,b,c], a goes into the main item and the
					// source then reads c, b, child at that position.
					mainGoods.add(listChildGoodsSplit.remove(0), _dbOrderGoodsDispatch);
					listGoodsSource.add(posiChild, childGoods);
					for (BeanDispatchGoods goodsChildSplit : listChildGoodsSplit) {
						listGoodsSource.add(posiChild, goodsChildSplit);
					}
				}
			}
			// Reached after a split or when no matching item remains; either way, filling of this
			// main item ends.
			break;
		}
		// 填数成功后，将主项加入列表
		_listGoods.add(mainGoods);

		// 继续合并剩余项
		sortByAlgorithm(listGoodsSource);
	}

	/**
	 * 针对新增订单菜品排序，算法入口<br/>
	 * <li>首项为最低优先级时走合菜逻辑，否则按优先级插入</li>
	 * 
	 * @param listGoodsNew 新的订单，要求订单内菜品项已按算法规则排序
	 */
	private void sortByAlgorithmForNewOrder(List<BeanDispatchGoods> listGoodsNew) {
		Iterator<BeanDispatchGoods> iteratorNew = listGoodsNew.iterator();
		// The first new item decides the branch for the whole batch. addNewOrder only calls this
		// with a non-empty list, so get(0) is safe there.
		if (listGoodsNew.get(0).isLowestPrio()) {
			// 最低优先级新增菜品项，走合菜逻辑
			while (iteratorNew.hasNext()) {
				BeanDispatchGoods goodsNew = iteratorNew.next();
				addLowestPrioGoods(goodsNew);
			}
		} else {
			// 普通新增菜品项
			while (iteratorNew.hasNext()) {
				addHigherPrioGoods(iteratorNew.next());
			}
		}

	}

	/**
	 * 最低优先级新增菜品项插入位置算法，<br/>
	 * <li>1.若不存在其主项，直接插入列表末尾</li>
	 * <li>2.若存在其主项（最后一次出现，跳过当前项）：
	 * <ul style="padding-left: 0pt; margin-left: 32pt">
	 * <li>①若主项未填满，填满并更新主项后，剩余直接插入列表末尾</li>
	 * <li>②若主项已满，直接插入列表末尾</li>
	 * </ul>
	 */
	private void addLowestPrioGoods(BeanDispatchGoods goodsNew) {
		// lastIndexOfGoodsMain skips the current item, so a match at the cursor never receives new
		// items.
		int lastIndexMain = lastIndexOfGoodsMain(goodsNew);
		if (lastIndexMain > -1) {
			BeanDispatchGoods goodsLast = _listGoods.get(lastIndexMain);
			// Only an unfilled last match takes the new item; a full one falls through to the
			// append at the end.
			if (goodsLast.needFillData()) {
				// goodsLast主项未填满，判断是否需分裂
				if (goodsNew.needSplit(goodsLast.getAmount())) {
					// 分裂新增项，第一个填充到主项，后面的分裂项及新增项本身加入列表末尾
					List<BeanDispatchGoods> listChildGoodsSplit = goodsNew.split(goodsLast.getAmount(),
							_dbOrderGoodsDispatch);
					// The first piece fills goodsLast, and the other pieces followed by goodsNew
					// itself go to the end of the queue.
					goodsLast.add(listChildGoodsSplit.remove(0), _dbOrderGoodsDispatch);
					_listGoods.addAll(listChildGoodsSplit);
					_listGoods.add(goodsNew);
					return;
				} else {
					// 直接添加到主项
					goodsLast.add(goodsNew, _dbOrderGoodsDispatch);
					return;
				}
			}
		}

		// 主项已填满或不存在主项
		if (goodsNew.needSplit()) {
			// 切分维度为0
			_listGoods.addAll(goodsNew.split(0, _dbOrderGoodsDispatch));
		}
		// Any split pieces are appended first, then the item itself.
		_listGoods.add(goodsNew);
	}

	/**
	 * 较高优先级新增菜品项插入位置算法，<br/>
	 * 若列表中已存在其主项（跳过当前项），则合并到主项，否则按优先级直接插入
	 */
	private void addHigherPrioGoods(BeanDispatchGoods goodsNew) {
		// Unlike the lowest-priority path, this uses the first match outside the cursor.
		int indexMain = indexOfGoodsMain(goodsNew);
		if (indexMain < 0) {
			// 不存在主项，直接插入
			addHigherPrioGoodsDirectly(goodsNew);
		} else {
			// 存在主项，判断是否溢出，并根据算法选择插入
			BeanDispatchGoods goodsMain = _listGoods.get(indexMain);
			// On overflow, addHighPrio may push attributes out of the main item into
			// listAttrReplaced. It also reports whether the main item's head changed, and both
			// results drive repositioning and moving further down.
			if (goodsNew.needSplit(goodsMain.getAmount())) {
				// 填充主项，被替换出的属性项需向后移动
				List<BeanDispatchGoodsAttr> listAttrReplaced = new ArrayList<BeanDispatchGoodsAttr>();
				boolean headChanged = goodsMain.addHighPrio(goodsNew, listAttrReplaced, _dbOrderGoodsDispatch);
				handleReplacedItemForAdd(goodsMain, indexMain, listAttrReplaced, headChanged);
			} else {
				// Without overflow, the new item is merged whole; the main item moves forward only
				// when the new item ranks before it.
				if (goodsNew.compareTo(goodsMain) < 0) {
					// 新增项优先级更高，加入主项后更新主项位置
					goodsMain.add(goodsNew, _dbOrderGoodsDispatch);
					updateSequenceForHeaderAdd(goodsMain, indexMain);
				} else {
					goodsMain.add(goodsNew, _dbOrderGoodsDispatch);
				}
			}
		}
	}

	/**
	 * 新增菜品项直接插入位置算法
	 * <p>从头开始比较，插入首个优先级低于新增项的项之前，若不存在则插于末尾</p>
	 */
	private void addHigherPrioGoodsDirectly(BeanDispatchGoods goodsNew) {
		// indexTo表示整个行要填充到的索引（不切分时是唯一值，切分时是首个值，后续值直接add即可）
		int indexTo = indexOfGoodsForAdd(goodsNew, 0);
		// An index equal to the size means nothing ranks after the new item. Pieces are added at
		// indexTo after goodsNew, so they end up before it in reverse split order.
		if (indexTo < _listGoods.size()) {
			add(indexTo, goodsNew);
			if (goodsNew.needSplit()) {
				List<BeanDispatchGoods> listGoodsSplit = goodsNew.split(0, _dbOrderGoodsDispatch);
				for (BeanDispatchGoods goodsSplit : listGoodsSplit) {
					add(indexTo, goodsSplit);
				}
			}
		} else {
			// 新增项优先级不高于列表中任何项，插于末尾
			if (goodsNew.needSplit()) {
				_listGoods.addAll(goodsNew.split(0, _dbOrderGoodsDispatch));
			}
			_listGoods.add(goodsNew);
		}
	}

	/**
	 * 是否可以取消：取消项包含在当前待显示菜品中时不可取消
	 */
	private boolean canCancel(DOOrderGoodsDispatch[] goodsCancelList) {
		// An empty array, or no current item, gives true.
		for (int i = 0; i < goodsCancelList.length; i++) {
			// 当前待显示（正在打印）的菜品不能删除
			if (_goodsCur != null && _goodsCur.contains(goodsCancelList[i].getOrderGoodsDispatchId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 移除取消项所属的所有菜品项
	 * <p>遍历中删除需通过迭代器进行，否则会引发ConcurrentModificationException</p>
	 */
	private void removeGoodsForCancel(DOOrderGoodsDispatch rmGoods) {
		// splitNum is the number of queue items holding pieces of this row; zero or less counts as
		// 1. The loop stops after that many matching items.
		Long ogdId = rmGoods.getOrderGoodsDispatchId();
		int splitNum = rmGoods.getSplitNum();
		if (splitNum <= 0) {
			splitNum = 1;
		}

		BeanDispatchGoods goodsFirst = null;
		boolean isFirst = true, needChangePosi = false;
		int startFirst = 1;
		Iterator<BeanDispatchGoods> iterator = _listGoods.iterator();

		for (int i = 0; iterator.hasNext(); i++) {
			BeanDispatchGoods goodsCur = iterator.next();
			if (goodsCur.contains(ogdId)) {
				// The returned flag is kept only for the first item that stays non-empty, and
				// decides whether that item is re-sorted.
				boolean needChangePosiTmp = goodsCur.remove(rmGoods.getOrderGoodsDispatchId());
				if (goodsCur.isEmpty()) {
					// Removal goes through the iterator so the loop can go on, and i-- keeps i
					// equal to the list index of the next element. For example, with pieces at 2,
					// 5 and 7, emptying item 2 shifts the others to 4 and 6.
					remove(i, iterator);
					i--;
					// 没有更多拆分项则退出循环，否则继续
					if (--splitNum < 1) {
						break;
					}
				} else {
					// The first surviving item is remembered; startFirst is the index just after
					// it, where refilling starts.
					if (isFirst) {
						// 后续查找项跳过已遍历之第一项
						goodsFirst = goodsCur;
						startFirst = i + 1;
					}
					if (isFirst && needChangePosiTmp) {
						// 第一项有变更
						needChangePosi = true;
					}
					// 没有更多项则单独校验首项，否则继续
					if (--splitNum < 1) {
						// After the last piece, only the first surviving item is re-sorted and
						// then refilled from later equal items through movePre.
						if (needChangePosi) {
							startFirst = updateSequenceForHeadDel(goodsFirst, startFirst);
						}
						movePre(goodsFirst, startFirst);
						break;
					} else {
						isFirst = false;
					}
				}
			}
		}
	}

	/**
	 * 将催单项从列表中移除，并按调整前的位置排序返回
	 * 
	 * @param urgDOGoodsList
	 * @return 按调整前位置从小到大排列的催单项数组，未使用的位置为null
	 */
	private BeanDispatchGoods[] removeGoodsUrg(DOOrderGoodsDispatch[] urgDOGoodsList) {
		// indexes中是调整前的位置
		int[] indexes = initArrayInt(urgDOGoodsList.length, -1);
		// Slots left null mark unused entries, such as rows found at the cursor or at the list
		// head. addBackUrgGoods stops at the first null.
		BeanDispatchGoods[] urgGoodsList = new BeanDispatchGoods[indexes.length];

		for (DOOrderGoodsDispatch urgDOGoods : urgDOGoodsList) {
			removeGoodsUrg(urgDOGoods, indexes, urgGoodsList);
		}

		return urgGoodsList;
	}

	/**
	 * 移除催单项并将其优先级置为最高，根据被调整前的位置按从小到大插入数组<br/>
	 * 当前待显示项不移除，只更新其优先级及位置
	 */
	@Deprecated
	private void removeGoodsUrg(DOOrderGoodsDispatch urgDOGoods, int[] indexes, BeanDispatchGoods[] urgGoodsList) {
		// 订单菜品ID
		long ogdId = urgDOGoods.getOrderGoodsDispatchId();
		int index = 0;
		BeanDispatchGoods urgGoods = null;
		// A row split into fewer than two pieces sits in at most one queue item.
		if (urgDOGoods.getSplitNum() < 2) {
			// indexOfGoods returns the list size when nothing is found, which the next check
			// filters out.
			index = indexOfGoods(ogdId, 0);
			if (index < _listGoods.size()) {
				// The current item is never removed; it only gets the new priority and is moved
				// forward with the cursor when its head changes.
				if (index != _posiCur) {
					if (index != 0) {
						// removeForUrg returns the part of the item that holds this row, and that
						// part is stored in the sorted arrays. The remaining item is removed
						// through the helper when it is empty, so the cursor shifts.
						insertChangeArray(indexes, index, urgGoodsList, _listGoods.get(index).removeForUrg(ogdId));
						if (_listGoods.get(index).isEmpty()) {
							remove(index);
						}
					} else {
						// 列表头，清空优先级，不作其他处理
						_listGoods.get(0).setPrio(ogdId, Prio.PRIO_URG);
					}
				} else {
					boolean headChanged = _goodsCur.setPrio(ogdId, Prio.PRIO_URG);
					if (headChanged) {
						_posiCur = updateSequenceForHeaderAdd(_goodsCur, index);
						updateShowPosi();
					}
				}
			}
		} else {
			// Each search starts just after the previous hit. All pieces outside the cursor are
			// merged into the first piece found, whose old index is kept.
			int posiTmp = -1;
			boolean isFirst = true;
			for (int i = 0; i < urgDOGoods.getSplitNum(); i++) {
				posiTmp = indexOfGoods(ogdId, posiTmp + 1);
				if (posiTmp < _listGoods.size()) {
					// 当前非打印
					if (posiTmp != _posiCur) {
						BeanDispatchGoods urgGoodsTmp = _listGoods.get(posiTmp).removeForUrg(ogdId);
						if (isFirst) {
							index = posiTmp;
							urgGoods = urgGoodsTmp;
							isFirst = false;
						} else {
							urgGoods.mergeForUrg(urgGoodsTmp);
						}

						if (_listGoods.get(posiTmp).isEmpty()) {
							remove(posiTmp);
							// After a removal, stepping back makes the next search start at the
							// index that now holds the following item.
							posiTmp--;
						}
					} else {
						// 清空优先级
						boolean headChanged = _listGoods.get(posiTmp).setPrio(ogdId, Prio.PRIO_URG);
						if (headChanged) {
							updateSequenceForHeaderAddOfGoodsCur();
							// The cursor item may have moved forward, so searching resumes after
							// its new index.
							posiTmp = _posiCur;
						}
					}
				}
			}

			// The merged pieces now form one item, so it is marked unsplit and the stored split
			// count is set to 1.
			urgGoods.setSplit(false);
			insertChangeArray(indexes, index, urgGoodsList, urgGoods);

			// 切分项已合并，数据库中解除该订单菜品的切分
			_dbOrderGoodsDispatch.split(ogdId, 1);
		}
	}

	/**
	 * @param indexes 用于判断放置位
	 * @param index 调整的唯一位置
	 * @param urgGoodsList 用于放置
	 * @param urgGoods 调整的唯一项
	 */
	private void insertChangeArray(int[] indexes, int index, BeanDispatchGoods[] urgGoodsList, BeanDispatchGoods urgGoods) {
		// The old indexes stay ascending, and the first -1 marks the end of the used part. For
		// example, inserting 5 into [3,7,-1] shifts 7 right and gives [3,5,7]. An equal index goes
		// after existing ones because the test is strictly greater.
		urgGoods.setPrio(Prio.PRIO_URG);
		for (int j = 0; j < indexes.length; j++) {
			if (indexes[j] < 0) {
				indexes[j] = index;
				urgGoodsList[j] = urgGoods;
				break;
			} else if (indexes[j] > index) {
				// 后续项整体后移一位
				for (int k = indexes.length - 1; k > j; k--) {
					indexes[k] = indexes[k - 1];
					urgGoodsList[k] = urgGoodsList[k - 1];
				}
				indexes[j] = index;
				urgGoodsList[j] = urgGoods;
				break;
			}
		}
	}

	/**
	 * 将数组中的催单项按优先级插回列表
	 */
	private void addBackUrgGoods(BeanDispatchGoods[] urgGoodsList) {
		// start is carried over because the items arrive in ascending old order with the same
		// priority, so each one is searched for from where the previous one landed.
		int start = 0;
		for (BeanDispatchGoods urgGoods : urgGoodsList) {
			if (urgGoods == null) {
				break;
			}
			start = addBackUrgGoods(urgGoods, start);
		}
	}

	/**
	 * 将催单项按优先级插回列表（跳过当前待显示项）
	 * 
	 * @param start 初始查找索引
	 * @return 最终插入索引
	 */
	private int addBackUrgGoods(BeanDispatchGoods urgGoods, int start) {
		Iterator<BeanDispatchGoods> iterator;
		// A sublist iterator is used for a non-zero start, and i counts from start so it stays a
		// full-list index.
		if (start < 1) {
			iterator = _listGoods.iterator();
		} else {
			iterator = _listGoods.subList(start, _listGoods.size()).iterator();
		}

		int i = start;
		while (iterator.hasNext()) {
			BeanDispatchGoods goods = iterator.next();
			// An equal item outside the cursor absorbs the raised item, and any displaced
			// attributes move further down. An equal item at the cursor is passed over.
			if (urgGoods.equals(goods)) {
				if (i != _posiCur) {
					List<BeanDispatchGoodsAttr> attrListReplaced = new ArrayList<BeanDispatchGoodsAttr>();
					boolean headerChanged = goods.addHighPrio(urgGoods, attrListReplaced, _dbOrderGoodsDispatch);
					i = handleReplacedItemForAdd(goods, i, attrListReplaced, headerChanged);
					return i;
				}
			} else if (urgGoods.compareTo(goods) < 0) {
				// 查找到首个优先级低于催单项的菜品，插入其前
				i = addBackUrgGoodsMiddle(urgGoods, i);
				return i;
			}
			i++;
		}

		// 遍历完成需考虑边界值（即插入列表末尾）
		i = i == _listGoods.size() ? addBackUrgGoodsLast(urgGoods) : i;

		return i;
	}

	/**
	 * 处理添加高优先级项后被替换出的属性项
	 * 
	 * @return 处理后curIndex的索引
	 */
	private int handleReplacedItemForAdd(BeanDispatchGoods goods, int curIndex, List<BeanDispatchGoodsAttr> attrListReplaced,
			boolean headerChanged) {
		// With a head change, the item is repositioned first so that displaced attributes are
		// searched for only after its new index. Both branches reposition; only the first also
		// moves attributes on.
		int rsIndex = curIndex;
		if (attrListReplaced.size() > 0) {
			if (headerChanged) {
				rsIndex = updateSequenceForHeaderAdd(goods, curIndex);
			}
			moveNext(goods, attrListReplaced, rsIndex + 1, -1);
		} else if (headerChanged) {
			rsIndex = updateSequenceForHeaderAdd(goods, curIndex);
		}
		return rsIndex;
	}

	/**
	 * 插入列表末尾
	 * 
	 * @return 插入项的索引
	 */
	private int addBackUrgGoodsLast(BeanDispatchGoods urgGoods) {
		// Pieces are appended before the item; the returned index is the item's own, the last one.
		if (urgGoods.needSplit()) {
			List<BeanDispatchGoods> urgGoodsSplitList = urgGoods.split(0, _dbOrderGoodsDispatch);
			_listGoods.addAll(urgGoodsSplitList);
		}
		_listGoods.add(urgGoods);

		return _listGoods.size() - 1;
	}

	/**
	 * 在列表中间插入，需要时从后续项向前填充
	 * 
	 * @param curIndex 插入点索引
	 * @return 插入项的索引
	 */
	private int addBackUrgGoodsMiddle(BeanDispatchGoods urgGoods, int curIndex) {
		// Each piece is inserted at curIndex, so the pieces come before the item in reverse split
		// order. curIndex is then moved past them so the item follows.
		if (urgGoods.needSplit()) {
			List<BeanDispatchGoods> urgGoodsSplitList = urgGoods.split(0, _dbOrderGoodsDispatch);
			for (BeanDispatchGoods goods : urgGoodsSplitList) {
				add(curIndex, goods);
			}
			curIndex += urgGoodsSplitList.size();
		}
		add(curIndex, urgGoods);
		// An item that is not full pulls matching content forward from equal items after it.
		if (urgGoods.needFillData()) {
			movePre(urgGoods, curIndex + 1);
		}

		return curIndex;
	}

	/**
	 * 将被替换出的属性项向后移动：<br/>
	 * 从<var>start</var>起查找下一个相同项（跳过当前项）并填充，再次被替换出的项继续向后移动；<br/>
	 * 若不存在相同项，则生成新项按优先级插入
	 * 
	 * @param goodsMoving 正在移动的列表项
	 * @param start 查找起始索引
	 * @param indexBeforePosiCur 跳过当前项前的起始索引，小于0表示未跳过
	 */
	private void moveNext(BeanDispatchGoods goodsMoving, List<BeanDispatchGoodsAttr> attrListMoving, int start,
			int indexBeforePosiCur) {
		// indexOf on the sublist is relative, so start is added back to get a list index.
		int indexNext = _listGoods.subList(start, _listGoods.size()).indexOf(goodsMoving);
		if (indexNext > -1) {
			indexNext += start;
			// A match at the cursor is skipped. The original start is passed on so that re-sorting
			// and new inserts still search from before the cursor.
			if (indexNext != _posiCur) {
				BeanDispatchGoods goodsNext = _listGoods.get(indexNext);
				List<BeanDispatchGoodsAttr> attrListReplaced = new ArrayList<BeanDispatchGoodsAttr>();
				// The next equal item takes the moving attributes, and whatever it pushes out
				// moves on from just after it.
				boolean headChanged = goodsNext.addForMoveNext(attrListMoving, attrListReplaced, _dbOrderGoodsDispatch);
				if (headChanged) {
					indexNext = updateSequenceForMoveNext(goodsNext, indexNext, getStartForMoveNext(start, indexBeforePosiCur));
				}
				if (attrListReplaced.size() > 0) {
					moveNext(goodsMoving, attrListReplaced, indexNext + 1, -1);
				}
			} else {
				moveNext(goodsMoving, attrListMoving, indexNext + 1, start);
			}
		} else {
			// 将剩余的移动项生成新项，按优先级插入合适的位置
			int startForMoveNext = getStartForMoveNext(start, indexBeforePosiCur);
			// The loop ends only once attrListMoving is empty, so each new item built here must
			// take attributes out of it. Each new item is inserted by rank from the chosen start.
			while (attrListMoving.size() > 0) {
				BeanDispatchGoods goods = new BeanDispatchGoods(goodsMoving, attrListMoving, _dbOrderGoodsDispatch);
				int indexAdd = indexOfGoodsForAdd(goods, startForMoveNext);
				if (indexAdd >= _listGoods.size()) {
					_listGoods.add(goods);
				} else {
					add(indexAdd, goods);
				}
			}
		}
	}

	/**
	 * 获取进行moveNext的实际起始点
	 */
	private int getStartForMoveNext(int start, int indexBeforePosiCur) {
		return indexBeforePosiCur >= 0 ? indexBeforePosiCur : start;
	}

	/**
	 * 用后续相同项向前填充当前项（跳过当前待显示项）
	 * <p>
	 * 从后续项移除待填充信息并填充到当前项，若后续项仍有剩余，则更新其位置并以其为新项继续向前填充，<br/>
	 * 若后续项已空则移除，当前项仍需填充时继续查找。
	 */
	private void movePre(BeanDispatchGoods goodsCur, int start) {
		// Only the first equal item after start is used; an item at the cursor is skipped by
		// searching past it.
		int indexNext = _listGoods.subList(start, _listGoods.size()).indexOf(goodsCur);
		if (indexNext > -1) {
			indexNext += start;
			if (indexNext != _posiCur) {
				BeanDispatchGoods goodsNext = _listGoods.get(indexNext);
				List<BeanDispatchGoodsAttr> attrMobList = new ArrayList<BeanDispatchGoodsAttr>();
				// At most goodsCur.numRemaining() worth is taken from the later item. The two
				// returned row ids are recorded together through updateSplit.
				long ogdIdSplited = goodsNext.removeForMovePre(attrMobList, goodsCur.numRemaining());
				long ogdIdMerged = goodsCur.fillingForMovePre(attrMobList, _dbOrderGoodsDispatch);
				_dbOrderGoodsDispatch.updateSplit(ogdIdMerged, ogdIdSplited);

				// If the later item still holds something, its head may have changed, so it is
				// re-sorted and then fills itself from items further down, in a cascade.
				if (goodsNext.getAmount() > 0) {
					indexNext = updateSequenceForHeadDel(goodsNext, indexNext + 1);
					movePre(goodsNext, indexNext);
				} else {
					// Once emptied, the later item is removed, and the current item keeps
					// searching from the same index, which now holds the next element.
					remove(indexNext);
					if (goodsCur.needFillData()) {
						movePre(goodsCur, indexNext);
					}
				}
			} else {
				movePre(goodsCur, indexNext + 1);
			}
		}
	}

	/**
	 * 在更新了首项后向前调整其位置
	 * 
	 * @param goodsNext 移动项
	 * @param posiCur 移动项当前索引
	 * @param posiStart 查找插入起点
	 * @return 移动项调整后的索引
	 */
	private int updateSequenceForMoveNext(BeanDispatchGoods goodsNext, int posiCur, int posiStart) {
		// The item moves only forward, to the first position from posiStart that ranks after it.
		// Because pos < posiCur, removing first does not change the target index.
		for (int pos = posiStart; pos < posiCur; pos++) {
			if (goodsNext.compareTo(_listGoods.get(pos)) < 0) {
				remove(posiCur);
				add(pos, goodsNext);
				posiCur = pos;
				break;
			}
		}
		return posiCur;
	}

	/**
	 * The item is moved only when the previous item ranks after it. It is then removed and
	 * reinserted before the first item ranked after it, scanning from 0.
	 */
	private int updateSequenceForHeaderAdd(BeanDispatchGoods goods, int posiCur) {
		if (posiCur > 0) {
			if (_listGoods.get(posiCur - 1).compareTo(goods) > 0) {
				// 优先级高于前一项，需重新插入
				remove(posiCur);
				int pos = 0;
				for (BeanDispatchGoods goodsCur : _listGoods) {
					if (goods.compareTo(goodsCur) < 0) {
						// Returning right after the insert keeps the for-each iterator from
						// running over the changed list.
						add(pos, goods);
						return pos;
					}
					pos++;
				}
				return pos;
			}
		}
		return posiCur;
	}

	/**
	 * This works on the cursor item itself, so it uses the raw list calls and sets _posiCur
	 * directly instead of going through the shifting helpers.
	 */
	private void updateSequenceForHeaderAddOfGoodsCur() {
		if (_posiCur > 0) {
			if (_listGoods.get(_posiCur - 1).compareTo(_goodsCur) > 0) {
				// 优先级高于前一项，需重新插入
				_listGoods.remove(_posiCur);
				int pos = 0;
				for (BeanDispatchGoods goodsCur : _listGoods) {
					if (_goodsCur.compareTo(goodsCur) < 0) {
						_listGoods.add(pos, _goodsCur);
						_posiCur = pos;
						updateShowPosi();
						break;
					}
					pos++;
				}
			}
		}
	}

	/**
	 * 在主项删除填充时更新主项插入排序位
	 * <p>
	 * 调用本方法时，主项位于<var>start</var>之前一位
	 * 
	 * @param goods 待修改位的主项
	 * @param start 主项索引的下一位
	 * @return 修改后主项所在索引的下一位
	 */
	private int updateSequenceForHeadDel(BeanDispatchGoods goods, int start) {
		// The item sits at start-1. For example, in [A,X,B,C] with start 2 and X ranked after B
		// but not after C, the result is [A,B,X,C] and the method returns 3. If X also ranks after
		// C, it is appended and 4 is returned.
		int rs = start;
		if (start < _listGoods.size()) {
			if (goods.compareTo(_listGoods.get(start)) > 0) {
				// 移除之前
				remove(start - 1);
				// 移除之后
				start = startOfGoodsForHeadDel(goods, start);
				if (start <= _listGoods.size()) {
					add(start - 1, goods);
				} else {
					_listGoods.add(goods);
				}
				rs = start;
			}
		}
		return rs;
	}

	/**
	 * 查找主项索引，跳过当前待显示项
	 */
	private int indexOfGoodsMain(BeanDispatchGoods goodsNew) {
		// If the first match is the cursor item, the search goes on after it, and the sublist
		// index is turned back into a list index.
		int rsIndex = _listGoods.indexOf(goodsNew);
		if (rsIndex == _posiCur) {
			rsIndex = _listGoods.subList(rsIndex + 1, _listGoods.size()).indexOf(goodsNew);
			if (rsIndex > -1) {
				rsIndex = rsIndex + 1 + _posiCur;
			}
		}
		return rsIndex;
	}

	private int lastIndexOfGoodsMain(BeanDispatchGoods goodsNew) {
		// If the last match is the cursor item, the search goes on in the part before it.
		int rsIndex = _listGoods.lastIndexOf(goodsNew);
		if (rsIndex == _posiCur) {
			rsIndex = _listGoods.subList(0, rsIndex).lastIndexOf(goodsNew);
		}
		return rsIndex;
	}

	/**
	 * Returns the first index from start whose item contains the row, or the list size when none
	 * does.
	 */
	private int indexOfGoods(Long ogdId, int start) {
		Iterator<BeanDispatchGoods> iterator;
		if (start > 0) {
			iterator = _listGoods.subList(start, _listGoods.size()).iterator();
		} else {
			iterator = _listGoods.iterator();
		}
		int i = start > 0 ? start : 0;
		while (iterator.hasNext()) {
			BeanDispatchGoods goods = iterator.next();
			if (goods.contains(ogdId)) {
				// Counting starts at the sublist offset, so i already holds the list index.
				break;
			}
			i++;
		}
		return i < _listGoods.size() ? i : _listGoods.size();
	}

	/**
	 * Returns the first index from posiStart whose item ranks strictly after newGoods, or the size
	 * when none does. The >= test places an equal-ranked item after the existing ones.
	 */
	private int indexOfGoodsForAdd(BeanDispatchGoods newGoods, int posiStart) {
		Iterator<BeanDispatchGoods> iterator;
		if (posiStart < 1) {
			iterator = _listGoods.iterator();
		} else {
			iterator = _listGoods.subList(posiStart, _listGoods.size()).iterator();
		}
		int i = posiStart;
		while (iterator.hasNext() && newGoods.compareTo(iterator.next()) >= 0) {
			i++;
		}

		return i;
	}

	/**
	 * 查找主项删除填充后重新插入位置的下一位
	 */
	private int startOfGoodsForHeadDel(BeanDispatchGoods goods, int start) {
		// Returns one past the first position, from start, whose item does not rank before goods;
		// the caller subtracts 1 when inserting.
		Iterator<BeanDispatchGoods> iterator = _listGoods.subList(start, _listGoods.size()).iterator();
		int i = start + 1;
		while (iterator.hasNext() && goods.compareTo(iterator.next()) > 0) {
			i++;
		}

		return i;
	}

	/**
	 * 插入数据到指定索引的位置，当前待显项不变，自动更新待显索引
	 */
	private void add(int index, BeanDispatchGoods goods) {
		_listGoods.add(index, goods);
		// An insert at or before the cursor shifts it, so the cursor keeps pointing at the same
		// item. The -2 empty state never shifts.
		if (index <= _posiCur) {
			_posiCur++;
			updateShowPosi();
		}
	}

	/**
	 * 移除指定索引项，若当前索引前有项移除则更新待显索引
	 */
	private void remove(int index, Iterator<BeanDispatchGoods> iterator) {
		iterator.remove();
		// Only a removal strictly before the cursor moves it back by one.
		if (index < _posiCur) {
			_posiCur--;
			updateShowPosi();
		}
	}

	/**
	 * 移除指定索引项，若当前索引前有项移除则更新待显索引
	 */
	private void remove(int index) {
		_listGoods.remove(index);
		// Same rule as the iterator variant, for a removal by index.
		if (index < _posiCur) {
			_posiCur--;
			updateShowPosi();
		}
	}

	/**
	 * 更新视图显示选中的索引
	 */
	private void updateShowPosi() {
		// Both the adapter's highlighted row and the list view's scroll position follow _posiCur.
		this._adapterGoods.setPositionSelected(_posiCur);
		this._lvGoods.setSelection(_posiCur);
	}

	/**
	 * 创建数组并以指定值初始化
	 */
	private int[] initArrayInt(int length, int resetVal) {
		// Used to fill the index array with -1 so that insertChangeArray can recognise free slots.
		int[] rs = new int[length];
		for (int i = 0; i < rs.length; i++) {
			rs[i] = resetVal;
		}
		return rs;
	}
}
