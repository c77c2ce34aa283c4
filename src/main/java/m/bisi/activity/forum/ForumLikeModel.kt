/*
 * Holds one forum like record and makes it Parcelable by hand. writeToParcel writes the six fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order.
 */
package m.bisi.activity.forum

import android.os.Parcel
import android.os.Parcelable

data class ForumLikeModel(var id : Int, var forum_id : Int, var phone : String, var imagedir : String, var name : String, var created_at : String?) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly. toString() keeps the three String fields
     * non-null, so a null read becomes the text null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString().toString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(forum_id)
        parcel.writeString(phone)
        parcel.writeString(imagedir)
        parcel.writeString(name)
        parcel.writeString(created_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this field, named CREATOR, to rebuild instances and arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ForumLikeModel> {
        override fun createFromParcel(parcel: Parcel): ForumLikeModel {
            return ForumLikeModel(parcel)
        }

        override fun newArray(size: Int): Array<ForumLikeModel?> {
            return arrayOfNulls(size)
        }
    }

}
