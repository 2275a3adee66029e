// Stand-in for ML Kit language identification, which is not served here (its Play-services
// variant needs a device): the members the project calls, handing the work on to the
// language-detector library (optimaize) and its built-in language profiles.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.io.Closeable

class IdentifiedLanguage(val languageTag: String, val confidence: Float)

class LanguageIdentifier internal constructor() : Closeable {

    /** The likeliest languages first; "und" alone when none is recognised. */
    fun identifyPossibleLanguages(text: String): Task<List<IdentifiedLanguage>> {
        val found = detector.getProbabilities(textFactory.forText(text))
            .map { IdentifiedLanguage(it.locale.language, it.probability.toFloat()) }
        // The task is already complete when returned; ML Kit's own client completes it
        // asynchronously.
        return Tasks.forResult(found.ifEmpty { listOf(IdentifiedLanguage("und", 1f)) })
    }

    override fun close() = Unit

    private companion object {
        val detector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(LanguageProfileReader().readAllBuiltIn())
                .build()
        }
        val textFactory by lazy { CommonTextObjectFactories.forDetectingShortCleanText() }
    }
}

object LanguageIdentification {
    @JvmStatic
    fun getClient() = LanguageIdentifier()
}
