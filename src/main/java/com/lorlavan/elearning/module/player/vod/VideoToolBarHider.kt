/*
 * Runnable that hides the held fragment's video toolbar when run.
 */
package com.lorlavan.elearning.module.player.vod

internal class VideoToolBarHider(private val fragment: VodPlayerFragment) : Runnable {

    override fun run() {
        this.fragment.hideVideoToolBar()
    }

}
