/*
 * Analyses photos on the device with ML Kit: it checks for large faces, scores how likely the
 * photo shows food, names the dish with two TFLite models, and reads Korean text. Clients and
 * label tables are created lazily and kept in the object's fields. Every public method is
 * @Synchronized on the object, so only one call runs at a time. recognize() first passes the photo
 * through the foodScore() gate. It then runs the Google food model and an optional Korean model,
 * maps numeric label indices to Korean names from JSON assets, and merges the two lists.
 * Tasks.await blocks the calling thread, so these calls belong off the main thread.
 */
package expo.modules.mealphotos

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.LocalModel
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.label.ImageLabeler
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.custom.CustomImageLabelerOptions
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions
import org.json.JSONObject
import java.util.concurrent.ExecutionException

// 온디바이스 음식 인식.
// 모델 라벨을 food-labels-ko.json 으로 한국어에 매핑한다.
object MealFood {
  /**
   * Custom labeler over food-v1.tflite, built on the first recognize() call that passes the gate
   * and finds a name table.
   */
  private var aiy: ImageLabeler? = null
  /**
   * Index-string to Korean-name table from food-labels-ko.json; stays null until recognize() first
   * needs it.
   */
  private var names: Map<String, String>? = null
  /**
   * Optional second labeler over food-ko.tflite, used only when its name table loaded non-empty.
   */
  private var ours: ImageLabeler? = null
  private var ourNames: Map<String, String>? = null
  // 자동 채우기를 해도 될 정도로 신뢰할 문턱(1위 점수와 2위와의 격차).
  private const val AUTO_FILL_SCORE = 0.75f
  private const val AUTO_FILL_MARGIN = 0.25f

  /**
   * Reads a flat JSON object into a map. Any failure, such as a missing asset or bad JSON, yields
   * an empty map instead of an exception, and callers treat empty as unavailable.
   */
  private fun map(
    ctx: Context,
    asset: String,
  ): Map<String, String> =
    try {
      val json =
        ctx.assets
          .open(asset)
          .bufferedReader()
          .use { it.readText() }
      val obj = JSONObject(json)
      obj.keys().asSequence().associateWith { obj.getString(it) }
    } catch (e: Exception) {
      emptyMap()
    }

  // 기본 라벨러. 음식 판정에 쓴다.
  private var base: ImageLabeler? = null

  /**
   * Matched against lowercased base-labeler text, so entries must stay lowercase; any label
   * outside this set adds nothing to foodScore.
   */
  val foodLabels =
    setOf(
      "food",
      "cuisine",
      "dish",
      "meal",
      "sushi",
      "fast food",
      "dessert",
      "baked goods",
      "breakfast",
      "lunch",
      "dinner",
      "bread",
      "rice",
      "noodle",
      "noodles",
      "pasta",
      "pizza",
      "sandwich",
      "soup",
      "salad",
      "fruit",
      "vegetable",
      "meat",
      "seafood",
      "cake",
      "ice cream",
      "cookie",
      "pho",
      "hot dog",
      "hamburger",
      "bento",
      "sashimi",
      "taco",
      "burrito",
      "pie",
      "cola",
      "cheese",
      "egg",
      "fried chicken",
      "steak",
      "dumpling",
    )

  // 사진에 큰 얼굴(사진 넓이의 8% 이상)이 있는지 본다.
  private val faces: FaceDetector by lazy {
    FaceDetection.getClient(
      FaceDetectorOptions
        .Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .build(),
    )
  }

  @Synchronized
  fun bigFace(b: Bitmap): Boolean =
    try {
      val face = Tasks.await(faces.process(InputImage.fromBitmap(b, 0)))
      val area = (b.width * b.height).toFloat()
      // Example: on a 1000×1000 bitmap a 300×300 box covers 90,000/1,000,000 = 0.09 ≥ 0.08, so the
      // result is true; a single large face is enough.
      face.any { it.boundingBox.width() * it.boundingBox.height() / area >= 0.08f }
    } catch (e: Exception) {
      // Any detector failure is reported as no big face rather than thrown.
      false
    }

  // 음식 확신도: 음식 라벨 중 가장 높은 점수, 없으면 0.
  @Synchronized
  @Throws(InterruptedException::class, ExecutionException::class)
  fun foodScore(b: Bitmap): Float {
    if (base == null) {
      base =
        ImageLabeling.getClient(
          ImageLabelerOptions
            .Builder()
            .setConfidenceThreshold(0.3f)
            .build(),
        )
    }
    // The base labeler already drops results below 0.3, so the score is either 0 or at least 0.3;
    // for labels Food 0.9 and Table 0.8 it returns 0.9.
    return Tasks
      .await(base!!.process(InputImage.fromBitmap(b, 0)))
      .filter { it.text.lowercase() in foodLabels }
      .maxOfOrNull { it.confidence } ?: 0f
  }

