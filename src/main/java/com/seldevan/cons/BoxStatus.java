/*
 * Declares four consecutive int box-status codes, NORMAL 0 through DEL 3.
 */
package com.seldevan.cons;

/**
 * @ClassName BoxStatus
 */
public interface BoxStatus {
    int NORMAL = 0;
    int FULL = 1;
    int ON_WAY = 2;
    
    int DEL = 3;
}
