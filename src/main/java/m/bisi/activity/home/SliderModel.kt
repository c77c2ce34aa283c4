/*
 * One slider entry: its id and the image path to show.
 */
package m.bisi.activity.home

data class SliderModel(
    var id : Int,
    var imagedir : String
)
