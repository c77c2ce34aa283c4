/*
 * Opens the payment gateway's entry page in a WebView by POSTing a form-encoded request built from
 * the intent extras and the saved login. Every page the WebView starts loading is checked against
 * the return URL, and the activity finishes as soon as the gateway navigates there. The result
 * code comes only from the Status query parameter on that URL. The signature ties together the
 * merchant key and code, the reference, the amount as digits only, and the currency.
 */
package m.bisi.activity.checkout.ipay88

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_ipay88_webview.*

import m.bisi.R
import m.bisi.readLogin
import m.bisi.toIpaySignature

import java.net.URLEncoder

/**
 * Posts the payment request (extras idTransaksi, amount, paymentId) to iPay88's entry page and
 * ends with RESULT_OK once the gateway returns to ResponseURL with Status=1; any other return, or
 * Back, ends with RESULT_CANCELED.
 */
class Ipay88WebviewActivity : AppCompatActivity() {

    companion object {
        const val merchantCode = "YOUR_MERCHANT_CODE"
        const val merchantKey = "YOUR_MERCHANT_KEY"
        const val currency = "IDR"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ipay88_webview)

        val refNo = intent.getStringExtra("idTransaksi").toString()
        val amount = intent.getStringExtra("amount").toString()
        val paymentId = intent.getStringExtra("paymentId").toString()
        val login = readLogin(this)
        // The API base is read from a system property, which the tests point at their stub server.
        // Both the return URL and the backend URL are built on it.
        val api = System.getProperty("m.bisi.api", "https://app.example/api/")
        val responseUrl = api + "ipay88/response"

        // Only the signed amount has its separators stripped: "10.000,00" becomes "1000000", while
        // the form below sends the amount exactly as received.
        val signature = (merchantKey + merchantCode + refNo + amount.replace(".", "").replace(",", "") + currency)
            .toIpaySignature()
        // A linked map keeps the fields in this order. Each value is URL-encoded as UTF-8, a
        // missing login field is sent as an empty value, and keys are not encoded.
        val form = linkedMapOf(
            "MerchantCode" to merchantCode,
            "PaymentId" to paymentId,
            "RefNo" to refNo,
            "Amount" to amount,
            "Currency" to currency,
            "ProdDesc" to refNo,
            "UserName" to login?.nama,
            "UserEmail" to login?.email,
            "UserContact" to login?.phone,
            "Signature" to signature,
            "ResponseURL" to responseUrl,
            "BackendURL" to api + "ipay88/backend"
        ).map { it.key + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }.joinToString("&")

        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Matching in onPageStarted catches the redirect before the return page renders.
                // Status "1" gives RESULT_OK; any other value, or no Status at all, gives
                // RESULT_CANCELED.
                if (url != null && url.startsWith(responseUrl)) {
                    setResult(if (Uri.parse(url).getQueryParameter("Status") == "1") Activity.RESULT_OK else Activity.RESULT_CANCELED)
                    finish()
                }
            }
        }
        // The gateway host is a system property too, so it can be redirected without changing the
        // form.
        webView.postUrl(System.getProperty("m.bisi.ipay88", "https://payment.ipay88.co.id/") + "epayment/entry.asp", form.toByteArray())
    }
}
