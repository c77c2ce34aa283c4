/*
 * Holds one shipping package option (name, price, day) and makes it Parcelable so it can be passed
 * as an Intent extra, field by field in a fixed order.
 */
package m.bisi.activity.checkout.pengiriman

import android.os.Parcel
import android.os.Parcelable

data class PaketModel (
    var name: String,
    var price: Int,
    var day: String
): Parcelable
{
    // Reads fields in the same order that writeToParcel writes them: string, int, string. Because
    // of toString(), a null string comes back as the text "null".
    constructor(parcel: Parcel) : this(
        parcel.readString().toString(),
        parcel.readInt(),
        parcel.readString().toString()
    )
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(price)
        parcel.writeString(day)
    }
    override fun describeContents(): Int {
        return 0
    }
    companion object CREATOR : Parcelable.Creator<PaketModel> {
        override fun createFromParcel(parcel: Parcel): PaketModel {
            return PaketModel(parcel)
        }
        override fun newArray(size: Int): Array<PaketModel?> {
            return arrayOfNulls(size)
        }
    }
}
