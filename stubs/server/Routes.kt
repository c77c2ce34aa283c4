// Stand-in server for the app's backend/Pusher/Beams/iPay88: this file holds the one dispatch table of
// api/ paths (PostInterface, pusher/beams-auth, pusher/channels-auth), the iPay88 pages, and the
// renderers that turn the in-memory state into the JSON shapes the app's presenters parse.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Base64
import kotlin.math.ceil

/** Code sent when the Authorizationn token is missing or unknown; CartListPresenter logs out on 403. */
const val AUTH_FAIL = 403

private val STATUS_LIVE = setOf("order", "approve", "packing", "sending", "done")

fun StubServer.routes(): Map<String, (Req) -> Any> = mapOf(
    // ---- account ----
    "auth/login" to { r -> val u = byPhone(canon(r.f("phone"))) ?: throw Fail(404, r.t("Nomor HP belum terdaftar", "Phone number is not registered"))
        sendOtp(u.s("phone")!!); loginM(u, "") },
    "auth/register" to { r -> val phone = canon(r.f("phone")); val name = r.f("name")
        if (byPhone(phone) != null) throw Fail(400, r.t("Nomor HP sudah terdaftar", "Phone number is already registered"))
        val u = o("id" to newId("users"), "nama" to name, "phone" to phone, "email" to null, "verification_status" to "unverified", "status_pesan" to "user")
        users.add(u); sendOtp(phone); loginM(u, "") },
    "auth/resend" to { r -> val phone = canon(r.f("phone"))
        val u = byPhone(phone) ?: pendingPhone[phone]?.let { find("users", it) } ?: throw Fail(404, r.t("Nomor HP belum terdaftar", "Phone number is not registered"))
        sendOtp(phone); loginM(u, "").apply { addProperty("phone", phone) } },
    "auth/verify" to { r -> val phone = canon(r.f("phone"))
        val u = pendingPhone[phone]?.let { find("users", it) } ?: byPhone(phone) ?: throw Fail(404, r.t("Nomor HP belum terdaftar", "Phone number is not registered"))
        if (otps[phone] == null || otps[phone] != r.f("code").trim()) throw Fail(400, r.t("Kode OTP salah", "Wrong OTP code"))
        otps.remove(phone); pendingPhone.remove(phone)
        u.addProperty("phone", phone); u.addProperty("verification_status", "verified")
        loginM(u, issueToken(u)) },
    "profile" to { r -> loginM(auth(r), r.header("Authorizationn")!!) },
    "profile/change_phone" to { r -> val u = auth(r); val phone = canon(r.f("phone"))
        if (byPhone(phone)?.let { it !== u } == true) throw Fail(400, r.t("Nomor HP sudah dipakai akun lain", "Phone number belongs to another account"))
        pendingPhone[phone] = u.n("id"); sendOtp(phone)
        loginM(u, r.header("Authorizationn")!!).apply { addProperty("phone", phone) } },
    "profile/update" to { r -> val u = auth(r)
        u.addProperty("nama", r.f("name")); u.addProperty("email", r.f("email")); r.f("phone")
        u.addProperty("kota", r.opt("kota"))
        r.opt("latitude")?.let { u.addProperty("lat", it.trim()) }; r.opt("longitude")?.let { u.addProperty("lng", it.trim()) }
        r.files["image"]?.let { u.addProperty("imagedir", saveUpload(it)) }
        loginM(u, r.header("Authorizationn")!!) },

    // ---- home, content ----
    "home" to { r -> val u = userOf(r)
        o("slider" to rows("slider").map { o("id" to it.n("id"), "imagedir" to img(it.s("imagedir"))) },
            "banner" to db.getAsJsonObject("banner")?.deepCopy()?.apply { addProperty("imagedir", img(s("imagedir"))) },
            "home_garden" to garden("home_garden").filter { it.s("top_produk") == "1" }.map { garden(it, u) },
            "news" to rows("news").sortedByDescending { it.s("created_at") }.take(3).map { newsM(it) }) },
    "home/pilihan" to { _ -> config.getAsJsonObject("garden_select").let { g -> o("home_garden" to img(g.s("home_garden")), "urban_farming" to img(g.s("urban_farming"))) } },
    "news/list" to { r -> val all = rows("news")
        paged(all.sortedByDescending { it.s("created_at") }.map { newsM(it) }, r).apply {
            add("headline", j(all.filter { it.n("urutan") > 0 }.sortedBy { it.n("urutan") }.map { newsM(it) })) } },
    "news/detail" to { r -> newsM(find("news", r.int("id_news")) ?: throw notFound(r)) },
    "budidaya/list" to { r -> paged(rows("budidaya").sortedByDescending { it.s("created_at") }.map { budidayaM(it) }, r) },
    "budidaya/detail" to { r -> budidayaM(find("budidaya", r.int("id_budidaya")) ?: throw notFound(r)) },
    "branch/list" to { _ -> tab("branches").deepCopy() },
    "kantor/list" to { _ -> j(rows("kantors").map { k -> k.deepCopy().apply { addProperty("image_office", img("img/kantor${k.n("id_office")}")) } }) },
    "compro" to { r -> config.getAsJsonObject("compro").let { it.s(r.lang) ?: it.s("id")!! } },
    "search/list" to { r -> val u = userOf(r); val kw = r.opt("keyword")?.lowercase() ?: ""
        val items = garden(null).map { Triple("produk", it, it.s("nama")!!) } + rows("catalog").map { Triple("katalog", it, it.s("judul")!!) }
        val hit = items.filter { it.third.lowercase().contains(kw) }
        val sorted = when (r.opt("sort")) {
            "terlaris" -> hit.sortedByDescending { sold(it.first, it.second.n("id")) }
            "termurah" -> hit.sortedBy { it.second.s("harga_publish")?.toDouble() ?: Double.MAX_VALUE }
            "termahal" -> hit.sortedByDescending { it.second.s("harga_publish")?.toDouble() ?: -1.0 }
            else -> hit.reversed()
        }
        paged(sorted.map { (from, p, _) -> model(from, p, u).apply { addProperty("from", from) } }, r) },

    // ---- notifications, inbox ----
    "notifikasi/list" to { r -> val u = auth(r)
        paged(myNotifs(u).sortedByDescending { it.s("created_at") }.map { n -> n.deepCopy().apply { remove("user"); if (!has("detail")) add("detail", null) } }, r) },
    "notifikasi/count_not_read" to { r -> myNotifs(auth(r)).count { it.s("readed") == "0" } },
    "notifikasi/set_read" to { r -> val n = myNotif(r); n.addProperty("readed", "1"); n.deepCopy().apply { remove("user") } },
    "notifikasi/delete" to { r -> val n = myNotif(r); notifications.remove(n); r.t("Notifikasi dihapus", "Notification deleted") },
    "inbox/get_topic" to { r -> auth(r); tab("inbox_topics").deepCopy() },
    "inbox/add" to { r -> val u = auth(r)
        val topic = find("inbox_topics", r.int("topic_id")) ?: throw notFound(r)
        o("id" to newId("inbox"), "user" to u.n("id"), "name" to r.f("name"), "email" to r.f("email"), "phone" to r.f("phone"), "judul" to r.f("judul"),
            "topic_id" to topic.n("id"), "isi" to r.f("isi"), "created_at" to now()).also { inbox.add(it) } },

    // ---- favorites ----
    "favorite/list" to { r -> val u = auth(r)
        paged(mine("favorites", u).reversed().mapNotNull { f -> product(f.s("from")!!, f.n("product_id"))?.let { o("from" to f.s("from"), "product" to model(f.s("from")!!, it, u)) } }, r) },
    "favorite/*" to { r -> val u = auth(r); val set = r.path.substringAfterLast('/'); val from = r.f("from"); val id = r.int("product_id")
        if (set != "set" && set != "hapus") throw notFound(r)
        product(from, id) ?: throw notFound(r)
        val mine = rows("favorites").filter { it.n("user") == u.n("id") && it.s("from") == from && it.n("product_id") == id }
        if (set == "set" && mine.isEmpty()) favorites.add(o("user" to u.n("id"), "from" to from, "product_id" to id))
        if (set == "hapus") mine.forEach { favorites.remove(it) }
        o("from" to from, "product_id" to id, "isFavorite" to (set == "set")) },

    // ---- catalogue, garden ----
    "catalog/list_kategori" to { r -> paged(rows("store_categories").map { katM(it) }, r) },
    "catalog/list_subkategori" to { r -> val k = r.int("id_kategori"); paged(rows("store_subcategories").filter { it.n("kat") == k }.map { subM(it) }, r) },
    "catalog/list_catalog" to { r -> val u = userOf(r); val sub = r.int("id_sub"); paged(rows("catalog").filter { it.n("sub") == sub }.map { store(it, u) }, r) },
    "catalog/detail" to { r -> store(find("catalog", r.int("id_catalog")) ?: throw notFound(r), userOf(r)) },
    "product/kategori" to { r -> val u = userOf(r)
        paged(rows("garden_categories").map { gardenCat(it) }, r).also {
            it.add("top_produk", paged(garden("home_garden").filter { g -> g.s("top_produk") == "1" }.map { g -> garden(g, u) }, r, r.int("page_top")).get("list"))
            it.addProperty("count_page_top", pages(garden("home_garden").count { g -> g.s("top_produk") == "1" })) } },
    "product/home_garden" to { r -> val u = userOf(r); val k = r.int("id_kategori"); val all = garden("home_garden").filter { k == 0 || it.n("kat") == k }
        topAndList(all, u, r) },
    "product/urban_farming" to { r -> topAndList(garden("urban_farming"), userOf(r), r) },
    "product/detail_home_garden" to { r -> gardenDetail(r, "home_garden") },
    "product/detail_urban_farming" to { r -> gardenDetail(r, "urban_farming") },

    // ---- cart ----
    "cart/add" to { r -> val u = auth(r); val kode = r.f("kode_transaksi"); val from = r.f("from"); val id = r.int("id_product"); val qty = r.int("qty")
        if (qty < 1) throw Fail(400, r.t("Jumlah minimal 1", "Quantity must be at least 1"))
        openKode(r, u, kode)
        val p = product(from, id) ?: throw notFound(r)
        if (p.s("is_buyable") == "n" || p.s("harga_publish") == null) throw Fail(400, r.t("Produk tidak dijual", "Product is not for sale"))
        checkStock(r, p, (line(u, kode, from, id)?.n("qty") ?: 0) + qty)
        val line = line(u, kode, from, id) ?: o("id" to newId("carts"), "kode_transaksi" to kode, "id_user" to u.n("id"), "id_produk" to id, "from" to from, "qty" to 0).also { carts.add(it) }
        line.addProperty("qty", line.n("qty") + qty)
        cartM(line, u) },
    "cart/list" to { r -> val u = auth(r); val kode = r.f("kode_transaksi"); j(lines(kode).filter { it.n("id_user") == u.n("id") }.map { cartM(it, u) }) },
    "cart/update" to { r -> val u = auth(r); val kode = r.f("kode_transaksi"); openKode(r, u, kode)
        val line = line(u, kode, r.f("from"), r.int("id_product")) ?: throw notFound(r)
        val qty = line.n("qty") + when (r.f("opsi")) { "plus" -> 1; "min" -> -1; else -> throw Fail(400, "opsi: plus|min") }
        if (qty <= 0) { carts.remove(line); r.t("Produk dihapus dari keranjang", "Product removed from cart") }
        else { checkStock(r, product(line.s("from")!!, line.n("id_produk"))!!, qty); line.addProperty("qty", qty); cartM(line, u) } },
    "cart/delete" to { r -> val u = auth(r); val kode = r.f("kode_transaksi"); openKode(r, u, kode)
        carts.remove(line(u, kode, r.f("from"), r.int("id_product")) ?: throw notFound(r)); r.t("Produk dihapus dari keranjang", "Product removed from cart") },

    // ---- checkout ----
    "checkout" to { r -> val u = auth(r); val kode = r.f("kode_transaksi")
        if (lines(kode).none { it.n("id_user") == u.n("id") }) throw Fail(400, r.t("Keranjang belanja kosong", "Your cart is empty"))
        val t = trxByKode(kode)?.also { if (it.n("id_user") != u.n("id")) throw notFound(r) }
            ?: o("id" to newId("transactions"), "id_user" to u.n("id"), "kode_transaksi" to kode, "status" to "draft", "created_at" to now()).also { transactions.add(it) }
        o("transaction" to trx(t), "cart" to lines(kode).map { cartM(it, u) }, "dikirim" to rows("dikirim").map { dikirimM(it) }) },
    "checkout/proses" to { r -> val u = auth(r); val t = draft(r, u)
        listOf("id_alamat", "id_dikirim", "payment", "courier", "paket").forEach { t.remove(it) }
        r.opt("id_alamat")?.let { a -> t.addProperty("id_alamat", myAlamat(r, u, a.toInt()).n("id")) }
        r.opt("id_dikirim")?.let { d -> t.addProperty("id_dikirim", (find("dikirim", d.toInt()) ?: throw notFound(r)).n("id")) }
        r.opt("payment_id")?.let { p -> t.addProperty("payment", (payment(p.toInt()) ?: throw notFound(r)).n("id")) }
        r.opt("courier")?.let { c -> val pk = r.f("paket")
            if (pakets(r, t, courier(r, c)).none { it.s("name") == pk }) throw Fail(400, r.t("Paket pengiriman tidak tersedia", "Shipping package not available"))
            t.addProperty("courier", c); t.addProperty("paket", pk) }
        t.addProperty("updated_at", now()); trx(t) },
    "checkout/get_alamat" to { r -> val u = auth(r); j(mine("alamat", u).sortedByDescending { it.s("utama") }.map { alamatM(it) }) },
    "checkout/add_alamat" to { r -> val u = auth(r)
        val a = o("id" to newId("alamat"), "user" to u.n("id")); alamat.add(a); fillAlamat(r, u, a); alamatM(a) },
    "checkout/edit_alamat" to { r -> alamatM(myAlamat(r, auth(r), r.int("id_alamat"))) },
    "checkout/simpan_edit_alamat" to { r -> val u = auth(r); val a = myAlamat(r, u, r.int("id_alamat")); fillAlamat(r, u, a); alamatM(a) },
    "checkout/delete_alamat" to { r -> val u = auth(r); val a = myAlamat(r, u, r.int("id_alamat")); alamat.remove(a)
        if (a.s("utama") == "1") mine("alamat", u).firstOrNull()?.addProperty("utama", "1")
        r.t("Alamat dihapus", "Address deleted") },
    "checkout/province" to { r -> auth(r); j(rows("provinces").map { it.pick("id", "name", "type") }) },
    "checkout/city" to { r -> auth(r); val p = r.int("id_province"); j(rows("cities").filter { it.n("province_id") == p }.map { it.pick("id", "name", "type") }) },
    "checkout/district" to { r -> auth(r); val c = r.int("id_city"); j(rows("districts").filter { it.n("city_id") == c }.map { it.pick("id", "name", "type") }) },
    "checkout/list_courier" to { r -> val u = auth(r); draft(r, u); j(rows("couriers").map { it.pick("id", "name", "detail") }) },
    "checkout/get_paket" to { r -> val u = auth(r); val t = draft(r, u); j(pakets(r, t, find("couriers", r.int("courier_id")) ?: throw notFound(r))) },
    "checkout/list_bank" to { r -> auth(r); j(rows("methods").flatMap { it.getAsJsonArray("detail").objs() }.filter { it.s("method_id") == "1" }.map { paymentM(it) }) },
    "method/list" to { r -> auth(r); j(rows("methods").map { m -> o("id" to m.n("id"), "name" to m.s("name"), "detail" to m.getAsJsonArray("detail").objs().map { paymentM(it) }) }) },

    // ---- payment ----
    "bca/va_create" to { r -> va(r, "100") },
    "cimb/va_create" to { r -> va(r, "300") },
    "bri/get_token" to { r -> auth(r); o("access_token" to issueKey() + issueKey(), "token_type" to "Bearer", "expires_in" to 3599) },
    "bri/briva_create" to { r -> val u = auth(r); val t = trxByKode(r.f("kode_transaksi"))?.takeIf { it.n("id_user") == u.n("id") }
        val why = when {
            t == null -> r.t("Transaksi tidak ditemukan", "Transaction not found")
            payment(t.n("payment"))?.s("payment_id") != "200" -> r.t("Metode pembayaran bukan BRIVA", "Payment method is not BRIVA")
            else -> try { place(r, t); null } catch (e: Fail) { e.message }
        }
        if (why != null) o("status" to false, "responseDescription" to why, "responseCode" to "14", "data" to null, "errDesc" to why)
        else { val cust = u.s("phone")!!.takeLast(10); t!!.addProperty("virtual_account", config.s("briva_no") + cust)
            o("status" to true, "responseDescription" to "Success", "responseCode" to "00", "errDesc" to null,
                "data" to o("brivaNo" to config.s("briva_no"), "custCode" to cust, "amount" to "${trx(t).get("price_total").asDouble.toLong()}")) } },

    // ---- orders ----
    "transaction/list" to { r -> val u = auth(r); val f = r.opt("filter") ?: "all"; val st = if (f == "waiting") "order" else f
        paged(mine("transactions", u, "id_user").filter { it.s("status") in STATUS_LIVE + "cancel" + "expired" && (st == "all" || it.s("status") == st) }
            .sortedByDescending { it.n("id") }.map { trx(it) }, r) },
    "transaction/detail" to { r -> trx(myTrx(r)) },
    "transaction/cancel" to { r -> val t = myTrx(r)
        if (t.s("status") != "order") throw Fail(400, r.t("Pesanan tidak dapat dibatalkan", "This order can no longer be cancelled"))
        setTransactionStatus(t.n("id"), "cancel") },

    // ---- forum ----
    "forum/list" to { r -> auth(r); paged(rows("forum").sortedByDescending { it.n("id") }.map { forumM(it) }, r) },
    "forum/detail" to { r -> auth(r); forumM(find("forum", r.int("forum_id")) ?: throw notFound(r)) },
    "forum/get_room" to { r -> auth(r); tab("forum_rooms").deepCopy() },
    "forum/add_forum" to { r -> val u = auth(r); val file = r.files["file"]?.takeIf { it.isNotEmpty() }
        val room = r.opt("room_id")?.toIntOrNull()?.let { find("forum_rooms", it) } ?: throw Fail(400, r.t("Pilih room terlebih dahulu", "Choose a room first"))
        if (r.opt("isi") == null && file == null) throw Fail(400, r.t("Isi forum tidak boleh kosong", "Write something first"))
        val p = o("id" to newId("forum"), "user" to u.n("id"), "room" to room.n("id"), "isi" to (r.opt("isi") ?: ""), "tipe" to if (file != null) "image" else "nonimage",
            "file" to file?.let { saveUpload(it) }, "lat" to (r.opt("latitude") ?: " "), "lng" to (r.opt("longitude") ?: " "), "created_at" to now(), "key" to issueKey())
        forum.add(p); forumM(p).also { trigger("forum", "new", o("message" to it.toString())) } },
    "like/set" to { r -> val u = auth(r); val p = post(r)
        if (r.f("opsi") != "like") throw Fail(400, "opsi: like")
        if (rows("likes").any { it.n("forum_id") == p.n("id") && it.n("user") == u.n("id") }) throw Fail(400, r.t("Anda sudah menyukai forum ini", "You already like this post"))
        val l = o("id" to newId("likes"), "forum_id" to p.n("id"), "user" to u.n("id"), "created_at" to now()); likes.add(l)
        likeM(l).also { trigger("forum", "like", o("message" to it.toString())) } },
    "tanggapan/list" to { r -> auth(r); val p = post(r); paged(rows("comments").filter { it.n("forum_id") == p.n("id") }.sortedByDescending { it.n("id") }.map { komenM(it) }, r) },
    "tanggapan/add" to { r -> val u = auth(r); val p = post(r); val file = r.files["file"]?.takeIf { it.isNotEmpty() }
        if (r.opt("isi") == null && file == null) throw Fail(400, r.t("Tanggapan tidak boleh kosong", "Write a comment first"))
        val c = o("id" to newId("comments"), "forum_id" to p.n("id"), "user" to u.n("id"), "isi" to (r.opt("isi") ?: ""), "tipe" to if (file != null) "image" else "nonimage",
            "file" to file?.let { saveUpload(it) }, "created_at" to now()); comments.add(c)
        komenM(c).also { trigger("forum", "tanggapan", o("message" to it.toString())) } },

    // ---- shop finder ----
    "store/get_province" to { _ -> j(rows("provinces").map { ucword(it) }) },
    "store/get_city" to { r -> val p = r.int("province_id"); j(rows("cities").filter { it.n("province_id") == p }.map { ucword(it) }) },
    "store/list" to { r -> val prov = r.opt("province")?.substringBefore('-')?.toIntOrNull(); val city = r.opt("city")?.substringBefore('-')?.toIntOrNull()
        paged(rows("tokos").filter { t -> val c = find("cities", t.n("city_id"))!!
            (prov == null || c.n("province_id") == prov) && (city == null || c.n("id") == city) }.map { t -> val c = find("cities", t.n("city_id"))!!
            t.deepCopy().apply { remove("city_id"); addProperty("city", c.s("name")); addProperty("province", find("provinces", c.n("province_id"))!!.s("name")) } }, r) },

    // where the stand-in gateway sends the browser back (ResponseURL = api + "ipay88/response", see Ipay88WebviewActivity)
    "ipay88/*" to { r -> Raw(200, "text/plain", "iPay88 ${r.path.substringAfterLast('/')}: Status=${r.opt("Status")} ${r.opt("ErrDesc") ?: ""}".toByteArray()) },

    // ---- Pusher auth (not the envelope: plain JSON and HTTP status, as the Beams SDK and HttpAuthorizer read them) ----
    "pusher/beams-auth" to { r -> val u = userOf(r)
        val uid = r.opt("user_id") ?: ""
        when {
            u == null -> rawJson(401, "error" to "Unauthorized")
            !Regex("transaksi${u.n("id")}[a-z]+").matches(uid) -> rawJson(403, "error" to "user_id $uid is not this user")
            else -> rawJson(200, "token" to beamsJwt(uid))
        } },
    "pusher/channels-auth" to { r -> val u = userOf(r); val ch = r.opt("channel_name") ?: ""; val sid = r.opt("socket_id") ?: ""
        when {
            u == null -> rawJson(401, "error" to "Unauthorized")
            ch != "private-transaksi.${u.n("id")}" || sid.isEmpty() -> rawJson(403, "error" to "channel $ch is not allowed for this user")
            else -> rawJson(200, "auth" to channelAuth(sid, ch))
        } }
)

