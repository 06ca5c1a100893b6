/*
 * Finds a face in bitmaps and reports a square crop box for it to a callback. The Mobile Vision
 * FaceDetector runs in fast mode, tracks only the most prominent face and does no landmark or
 * classification work. Each bitmap given to analysis becomes a frame. The MultiProcessor factory
 * creates a GraphicFaceTracker for each tracked face. The tracker turns the face box into a crop
 * rectangle and posts it to onFace on the main thread. When the face is lost or tracking ends, it
 * posts Rectangle(-1, -1, -1, -1) instead, so callers must treat negative values as "no face".
 * Call release once the detector is no longer needed.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.capture

import android.graphics.Bitmap
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.classes.geometry.Rectangle
import com.evsaria.dev.java.tools.ToolsThreads

class Detector (private val onFace: (cropRect: Rectangle) -> Unit) {

    companion object {
        /**
         * Divisor applied to the squared box, so the reported crop has 80% of its side.
         */
        private const val SCALE = 1.25f
    }

    private val detector : FaceDetector

    init {
        detector = FaceDetector.Builder(SupAndroid.appContext)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setMode(FaceDetector.FAST_MODE)
                .setProminentFaceOnly(true)
                .setMinFaceSize(0f)
                .build()

        detector.setProcessor(
                MultiProcessor.Builder(GraphicFaceTrackerFactory())
                        .build()
        )
    }

    fun analysis(bitmap: Bitmap?) {
        // A null frame is dropped, and no callback fires for it.
        if(bitmap == null) return
        detector.receiveFrame(Frame.Builder().setBitmap(bitmap).build())
    }

    fun release() {
        detector.release()
    }

    inner class GraphicFaceTracker : com.google.android.gms.vision.Tracker<com.google.android.gms.vision.face.Face>() {

        override fun onNewItem(faceId: Int, face: Face) {}

        override fun onDone() {
            // Every argument is -1, which is the same "no face" signal that onMissing sends.
            ToolsThreads.main {onFace.invoke(Rectangle(-1f, -1f, -1f, -1f))}
        }

        override fun onUpdate(detectionResults: com.google.android.gms.vision.Detector.Detections<Face>, face: Face) {
            val position = face.position

            // Cut off the upper 30% of the face box and make it square
            var x = position.x
            var y = position.y + face.height / 100f * 30f
            var w = face.width
            var h = face.height - face.height / 100f * 30f

            // After these two branches w equals h. The shorter side grows to match the longer one,
            // and the shift of half the difference keeps the box centred. Example: face x=100,
            // y=50, w=200, h=300 gives y=140, h=210 after the cut, and then x=95, w=210.
            if (w > h) {
                y += (h - w) / 2
                h = w
            }
            if (h > w) {
                x += (w - h) / 2
                w = h
            }

            // Shrink the box around its center
            val scaledW = w / SCALE
            val scaledH = h / SCALE
            // Continuing the example, 210 / 1.25 = 168, so x = 95 + 105 - 84 = 116 and y = 140 +
            // 105 - 84 = 161.
            x = x + w / 2f - scaledW / 2
            y = y + h / 2f - scaledH / 2

            val rectangle = Rectangle(x, y, scaledW, scaledH)
            ToolsThreads.main {onFace.invoke(rectangle)}
        }

        override fun onMissing(detectionResults: com.google.android.gms.vision.Detector.Detections<Face>) {
            ToolsThreads.main {onFace.invoke(Rectangle(-1f, -1f, -1f, -1f))}
        }

    }

    private inner class GraphicFaceTrackerFactory : MultiProcessor.Factory<Face> {
        override fun create(face: Face): Tracker<Face> {
            return GraphicFaceTracker()
        }
    }
}
