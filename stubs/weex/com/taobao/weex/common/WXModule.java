// Stand-in for the uni-app (Weex) runtime's module base class, which no registry serves:
// the host sets mWXSDKInstance and forwards the Activity's permission results.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {

    public WXSDKInstance mWXSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
