/*
 * Holds the two strings parsed from the "message" object of the garden-select response.
 */
package m.bisi.activity.garden

data class GardenSelectModel (
    var home_garden: String,
    var urban_farming: String
)
