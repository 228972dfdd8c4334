/*
 * Lets the user set or clear the app password and shows or hides the password row and clear button
 * depending on whether a password hash is stored in the app preferences. Setting hands off to
 * PasswordActivity for a result, and only an OK reply for the password request code refreshes the
 * screen. Clearing acts directly on the preferences.
 */
package com.fenladex.money.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.fenladex.money.R
import com.fenladex.money.app.MoneyApp
import com.fenladex.money.ui.RequestCodes

class PasswordManagementActivity : BaseActivity("PasswordManagementActivity") {

    /**
     * Assigned in onCreate; updateButtonVisibility dereferences both with !!, so it must not run
     * before onCreate assigns them.
     */
    private var passwordView: TextView? = null;
    private var clearButton: View? = null;

    private fun onPasswordSet() {
        Toast.makeText(this, R.string.password_was_set, Toast.LENGTH_SHORT).show();
        updateButtonVisibility();
    }

    private fun clearPassword() {
        MoneyApp.getInstance().appPreferences.clearPassword();
        Toast.makeText(this, R.string.password_was_cleared, Toast.LENGTH_SHORT).show();
        updateButtonVisibility();
    }

    /**
     * A null hash means no password, so both views hide together; any stored hash shows both.
     */
    private fun updateButtonVisibility() {
        val password = MoneyApp.getInstance().appPreferences.passwordHash;
        if (password == null) {
            passwordView!!.visibility = View.GONE;
            clearButton!!.visibility = View.GONE;
        } else {
            passwordView!!.visibility = View.VISIBLE;
            clearButton!!.visibility = View.VISIBLE;
        }
    }

    private  fun openPasswordSetup() {
        PasswordActivity.startWithMode(this, RequestCodes.passwordRequest(), true);
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed setup returns without a toast or refresh, leaving the views as
        // they were.
        if (requestCode == RequestCodes.passwordRequest() && resultCode == Activity.RESULT_OK) {
            onPasswordSet();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_management);
        setupToolbar();

        passwordView = findViewById(R.id.password) as TextView;
        findViewById<View>(R.id.set_btn).setOnClickListener { openPasswordSetup() };
        clearButton = findViewById(R.id.clear_btn);
        clearButton!!.setOnClickListener { clearPassword() }

        // Syncs the initial state with preferences before any user action.
        updateButtonVisibility();
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, PasswordManagementActivity::class.java))
        }
    }
}
