/*
 * Receives the parsed branch list when the presenter's request returns code 200.
 */
package m.bisi.activity.branch

interface BranchView {
    fun onBranchList(datas: List<BranchModel>)
}