  @Synchronized
  @Throws(InterruptedException::class, ExecutionException::class)
  fun recognize(
    ctx: Context,
    b: Bitmap,
    foodAlreadyVerified: Boolean = false,
  ): Map<String, Any> {
    // 이미 음식으로 확인된 경우에는 음식 게이트를 건너뛴다.
    if (!foodAlreadyVerified && foodScore(b) < 0.3f) {
      // Returns the same keys a caller reads on success, with empty lists and a reason, so a
      // non-food photo is not an error.
      return mapOf("available" to true, "reason" to "food_not_confirmed", "predictions" to emptyList<Any>(), "automatic" to emptyList<Any>())
    }
    if (names == null) names = map(ctx, "food-labels-ko.json")
    // Because a failed load caches an empty map rather than null, the asset is not re-read and
    // every later call throws below.
    if (ourNames == null) ourNames = map(ctx, "food-ko-labels.json")
    val m = names!!
    if (m.isEmpty()) throw IllegalStateException("음식 인식 모델을 불러오지 못했어요.")
    if (aiy == null) {
      val model =
        LocalModel
          .Builder()
          .setAssetFilePath("food-v1.tflite")
          .build()
      // Threshold 0 and a cap of 5 let the cut-offs in this method, not ML Kit, decide what is
      // kept.
      aiy =
        ImageLabeling.getClient(
          CustomImageLabelerOptions
            .Builder(model)
            .setConfidenceThreshold(0f)
            .setMaxResultCount(5)
            .build(),
        )
    }
    val input = InputImage.fromBitmap(b, 0)
    // Sorting makes all[0] and all[1] the two highest scores for the auto-fill test below.
    val all = Tasks.await(aiy!!.process(input)).sortedByDescending { it.confidence }

    // 상위 5개를 한국어 이름으로 바꾼다. 이름이 없거나 점수가 0.03 미만이면 뺀다.
    val googleAll =
      all.take(5).mapIndexedNotNull { i, label ->
        m[label.index.toString()]
          ?.takeIf { label.confidence >= 0.03f }
          ?.let { mapOf<String, Any>("name" to it, "score" to label.confidence.toDouble(), "rank" to i) }
      }

    // 자체 한국 음식 모델. 라벨 표가 없거나 실패하면 생략하고 구글 결과만 쓴다.
    val kr =
      if (ourNames!!.isNotEmpty()) {
        // Any failure building or running the Korean model, including a missing asset, gives an
        // empty list and keeps the Google results.
        try {
          if (ours == null) {
            ours =
              ImageLabeling.getClient(
                CustomImageLabelerOptions
                  .Builder(
                    LocalModel
                      .Builder()
                      .setAssetFilePath("food-ko.tflite")
                      .build(),
                  ).setConfidenceThreshold(0f)
                  .setMaxResultCount(3)
                  .build(),
              )
          }
          Tasks
            .await(ours!!.process(input))
            .sortedByDescending { it.confidence }
            .take(3)
            .mapIndexedNotNull { i, label ->
              val name = ourNames!![label.index.toString()]?.takeIf { label.confidence >= 0.05f }
              // Only these entries carry "model" = "ours"; rank is the position before filtering,
              // so ranks can skip, for example 0 then 2.
              name?.let { mapOf<String, Any>("name" to it, "score" to label.confidence.toDouble(), "rank" to i, "model" to "ours") }
            }
        } catch (e: Exception) {
          emptyList()
        }
      } else {
        emptyList()
      }

    // Korean results come first, then Google names not already present, compared by exact name; kr
    // [A] and google [A, B] give [A from ours, B from Google].
    val predictions = kr + googleAll.filter { g -> kr.none { it["name"] == g["name"] } }

    // 1위 점수가 높고 2위보다 충분히 앞설 때만 자동으로 채운다.
    val top = all.firstOrNull()
    val second = all.getOrNull(1)
    // Example: top 0.82 and second 0.50 leave a margin of 0.32 and pass; top 0.82 and second 0.60
    // leave 0.22 and fail. With a single label the second score counts as 0, and only the Google
    // model can auto-fill.
    val auto =
      if (top != null && top.confidence >= AUTO_FILL_SCORE && top.confidence - (second?.confidence ?: 0f) >= AUTO_FILL_MARGIN) {
        // If the top index has no name in the table, the list is empty.
        listOfNotNull(m[top.index.toString()])
      } else {
        emptyList()
      }
    // "model" names only the Google model, even when the Korean predictions lead the list.
    return mapOf(
      "available" to true,
      "model" to "google-aiy-food-v1",
      "predictions" to predictions,
      "automatic" to auto,
    )
  }

  /**
   * Built on the first lines() call, which flattens text blocks into their lines in block order.
   */
  private val text: TextRecognizer by lazy {
    // 한국어 글자 인식기.
    TextRecognition.getClient(KoreanTextRecognizerOptions.Builder().build())
  }

  // 사진에서 글자 줄을 뽑는다. rotation 은 InputImage 에 넘기는 회전 각도다.
  @Synchronized
  @Throws(InterruptedException::class, ExecutionException::class)
  fun lines(
    b: Bitmap,
    rotation: Int = 0,
  ): List<Text.Line> =
    Tasks
      .await(text.process(InputImage.fromBitmap(b, rotation)))
      .textBlocks
      .flatMap { it.lines }
}
