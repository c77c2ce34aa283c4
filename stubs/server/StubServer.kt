// Stand-in server for the app's backend (api/), Pusher Channels (websocket), Pusher Beams auth and
// iPay88 (entry page and requery), run on this machine by `main` or in-process by tests. State is
// kept in memory, seeded from stubs/server/data.json; every answer is computed from state and request.
// Run (from the project root): java -cp <classes>:<gson, Java-WebSocket, slf4j-api, kotlin-stdlib>
//   stubs.server.StubServerKt [port=8080] [wsPort=port+1]   (or STUB_PORT / STUB_WS_PORT); it prints the -D settings.
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** An error answer: `{result:false, code, message}` in a 200 reply. */
class Fail(val code: Int, msg: String) : Exception(msg)

/** A reply that is not the JSON envelope (auth endpoints, iPay88, images). */
class Raw(val status: Int, val type: String, val body: ByteArray)

fun rawJson(status: Int, vararg p: Pair<String, Any?>) = Raw(status, "application/json", o(*p).toString().toByteArray())
/** Copies the keys [k] of this object (missing ones as null). */
fun JsonObject.pick(vararg k: String): JsonObject = JsonObject().also { o -> k.forEach { o.add(it, get(it) ?: JsonNull.INSTANCE) } }

/** One request: query and form/multipart fields merged, files from multipart parts. */
class Req(val method: String, val path: String, val fields: Map<String, String>, val files: Map<String, ByteArray>, val header: (String) -> String?) {
    val lang: String get() = fields["language"] ?: "id"
    fun t(id: String, en: String) = if (lang == "id") id else en
    fun opt(k: String): String? = fields[k]?.takeIf { it.isNotBlank() }
    fun f(k: String): String = opt(k) ?: throw Fail(400, t("Kolom $k wajib diisi", "Field $k is required"))
    fun int(k: String): Int = f(k).trim().toIntOrNull() ?: throw Fail(400, t("Kolom $k harus angka", "Field $k must be a number"))
}

fun o(vararg p: Pair<String, Any?>): JsonObject = JsonObject().apply { p.forEach { add(it.first, j(it.second)) } }
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Iterable<*> -> JsonArray().apply { v.forEach { add(j(it)) } }
    is Map<*, *> -> JsonObject().apply { v.forEach { (k, x) -> add(k.toString(), j(x)) } }
    else -> JsonPrimitive(v.toString())
}
fun JsonObject.s(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.asString
fun JsonObject.n(k: String): Int = get(k)?.takeUnless { it.isJsonNull || (it.isJsonPrimitive && it.asString.isBlank()) }?.asInt ?: 0
fun JsonArray.objs(): List<JsonObject> = map { it.asJsonObject }

fun hmac(secret: String, text: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")); doFinal(text.toByteArray()) }
fun hmacHex(secret: String, text: String): String = hmac(secret, text).joinToString("") { "%02x".format(it) }
fun sha1b64(text: String): String = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text.toByteArray()))
fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
/** National form of an Indonesian number: "+62 812-34", "0812 34" and "81234" all become "81234". */
fun canon(phone: String): String = phone.filter { it.isDigit() }.let { if (it.startsWith("62")) it.drop(2) else it }.trimStart('0')

fun defaultData(): String {
    System.getProperty("stubs.server.data")?.let { return File(it).readText() }
    File("stubs/server/data.json").takeIf { it.exists() }?.let { return it.readText() }
    return StubServer::class.java.getResource("/stubs/server/data.json")?.readText() ?: error("stubs/server/data.json not found (set -Dstubs.server.data)")
}

class StubServer(data: String = defaultData()) {
    /** The whole state: data.json's lists, changed in place by the endpoints and by the test methods below. */
    val db: JsonObject = JsonParser.parseString(data).asJsonObject
    val config: JsonObject get() = db.getAsJsonObject("config")
    var pageSize = config.n("page_size").coerceAtLeast(1)
    val tokens = LinkedHashMap<String, Int>()          // app token -> user id
    val otps = HashMap<String, String>()               // phone (national form) -> OTP code still to be verified
    val lastOtp = HashMap<String, String>()            // phone -> last OTP code sent (kept after verification)
    val pendingPhone = HashMap<String, Int>()          // new phone -> user id, from profile/change_phone
    val uploads = HashMap<String, ByteArray>()         // "up/<n>.jpg" -> bytes of uploaded files
    val ipayEntries = ArrayList<JsonObject>()          // every post to the iPay88 entry page, with the answer given
    val paidRefs = HashSet<String>()                   // iPay88 references a test marked paid
    internal val rnd = SecureRandom()
    private val table = routes()
    private var http: HttpServer? = null
    private var ws: PusherServer? = null

