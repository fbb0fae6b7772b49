/*
 * Carries the bytes for one write request and receives its outcome through the CallbackConn
 * methods, which do nothing here, so callers override them.
 */
package com.vellerix.mer.device;

import java.io.UnsupportedEncodingException;

public class BbgWriter implements CallbackConn {
    private byte[] data;

    public BbgWriter() {
    }

    public BbgWriter(CharSequence data) {
        try {
            // Text is encoded as GB18030; if that charset is unsupported, the data becomes an
            // empty array.
            this.data = data.toString().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.data = new byte[0];
        }
    }

    public BbgWriter(byte[] data) {
        this.data = data;
    }

    public void setData(CharSequence data) {
        try {
            this.data = data.toString().getBytes("GB18030");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            this.data = new byte[0];
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    byte[] getData() {
        return data;
    }

    @Override
    public void suc() {
    }

    @Override
    public void fail() {
    }
}
