/*
 * The callback the presenter invokes with the parsed StoreModel after a successful detail request.
 */
package m.bisi.activity.store

interface StoreDetailView {
    fun onDetailStore(data : StoreModel)
}
