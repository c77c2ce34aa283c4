package m.bisi.activity.kantor

import android.content.Context

class KantorPresenter {
    private var view: KantorView? = null
    private var ctx: Context? = null

    /**
     * Holds the view and context until detach() clears both.
     */
    fun attachView(view: KantorView, ctx: Context) {
        this.view = view
        this.ctx = ctx
    }

    fun detach() {
        view = null
        ctx = null
    }

    fun doKantor() {

    }
}
