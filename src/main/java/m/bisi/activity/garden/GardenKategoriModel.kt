/*
 * Category record with id, name and an icon source that Glide loads in GardenKategoriAdapter.
 */
package m.bisi.activity.garden

data class GardenKategoriModel(var id:Int,var nama:String,var icondir:String)
