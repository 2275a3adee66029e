// Plain stand-in for ML Kit text recognition, which runs only as native code on a device: the
// members the project calls. It reads no text from the image: every result is empty.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable

class Text(val text: String)

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = Tasks.forResult(Text(""))

    override fun close() = Unit
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}
