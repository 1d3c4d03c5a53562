/*
 * Lets the user edit a bank name, real name and card number and save them to the server. initUI
 * fills the three EditTexts from the launching intent's extras. submit reads the fields back when
 * the button is tapped and posts them to the user-account resource with action "set". A success
 * code returns RESULT_OK and closes the screen; any other code, or an error, shows the server's
 * msg in a toast.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.json.JSONObject

class ActivityBankAccount : ActivityBase() {
    /**
     * These hold copies of the intent extras, but submit reads the EditTexts instead, so whatever
     * the user typed is what gets sent.
     */
    private var bank_name = ""
    private var real_name = ""
    private var card_number = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bank_account)
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.bar_title).text = "收款账号"

        // A missing extra becomes an empty string, so the field starts blank instead of failing.
        bank_name = intent.getStringExtra("bank_name") ?: ""
        real_name = intent.getStringExtra("real_name") ?: ""
        card_number = intent.getStringExtra("card_number") ?: ""
        findViewById<EditText>(R.id.et_bank_name).setText(bank_name)
        findViewById<EditText>(R.id.et_real_name).setText(real_name)
        findViewById<EditText>(R.id.et_card_number).setText(card_number)

        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            submit()
        }
    }

    fun submit() {
        val jo = JSONObject(mapOf(
                "bank_name" to findViewById<EditText>(R.id.et_bank_name).text.toString(),
                "real_name" to findViewById<EditText>(R.id.et_real_name).text.toString(),
                "card_number" to findViewById<EditText>(R.id.et_card_number).text.toString()
        ))
        // loadStart is paired with a loadEnd call in both callbacks, so the loading state is
        // cleared whether the server answers with a code or the request errors.
        loadStart()
        api?.doRESTRequest(POST, RESTResource.USER_ACCOUNT, action = "set", payload = jo, callback = object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                loadEnd()
                Log.d("ggg", resp.toString())
                val c = resp.getInt("code")
                if (c == REQUEST_SUCCESS) {
                    // RESULT_OK tells the launching activity that the account was saved before
                    // this screen finishes.
                    setResult(RESULT_OK)
                    finish()
                } else {
                    Toast.makeText(this@ActivityBankAccount, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(resp: JSONObject) {
                loadEnd()
                Toast.makeText(this@ActivityBankAccount, resp.getString("msg"), Toast.LENGTH_SHORT).show()
            }

        })
    }
}
