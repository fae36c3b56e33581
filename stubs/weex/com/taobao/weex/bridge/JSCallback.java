// Stand-in for the uni-app (Weex) runtime's callback to a page, which no registry serves;
// the host hands an implementation to the module.
package com.taobao.weex.bridge;

public interface JSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