    fun tab(name: String): JsonArray = db.getAsJsonArray(name) ?: JsonArray().also { db.add(name, it) }
    fun rows(name: String): List<JsonObject> = tab(name).objs()
    fun find(name: String, id: Int): JsonObject? = rows(name).firstOrNull { it.n("id") == id }
    fun newId(name: String): Int = (rows(name).maxOfOrNull { it.n("id") } ?: 0) + 1
    val users get() = tab("users")
    val carts get() = tab("carts")
    val transactions get() = tab("transactions")
    val alamat get() = tab("alamat")
    val favorites get() = tab("favorites")
    val forum get() = tab("forum")
    val likes get() = tab("likes")
    val comments get() = tab("comments")
    val notifications get() = tab("notifications")
    val inbox get() = tab("inbox")

    val port: Int get() = http!!.address.port
    val wsPort: Int get() = ws!!.port
    val base: String get() = "http://127.0.0.1:$port/"
    val pusherKey: String get() = config.s("pusher_key")!!

    /** Starts HTTP on [port] and the Pusher websocket on [wsPort] (0 = a free port), both on 127.0.0.1 only. */
    fun start(port: Int = 0, wsPort: Int = 0): StubServer {
        val lo = InetAddress.getByName("127.0.0.1")
        ws = PusherServer(InetSocketAddress(lo, wsPort), pusherKey, config.s("pusher_secret")!!).also { it.begin() }
        http = HttpServer.create(InetSocketAddress(lo, port), 50).apply {
            createContext("/") { serve(it) }
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0); ws?.stop(1000)
    }

    /** The -D settings that point the app at this server. */
    fun systemProperties(): Map<String, String> = linkedMapOf(
        "m.bisi.api" to "${base}api/", "m.bisi.beams_auth" to "${base}api/pusher/beams-auth",
        "m.bisi.channels_auth" to "${base}api/pusher/channels-auth", "m.bisi.ipay88" to "${base}ipay88/",
        "m.bisi.pusher_host" to "127.0.0.1", "m.bisi.pusher_port" to "$wsPort", "m.bisi.pusher_tls" to "false")

    // ---- for tests ----
    /** The last OTP code sent to [phone] (any form: "+62812…", "0812…", "812…"). */
    fun otpFor(phone: String): String? = synchronized(this) { lastOtp[canon(phone)] }

    /** Logs a user in without OTP: a fresh token for the user with this phone. */
    fun tokenFor(phone: String): String = synchronized(this) { issueToken(users.objs().first { it.s("phone") == canon(phone) }) }

    /** Changes a transaction's status as the admin would, and triggers `update` on private-transaksi.<user id>. */
    fun setTransactionStatus(id: Int, status: String): JsonObject = synchronized(this) {
        val t = find("transactions", id) ?: error("no transaction $id")
        require(status in listOf("order", "approve", "packing", "sending", "done", "expired", "cancel")) { "bad status $status" }
        t.addProperty("status", status); t.addProperty("updated_at", now())
        if (status == "approve" && t.s("datepay") == null) t.addProperty("datepay", now())
        if (status == "done") t.addProperty("done_at", now())
        addNotification(t.n("id_user"), "Status pesanan", "Pesanan ${t.s("kode_transaksi")}: $status", "TRANSACTION_DETAIL_ACTIVITY", "$id")
        trx(t).also { trigger("private-transaksi.${t.n("id_user")}", "update", o("message" to it)) }
    }

    /** Marks an iPay88 reference paid (only tests can); an unpaid order then moves to "approve". */
    fun markPaid(refNo: String): Unit = synchronized(this) {
        paidRefs.add(refNo)
        trxByKode(refNo)?.takeIf { it.s("status") == "order" }?.let { it.addProperty("datepay", now()); setTransactionStatus(it.n("id"), "approve") }; Unit
    }

    /** Sends a Pusher event to every connection subscribed to [channel]; returns how many got it. */
    fun trigger(channel: String, event: String, data: JsonObject): Int = ws?.trigger(channel, event, data.toString()) ?: 0

    // ---- internals shared with Routes.kt ----
    fun issueToken(u: JsonObject): String = ByteArray(20).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { tokens[it] = u.n("id") }

    fun sendOtp(phone: String) {
        val code = "%04d".format(rnd.nextInt(10000))
        otps[phone] = code; lastOtp[phone] = code
        println("[stub-server] OTP for $phone: $code")
    }

    fun addNotification(user: Int, judul: String, konten: String, action: String, dataId: String) {
        notifications.add(o("id" to newId("notifications"), "user" to user, "judul" to judul, "konten" to konten, "click_action" to action,
            "data_id" to dataId, "readed" to "0", "created_at" to now()))
    }

