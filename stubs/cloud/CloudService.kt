// Stand-in for the cloud service (the real one cannot be had): an HTTP server on this machine with the endpoints ApiClient calls.
package cloud

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.oblevex.justin.R
import com.oblevex.justin.models.SaltoHttpError
import com.oblevex.justin.models.device.Device
import com.oblevex.justin.models.device.DevicePatch
import com.oblevex.justin.models.device.DeviceVerification
import com.oblevex.justin.models.error.JustinErrorResponse
import com.oblevex.justin.models.key.Audit
import com.oblevex.justin.models.user.Credential
import com.oblevex.justin.obscured.HexUtils
import com.oblevex.justin.obscured.KeyTags
import com.oblevex.justin.obscured.Tag
import com.oblevex.justin.obscured.TagId
import com.oblevex.justin.obscured.TagIds
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Stand-in for the cloud service, serving the users of a data file (stubs/cloud/data.json: users
 * by phone number, each with installations and their keys, a key's material as tags).
 *
 * Gateway (errors: SaltoHttpError):
 * - `POST gateway/devices` (Device): a number with installations gets an SMS code of 6 digits,
 *   printed here as the SMS would deliver it (204); 412 without installations; 429 with
 *   code 20004 and the minutes to wait after [SMS_LIMIT] codes within [SMS_WINDOW_MINUTES].
 * - `POST gateway/devices/{id}/verification` (DeviceVerification): the right code gives a new
 *   Credential; 403 otherwise.
 * - `PATCH gateway/devices/{id}` (DevicePatch, with the credential): kept in [patches].
 *
 * User service, with the credential as HTTP Basic (401 without; errors: JustinErrorResponse):
 * `GET user/installations`, `GET user/installations/{id}`, `GET user/keys/{id}` (the image is the
 * Base64 of the key's BER-TLV bytes, built by [KeyTags.encodeTagMap]; 404 when gone) and
 * `POST user/installations/{id}/audits` (a list of Audit, kept in [audits]).
 */
class CloudService private constructor(dataFile: File) {

    private class User(val phoneNumber: String, val installations: MutableMap<String, JsonObject>)

    private class RegisteredDevice(val user: User, var code: String?, val codesSent: MutableList<Long>)

    private val gson = Gson()
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val devices = HashMap<String, RegisteredDevice>()
    private val credentials = HashMap<String, Pair<String, User>>()
    private val receivedAudits = ArrayList<Audit>()
    private val receivedPatches = HashMap<String, MutableList<DevicePatch>>()
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    /**
     * When set, every call with a credential is answered 401, as for a revoked one.
     */
    @Volatile
    var unauthorized = false

    val port: Int
        get() = server.address.port

    init {
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        for (user in data.getAsJsonArray("users").map { it.asJsonObject }) {
            val installations = LinkedHashMap<String, JsonObject>()
            user.getAsJsonArray("installations").forEach {
                installations[it.asJsonObject.get("installationId").asString] = it.asJsonObject
            }
            users[user.get("phoneNumber").asString] = User(user.get("phoneNumber").asString, installations)
        }
    }

    /**
     * The last code sent by SMS to [phoneNumber], null when none is pending.
     */
    @Synchronized
    fun lastCode(phoneNumber: String): String? = devices[deviceId(phoneNumber)]?.code

    /**
     * The audits received, in order.
     */
    @Synchronized
    fun audits(): List<Audit> = ArrayList(receivedAudits)

    /**
     * The patches received for [deviceId], in order.
     */
    @Synchronized
    fun patches(deviceId: String): List<DevicePatch> = ArrayList(receivedPatches[deviceId].orEmpty())

    /**
     * Changes an installation's fields (name, address, ...); [change] null removes it.
     */
    @Synchronized
    fun changeInstallation(installationId: String, change: ((JsonObject) -> Unit)?) {
        val user = users.values.first { installationId in it.installations }
        if (change == null) user.installations.remove(installationId) else change(user.installations[installationId]!!)
    }

    /**
     * Changes a key's fields (hotelRoom, dates, tags, ...) and marks it modified; [change] null
     * removes its material, while its installation still names it.
     */
    @Synchronized
    fun changeKey(keyId: String, change: ((JsonObject) -> Unit)?) {
        val installation = users.values.flatMap { it.installations.values }
            .first { it.getAsJsonObject("key")?.get("id")?.asString == keyId }
        val key = installation.getAsJsonObject("key")
        key.addProperty("lastModified", Instant.now().toString())
        if (change == null) key.addProperty("removed", true) else change(key)
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            method == "POST" && path == listOf("gateway", "devices") -> register(exchange, gson.fromJson(body, Device::class.java))
            method == "POST" && path.size == 4 && path[0] == "gateway" && path[3] == "verification" ->
                verify(exchange, path[2], gson.fromJson(body, DeviceVerification::class.java))
            path[0] == "gateway" || path[0] == "user" -> {
                val user = authenticate(exchange) ?: return send(exchange, 401, JustinErrorResponse(401, "Unauthorized"))
                userCall(exchange, user, method, path, body)
            }
            else -> send(exchange, 404, null)
        }
    }

    private fun register(exchange: HttpExchange, device: Device) {
        val phoneNumber = device.phoneNumber.orEmpty()
        val user = users[phoneNumber]
        if (user == null || user.installations.isEmpty()) {
            return send(exchange, 412, SaltoHttpError(SaltoHttpError.DEVICE_WITHOUT_DIGITALKEYS, "Device without digital keys"))
        }
        val now = System.currentTimeMillis()
        val window = TimeUnit.MINUTES.toMillis(SMS_WINDOW_MINUTES)
        val registered = devices.getOrPut(deviceId(phoneNumber)) { RegisteredDevice(user, null, ArrayList()) }
        registered.codesSent.removeAll { it <= now - window }
        if (registered.codesSent.size >= SMS_LIMIT) {
            val minutes = (registered.codesSent.first() + window - now + 59_999) / 60_000
            return send(exchange, 429, SaltoHttpError(SaltoHttpError.SMS_FLOODING_EXCEPTION, "SMS flooding").apply { data = "$minutes" })
        }
        registered.codesSent.add(now)
        registered.code = (1..6).map { random.nextInt(10) }.joinToString("")
        println("SMS to $phoneNumber: your activation code is ${registered.code}")
        send(exchange, 204, null)
    }

    private fun verify(exchange: HttpExchange, deviceId: String, verification: DeviceVerification) {
        val registered = devices[deviceId]
        if (registered?.code == null || registered.code != verification.code) {
            return send(exchange, 403, SaltoHttpError(403, "Invalid activation code"))
        }
        registered.code = null
        val credential = Credential(UUID.randomUUID().toString(), UUID.randomUUID().toString())
        credentials[credential.apiKey] = Pair(credential.apiSecret, registered.user)
        send(exchange, 200, credential)
    }

    private fun authenticate(exchange: HttpExchange): User? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        if (unauthorized || !header.startsWith("Basic ")) return null
        val (apiKey, apiSecret) = String(Base64.getDecoder().decode(header.removePrefix("Basic "))).split(':', limit = 2)
        return credentials[apiKey]?.takeIf { it.first == apiSecret }?.second
    }

    private fun userCall(exchange: HttpExchange, user: User, method: String, path: List<String>, body: String) {
        val installation = path.getOrNull(2)?.let { user.installations[it] }
        when {
            method == "PATCH" && path.size == 3 && path[1] == "devices" -> {
                if (devices[path[2]]?.user != user) return send(exchange, 404, SaltoHttpError(404, "Unknown device"))
                receivedPatches.getOrPut(path[2]) { ArrayList() }.add(gson.fromJson(body, DevicePatch::class.java))
                send(exchange, 204, null)
            }
            method == "GET" && path == listOf("user", "installations") ->
                send(exchange, 200, JsonObject().apply {
                    add("items", JsonArray().apply { user.installations.values.forEach { add(installationJson(it, exchange)) } })
                })
            method == "GET" && path.size == 3 && path[1] == "installations" ->
                if (installation == null) send(exchange, 404, JustinErrorResponse(SaltoHttpError.INVALID_INSTALLATION_ID, "Installation not found"))
                else send(exchange, 200, installationJson(installation, exchange))
            method == "GET" && path.size == 3 && path[1] == "keys" -> {
                val key = user.installations.values.mapNotNull { it.getAsJsonObject("key") }
                    .firstOrNull { it.get("id").asString == path[2] && !it.has("removed") }
                if (key == null) send(exchange, 404, JustinErrorResponse(SaltoHttpError.GENERIC_RULE_VIOLATION, "Key not found"))
                else send(exchange, 200, keyJson(key))
            }
            method == "POST" && path.size == 4 && path[1] == "installations" && path[3] == "audits" -> {
                if (installation == null) return send(exchange, 404, JustinErrorResponse(SaltoHttpError.INVALID_INSTALLATION_ID, "Installation not found"))
                receivedAudits.addAll(gson.fromJson(body, Array<Audit>::class.java))
                send(exchange, 204, null)
            }
            else -> send(exchange, 404, null)
        }
    }

    /**
     * An installation as served: its key named in keys, its logo linked on this server's host
     * (logos themselves are not served).
     */
    private fun installationJson(installation: JsonObject, exchange: HttpExchange) = installation.deepCopy().apply {
        getAsJsonObject("logo")?.let {
            it.addProperty("link", "http://${exchange.requestHeaders.getFirst("Host")}/logos/${it.get("filename").asString}")
        }
        val key = remove("key")?.asJsonObject
        add("keys", JsonArray().apply {
            if (key != null) add(JsonObject().apply {
                add("id", key.get("id"))
                add("lastModified", key.get("lastModified"))
            })
        })
    }

    private fun keyJson(key: JsonObject) = JsonObject().apply {
        listOf("hotelRoom", "displayText", "activationDate", "expirationDate", "cardholderType").forEach { add(it, key.get(it)) }
        val raw = listOf(TagIds.getRootTag(), TagIds.getAuthTag(), TagIds.getSecondaryAuthTag()).map { TagId(it) }
        val tags = key.getAsJsonArray("tags").map { it.asJsonObject }.associate {
            val id = TagId(HexUtils.toBytes(it.get("id").asString))
            val permissions = it.getAsJsonArray("permissions")?.map { p -> Tag.Permission.valueOf(p.asString) }.orEmpty()
            id to Tag(id, HexUtils.toBytes(it.get("value").asString), permissions, id in raw)
        }
        addProperty("image", Base64.getEncoder().encodeToString(HexUtils.toBytes(KeyTags.encodeTagMap(tags))))
    }

    private fun send(exchange: HttpExchange, status: Int, body: Any?) {
        val bytes = body?.let { gson.toJson(it).toByteArray() }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    companion object {
        const val SMS_LIMIT = 3
        const val SMS_WINDOW_MINUTES = 10L
        private const val BIND_WAIT_MILLIS = 120_000L

        /**
         * The id the app gives a phone's device: lowercase hex SHA-1 of the full number.
         */
        fun deviceId(phoneNumber: String): String =
            MessageDigest.getInstance("SHA-1").digest(phoneNumber.toByteArray()).joinToString("") { "%02x".format(it) }

        /**
         * Starts serving on the port of the app's configured address (resource api_base_url).
         */
        fun start(context: Context, dataFile: File = File("stubs/cloud/data.json")): CloudService =
            start(URI(context.getString(R.string.api_base_url)).port, dataFile)

        /**
         * Starts serving [dataFile] on localhost:[port]. While another run on this machine holds
         * the port, waits for it (up to two minutes).
         */
        fun start(port: Int, dataFile: File = File("stubs/cloud/data.json")): CloudService {
            val service = CloudService(dataFile)
            val deadline = System.currentTimeMillis() + BIND_WAIT_MILLIS
            while (true) {
                try {
                    service.server = HttpServer.create(InetSocketAddress("localhost", port), 0)
                    break
                } catch (e: BindException) {
                    if (System.currentTimeMillis() > deadline) throw e
                    Thread.sleep(200)
                }
            }
            service.executor = Executors.newCachedThreadPool()
            service.server.executor = service.executor
            service.server.createContext("/") {
                try {
                    service.handle(it)
                } catch (e: Exception) {
                    e.printStackTrace()
                    service.send(it, 500, null)
                }
            }
            service.server.start()
            return service
        }
    }
}
