/*
 * Tests Hot.update and Hot.downloadNet against local HTTP servers. The update helper writes one
 * bundle folder per version, points app.server at a comma-separated server list, and waits for
 * Hot's callback. The tests then check what was installed under the external "patch" folder.
 */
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

  // the server S offers these versions; true when Hot called back
  private fun update(vararg versions: Int, servers: String = "S,S"): Boolean {
    for (version in versions) {
      File(bundles.root, "$version").mkdirs();
      // Each bundle's content "// N" shows which version ended up installed.
      File(bundles.root, "$version/index.jsbundle").writeText("// $version");
    }
    val server = UpdateServer(bundles.root);
    // Every S becomes the test server's URL, so the default "S,S" lists the same server twice.
    System.setProperty("app.server", servers.replace("S", server.url));
    val done = CountDownLatch(1);
    Hot.update(app, Runnable { done.countDown() });
    // Fails after 30 seconds instead of hanging when Hot never calls back.
    val called = done.await(30, TimeUnit.SECONDS);
    server.stop();
    return called;
  }

  @Test
  fun theNewestBundleIsInstalledOnce() {
    // This server serves an empty folder and so answers err 1. Listing it twice before S expects
    // Hot to move on to S and install version 3, the newest.
    val err = UpdateServer(bundles.newFolder()).url;
    assertTrue(update(2, 3, servers = "$err,$err,S"));
    assertEquals("3", File(patch, "version").readText());
    assertEquals("// 3", File(patch, "3/index.jsbundle").readText());

    // After overwriting the installed file, updating to the same version 3 must leave it
    // untouched, so an installed version is not fetched again.
    File(patch, "3/index.jsbundle").writeText("// kept");
    assertTrue(update(3));
    assertEquals("// kept", File(patch, "3/index.jsbundle").readText());
  }

  @Test
  fun anErrAnswerInstallsNothing() {
    // With no bundles, the server answers err, yet the callback still happens.
    assertTrue(update());
    assertTrue(update(servers = "http://127.0.0.1:9,S"));
    // No version file is written when nothing was installed.
    assertFalse(File(patch, "version").exists());
  }

  @Test
  fun aZipEntryOutsideItsFolderIsSkipped() {
    // The zip holds one entry that climbs out of its folder and one normal entry.
    val zip = ByteArrayOutputStream();
    ZipOutputStream(zip).use {
      for (name in listOf("../outside.js", "index.jsbundle")) {
        it.putNextEntry(ZipEntry(name));
        it.write(name.toByteArray());
      }
    };
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Every path gets the same zip, so the version in the URL is what decides the target folder.
    server.createContext("/") { it.sendResponseHeaders(200, zip.size().toLong()); it.responseBody.use { out -> zip.writeTo(out) }; };
    server.start();
    val url = "http://127.0.0.1:${server.address.port}";
    // A return of 0 means the zip was unpacked into patch/5 with the escaping entry skipped.
    assertEquals(0, Hot.downloadNet(app, "$url/5.zip", 5));
    File(patch, "6/index.jsbundle").mkdirs(); // an entry that can't be written
    // A directory sitting at the entry's path makes the write fail, and downloadNet returns 1.
    assertEquals(1, Hot.downloadNet(app, "$url/6.zip", 6));
    server.stop(0);
    assertTrue(File(patch, "5/index.jsbundle").exists());
    assertFalse(File(patch, "outside.js").exists());
  }
}
