package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher: it opens the registration screen, where skipping is allowed, and closes.
 */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, RegistrationActivity::class.java)
            .putExtra(RegistrationActivity.IS_SKIP_AVAILABLE, true))
        finish()
    }
}
