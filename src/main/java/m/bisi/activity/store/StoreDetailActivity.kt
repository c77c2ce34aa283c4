/*
 * Shows one catalogue item and lets a logged-in user add a chosen quantity of it to the cart.
 * onCreate stores the item id and its source in the tvId and tvFrom views, which later steps read
 * back as the screen's state, and sends users who are not logged in to the login page. Otherwise
 * it asks StoreDetailPresenter for the item, and the result arrives in onDetailStore, which fills
 * the slider, prices, HTML body and testimonials. onDetailStore also creates CartAddPresenter and
 * wires the quantity and buy buttons, so buying is possible only after the details have loaded; a
 * successful add reaches onCartAdd, which opens the cart.
 */
package m.bisi.activity.store

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_store_detail.*

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.cart.CartActivity
import m.bisi.activity.cart.CartAddPresenter
import m.bisi.activity.cart.CartAddView
import m.bisi.activity.cart.CartModel
import m.bisi.activity.garden.GardenSliderFragment
import m.bisi.activity.news.NewsSliderAdapter
import m.bisi.hideView
import m.bisi.formatRupiah
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setCoret
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class StoreDetailActivity : AppCompatActivity(), StoreDetailView, CartAddView {
    companion object {
        /**
         * These keys are used both to read this screen's extras and to forward them to
         * LoginActivity, together with paramNamePage as "pageTujuan", so the same item can be
         * shown again after login.
         */
        const val paramIntentId = "idKatalog"
        const val paramIntentFrom = "from"
        const val paramNamePage = "StoreDetailActivity"
    }
    private var presenter: StoreDetailPresenter? = null
    private var sliderAdapter: NewsSliderAdapter? = null
    private var adapter: TestimoniAdapter? = null
    private var cartAddPresenter: CartAddPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_detail)
        // A "data_id" extra always marks the source as the notif string.
        if (intent.extras != null) {
            val dataId = intent?.extras?.getString("data_id")
            if (dataId != null) {
                tvId.text = dataId
                tvFrom.text = getString(R.string.notif)
            }
        }
        // If paramIntentId is present, it overrides any "data_id" value; the source is notif when
        // a "from" extra exists, whatever its value, and intent otherwise.
        val stringId = intent.getStringExtra(paramIntentId)
        if (stringId != null){
            tvId.text = stringId
            if (intent.hasExtra(paramIntentFrom)) {
                tvFrom.text = getString(R.string.notif)
            }else{
                tvFrom.text = getString(R.string.intent)
            }
        }
        // Not logged in: open the login page and pass on where to return to
        if (readLogin(this@StoreDetailActivity)==null) {
            // The return below skips every later setup step, so the views and presenters here are
            // never initialised for this instance.
            this.finish()
            val i = Intent(this@StoreDetailActivity, LoginActivity::class.java)
            i.putExtra("pageTujuan", paramNamePage)
            i.putExtra(paramIntentId,tvId.text.toString())
            i.putExtra(paramIntentFrom,tvFrom.text.toString())
            this@StoreDetailActivity.mulaiActivity(i)
            return
        }
        setupSideMenu(this@StoreDetailActivity, drawerLayout)
        setupToolBar(layToolbar, this@StoreDetailActivity, drawerLayout)
        setupBottomBar(bottomNavigation,this@StoreDetailActivity,0)
        sliderAdapter = NewsSliderAdapter(this@StoreDetailActivity)
        viewPager.adapter = sliderAdapter
        circleIndicator.setViewPager2(viewPager)
        presenter = StoreDetailPresenter()
        presenter?.attachView(this@StoreDetailActivity, this@StoreDetailActivity)
        adapter = TestimoniAdapter(ArrayList()) {
        }
        with(recyclerTestimoni) {
            // Nested scrolling is turned off so that the testimonial list does not scroll on its
            // own and moves with the page around it.
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@StoreDetailActivity, RecyclerView.VERTICAL, false)
            adapter = this@StoreDetailActivity.adapter
        }
        layLoading.showView()
        // The first callback shows a warning toast and the second an error toast, and each hides
        // the loader; on success the presenter calls onDetailStore.
        presenter?.doDetailStore(tvId.text.toString(),{
            layLoading.hideView()
            Toasty.warning(this,it.message.toString()).show()
        },{
            layLoading.hideView()
            Toasty.error(this,it.message.toString()).show()
        })
    }

    override fun onDestroy() {
        // cartAddPresenter stays null until details load, so the safe call skips it when loading
        // never succeeded.
        presenter?.detach()
        cartAddPresenter?.detach()
        super.onDestroy()
    }

    override fun onDetailStore(data: StoreModel) {
        layLoading.hideView()
        tvCaption.hideView()
        data.subcategory?.let {
            val cat = it.category
            if (cat!=null){
                tvCaption.showView()
                // For category "A" and subcategory "B", the caption reads "A>B>", ending with a
                // '>'.
                tvCaption.text = "${it.category?.judul}>${it.judul}>"
            }
        }
        // The buy form and prices appear only when is_buyable is not "n", which includes null, and
        // the language is not "en".
        if (data.is_buyable!="n"&&readLang(this@StoreDetailActivity)!="en"){
            layFormBeli.showView()
            layPrice.showView()
            tvPriceCoret.text = data.harga?.formatRupiah()
            tvPriceCoret.setCoret()
            // The crossed-out base price is hidden when model_diskon is "nodiskon", so only the
            // publish price shows.
            if (data.model_diskon == "nodiskon" ){
                tvPriceCoret.hideView()
            }else{
                tvPriceCoret.showView()
            }
            tvPricePublish.text = data.harga_publish?.formatRupiah()
        }else{
            layFormBeli.hideView()
            layPrice.hideView()
        }
        val models = ArrayList<Fragment>()
        // One slider page is created for each detail image, in list order.
        for(x in data.detailimg.indices){
            models.add(GardenSliderFragment.newInstance(data.detailimg[x].id,data.detailimg[x].imagedir))
        }
        sliderAdapter?.setFragments(models)
        tvTitle.text = data.judul
        webView.settings.javaScriptEnabled = true
        // The item's HTML is wrapped in a page with zero margins at full width, with an empty base
        // URL.
        webView.loadDataWithBaseURL("", "<head><style type=\"text/css\"> html, body { width:100%; height: 100%; margin: 0px; padding: 0px; } </style></head><body>"+data.detail+"</body>", "text/html", "UTF-8", "")
        // Setting a WebViewClient makes links open inside this WebView instead of being handed to
        // another app.
        webView.webViewClient = object : WebViewClient() {
        }
        adapter?.setDatas(data.testimoni)
        cartAddPresenter = CartAddPresenter()
        cartAddPresenter?.attachView(this@StoreDetailActivity,this@StoreDetailActivity)
        cardPlus.setOnClickListener {
            increaseInteger()
        }
        cardMinus.setOnClickListener{
            decreaseInteger()
        }

        cardBeli.setOnClickListener {
            layLoading.showView()
            // The id is read back from tvId as an Int, and the quantity is sent as raw text, which
            // is empty when the count is zero.
            cartAddPresenter?.doCartAdd(tvId.text.toString().toInt(),etQty.text.toString(), "katalog",{
                layLoading.hideView()
                Toasty.warning(this,it.message.toString(), Toast.LENGTH_LONG).show()
            },{
                layLoading.hideView()
                Toasty.error(this,it.message.toString(), Toast.LENGTH_LONG).show()
            })
        }
    }

    override fun onCartAdd(datas: CartModel) {
        layLoading.hideView()
        this@StoreDetailActivity.mulaiActivity(Intent(this@StoreDetailActivity, CartActivity::class.java))
    }

    /**
     * An empty field counts as 0, so the first tap shows 1.
     */
    private fun increaseInteger() {
        if (etQty.text.toString()==""){
            etQty.setText("0")
        }
        display(Integer.parseInt(etQty.text.toString()) + 1)
    }

    /**
     * An empty field means zero, so nothing changes, and the count never drops below 0.
     */
    private fun decreaseInteger() {
        if (etQty.text.toString()==""){
            return
        }
        if (Integer.parseInt(etQty.text.toString()) > 0) display(Integer.parseInt(etQty.text.toString()) - 1)
    }

    /**
     * Zero is shown as an empty field with a grey minus button. For example, pressing minus at 1
     * calls display(0), which clears the field and greys the button.
     */
    private fun display(number: Int) {
        if (number==0){
            etQty.setText("")
            cardMinus.setCardBackgroundColor(Color.parseColor("#C4C4C4"))
        }else{
            etQty.setText(number.toString())
            cardMinus.setCardBackgroundColor(ContextCompat.getColor(this@StoreDetailActivity, R.color.colorPrimary))
        }
    }
}
