/*
 * Lets the user ask to withdraw balance to a bank account. It shows the balance passed in the
 * launching intent, loads the saved bank account from the server and shows it masked, then posts
 * the amount to the server's withdraw action. Tapping the account field opens ActivityBankAccount
 * with request code 10001, and a RESULT_OK return reloads the bank info. A text watcher keeps the
 * amount a plain decimal with at most two places. submit checks both fields and a minimum of 100
 * before sending.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject

class ActivityWithdraw : ActivityBase() {
    /**
     * Holds the last bank-account object from getBankInfo and starts empty. The account click
     * passes its fields on, and submit sends its id.
     */
    private var bankInfo = JSONObject()
    /**
     * Keeps the balance text from the intent so the withdraw-all button can copy it into the
     * amount field.
     */
    private var balance = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this);

        findViewById<ImageView>(R.id.left_back).setOnClickListener {finish()}

        val barTitle: TextView = findViewById(R.id.bar_title)
        barTitle.text = "提现"

        // A missing extra shows as an empty balance rather than null.
        val balance = intent.getStringExtra("balance") ?: ""
        this.balance = balance
        val currentBalanceTextView: TextView = this.findViewById(R.id.tv_can_withdraw)
        currentBalanceTextView.text = balance

        val etAccount: EditText = this.findViewById(R.id.et_account)
        etAccount.setOnClickListener{
            // A missing key is passed as an empty string, so ActivityBankAccount gets all three
            // extras on every launch.
            val extra = bankInfo.let{ bank ->
                arrayOf( Pair("bank_name", if(bank.has("bank_name")) bank.getString("bank_name") else ""),
                    Pair("real_name", if (bank.has("real_name")) bank.getString("real_name") else ""),
                    Pair("card_number", if (bank.has("card_number")) bank.getString("card_number") else ""),)
            }
            // onActivityResult matches request code 10001 to reload the account after it is
            // edited.
            startActivityForResult<ActivityBankAccount>(10001, *extra)
        }

        getBankInfo()

        val all: Button = this.findViewById(R.id.btn_withdraw_all)
        all.setOnClickListener{
            val et: EditText = this.findViewById(R.id.et_amount)
            // The balance is copied as is, and the amount watcher then cuts it to two decimals if
            // needed.
            et.setText(this.balance)
        }

        val submitButton: Button = this.findViewById(R.id.btn_submit)
        submitButton.setOnClickListener{this.submit()}

        val etAmount: EditText = this.findViewById(R.id.et_amount)
        etAmount.addTextChangedListener(object : TextWatcher {
            // Each setText below runs this callback again on the new text, so the rules are
            // checked again on the corrected value.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // keep at most two decimal places
                if (s != null && s.toString().contains(".")){
                    // Counts the digits after the point. For '12.345' that is 6 - 1 - 2 = 3, so
                    // the text is cut to index + 3 = 5 chars, giving '12.34'.
                    if (s.length - 1 - s.toString().indexOf(".") > 2) {
                        var stringChange = s.toString().subSequence(
                            0,
                            s.toString().indexOf(".") + 3
                        )
                        findViewById<EditText>(R.id.et_amount).setText(stringChange)
                        findViewById<EditText>(R.id.et_amount).setSelection(stringChange.length)
                    }
                }
                // a leading "." becomes "0."
                if (s != null && s.toString().trim().substring(0) == ".") {
                    var stringChange = "0$s"
                    findViewById<EditText>(R.id.et_amount).setText(stringChange)
                    // Position 2 puts the cursor just after '0.'.
                    findViewById<EditText>(R.id.et_amount).setSelection(2)
                }
                // no further digits after a leading "0" unless followed by "."
                if (s != null && s.toString().startsWith("0") && s.toString().trim().length > 1) {
                    // '05' is cut back to '0', while '0.5' passes because its second char is '.'.
                    if (s.toString().substring(1, 2) != ".") {
                        findViewById<EditText>(R.id.et_amount).setText(s.subSequence(0, 1))
                        findViewById<EditText>(R.id.et_amount).setSelection(1)
                        return
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed result reloads, so backing out keeps the current account.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            getBankInfo()
        }
    }

    private fun getBankInfo() {
        loadStart()
        // loadStart here is paired with a loadEnd in each of the two callbacks.
        this.api?.doRESTRequest(POST, RESTResource.USER_ACCOUNT, null, "getBankInfo", null, null, null, object: ApiCallback<JSONObject>() {
            override fun onSuccess(resp:JSONObject) {
                loadEnd()
                // A non-success code or null data leaves bankInfo and the field unchanged and
                // shows no message.
                if (resp.getInt("code") == REQUEST_SUCCESS && !resp.isNull("data")) {
                    bankInfo = resp.getJSONObject("data")
                    if (bankInfo.has("card_number")) {
                        val accounts = bankInfo.getString("card_number")
                        val etAccount: EditText = findViewById(R.id.et_account)
                        // Shows the first and last four digits around fixed masks, e.g.
                        // '6222123412345678' becomes '6222 **** **** 5678'.
                        etAccount.setText("${accounts.subSequence(0,4)} **** **** ${accounts.subSequence(accounts.length - 4,accounts.length)}")
                    }
                }
            }

            override fun onError(resp: JSONObject) {
                loadEnd()
                Toast.makeText(this@ActivityWithdraw, resp.getString("msg"),Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun submit() {
        val etAccount: EditText = this.findViewById(R.id.et_account)
        // Checks the account field text, which getBankInfo fills from the card number.
        if (etAccount.text.toString() == "") {
            Toast.makeText(this, "请添加收款号",Toast.LENGTH_SHORT).show()
            return
        }
        val etAmount: EditText = this.findViewById(R.id.et_amount)
        if (etAmount.text.toString() == "") {
            Toast.makeText(this, "请输入提现金额",Toast.LENGTH_SHORT).show()
            return
        }
        val etAmount1: EditText = this.findViewById(R.id.et_amount)
        // The watcher keeps the text in decimal form, e.g. '100.5' parses to 100.5.
        val dcAmount = etAmount1.text.toString().toDouble()
        // The minimum is 100, so 99.99 is rejected and 100 passes.
        if (dcAmount < 100) {
            Toast.makeText(this, "提现金额需要大于100元",Toast.LENGTH_SHORT).show()
            return
        }
        // The amount goes as a number, together with the account id from bankInfo.
        val body = JSONObject(mapOf("bank_account_id" to bankInfo.getString("id"), "amount" to dcAmount))
        loadStart()
        this.api?.doRESTRequest(POST, RESTResource.USER_ACCOUNT, null, "withdraw", null, body, null, object: ApiCallback<JSONObject>() {
            override fun onSuccess(resp:JSONObject) {
                loadEnd()
                if (resp.getInt("code") == REQUEST_SUCCESS) {
                    // RESULT_OK tells the launching screen the withdrawal was accepted before this
                    // one finishes.
                    setResult(RESULT_OK)
                    Toast.makeText(this@ActivityWithdraw, "申请提现成功",Toast.LENGTH_SHORT).show()
                    this@ActivityWithdraw.finish()
                } else {
                    // A refusal shows the server's msg text and keeps the screen open for another
                    // try.
                    Toast.makeText(this@ActivityWithdraw, resp.getString("msg"),Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(resp: JSONObject) {
                loadEnd()
                Toast.makeText(this@ActivityWithdraw, resp.getString("msg"),Toast.LENGTH_SHORT).show()
            }
        })
    }
}
