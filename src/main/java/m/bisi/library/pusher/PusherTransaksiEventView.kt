/*
 * Receives a transaction update already parsed into a TransactionModel.
 */
package m.bisi.library.pusher

import m.bisi.activity.transaction.TransactionModel

interface PusherTransaksiEventView {
    fun pusherEventUpdate(data: TransactionModel)
}
