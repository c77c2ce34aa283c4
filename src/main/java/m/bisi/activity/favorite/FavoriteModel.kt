/*
 * Pairs a source tag with an untyped payload that the adapter casts.
 */
package m.bisi.activity.favorite

data class FavoriteModel(
    var from:String,
    var data: Any
)
