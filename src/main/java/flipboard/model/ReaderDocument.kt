package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import flipboard.json.JsonUtils

/**
 * An article prepared for the reader view; payload.document is what the reader page renders. It
 * travels between screens as its JSON.
 */
class ReaderDocument(val payload: Payload?) : Parcelable {
    class Payload(val document: Map<String, Any?>? = null)

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(payload?.let { JsonUtils.toJson(it) })
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ReaderDocument> {
        override fun createFromParcel(parcel: Parcel): ReaderDocument =
            ReaderDocument(parcel.readString()?.let { JsonUtils.fromJson(it, Payload::class.java) })

        override fun newArray(size: Int): Array<ReaderDocument?> = arrayOfNulls(size)
    }
}
