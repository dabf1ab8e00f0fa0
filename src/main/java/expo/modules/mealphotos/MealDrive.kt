package expo.modules.mealphotos

import android.content.Context
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

// 구글 드라이브 "앱 데이터 폴더"(appDataFolder)에 파일을 이름으로 읽고 쓴다.
object MealDrive {
  // 받은 토큰은 메모리에만 둔다. 없으면 silent 동의로 다시 받는다.
  private var token: String? = null
  // Where the Drive REST calls go: Google's address, or a replacement server's (the example and tests set it).
  var base = "https://www.googleapis.com"
  // appDataFolder 권한
  val scopes = listOf(Scope("https://www.googleapis.com/auth/drive.appdata"))

  fun request(): AuthorizationRequest =
    AuthorizationRequest.builder().setRequestedScopes(scopes).build()

  // 응답에서 토큰을 뽑는다. 토큰이 없으면 null.
  fun accept(r: AuthorizationResult): String? {
    val t = r.accessToken ?: return null
    token = t
    return t
  }

  // 띄우지 않고 묻는다(silent). 동의가 한 번 끝난 계정이면 창 없이 토큰이 온다.
  fun available(ctx: Context): Boolean {
    return try {
      val r = Tasks.await(Identity.getAuthorizationClient(ctx).authorize(request()))
      // Needing a resolution means the user must see a consent screen, so this counts as
      // unavailable.
      !r.hasResolution() && accept(r) != null
    } catch (_: Exception) {
      false
    }
  }

  private fun conn(url: String, method: String): HttpURLConnection {
    val c = URL(url).openConnection() as HttpURLConnection
    c.requestMethod = method
    c.connectTimeout = 30_000
    c.readTimeout = 60_000
    c.setRequestProperty("Authorization", "Bearer ${token ?: error("구글 드라이브에 연결해 주세요")}")
    return c
  }

  // 만료(401)면 silent로 토큰을 한 번만 새로 받아 재시도한다. 그래도 없으면 연결하라고 알린다.
  private fun <T> call(ctx: Context, work: () -> T): T {
    return try {
      // With no cached token, a silent authorization is tried first. Work runs only once a token
      // exists.
      if (token == null && !available(ctx)) error("구글 드라이브에 연결해 주세요")
      work()
    } catch (_: Unauthorized) {
      token = null
      if (!available(ctx)) error("구글 드라이브에 연결해 주세요")
      work()
    }
  }

  private class Unauthorized : Exception()

  // 실패 응답을 막아선다. 401은 토큰 만료로 보고 Unauthorized를 던진다.
  // 저장 한도 초과는 QUOTA_EXCEEDED로 따로 알린다.
  private fun check(c: HttpURLConnection) {
    val code = c.responseCode
    if (code == 401) throw Unauthorized()
    if (code !in 200..299) {
      // If the error body cannot be read, the message falls back to the status code.
      val err = c.errorStream?.let { runCatching { it.bufferedReader().use { r -> r.readText() } }.getOrDefault("") } ?: ""
      throw IllegalStateException(if (err.contains("storageQuotaExceeded")) "QUOTA_EXCEEDED" else "구글 드라이브 요청 실패 ($code)")
    }
  }

  private fun text(c: HttpURLConnection): String = try {
    check(c)
    c.inputStream.bufferedReader().use { it.readText() }
  } finally {
    c.disconnect()
  }

  // 이름→파일ID 색인.
  private val ids = HashMap<String, String>()

  // appDataFolder의 모든 파일을 페이지 단위로 받아 색인을 새로 채운다.
  private fun all(): Map<String, String> {
    val m = HashMap<String, String>()
    var page: String? = null
    do {
      val q = if (page == null) "" else "&pageToken=${URLEncoder.encode(page, "UTF-8")}"
      val res = JSONObject(text(conn("$base/drive/v3/files?spaces=appDataFolder&pageSize=1000&fields=nextPageToken,files(id,name)$q", "GET")))
      val files = res.optJSONArray("files") ?: JSONArray()
      for (i in 0 until files.length()) {
        val f = files.getJSONObject(i)
        m[f.getString("name")] = f.getString("id")
      }
      // optString gives "" when there is no next page, which ends the loop.
      page = res.optString("nextPageToken").ifEmpty { null }
    } while (page != null)
    // The index is replaced as a whole, so names deleted elsewhere disappear from it.
    synchronized(ids) {
      ids.clear()
      ids.putAll(m)
    }
    return m
  }

