/*
 * Manages over-the-air JavaScript bundle updates for a React Native app. Bundles are kept under
 * the app's external "patch" directory, each in a folder named by its version code, and a
 * "version" file there records which one is active. getReactInstanceManager uses a separately
 * built instance manager when the active version's index.jsbundle exists, and the default one
 * otherwise. update asks the servers in parallel through checkVersion, then fetches and extracts a
 * newer bundle through downloadNet and unzip. It writes the version file only when extraction
 * returns 0, and it runs the caller's callback whatever the outcome.
 */
package com.tordarel.s5proxy

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.facebook.infer.annotation.Assertions
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.common.LifecycleState
import com.tordarel.MainApplication

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

object Hot {
  /**
   * Two worker threads run the per-server checks from checkVersion, and any further servers queue
   * until a thread frees up.
   */
  private val es = Executors.newFixedThreadPool(2);
  private val urls = arrayOf("https://api.example/server-api", "http://203.0.113.10:5000/server-api");
  /**
   * Cached after the first build, so every later call returns this same manager instead of
   * building another.
   */
  var hotReactInstanceManager: ReactInstanceManager? = null;

  /**
   * The choice is made on each call by checking the disk. If the version file holds 7, the check
   * is on patch/7/index.jsbundle; with no version file, the version is 0 and the check is on
   * patch/0/index.jsbundle.
   */
  fun getReactInstanceManager(
    application: MainApplication,
    reactNativeHost: MainApplication.MyReactNativeHost,
    defaultInstanceManager: ReactInstanceManager
  ): ReactInstanceManager? {
    val bundleFile = File(getJsEntryFile(application));
    return if (bundleFile.exists()) {
      if (hotReactInstanceManager == null) {
        hotReactInstanceManager = createReactInstanceManager(application, reactNativeHost);
      }
      hotReactInstanceManager;
    } else {
      defaultInstanceManager;
    }
  }

  /**
   * Copies each setting from the host into a fresh builder and adds every package the host lists.
   * The bundle comes from the host's jsBundleFile, or else from its asset name, which
   * assertNotNull requires to be non-null.
   */
  fun createReactInstanceManager(application: MainApplication, reactNativeHost: MainApplication.MyReactNativeHost): ReactInstanceManager? {
    val builder = ReactInstanceManager.builder()
      .setApplication(application) // Set application to MainApplication
      .setJSMainModulePath(reactNativeHost.jsMainModuleName)
      .setUseDeveloperSupport(reactNativeHost.useDeveloperSupport)
      .setDevSupportManagerFactory(reactNativeHost.devSupportManagerFactory)
      .setRequireActivity(reactNativeHost.shouldRequireActivity)
      .setSurfaceDelegateFactory(reactNativeHost.surfaceDelegateFactory)
      .setLazyViewManagersEnabled(reactNativeHost.lazyViewManagersEnabled)
      .setRedBoxHandler(reactNativeHost.redBoxHandler)
      .setJavaScriptExecutorFactory(reactNativeHost.javaScriptExecutorFactory)
      .setJSIModulesPackage(reactNativeHost.jsiModulePackage)
      .setInitialLifecycleState(LifecycleState.BEFORE_CREATE)
      .setReactPackageTurboModuleManagerDelegateBuilder(
        reactNativeHost.reactPackageTurboModuleManagerDelegateBuilder);

    for (reactPackage in reactNativeHost.getPackages()) {
      builder.addPackage(reactPackage);
    }

    val jsBundleFile = reactNativeHost.jsBundleFile;
    if (jsBundleFile != null) {
      builder.setJSBundleFile(jsBundleFile);
    } else {
      builder.setBundleAssetName(Assertions.assertNotNull(reactNativeHost.bundleAssetName));
    }
    val reactInstanceManager = builder.build();
    ReactMarker.logMarker(ReactMarkerConstants.BUILD_REACT_INSTANCE_MANAGER_END);
    return reactInstanceManager;
  }

  /**
   * Reads the whole version file as text and parses it as a Long, so text that is not a number
   * throws. It returns null when no file exists, and the !! throws if getExternalFilesDir returns
   * null.
   */
  private fun getLocalVersion(context: Context): Long? {
    val externalFilesDir = context.getExternalFilesDir("patch");
    val path = "${externalFilesDir!!.absolutePath}/version";
    val file = File(path);
    if (file.exists()) {
      val res = file.readBytes().toString(Charsets.UTF_8);
      return res.toLong();
    } else {
      return null;
    }
  }

