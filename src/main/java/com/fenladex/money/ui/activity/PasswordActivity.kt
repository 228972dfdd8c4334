/*
 * Runs in one of two modes chosen by the setup extra: setup takes a password twice and stores it
 * Base64-encoded in app preferences, while unlock compares typed text against the decoded stored
 * value. In unlock mode the OK button is hidden and the field is checked on every edit, so a
 * correct entry unlocks at once; Done or Enter shows the wrong-password message. A successful
 * unlock stamps lastActiveTime and both modes finish with RESULT_OK. readExtras runs before
 * super.onCreate so isSetup is settled before the base class starts.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.RequestCodes

class PasswordActivity : ProgressActivity("PasswordActivity") {

    override fun onCreate(savedInstanceState: Bundle?) {
        readExtras()
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_password)


        iconView = findViewById(R.id.icon) as ImageView

        passwordField = findViewById(R.id.password_text) as EditText
        passwordField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Silent check on every change; in setup mode storedPassword stays null, so typing
                // there never finishes the screen.
                checkPassword(false)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Any edit in either field clears a shown error and restores the normal icon.
                hideError()
            }
        })

        repeatPasswordField = findViewById(R.id.repeat_password_text) as EditText
        repeatPasswordField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                hideError()
            }
        })

        val okButton = findViewById<View>(R.id.ok_btn)
        okButton.setOnClickListener { submit() }
        if (isSetup) {
            repeatPasswordField!!.visibility = View.VISIBLE
            // Done or a hardware Enter key on the repeat field submits; returning true consumes
            // the event.
            repeatPasswordField!!.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                val handled = when {
                    actionId == EditorInfo.IME_ACTION_DONE -> {
                        submit()
                        true
                    }
                    event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER -> {
                        submit()
                        true
                    }
                    else -> {
                        false
                    }
                }
                handled
            }
        } else {
            repeatPasswordField!!.visibility = View.GONE
            // In unlock mode Done or Enter runs a check that does report a mismatch.
            passwordField!!.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
                val handled = when {
                    actionId == EditorInfo.IME_ACTION_DONE -> {
                        checkPassword(true)
                        true
                    }
                    event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER -> {
                        checkPassword(true)
                        true
                    }
                    else -> false
                }
                handled
            }
            okButton.visibility = View.GONE
            // decode the stored password
            val encodedPasswordHash = MoneyApp.getInstance().appPreferences.passwordHash
            // A missing stored value decodes to an empty string rather than null.
            storedPassword = decodeBase64(encodedPasswordHash)
        }

        errorText = findViewById(R.id.password_error) as TextView
    }

    /** The lock screen itself is never locked, or each one would start another. */
    override fun isUnlocked(): Boolean = true

    /** Leaving the lock screen unanswered is no activity, or Back would open the app without the password. */
    override fun saveLastActiveTime() {
        // Only setup mode records activity time here; unlock mode stamps lastActiveTime only after
        // a correct password.
        if (isSetup) super.saveLastActiveTime()
    }

    private  var isSetup: Boolean = false

    private var iconView: ImageView? = null
    private var passwordField: EditText? = null
    private var repeatPasswordField: EditText? = null
    private var errorText: TextView? = null

    private var storedPassword: String? = null

    companion object PasswordHelper {
        fun start(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, PasswordActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * start leaves this extra out, so readExtras keeps isSetup false and the screen opens in
         * unlock mode.
         */
        fun startWithMode(activity: Activity, requestCode: Int, isSetup: Boolean) {
            val intent = Intent(activity, PasswordActivity::class.java)
            intent.putExtra(RequestCodes.extraSetup(), isSetup)
            activity.startActivityForResult(intent, requestCode)
        }

        private fun encodeBase64(s: String): String {
            var array = s.toByteArray(Charsets.UTF_8)
            // Flag 0 is Base64.DEFAULT, and decodeBase64 uses the same flag, so a stored value
            // decodes back to the same string.
            return String(Base64.encode(array, 0), Charsets.UTF_8)
        }

        private fun decodeBase64(s: String?): String {
            if (s == null) {
                return ""
            }

            return String(Base64.decode(s, 0), Charsets.UTF_8)
        }
    }

    private fun checkPassword(showWrong: Boolean) {
        // On a match, lastActiveTime is updated before finishing so the caller sees a fresh
        // unlock.
        if (TextUtils.equals(passwordField!!.getText(), storedPassword)) {
            MoneyApp.getInstance().appPreferences.lastActiveTime = System.currentTimeMillis()
            setResult(Activity.RESULT_OK)
            finish()

        } else if (showWrong) {
            showError(getString(R.string.wrong_password))
        }

    }

    private fun showError(message: String) {
        errorText!!.setVisibility(View.VISIBLE)
        errorText!!.setText(message)
        iconView!!.setImageResource(R.drawable.ic_password_logo_wrong)
    }

    private fun hideError() {
        // Only resets the views when an error is showing, so ordinary typing leaves the icon
        // alone.
        if (errorText!!.getVisibility() == View.VISIBLE) {
            errorText!!.setVisibility(View.GONE)
            iconView!!.setImageResource(R.drawable.ic_password_logo)
        }
    }

    private fun submit() {
        if (isSetup) {
            val password = passwordField!!.getText()
            // Spaces-only input counts as empty; this check runs before the two entries are
            // compared.
            if (password == null || password.isBlank()) {
                showError(getString(R.string.password_must_not_be_empty))
                return
            }

            val repeatPassword = repeatPasswordField!!.getText()
            if (!TextUtils.equals(password, repeatPassword)) {
                showError(getString(R.string.wrong_repeated_password))
                return
            }

            // Stored through setPassword and read back by unlock mode from passwordHash.
            val encodedPassword = encodeBase64(password.toString())
            MoneyApp.getInstance().appPreferences.setPassword(encodedPassword)

            setResult(Activity.RESULT_OK)
            finish()

        } else {
            val enteredPassword = passwordField!!.getText()
            // Decodes the stored value again rather than using storedPassword, matching the way
            // checkPassword compares.
            val savedEncodedPassword = MoneyApp.getInstance().appPreferences.passwordHash
            val password = decodeBase64(savedEncodedPassword)
            if (TextUtils.equals(enteredPassword, password)) {
                MoneyApp.getInstance().appPreferences.lastActiveTime = System.currentTimeMillis()
                setResult(Activity.RESULT_OK)
                finish()

            } else {
                showError(getString(R.string.wrong_password))
            }
        }
    }

    private fun readExtras() {
        val extras = getIntent().getExtras()
        if (extras != null) {
            // Without the extra, isSetup keeps its default of false.
            if (extras.containsKey(RequestCodes.extraSetup())) {
                isSetup = extras.getBoolean(RequestCodes.extraSetup())
            }
        }
    }
}
