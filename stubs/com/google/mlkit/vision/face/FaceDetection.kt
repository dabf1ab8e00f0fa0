// SKELETON (issue 6 fills it): stand-in for ML Kit face detection.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
  // The faces in an image, said by the host (no model runs here); none unless said.
  var sees: (android.graphics.Bitmap) -> List<Face> = { emptyList() }

  fun getClient(options: FaceDetectorOptions): FaceDetector = TODO()
}

class FaceDetector {
  fun process(image: InputImage): Task<List<Face>> = TODO()
}

class Face(val boundingBox: Rect)

class FaceDetectorOptions {
  class Builder {
    fun setPerformanceMode(mode: Int): Builder = this
    fun build(): FaceDetectorOptions = FaceDetectorOptions()
  }
  companion object {
    const val PERFORMANCE_MODE_FAST = 1
  }
}
