/*
 * Carries one text, its translation, a status and its screen bounds between components as a
 * Parcelable, for example in an intent's "nodes" list.
 */
package app.ui

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelCompat

/**
 * One on-screen text and its translation; status 1 is translated, -1 failed.
 */
class TranslatedNode(val text: String, val translation: String?, val status: Int, val rect: Rect) : Parcelable {

    /**
     * The write order must match the read order in createFromParcel: text, translation, status,
     * rect.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(text)
        dest.writeString(translation)
        dest.writeInt(status)
        dest.writeParcelable(rect, flags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<TranslatedNode> {
        /**
         * A null text reads back as "", and a null rect reads back as an empty Rect, so the
         * constructor's non-null types hold.
         */
        override fun createFromParcel(source: Parcel) = TranslatedNode(
            source.readString() ?: "",
            source.readString(),
            source.readInt(),
            ParcelCompat.readParcelable(source, Rect::class.java.classLoader, Rect::class.java) ?: Rect()
        )

        override fun newArray(size: Int) = arrayOfNulls<TranslatedNode>(size)
    }
}
