// SKELETON (issue 6 fills it): stand-in for ML Kit's Korean recognizer options.
package com.google.mlkit.vision.text.korean

class KoreanTextRecognizerOptions {
  class Builder {
    fun build() = KoreanTextRecognizerOptions()
  }
}
