/*
 * Holds one instruction group: its title, detail lines and expansion flag.
 */
package m.bisi.activity.checkout.bca

data class BcaPetunjukModel(
    var title: String,
    var detail: MutableList<String>,
    var isExpand: Boolean
)
