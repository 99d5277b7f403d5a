/*
 * Sends HTTP requests that expect a JSON envelope, using one shared OkHttp client, and hands
 * results back on the UI thread. setup stores the base URL, the parameters added to every request
 * and the code that means success. post, posts, get and gets build and enqueue a request, then
 * parse or parses checks the envelope's code field and turns its data field into one object or a
 * list. Every callback goes through context.runOnUiThread, so with a null context no callback runs
 * at all.
 */
package com.selsatia.quickkit.net.http

import android.content.Context
import com.google.gson.Gson
import com.selsatia.quickkit.application.QApplication
import com.selsatia.quickkit.utils.Log
import com.selsatia.quickkit.utils.json2List
import com.selsatia.quickkit.utils.json2Object
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

/**
 * Guards most of the request and response logging below; setup and get log their URL regardless.
 */
const val DEBUG = true

class QHTTP private constructor() {


    companion object {

        /**
         * Code passed to failure for errors found locally rather than sent by the server.
         */
        private var CODE_ERROR = "-1"

        private var mOkHttpClient = OkHttpClient()

        private var successCode = ""

        private var baseURL = ""
        /**
         * Captured when the companion is first used; if that happens before QApplication.onCreate
         * it stays null until setup supplies one.
         */
        private var context: Context? = QApplication.context

        /**
         * Sent with every request; in JSON bodies an entry here overrides a caller param with the
         * same key, while form bodies and query strings carry both.
         */
        private var baseParams = mapOf<String, String>()

        /**
         * Names of the envelope fields read by parse and parses; set them to match a server that
         * uses other names.
         */
        var codeKey = "code"
        var messageKey = "message"
        var datakey = "data"

        /**
         * Replaces the shared client with a new one carrying only this interceptor; calls already
         * enqueued stay on the old client.
         */
        fun setAuthInterceptor(interceptor: Interceptor?) {
            mOkHttpClient = OkHttpClient.Builder().addInterceptor(interceptor).build()
        }

        /**
         * Call before any request: until then the base URL and success code are empty strings and
         * the base params an empty map.
         */
        fun setup(context: Context?, url: String, baseParams: Map<String, String>, successCode: String) {
            this.context = context
            baseURL = url
            this.baseParams = baseParams
            this.successCode = successCode
            Log("--", url)
        }

        /**
         * Shortcut for requests that need no data back: passes NULL as the class, so parse skips
         * the data field and success is called without arguments.
         */
        fun post(
            baseURL: String = "",
            url: String,
            params: Map<String, Any> = mapOf(),
            isJSON: Boolean = false,
            success: () -> Unit = {},
            failure: (String, String) -> Unit = { _, _ -> },
            allResultBack: ((String) -> Unit)? = null
        ) {
            post(NULL::class.java, baseURL, url, params, isJSON, { success() }, failure, allResultBack)
        }


        fun <T> post(
            cls: Class<T>, baseURL: String = "",
            url: String,
            params: Map<String, Any> = mapOf(),
            isJSON: Boolean = false,
            success: (T) -> Unit = {},
            failure: (String, String) -> Unit = { _, _ -> },
            allResultBack: ((String) -> Unit)? = null
        ) {
            // An empty baseURL argument falls back to the one from setup; the URL is base + "/" +
            // url, so base "api" with url "login" gives "api/login", and a base ending in a slash
            // gives a double slash.
            val base = if (baseURL == "") QHTTP.baseURL else baseURL
            val allParams = HashMap<String, Any>()
            params.forEach { allParams[it.key] = it.value }
            baseParams.forEach { allParams[it.key] = it.value }
            // JSON mode serialises the merged map with Gson, keeping value types; form mode sends
            // every value as its toString().
            val request = if (isJSON) {
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val json = Gson().toJson(allParams)
                if (DEBUG) Log("---HTTP---", " $url ---post params--- $json")
                val body = RequestBody.create(JSON, json)
                Request.Builder().url(base + "/" + url).post(body).build()
            } else {
                val formBody = FormBody.Builder()
                params.forEach { formBody.add(it.key, it.value.toString()) }
                baseParams.forEach { formBody.add(it.key, it.value.toString()) }
                val body = formBody.build()
                Request.Builder().url(base + "/" + url).post(body).build()
            }
            mOkHttpClient.newCall(request).enqueue(object : Callback {
                // Only network-level failures land here; the code passed to failure is the
                // exception's hash code as a string, not an HTTP status.
                override fun onFailure(call: Call?, e: IOException?) {
                    if (e != null) {
                        context?.runOnUiThread {
                            failure(e.hashCode().toString(), e.localizedMessage ?: "")
                        }
                        if (DEBUG) Log("---HTTP---", "$url---" + e.localizedMessage)
                    }
                }

                // Runs on an OkHttp worker thread; parse moves each callback to the UI thread.
                override fun onResponse(call: Call?, response: Response?) {
                    parse(url, cls, response, success, failure, allResultBack)
                }
            })
        }

        /**
         * Like the typed post, but expects the data field to be a JSON array and delivers List<T>;
         * all values become strings first, so JSON bodies send numbers and booleans as strings.
         */
        fun <T> posts(
            cls: Class<T>, baseURL: String = "",
            url: String,
            params: Map<String, Any> = mapOf(),
            isJSON: Boolean = false,
            success: (List<T>) -> Unit = {},
            failure: (String, String) -> Unit = { _, _ -> },
            allResultBack: ((String) -> Unit)? = null
        ) {
            val base = if (baseURL == "") QHTTP.baseURL else baseURL
            val allParams = HashMap<String, String>()
            params.forEach { allParams.put(it.key, it.value.toString()) }
            baseParams.forEach { allParams.put(it.key, it.value.toString()) }
            val request = if (isJSON) {
                val JSON = MediaType.parse("application/json; charset=utf-8")
                val json = Gson().toJson(allParams)
                val body = RequestBody.create(JSON, json)
                Request.Builder().url(base + "/" + url).post(body).build()
            } else {
                val formBody = FormBody.Builder()
                params.forEach { formBody.add(it.key, it.value.toString()) }
                baseParams.forEach { formBody.add(it.key, it.value.toString()) }
                val body = formBody.build()
                Request.Builder().url(base + "/" + url).post(body).build()
            }

            mOkHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    if (e != null) {
                        context?.runOnUiThread {
                            failure(e.hashCode().toString(), e.localizedMessage ?: "")
                        }
                        if (DEBUG) Log("---HTTP---", "$url---" + e.localizedMessage)
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    parses(url, cls, response, success, failure, allResultBack)
                }
            })
        }

        /**
         * GET shortcut with no typed result; NULL is passed as the class as in post.
         */
        fun get(
            baseURL: String = "",
            url: String,
            params: Map<String, Any> = mapOf(),
            authorizationBearer: String? = null,
            success: () -> Unit = {},
            failure: (String, String) -> Unit = { _, _ -> },
            allResultBack: ((String) -> Unit)? = null
        ) {
            get(NULL::class.java, baseURL, url, params, authorizationBearer, { success() }, failure, allResultBack)
        }

        /**
         * Builds the query by hand: each pair becomes key=value plus "&", caller params first, so
         * {page: 2} with base {t: x} gives "base/url?page=2&t=x&"; values are inserted as
         * toString() with no encoding in this code.
         */
        fun <T> get(
            cls: Class<T>, baseURL: String = "",
            url: String,
            params: Map<String, Any> = mapOf(),
            authorizationBearer: String? = null,
            success: (T) -> Unit = {},
            failure: (String, String) -> Unit = { _, _ -> },
            allResultBack: ((String) -> Unit)? = null
        ) {
            val base = if (baseURL == "") QHTTP.baseURL else baseURL
            var getUrl = "$base/$url"
            val arr = mutableListOf<String>()
            arr.addAll(params.map { "${it.key}=${it.value}" })
            arr.addAll(baseParams.map { "${it.key}=${it.value}" })
            var str = ""
            arr.forEach {
                str += "$it&"
            }
            // With no params at all the URL gets no "?".
            if (str != "") getUrl = "$getUrl?$str"
            Log("--", getUrl)
            val requestBuilder = Request.Builder().url(getUrl).get()
            // Only a non-null token adds the header; an empty string still sends "Bearer " with
            // nothing after it.
            if (authorizationBearer != null) requestBuilder.header("Authorization", "Bearer $authorizationBearer")
            val request = requestBuilder.build()
            mOkHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    if (e != null) {
                        context?.runOnUiThread {
                            failure(e.hashCode().toString(), e.localizedMessage ?: "")
                        }
                        if (DEBUG) Log("---HTTP---", "$getUrl---" + e.localizedMessage)
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    parse(getUrl, cls, response, success, failure, allResultBack)
                }
            })
        }

        /**
         * Same URL building as get, but parses the data field as a list and does not log the URL
         * first.
         */
        fun <T> gets(
            cls: Class<T>, baseURL: String = "",
            url: String,
            params: Map<String, Any> = mapOf(),
            authorizationBearer: String? = null,
            success: (List<T>) -> Unit = {},
            failure: (String, String) -> Unit = { _, _ -> },
            allResultBack: ((String) -> Unit)? = null
        ) {
            val base = if (baseURL == "") QHTTP.baseURL else baseURL
            var getUrl = "$base/$url"
            val arr = mutableListOf<String>()
            arr.addAll(params.map { "${it.key}=${it.value}" })
            arr.addAll(baseParams.map { "${it.key}=${it.value}" })
            var str = ""
            arr.forEach {
                str += "$it&"
            }
            if (str != "") getUrl = "$getUrl?$str"
            val requestBuilder = Request.Builder().url(getUrl).get()
            if (authorizationBearer != null) requestBuilder.header("Authorization", "Bearer $authorizationBearer")
            val request = requestBuilder.build()
            mOkHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    if (e != null) {
                        context?.runOnUiThread {
                            failure(e.hashCode().toString(), e.localizedMessage ?: "")
                        }
                        if (DEBUG) Log("---HTTP---", "$getUrl---" + e.localizedMessage)
                    }
                }

                override fun onResponse(call: Call?, response: Response?) {
                    parses(getUrl, cls, response, success, failure, allResultBack)
                }
            })
        }

        /**
         * Turns one response into at most one callback on the UI thread: allResultBack if given,
         * else failure or success. The checks run in order: HTTP status 200, body present, code
         * field present, code equal to successCode, and the first that fails picks the failure
         * message.
         */
        @Throws(IOException::class)
        private fun <T> parse(url: String, cls: Class<T>, response: Response?, success: (T) -> Unit, failure: (String, String) -> Unit, allResultBack: ((String) -> Unit)? = null) {
            if (response != null && response.code() == 200) {
                // string() consumes the body, so it is read once here and reused.
                val json = response.body()?.string()
                if (DEBUG) Log("---HTTP---", "$url--- ${json}")
                // When allResultBack is set it gets the raw body, or "" for a missing body, and no
                // envelope checks run, so success and failure are not called.
                if (allResultBack != null) {
                    context?.runOnUiThread { allResultBack(json ?: "") }
                    return
                }
                if (json == null) {
                    context?.runOnUiThread {
                        failure(CODE_ERROR, "json is null")
                    }
                    return
                }
                // A body that is not a JSON object makes this constructor throw a JSONException
                // before any callback is posted.
                val jsonObject = JSONObject(json)
                var code: String? = null
                var message = ""
                if (!jsonObject.isNull(codeKey)) {
                    // getString converts numbers, so a server code 0 becomes "0" and matches a
                    // successCode of "0".
                    code = jsonObject.getString(codeKey)
                }
                if (!jsonObject.isNull(messageKey)) {
                    message = jsonObject.getString(messageKey)
                }
                // An absent or JSON-null code field is reported as a parse error with CODE_ERROR.
                if (code == null) {
                    context?.runOnUiThread {
                        failure(CODE_ERROR, "parse code error")
                    }
                    return
                }
                // Any other code goes to failure with the server's message, or "" when the message
                // field is absent or null.
                if (code != successCode) {
                    context?.runOnUiThread {
                        failure(code, message)
                    }
                    return
                }

                // the data field may hold either a JSON object or a JSON array
                var key = ""
                // When data is missing, null or a primitive, both lookups throw and key stays
                // empty.
                try {
                    key = jsonObject.getJSONObject(datakey).toString()
                } catch (e: Exception) {
                    try {
                        key = jsonObject.getJSONArray(datakey).toString()
                    } catch (e: Exception) {

                    }
                }
                context?.runOnUiThread {
                    val nulls = NULL()
                    // Compares class names: for NULL the data is not parsed and success gets a
                    // fresh NULL instance instead.
                    if (nulls.javaClass.name != cls.name) {
                        val result = key.json2Object(cls)
                        success(result as T)
                    } else {
                        success(nulls as T)
                    }
                }
            } else {
                // Any other status, including other 2xx codes, and a null response are reported
                // with CODE_ERROR without reading the body.
                context?.runOnUiThread {
                    failure(CODE_ERROR, "http code is not 200")
                }
            }
        }

        /**
         * List counterpart of parse; unlike it, a missing body is reported as failure before
         * allResultBack is considered, so allResultBack always receives a non-null string.
         */
        @Throws(IOException::class)
        private fun <T> parses(url: String, cls: Class<T>, response: Response?, success: (List<T>) -> Unit, failure: (String, String) -> Unit, allResultBack: ((String) -> Unit)? = null) {
            if (response != null && response.code() == 200) {
                val json = response.body()?.string()
                if (DEBUG) Log("---HTTP---", "$url--- ${json}")
                if (json == null) {
                    context?.runOnUiThread {
                        failure(CODE_ERROR, "json is null")
                    }
                    return
                }
                if (allResultBack != null) {
                    context?.runOnUiThread {
                        allResultBack(json)
                    }
                    return
                }
                val jsonObject = JSONObject(json)
                var code: String? = null
                var message = ""
                if (!jsonObject.isNull(codeKey)) {
                    code = jsonObject.getString(codeKey)
                }
                if (!jsonObject.isNull(messageKey)) {
                    message = jsonObject.getString(messageKey)
                }
                if (code == null) {
                    context?.runOnUiThread {
                        failure(CODE_ERROR, "parse code error")
                    }
                    return
                }
                if (code != successCode) {
                    context?.runOnUiThread {
                        failure(code, message)
                    }
                    return
                }

                // the data field may hold either a JSON object or a JSON array
                var key = ""
                try {
                    key = jsonObject.getJSONObject(datakey).toString()
                } catch (e: Exception) {
                    try {
                        key = jsonObject.getJSONArray(datakey).toString()
                    } catch (e: Exception) {

                    }
                }
                context?.runOnUiThread {
                    // Compares Class objects directly rather than names; for NULL neither success
                    // nor failure is called.
                    if (NULL().javaClass == cls) {
                        allResultBack?.invoke("")
                    } else {
                        val result = key.json2List(cls)
                        // A null list from json2List is turned into a failure with CODE_ERROR.
                        if (result != null) {
                            success(result)
                        } else {
                            failure(CODE_ERROR, "解析异常")
                        }
                    }

                }
            } else {
                context?.runOnUiThread {
                    failure(CODE_ERROR, "http code is not 200")
                }
            }
        }
    }


}
