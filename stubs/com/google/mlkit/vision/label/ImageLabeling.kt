// SKELETON (issue 6 fills it): stand-in for ML Kit image labeling.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

open class ImageLabelerOptionsBase(val confidenceThreshold: Float, val maxResultCount: Int)

object ImageLabeling {
  fun getClient(options: ImageLabelerOptionsBase): ImageLabeler = TODO()
}

class ImageLabeler {
  fun process(image: InputImage): Task<List<ImageLabel>> = TODO()
}

class ImageLabel(val text: String, val confidence: Float, val index: Int)
