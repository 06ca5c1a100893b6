/*
 * Sends an HTTP API request to an intercom device and turns the result into a typed response for
 * subclasses. Before sending, onHttpRequestReady adds cloud headers, the user agent and any cached
 * Authorization value. On failure, onError may call send() again: through the cloud after a
 * timeout or bad URL, with credentials computed from a 401 challenge, or directly again after a
 * failed cloud retry. Otherwise it marks the device disconnected. On success, onResponse caches
 * the working header in a companion map shared by all instances, marks the device connected and
 * passes instanceResponse's result to the registered callbacks.
 */
package ru.brinetia.intercom.controllers.api.http._root

import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.classes.callbacks.CallbacksList1
import com.evsaria.dev.java.libs.api.ApiRequest
import com.evsaria.dev.java.libs.api.ApiResult
import com.evsaria.dev.java.libs.http_api.ExceptionHttpUnauthorized
import com.evsaria.dev.java.libs.http_api.HttpApiRequest
import com.evsaria.dev.java.libs.http_api.HttpRequest

import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.regex.Pattern

import kotlin.text.Charsets

import ru.brinetia.intercom.controllers.cloud.ControllerCloud
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.exceptions.IncorrectResponseServerException
import ru.brinetia.intercom.models.exceptions.NotAuthorizedAccessException

abstract class RIntercomRequest<K : RIntercomResponse>(val device: Device) : HttpApiRequest() {

    /**
     * Starts from the header cached by an earlier successful request with the same ip, user and
     * password, so a known device usually skips the 401 round trip.
     */
    private var auth: String? = getAuthHeads(device.ip, device.user, device.password)
    /**
     * Fixed at construction and later changed by onError to choose between the cloud and direct
     * paths for each retry.
     */
    private var isCloud: Boolean = ControllerCloud.isCloud(device)

    internal var onResponse = CallbacksList1<K>()


    /**
     * isRetryAuth allows one credential retry per instance; the cloud flag and counter below limit
     * the cloud fallback.
     */
    private var isRetryAuth = false
    private var isRetryCloud = false
    private var isCountRetryCloud = 0

    override fun onError(ex: Exception) {

        // Switches to the cloud only once per instance, and only when ControllerCloud.setAsCloud
        // accepts the device.
        if (!isCloud && !isRetryCloud && (ex is SocketTimeoutException || ex is MalformedURLException) && ControllerCloud.setAsCloud(device)) {
            isRetryCloud = true
            isCloud = true
            send()
            return
        } else if (!isRetryAuth && ex is ExceptionHttpUnauthorized) {

            // The header is rebuilt from the challenge returned with the 401; a challenge that is
            // neither Digest nor Basic yields null.
            auth = createAuthorizationHeadValue(ex.connection)
            if (auth == null) {
                if (device.status != Device.Status.DISCONNECT) {
                    ControllerDevices.setDeviceDisconnected(device)
                }
                super.onError(NotAuthorizedAccessException())
            }

            // With the flag set, a second 401 falls through to the disconnect handling below
            // instead of recomputing credentials.
            isRetryAuth = true
            send()
            return

        } else if (isRetryCloud) {

            // The counter goes up after each send, so values 0 through 3 pass and four direct
            // retries run before the cloud marking is removed.
            if (isCountRetryCloud <= 3) {
                isCloud = false
                send()
                isCountRetryCloud++
                return
            } else {
                ControllerCloud.removeAsCloud(device)
                isRetryCloud = false
            }

        }

        // A "Param not change" error still means the device answered
        if (ex.toString().contains("Param not change")) ControllerDevices.setDeviceConnected(device)
        else if (device.status != Device.Status.DISCONNECT) ControllerDevices.setDeviceDisconnected(device)

        // Reported only after the device status has been updated.
        super.onError(ex)
    }


    override fun onResponse(r: ApiResult) {

        // Caching happens only after success, so only a header the device accepted is reused by
        // later instances.
        if (auth != null) putAuthHeads(device.ip, device.user, device.password, auth!!)
        ControllerDevices.setDeviceConnected(device)
        // A direct success clears any cloud marking left by an earlier failure.
        if (!isCloud) ControllerCloud.removeAsCloud(device)

        // If building the typed response or a callback throws, the error goes through onError's
        // retry and status logic and super.onResponse is skipped.
        try {
            this.onResponse.invoke(instanceResponse(r))
        } catch (e: Exception) {
            onError(e)
            return
        }

        super.onResponse(r)
    }