// ---- iPay88 ----
fun StubServer.ipayCheck(code: String?, ref: String?, amount: String?): String? {
    val t = ref?.let { trxByKode(it) }
    return when {
        code != config.s("merchant_code") || ref.isNullOrBlank() || amount.isNullOrBlank() -> "Invalid parameters"
        t == null || payment(t.n("payment"))?.s("method_id") !in listOf("2", "5") -> "Record not found"
        amount.filter { it.isDigit() } != "${trx(t).get("price_total").asDouble.toLong()}00" -> "Incorrect amount"
        else -> null
    }
}

fun StubServer.ipayEntry(r: Req): Raw {
    val code = r.opt("MerchantCode"); val ref = r.opt("RefNo"); val amount = r.opt("Amount")?.filter { it.isDigit() } ?: ""; val cur = r.opt("Currency") ?: "IDR"
    val sig = sha1b64(config.s("merchant_key") + code + ref + amount + cur)
    var err = ipayCheck(code, ref, amount) ?: if (r.opt("Signature") != sig) "Invalid signature" else null
    val t = ref?.let { trxByKode(it) }
    if (err == null && t!!.s("status") == "draft") err = try { place(r, t); null } catch (e: Fail) { e.message }
    // Nothing is charged here: Status is 1 only when RefNo is already in paidRefs, whereas iPay88
    // takes the payment on its own page before sending the shopper back.
    val paid = err == null && ref in paidRefs
    val status = if (paid) "1" else "0"
    val out = linkedMapOf("MerchantCode" to (code ?: ""), "PaymentId" to (r.opt("PaymentId") ?: ""), "RefNo" to (ref ?: ""), "Amount" to amount, "Currency" to cur,
        "Remark" to "", "TransId" to "T${System.currentTimeMillis()}", "AuthCode" to "", "Status" to status, "ErrDesc" to (if (paid) "" else err ?: "Payment not completed"),
        "Signature" to sha1b64(config.s("merchant_key") + code + (r.opt("PaymentId") ?: "") + ref + amount + cur + status))
    val back = r.opt("ResponseURL") ?: ""
    val query = out.entries.joinToString("&") { it.key + "=" + java.net.URLEncoder.encode(it.value, "UTF-8") }
    ipayEntries.add(j(r.fields).asJsonObject.apply { add("answer", j(out)); addProperty("return_url", "$back?$query") })
    fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
    // The answer goes back by GET, and the script submits it at once; iPay88 sends the result to
    // ResponseURL by HTTP POST.
    val html = "<html><body><h3>iPay88 (stand-in)</h3><p>${esc(out["ErrDesc"]!!.ifEmpty { "Paid" })}</p>" +
        "<form method=\"get\" action=\"${esc(back)}\">" + out.entries.joinToString("") { "<input type=\"hidden\" name=\"${it.key}\" value=\"${esc(it.value)}\">" } +
        "<input type=\"submit\" value=\"Kembali ke aplikasi\"></form>" + (if (back.isNotEmpty()) "<script>document.forms[0].submit()</script>" else "") + "</body></html>"
    return Raw(200, "text/html", html.toByteArray())
}

