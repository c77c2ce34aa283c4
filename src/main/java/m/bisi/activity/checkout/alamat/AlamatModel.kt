/*
 * Address record passed between Android components as a Parcelable. writeToParcel flattens the id
 * and nine strings into a Parcel, and CREATOR rebuilds an instance through the Parcel constructor,
 * so both sides must keep the same field order.
 */
package m.bisi.activity.checkout.alamat

import android.os.Parcel
import android.os.Parcelable

data class AlamatModel(
    var id: Int,
    var judul: String,
    var alamat: String,
    var utama: String,
    var province_id: String,
    var province_name: String,
    var kabupaten_id: String,
    var kabupaten_name: String,
    var kecamatan_id: String,
    var kecamatan_name: String
) : Parcelable {
    /**
     * Reads fields in exactly the sequence writeToParcel writes them, so adding or reordering a
     * property means changing both places.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(judul)
        parcel.writeString(alamat)
        parcel.writeString(utama)
        parcel.writeString(province_id)
        parcel.writeString(province_name)
        parcel.writeString(kabupaten_id)
        parcel.writeString(kabupaten_name)
        parcel.writeString(kecamatan_id)
        parcel.writeString(kecamatan_name)
    }

    /**
     * Zero means no file descriptors are among the flattened contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this static CREATOR field when it rebuilds the class from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<AlamatModel> {
        override fun createFromParcel(parcel: Parcel): AlamatModel {
            return AlamatModel(parcel)
        }

        override fun newArray(size: Int): Array<AlamatModel?> {
            return arrayOfNulls(size)
        }
    }

}
