package recognition

import android.content.Context
import android.media.Image
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

object TextRecognizer {

    /**
     * Blocks until the text of the captured frame is recognised; null when recognition fails.
     */
    fun recognize(context: Context, image: Image): Text? = try {
        // A new client for each call, closed by use once the result arrives.
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS).use {
            // Tasks.await blocks and throws on the main thread; rotation 0 treats the frame as
            // upright.
            Tasks.await(it.process(InputImage.fromMediaImage(image, 0)))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Any failure, interruption included, gives null.
        null
    }
}
