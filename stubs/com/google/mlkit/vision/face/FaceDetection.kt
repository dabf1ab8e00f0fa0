// Stand-in for ML Kit face detection: no model runs here; the faces are the ones the host says.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor

object FaceDetection {
  // The faces in an image, said by the host (no model runs here); none unless said.
  var sees: (android.graphics.Bitmap) -> List<Face> = { emptyList() }

  fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}

class FaceDetector {
  fun process(image: InputImage): Task<List<Face>> = Tasks.call(Executor { it.run() }) { FaceDetection.sees(image.bitmapInternal!!) }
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
