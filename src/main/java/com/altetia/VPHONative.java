/*
 * The callback contract that Boot implements and registers with NativeLib for native
 * notifications.
 */
package com.altetia;

import android.content.Context;

public interface VPHONative {
    public void onCallBack();
    
    public void NotifyRoutine(int uOwnRef, int pMsgClass, int pCall, int lParam);
    
    Context getContext();
}
