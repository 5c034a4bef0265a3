package com.dalbevo.assemblr

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class CustomTabRedirectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mainActivityIntent = Intent(this, MainActivity::class.java).apply {
            // Bring the existing MainActivity to the front instead of starting a new one
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(mainActivityIntent)
        finish()
    }
}
