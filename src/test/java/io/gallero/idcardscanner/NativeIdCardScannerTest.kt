/*
 * Robolectric tests run NativeIdCardScanner's bitmap, JPEG and NV21 scans on synthetic 160x120
 * grey frames, where a black rectangle on white stands for a document. Each test builds a frame
 * with the helpers, scans it and checks the status, document type or crop size. Settings such as
 * sharpness score, accepted types and frame accumulation stay on a scanner, so they are set before
 * the scans they affect.
 */
package io.gallero.idcardscanner

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import io.gallero.idcardscanner.IdScanResult.DocumentType.*
import io.gallero.idcardscanner.IdScanResult.Field.Type.*
import io.gallero.idcardscanner.IdScanResult.RecognitionStatus.*
import java.io.ByteArrayOutputStream
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeIdCardScannerTest {
    /**
     * JUnit creates a new test instance for each test method, so settings changed on this scanner
     * never carry over to another test.
     */
    private val scanner = NativeIdCardScanner("tessdata", false)
    /**
     * Rect's right and bottom are exclusive, so the card is 90 by 50 pixels and wider than it is
     * tall.
     */
    private val card = Rect(20, 30, 110, 80)
    private val blank = frame { _, _ -> 255 }

    /** A 160x120 grey frame of luminance lum(x, y). */
    private fun frame(lum: (Int, Int) -> Int) = Bitmap.createBitmap(IntArray(160 * 120) {
        // Index it maps row-major to x = it % 160 and y = it / 160; clamping holds values such as
        // the soft box's 640 at 255.
        val l = lum(it % 160, it / 160).coerceIn(0, 255)
        Color.rgb(l, l, l)
    }, 160, 120, Bitmap.Config.ARGB_8888)

    private fun frame(box: Rect) = frame { x, y -> if (box.contains(x, y)) 0 else 255 }

    @Test
    fun scanBitmapCropsACardThenFindsNothingInABlankFrame() {
        val found = scanner.scanBitmap(frame(card), false, 0)!!
        assertEquals(SuccessFound to DeIdFront, found.status to found.documentType)
        assertEquals(90 to 50, found.croppedImage!!.width to found.croppedImage!!.height)
        assertEquals(ErrorNothingFound, scanner.scanBitmap(blank, false, 0)!!.status)
    }

    @Test
    fun scanJpegRecognizesAPassport() {
        // This box is 60 wide and 80 tall, so it is taller than wide.
        val jpeg = ByteArrayOutputStream().also { frame(Rect(40, 20, 100, 100)).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val result = scanner.scanJpeg(jpeg.toByteArray(), true, 0)!!
        assertEquals(Success to DePassport, result.status to result.documentType)
    }

    @Test
    fun scanNv21HonoursFinderRectAndOrientation() {
        // NV21 holds 160*120 luma bytes followed by half as many chroma bytes, 160*180 in all.
        // Byte -1 is unsigned 255, which is white, and rows 120 and up stay white.
        val nv21 = ByteArray(160 * 180) { if (card.contains(it % 160, it / 160)) 0 else -1 }
        // The finder rect spans x 120 to 159, to the right of the card's last column 109.
        assertEquals(ErrorNothingFound, scanner.scanNv21(nv21, 160, 120, 0, Rect(120, 0, 160, 120), false)!!.status)
        // Orientation 90 swaps the crop's sides, so the 90 by 50 card comes back 50 wide and 90
        // tall.
        val crop = scanner.scanNv21(nv21, 160, 120, 90, shouldRecognize = false)!!.croppedImage!!
        assertEquals(50 to 90, crop.width to crop.height)
    }

    @Test
    fun setAcceptedSharpnessScoreRejectsASoftBox() {
        // Luminance rises by 8 for each pixel of distance from (80, 60) and reaches white at
        // distance 32, so the spot has no sharp edge.
        val softBox = frame { x, y -> 8 * maxOf(abs(x - 80), abs(y - 60)) }
        scanner.setAcceptedSharpnessScore(0.5f)
        assertEquals(ErrorTooBlurry, scanner.scanBitmap(softBox, false, 0)!!.status)
        scanner.setAcceptedSharpnessScore(0f)
        assertEquals(SuccessFound, scanner.scanBitmap(softBox, false, 0)!!.status)
    }

    @Test
    fun setAcceptedDocumentTypesRejectsOtherTypes() {
        scanner.setAcceptedDocumentTypes(listOf(DePassport))
        assertEquals(ErrorNothingFound, scanner.scanBitmap(frame(card), false, 0)!!.status)
    }

    @Test
    fun accumulatedFramesKeepTheCardUntilClear() {
        val accumulating = NativeIdCardScanner("tessdata", true)
        accumulating.scanBitmap(frame(card), false, 0)
        assertEquals(DeIdFront, accumulating.scanBitmap(blank, false, 0)!!.documentType)
        accumulating.clear()
        assertEquals(ErrorNothingFound, accumulating.scanBitmap(blank, false, 0)!!.status)
    }

    @Test
    fun isMrzTypeMatchesOnlyMrzSubFields() {
        assertTrue(MRZSurname.isMrzType())
        assertFalse(MRZ.isMrzType())
        assertFalse(Surname.isMrzType())
    }
}
