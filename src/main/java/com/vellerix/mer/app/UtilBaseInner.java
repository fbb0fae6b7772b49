/*
 * Production configuration that serves OSS and APK downloads from one base address.
 */
package com.vellerix.mer.app;

public abstract class UtilBaseInner extends BbgConfig {
    /**
     * Built once at construction by appending "/f/" to getIp().
     */
    private final String urlOss = new StringBuilder(getIp()).append("/f/").toString();

    @Override
    public boolean isProd() {
        return true;
    }

    @Override
    public boolean isNormal() {
        return false;
    }

    @Override
    public String getUrlOss() {
        return urlOss;
    }

    @Override
    public String getApkServer() {
        return urlOss;
    }

}
