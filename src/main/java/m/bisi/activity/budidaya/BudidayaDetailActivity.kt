/*
 * Shows one detail record: the id comes from the launching intent, the presenter fetches the
 * record, and onBudidayaDetail fills in the image, title, HTML body and date. The presenter must
 * be attached before doBudidayaDetail is called, because it sends nothing without a context, and
 * it is detached again in onDestroy. The loading overlay is shown before the request and hidden on
 * success, on error and on failure.
 */
package m.bisi.activity.budidaya

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_budidaya_detail.*
import m.bisi.GlideApp
import m.bisi.R
import m.bisi.hideView
import m.bisi.prettyTanggal
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

@Suppress("DEPRECATION")
class BudidayaDetailActivity : AppCompatActivity(), BudidayaDetailView {

    companion object{
        const val paramIntentId = "idBudidaya"
    }
    private var presenter: BudidayaDetailPresenter? = null
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_budidaya_detail)
        setupSideMenu(this, drawerLayout)
        setupToolBar(layToolbar, this, drawerLayout)
        setupBottomBar(bottomNavigation, this,0)


        // This extra is read first, so an idBudidaya extra below overrides both the id and the
        // source label. For example, with data_id "5" and idBudidaya "9", the request uses 9.
        intent.extras?.let {
            val data = it.getString("data_id")
            data?.let { d ->
                tvId.text = d
                tvFrom.text = getString(R.string.notif)
            }
        }

        intent.getStringExtra(paramIntentId)?.let { d->
            tvId.text = d
            if (intent.hasExtra("from")){
                tvFrom.text =getString(R.string.notif)
            }else{
                tvFrom.text =getString(R.string.intent)
            }
        }

        presenter = BudidayaDetailPresenter()
        presenter?.attachView(this,this)
        layLoading.showView()
        // The id is read back from tvId, so when neither extra is present the request uses
        // whatever text tvId already holds.
        presenter?.doBudidayaDetail(
            id_budidaya = tvId.text.toString(),
            onError = {
                layLoading.hideView()
                Toasty.warning(this,it.message.toString()).show()
            },
            onFailed = {
                layLoading.hideView()
                Toasty.error(this,it.message.toString()).show()
            }
        )
    }

    /**
     * Nulling the presenter's view means that a success response arriving later is not delivered
     * to this activity.
     */
    override fun onDestroy() {
        presenter?.detach()
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    override fun onBudidayaDetail(data: BudidayaModel) {
        layLoading.hideView()
        GlideApp.with(this)
            .load(data.imagedir)
            .centerCrop()
            .placeholder(R.drawable.placeholder)
            .into(imageView)
        tvTitle.text = data.judul

        webView.settings.javaScriptEnabled = true
        // The detail is placed inside a page whose html and body fill the view with no margin or
        // padding. A null detail is rendered as the text null by the string template.
        webView.loadDataWithBaseURL(
            "",
            "<head><style type=\"text/css\"> html, body { width:100%; height: 100%; margin: 0px; padding: 0px; } </style></head><body>${data.detail}</body>",
            "text/html",
            "UTF-8",
            ""
        )
        webView.webViewClient = object : WebViewClient(){

        }

        // Any language value other than "id" gets the English label. Both branches pass the same
        // two patterns to prettyTanggal.
        tvDate.text =
            if (readLang(this)=="id"){
                "Tanggal Post : ${data.created_at.prettyTanggal("dd MMM yyyy HH:mm","yyyy-MM-dd HH:mm:ss")}"
            }else{
                "Post Date : ${data.created_at.prettyTanggal("dd MMM yyyy HH:mm","yyyy-MM-dd HH:mm:ss")}"
            }
    }

}
