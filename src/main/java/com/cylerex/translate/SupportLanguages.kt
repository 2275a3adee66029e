package com.cylerex.translate

/**
 * Languages the translation can target, as ISO 639-1 codes.
 */
val supportLanguages = setOf(
    "ar", "de", "en", "es", "fr", "hi", "id", "it", "ja", "ko", "nl", "pl", "pt", "ru", "th", "tr", "uk", "vi", "zh"
)
