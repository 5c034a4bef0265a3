// Stand-in for the Unity player's activity (the Unity engine is not rebuilt here): it logs the
// message and the action that the app starts it with.
package com.unity3d.player

import android.app.Activity
import android.os.Bundle
import android.util.Log

class UnityPlayerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("Unity", "action=${intent.getStringExtra("action")} message=${intent.getStringExtra("message")}")
    }
}
