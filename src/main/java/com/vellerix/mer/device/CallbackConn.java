/*
 * Outcome callback: suc after a successful attempt, fail otherwise.
 */
package com.vellerix.mer.device;

public interface CallbackConn {
    void suc();

    void fail();
}
