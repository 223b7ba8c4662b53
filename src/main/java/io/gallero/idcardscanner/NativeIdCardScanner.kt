/*
 * Wraps a native scanner object through JNI. Construction creates the native object and keeps its
 * handle in nativePtr, each public method forwards that handle to a matching native function, and
 * finalize releases it. A scan accepts a Bitmap, JPEG bytes or an NV21 frame and returns a
 * nullable IdScanResult. The scan and configuration methods are @Synchronized on the instance, so
 * calls from different threads reach the shared native object one at a time.
 */
package io.gallero.idcardscanner

import android.graphics.Bitmap
import android.graphics.Rect

class NativeIdCardScanner(tessDataPath: String, accumulateFrames: Boolean) {
    private external fun ctor(tessDataPath: String, accumulateFrames: Boolean): Long
    private external fun dtor(nativePtr: Long)
    private external fun setAcceptedSharpnessScoreNative(nativePtr: Long, acceptedSharpnessScore: Float)
    private external fun setAcceptedDocumentTypesNative(nativePtr: Long, acceptedDocumentTypes: List<IdScanResult.DocumentType>)
    private external fun jniScanBitmap(nativePtr: Long, bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int): IdScanResult?
    private external fun jniScanJpeg(nativePtr: Long, jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int): IdScanResult?
    private external fun jniScanNv21(nativePtr: Long, nv21: ByteArray, width: Int, height: Int, orientation: Int, finderRect: Rect?, shouldRecognize: Boolean): IdScanResult?
    private external fun clearNative(nativePtr: Long)

    /**
     * Set once during construction from the constructor arguments, then passed to every native
     * call, including dtor.
     */
    private val nativePtr = ctor(tessDataPath, accumulateFrames)

    @Synchronized
    fun scanBitmap(bitmap: Bitmap, shouldRecognize: Boolean, orientation: Int) = jniScanBitmap(nativePtr, bitmap, shouldRecognize, orientation)

    @Synchronized
    fun scanJpeg(jpeg: ByteArray, shouldRecognize: Boolean, orientation: Int) = jniScanJpeg(nativePtr, jpeg, shouldRecognize, orientation)

    /**
     * Because orientation and finderRect have defaults that come before shouldRecognize, callers
     * who omit them must pass shouldRecognize as a named argument.
     */
    @Synchronized
    fun scanNv21(
        nv21: ByteArray,
        width: Int,
        height: Int,
        orientation: Int = 0,
        finderRect: Rect? = null,
        shouldRecognize: Boolean
    ): IdScanResult? {
        return jniScanNv21(nativePtr, nv21, width, height, orientation, finderRect, shouldRecognize)
    }

    @Synchronized
    fun setAcceptedSharpnessScore(acceptedSharpnessScore: Float) {
        setAcceptedSharpnessScoreNative(nativePtr, acceptedSharpnessScore)
    }

    @Synchronized
    fun setAcceptedDocumentTypes(acceptedDocumentTypes: List<IdScanResult.DocumentType>) {
        setAcceptedDocumentTypesNative(nativePtr, acceptedDocumentTypes)
    }

    @Synchronized
    fun clear() {
        clearNative(nativePtr)
    }

    // will be called from the garbage collector thread
    fun finalize() {
        dtor(nativePtr)
    }
}
