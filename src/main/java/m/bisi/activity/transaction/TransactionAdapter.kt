/*
 * Shows transactions in a RecyclerView, one history row per item, and keeps that list in step with
 * page loads and single-item changes. The adapter edits the list given to its constructor in place
 * and tells the view which rows changed. Each ViewHolder fills its row from one TransactionModel
 * and passes taps to the listener it received when it was created.
 */
package m.bisi.activity.transaction

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.tmplt_history.view.*
import m.bisi.R
import m.bisi.colorStatus
import m.bisi.formatRupiah
import m.bisi.prettyTanggal
import m.bisi.readLang
import m.bisi.readableStatusEn
import m.bisi.readableStatusId

class TransactionAdapter (val data: MutableList<TransactionModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each ViewHolder copies this when it is created, so setClick must run before rows are first
     * built; holders made earlier keep the old value.
     */
    private var onClick: ((TransactionModel) -> Unit)? = null

    fun setClick(onClick: (TransactionModel) -> Unit){
        this.onClick = onClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.tmplt_history, parent, false), onClick
        )
    }
    /**
     * Empties and refills the constructor's list itself, so the caller's list changes too, then
     * redraws every row.
     */
    fun setDatas(data:List<TransactionModel>){
        this.data.clear()
        this.data.addAll(data)
        this.notifyDataSetChanged()
    }
    fun addDatas(data: List<TransactionModel>){
        this.data.addAll(data)
        this.notifyDataSetChanged()
    }

    /**
     * Inserts or replaces by id: an existing id is overwritten at its last position and only that
     * row redraws, while an unknown id goes to index 0, so a new transaction shows at the top.
     */
    fun updateData(data: TransactionModel) {
        if (this.data.find { transaksi -> transaksi.id == data.id } != null) {
            val index = this.data.indexOfLast { transaksi -> transaksi.id == data.id }
            this.data[index] = data
            this.notifyItemChanged(index)
        } else {
            this.data.add(0, data)
            this.notifyItemInserted(0)
        }
    }
    fun deleteData(data: TransactionModel){
        // An id not in the list (another tab, a page not loaded) gives -1, and nothing is removed.
        val index = this.data.indexOfLast { transaksi -> transaksi.id == data.id }
        if (index < 0) return
        this.data.removeAt(index)
        notifyItemRemoved(index)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ViewHolder).bindData(data[position])
    }
    override fun getItemCount() = data.size
    class ViewHolder(
        override val containerView: View,
        val onClick: ((TransactionModel) -> Unit)?
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        fun bindData(data: TransactionModel){
            // A transaction with no total clears the text a reused row may still show.
            containerView.tvTotalBayar.text = data.price_total?.let {
                it.toString().formatRupiah()
            }
            containerView.tvKodeTransaksi.text = "ID: ${data.kode_transaksi}"
            containerView.tvDate.text = data.date?.let {
                it.prettyTanggal("dd MMM yyy HH:mm", "yyyy-MM-dd HH:mm:ss")
            }

            // Any language other than "id" gets the English status labels.
            containerView.tvStatus.text = if (readLang(containerView.context) == "id"){
                readableStatusId(data.status)
            } else {
                readableStatusEn(data.status)
            }
            containerView.cardStatus.setCardBackgroundColor(Color.parseColor(
                colorStatus(data.status)))
            // Set again on every bind so that a reused row reports the transaction it now shows.
            containerView.setOnClickListener {
                onClick?.invoke(data)
            }
        }
    }
}
