/*
 * Shows the shopping cart: a list presenter loads the items, each row can raise, lower or delete
 * its item through update and delete presenters, and the total label is kept in step with the
 * adapter after each change. Each request shows the loading overlay first; the matching view
 * callback or the onError/onFailed lambda hides it again, with a warning toast for errors and an
 * error toast for failures. Presenters are created and attached before the first list request at
 * the end of onCreate. The checkout and continue buttons are wired only once a list has arrived.
 */
package m.bisi.activity.cart

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import es.dmoral.toasty.Toasty

import m.bisi.R
import m.bisi.activity.checkout.CheckoutActivity
import m.bisi.hideView
import m.bisi.mulaiActivity
import m.bisi.readLang
import m.bisi.setupBottomBar
import m.bisi.setupSideMenu
import m.bisi.setupToolBar
import m.bisi.showView

class CartActivity : AppCompatActivity(), CartListView, CartUpdateView, CartDeleteView {

    private var cartAdapter: CartAdapter? = null

    private var cartListPresenter: CartListPresenter? = null
    private var cartUpdatePresenter: CartUpdatePresenter? = null
    private var cartDeletePresenter: CartDeletePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)

        setupSideMenu(this, drawerLayout = findViewById(R.id.drawerLayout))
        setupToolBar(layToolbar = findViewById(R.id.layToolbar), ctx = this, drawerLayout = findViewById(R.id.drawerLayout))
        setupBottomBar(bottomNavigationView = findViewById(R.id.bottomNavigation), ctx = this, chooseflag = 0)

        // Any language value other than "id" falls through to the English labels.
        if (readLang(this) == "id") {
            findViewById<TextView>(R.id.tvCaption).text = "Keranjang Belanja"
            findViewById<TextView>(R.id.tvLanjutBelanja).text = "Lanjutkan Belanja"
            findViewById<TextView>(R.id.tvPembayaran).text = "Proses Pembayaran"
        } else {
            findViewById<TextView>(R.id.tvCaption).text = "Shopping Cart"
            findViewById<TextView>(R.id.tvLanjutBelanja).text = "Continue Shopping"
            findViewById<TextView>(R.id.tvPembayaran).text = "Payment Process"
        }

        findViewById<RecyclerView>(R.id.recyclerCart).layoutManager =
            LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // The adapter starts empty, so no rows show until onCartList fills it. The three lambdas
        // are positional: plus, minus, then delete. They read the update and delete presenters
        // only when a row is tapped, which happens after those presenters are assigned further
        // down.
        cartAdapter = CartAdapter(ArrayList(), {
            findViewById<ConstraintLayout>(R.id.layLoading).showView()
            // The row's current qty is passed as it stands; the "plus" or "min" string tells the
            // presenter which way to change it.
            cartUpdatePresenter?.doCartUpdate(it, it.qty, "plus",
                onError = {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.warning(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                },
                onFailed = {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.error(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                })
        }, {
            findViewById<ConstraintLayout>(R.id.layLoading).showView()
            cartUpdatePresenter?.doCartUpdate(it, it.qty, "min",
                onError = {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.warning(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                },
                onFailed = {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.error(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                })
        }, {
            // Success arrives through onCartDelete, which hides the overlay the same way an update
            // does.
            findViewById<ConstraintLayout>(R.id.layLoading).showView()
            cartDeletePresenter?.doCartDelete(it,
                onError = {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.warning(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                },
                onFailed = {
                    findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                    Toasty.error(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
                })
        })
        findViewById<RecyclerView>(R.id.recyclerCart).adapter = cartAdapter

        cartListPresenter = CartListPresenter()
        cartListPresenter?.attachView(this, this)

        cartUpdatePresenter = CartUpdatePresenter()
        cartUpdatePresenter?.attachView(this, this)

        cartDeletePresenter = CartDeletePresenter()
        cartDeletePresenter?.attachView(this, this)

        // The overlay stays up until onCartList or one of these two lambdas hides it.
        findViewById<ConstraintLayout>(R.id.layLoading).showView()
        cartListPresenter?.doCartList(
            onError = {
                findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                Toasty.warning(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
            }, onFailed = {
                findViewById<ConstraintLayout>(R.id.layLoading).hideView()
                Toasty.error(this@CartActivity, it.message.toString(), Toast.LENGTH_LONG).show()
            })
    }

    /**
     * setDatas must run before getNominal so the total is computed from the new list. The click
     * listeners are replaced on every call, so each button acts on the most recently delivered
     * list.
     */
    override fun onCartList(datas: List<CartModel>) {
        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        cartAdapter?.let {
            it.setDatas(datas)
            findViewById<TextView>(R.id.tvNominal).text = it.getNominal()
        }

        findViewById<CardView>(R.id.cardPembayaran).setOnClickListener {
            // Analytics receives the list passed to this call. Later single-row updates through
            // setData do not replace it here.
            cartListPresenter?.firebaseAnalyticsBeginCheckout(datas = datas)
            this@CartActivity.mulaiActivity(Intent(this@CartActivity, CheckoutActivity::class.java))
        }
        findViewById<CardView>(R.id.cardLanjutBelanja).setOnClickListener {
            // Closing the activity returns to whichever screen opened the cart.
            finish()
        }

    }

    override fun onDestroy() {
        cartListPresenter?.detach()
        super.onDestroy()
    }

    /**
     * Only the returned row is replaced, and the total is then recomputed from the adapter's whole
     * list.
     */
    override fun onCartUpdate(datas: CartModel) {
        findViewById<ConstraintLayout>(R.id.layLoading).hideView()
        cartAdapter?.let {
            it.setData(datas)
            findViewById<TextView>(R.id.tvNominal).text = it.getNominal()
        }
    }

    override fun onCartDelete(datas: CartModel) {
        // A deleted item comes back as a CartModel and goes through the same single-row path as an
        // update.
        onCartUpdate(datas)
    }
}
