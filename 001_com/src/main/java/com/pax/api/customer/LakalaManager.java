/*
 * Reports native signature verification support and its spec versions by reading three system
 * properties, without changing them.
 */
package com.pax.api.customer;

import android.os.SystemProperties;
import android.text.TextUtils;

/**
 * sdk version judgement
 * 此类用于native验签
 */

public class LakalaManager {

    /**
     * 判断系统是否支持native验签
     *
     * @return true 支持， false 不支持
     */
    public static boolean isSupportNativeVerification() {
        String property = SystemProperties.get("pax.sdk.hasLKLNativeVerify");
        // Only the exact text "true" counts; any other value, including "TRUE" or an unset
        // property, means unsupported.
        if (property != null && property.equals("true")) {
            return true;
        }

        return false;
    }

    /**
     * 获取支持native验签的SPEC版本
     *
     * @return spec版本，null为旧版
     */
    public static String getNativeVerificationSPECVersion() {
        String version = SystemProperties.get("pax.sdk.LKLVerifySPECVer");
        // A version is returned only when it is set and support is reported, so a set version
        // without support gives null.
        if (TextUtils.isEmpty(version) || !isSupportNativeVerification()) {
            return null;
        }

        return version;
    }

    /**
     * 获取系统SPEC版本
     *
     * @return spec版本，旧版返回1.0
     */
    public static String getLKLSystemSPECVersion() {
        String version = SystemProperties.get("pax.sdk.LKLSystemSPECVer");
        if (TextUtils.isEmpty(version)) {
            return "1.0";
        }
        return version;
    }
}
