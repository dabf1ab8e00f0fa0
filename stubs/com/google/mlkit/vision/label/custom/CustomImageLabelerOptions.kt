// Stand-in for ML Kit's custom-model labeler options (model, confidence threshold, result count).
package com.google.mlkit.vision.label.custom

import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.label.ImageLabelerOptionsBase

class CustomImageLabelerOptions(val model: LocalModel, threshold: Float, count: Int) : ImageLabelerOptionsBase(threshold, count) {
  class Builder(private val model: LocalModel) {
    private var threshold = 0f
    private var count = 10
    fun setConfidenceThreshold(t: Float) = apply { threshold = t }
    fun setMaxResultCount(n: Int) = apply { count = n }
    fun build() = CustomImageLabelerOptions(model, threshold, count)
  }
}
