/*
 * Carries one server's domain and Gensee account fields; configs posts to a fixed absolute
 * endpoint and passes the parsed list to success. User keeps the chosen entry, and imageUrl reads
 * its web_domain.
 */
package com.lorlavan.elearning.model

import com.selsatia.quickkit.net.http.QHTTP

import java.io.Serializable

class ServiceConfig: Serializable {
    var name = ""
    var web_domain = ""
    var vod_gensee_domain = ""
    var gensee_domain = ""
    var gensee_account = ""
    var gensee_passwd = ""

    companion object API {

        fun configs(success: (List<ServiceConfig>) -> Unit, failure: (code: String, msg: String) -> Unit) {

            QHTTP.posts(ServiceConfig::class.java,
                    "https://www.service.example/openapi/gensee", "getConfig.php", success = success, failure = failure)
        }
    }
}