fun StubServer.ipayEnquiry(r: Req): Raw {
    val ref = r.opt("RefNo")
    val text = ipayCheck(r.opt("MerchantCode"), ref, r.opt("Amount")) ?: if (ref in paidRefs) "00" else "Haven\u2019t Paid (0)"
    return Raw(200, "text/plain", text.toByteArray())
}

// ---- helpers ----
fun ucword(x: JsonObject) = x.pick("id").apply { addProperty("name", x.s("name")!!.uppercase()); add("ucword", x["name"]) }
fun StubServer.mine(table: String, u: JsonObject, key: String = "user") = rows(table).filter { it.n(key) == u.n("id") }
fun StubServer.notFound(r: Req) = Fail(404, r.t("Data tidak ditemukan", "Not found"))
fun StubServer.userOf(r: Req): JsonObject? = r.header("Authorizationn")?.let { tokens[it] }?.let { find("users", it) }
fun StubServer.auth(r: Req): JsonObject = userOf(r) ?: throw Fail(AUTH_FAIL, r.t("Sesi login berakhir, silakan login kembali", "Session expired, please log in again"))
fun StubServer.byPhone(phone: String) = rows("users").firstOrNull { it.s("phone") == phone }
fun StubServer.issueKey() = ByteArray(8).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun StubServer.pages(n: Int) = ceil(n / pageSize.toDouble()).toInt()
fun StubServer.paged(items: List<JsonObject>, r: Req, page: Int = r.int("page")): JsonObject = o("list" to items.drop(page * pageSize).take(pageSize), "count_page" to pages(items.size))
fun StubServer.garden(jenis: String?) = rows("garden").filter { jenis == null || it.s("jenis") == jenis }
fun StubServer.product(from: String, id: Int) = if (from == "produk") find("garden", id) else if (from == "katalog") find("catalog", id) else null
fun StubServer.model(from: String, p: JsonObject, u: JsonObject?) = if (from == "produk") garden(p, u) else store(p, u)
fun StubServer.myNotifs(u: JsonObject) = mine("notifications", u)
fun StubServer.myNotif(r: Req) = auth(r).let { u -> val id = r.int("notif_id"); myNotifs(u).firstOrNull { it.n("id") == id } ?: throw notFound(r) }
fun StubServer.trxByKode(kode: String) = rows("transactions").firstOrNull { it.s("kode_transaksi") == kode }
fun StubServer.myTrx(r: Req) = auth(r).let { u -> find("transactions", r.int("transaction_id"))?.takeIf { it.n("id_user") == u.n("id") && it.s("status") != "draft" } ?: throw notFound(r) }
fun StubServer.lines(kode: String) = rows("carts").filter { it.s("kode_transaksi") == kode }
fun StubServer.line(u: JsonObject, kode: String, from: String, id: Int) = lines(kode).firstOrNull { it.n("id_user") == u.n("id") && it.s("from") == from && it.n("id_produk") == id }
fun StubServer.payment(id: Int) = rows("methods").flatMap { it.getAsJsonArray("detail").objs() }.firstOrNull { it.n("id") == id }
fun StubServer.post(r: Req) = r.f("key_forum").let { k -> rows("forum").firstOrNull { keyOf(it) == k } ?: throw notFound(r) }
internal fun keyOf(p: JsonObject) = p.s("key") ?: "forum-${p.n("id")}"
fun StubServer.sold(from: String, id: Int) = rows("carts").filter { c -> c.s("from") == from && c.n("id_produk") == id && trxByKode(c.s("kode_transaksi")!!)?.s("status") in STATUS_LIVE }.sumOf { it.n("qty") }

