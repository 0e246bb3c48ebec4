/*
 * Stand-in for the Xperia enterprise device API (com.sonymobile.enterprise.support.EnterpriseSupport):
 * the features this device offers. Device control, which DeviceControl provides here, is supported
 * unless a test models a device without it.
 */
package com.sonymobile.enterprise.support;

public class EnterpriseSupport {

    public enum Feature {
        DEVICE_CONTROL
    }

    /** False models a device without device control. */
    public static boolean sDeviceControl = true;

    public static boolean isFeatureSupported(Feature feature) {
        return feature == Feature.DEVICE_CONTROL && sDeviceControl;
    }
}
