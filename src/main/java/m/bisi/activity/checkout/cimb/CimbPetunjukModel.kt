/*
 * Holds one instruction section: its title, its detail lines and whether it is expanded.
 */
package m.bisi.activity.checkout.cimb

data class CimbPetunjukModel(var title: String, var detail: List<String>, var isExpand: Boolean)
