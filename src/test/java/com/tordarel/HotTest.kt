package com.tordarel

import com.sun.net.httpserver.HttpServer
import com.tordarel.s5proxy.Hot

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
class HotTest {
  @get:Rule val bundles = TemporaryFolder();
  private val app = RuntimeEnvironment.getApplication() as MainApplication;
  private val patch = app.getExternalFilesDir("patch")!!;

  // the server offers these versions; true when Hot called back
  private fun update(vararg versions: Int): Boolean {
    for (version in versions) {
      File(bundles.root, "$version").mkdirs();
      File(bundles.root, "$version/index.jsbundle").writeText("// $version");
    }
    val server = UpdateServer(bundles.root);
    System.setProperty("app.server", "${server.url},${server.url}");
    val done = CountDownLatch(1);
    Hot.update(app, Runnable { done.countDown() });
    val called = done.await(30, TimeUnit.SECONDS);
    server.stop();
    return called;
  }

  @Test
  fun theNewestBundleIsInstalledOnce() {
    assertTrue(update(2, 3));
    assertEquals("3", File(patch, "version").readText());
    assertEquals("// 3", File(patch, "3/index.jsbundle").readText());

    File(patch, "3/index.jsbundle").writeText("// kept");
    assertTrue(update(3));
    assertEquals("// kept", File(patch, "3/index.jsbundle").readText());
  }

  @Test
  fun anErrAnswerInstallsNothing() {
    assertTrue(update());
    assertFalse(File(patch, "version").exists());
  }

  @Test
  fun aZipEntryOutsideItsFolderIsSkipped() {
    val zip = ByteArrayOutputStream();
    ZipOutputStream(zip).use {
      for (name in listOf("../outside.js", "index.jsbundle")) {
        it.putNextEntry(ZipEntry(name));
        it.write(name.toByteArray());
      }
    };
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/") { it.sendResponseHeaders(200, zip.size().toLong()); it.responseBody.use { out -> zip.writeTo(out) }; };
    server.start();
    assertEquals(0, Hot.downloadNet(app, "http://127.0.0.1:${server.address.port}/5.zip", 5));
    server.stop(0);
    assertTrue(File(patch, "5/index.jsbundle").exists());
    assertFalse(File(patch, "outside.js").exists());
  }
}
