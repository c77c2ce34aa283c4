/*
 * Shows the detail screen for one garden product and lets the user favourite related items or add
 * this item to the cart. The product id, type and origin are first read from notification extras
 * or launch-intent extras and stored in hidden text views. Those views are the shared state that
 * the login redirect, the detail request and the add-to-cart call all read later. Without a saved
 * token the screen closes and opens login; otherwise it sets up the menus, slider and related
 * list, then asks the presenter for details. The presenter answers through onDetailGardenFarming,
 * which fills the views and wires the buy controls, and onCartAdd opens the cart.
 */
package m.bisi.activity.garden

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import es.dmoral.toasty.Toasty

import kotlinx.android.synthetic.main.activity_garden_detail.*

import m.bisi.R
import m.bisi.activity.auth.LoginActivity
import m.bisi.activity.cart.CartActivity
import m.bisi.activity.cart.CartAddPresenter
import m.bisi.activity.cart.CartAddView
import m.bisi.activity.cart.CartModel
import m.bisi.activity.favorite.SetFavorite
import m.bisi.activity.news.NewsSliderAdapter
import m.bisi.formatRupiah
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.readLogin
import m.bisi.setCoret
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class GardenDetailActivity : AppCompatActivity(), GardenDetailView , CartAddView{

    private var presenter: GardenDetailPresenter? = null
    internal var adapter: GardenTopAdapter? = null
    internal var cartAddPresenter: CartAddPresenter? = null
    private var sliderAdapter: NewsSliderAdapter? = null

    /**
     * Intent extra keys shared with callers; paramNamePage is sent to LoginActivity under
     * "pageTujuan" with the same id, type and origin extras.
     */
    companion object {
        const val paramIntentType: String = "gardenType"
        const val paramIntentId: String = "idGarden"
        const val paramIntentFrom: String = "from"
        const val paramNamePage: String = "GardenDetailActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_garden_detail)
        val context: Context = this
        // Any saved language other than "id" gets English labels, while prices are hidden further
        // down only for exactly "en".
        if (readLang(context) != "id"){
        tvBeli.text = "Buy"
        tvCaption1.text = "Related Products"
        }else{
            tvBeli.text = "Beli"
            tvCaption1.text = "Produk Terkait"
        }
        val activity: AppCompatActivity = this
        val intentNotif: Intent = activity.intent
        val bundle: Bundle? = intentNotif.extras
        // Notification launches use their own keys, "data_id" and "garden_type".
        val valId = bundle?.getString("data_id")
        val valType = bundle?.getString("garden_type")
        if (valId != null && valType != null){
            tvId.text = valId
            tvType.text = valType
            tvFrom.text = getString(R.string.notif)
        }

        // Read after the notification extras, so if both sets exist the intent values win; any
        // "from" extra, whatever its value, marks the origin as a notification.
        val intentId: Intent = activity.intent
        val valueId: String? = intentId.getStringExtra(paramIntentId)
        val valueType: String? = intentId.getStringExtra(paramIntentType)
        if (valueId != null && valueType != null){
            tvId.text = valueId
            tvType.text = valueType
            if (intent.hasExtra(paramIntentFrom)){
                tvFrom.text = getString(R.string.notif)
            }else{
                tvFrom.text = getString(R.string.intent)
            }
        }

        //token
        val valToken: String? = readLogin(context)?.mytoken
        //jika token kosong, maka pindah ke LoginActivity.kt
        if (valToken == null){
            // The id, type and origin copied from the hidden views let the login screen reopen
            // this page with the same product.
            this.finish()
            val mIntent = Intent(context, LoginActivity::class.java)
            mIntent.putExtra("pageTujuan", paramNamePage)
            mIntent.putExtra(paramIntentId, tvId.text.toString())
            mIntent.putExtra(paramIntentType, tvType.text.toString())
            mIntent.putExtra(paramIntentFrom, tvFrom.text.toString())
            mulaiActivity(mIntent)
        }else {
            setupSideMenu(activity, drawerLayout)
            setupToolBar(layToolbar, activity, drawerLayout)
            setupBottomBar(bottomNavigation, activity, 0)
            sliderAdapter = NewsSliderAdapter(this)
            viewPager.adapter = sliderAdapter
            circleIndicator.setViewPager2(viewPager)

            this.presenter = GardenDetailPresenter()
            this.presenter?.attachView(this, context)

            // The first callback opens another detail screen for a related item and omits the
            // "from" extra, so that screen records an intent origin.
            adapter = GardenTopAdapter(arrayListOf(), { datas ->
                val mIntent = Intent(context, GardenDetailActivity::class.java)
                mIntent.putExtra(paramIntentId, datas.id.toString())
                mIntent.putExtra(paramIntentType, datas.jenis)
                mulaiActivity(mIntent)
            }, { datas, position ->
                if (readLogin(context) == null) {
                    mulaiActivity(Intent(context, LoginActivity::class.java))
                } else {
                    layLoading.showView()
                    SetFavorite(context).doFavoriteSet(
                        datas,
                        null,
                        position,
                        { isFavorite, getPosition ->
                            layLoading.hideView()
                            // Uses the position returned by the callback, so only the touched item
                            // in the related list is updated.
                            adapter?.setFavorite(isFavorite, getPosition)
                        },
                        { responseMessage ->
                            layLoading.hideView()
                            Toasty.warning(context, responseMessage.message.toString(), Toast.LENGTH_LONG).show()
                        },
                        { responseMessage ->
                            layLoading.hideView()
                            Toasty.error(context, responseMessage.message.toString(), Toast.LENGTH_LONG).show()
                        }
                    )
                }
            })
            recyclerRelated.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            recyclerRelated.adapter = adapter

            // The loader is hidden again by whichever comes back: onDetailGardenFarming, the
            // warning callback or the error callback.
            layLoading.showView()
            // Arguments go type first, then id, both taken from the hidden views filled above.
            presenter?.doDetailGardenFarming(tvType.text.toString(), tvId.text.toString() ,{ responseMessage ->
                layLoading.hideView()
                Toasty.warning(context, responseMessage.message.toString(), Toast.LENGTH_LONG).show()
            },{
                layLoading.hideView()
                Toasty.error(context, it.message.toString(), Toast.LENGTH_LONG).show()
            })
        }
    }

    /**
     * cartAddPresenter stays null until details arrive, so the ?. call skips it when the request
     * never succeeded.
     */
    override fun onDestroy() {
        presenter?.detach()
        cartAddPresenter?.detach()
        super.onDestroy()
    }

    override fun onDetailGardenFarming(produk: GardenModel, produk_terkait: List<GardenModel>) {
        layLoading.hideView()
        // With no category the caption is hidden; otherwise it shows the category name followed by
        // ">".
        if (produk.product_category == null){
            tvCaption.hideView()
        }else{
            tvCaption.showView()
            tvCaption.text = produk.product_category?.nama + ">"
        }
        val context: Context = this
        val items = mutableListOf<GardenSliderFragment>()
        // Builds one slider fragment per product image, in list order.
        for (i in produk.img.indices)
            items.add(
                GardenSliderFragment.newInstance(produk.img[i].id, produk.img[i].imagedir)
            )
        sliderAdapter?.setFragments(items)
        tvTitle.text = produk.nama
        if (readLang(context) == "en"){
            layFormBeli.hideView()
            layPrice.hideView()
        }else{
            layFormBeli.showView()
            layPrice.showView()
            tvPriceCoret.text = produk.harga?.formatRupiah()
            tvPriceCoret.setCoret()
            // The original price is shown struck through only when the discount model is not
            // "nodiskon".
            if (produk.model_diskon == "nodiskon") {
                tvPriceCoret.hideView()
            }else{
                tvPriceCoret.showView()
            }
            tvPricePublish.text = produk.harga_publish?.formatRupiah()
        }
        val webSettings = webView.settings
        // The product's HTML detail is wrapped in a page whose html and body have zero margin and
        // padding and fill the view; the base URL and history URL are empty strings.
        webSettings.javaScriptEnabled = true
        webView.loadDataWithBaseURL(
        "",
            "<head><style type=\"text/css\"> html, body { width:100%; height: 100%; margin: 0px; padding: 0px; } </style></head><body>${produk.detail}</body>",
            "text/html",
            "UTF-8",
            "")
        // Setting a WebViewClient makes links open inside this WebView instead of handing them to
        // another app.
        webView.webViewClient = object: WebViewClient(){}
        adapter?.setDatas(produk_terkait)
        // A new cart presenter and new click listeners are set up each time product details
        // arrive.
        this.cartAddPresenter = CartAddPresenter()
        this.cartAddPresenter?.attachView(context, this)
        cardPlus.setOnClickListener {
            increaseInteger()
        }
        cardMinus.setOnClickListener {
            decreaseInteger()
        }
        cardBeli.setOnClickListener {
            layLoading.showView()
            // The product id must parse as an Int, and the quantity is passed as the raw field
            // text.
            cartAddPresenter?.doCartAdd(tvId.text.toString().toInt(), etQty.text.toString(), "produk",{ responseMessage ->
                layLoading.hideView()
                Toasty.warning(this, responseMessage.message.toString(), Toast.LENGTH_LONG).show()
            },{
                layLoading.hideView()
                Toasty.error(this, it.message.toString(), Toast.LENGTH_LONG).show()
            })
        }
    }

    /**
     * An empty field counts as zero, so "" becomes "0" and then display(1) shows "1".
     */
    private fun increaseInteger() {
        if(etQty.text.toString() == ""){
            etQty.setText("0")
        }
        display(etQty.text.toString().toInt() + 1)
    }

    /**
     * Nothing happens when the field is empty or zero; for example "1" gives display(0), which
     * clears the field.
     */
    private fun decreaseInteger() {
        if(etQty.text.toString() != ""){
            if (etQty.text.toString().toInt() > 0){
                display(etQty.text.toString().toInt() - 1)
            }
        }
    }

    /**
     * Zero is shown as an empty field with a grey minus button, and any other count shows the
     * number with the minus button in the primary colour.
     */
    private fun display(number: Int) {
        if (number == 0) {
            etQty.setText("")
            cardMinus.setCardBackgroundColor(Color.parseColor("#C4C4C4"))
        }else{
            etQty.setText(number.toString())
            cardMinus.setCardBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        }
    }

    /**
     * A successful add hides the loader and opens the cart screen.
     */
    override fun onCartAdd(datas: CartModel) {
        layLoading.hideView()
        mulaiActivity(Intent(this, CartActivity::class.java))
    }
}
