// Replacement for ML Kit text recognition: Debian's tesseract (tesseract-ocr, tesseract-ocr-kor) reads the image.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

object TextRecognition {
  fun getClient(options: KoreanTextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer {
  // The bitmap is turned by the image's rotation first: boxes are in the turned image's coordinates, as ML Kit gives them.
  fun process(image: InputImage): Task<Text> =
    Tasks.call(Executor { it.run() }) {
      val b = image.bitmapInternal!!
      val turn = Matrix().apply { setRotate(image.rotationDegrees.toFloat()) }
      val png = File.createTempFile("ocr", ".png")
      try {
        png.outputStream().use { Bitmap.createBitmap(b, 0, 0, b.width, b.height, turn, true).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val p = ProcessBuilder("tesseract", png.path, "stdout", "-l", "kor", "--psm", "6", "tsv")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // TSV columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
        val rows = p.inputStream.bufferedReader().readLines().drop(1).map { it.split('\t') }.filter { it.size >= 12 }
        if (p.waitFor() != 0) throw IOException("tesseract failed")
        // A line (level 4) is the words (level 5) of the same block, paragraph and line, joined. Words under
        // confidence 50 are left out, and a line left with none: tesseract forces guesses out of turned text
        // where ML Kit returns only what it has recognised.
        val lines = rows.filter { it[0] == "4" }.mapNotNull { l ->
          val words = rows.filter { it[0] == "5" && it.subList(1, 5) == l.subList(1, 5) && it[10].toFloat() >= 50 }
            .map { it[11].trim() }.filter { it.isNotEmpty() }
          val n = l.subList(6, 10).map { it.toInt() }
          if (words.isEmpty()) null else l[2] to Text.Line(words.joinToString(" "), Rect(n[0], n[1], n[0] + n[2], n[1] + n[3]))
        }
        Text(lines.groupBy({ it.first }, { it.second }).values.map { Text.TextBlock(it) })
      } finally {
        png.delete()
      }
    }
}

class Text(val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)
  class Line(val text: String, val boundingBox: Rect?)
}
