package expo.modules.mealphotos

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeling
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MealFoodTest {
  private val host = Host()
  private val lines = listOf("나트륨 함량 줄이기", "단백질 열두 그램")

  // Two lines of Korean text on white, turned clockwise by `turn` degrees, saved as PNG under filesDir.
  private fun photo(name: String, turn: Float = 0f): String {
    val b = Bitmap.createBitmap(600, 220, Bitmap.Config.ARGB_8888)
    val c = Canvas(b).apply { drawColor(Color.WHITE) }
    lines.forEachIndexed { i, s -> c.drawText(s, 30f, 80f + 90 * i, Paint().apply { textSize = 48f }) }
    val file = File(host.app.filesDir, name)
    val turned = Bitmap.createBitmap(b, 0, 0, 600, 220, Matrix().apply { setRotate(turn) }, true)
    file.outputStream().use { turned.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file).toString()
  }

  private val nowhere = "file:///nowhere.png"

  @After fun forget() = ImageLabeling.sees.clear()

  @Test fun nutritionTextReadsTheLines() {
    assertEquals(lines.joinToString("\n"), host.call("recognizeNutritionText", photo("a.png")).value)
    assertEquals("IMAGE", host.call("recognizeNutritionText", nowhere).code)
  }

  @Test fun receiptBoxesComeFromTheRotationWithMostHangul() {
    // Turned a quarter clockwise: only 270 reads it upright, the other turns read a few stray syllables.
    @Suppress("UNCHECKED_CAST")
    val boxes = host.call("recognizeReceiptBoxes", photo("b.png", 90f)).value as List<List<Any>>
    assertEquals(lines, boxes.map { it[0] })
    // In the upright 600x220 image: left, centre from the bottom, height (text drawn at x 30, about y 40..84).
    val (left, y, _, height) = boxes[0].drop(1).map { it as Double }
    assertEquals(0.05, left, 0.02)
    assertEquals(0.72, y, 0.05)
    assertEquals(0.2, height, 0.05)
    assertEquals("IMAGE", host.call("recognizeReceiptBoxes", nowhere).code)
  }

  private fun sees(model: String, vararg labels: Pair<Int, Float>) {
    ImageLabeling.sees[model] = { labels.map { (i, c) -> ImageLabel("Food", c, i) } }
  }

  private fun food(name: String = "m.png") = host.call("recognizeFood", name).value as Map<*, *>

  @Test fun recognizeFoodNamesInKoreanAndFillsOnlyAClearWinner() {
    photo("m.png")
    sees("base", 0 to 0.9f)
    sees("food-ko.tflite", 1 to 0.6f, 0 to 0.02f)
    sees("food-v1.tflite", 2 to 0.75f, 1 to 0.5f)
    // Own-model names first, Google's duplicate left out, scores under 0.05 dropped; 0.75 leads by exactly 0.25.
    val r = food()
    assertEquals(listOf("비빔밥", "라면"), (r["predictions"] as List<*>).map { (it as Map<*, *>)["name"] })
    assertEquals(listOf("라면"), r["automatic"])
    sees("food-v1.tflite", 2 to 0.9f, 1 to 0.7f)
    assertEquals(emptyList<String>(), food()["automatic"])
    sees("base", 0 to 0.2f)
    assertEquals("food_not_confirmed", food()["reason"])
    photo("../m.png")
    assertEquals("FOOD_IMAGE", host.call("recognizeFood", "none.png").code)
    assertEquals("FOOD_IMAGE", host.call("recognizeFood", "../m.png").code)
  }
}
