/*
 * Stands in for the native scanner library under Robolectric: it finds the dark document on a
 * light frame, rejects soft frames, crops and classifies it by shape, and reads no text.
 */
package io.gallero.idcardscanner

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import io.gallero.genericdocument.entity.GenericDocument
import io.gallero.idcardscanner.IdScanResult.DocumentType
import io.gallero.idcardscanner.IdScanResult.DocumentType.*
import io.gallero.idcardscanner.IdScanResult.RecognitionStatus
import io.gallero.idcardscanner.IdScanResult.RecognitionStatus.*
import kotlin.math.abs
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(NativeIdCardScanner::class)
class ShadowNativeIdCardScanner {
    private var accumulateFrames = false
    private var acceptedSharpnessScore = 0f
    private var acceptedDocumentTypes = DocumentType.values().toList() - Junk
    private var lastFound: IdScanResult? = null

    @Implementation
    fun ctor(tessDataPath: String, accumulateFrames: Boolean) = 1L.also { this.accumulateFrames = accumulateFrames }

    @Implementation
    fun dtor(nativePtr: Long) = clearNative(nativePtr)

    @Implementation
    fun setAcceptedSharpnessScoreNative(nativePtr: Long, score: Float) { acceptedSharpnessScore = score }

    @Implementation
    fun setAcceptedDocumentTypesNative(nativePtr: Long, types: List<DocumentType>) { acceptedDocumentTypes = types }

    @Implementation
    fun jniScanBitmap(nativePtr: Long, bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int) = scan(bitmap, shouldRecognize, orientation)

    @Implementation
    fun jniScanJpeg(nativePtr: Long, jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int) =
        scan(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size), shouldRecognize, orientation)

    @Implementation
    fun jniScanNv21(nativePtr: Long, nv21: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect?, shouldRecognize: Boolean): IdScanResult {
        val grey = IntArray(width * height) { (nv21[it].toInt() and 0xff).let { y -> Color.rgb(y, y, y) } }
        val frame = Bitmap.createBitmap(grey, width, height, Bitmap.Config.ARGB_8888)
        val area = finderRect ?: Rect(0, 0, width, height)
        return scan(Bitmap.createBitmap(frame, area.left, area.top, area.width(), area.height()), shouldRecognize, orientation)
    }

    @Implementation
    fun clearNative(nativePtr: Long) { lastFound = null }

    private fun scan(frame: Bitmap, shouldRecognize: Boolean, orientation: Int): IdScanResult {
        val w = frame.width
        val lum = IntArray(w * frame.height).also { frame.getPixels(it, 0, w, 0, 0, w, frame.height) }
            .map { (Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000 }
        val dark = lum.indices.filter { lum[it] < 128 }
        if (dark.isEmpty()) return error(ErrorNothingFound)
        val steps = lum.chunked(w).flatMap { it.zipWithNext { a, b -> abs(a - b) } } + lum.zip(lum.drop(w)) { a, b -> abs(a - b) }
        if (steps.max() / 255f < acceptedSharpnessScore) return error(ErrorTooBlurry)
        val left = dark.minOf { it % w }
        val top = dark.first() / w
        val turn = Matrix().apply { setRotate(orientation.toFloat()) }
        val crop = Bitmap.createBitmap(frame, left, top, dark.maxOf { it % w } - left + 1, dark.last() / w - top + 1, turn, false)
        val type = if (crop.width >= 1.5f * crop.height) DeIdFront else DePassport
        if (type !in acceptedDocumentTypes) return error(ErrorNothingFound)
        val status = if (shouldRecognize) Success else SuccessFound
        return IdScanResult(status, type, emptyList(), crop, GenericDocument().takeIf { shouldRecognize }).also {
            if (accumulateFrames) lastFound = it
        }
    }

    /** A frame that finds nothing gives the last found result, kept only with accumulateFrames. */
    private fun error(status: RecognitionStatus) =
        lastFound.takeIf { status == ErrorNothingFound } ?: IdScanResult(status, Junk, emptyList(), null, null)
}