/** The cart of [kode] can still change: it is this user's, and not an order placed already. */
fun StubServer.openKode(r: Req, u: JsonObject, kode: String) {
    if (lines(kode).any { it.n("id_user") != u.n("id") }) throw Fail(400, r.t("Kode transaksi milik akun lain", "Transaction code belongs to another account"))
    if (trxByKode(kode)?.s("status")?.let { it != "draft" } == true) throw Fail(400, r.t("Transaksi sudah diproses", "This order was already placed"))
}

fun StubServer.draft(r: Req, u: JsonObject): JsonObject = trxByKode(r.f("kode_transaksi"))?.takeIf { it.n("id_user") == u.n("id") }?.also {
    if (it.s("status") != "draft") throw Fail(400, r.t("Transaksi sudah diproses", "This order was already placed")) } ?: throw notFound(r)

fun StubServer.checkStock(r: Req, p: JsonObject, qty: Int) {
    val stok = p.s("stok")?.toIntOrNull() ?: return
    if (qty > stok) throw Fail(400, r.t("Stok tidak mencukupi (sisa $stok)", "Not enough stock ($stok left)"))
}

/** Turns a complete draft into an order waiting for payment. */
fun StubServer.place(r: Req, t: JsonObject) {
    if (t.s("status") != "draft") return
    if (listOf("id_alamat", "id_dikirim", "courier", "paket", "payment").any { !t.has(it) }) throw Fail(400, r.t("Lengkapi alamat, pengiriman dan pembayaran", "Complete address, shipping and payment first"))
    lines(t.s("kode_transaksi")!!).forEach { checkStock(r, product(it.s("from")!!, it.n("id_produk"))!!, it.n("qty")) }
    t.addProperty("status", "order"); t.addProperty("date", now()); t.addProperty("updated_at", now())
}

