/*
 * Stand-in for the app's backend, a server that commands charging stations (not rebuilt here).
 * It answers each apiMethod the app POSTs to https://<host>/api/v3/rest ({language, apiMethod, payload},
 * headers App-Token and Auth-Key) with the reply its caller parses, computed from the request and kept
 * in memory. Stations, POIs, products and codes come from data.json beside this file.
 * An error is the body of a MessageResponse ({success: false, message: {title, description, show}}).
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class Reply(val status: Int, val body: JsonElement)

/** What one call carries: its payload and the account its Auth-Key opens (null without one). */
class ApiCall(val payload: JsonObject, val account: Backend.Account?)

class Backend(
    val data: JsonObject,
    /** The key the app encrypts credentials with (its R.string.encryption_key). */
    private val credentialKey: String,
    val appToken: String,
    var now: () -> Long = System::currentTimeMillis,
) {
    private val gson = Gson()

    inner class Account(val id: Int, var email: String, var password: String) {
        val profile = JsonObject()
        var wallet = 0.0
        var mailValid = false
        var agreements: JsonObject? = null
        var autoRecharge = 0
        var wantsBilling = false
        var budget: Double? = null
        val paymentMethods = mutableListOf<JsonObject>()
        val rfids = mutableListOf<String>()
        val active = mutableListOf<JsonObject>()
        val history = mutableListOf<JsonObject>()
        val transactions = mutableListOf<JsonObject>()
        val invoices = mutableListOf<JsonObject>()
        val receipts = mutableListOf<JsonObject>()
        val coupons = mutableListOf<JsonObject>()
        val favourites = mutableSetOf<Int>()
        val reminders = mutableSetOf<Int>()
        val deviceTokens = mutableMapOf<String, JsonObject>()
        val subscriptions = mutableMapOf<Int, String>()
        val partnerCodes = mutableListOf<String>()
        val listenStations = mutableMapOf<Int, String>()
        val autocharged = mutableSetOf<Int>()
        val vehicles = mutableListOf<JsonObject>()
        val telemetry = mutableListOf<String>()
        var pnc: JsonObject? = null
    }

    val accounts = ConcurrentHashMap<String, Account>()
    /** Devices registered for push messages before a driver signed in on them. */
    val devices = ConcurrentHashMap<String, JsonObject>()
    /** The PIN each phone number was sent ("+39 3331234567" -> "4821"): what the SMS would carry. */
    val sentPins = ConcurrentHashMap<String, String>()
    /** Email -> how many activation mails were sent. */
    val activationMails = ConcurrentHashMap<String, Int>()
    /** Email -> how many reset-password mails were sent. */
    val resetMails = ConcurrentHashMap<String, Int>()
    /** Connector id -> the session charging on it. */
    private val busyConnectors = ConcurrentHashMap<Int, String>()
    private var nextId = 1
    private val random = java.util.Random(220)

    private fun newId(): Int = synchronized(this) { nextId++ }

    // ---- building replies ----

    fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) add(k, tree(v))
    }

    private fun tree(v: Any?): JsonElement = when (v) {
        null -> JsonNull.INSTANCE
        is JsonElement -> v
        else -> gson.toJsonTree(v)
    }

    private fun array(items: Iterable<Any?>) = JsonArray().apply { items.forEach { add(tree(it)) } }

    private fun message(success: Boolean, title: String = "", description: String = "", show: Boolean = false) =
        json("success" to success, "message" to json("title" to title, "description" to description, "show" to show))

    fun ok(title: String = "", description: String = "") = Reply(200, message(true, title, description, title.isNotEmpty()))

    fun fail(status: Int, title: String, description: String) = Reply(status, message(false, title, description, true))

    private fun payloadReply(payload: Any?) = Reply(200, json("success" to true, "message" to json("title" to "", "description" to "", "show" to false), "payload" to payload))

    private fun date(millis: Long = now()): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    private fun money(v: Double) = (v * 100).roundToInt() / 100.0

    // ---- the request ----

    /** Handles one POST body with the request's Auth-Key and App-Token headers. */
    fun handle(body: String, authKey: String?, token: String?): Reply {
        val request = try {
            gson.fromJson(body, JsonObject::class.java) ?: JsonObject()
        } catch (e: Exception) {
            return fail(400, "Bad request", "The request is not JSON.")
        }
        if (token != appToken) return fail(403, "Unknown app", "The App-Token header is missing or wrong.")
        val method = request.str("apiMethod") ?: return fail(400, "Bad request", "No apiMethod.")
        val handler = handlers[method] ?: return fail(400, "Unknown method", "No such apiMethod: $method.")
        val payload = request.get("payload")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val account = authKey?.let { authenticate(it) }
        if (method !in open && account == null) {
            return if (authKey == null) fail(401, "Login required", "Log in to go on.")
            else fail(401, "Session expired", "Log in again.")
        }
        return synchronized(this) { handler(ApiCall(payload, account)) }
    }

    /** The account whose credentials the Auth-Key carries: AES/CBC, first block dropped, {email, password}. */
    fun authenticate(authKey: String): Account? = try {
        val key = SecretKeySpec(java.security.MessageDigest.getInstance("SHA-256").digest(credentialKey.toByteArray()), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ByteArray(16)))
        val plain = cipher.doFinal(Base64.getDecoder().decode(authKey.trim()))
        val credentials = gson.fromJson(String(plain.copyOfRange(16, plain.size), Charsets.UTF_8), JsonObject::class.java)
        accounts[credentials.str("email")?.trim()?.lowercase()]?.takeIf { it.password == credentials.str("password") }
    } catch (e: Exception) {
        null
    }

    private val open = setOf(
        "userLogin", "userCheckEmail", "userRegister", "userResetPassword", "pinCodeSend", "pinCodeCheck",
        "checkCode", "getMarkers", "getStationDetail", "getPoiDetail", "getServiceInfoList", "getAdv",
        "userCheckMailValidation", "userSendActivation", "nearStations", "getProductList", "getKeyfobProductList",
        "getUserSubscriptionContractList", "registerDeviceToken",
    )

    // ---- users ----

    /** Makes an account as userRegister does; tests and the start command use it to seed users. */
    fun register(email: String, password: String, profile: JsonObject = JsonObject(), registerType: String = "email"): Account {
        val account = Account(newId(), email.trim(), password)
        profile.entrySet().forEach { (k, v) -> account.profile.add(k, v) }
        account.profile.addProperty("registerType", registerType)
        accounts[email.trim().lowercase()] = account
        return account
    }

    /** A car plugged into [stationId]: an account whose autocharge set-up waits there gets the car's id as a key fob. */
    fun plugIn(stationId: Int, vehicleId: String) = accounts.values.filter { it.listenStations.remove(stationId) != null }.forEach {
        it.rfids += "Vid:$vehicleId"
        it.autocharged += stationId
    }

    /** The maker's page has linked the vehicle [id]: it sends its data from now on. Its maker's id, or null. */
    fun connectVehicle(id: Int): String? {
        val vehicle = accounts.values.flatMap { it.vehicles }.firstOrNull { it.num("id")?.toInt() == id } ?: return null
        val car = data.getAsJsonObject("carData").getAsJsonObject(vehicle.str("benomadUid") ?: "") ?: return null
        vehicle.addProperty("connected", true)
        vehicle.add("realTimeLastData", car.deepCopy().apply { addProperty("isCharging", false); addProperty("date", date()) })
        return vehicle.str("benomadUid")
    }

    private fun JsonObject.str(name: String): String? = get(name)?.takeIf { it.isJsonPrimitive }?.asString
    private fun JsonObject.num(name: String): Double? = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull()
    private fun JsonObject.bool(name: String): Boolean? = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toBooleanStrictOrNull()
    private fun JsonObject.filled(name: String) = !str(name).isNullOrBlank()

    /** Which onboarding step is missing: 2 name, 3 birth, 4 address, 5 phone, 0 none. */
    private fun profileCode(a: Account): Int = when {
        !a.profile.filled("name") || !a.profile.filled("surname") -> 2
        !a.profile.filled("birth") -> 3
        !a.profile.filled("street") || !a.profile.filled("city") || !a.profile.filled("postalCode") -> 4
        !a.profile.filled("phone") -> 5
        else -> 0
    }

    /** The User the app parses (models/responses/user/User.kt). */
    fun userJson(a: Account): JsonObject {
        val p = a.profile
        val code = profileCode(a)
        val userType = p.str("userType") ?: "Private"
        return json(
            "id" to a.id, "email" to a.email, "token" to "token-${a.id}",
            "firstName" to p.str("name"), "lastName" to p.str("surname"), "birth" to p.str("birth"),
            "phone" to p.str("phone"), "phonePrefix" to p.str("phonePrefix"), "company" to p.str("company"),
            "contactEmail" to p.str("contactEmail"), "language" to (p.str("language") ?: "it"),
            "address" to json(
                "street" to p.str("street"), "streetNumber" to p.str("streetNumber"), "city" to p.str("city"),
                "postalCode" to p.str("postalCode"), "district" to p.str("district"), "country" to (p.str("countryCode") ?: "IT"),
            ),
            "credit" to money(a.wallet), "wallet" to String.format(Locale.US, "%.2f", a.wallet),
            "isKyc" to (code == 0 && a.paymentMethods.isNotEmpty()), "errorProfileCode" to code, "isValidProfile" to (code == 0),
            "userType" to userType, "customizationType" to p.str("customizationType"),
            "paymentMethods" to array(a.paymentMethods), "rfids" to array(a.rfids),
            "autoRechargeEnabled" to a.autoRecharge, "eomPaymentEnabled" to (userType == "Corporate" || p.bool("eomPayment") == true),
            "mailIsValid" to a.mailValid, "wantsBilling" to a.wantsBilling, "showRoutePlanner" to true,
            "skipPreauth" to false, "walletAuthAmountAC" to 10.0, "walletAuthAmountDC" to 25.0,
            "walletAmenities" to 0.0, "walletBudget" to a.budget, "functionalTerms" to (a.agreements != null),
            "showCompanyPill" to (userType != "Private"), "hasPnc" to (a.pnc != null),
            "pncLabel" to a.pnc?.str("label"), "pncValidityFrom" to a.pnc?.str("from"), "pncValidityTo" to a.pnc?.str("to"),
            "betaFeatures" to (p.bool("betaFeatures") == true), "showCarData" to true, "vehicles" to array(a.vehicles),
        )
    }

    private fun userReply(a: Account) = payloadReply(userJson(a))

    private val handlers: Map<String, (ApiCall) -> Reply> = mapOf(
        "userLogin" to { c ->
            val email = c.payload.str("email")?.trim()?.lowercase() ?: ""
            val account = accounts[email]
            val google = c.payload.str("loginType") == "google"
            when {
                account == null && google -> fail(404, "No account", "No account uses this Google address yet.")
                account == null -> fail(401, "Login failed", "Wrong email or password.")
                !google && account.password != c.payload.str("password") -> fail(401, "Login failed", "Wrong email or password.")
                else -> userReply(account)
            }
        },
        "userCheckEmail" to { c ->
            val email = c.payload.str("email")?.trim()?.lowercase() ?: ""
            when {
                !email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) -> fail(400, "Email not valid", "Check the email address.")
                accounts.containsKey(email) -> fail(409, "Email in use", "An account with this email already exists.")
                else -> ok()
            }
        },
        "userRegister" to { c ->
            val p = c.payload
            val email = p.str("email")?.trim() ?: ""
            when {
                email.isEmpty() || (p.str("password") ?: "").isEmpty() -> fail(400, "Missing data", "Email and password are needed.")
                accounts.containsKey(email.lowercase()) -> fail(409, "Email in use", "An account with this email already exists.")
                p.bool("generalTerms") != true || p.bool("privacyTerms") != true -> fail(400, "Terms", "Accept the terms and the privacy policy to register.")
                else -> {
                    val profile = p.deepCopy().apply { remove("password"); remove("email"); remove("pin") }
                    p.str("code")?.let { code -> registrationCode(code)?.let { rc -> rc.entrySet().filter { it.key != "code" }.forEach { (k, v) -> profile.add(k, v) } } }
                    val account = register(email, p.str("password")!!, profile, p.str("registerType") ?: "email")
                    account.agreements = json("generalTerms" to true, "privacyTerms" to true, "newsletterTerms" to (p.bool("newsletterTerms") == true))
                    account.autoRecharge = if (p.bool("autoRechargeEnabled") == true) 1 else 0
                    activationMails.merge(account.email.lowercase(), 1, Int::plus)
                    userReply(account)
                }
            }
        },
        "userResetPassword" to { c ->
            val email = c.payload.str("email")?.trim()?.lowercase() ?: ""
            if (accounts.containsKey(email)) {
                resetMails.merge(email, 1, Int::plus)
                ok("Check your email", "We sent you a link to choose a new password.")
            } else fail(404, "Unknown email", "No account uses this email.")
        },
        "userSendActivation" to { c ->
            val email = c.payload.str("email")?.trim()?.lowercase() ?: ""
            if (accounts.containsKey(email)) {
                activationMails.merge(email, 1, Int::plus)
                ok("Email sent", "Open the link in the email to activate your account.")
            } else fail(404, "Unknown email", "No account uses this email.")
        },
        "userCheckMailValidation" to { c ->
            val account = accounts[c.payload.str("email")?.trim()?.lowercase() ?: ""]
            when {
                account == null -> fail(404, "Unknown email", "No account uses this email.")
                account.mailValid -> ok()
                else -> fail(403, "Email not confirmed", "Open the link in the email we sent you.")
            }
        },
        "pinCodeSend" to { c ->
            val phone = "${c.payload.str("phonePrefix") ?: ""} ${c.payload.str("phone") ?: ""}".trim()
            if ((c.payload.str("phone") ?: "").filter { it.isDigit() }.length < 6) fail(400, "Phone number", "Check the phone number.")
            else {
                sentPins[phone] = String.format("%04d", random.nextInt(10000))
                ok()
            }
        },
        "pinCodeCheck" to { c ->
            val phone = "${c.payload.str("phonePrefix") ?: ""} ${c.payload.str("phone") ?: ""}".trim()
            if (sentPins[phone] != null && sentPins[phone] == c.payload.str("pin")) ok()
            else fail(400, "Wrong code", "The code does not match the one we sent.")
        },
        "checkCode" to { c ->
            if (registrationCode(c.payload.str("code") ?: "") != null) ok() else fail(404, "Unknown code", "This code is not valid.")
        },
        "getUserDetail" to { c -> userReply(c.account!!) },
        "userCheckData" to { c ->
            if (profileCode(c.account!!) == 0) ok() else Reply(400, message(false, "Profile", "Complete your profile.", false))
        },
        "userCheckAgreements" to { c ->
            if (c.account!!.agreements != null) ok() else fail(412, "Terms", "Accept the new terms to go on.")
        },
        "userSetAgreements" to { c ->
            // TermsActivity's button sends no payload: pressing it accepts the terms page it shows.
            if (c.payload.bool("generalTerms") == false) fail(400, "Terms", "Accept the terms to go on.")
            else {
                c.account!!.agreements = c.payload.deepCopy()
                ok()
            }
        },
        "userUpdateData" to { c ->
            val a = c.account!!
            // the update names the name fields as the User does; registration as "name" and "surname"
            val names = mapOf("firstName" to "name", "lastName" to "surname", "country" to "countryCode")
            c.payload.entrySet().filter { it.key !in setOf("email", "password") }.forEach { (k, v) -> a.profile.add(names[k] ?: k, v) }
            userReply(a)
        },
        "addContacts" to { c ->
            val a = c.account!!
            listOf("contactEmail", "phonePrefix", "phone").forEach { k -> c.payload.get(k)?.let { a.profile.add(k, it) } }
            ok()
        },
        "deleteUser" to { c ->
            val a = c.account!!
            accounts.remove(a.email.lowercase())
            ok("Account deleted", "Your account and its data were deleted.")
        },
        "registerDeviceToken" to { c ->
            val token = c.payload.str("deviceToken") ?: ""
            if (token.isEmpty()) fail(400, "Device", "No device token.") else {
                (c.account?.deviceTokens ?: devices)[token] = c.payload.deepCopy()
                ok()
            }
        },
        "unregisterDeviceToken" to { c ->
            c.account!!.deviceTokens.remove(c.payload.str("deviceToken") ?: "")
            ok()
        },
        "getAdv" to { _ -> payloadReply(data.getAsJsonObject("adv")) },

        // ---- map ----
        "getMarkers" to { c -> markers(c) },
        "getStationDetail" to { c ->
            val id = c.payload.num("id")?.toInt()
            stationById(id)?.let { payloadReply(stationDetails(it, c.account)) } ?: fail(404, "Station", "This station does not exist.")
        },
        "getPoiDetail" to { c ->
            val poi = data.getAsJsonArray("pois").map { it.asJsonObject }.firstOrNull { it.num("id")?.toInt() == c.payload.num("id")?.toInt() }
            poi?.let { payloadReply(poiDetails(it)) } ?: fail(404, "Place", "This place does not exist.")
        },
        "stationToggleFavorite" to { c ->
            val id = c.payload.num("id")?.toInt()
            if (stationById(id) == null) fail(404, "Station", "This station does not exist.") else {
                if (c.payload.bool("status") == true) c.account!!.favourites += id!! else c.account!!.favourites -= id!!
                ok()
            }
        },
        "setReminder" to { c ->
            val id = c.payload.num("id")?.toInt()
            if (stationById(id) == null) fail(404, "Station", "This station does not exist.") else {
                c.account!!.reminders += id!!
                ok("Reminder set", "We will tell you when this station is free.")
            }
        },
        "nearStations" to { c ->
            val at = c.payload.getAsJsonObject("stationCoordinates") ?: c.payload.getAsJsonObject("userCoordinates")
            val lat = at?.num("lat") ?: 0.0
            val lon = at?.num("lon") ?: 0.0
            val near = stations().map { it to distanceMeters(lat, lon, it.num("lat")!!, it.num("lon")!!) }
                .filter { it.second < 5000 }.sortedBy { it.second }
                .map { (s, d) -> stationDetails(s, c.account).apply { addProperty("distance", d.roundToInt()) } }
            val user = c.payload.getAsJsonObject("userCoordinates")
            val away = at != user && distanceMeters(lat, lon, user?.num("lat") ?: 0.0, user?.num("lon") ?: 0.0) > 300
            if (away) fail(400, "Autocharge", "Drive to the station first: the set-up goes on when you are there.")
            else payloadReply(array(near))
        },
        "checkStationInListenMode" to { c ->
            val id = c.payload.num("station_id")?.toInt()
            when {
                id != null && id in c.account!!.autocharged -> ok()
                id != null && id in c.account!!.listenStations -> Reply(200, message(false))
                else -> fail(404, "Autocharge", "This station is not waiting for your car.")
            }
        },
        "setStationInListenMode" to { c ->
            val id = c.payload.num("station_id")?.toInt()
            if (stationById(id) == null) fail(404, "Station", "This station does not exist.") else {
                c.account!!.listenStations[id!!] = c.payload.str("plate_number") ?: ""
                ok("Autocharge", "Plug your car in: the station will recognise it.")
            }
        },

        // ---- charging ----
        "requestTopUpAmount" to { c ->
            val connector = connectorById(c.payload.num("connectorId")?.toInt())
            if (connector == null) fail(404, "Connector", "This connector does not exist.") else {
                val needed = minimumCredit(connector) - c.account!!.wallet
                payloadReply(if (needed > 0) json("amount" to ceil(needed).toInt()) else null)
            }
        },
        "addToWallet" to { c ->
            val amount = c.payload.num("amount") ?: 0.0
            when {
                amount <= 0 -> fail(400, "Top-up", "Choose an amount above zero.")
                c.account!!.paymentMethods.isEmpty() -> fail(402, "Payment method", "Add a payment method first.")
                else -> {
                    credit(c.account, amount, 602, "topUp", "Wallet top-up")
                    ok("Wallet topped up", "${String.format(Locale.US, "%.2f", amount)} EUR added to your wallet.")
                }
            }
        },
        "startSession" to { c -> startSession(c) },
        "getSessions" to { c ->
            when (c.payload.str("sessionType")) {
                "active" -> sessionsReply(c.account!!.active.map { refresh(it) })
                else -> sessionsReply(page(c.account!!.history.reversed().filter { paidBy(it, c.payload.num("group")?.toInt()) }, c.payload.num("page")?.toInt()))
            }
        },
        "activeSessions" to { c -> sessionsReply(c.account!!.active.map { refresh(it) }) },
        "stopSession" to { c -> stopSession(c) },
        "setSessionOdometer" to { c ->
            val id = c.payload.str("sessionId") ?: c.payload.num("id")?.toInt()?.toString()
            val session = c.account!!.history.firstOrNull { it.str("sessionId") == id || it.num("id")?.toInt()?.toString() == id }
            val odometer = c.payload.num("value")
            when {
                session == null -> fail(404, "Session", "This session does not exist.")
                odometer == null || odometer < 0 -> fail(400, "Odometer", "Enter the kilometres shown by your car.")
                else -> {
                    session.addProperty("odometer", odometer)
                    ok()
                }
            }
        },

        // ---- money ----
        "getProductList" to { _ -> payloadReply(json("items" to data.getAsJsonArray("products"))) },
        "getKeyfobProductList" to { _ -> Reply(200, json("payload" to json("items" to data.getAsJsonArray("keyfobProducts")))) },
        "getSatispayProduct" to { _ -> payloadReply(json("url" to "https://platform.chargingapp.example/app/satispay")) },
        "generateBrainTreeClientToken" to { c -> payloadReply(json("clientToken" to "sandbox_client_token_${c.account!!.id}")) },
        "generateBrainTreeClientTokenWithoutVault" to { c -> payloadReply(json("clientToken" to "sandbox_client_token_${c.account!!.id}")) },
        "createPaymentMethod" to { c ->
            val nonce = c.payload.str("nonce")
            if (nonce.isNullOrBlank()) fail(402, "Payment method", "The payment method was not confirmed.") else {
                val a = c.account!!
                val token = "pm-${a.id}-${a.paymentMethods.size + 1}"
                a.paymentMethods.forEach { it.addProperty("favourite", false) }
                val brand = listOf("Visa", "MasterCard", "PayPal").firstOrNull { nonce.contains(it, ignoreCase = true) } ?: "Card"
                a.paymentMethods += json("favourite" to true, "imageUrl" to null, "name" to "$brand ${nonce.takeLast(4)}",
                    "subtype" to brand, "token" to token, "type" to if (brand == "PayPal") "Paypal" else "CreditCard")
                ok()
            }
        },
        "deletePaymentMethod" to { c ->
            val removed = c.account!!.paymentMethods.removeIf { it.str("token") == c.payload.str("token") }
            if (!removed) fail(404, "Payment method", "This payment method does not exist.") else {
                if (c.account.paymentMethods.none { it.bool("favourite") == true }) c.account.paymentMethods.firstOrNull()?.addProperty("favourite", true)
                ok()
            }
        },
        "selectDefaultPaymentMethod" to { c ->
            val chosen = c.account!!.paymentMethods.firstOrNull { it.str("token") == c.payload.str("token") }
            if (chosen == null) fail(404, "Payment method", "This payment method does not exist.") else {
                c.account.paymentMethods.forEach { it.addProperty("favourite", it === chosen) }
                ok()
            }
        },
        "addCredit" to { c ->
            val amount = c.payload.num("amount") ?: 0.0
            when {
                c.payload.str("nonce").isNullOrBlank() -> fail(402, "Payment", "The payment was not made.")
                amount <= 0 -> fail(400, "Top-up", "Choose an amount above zero.")
                else -> {
                    credit(c.account!!, amount, 602, "topUp", "Wallet top-up")
                    ok()
                }
            }
        },
        "requestRefund" to { c ->
            val a = c.account!!
            if (a.wallet <= 0) fail(400, "Refund", "Your wallet is empty.") else {
                credit(a, -a.wallet, 777, "refund", "Refund")
                ok("Refund requested", "The credit will reach your payment method in a few days.")
            }
        },
        "userToggleAutoRecharge" to { c ->
            val a = c.account!!
            a.autoRecharge = if (c.payload.bool("status") == true) 1 else 0
            c.payload.num("budget")?.let { a.budget = it }
            ok()
        },
        "getWalletTransactions" to { c -> Reply(200, json("payload" to json("transactions" to array(page(c.account!!.transactions.reversed(), c.payload.num("page")?.toInt()))))) },
        "getTransactions" to { c -> Reply(200, json("payload" to json("transactions" to array(page(c.account!!.transactions.reversed(), c.payload.num("page")?.toInt()))))) },
        "getUserSubscriptionContractList" to { c ->
            val items = data.getAsJsonArray("subscriptions").map { s ->
                s.asJsonObject.deepCopy().apply {
                    val until = c.account?.subscriptions?.get(num("id")!!.toInt())
                    addProperty("active", until != null)
                    addProperty("validUntil", until)
                    addProperty("userSubscriptionContractId", num("id")!!.toInt())
                    addProperty("detailUrl", "https://platform.chargingapp.example/app/subscription/${num("id")!!.toInt()}")
                }
            }
            Reply(200, json("payload" to json("items" to array(items))))
        },
        "buyUserSubscriptionContract" to { c ->
            val id = c.payload.num("userSubscriptionContractId")?.toInt()
            val offer = data.getAsJsonArray("subscriptions").map { it.asJsonObject }.firstOrNull { it.num("id")?.toInt() == id }
            when {
                offer == null -> fail(404, "Subscription", "This subscription does not exist.")
                c.payload.str("nonce").isNullOrBlank() -> fail(402, "Payment", "The payment was not made.")
                else -> {
                    c.account!!.subscriptions[id!!] = date(now() + 30L * 24 * 3600 * 1000)
                    addTransaction(c.account, -offer.num("price")!!, 0.0, 603, "subscription", offer.str("title"))
                    ok()
                }
            }
        },
        "getKeyFobs" to { c -> Reply(200, json("payload" to json("items" to array(c.account!!.rfids)))) },
        "addKeyFob" to { c ->
            val code = c.payload.str("code")?.trim() ?: ""
            when {
                code.length < 4 -> fail(400, "Key fob", "Enter the code printed on the key fob.")
                accounts.values.any { code in it.rfids } -> fail(409, "Key fob", "This key fob is already in use.")
                else -> {
                    c.account!!.rfids += code
                    ok()
                }
            }
        },
        "blockKeyFob" to { c ->
            if (c.account!!.rfids.remove(c.payload.str("code")?.trim())) ok("Key fob blocked", "The key fob can no longer start a session.")
            else fail(404, "Key fob", "This key fob is not yours.")
        },
        "buyKeyfob" to { c ->
            val product = data.getAsJsonArray("keyfobProducts").map { it.asJsonObject }.firstOrNull { it.num("cost") == c.payload.num("amount") }
            if (product == null) fail(404, "Key fob", "This product does not exist.")
            else if (c.payload.str("nonce").isNullOrBlank()) fail(402, "Payment", "The payment was not made.") else {
                addTransaction(c.account!!, -product.num("cost")!!, 0.0, 604, "keyfob", product.str("title"))
                ok("Key fob ordered", "It will be shipped to your address.")
            }
        },
        "showCoupons" to { c -> Reply(200, json("payload" to json("coupons" to array(c.account!!.coupons)))) },
        "addCoupon" to { c ->
            val code = c.payload.str("code")?.trim() ?: ""
            val coupon = data.getAsJsonArray("coupons").map { it.asJsonObject }.firstOrNull { it.str("code").equals(code, true) }
            when {
                coupon == null -> fail(404, "Coupon", "This coupon is not valid.")
                c.account!!.coupons.any { it.str("code").equals(code, true) } -> fail(409, "Coupon", "You already used this coupon.")
                else -> {
                    c.account.coupons += json("code" to coupon.str("code"), "name" to coupon.str("name"), "description" to coupon.str("description"),
                        "date" to date(), "status" to "active", "stationsName" to coupon.str("stationsName"))
                    credit(c.account, coupon.num("credit")!!, 999, "coupon", "Coupon ${coupon.str("name")}")
                    ok("Coupon added", coupon.str("description") ?: "")
                }
            }
        },
        "addPartnerCode" to { c ->
            val code = c.payload.str("code")?.trim() ?: ""
            when {
                data.getAsJsonArray("partnerCodes").none { it.asString.equals(code, true) } -> fail(404, "Partner code", "This code is not valid.")
                code.uppercase() in c.account!!.partnerCodes -> fail(409, "Partner code", "You already added this code.")
                else -> {
                    c.account.partnerCodes += code.uppercase()
                    ok("Partner code added", "Your partner's prices now apply.")
                }
            }
        },
        "getInvoices" to { c -> invoicesReply(c.account!!.invoices, null) },
        "getInvoiceDownloadLink" to { c -> documentLink(c.account!!.invoices, c.payload.str("invoiceId"), "invoice") },
        "getReceipts" to { c -> invoicesReply(c.account!!.receipts, null) },
        "getReceiptDownloadLink" to { c -> documentLink(c.account!!.receipts, c.payload.str("invoiceId"), "receipt") },
        "userToggleBilling" to { c ->
            c.account!!.wantsBilling = c.payload.bool("status") == true
            ok()
        },
        "pncCreate" to { c ->
            val pcid = c.payload.str("pcid")?.trim() ?: ""
            if (pcid.length < 8) fail(400, "Plug&Charge", "Enter the PCID of your car.") else {
                c.account!!.pnc = json("pcid" to pcid, "label" to (c.payload.str("label") ?: pcid), "from" to date(), "to" to date(now() + 365L * 24 * 3600 * 1000))
                ok()
            }
        },
        "telemetry" to { c ->
            c.account!!.telemetry += c.payload.str("event") ?: ""
            ok()
        },
        "setVehicleNotificationSoc" to { c ->
            val vehicle = c.account!!.vehicles.firstOrNull { it.num("id")?.toInt() == c.payload.num("vehicleId")?.toInt() }
            if (vehicle == null) fail(404, "Vehicle", "This vehicle is not yours.") else {
                vehicle.add("notificationSoc", c.payload.get("notificationSoc")?.takeIf { it.isJsonPrimitive })
                ok()
            }
        },
        "getServiceInfoList" to { _ -> Reply(200, json("success" to true, "payload" to json("items" to data.getAsJsonArray("serviceInfo")))) },
    )

    private fun registrationCode(code: String) =
        data.getAsJsonArray("registrationCodes").map { it.asJsonObject }.firstOrNull { it.str("code").equals(code.trim(), true) }

    // ---- stations ----

    fun stations(): List<JsonObject> = data.getAsJsonArray("stations").map { it.asJsonObject }

    private fun stationById(id: Int?) = stations().firstOrNull { it.num("id")?.toInt() == id }

    private fun connectorById(id: Int?): Pair<JsonObject, JsonObject>? {
        for (s in stations()) for (c in s.getAsJsonArray("connectors")) {
            if (c.asJsonObject.num("id")?.toInt() == id) return s to c.asJsonObject
        }
        return null
    }

    fun connectorStatus(c: JsonObject) = when {
        c.str("status") != null -> c.str("status")!!
        busyConnectors.containsKey(c.num("id")!!.toInt()) -> "CHARGING"
        else -> "AVAILABLE"
    }

    private fun stationStatus(s: JsonObject): String {
        s.str("status")?.let { return it }
        val statuses = s.getAsJsonArray("connectors").map { connectorStatus(it.asJsonObject) }
        return if (statuses.any { it == "AVAILABLE" }) "AVAILABLE" else "OCCUPIED"
    }

    private fun category(id: Int?) = data.getAsJsonArray("categories").map { it.asJsonObject }.firstOrNull { it.num("id")?.toInt() == id }

    private fun marker(o: JsonObject, type: String) = category(o.num("category")?.toInt()).let { cat ->
        json("name" to o.str("name"), "markerType" to type, "backgroundColor" to cat?.str("backgroundColor"), "category" to cat)
    }

    private fun address(o: JsonObject) = json("street" to o.str("street"), "streetNumber" to o.str("streetNumber"), "city" to o.str("city"),
        "postalCode" to o.str("postalCode"), "country" to o.str("country"), "district" to null)

    private fun coordinates(o: JsonObject) = json("latitude" to o.num("lat"), "longitude" to o.num("lon"))

    /** What a charge on connector [c] costs from the wallet, or [byCard] (the app lists that one second). */
    private fun tariff(c: JsonObject, byCard: Boolean = false) =
        data.getAsJsonObject("tariffs").getAsJsonObject(c.str("tariff") + if (byCard) " card" else "")

    fun stationDetails(s: JsonObject, account: Account?): JsonObject {
        val connectors = s.getAsJsonArray("connectors").map { it.asJsonObject }.map { c ->
            json("id" to c.num("id")!!.toInt(), "evseId" to c.str("evseId"), "power" to c.num("power"), "type" to c.str("type"),
                "status" to connectorStatus(c), "tariffs" to array(listOf(tariff(c), tariff(c, byCard = true))), "soc" to null)
        }
        val flags = mutableListOf<String>()
        if (account != null && s.num("id")!!.toInt() in account.favourites) flags += "isFavorite"
        if (s.num("category")?.toInt() == 2) flags += "fast"
        return json("id" to s.num("id")!!.toInt(), "name" to s.str("name"), "address" to address(s),
            "categories" to array(listOfNotNull(category(s.num("category")?.toInt()))), "marker" to marker(s, "station"),
            "status" to stationStatus(s), "speed" to connectors.maxOf { it.num("power")!! }, "coordinates" to coordinates(s),
            "owner" to json("id" to 1, "name" to s.str("operator"), "hasColoredMarker" to false, "markerColor" to null),
            "operator" to json("id" to 1, "name" to s.str("operator"), "hasColoredMarker" to false, "markerColor" to null),
            "flags" to array(flags), "connectors" to array(connectors), "distance" to null)
    }

    private fun poiDetails(p: JsonObject) = json("id" to p.num("id")!!.toInt(), "name" to p.str("name"), "address" to address(p),
        "categories" to array(listOfNotNull(category(p.num("category")?.toInt()))), "marker" to marker(p, "poi"),
        "coordinates" to coordinates(p), "isPremium" to (p.bool("premium") == true), "hasPromo" to false,
        "website" to p.str("website"), "flags" to JsonArray())

    private fun markers(c: ApiCall): Reply {
        val area = c.payload.getAsJsonObject("area")
        val filters = c.payload.getAsJsonObject("filters") ?: JsonObject()
        fun inside(o: JsonObject): Boolean {
            if (area == null) return true
            val lat = o.num("lat")!!
            val lon = o.num("lon")!!
            return lat <= area.num("n")!! && lat >= area.num("s")!! && lon >= area.num("w")!! && lon <= area.num("e")!!
        }
        fun ids(name: String) = filters.getAsJsonArray(name)?.mapNotNull { it.asString.toDoubleOrNull()?.toInt() }?.toSet() ?: emptySet()
        fun strings(name: String) = filters.getAsJsonArray(name)?.map { it.asString }?.toSet() ?: emptySet()
        val excluded = ids("exclude")
        val types = strings("connectorType")
        val minPower = filters.num("minConnectorSpeed") ?: 0.0
        val minConnectors = filters.num("numberOfConnectors")?.toInt() ?: 0
        val favouritesOnly = filters.str("isFavorite") == "true"
        val categories = ids("category")
        val payable = strings("payable")
        val networks = mapOf("ionity" to "Ionity", "fastned" to "Fastned", "f2x" to "FreeToX").filterKeys { filters.str(it) == "true" }.values
        val route = c.payload.getAsJsonArray("route")?.map { it.asJsonObject }
        // a route of one point is a segment of no length
        val legs = route?.zipWithNext()?.ifEmpty { route.map { it to it } }
        fun onRoute(o: JsonObject) = legs == null || legs.any { (a, b) -> kmToSegment(o, a, b) <= 10.0 }
        val stations = stations().filter { s ->
            val connectors = s.getAsJsonArray("connectors").map { it.asJsonObject }
            inside(s) && s.num("id")!!.toInt() !in excluded && (categories.isEmpty() || s.num("category")!!.toInt() in categories) &&
                (types.isEmpty() || connectors.any { it.str("type") in types }) &&
                connectors.any { it.num("power")!! >= minPower } &&
                connectors.size >= minConnectors && onRoute(s) &&
                (filters.str("green") != "true" || s.bool("green") == true) && (filters.str("isPnc") != "true" || s.bool("pnc") == true) &&
                (networks.isEmpty() || s.str("operator") in networks) &&
                (payable.isEmpty() || s.getAsJsonArray("payable")?.any { it.asString in payable } == true) &&
                !(filters.str("excludeFaults") == "true" && stationStatus(s) == "OFFLINE") &&
                (!favouritesOnly || (c.account != null && s.num("id")!!.toInt() in c.account.favourites))
        }.map { s ->
            json("id" to s.num("id")!!.toInt(), "name" to s.str("name"), "status" to stationStatus(s), "coordinates" to coordinates(s),
                "categories" to array(listOfNotNull(category(s.num("category")?.toInt()))), "marker" to marker(s, "station"),
                "isPremium" to false, "hasRelatedStations" to false)
        }
        val showPois = filters.str("showPois") != "false" && !favouritesOnly
        val excludedPois = ids("excludePoi")
        val pois = if (!showPois) emptyList() else data.getAsJsonArray("pois").map { it.asJsonObject }.filter { p ->
            inside(p) && p.num("id")!!.toInt() !in excludedPois && (categories.isEmpty() || p.num("category")!!.toInt() in categories) && onRoute(p)
        }.map { p ->
            json("id" to p.num("id")!!.toInt(), "name" to p.str("name"), "coordinates" to coordinates(p),
                "categories" to array(listOfNotNull(category(p.num("category")?.toInt()))), "marker" to marker(p, "poi"),
                "isPremium" to (p.bool("premium") == true), "hasRelatedStations" to false)
        }
        return payloadReply(json("stations" to array(stations), "pois" to array(pois)))
    }

    /** How far, in km, [o] lies from the segment [a]-[b] of a route (points with "lat" and "lon"), on a flat local projection. */
    private fun kmToSegment(o: JsonObject, a: JsonObject, b: JsonObject): Double {
        val k = Math.cos(Math.toRadians(o.num("lat")!!)) * 111.32
        fun xy(p: JsonObject) = p.num("lon")!! * k to p.num("lat")!! * 110.57
        val (px, py) = xy(o); val (ax, ay) = xy(a); val (bx, by) = xy(b)
        val len = (bx - ax) * (bx - ax) + (by - ay) * (by - ay)
        val t = if (len == 0.0) 0.0 else (((px - ax) * (bx - ax) + (py - ay) * (by - ay)) / len).coerceIn(0.0, 1.0)
        return Math.hypot(px - ax - t * (bx - ax), py - ay - t * (by - ay))
    }

    /** Whether [session] belongs to the history group the app asks for: 1 wallet, 2 card, 3 key fob, anything else all. */
    private fun paidBy(session: JsonObject, group: Int?) = when (group) {
        1 -> session.str("payMethod") == "WALLET"
        2 -> session.str("payMethod") !in setOf("WALLET", "KEYFOB")
        3 -> session.str("payMethod") == "KEYFOB"
        else -> true
    }

    // ---- sessions and money ----

    private fun minimumCredit(connector: Pair<JsonObject, JsonObject>) = if (connector.second.str("tariff") == "DC") 25.0 else 10.0

    private fun startSession(c: ApiCall): Reply {
        val a = c.account!!
        val found = connectorById(c.payload.num("connectorId")?.toInt()) ?: return fail(404, "Connector", "This connector does not exist.")
        val (station, connector) = found
        val paymentToken = c.payload.getAsJsonObject("selectedPaymentMethod")?.str("token")
        return when {
            connectorStatus(connector) != "AVAILABLE" -> fail(409, "Connector busy", "This connector is not available now.")
            a.active.isNotEmpty() && a.active.any { it.num("connectorId")?.toInt() == connector.num("id")!!.toInt() } ->
                fail(409, "Connector busy", "You are already charging here.")
            paymentToken != null && a.paymentMethods.none { it.str("token") == paymentToken } ->
                fail(404, "Payment method", "This payment method does not exist.")
            paymentToken == null && a.wallet < minimumCredit(found) ->
                fail(402, "Not enough credit", "Top up your wallet with at least ${String.format(Locale.US, "%.2f", minimumCredit(found) - a.wallet)} EUR.")
            else -> {
                val id = newId()
                val sessionId = "S$id"
                busyConnectors[connector.num("id")!!.toInt()] = sessionId
                a.active += json("id" to id, "sessionId" to sessionId, "connectorId" to connector.num("id")!!.toInt(),
                    "stationName" to station.str("name"), "evse" to connector.str("evseId"), "city" to station.str("city"),
                    "country" to station.str("country"), "chargingOperator" to station.str("operator"), "currency" to "EUR",
                    "sessionStart" to date(), "chargingStart" to date(), "startMillis" to now(), "status" to "CHARGING",
                    "payMethod" to (paymentToken ?: "WALLET"), "typeGroup" to connector.str("tariff"))
                ok("Session started", "Charging at ${station.str("name")}.")
            }
        }
    }

    /** Brings an active session's energy, power, cost and state of charge up to now. */
    private fun refresh(s: JsonObject): JsonObject {
        val (_, connector) = connectorById(s.num("connectorId")!!.toInt())!!
        val seconds = ((now() - s.get("startMillis").asLong) / 1000).toInt().coerceAtLeast(0)
        val power = min(connector.num("power")!!, 50.0)
        val energy = money(power * seconds / 3600.0)
        val soc = min(100.0, 20.0 + energy / 60.0 * 100)
        val cost = cost(tariff(connector, byCard = s.str("payMethod") != "WALLET"), energy, seconds)
        s.addProperty("chargeTime", seconds)
        s.addProperty("time", seconds)
        s.addProperty("power", power)
        s.addProperty("energy", energy)
        s.addProperty("soc", (soc * 10).roundToInt() / 10.0)
        s.addProperty("estimatePrice", String.format(Locale.US, "%.2f", cost))
        s.addProperty("cost", String.format(Locale.US, "%.2f", cost))
        s.add("metrics", array(listOf(listOf(0, 20), listOf(seconds, soc.roundToInt()))))
        return s
    }

    private fun cost(tariff: JsonObject, energy: Double, seconds: Int) =
        money(tariff.num("startingFee")!! + energy * tariff.num("energy")!! + seconds / 60.0 * tariff.num("time")!!)

    private fun stopSession(c: ApiCall): Reply {
        val a = c.account!!
        val s = a.active.firstOrNull { it.str("sessionId") == c.payload.str("sessionId") }
            ?: return fail(404, "Session", "This session is not charging.")
        refresh(s)
        a.active.remove(s)
        busyConnectors.remove(s.num("connectorId")!!.toInt())
        val total = s.num("cost")!!
        s.addProperty("sessionEnd", date())
        s.addProperty("chargingEnd", date())
        s.addProperty("status", "COMPLETED")
        s.addProperty("energyCost", money(total - tariff(connectorById(s.num("connectorId")!!.toInt())!!.second).num("startingFee")!!))
        s.addProperty("flatCost", tariff(connectorById(s.num("connectorId")!!.toInt())!!.second).num("startingFee"))
        s.addProperty("chargingCost", total)
        s.addProperty("timeCost", 0.0)
        s.addProperty("parkingCost", 0.0)
        s.addProperty("co2", String.format(Locale.US, "%.1f", s.num("energy")!! * 0.4))
        s.remove("startMillis")
        a.history += s
        val invoiceId = newId()
        a.invoices += json("invoiceId" to invoiceId, "invoiceNumber" to invoiceId, "invoiceDate" to date(),
            "invoiceText" to "Charging at ${s.str("stationName")}: ${String.format(Locale.US, "%.2f", total)} EUR")
        val paidByWallet = s.str("payMethod") == "WALLET"
        if (paidByWallet) a.wallet = money(a.wallet - total)
        a.transactions += json("transactionId" to newId(), "date" to date(), "eventType" to "session", "code" to 592,
            "cdrId" to s.num("id")!!.toInt(), "invoiceId" to invoiceId, "invoiceNumber" to invoiceId,
            "eventDesc" to "Charging at ${s.str("stationName")}", "points" to null,
            "credit" to if (paidByWallet) -total else 0.0, "amount" to total, "session" to s)
        return Reply(200, message(true, "Session stopped", "You charged ${s.num("energy")} kWh for ${String.format(Locale.US, "%.2f", total)} EUR.", true))
    }

    private fun credit(a: Account, amount: Double, code: Int, type: String, desc: String) {
        a.wallet = money(a.wallet + amount)
        addTransaction(a, amount, amount, code, type, desc)
        if (amount > 0 && type == "topUp") {
            val id = newId()
            a.receipts += json("invoiceId" to id, "invoiceNumber" to id, "invoiceDate" to date(),
                "invoiceText" to "Wallet top-up: ${String.format(Locale.US, "%.2f", amount)} EUR")
        }
    }

    private fun addTransaction(a: Account, credit: Double, amount: Double, code: Int, type: String, desc: String?) {
        a.transactions += json("transactionId" to newId(), "date" to date(), "eventType" to type, "code" to code,
            "cdrId" to null, "invoiceId" to null, "invoiceNumber" to null, "eventDesc" to desc, "points" to null,
            "credit" to money(credit), "amount" to money(amount), "session" to null)
    }

    private fun <T> page(items: List<T>, page: Int?, size: Int = 10): List<T> {
        val p = max(page ?: 1, 1)
        return items.drop((p - 1) * size).take(size)
    }

    private fun sessionsReply(sessions: List<JsonObject>) = Reply(200, json("payload" to json("sessions" to array(sessions))))

    private fun invoicesReply(list: List<JsonObject>, link: String?) = Reply(200, json("success" to true,
        "message" to json("show" to false, "title" to ""), "payload" to json("invoices" to array(list.reversed()), "link" to link)))

    private fun documentLink(list: List<JsonObject>, id: String?, kind: String): Reply {
        val doc = list.firstOrNull { it.num("invoiceId")?.toInt()?.toString() == id?.toDoubleOrNull()?.toInt()?.toString() }
            ?: return fail(404, "Document", "This $kind does not exist.")
        return invoicesReply(emptyList(), "https://platform.chargingapp.example/documents/$kind-${doc.num("invoiceId")!!.toInt()}.pdf")
    }

    companion object {
        fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = 6371000.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2).let { it * it }
            return 2 * r * Math.asin(Math.sqrt(a))
        }
    }
}
