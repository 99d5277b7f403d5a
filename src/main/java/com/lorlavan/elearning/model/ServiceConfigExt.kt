/*
 * Builds full image URLs by prefixing the stored user's server web_domain.
 */
@file:JvmName("ServiceConfigKt")

package com.lorlavan.elearning.model

fun String.imageUrl() : String {

    val user = User.user()
    if (user?.serverConfig?.web_domain != null) {
        return "${User.user()!!.serverConfig!!.web_domain}/$this"
    }
    return this
}