  /**
   * Falls back to 0 when no version was ever written, so any positive server version counts as
   * newer.
   */
  fun getAppVersionCode(context: Context): Long {
    val localVersionCode = getLocalVersion(context);
    return if (localVersionCode === null) {
      0;
    } else {
      localVersionCode;
    }
  }

  /**
   * A null versionCode means the currently recorded version. For example, versionCode 12 gives
   * "<external>/patch/12".
   */
  fun getJsBundleLocalPath(context: Context, versionCode: Int? = null): String {
    val versionCodeNumber = versionCode ?: getAppVersionCode(context);
    val externalFilesDir = context.getExternalFilesDir("patch");
    return "${externalFilesDir!!.absolutePath}/${versionCodeNumber}";
  }

  fun getJsEntryFile(context: Context, versionCode: Int? = null): String {
    return "${getJsBundleLocalPath(context, versionCode)}/index.jsbundle";
  }

  /**
   * Overwrites the file with the decimal text that getLocalVersion parses, so later path lookups
   * resolve to the new version's folder.
   */
  fun writeVersion(context: Context, newVersionCode: Int) {
    val externalFilesDir = context.getExternalFilesDir("patch");
    val versionFile = File("${externalFilesDir!!.absolutePath}/version");
    val fos = FileOutputStream(versionFile);
    fos.write(newVersionCode.toString().toByteArray());
    fos.close();
  }

  /**
   * checkVersion reports either one version or, once every server has failed, null, so the
   * callback runs once per check that reaches its servers.
   */
  fun update(context: Context, callback: Runnable) {
    checkVersion(context, object : OnGetVersion {
      override fun onGetVersion(bundleVersion: BundleVersion?) {
        if (bundleVersion !== null) {
          val newVersionCode = bundleVersion.versionCode;
          val oldVersionCode = getAppVersionCode(context);

          val newBundlePath = getJsBundleLocalPath(context, newVersionCode);
          val newBundleFile = File(newBundlePath)

          // A bundle is fetched when it is newer or when its folder is missing. With old 5 and
          // server 5 but no patch/5 folder, it downloads; with old 5 and server 3 whose folder
          // exists, it skips.
          if (oldVersionCode < newVersionCode || !newBundleFile.exists()) {
            Log.i("tordarel", "new version: $newVersionCode, need update");
            // Any exception is mapped to 1, so the callback below still runs.
            val res = try { downloadNet(context, bundleVersion.fileUrl, newVersionCode) } catch (ex: Exception) { ex.printStackTrace(); 1 }
            // The version file advances only after a full extraction, so a failed download leaves
            // the previous version active.
            if (res == 0) {
              writeVersion(context, newVersionCode);
            }
            callback.run();
          } else {
            // 已有的版本不需要更新
            callback.run();
          }
        } else {
          callback.run();
        }
      }
    })
  }

  val client = OkHttpClient.Builder().build();

  /**
   * Returns 0 on success and 1 otherwise. It follows a 302 by calling itself with the Location
   * header, treats any other code or a missing body as failure, and reads the whole zip into
   * memory. The zip is saved as bundle.zip inside the version folder and extracted into that same
   * folder.
   */
  fun downloadNet(context: Context, fileUrl: String, newCode: Int): Int {
    val bundleLocalPath = getJsBundleLocalPath(context, newCode);
    val file = File(bundleLocalPath);
    Log.i("tordarel", file.absolutePath);
    if (!file.exists()) {
      file.mkdirs();
    }

    Log.i("tordarel", "download ${fileUrl}");
    val request = Request.Builder().url(fileUrl).build();
    val response = client.newCall(request).execute();
    if (response.code == 302) {
      val nextUrl = response.header("location");
      if (nextUrl !== null) {
        response.close();
        return downloadNet(context, nextUrl, newCode);
      }
    } else if (response.code == 200) {
      val buf = response.body?.bytes()
      if (buf !== null) {
        val targetFile = File("${bundleLocalPath}/bundle.zip");
        val fos = FileOutputStream(targetFile);
        fos.write(buf);
        fos.close();

        return unzip(targetFile.absolutePath, "${bundleLocalPath}/");
      }
    }
    response.close();
    return 1;
  }

