/*
 * Callbacks a listener receives from QUser for each posted user event.
 */
package com.selsatia.quickkit.model

interface QUserStateInterface {
    fun didLogin()
    fun didLogout()
    fun didUpdateUserInfo()
}
