/*
 * Inserts an item at its place in an id-sorted sequence, found by binary search. It handles three
 * storage forms: a partly filled array with spare room, a new array one element longer, and a
 * List. Each recursive call keeps the id at end strictly past the new id, so the end check can
 * only succeed in the top-level call. The range narrows until begin and end are adjacent.
 */
package com.vellerix.mer.utils;

import java.util.Arrays;
import java.util.List;

// 按 id 二分查找位置有序插入
public final class RsOrderLong {

    public static interface IdRs {
        long id();
    }

    /**
     * posiMax is the count of filled slots, indices 0 to posiMax-1. rs must have room at index
     * posiMax, which the shift writes into.
     */
    public static <T extends IdRs> void addByDesc(T[] rs, T rsAdd,int posiMax) {
        if (posiMax == 0) {
            rs[0] = rsAdd;
        } else {
            addByDesc(rs, rsAdd, posiMax,0,posiMax-1);
        }
    }

    private static <T extends IdRs> void addByDesc(T[] rs, T rsNew, int posiMax,int begin,int end) {
        long idNew = rsNew.id();
        if (rs[begin].id() <= idNew) {
            addToRs(rs, rsNew, posiMax,begin);
        } else if (rs[end].id() >= idNew) {
            addToRs(rs, rsNew, posiMax, end + 1);
        } else {
            // Example with descending ids 9,7,4,2 and a new 5: mid 1 holds 7, so the search moves
            // to 1..3; mid 2 holds 4, so it moves to 1..2; the bounds are now adjacent, so 5 goes
            // to index 2, giving 9,7,5,4,2.
            int mid = (begin + end) / 2;
            if (mid <= begin) {
                addToRs(rs, rsNew, posiMax, mid + 1);
            } else {
                if (rs[mid].id() < idNew) {
                    addByDesc(rs, rsNew, posiMax, begin, mid);
                } else {
                    addByDesc(rs, rsNew, posiMax,mid, end);
                }
            }
        }
    }

    public static <T extends IdRs> void addByAsc(T[] rs, T rsAdd,int posiMax) {
        if (posiMax == 0) {
            rs[0] = rsAdd;
        } else {
            addByAsc(rs, rsAdd, posiMax, 0,posiMax-1);
        }
    }

    private static <T extends IdRs> void addByAsc(T[] rs, T rsNew, int posiMax,int begin,int end) {
        long idNew = rsNew.id();
        // An equal id at begin gets the new item placed before it; an equal id at the last index
        // gets it placed after.
        if (rs[begin].id() >= idNew) {
            addToRs(rs, rsNew, posiMax, begin);
        } else if (rs[end].id() <= idNew) {
            addToRs(rs, rsNew, posiMax,end+1);
        } else {
            int mid = (begin + end) / 2;
            if (mid <= begin) {
                addToRs(rs, rsNew, posiMax, mid + 1);
            } else {
                if (rs[mid].id() > idNew) {
                    addByAsc(rs, rsNew, posiMax, begin, mid);
                } else {
                    addByAsc(rs, rsNew, posiMax,mid, end);
                }
            }
        }
    }

    /**
     * Shifts slots addP through posiMax-1 up by one, working from the top down so no element is
     * overwritten before it moves.
     */
    private static <T extends IdRs> void addToRs(T[] rs, T rsAdd, int posiMax, int addP) {
        for (int i = posiMax; i > addP; i--) {
            rs[i] = rs[i - 1];
        }
        rs[addP] = rsAdd;
    }

    // 返回长度加一的新数组
    public static <T extends IdRs> T[] addByDesc(T[] rs, T rsNew) {
        if (rs.length == 0) {
            rs = Arrays.copyOf(rs, 1);
            rs[0] = rsNew;
        } else {
            rs = addByDesc(rs, rsNew,0,rs.length-1);
        }
        return rs;
    }

    /**
     * Each insertion copies the array with Arrays.copyOf, which keeps the runtime component type.
     * The caller's array is left unchanged and the longer copy is returned.
     */
    private static <T extends IdRs> T[] addByDesc(T[] rs, T rsNew,int begin,int end) {
        long idNew = rsNew.id();
        if (rs[begin].id() <= idNew) {
            rs = addToRs(rs, rsNew,begin);
        } else if (rs[end].id() >= idNew) {
            rs = addToRs(rs, rsNew, end + 1);
        } else {
            int mid = (begin + end) / 2;
            if (mid <= begin) {
                rs = addToRs(rs, rsNew, mid + 1);
            } else {
                if (rs[mid].id() < idNew) {
                    rs = addByDesc(rs, rsNew, begin, mid);
                } else {
                    rs = addByDesc(rs, rsNew,mid, end);
                }
            }
        }
        return rs;
    }

    private static <T extends IdRs> T[] addToRs(T[] rs, T rsAdd, int addP) {
        int oldLen = rs.length;
        rs = Arrays.copyOf(rs, oldLen+1);
        for (int i = oldLen; i > addP; i--) {
            rs[i] = rs[i - 1];
        }
        rs[addP] = rsAdd;
        return rs;
    }

    public static <T extends IdRs> void addByDesc(List<T> rs, T rsNew) {
        if (rs.isEmpty()) {
            rs.add(rsNew);
        } else {
            addByDesc(rs,rsNew,0,rs.size()-1);
        }
    }

    private static <T extends IdRs> void addByDesc(List<T> rs, T rsNew,int begin,int end) {
        long idNew = rsNew.id();
        if (rs.get(begin).id() <= idNew) {
            rs.add(begin,rsNew);
        } else if (rs.get(end).id() >= idNew) {
            // Appending is the same as inserting after end, because this branch can only fire in
            // the top-level call, where end is the last index.
            rs.add(rsNew);
        } else {
            int mid = (begin + end) / 2;
            if (mid <= begin) {
                rs.add(mid + 1,rsNew);
            } else {
                if (rs.get(mid).id() < idNew) {
                    addByDesc(rs, rsNew, begin,mid);
                } else {
                    addByDesc(rs, rsNew,mid, end);
                }
            }
        }
    }
}