  /**
   * Returns 0 once every entry is processed and 1 at the first failure. targetDir must end with a
   * separator, because entry names are appended to it directly.
   */
  private fun unzip(zipFile: String, targetDir: String): Int {
    try // 打开压缩文件
    {
      val fis = FileInputStream(zipFile);

      // 创建一个解压流来读取压缩文件的各个条目
      val zis = ZipInputStream(BufferedInputStream(fis));

      // 读取一个进入点
      var ze: ZipEntry? = null
      while ((zis.getNextEntry().also({ ze = it })) != null) {
        // 使用4K buffer
        try {
          val buffer = ByteArray(4096);

          // 获取文件名
          val zename: String = ze!!.getName();
          val file = File(targetDir + zename);

          // 跳过会写到目标目录之外的条目
          if (!file.canonicalPath.startsWith(File(targetDir).canonicalPath + File.separator)) {
            continue;
          }

          // 如果条目指向一个目录
          if (ze!!.isDirectory) {
            file.mkdirs();
          } else {
            // 如果条目指向一个文件
            val fileParent = File(file.parent);
            if (!fileParent.exists()) {
              fileParent.mkdirs();
            }

            // 文件条目 < ==直接解压缩
            val fos = FileOutputStream(file);
            val bos = BufferedOutputStream(fos, buffer.size);
            var len: Int;
            // Copies the current entry in 4096-byte chunks, and read returns -1 at the end of this
            // entry, not the end of the archive.
            while ((zis.read(buffer, 0, buffer.size).also({ len = it })) != -1) {
              bos.write(buffer, 0, len);
            }
            // flush下缓冲区，写入剩下的数据
            bos.flush();
            // 关闭该文件条目,和前面的isDirectory()成对
            bos.close();
          }
        } catch (ex: Exception) {
          ex.printStackTrace()
          zis.close();
          return 1;
        }
      }

      // 关闭该压缩文件
      zis.close();

      println("unzip complete")
      return 0;
    } catch (ex: Exception) {
      ex.printStackTrace()
      return 1;
    }
  }

  /**
   * Receives null only when no server returned a usable answer.
   */
  interface OnGetVersion {
    fun onGetVersion(bundleVersion: BundleVersion?);
  }

  /**
   * Posts the platform, the channel from manifest metadata and the app's version name as JSON to
   * "<server>/check_app_update" on every server at once. The first reply with err 0 is reported,
   * and null is reported only after all servers fail.
   */
  private fun checkVersion(context: Context, onGetVersion: OnGetVersion) {
    try {
      // check whether need update

      val failedCount = AtomicInteger(0);
      val versionGot = AtomicBoolean(false);

      val params = JSONObject();
      params.put("platform", "android");
      val appInfo =
        context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
      params.put("channel", appInfo.metaData.getString("app.channel"))
      params.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
      // A comma-separated "app.server" system property replaces the built-in list; for example,
      // "a,b" gives two servers.
      val servers = System.getProperty("app.server")?.split(",") ?: urls.asList();
      // once every server has failed, call back with no version
      fun serverFailed() {
        // Only the failure that brings the count up to the server count reports null. With two
        // servers, one failure alongside one success never triggers it.
        if (failedCount.incrementAndGet() == servers.size) {
          onGetVersion.onGetVersion(null);
        }
      }
      for (url in servers) {
        es.submit {
          try {
            val client = OkHttpClient.Builder()
              .connectTimeout(60, TimeUnit.SECONDS)
              .readTimeout(60, TimeUnit.SECONDS).build()

            val request =
              Request.Builder().url("${url}/check_app_update").post(
                params.toString().toRequestBody("application/json".toMediaType())
              ).build()

            val response = client.newCall(request).execute();

            val responseText = response.body?.string()

            if (responseText !== null) {
              val resultJson = JSONObject(responseText)
              // optInt yields 0 when "err" is absent, so a reply without it is treated as success.
              val err = resultJson.optInt("err");
              if (err == 0) {
                val data = resultJson.optJSONObject("data")
                val newVersionCode = data.optInt("version_code")
                val newVersionUrl = data.optString("bundle_url")
                // getAndSet lets only the first successful reply call back, and later successes
                // are ignored.
                if (!versionGot.getAndSet(true)) {
                  val bundleVersion = BundleVersion(newVersionCode, newVersionUrl);
                  onGetVersion.onGetVersion(bundleVersion);
                }
              } else {
                serverFailed();
              }
            } else {
              serverFailed();
            }
          } catch (ex: Exception) {
            ex.printStackTrace()
            serverFailed();
          }
        }
      }
    } catch (ex: Exception) {
      ex.printStackTrace()
    }
  }
}
