/*
 * Stand-in for the WeChat SDK's factory (a billing service that is not rebuilt here). Its API
 * answers that no payment app is installed unless a test's own call sets appInstalled, keeps the
 * requests it is sent and never reports a payment.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

public final class WXAPIFactory {
    /** Whether the payment app counts as installed; only a test sets it. */
    public static boolean appInstalled = false;
    /** The id of the last registerApp call. */
    public static String registeredAppId;
    /** Every request handed to sendReq, in order. */
    public static final List<PayReq> sentRequests = new ArrayList<PayReq>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                // This answer comes from a flag, whereas the real SDK checks whether WeChat is
                // installed.
                return appInstalled;
            }

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return true;
            }

            @Override
            public boolean sendReq(PayReq req) {
                sentRequests.add(req);
                return true;
            }
        };
    }
}
