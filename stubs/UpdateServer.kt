// Stand-in for the app's update server, which can't be had here. It serves the bundles in a folder,
// one subfolder per version code holding index.jsbundle, on this machine only:
// POST <url>/check_app_update answers the newest of them (err 1 when there is none), its bundle_url
// answers with a 302 to a zip made from its subfolder.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class UpdateServer(private val bundles: File) {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
  val url = "http://127.0.0.1:${server.address.port}";

  init {
    server.createContext("/") { answer(it) };
    server.start();
  }

  fun stop() = server.stop(0);

  private fun answer(exchange: HttpExchange) {
    val path = exchange.requestURI.path;
    val name = path.substringAfterLast('/');
    val dir = File(bundles, name);
    if (path.endsWith("/check_app_update")) {
      val newest = bundles.listFiles()?.filter { File(it, "index.jsbundle").isFile }?.mapNotNull { it.name.toIntOrNull() }?.maxOrNull();
      send(exchange, 200, if (newest == null) """{"err":1,"msg":"no bundle"}"""
        else """{"err":0,"data":{"version_code":$newest,"bundle_url":"$url/bundle/$newest"}}""");
    } else if (name.toIntOrNull() == null || !dir.isDirectory) {
      send(exchange, 404, "");
    } else if (path.startsWith("/bundle/")) {
      exchange.responseHeaders.add("Location", "$url/zip/$name");
      send(exchange, 302, "");
    } else {
      val zip = ByteArrayOutputStream();
      ZipOutputStream(zip).use { out ->
        dir.walk().filter { it.isFile }.forEach {
          out.putNextEntry(ZipEntry(it.relativeTo(dir).path));
          out.write(it.readBytes());
        };
      };
      send(exchange, 200, zip.toByteArray());
    }
  }

  private fun send(exchange: HttpExchange, code: Int, body: Any) {
    val bytes = if (body is ByteArray) body else body.toString().toByteArray();
    exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong());
    exchange.responseBody.use { it.write(bytes) };
  }
}
