/*
 * Lets the user pick a server host from a fixed list, stores it in MainActivity.domainStart, then
 * opens MainActivity; cancelling just closes this screen.
 */
package com.privera.ibasketmanager3

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity

class DebugLaunch: ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs only when a MainActivity instance already exists, handing it this launch intent.
        MainActivity.getInstance()?.intentInicial(intent)

        val options = arrayOf("preprod.game.example", "eu.game.example", "s3.game.example", "dev1.game.example", "s2.game.example","s3dev.game.example", "dev2.game.example")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Elige una opción")
        builder.setItems(options) { dialog, which ->
            MainActivity.domainStart = options[which]
            // The host is stored before MainActivity starts.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        // Backing out without choosing finishes this activity and starts nothing.
        builder.setOnCancelListener {
            finish()
        }
        builder.show()
    }
}
