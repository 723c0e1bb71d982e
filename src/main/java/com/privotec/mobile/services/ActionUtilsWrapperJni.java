/*
 * Exposes native calls into code outside Java; calling any of them before its native library is
 * loaded throws UnsatisfiedLinkError.
 */
package com.privotec.mobile.services;

public class ActionUtilsWrapperJni
{
    public native void setVar(String varName, float varValue);
    public native int getSceneIndex();
    public native void showExitDialog();
    public native void hideExitDialog();
    public native void startBookshelf();
    public native void inAppPurchaseComplete();
    public native void inAppPurchaseRefund();
    public native void notifyCameraTookPicture();
}