fun StubServer.va(r: Req, paymentId: String): JsonObject {
    val u = auth(r); val t = trxByKode(r.f("kode_transaksi"))?.takeIf { it.n("id_user") == u.n("id") } ?: throw notFound(r)
    if (payment(t.n("payment"))?.s("payment_id") != paymentId) throw Fail(400, r.t("Metode pembayaran tidak sesuai", "Payment method does not match"))
    if (t.s("status") !in setOf("draft", "order")) throw Fail(400, r.t("Transaksi sudah diproses", "This order was already placed"))
    place(r, t)
    t.addProperty("virtual_account", config.getAsJsonObject("va_prefix").s(paymentId) + u.s("phone")!!.takeLast(11))
    return trx(t)
}

fun StubServer.courier(r: Req, name: String) = rows("couriers").firstOrNull { it.s("name") == name } ?: throw notFound(r)

/** Packages of a courier, priced by weight (per started kg) and distance (same city x1, province x2, else x3). */
fun StubServer.pakets(r: Req, t: JsonObject, courier: JsonObject): List<JsonObject> {
    val dest = find("alamat", t.n("id_alamat"))?.let { city(it.n("kecamatan_id")) } ?: throw Fail(400, r.t("Pilih alamat pengiriman terlebih dahulu", "Choose a shipping address first"))
    val orig = (find("dikirim", t.n("id_dikirim")) ?: rows("dikirim").first()).let { find("cities", it.n("city_id"))!! }
    val kg = maxOf(1, ceil(weight(t) / 1000.0).toInt())
    val factor = if (orig.n("id") == dest.n("id")) 1 else if (orig.n("province_id") == dest.n("province_id")) 2 else 3
    return courier.getAsJsonArray("paket").objs().map { o("name" to it.s("name"), "price" to it.n("rate") * kg * factor, "day" to it.s("day")) }
}

