// Stand-in for ML Kit image labeling: no model runs here; a model sees what the host says it sees.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions
import java.util.concurrent.Executor

open class ImageLabelerOptionsBase(val confidenceThreshold: Float, val maxResultCount: Int)

object ImageLabeling {
  // What a model sees in an image, said by the host (no model runs here): key "base" for the base
  // labeler, else the custom model's asset path (LocalModel). A model with no entry sees nothing.
  val sees = HashMap<String, (android.graphics.Bitmap) -> List<ImageLabel>>()

  fun getClient(options: ImageLabelerOptionsBase): ImageLabeler =
    ImageLabeler((options as? CustomImageLabelerOptions)?.model?.assetFilePath ?: "base", options)
}

class ImageLabeler(private val key: String, private val options: ImageLabelerOptionsBase) {
  // The labels at or above the threshold, best first, at most the result count.
  fun process(image: InputImage): Task<List<ImageLabel>> =
    Tasks.call(Executor { it.run() }) {
      (ImageLabeling.sees[key]?.invoke(image.bitmapInternal!!) ?: emptyList())
        .filter { it.confidence >= options.confidenceThreshold }
        .sortedByDescending { it.confidence }
        .take(options.maxResultCount)
    }
}

class ImageLabel(val text: String, val confidence: Float, val index: Int)
