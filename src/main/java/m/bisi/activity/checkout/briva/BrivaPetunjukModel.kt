/*
 * A titled list of detail strings with a mutable expanded flag.
 */
package m.bisi.activity.checkout.briva

data class BrivaPetunjukModel(
    var title: String,
    var detail: MutableList<String>,
    var isExpand: Boolean
)
