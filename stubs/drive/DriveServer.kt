// Replacement for Google Drive's REST API (v3), which can't be had here: an HTTP server on 127.0.0.1 that
// keeps the files it is sent in memory, all in the appDataFolder space, and answers the calls MealDrive makes
// under /drive/v3/files and /upload/drive/v3/files: the list (paged by pageSize and pageToken), the name query
// (q=name = '…' and trashed = false), download (alt=media), multipart create, media update (POST with
// X-HTTP-Method-Override: PATCH) and delete. A request needs a bearer token that `accepts` takes, else 401.
package drive

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DriveServer(private val accepts: (String) -> Boolean) {
  private class File(val id: String, val name: String, var data: ByteArray)

  // id → file, in the order they were made (the list's order)
  private val files = LinkedHashMap<String, File>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  val url = "http://127.0.0.1:${server.address.port}"

  init {
    server.createContext("/") { ex ->
      try {
        handle(ex)
      } catch (e: Exception) {
        send(ex, 400, JSONObject().put("error", JSONObject().put("code", 400).put("message", e.toString())))
      } finally {
        ex.close()
      }
    }
    server.start()
  }

  companion object {
    // Read once, when the JDK's server first starts: without it each answer waits ~40 ms for the
    // client's delayed ACK (Nagle), and MealDrive's calls crawl.
    init { System.setProperty("sun.net.httpserver.nodelay", "true") }
  }

  private fun handle(ex: HttpExchange) {
    val auth = ex.requestHeaders.getFirst("Authorization") ?: ""
    if (!auth.startsWith("Bearer ") || !accepts(auth.removePrefix("Bearer "))) {
      return send(ex, 401, JSONObject().put("error", JSONObject().put("code", 401)))
    }
    val q = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }
      .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val path = ex.requestURI.path.removePrefix("/upload")
    require(path.startsWith("/drive/v3/files")) { "no such call" }
    val id = path.removePrefix("/drive/v3/files").removePrefix("/").ifEmpty { null }
    val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
    val f = id?.let { files[it] ?: return send(ex, 404, JSONObject().put("error", JSONObject().put("code", 404))) }
    when {
      // the name query: the name between quotes, with \ and ' escaped by a backslash
      method == "GET" && f == null && q["q"] != null -> {
        val m = Regex("""name = '((?:[^'\\]|\\.)*)' and trashed = false""").matchEntire(q["q"]!!) ?: error("bad q")
        val name = m.groupValues[1].replace(Regex("""\\(.)"""), "$1")
        send(ex, 200, JSONObject().put("files", list(files.values.filter { it.name == name })))
      }
      method == "GET" && f == null -> {
        val from = q["pageToken"]?.toInt() ?: 0
        val size = (q["pageSize"]?.toInt() ?: 100).coerceIn(1, 1000)
        val res = JSONObject().put("files", list(files.values.drop(from).take(size)))
        if (from + size < files.size) res.put("nextPageToken", "${from + size}")
        send(ex, 200, res)
      }
      method == "GET" && q["alt"] == "media" -> send(ex, 200, f!!.data)
      method == "POST" && f == null && q["uploadType"] == "multipart" -> {
        // multipart/related: the JSON metadata part, then the media part
        val sep = "\r\n--" + ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val parts = ("\r\n" + String(ex.requestBody.readBytes(), Charsets.ISO_8859_1)).split(sep)
          .drop(1).dropLast(1).map { it.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1) }
        val meta = JSONObject(String(parts[0], Charsets.UTF_8))
        require(meta.getJSONArray("parents").getString(0) == "appDataFolder") { "not in appDataFolder" }
        val made = File(UUID.randomUUID().toString(), meta.getString("name"), parts[1])
        files[made.id] = made
        send(ex, 200, JSONObject().put("id", made.id))
      }
      method == "PATCH" && f != null && q["uploadType"] == "media" -> {
        f.data = ex.requestBody.readBytes()
        send(ex, 200, JSONObject().put("id", f.id))
      }
      method == "DELETE" && f != null -> {
        files.remove(f.id)
        ex.sendResponseHeaders(204, -1)
      }
      else -> error("no such call")
    }
  }

  private fun list(of: Collection<File>) = JSONArray(of.map { JSONObject().put("id", it.id).put("name", it.name) })

  private fun send(ex: HttpExchange, code: Int, body: Any) {
    val bytes = if (body is ByteArray) body else body.toString().toByteArray()
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
  }
}
