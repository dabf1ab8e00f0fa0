// SKELETON (issue 6 fills it): stand-in for ML Kit image labeling.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

open class ImageLabelerOptionsBase(val confidenceThreshold: Float, val maxResultCount: Int)

object ImageLabeling {
  // What a model sees in an image, said by the host (no model runs here): key "base" for the base
  // labeler, else the custom model's asset path (LocalModel). A model with no entry sees nothing.
  val sees = HashMap<String, (android.graphics.Bitmap) -> List<ImageLabel>>()

  fun getClient(options: ImageLabelerOptionsBase): ImageLabeler = TODO()
}

class ImageLabeler {
  fun process(image: InputImage): Task<List<ImageLabel>> = TODO()
}

class ImageLabel(val text: String, val confidence: Float, val index: Int)
