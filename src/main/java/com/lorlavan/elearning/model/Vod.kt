/*
 * Serializable data holder whose strings default to empty and createdTime to 0.
 */
package com.lorlavan.elearning.model

import java.io.Serializable

class Vod : Serializable {
    var id = ""
    var number = ""
    var roomId = ""
    var subject = ""
    var url = ""
    var token = ""
    var createdTime: Long = 0
}
