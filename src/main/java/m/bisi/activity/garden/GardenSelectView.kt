/*
 * The presenter calls this to hand parsed garden-select data to its screen.
 */
package m.bisi.activity.garden

interface GardenSelectView {
    fun onGardenSelect(datas: GardenSelectModel)
}
