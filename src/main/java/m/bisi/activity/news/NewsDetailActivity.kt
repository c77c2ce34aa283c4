/*
 * Shows one news item on a screen with a side menu, toolbar and bottom bar. The item id comes from
 * the intent extras and is stored in tvId. That text is passed to NewsDetailPresenter, which
 * answers through onNewsDetail on success or through the two lambdas otherwise. Each outcome hides
 * the loading layout shown just before the request.
 */
package m.bisi.activity.news

import android.os.Bundle
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_news_detail.*
import m.bisi.GlideApp
import m.bisi.R
import m.bisi.hideView
import m.bisi.prettyTanggal
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class NewsDetailActivity : AppCompatActivity(), NewsDetailView {

    private var presenter : NewsDetailPresenter ?= null

    companion object{
        const val paramIntentId = "idNews"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)

        // region base activity
        // region setup side menu
        setupSideMenu(this, drawerLayout)
        // endregion setup side menu

        // region setup toolbar
        setupToolBar(layToolbar, this, drawerLayout)
        // endregion setup toolbar

        // region setup bottomBar
        setupBottomBar(bottomNavigation, this, 0)
        // endregion setup bottomBar
        // endregion base activity

        if (intent.extras != null) {
            // A "data_id" extra sets tvId and labels the screen as opened from a notification.
            val bundle = intent.extras
            // tipe data string
            val idNewsNotif = bundle?.getString("data_id")

            if (idNewsNotif != null){
                tvId.text = idNewsNotif
                tvFrom.text = getString(R.string.notif)
            }
        }


        // retrieve data from intent
        if (intent.getStringExtra(paramIntentId) != null){
            // This check runs after the "data_id" one, so when both extras exist this id
            // overwrites tvId; a "from" extra still selects the notification label.
            val idNews = intent.getStringExtra(paramIntentId)

            tvId.text = idNews
            if (intent.hasExtra("from")){
                tvFrom.text = getString(R.string.notif)
            } else {
                tvFrom.text = getString(R.string.intent)
            }

        }

        presenter = NewsDetailPresenter(this, this)
        layLoading.showView()

        // The id is read back from tvId, so if neither extra was set it is whatever text tvId
        // already held. The first lambda shows a warning for a reply whose code is not 200; the
        // second shows an error for HTTP, network or empty-body failures.
        presenter?.doNewsDetail(tvId.text.toString(),{
            // on error
            layLoading.hideView()
            Toasty.warning(this@NewsDetailActivity,it.message.toString()).show()
        },{
            // on failed
            layLoading.hideView()
            Toasty.error(this@NewsDetailActivity, it.message.toString()).show()
        })
    }

    override fun onDestroy() {
        // Clearing the presenter's view stops a later successful reply from reaching onNewsDetail.
        presenter?.detach()
        super.onDestroy()
    }

    override fun onNewsDetail(data: NewsModel) {
        layLoading.hideView()

        GlideApp.with(this)
            .load(data.imagedir)
            .centerCrop()
            .placeholder(R.drawable.placeholder)
            .into(imageView)

        // detail
        tvTitle.text = data.judul

        webView.settings.javaScriptEnabled = true
        // The detail HTML is wrapped in a page whose style sets full width and height and removes
        // all margins and padding.
        webView?.loadDataWithBaseURL("", "<head><style type=\"text/css\"> html, body { width:100%; height: 100%; margin: 0px; padding: 0px; } </style></head><body>" + data.detail + "</body>", "text/html", "UTF-8", "")
        webView?.webViewClient = object : WebViewClient() {}

        // Both branches format created_at the same way; only the label changes, depending on
        // whether readLang returns "id".
        tvDate.text =
            if (readLang(this) == "id")
                "Tanggal Post : ${data.created_at.prettyTanggal("dd MMM yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")}"
            else
                "Post Date : ${data.created_at.prettyTanggal("dd MMM yyyy HH:mm", "yyyy-MM-dd HH:mm:ss")}"
    }

}
