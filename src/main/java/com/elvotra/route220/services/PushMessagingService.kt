package com.elvotra.route220.services

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Hands each push message on to MainActivity as the local broadcast "MyData"; the message's data
 * (type, title, body and the like) travels as the intent's extras.
 */
class PushMessagingService : FirebaseMessagingService() {

    /**
     * Each data entry is a String pair, so each becomes a String extra under the same key.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val intent = Intent("MyData")
        remoteMessage.data.forEach { (key, value) -> intent.putExtra(key, value) }
        // A local broadcast reaches only receivers in this process, such as EvwayMapSession and
        // MainActivity.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
