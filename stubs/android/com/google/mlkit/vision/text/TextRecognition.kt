// Stand-in for ML Kit text recognition, which runs only as native code on a device: the members the
// project calls. It hands the frame to Debian's Tesseract (`tesseract FILE stdout`) as a PPM image
// and answers what Tesseract reads; a failure is the task's exception.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.io.IOException

class Text(val text: String)

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(Text(read(image)))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The first plane is RGBA; each pixel's red, green and blue bytes go to the PPM. */
    private fun read(image: InputImage): String {
        val frame = image.mediaImage
        val plane = frame.planes[0]
        val buffer = plane.buffer
        val ppm = File.createTempFile("frame", ".ppm")
        try {
            ppm.outputStream().buffered().use { out ->
                out.write("P6\n${frame.width} ${frame.height}\n255\n".toByteArray())
                for (y in 0 until frame.height) for (x in 0 until frame.width) {
                    val at = y * plane.rowStride + x * plane.pixelStride
                    for (c in 0..2) out.write(buffer.get(at + c).toInt())
                }
            }
            val tesseract = ProcessBuilder("tesseract", ppm.path, "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val words = tesseract.inputStream.bufferedReader().readText()
            if (tesseract.waitFor() != 0) throw IOException("tesseract failed on ${ppm.path}")
            return words.trim()
        } finally {
            ppm.delete()
        }
    }

    override fun close() = Unit
}

object TextRecognition {
    /**
     * options is ignored in this stub; ML Kit builds its recognizer from the options given.
     */
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
