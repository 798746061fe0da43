/*
 * Bridges native purchase results to JS. Each new AppModule stores its React context in a
 * companion field, and notifyPurchase emits a "notifyPurchase" device event through that context.
 */
package com.tordarel.react

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule

class AppModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  init {
    // Static so code holding no module reference can emit, and the most recently built module's
    // context wins.
    reactContext = context;
  }

  override fun getName() = "AppModule";

  companion object {
    private var reactContext: ReactApplicationContext? = null;

    // with no React context yet, there is nobody to tell
    fun notifyPurchase(result: String) {
      reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit("notifyPurchase", result);
    }
  }
}
