/*
 * Opens the message screen when clicked. Each click reads currentUser from CustomConfig. When it
 * is null, the login screen opens instead, with the message screen's Intent in the "target" extra.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.view.View
import com.braderel.douyaorg.configs.CustomConfig

class HomeMessageClickListener(
        private val fragment: FragmentHome1
): View.OnClickListener {
    override fun onClick(v: View?) {
        // Not logged in: open the login page with the message page as the follow-up target
        CustomConfig.getInstance().currentUser ?: run{
            // The fragment's context is null once it is detached, and the !! then throws.
            val loginIntent = fragment.context?.let{
                Intent(
                        it,
                        ActivityLogin::class.java
                )
            }!!.putExtra("target", Intent(
                    fragment.context,
                    ActivityMessage::class.java
            ))
            fragment.activity?.startActivity(loginIntent)
            // The return stops the message screen from opening as well as login.
            return
        }
        // With no activity attached, the safe calls make the click do nothing.
        fragment.activity?.startActivity(
                fragment.activity?.let{
                    Intent(
                            it,
                            ActivityMessage::class.java
                    )
                }
        )
    }
}
