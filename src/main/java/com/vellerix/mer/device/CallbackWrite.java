/*
 * A CallbackConn that also supplies the text to print.
 */
package com.vellerix.mer.device;

public interface CallbackWrite extends CallbackConn {
    CharSequence getDataPrint();
}
