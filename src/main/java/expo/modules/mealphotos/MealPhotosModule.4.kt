package expo.modules.mealphotos

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.UUID
import kotlin.math.max
import org.json.JSONObject

class MealPhotosModule : Module() {

    private var scanDone = 0
    private var scanTotal = 0
    private val lock = Any()

    @Volatile
    private var cancelled = false

    private fun scan(fromMs: Double, toMs: Double, limited: Boolean): Map<String, Any?> {
        val assets = MealMedia.query(ctx, fromMs.toLong(), toMs.toLong())
        val total = assets.size
        val stamps = assets.associate { it.id.toString() to it.modified.toDouble() }

        // A missing or unreadable checkpoint yields null, so the scan starts from scratch.
        val cp = try { JSONObject(checkpoint(fromMs, toMs).readText()) } catch (e: Exception) { null }
        fun list(key: String): MutableList<MutableMap<String, Any?>> =
            ((parseJson(cp?.optJSONArray(key)) as? List<MutableMap<String, Any?>>) ?: emptyList())
                .filter { photo ->
                    val id = photo["id"] as? String ?: return@filter false
                    // Keep a saved photo only if its asset still exists with the same modification
                    // stamp; deleted or edited assets drop out and are rescanned.
                    id in stamps && (photo["assetStamp"] as? Number)?.toDouble() == stamps[id]
                }
                .toMutableList()

        val photos = list("photos")
        val allPhotos = list("allPhotos")
        val allIDs = allPhotos.map { it["id"] as String }.toSet()
        val processed = ((parseJson(cp?.optJSONArray("processedIDs")) as? List<*>)
            ?.map { it.toString() }?.toMutableSet()) ?: mutableSetOf()
        processed.retainAll(allIDs) // stale Eintraege erneut scannen
        // Fenster bis 27 Stunden: nur Essens-Fotos gelten als bereits gescannt
        if (toMs - fromMs <= 9.72e7) {
            // 9.72e7 ms is 27 hours. In such windows, non-food IDs are dropped from processed, so
            // they are scanned again.
            val photoIDs = photos.mapNotNull { it["id"] as? String }.toSet()
            processed.retainAll(photoIDs)
        }

        var auswertungsFehler = 0
        var letzterFehler = ""
        var foodHits = 0
        var portraitExcluded = 0
        var dateExcluded = 0

        val workDir = File(ctx.filesDir, "scan-work/${fromMs.toLong()}/previews")
        workDir.mkdirs()

        for (asset in assets) {
            if (cancelled) break
            val id = asset.id.toString()
            if (id in processed) continue
            val uri = MealMedia.uri(asset.id)

            // Stage 1: decode bei max 360px
            val bitmap: Bitmap? = try {
                MealMedia.decode(ctx, uri, 360)
            } catch (error: Throwable) {
                Log.w("mealphotos", "decode $id", error)
                null
            }
            try {
                val exif = MealMedia.exif(ctx, uri)
                val entry = mutableMapOf<String, Any?>(
                    "id" to id, "assetId" to id, "date" to asset.taken.toDouble(),
                    "screenshot" to asset.screenshot, "cloudOnly" to false,
                    "assetStamp" to stamps[id],
                )
                MealMedia.location(exif)?.let { entry["location"] = it }
                // Dateibasiertes Preview
                if (bitmap != null) {
                    val out = File(workDir, "${UUID.randomUUID()}.jpg")
                    if (MealMedia.jpeg(bitmap, out, 88)) entry["uri"] = Uri.fromFile(out).toString()
                }
                allPhotos.removeAll { it["id"] == id }
                allPhotos.add(entry)
                // A failed decode still lists the photo, but finally leaves it out of processed,
                // so the next scan retries it.
                if (bitmap == null) continue

                val foodScore = try {
                    MealFood.foodScore(bitmap)
                } catch (error: Exception) {
                    auswertungsFehler++
                    letzterFehler = error.message ?: ""
                    0f
                }
                // A scoring error yields 0, so that photo counts as non-food.
                if (foodScore < 0.5f) continue
                foodHits++
                if (asset.screenshot) continue
                // The face check only applies to scores from 0.5 up to below 0.8.
                if (foodScore < 0.8f && MealFood.bigFace(bitmap)) {
                    portraitExcluded++
                    continue
                }
                val shotDate = MealMedia.shotDate(exif)?.toDouble() ?: asset.taken.toDouble()
                // Datums-Filter: Exif/Datum muss IM Fenster liegen
                if (shotDate < fromMs || shotDate >= toMs) {
                    dateExcluded++
                    continue
                }
                // Essens-Foto (foodScore >= 0.5)
                val photo = entry.toMutableMap()
                try {
                    photo["foodRecognition"] = MealFood.recognize(ctx, bitmap, true)
                } catch (error: Exception) {
                    // ohne Erkennungsergebnis weiter
                }
                photo["date"] = shotDate
                photo["label"] = "food"
                photo["score"] = foodScore.toDouble()
                // The entry added above is always the last element, so this replaces it with the
                // food version.
                allPhotos[allPhotos.size - 1] = photo
                photos.add(photo)
            } finally {
                if (bitmap != null) processed.add(id)
                // Intermediate checkpoints are always marked cancelled. This also fires when
                // processed did not grow, for example at size 0.
                if (processed.size % 30 == 0) {
                    persist(photos, allPhotos, limited, total, processed, fromMs, toMs, cancelled = true)
                }
                synchronized(lock) { scanDone = processed.size; scanTotal = total }
                sendEvent("onFoodScan", mapOf("done" to processed.size, "total" to total))
                MealScanService.progress(ctx, processed.size, total)
            }
        }

        sendEvent("onFoodScan", mapOf("done" to processed.size, "total" to total))
        // Read the flag once so that the checkpoint and the result report the same value.
        val wasCancelled = this.cancelled
        persist(photos, allPhotos, limited, total, processed, fromMs, toMs, wasCancelled)
        return mapOf(
            "photos" to photos,
            "allPhotos" to allPhotos,
            "limited" to limited,
            "total" to total,
            "done" to processed.size,
            "unread" to max(0, total - processed.size),
            "cancelled" to wasCancelled,
            "recognitionErrors" to auswertungsFehler,
            "recognitionError" to letzterFehler,
            "debugLabels" to emptyList<String>(),
            "foodHits" to foodHits,
            "portraitExcluded" to portraitExcluded,
            "dateExcluded" to dateExcluded,
        )
    }

    private fun persist(photos: List<MutableMap<String, Any?>>, allPhotos: List<MutableMap<String, Any?>>,
                        limited: Boolean, total: Int, processed: Set<String>,
                        from: Double, to: Double, cancelled: Boolean) {
        val map: Map<String, Any?> = mapOf(
            "photos" to photos, "allPhotos" to allPhotos, "limited" to limited,
            "total" to total, "done" to processed.size, "cancelled" to cancelled,
            "processedIDs" to processed.toList(),
        )
        try {
            val cp = checkpoint(from, to)
            val tmp = File("${cp.path}.tmp")
            tmp.writeText(toJson(map).toString())
            // The new checkpoint is written to a temp file first and then replaces the old one by
            // rename, instead of being overwritten in place.
            tmp.renameTo(cp)
        } catch (e: Exception) {}
    }
}