fun StubServer.weight(t: JsonObject) = lines(t.s("kode_transaksi")!!).sumOf { (product(it.s("from")!!, it.n("id_produk"))?.n("berat") ?: 0) * it.n("qty") }
fun StubServer.city(kecamatan: Int) = find("districts", kecamatan)?.let { find("cities", it.n("city_id")) }

fun StubServer.myAlamat(r: Req, u: JsonObject, id: Int) = find("alamat", id)?.takeIf { it.n("user") == u.n("id") } ?: throw notFound(r)

/** Reads judul, alamat, utama and the "<id>-<name>" pairs provinsi/kabupaten/kecamatan into [a]. */
fun StubServer.fillAlamat(r: Req, u: JsonObject, a: JsonObject) {
    fun id(k: String) = r.f(k).substringBefore('-').trim().toIntOrNull() ?: throw Fail(400, r.t("Pilih $k", "Choose $k"))
    val p = id("provinsi"); val c = id("kabupaten"); val d = id("kecamatan")
    if (find("cities", c)?.n("province_id") != p || find("districts", d)?.n("city_id") != c) throw Fail(400, r.t("Provinsi, kabupaten dan kecamatan tidak cocok", "Province, city and district do not match"))
    a.addProperty("judul", r.f("judul")); a.addProperty("alamat", r.f("alamat")); a.addProperty("kecamatan_id", d)
    val mine = mine("alamat", u)
    val utama = r.opt("utama") == "1" || mine.none { it !== a && it.s("utama") == "1" }
    if (utama) mine.forEach { it.addProperty("utama", "0") }
    a.addProperty("utama", if (utama) "1" else "0")
}

