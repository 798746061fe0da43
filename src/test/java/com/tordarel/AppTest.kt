/*
 * Robolectric tests of the app's wiring. They check which bundle the host's React instance manager
 * loads before and after a version is installed. They also check that a payment deep link reaches
 * JS as a notifyPurchase event while other link types emit nothing.
 */
package com.tordarel

import android.content.Intent
import android.net.Uri

import com.facebook.react.NativeModuleRegistryBuilder
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.shell.MainReactPackage
import com.facebook.soloader.SoLoader
import com.tordarel.s5proxy.Hot
import com.tordarel.s5proxy.MessageActivity

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.RETURNS_DEEP_STUBS
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication;
  private val host = app.reactNativeHost as MainApplication.MyReactNativeHost;

  /**
   * Reads the private mBundleLoader by reflection, because loadScript returns the source it would
   * load: the asset URL for the packaged bundle or the file path for a downloaded one.
   */
  private fun bundleOf(manager: ReactInstanceManager?): String {
    val field = ReactInstanceManager::class.java.getDeclaredField("mBundleLoader");
    field.isAccessible = true;
    return (field.get(manager) as JSBundleLoader).loadScript(mock(JSBundleLoaderDelegate::class.java));
  }

  @Test
  fun theNewestInstalledBundleRuns() {
    // Keeps SoLoader from loading native libraries on the JVM while managers are built.
    SoLoader.setInTestMode();
    val default = host.reactInstanceManager;
    // With no version written, Hot holds no hot manager and the default one still loads the
    // packaged asset.
    assertNull(Hot.hotReactInstanceManager);
    assertEquals("assets://index.android.bundle", bundleOf(default));

    // Version 7 is recorded and its entry file is created before the next request, so the host now
    // builds a different manager and then keeps returning that same one.
    Hot.writeVersion(app, 7);
    val bundle = File(Hot.getJsEntryFile(app, 7));
    bundle.parentFile.mkdirs();
    bundle.writeText("// 7");
    val hot = host.reactInstanceManager;
    assertNotSame(default, hot);
    assertSame(Hot.hotReactInstanceManager, hot);
    assertSame(hot, host.reactInstanceManager);
    assertEquals(bundle.path, bundleOf(hot));
  }

  @Test
  fun aPaymentLinkReachesJs() {
    val emitter = mock(RCTDeviceEventEmitter::class.java);
    // Deep stubs make other calls on the catalyst return mocks instead of null, and only the
    // emitter lookup is pinned.
    val catalyst = mock(CatalystInstance::class.java, RETURNS_DEEP_STUBS);
    `when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(emitter);
    val context = ReactApplicationContext(app);
    context.initializeWithInstance(catalyst);
    val modules = NativeModuleRegistryBuilder(context, null);
    // the app's own package; React's MainReactPackage would need Fresco here
    host.packages.filter { it !is MainReactPackage }.forEach(modules::processPackage);

    val link = Intent(Intent.ACTION_VIEW, Uri.parse("tordarel://pay?type=pay&result=paid"));
    assertEquals(MessageActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name);
    // For type=pay the activity finishes during create, having emitted the link's result "paid".
    assertTrue(Robolectric.buildActivity(MessageActivity::class.java, link).create().get().isFinishing);
    verify(emitter).emit("notifyPurchase", "paid");

    // The same result under type=share must not emit anything.
    link.data = Uri.parse("tordarel://pay?type=share&result=paid");
    Robolectric.buildActivity(MessageActivity::class.java, link).create();
    verifyNoMoreInteractions(emitter);
  }
}
