// Stand-in for ML Kit's Korean recognizer options (no options: tesseract's kor model reads).
package com.google.mlkit.vision.text.korean

class KoreanTextRecognizerOptions {
  class Builder {
    fun build() = KoreanTextRecognizerOptions()
  }
}