fun StubServer.topAndList(all: List<JsonObject>, u: JsonObject?, r: Req): JsonObject {
    val top = all.filter { it.s("top_produk") == "1" }
    return paged(all.map { garden(it, u) }, r).apply {
        add("top_produk", paged(top.map { garden(it, u) }, r, r.int("page_top")).get("list")); addProperty("count_page_top", pages(top.size)) }
}

fun StubServer.gardenDetail(r: Req, jenis: String): JsonObject {
    val u = auth(r); val p = find("garden", r.int("product_id"))?.takeIf { it.s("jenis") == jenis } ?: throw notFound(r)
    val others = garden(jenis).filter { it.n("id") != p.n("id") }
    return o("produk" to garden(p, u), "produk_terkait" to others.sortedByDescending { it.n("kat") == p.n("kat") }.take(4).map { garden(it, u) })
}

fun StubServer.beamsJwt(userId: String): String {
    val b64 = Base64.getUrlEncoder().withoutPadding()
    val head = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
    val body = b64.encodeToString(o("sub" to userId, "exp" to System.currentTimeMillis() / 1000 + 86400,
        "iss" to "https://${config.s("beams_instance")}.pushnotifications.pusher.com").toString().toByteArray())
    return "$head.$body." + b64.encodeToString(hmac(config.s("beams_secret")!!, "$head.$body"))
}

// ---- renderers: state -> the models the presenters parse ----
fun StubServer.loginM(u: JsonObject, token: String) = u.pick("id", "nama", "phone", "email", "lat", "lng", "kota", "provinsi", "kabupaten", "kecamatan", "alamat", "verification_status").apply {
    addProperty("file", u.s("imagedir")?.substringAfterLast('/')); addProperty("status", u.s("status") ?: "active"); addProperty("imagedir", img(u.s("imagedir"))); addProperty("mytoken", token) }
fun StubServer.withImg(x: JsonObject, name: String) = x.deepCopy().apply { addProperty("imagedir", img("img/$name${x.n("id")}")) }
fun StubServer.newsM(n: JsonObject) = withImg(n, "news")
fun StubServer.budidayaM(b: JsonObject) = withImg(b, "budidaya")
fun StubServer.gardenCat(k: JsonObject) = k.pick("id", "nama").apply { addProperty("icondir", img("img/gk${k.n("id")}")) }
fun StubServer.katM(k: JsonObject) = withImg(k, "kat")
fun StubServer.subM(s: JsonObject) = withImg(s.pick("id", "judul"), "sub").apply { add("category", j(find("store_categories", s.n("kat"))?.let { katM(it) })) }
fun StubServer.isFav(u: JsonObject?, from: String, id: Int) = u != null && rows("favorites").any { it.n("user") == u.n("id") && it.s("from") == from && it.n("product_id") == id }

fun StubServer.garden(p: JsonObject, u: JsonObject?): JsonObject = withImg(p, "garden").apply {
    val id = p.n("id"); remove("kat")
    add("product_category", j(find("garden_categories", p.n("kat"))?.let { gardenCat(it) }))
    add("img", j((1..2).map { o("id" to id * 10 + it, "id_produk" to "$id", "imagedir" to img("img/garden${id}_$it")) }))
    addProperty("isFavorite", isFav(u, "produk", id))
}

fun StubServer.store(p: JsonObject, u: JsonObject?): JsonObject = withImg(p, "catalog").apply {
    val id = p.n("id"); remove("sub")
    add("subcategory", j(find("store_subcategories", p.n("sub"))?.let { subM(it) }))
    add("detailimg", j((1..2).map { o("id" to id * 10 + it, "imagedir" to img("img/catalog${id}_$it")) }))
    if (!has("testimoni")) add("testimoni", JsonArray())
    addProperty("isFavorite", isFav(u, "katalog", id))
}

/** Any product in the GardenModel shape, which is how CartModel and TransactionDetailModel read it. */
fun StubServer.asGarden(from: String, id: Int, u: JsonObject?): JsonObject? =
    if (from == "produk") find("garden", id)?.let { garden(it, u) } else find("catalog", id)?.let { c -> val s = store(c, u); val sub = s.get("subcategory")
        s.pick("id", "harga", "harga_publish", "stok", "detail", "isFavorite", "imagedir", "model_diskon").apply {
            add("product_category", j(if (sub.isJsonObject) sub.asJsonObject.pick("id").apply { add("nama", sub.asJsonObject["judul"]); add("icondir", sub.asJsonObject["imagedir"]) } else null))
            addProperty("nama", c.s("judul")); addProperty("berat", c.s("berat") ?: "0"); addProperty("min_stok", c.s("min_stok") ?: "1")
            addProperty("jenis", "katalog"); addProperty("top_produk", "0")
            add("img", j(s.getAsJsonArray("detailimg").objs().map { it.deepCopy().apply { addProperty("id_produk", "$id") } })) } }

fun StubServer.cartM(c: JsonObject, u: JsonObject?) = c.pick("id", "kode_transaksi", "id_user", "id_produk", "from", "qty").apply { add("product", asGarden(c.s("from")!!, c.n("id_produk"), u)) }

/** A place as AlamatModel/DikirimModel name it: province_*, kabupaten_* and kecamatan_* ids (as text) and names. */
fun StubServer.where(cityId: Int, district: JsonObject? = null): JsonObject {
    val c = find("cities", cityId)!!; val p = find("provinces", c.n("province_id"))!!
    return o("province_id" to "${p.n("id")}", "province_name" to p.s("name"), "kabupaten_id" to "${c.n("id")}", "kabupaten_name" to c.s("name")).apply {
        if (district != null) { addProperty("kecamatan_id", "${district.n("id")}"); addProperty("kecamatan_name", district.s("name")) } }
}
fun StubServer.alamatM(a: JsonObject): JsonObject = find("districts", a.n("kecamatan_id"))!!.let { d ->
    a.pick("id", "judul", "alamat").apply { addProperty("utama", a.s("utama") ?: "0"); where(d.n("city_id"), d).entrySet().forEach { add(it.key, it.value) } } }
