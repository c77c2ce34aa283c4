/*
 * Holds one category: its status key, display caption and selection flag.
 */
package m.bisi.activity.transaction

data class TransactionKategoriModel(var status: String, var caption: String, var isSelect: Boolean)
