/* Stand-in for the platform SDK's version-check listener (not the real SDK). */
package com.ssjjsy.net;

public interface SsjjsyVersionUpdateListener {
    void onCheckVersionFailure();

    void onSsjjsyException(SsjjsyException e);

    void onCancelNormalUpdate();

    void onCancelForceUpdate();

    void onForceUpdateLoading();

    void onNormalUpdateLoading();

    void onNotNewVersion();

    void onNotSDCard();

    void onNetWorkError();
}
