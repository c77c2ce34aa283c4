/*
 * Holds one forum post, with its like and tanggapan lists, and turns it into an Android Parcel so
 * it can travel in an Intent extra, as ForumNewActivity does when it returns a sent post.
 * writeToParcel and the Parcel constructor must keep the same field order, and CREATOR rebuilds
 * instances from that stream.
 */
package m.bisi.activity.forum

import android.os.Parcel
import android.os.Parcelable

data class ForumModel(var id:Int,
                      var phone:String,
                      var imagedir:String,
                      var filedir:String?,
                      var isi:String,
                      var status_pesan:String,
                      var key:String,
                      var tipe:String,
                      var lat:String,
                      var lng:String,
                      var name:String,
                      var created_at:String?,
                      var like: ArrayList<ForumLikeModel>?,
                      var tanggapan:ArrayList<ForumKomenModel>?):Parcelable{
    /**
     * Reads fields in exactly the order writeToParcel writes them. Each String wrapped in a
     * template becomes the text "null" if the parcel holds null, while filedir and created_at stay
     * null; a list written as null comes back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        "${parcel.readString()}",
        "${parcel.readString()}",
        parcel.readString(),
        "${parcel.readString()}",
        "${parcel.readString()}",
        "${parcel.readString()}",
        "${parcel.readString()}",
        "${parcel.readString()}",
        "${parcel.readString()}",
        "${parcel.readString()}",
        parcel.readString(),
        parcel.createTypedArrayList(ForumLikeModel.CREATOR),
        parcel.createTypedArrayList(ForumKomenModel.CREATOR)){

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(phone)
        parcel.writeString(imagedir)
        parcel.writeString(filedir)
        parcel.writeString(isi)
        parcel.writeString(status_pesan)
        parcel.writeString(key)
        parcel.writeString(tipe)
        parcel.writeString(lat)
        parcel.writeString(lng)
        parcel.writeString(name)
        parcel.writeString(created_at)
        // like and tanggapan are written as typed lists and read back through
        // ForumLikeModel.CREATOR and ForumKomenModel.CREATOR, so both element types must be
        // Parcelable.
        parcel.writeTypedList(like)
        parcel.writeTypedList(tanggapan)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ForumModel> {
        override fun createFromParcel(parcel: Parcel): ForumModel {
            return ForumModel(parcel)
        }

        override fun newArray(size: Int): Array<ForumModel?> {
            return arrayOfNulls(size)
        }
    }


}
