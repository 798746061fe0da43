/*
 * Starts React Native only after the bundle update check has called back. onCreate runs
 * Hot.update, and its callback starts the React context on the main thread. MyReactNativeHost
 * sends every request for the instance manager through Hot. It prefers the downloaded JS entry
 * file when that file exists on disk and otherwise falls back to the packaged asset. It also
 * registers AppModule so native code can emit events to JS.
 */
package com.tordarel

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.facebook.react.ReactApplication
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.uimanager.ViewManager
import com.tordarel.react.AppModule
import com.tordarel.s5proxy.Hot

import java.io.File

class MainApplication : Application(), ReactApplication {
  /**
   * One host per application, so onCreate, Hot and getReactNativeHost all share the same object
   * and the same cached manager.
   */
  private val host = MyReactNativeHost(this);

  override fun getReactNativeHost(): ReactNativeHost = host;

  override fun onCreate() {
    super.onCreate();
    Hot.update(this, Runnable {
      // Hot may call back on another thread, and React expects createReactContextInBackground to
      // be called from the UI thread, so the start is posted to the main looper.
      Handler(Looper.getMainLooper()).post {
        // jsBundleFile is null when no downloaded entry file exists, so the log then names the
        // packaged asset instead.
        Log.i("tordarel", "start react on ${host.jsBundleFile ?: host.bundleAssetName}");
        host.reactInstanceManager?.createReactContextInBackground();
      };
    });
  }

  class MyReactNativeHost(private val app: MainApplication) : ReactNativeHost(app) {
    /**
     * Hands Hot the default manager so it can return that one while no newer bundle is installed.
     */
    override fun getReactInstanceManager(): ReactInstanceManager? =
      Hot.getReactInstanceManager(app, this, super.getReactInstanceManager());

    public override fun getJSBundleFile(): String? =
      Hot.getJsEntryFile(app).takeIf { File(it).exists() } ?: super.getJSBundleFile();

    /**
     * AppModule is added through an inline package that has native modules only and no view
     * managers.
     */
    public override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), object : ReactPackage {
      override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = listOf(AppModule(context));

      override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> = emptyList();
    });

    override fun getUseDeveloperSupport() = false;

    // read by Hot.createReactInstanceManager
    public override fun getJSMainModuleName() = super.getJSMainModuleName();
    public override fun getDevSupportManagerFactory() = super.getDevSupportManagerFactory();
    public override fun getShouldRequireActivity() = super.getShouldRequireActivity();
    public override fun getSurfaceDelegateFactory() = super.getSurfaceDelegateFactory();
    public override fun getLazyViewManagersEnabled() = super.getLazyViewManagersEnabled();
    public override fun getRedBoxHandler() = super.getRedBoxHandler();
    public override fun getJavaScriptExecutorFactory() = super.getJavaScriptExecutorFactory();
    public override fun getJSIModulePackage() = super.getJSIModulePackage();
    public override fun getReactPackageTurboModuleManagerDelegateBuilder() = super.getReactPackageTurboModuleManagerDelegateBuilder();
    public override fun getBundleAssetName() = super.getBundleAssetName();
  }
}
