/*
 * Holds a banner's id, an active value and its image path.
 */
package m.bisi.activity.home

data class HomeBannerModel(
    var id : Int,
    var active : Int,
    var imagedir : String
)
