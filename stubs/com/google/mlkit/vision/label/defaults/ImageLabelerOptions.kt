// Stand-in for ML Kit's base labeler options (confidence threshold).
package com.google.mlkit.vision.label.defaults

import com.google.mlkit.vision.label.ImageLabelerOptionsBase

class ImageLabelerOptions(threshold: Float) : ImageLabelerOptionsBase(threshold, Int.MAX_VALUE) {
  class Builder {
    private var threshold = 0.5f
    fun setConfidenceThreshold(t: Float) = apply { threshold = t }
    fun build() = ImageLabelerOptions(threshold)
  }
}
