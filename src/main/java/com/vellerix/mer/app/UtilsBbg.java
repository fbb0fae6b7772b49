/*
 * Production configuration that supplies server endpoints and identifiers to BbgConfig callers.
 * Each endpoint reads a JVM system property and falls back to a built-in address, so hosts can be
 * redirected without changing code.
 */
package com.vellerix.mer.app;

import com.vellerix.mer.R;

public final class UtilsBbg extends BbgConfig {
    @Override
    public long ruleEffectiveDate() {
        return 1772875305452l;
    }

    @Override
    public boolean isProd() {
        return true;
    }

    @Override
    public boolean isNormal() {
        return true;
    }

    @Override
    public boolean showPaymethod() {
        return true;
    }

    @Override
    public String getIp() {
        // getIp and getDomainName read the same "bbg.ip" property, so they always return the same
        // value.
        return System.getProperty("bbg.ip", "https://www.mall.example");
    }

    @Override
    public String getDomainName() {
        return System.getProperty("bbg.ip", "https://www.mall.example");
    }

    @Override
    public String getUrlOss() {
        return System.getProperty("bbg.oss", "http://ossd.mall.example/");
    }

    @Override
    public String getApkServer() {
        // "f/" is appended to whatever the "bbg.apk" property or its default supplies.
        return new StringBuilder(System.getProperty("bbg.apk", "http://f.mall-cn.example/"))
                .append("f/").toString();
    }

    @Override
    public String getApkPre() {
        return "official";
    }

    /**
     * The push alias is the decimal form of the id, so 42 gives "42".
     */
    @Override
    public String getJpushAlias(long sid) {
        return Long.toString(sid);
    }

    @Override
    public int getServerName() {
        return R.string.v_bbg;
    }

    @Override
    public short getHostId() {
        return 0;
    }

    @Override
    public char getPreServer() {
        return 'a';
    }

}
