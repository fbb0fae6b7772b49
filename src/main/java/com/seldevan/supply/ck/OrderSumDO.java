/*
 * Holds the purchase order total of one category: a name, a count, an id and a JSON array, each
 * read through a package-private getter.
 */
package com.seldevan.supply.ck;

import org.json.JSONArray;

/**
 * 按照分类合计的采购单
 * 
 */
final class OrderSumDO {
  private String name;
  private int num;
  private long aid;
  private JSONArray jaOgs;

  OrderSumDO(String name) {
  }

  OrderSumDO(long aid, String name) {
  }

  final long getAid() {
    return aid;
  }

  final String getName() {
    return name;
  }

  final int getNum() {
    return num;
  }

  final JSONArray getJaOgs() {
    return jaOgs;
  }

}