    /**
     * Returns this so that registration can be chained.
     */
    fun onResponse(onResponse: (K) -> Unit): ApiRequest {
        this.onResponse.add(onResponse)
        return this
    }

    /**
     * Cloud headers are added first, then the user agent and the Authorization header, and the
     * base class finishes the request last.
     */
    override fun onHttpRequestReady(httpRequest: HttpRequest) {
        ControllerCloud.addHeaders(device, httpRequest)
        httpRequest.setUserAgent(userAgentString)
        if (auth != null) httpRequest.header("Authorization", auth!!)
        super.onHttpRequestReady(httpRequest)
    }

    /**
     * Subclasses turn the raw result into their response type; an exception thrown here is sent to
     * onError.
     */
    abstract fun instanceResponse(result: ApiResult): K

    fun getServer(): String {
        return ControllerCloud.getServer(device)
    }

    /**
     * Reads the WWW-Authenticate header as its List.toString() form, such as "[Digest realm=\"x\",
     * ...]", which is why both patterns include the brackets. A missing header becomes "null",
     * which matches neither pattern, so the method returns null.
     */
    fun createAuthorizationHeadValue(urlConnection: HttpURLConnection): String? {

        val headerFields = urlConnection.headerFields

        if (headerFields.isEmpty()) throw IncorrectResponseServerException()

        val authenticateHeader = headerFields["WWW-Authenticate"].toString()

        //Digest
        var matcher = Pattern.compile("\\[Digest(.*)\\]").matcher(authenticateHeader)
        if (matcher.matches()) {

            // Holds everything between "Digest" and the closing bracket, including the leading
            // space.
            val authValues = matcher.group(1)

            val splitAuthFields = splitAuthFields(authValues)

            val realm = splitAuthFields["realm"]
            val nonce = splitAuthFields["nonce"]
            val algorithm = splitAuthFields["algorithm"]
            val qop = splitAuthFields["qop"]
            val opaque = splitAuthFields["opaque"]
            var nc = ""
            // Without qop, nc stays empty and is left out of both the hash and the header.
            if (qop != null) nc = splitAuthFields["nc"] ?: "00000001"

            val md5: MessageDigest
            try {
                md5 = MessageDigest.getInstance("MD5")
            } catch (e: NoSuchAlgorithmException) {
                throw e
            }

            // A 32-character hex client nonce, new for each computed header.
            val cnonce = UUID.randomUUID().toString().replace("-", "")

            var ha1: String
            try {
                md5.reset()

                // HA1 is the MD5 of user:realm:password, encoded as ISO-8859-1 and written as
                // lowercase hex.
                val ha1Input = String.format("%s:%s:%s", device.user, realm, device.password)
                md5.update(ha1Input.toByteArray(Charset.forName("ISO-8859-1")))

                ha1 = bytesToHexString(md5.digest())
            } catch (e: UnsupportedEncodingException) {
                throw e
            }

            var ha2: String
            try {
                md5.reset()

                // HA2 covers the URL path with its query string, and the same value is sent as uri
                // below.
                val ha2Input = String.format("%s:%s", urlConnection.requestMethod, urlConnection.url.file)
                md5.update(ha2Input.toByteArray(Charset.forName("ISO-8859-1")))

                ha2 = bytesToHexString(md5.digest())
            } catch (e: UnsupportedEncodingException) {
                throw e

            }


            // This joins nonce, nc, cnonce and qop with colons, so the response is
            // MD5(HA1:nonce:nc:cnonce:qop:HA2). Without qop, only the nonce is used.
            val reponseParametrs = if (qop != null) String.format("%s:%s:%s:%s", nonce, nc, cnonce, qop) else nonce
            var response: String

            try {
                md5.reset()
                val responseInput = String.format("%s:%s:%s", ha1, reponseParametrs, ha2)
                md5.update(responseInput.toByteArray(Charset.forName("ISO-8859-1")))
                response = bytesToHexString(md5.digest())
            } catch (e: UnsupportedEncodingException) {
                throw e
            }

            // The header contains cnonce, nc and qop only when the server sent qop. The algorithm
            // value is unquoted, and uri matches the path that was hashed into HA2.
            return StringBuilder(128).append("Digest ").append("username").append("=\"")
                    .append(device.user).append("\",")
                    .append("realm").append("=\"")
                    .append(realm)
                    .append("\",")
                    .append("nonce").append("=\"")
                    .append(nonce)
                    .append("\",")
                    .append("uri").append("=\"")
                    .append(urlConnection.url.file)
                    .append("\",")
                    .append(if (qop == null) "" else "cnonce=\"$cnonce\",nc=\"$nc\",")
                    .append("algorithm").append("=")
                    .append(algorithm)
                    .append(",")
                    .append("response").append("=\"")
                    .append(response)
                    .append("\",")
                    .append(if (qop == null) "" else "qop=\"$qop\",")
                    .append("opaque").append("=\"").append(opaque)
                    .append("\"").toString()


            //Basic
        } else {
            matcher = Pattern.compile("\\[Basic(.*)\\]").matcher(authenticateHeader)

            // Basic credentials are user:password in UTF-8, Base64-encoded; NO_WRAP keeps the
            // value on one header line.
            if (matcher.matches()) return "Basic " + Base64.encodeToString((device.user + ":" + device.password).toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        }
        return null
    }

    /**
     * Parses key="value" pairs from the challenge. Tokens without a quoted value, such as
     * algorithm=MD5, are dropped.
     */
    private fun splitAuthFields(authString: String): HashMap<String, String> {
        val matchMap = HashMap<String, String>()

        val AUTH_VALUES_PATTERN = Pattern.compile("(.*)=\"(.*)\"")

        for (currentToken in authString.split(Regex(",|\r|\n"))) {
            val matcher = AUTH_VALUES_PATTERN.matcher(currentToken)

            if (!matcher.matches()) {
                continue
            }
            // trim with it <= ' ' strips spaces and control characters from both key and value.
            matchMap[matcher.group(1).trim { it <= ' ' }] = matcher.group(2).trim { it <= ' ' }
        }
        // Second pass over a braced, ", "-separated list
        if (matchMap.size == 1 && matchMap["none"] == null) {
            // Strips braces and splits on ", " only, so it runs when the first pass found exactly
            // one field.
            for (currentToken in authString.replace("{", "").replace("}", "").split(", ")) {
                val matcher = AUTH_VALUES_PATTERN.matcher(currentToken)

                if (!matcher.matches()) {
                    continue
                }
                matchMap[matcher.group(1).trim { it <= ' ' }] = matcher.group(2).trim { it <= ' ' }
            }
        }

        return matchMap
    }

    companion object {

        /**
         * Shared by all instances. Keys are ip, user and password joined with no separator.
         */
        private val authHeads: HashMap<String, String> = HashMap<String, String>()
        val userAgentString: String

        /**
         * Computed once per process from the package version name, the Android release and the
         * device model. The fixed string is kept if the package lookup throws
         * NameNotFoundException.
         */
        init {

            var userAgent = "Native KtoTam Intercom"
            try {
                userAgent = with(SupAndroid.appContext!!) {
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    "Native Intercom/${packageInfo.versionName} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            userAgentString = userAgent
        }

        private fun bytesToHexString(bytes: ByteArray): String {
            val hexChars = "0123456789abcdef".toCharArray()

            val sb = StringBuilder(bytes.size * 2)
            for (b in bytes) {
                // Writes two lowercase digits per byte. For example, 0xA3 gives (0xA3 and 0xF0)
                // shr 4 = 10, which is 'a', and 0xA3 and 0x0F = 3, so the pair is "a3".
                sb.append(hexChars[b.toInt() and 0xF0 shr 4]).append(hexChars[b.toInt() and 0x0F shr 0])
            }
            return sb.toString()
        }

        private fun putAuthHeads(ip: String, user: String, pass: String, authorizationHeadValue: String) {
            authHeads[ip + user + pass] = authorizationHeadValue
        }

        private fun getAuthHeads(ip: String, user: String, pass: String): String? {
            return authHeads[ip + user + pass]
        }
    }

}