    fun img(p: String?): String? = when {
        p == null -> null
        p.startsWith("img/") -> "$base$p.png"
        p.startsWith("up/") -> "$base$p"
        else -> p
    }

    /**
     * Like Pusher, this signs "socket_id:channel" with HMAC-SHA256 and prefixes the key, which is
     * right for private channels. For presence channels, Pusher signs
     * "socket_id:channel:channel_data" and returns channel_data alongside auth; this method takes
     * no channel_data and never adds it.
     */
    fun channelAuth(socketId: String, channel: String) = "$pusherKey:" + hmacHex(config.s("pusher_secret")!!, "$socketId:$channel")

    private fun serve(ex: HttpExchange) {
        val out: Any = try {
            val body = ex.requestBody.readBytes()
            val fields = LinkedHashMap(form(ex.requestURI.rawQuery))
            val files = HashMap<String, ByteArray>()
            val ctype = ex.requestHeaders.getFirst("Content-Type") ?: ""
            if (ctype.startsWith("multipart/")) multipart(body, ctype.substringAfter("boundary=").trim('"'), fields, files)
            else fields.putAll(form(String(body, Charsets.UTF_8)))
            val req = Req(ex.requestMethod, ex.requestURI.path.replace(Regex("/+"), "/").trimStart('/'), fields, files) { ex.requestHeaders.getFirst(it) }
            synchronized(this) { dispatch(req) }
        } catch (e: Fail) {
            rawJson(200, "result" to false, "code" to e.code, "message" to e.message)
        } catch (e: Exception) {
            e.printStackTrace(); Raw(500, "text/plain", e.toString().toByteArray())
        }
        val raw = when (out) {
            is Raw -> out
            else -> rawJson(200, "result" to true, "code" to 200, "message" to out)
        }
        ex.responseHeaders.add("Content-Type", "${raw.type}; charset=utf-8")
        ex.sendResponseHeaders(raw.status, if (raw.body.isEmpty()) -1 else raw.body.size.toLong())
        ex.responseBody.use { it.write(raw.body) }
    }

    private fun dispatch(r: Req): Any {
        val p = r.path
        return when {
            p.startsWith("api/") -> {
                val key = p.removePrefix("api/").trimEnd('/')
                val h = table[key] ?: table[key.substringBefore('/') + "/*"]
                    ?: return rawJson(404, "result" to false, "code" to 404, "message" to "Not found: $key")
                h(r)
            }
            p == "ipay88/epayment/entry.asp" -> ipayEntry(r)
            p == "ipay88/epayment/enquiry.asp" -> ipayEnquiry(r)
            p.startsWith("img/") -> Raw(200, "image/png", png(p))
            p.startsWith("up/") -> uploads[p]?.let { Raw(200, "image/jpeg", it) } ?: Raw(404, "text/plain", "no file".toByteArray())
            else -> Raw(404, "text/plain", "Not found".toByteArray())
        }
    }

    fun saveUpload(bytes: ByteArray): String = "up/${uploads.size + 1}.jpg".also { uploads[it] = bytes }

    /** A small solid PNG whose colour comes from the name, standing in for product and news images. */
    private fun png(name: String): ByteArray {
        val c = name.hashCode() and 0x7f7f7f or 0x404040
        val row = ByteArray(1 + 16 * 3).also { r -> for (x in 0 until 16) { r[1 + x * 3] = (c shr 16).toByte(); r[2 + x * 3] = (c shr 8).toByte(); r[3 + x * 3] = c.toByte() } }
        val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        fun chunk(type: String, d: ByteArray) = out.write(ByteBuffer.allocate(12 + d.size).putInt(d.size).put(type.toByteArray()).put(d)
            .putInt(CRC32().apply { update(type.toByteArray()); update(d) }.value.toInt()).array())
        chunk("IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(16) { z.write(row) } } }.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun multipart(body: ByteArray, boundary: String, fields: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        val text = String(body, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary").drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (head.contains("filename=")) files[name] = content else fields[name] = String(content, Charsets.UTF_8)
        }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: System.getenv("STUB_PORT")?.toInt() ?: 8080
    val wsPort = args.getOrNull(1)?.toInt() ?: System.getenv("STUB_WS_PORT")?.toInt() ?: (port + 1)
    val s = StubServer().start(port, wsPort)
    println("[stub-server] API        ${s.base}api/")
    println("[stub-server] iPay88     ${s.base}ipay88/  (entry: epayment/entry.asp, requery: epayment/enquiry.asp)")
    println("[stub-server] Pusher     ws://127.0.0.1:${s.wsPort}/app/${s.pusherKey}")
    println("[stub-server] app settings: " + s.systemProperties().entries.joinToString(" ") { "-D${it.key}=${it.value}" })
}
