/*
 * Mutable data holder pairing an integer id with an imagedir string.
 */
package m.bisi.activity.store

data class ImageStoreModel(
    var id: Int,
    var imagedir: String
)
