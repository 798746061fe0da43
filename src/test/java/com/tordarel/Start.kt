package com.tordarel

import android.os.Looper

import com.facebook.soloader.SoLoader

import java.io.File

import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import stubs.UpdateServer

// The app's start in its host (README): Robolectric makes MainApplication from the manifest and runs its
// onCreate, which asks the stand-in update server, serving the folder -Dbundles, for the newest bundle.
@RunWith(RobolectricTestRunner::class)
class Start {
  companion object {
    @JvmStatic @BeforeClass
    fun serve() {
      val server = UpdateServer(File(System.getProperty("bundles")));
      System.setProperty("app.server", "${server.url},${server.url}");
      ShadowLog.stream = System.out;
      SoLoader.setInTestMode();
    }
  }

  @Test
  fun start() {
    val host = RuntimeEnvironment.getApplication().let { (it as MainApplication).reactNativeHost };
    for (i in 1..600) {
      shadowOf(Looper.getMainLooper()).idle();
      if (host.reactInstanceManager.hasStartedCreatingInitialContext()) break;
      Thread.sleep(100);
    }
    Thread.sleep(1000);
  }
}
