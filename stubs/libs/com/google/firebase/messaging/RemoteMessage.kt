// Stand-in for a push message: its data pairs.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>)
