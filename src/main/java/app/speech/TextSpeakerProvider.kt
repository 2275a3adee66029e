/*
 * Supplies the single TextSpeaker object as the overlays' lazy initializer.
 */
package app.speech

import app.system.TextSpeaker

object TextSpeakerProvider : () -> TextSpeaker {
    override fun invoke(): TextSpeaker {
        return TextSpeaker
    }
}
