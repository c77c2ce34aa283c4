/*
 * Holds an id, a name and a detail that Android can write into a Parcel and rebuild from one; the
 * Parcel constructor must read the fields in the same order that writeToParcel writes them: int,
 * then two strings.
 */
package m.bisi.activity.checkout.pengiriman

import android.os.Parcel
import android.os.Parcelable

data class PengirimanModel(
    var id: Int,
    var name: String,
    var detail: String
) : Parcelable {
    /**
     * A null string from the Parcel becomes the text "null" through Kotlin's toString on a
     * nullable value, so name and detail are never null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(detail)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this companion by the name CREATOR to rebuild instances when the model is
     * passed between components.
     */
    companion object CREATOR : Parcelable.Creator<PengirimanModel> {
        override fun createFromParcel(parcel: Parcel): PengirimanModel {
            return PengirimanModel(parcel)
        }

        override fun newArray(size: Int): Array<PengirimanModel?> {
            return arrayOfNulls(size)
        }
    }

}