  // 이름의 파일ID. 색인에 있으면 즉시, 없으면 그 이름만 골라 찾는다.
  private fun idOf(name: String): String? {
    synchronized(ids) { ids[name] }?.let { return it }
    // Backslashes are escaped before quotes so the backslashes added for quotes are not doubled.
    // For example, a'b becomes 'a\'b' inside the query.
    val q = URLEncoder.encode("name = '${name.replace("\\", "\\\\").replace("'", "\\'")}' and trashed = false", "UTF-8")
    val res = JSONObject(text(conn("$base/drive/v3/files?spaces=appDataFolder&fields=files(id,name)&q=$q", "GET")))
    // Only the first match is used. A missing name returns null and is not cached, so the next
    // call queries again.
    val f = res.optJSONArray("files")?.optJSONObject(0)?.getString("id") ?: return null
    synchronized(ids) { ids[name] = f }
    return f
  }

  // 해당 디렉터리 아래 이름 목록. 디렉터리 개념이 없어 폴더 내부는 이름 규칙(`dir/...`)으로 좁힌다.
  fun list(ctx: Context, dir: String): List<String> = call(ctx) {
    // With dir "photos", "photos/a.jpg" becomes "a.jpg". Deeper names keep their remaining path.
    all().keys.filter { it.startsWith("$dir/") }.map { it.substring(dir.length + 1) }
  }

  fun read(ctx: Context, name: String): String? = call(ctx) {
    idOf(name)?.let { text(conn("$base/drive/v3/files/$it?alt=media", "GET")) }
  }

  private fun upload(name: String, type: String, body: (OutputStream) -> Unit) {
    val id = idOf(name) // 없으면 새로 만든다. 멀티파트로 보내야 이름·부모폴더가 지정된다.
    val c = if (id != null) {
      conn("$base/upload/drive/v3/files/$id?uploadType=media&fields=id", "POST").apply {
        setRequestProperty("Content-Type", type)
      }
    } else {
      conn("$base/upload/drive/v3/files?uploadType=multipart&fields=id", "POST")
    }
    val sep = "mealnote_${System.nanoTime()}"
    if (id == null) c.setRequestProperty("Content-Type", "multipart/related; boundary=$sep")
    // HttpURLConnection rejects PATCH as a request method, so the update is sent as POST and the
    // header asks the server to treat it as PATCH.
    if (id != null) c.setRequestProperty("X-HTTP-Method-Override", "PATCH")
    c.doOutput = true
    // Chunked mode streams the body instead of buffering the whole file in memory.
    c.setChunkedStreamingMode(64 * 1024)
    c.outputStream.use { out ->
      if (id == null) {
        out.write(("--$sep\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" +
          JSONObject().put("name", name).put("parents", JSONArray().put("appDataFolder")) +
          "\r\n--$sep\r\nContent-Type: $type\r\n\r\n").toByteArray(Charsets.UTF_8))
      }
      body(out)
      if (id == null) out.write("\r\n--$sep--\r\n".toByteArray(Charsets.UTF_8))
    }
    val createdId = JSONObject(text(c)).getString("id")
    synchronized(ids) { ids[name] = createdId }
  }

  fun write(ctx: Context, name: String, value: String) = call(ctx) {
    upload(name, "application/json; charset=UTF-8") { it.write(value.toByteArray(Charsets.UTF_8)) }
  }

  // 이미 올라가 있으면 건너뛴다.
  fun put(ctx: Context, name: String, f: File): Boolean = call(ctx) {
    if (idOf(name) == null) upload(name, "image/jpeg") { out -> f.inputStream().use { it.copyTo(out) } }
    // The result is true even when the upload was skipped.
    true
  }

  // 임시 파일에 받아 끝까지 들어왔을 때만 정식 이름으로 옮긴다(중간 끊김 방어).
  fun get(ctx: Context, name: String, dest: File): Boolean = call(ctx) {
    val id = idOf(name) ?: return@call false
    val c = conn("$base/drive/v3/files/$id?alt=media", "GET")
    val tmp = File("${dest.path}.drive-tmp")
    try {
      check(c)
      dest.parentFile?.mkdirs()
      c.inputStream.use { inp -> tmp.outputStream().use { inp.copyTo(it) } }
      // The call's result is whether the rename succeeded. Afterwards tmp exists only on failure
      // or a partial download, and finally deletes it.
      tmp.renameTo(dest)
    } finally {
      tmp.delete()
      c.disconnect()
    }
  }

  fun remove(ctx: Context, name: String): Unit = call(ctx) {
    idOf(name)?.let { id ->
      val c = conn("$base/drive/v3/files/$id", "DELETE")
      try {
        // A 404 means the file is already gone, so the index entry is still dropped.
        if (c.responseCode != 404) check(c)
      } finally {
        c.disconnect()
      }
      synchronized(ids) { ids.remove(name) }
    }
  }
}
