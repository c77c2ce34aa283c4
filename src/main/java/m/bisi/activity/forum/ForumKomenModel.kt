/*
 * Holds one forum comment and implements Parcelable, so it can be written to and rebuilt from a
 * Parcel, for example when passed in an Intent or Bundle.
 */
package m.bisi.activity.forum

import android.os.Parcel
import android.os.Parcelable

data class ForumKomenModel(
    var id: Int,
    var forum_id: Int,
    var phone: String,
    var imagedir: String,
    var filedir: String?,
    var isi: String,
    var tipe: String,
    var status_pesan: String,
    var name: String,
    var created_at: String
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them. Only filedir keeps a null,
     * while the others call toString, so a null read becomes the text "null".
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString(),
        parcel.readString().toString()
    )

    /**
     * The write order must match the reading constructor field for field, or values land in the
     * wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(forum_id)
        parcel.writeString(phone)
        parcel.writeString(imagedir)
        parcel.writeString(filedir)
        parcel.writeString(isi)
        parcel.writeString(tipe)
        parcel.writeString(status_pesan)
        parcel.writeString(name)
        parcel.writeString(created_at)
    }

    /**
     * Returns 0 because no file descriptors are stored.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The platform looks for a companion named CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ForumKomenModel> {
        override fun createFromParcel(parcel: Parcel): ForumKomenModel {
            return ForumKomenModel(parcel)
        }

        override fun newArray(size: Int): Array<ForumKomenModel?> {
            return arrayOfNulls(size)
        }
    }
}
