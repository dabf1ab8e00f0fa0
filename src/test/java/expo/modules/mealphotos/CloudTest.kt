package expo.modules.mealphotos

import com.sun.net.httpserver.HttpServer
import drive.DriveServer
import expo.modules.kotlin.AppContext
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Google Drive sync through the module (the sign-in stand-in, the Drive replacement server), then
 * MealDrive's rules. Each Host has a fresh server: MealDrive's token cached by an earlier test is
 * refused there with 401, and MealDrive asks the sign-in again.
 */
@RunWith(RobolectricTestRunner::class)
class CloudTest {
  private fun connected() = Host().also { assertEquals(true, it.call("cloudConnect").value) }

  @Test
  fun beforeConsentStatusIsFalseAndEveryCallAsksToConnect() {
    val host = Host()
    File(host.app.filesDir, "a.jpg").writeText("x")
    assertEquals(false, host.call("cloudStatus").value)
    val asks = Host.Result(null, "CLOUD", "구글 드라이브에 연결해 주세요")
    assertEquals(asks, host.call("cloudList", "n"))
    assertEquals(asks, host.call("cloudRead", "n/a"))
    assertEquals(asks, host.call("cloudWrite", "n/a", "{}"))
    assertEquals(asks, host.call("cloudRemove", "n/a"))
    assertEquals(asks, host.call("cloudPut", "a.jpg"))
    assertEquals(asks, host.call("cloudGet", "b.jpg"))
  }

  @Test
  fun connectAsksConsentOnceThenStatusIsTrue() {
    val host = connected()
    assertEquals(7432, shadowOf(host.activity).lastIntentSenderRequest.requestCode)
    assertEquals(true, host.call("cloudStatus").value)
    assertEquals(true, host.call("cloudConnect").value)
    host.module.appContext = AppContext(host.app, null, null)
    assertEquals(false, host.call("cloudConnect").value)
  }

  @Test
  fun writeListReadUpdateRemove() {
    val host = connected()
    for (n in listOf("d/a.json", "d/b.json", "e/c.json")) host.call("cloudWrite", n, "{\"n\":\"$n\"}")
    assertEquals(setOf("a.json", "b.json"), (host.call("cloudList", "d").value as List<*>).toSet())
    assertEquals("{\"n\":\"d/a.json\"}", host.call("cloudRead", "d/a.json").value)
    host.call("cloudWrite", "d/a.json", "{}")
    assertEquals("{}", host.call("cloudRead", "d/a.json").value)
    assertEquals(Host.Result(null), host.call("cloudRemove", "d/a.json"))
    assertEquals(listOf("b.json"), host.call("cloudList", "d").value)
    assertEquals(Host.Result(null), host.call("cloudRead", "d/a.json"))
  }

  @Test
  fun putThenGetBackAfterTheLocalCopyIsDeleted() {
    val host = connected()
    val f = File(host.app.filesDir, "photos/m.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000) { it.toByte() }) }
    val bytes = f.readBytes()
    assertEquals(true, host.call("cloudPut", "photos/m.jpg").value)
    assertEquals(false, host.call("cloudPut", "photos/../photos/m.jpg").value)
    f.delete()
    assertEquals(true, host.call("cloudGet", "photos/m.jpg").value)
    assertArrayEquals(bytes, f.readBytes())
  }

  @Test
  fun pagingDirPrefixNameEscapingGoneFileQuota() {
    val ctx = connected().app
    // more files than one page of 1000; only names under "p/" are listed, deeper ones keep their path
    for (n in (0..1000).map { "p/$it" } + listOf("px/a", "p/q/b")) MealDrive.write(ctx, n, "")
    assertEquals((0..1000).map { "$it" }.toSet() + "q/b", MealDrive.list(ctx, "p").toSet())
    // the name query finds a name with ' and \ once its id is no longer in the index
    val n = "it's a\\b"
    MealDrive.write(ctx, n, "v")
    val base = MealDrive.base
    MealDrive.base = DriveServer { true }.url
    MealDrive.remove(ctx, n) // gone there: 404, dropped from the index
    MealDrive.base = base
    assertEquals("v", MealDrive.read(ctx, n))
    val full = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    full.createContext("/") {
      val body = "{\"error\":{\"errors\":[{\"reason\":\"storageQuotaExceeded\"}],\"code\":403}}".toByteArray()
      it.sendResponseHeaders(403, body.size.toLong())
      it.responseBody.use { o -> o.write(body) }
    }
    full.start()
    MealDrive.base = "http://127.0.0.1:${full.address.port}"
    assertEquals("QUOTA_EXCEEDED", runCatching { MealDrive.write(ctx, "q", "") }.exceptionOrNull()?.message)
    full.stop(0)
  }
}
