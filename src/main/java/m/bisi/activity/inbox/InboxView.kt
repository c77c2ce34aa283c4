/*
 * Callbacks the inbox presenter uses to hand successful results to the screen.
 */
package m.bisi.activity.inbox

import m.bisi.activity.checkout.alamat.LokasiModel

interface InboxView {
    fun onInboxSubmit()
    fun onInboxTopicList(datas: List<LokasiModel>)
}
