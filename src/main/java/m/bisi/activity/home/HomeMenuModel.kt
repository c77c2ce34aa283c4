/*
 * A menu entry: its caption text and its icon's drawable resource id.
 */
package m.bisi.activity.home

data class HomeMenuModel(
    var caption : String,
    var image : Int
)
