/*
 * Sends the user's feedback text: the send button checks the input, disables itself and calls the
 * current user's feedback method; success toasts and pops the page, failure re-enables the button
 * and toasts the message.
 */
package com.lorlavan.elearning.module.setting

import android.view.View
import android.widget.Button
import android.widget.EditText
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.common.EFragment
import org.jetbrains.anko.toast

class FeedbackFragment : EFragment() {

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)

        title = "意见反馈"

        requireView().findViewById<Button>(R.id.sendButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {

                // Trimmed first, so input of only spaces counts as empty.
                val contentText = requireView().findViewById<EditText>(R.id.editText).text.toString().trim()
                if (contentText == "") {
                    activity?.toast("请输入内容")
                    return
                }

                val sendButton = requireView().findViewById<Button>(R.id.sendButton)
                // Disabled so repeated taps during the request send nothing; only the failure
                // callback re-enables it.
                sendButton.isEnabled = false

                // If User.user() is null, nothing is sent.
                User.user()?.feedback(contentText, {
                    activity?.toast("发送成功")
                    pop()
                }, {_, msg ->
                    requireView().findViewById<Button>(R.id.sendButton).isEnabled = true
                    activity?.toast(msg)
                })
            }
        })
    }

    override fun layoutId(): Int {
        return R.layout.fragment_setting_feedback
    }
}
