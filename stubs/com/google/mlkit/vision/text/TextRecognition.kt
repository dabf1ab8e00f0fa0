// SKELETON (issue 6 fills it): stand-in for ML Kit text recognition.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions

object TextRecognition {
  fun getClient(options: KoreanTextRecognizerOptions): TextRecognizer = TODO()
}

class TextRecognizer {
  fun process(image: InputImage): Task<Text> = TODO()
}

class Text(val textBlocks: List<TextBlock>) {
  class TextBlock(val lines: List<Line>)
  class Line(val text: String, val boundingBox: Rect?)
}