fun StubServer.dikirimM(d: JsonObject) = d.pick("id").apply { where(d.n("city_id")).entrySet().forEach { add(it.key, it.value) } }

fun StubServer.paymentM(p: JsonObject) = p.deepCopy().apply {
    addProperty("imagedir", img(p.s("imagedir")))
    add("method", j(rows("methods").firstOrNull { m -> m.getAsJsonArray("detail").objs().any { it.n("id") == p.n("id") } }?.pick("id", "name")))
}

/** One shape for CheckoutTransactionModel and TransactionModel (each reads its own keys); totals come from the cart of the order. */
fun StubServer.trx(t: JsonObject): JsonObject {
    val u = person(t.n("id_user")); val kode = t.s("kode_transaksi")!!; val lines = lines(kode)
    val price = lines.sumOf { (product(it.s("from")!!, it.n("id_produk"))?.s("harga_publish")?.toDouble() ?: 0.0) * it.n("qty") }
    val a = find("alamat", t.n("id_alamat"))?.let { alamatM(it) } ?: JsonObject()
    val d = find("dikirim", t.n("id_dikirim"))?.let { dikirimM(it) } ?: JsonObject()
    val pay = payment(t.n("payment"))?.let { paymentM(it) }
    val pk = rows("couriers").firstOrNull { it.s("name") == t.s("courier") }?.let { c ->
        try { pakets(Req("", "", emptyMap(), emptyMap()) { null }, t, c).firstOrNull { it.s("name") == t.s("paket") } } catch (e: Fail) { null } }
    val cp = pk?.n("price")
    val subsidi = if (cp != null && price >= config.n("subsidi_min_price")) minOf(cp, config.n("subsidi_max")) else null
    return t.pick("id", "id_user", "kode_transaksi", "virtual_account", "courier", "receipt_number", "status", "date", "datepay", "done_at").apply {
        val date = t.s("date")
        addProperty("id_bank", pay?.n("id") ?: 0); addProperty("name", u.s("nama") ?: ""); add("email", u["email"]); add("phone", u["phone"])
        add("address", a["alamat"]); addProperty("weight", "${weight(t)}"); add("origin", d["kabupaten_id"]); add("destination", a["kecamatan_id"])
        for ((k, v) in listOf("origin_province" to d["province_name"], "origin_city" to d["kabupaten_name"], "province" to a["province_name"], "city" to a["kabupaten_name"], "district" to a["kecamatan_name"])) add(k, v)
        for ((k, v) in listOf("origin_province_id" to d["province_id"], "origin_city_id" to d["kabupaten_id"], "province_id" to a["province_id"], "city_id" to a["kabupaten_id"], "district_id" to a["kecamatan_id"]))
            addProperty(k, v?.asString ?: "")
        addProperty("courier_service", t.s("paket")); addProperty("courier_service_name", t.s("paket")); add("courier_estimate", pk?.get("day")); addProperty("courier_price", cp)
        addProperty("subsidi_price", subsidi?.toString() ?: ""); addProperty("price", price); addProperty("price_total", price + (cp ?: 0) - (subsidi ?: 0))
        addProperty("method", pay?.s("payment_method") ?: ""); addProperty("method_name", pay?.getAsJsonObject("method")?.s("name") ?: "")
        addProperty("dateend", date?.let { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").run { format(java.util.Date(parse(it).time + 86400_000L)) } })
        addProperty("readed", 0); addProperty("created_at", t.s("created_at") ?: date ?: now()); addProperty("updated_at", t.s("updated_at") ?: date ?: now()); add("payment", pay)
        add("detail", j(lines.map { l -> val g = asGarden(l.s("from")!!, l.n("id_produk"), null); val up = g?.s("harga_publish")?.toDouble() ?: 0.0; val w = g?.n("berat") ?: 0
            o("id" to l.n("id"), "id_product" to "${l.n("id_produk")}", "name" to g?.s("nama"), "price" to up, "weight" to "$w", "qty" to l.n("qty"),
                "price_total" to up * l.n("qty"), "weight_total" to (w * l.n("qty")).toDouble(), "from" to l.s("from"), "product" to g) }))
    }
}

/** Who wrote a post, comment or like, as ForumModel/ForumKomenModel/ForumLikeModel show them. */
fun StubServer.author(x: JsonObject, vararg keys: String) = (find("users", x.n("user")) ?: JsonObject()).let { u ->
    x.pick("id", *keys).apply { add("phone", u["phone"]); addProperty("imagedir", img(u.s("imagedir")) ?: ""); addProperty("name", u.s("nama") ?: u.s("phone"))
        addProperty("status_pesan", u.s("status_pesan") ?: "user"); addProperty("filedir", img(x.s("file"))) } }
fun StubServer.person(id: Int) = find("users", id) ?: JsonObject()
fun StubServer.likeM(l: JsonObject) = author(l, "forum_id", "created_at")
fun StubServer.komenM(c: JsonObject) = author(c, "forum_id", "isi", "tipe", "created_at")
fun StubServer.forumM(p: JsonObject) = author(p, "isi", "tipe", "created_at").apply {
    addProperty("key", keyOf(p)); addProperty("lat", p.s("lat") ?: " "); addProperty("lng", p.s("lng") ?: " ")
    add("like", j(rows("likes").filter { it.n("forum_id") == p.n("id") }.sortedByDescending { it.n("id") }.map { likeM(it) }))
    add("tanggapan", j(rows("comments").filter { it.n("forum_id") == p.n("id") }.sortedByDescending { it.n("id") }.map { komenM(it) })) }
