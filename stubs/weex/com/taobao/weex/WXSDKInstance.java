// Stand-in for the uni-app (Weex) runtime's page instance, which no registry serves:
// only the member that the plug-in calls.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {

    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
