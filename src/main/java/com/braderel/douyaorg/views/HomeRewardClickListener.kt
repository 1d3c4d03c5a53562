/*
 * Opens the reward list with the adapter's context through ContextCompat. A user who is not logged
 * in gets the login screen instead, which carries the reward list Intent as its "target" extra.
 * CustomConfig's currentUser is checked again on every click.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import com.braderel.douyaorg.configs.CustomConfig

class HomeRewardClickListener(
        private val adapter: FragmentHome1.HomeAdapter
): View.OnClickListener {
    override fun onClick(v: View?) {
        // Not logged in: open the login page with the reward list as the follow-up target
        CustomConfig.getInstance().currentUser ?: run{
            ContextCompat.startActivity(
                    adapter.context!!,
                    adapter.context?.let{
                        Intent(
                                it,
                                ActivityLogin::class.java
                        )
                    }!!.putExtra("target", Intent(
                            adapter.context,
                            ActivityMyRewardList::class.java
                    )),
                    null
            )
            // The return keeps the reward list from opening as well as login.
            return
        }
        // The null argument means the activity starts with no options bundle, the same as on the
        // login path.
        ContextCompat.startActivity(
                adapter.context!!,
                adapter.context?.let{
                    Intent(
                            it,
                            ActivityMyRewardList::class.java
                    )
                }!!,
                null
        )
    }
}
