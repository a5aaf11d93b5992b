/*
 * Holds the argument key shared by the notification fragment.
 */
@file:JvmName("SessionsNotificationFragmentKt")

package com.elvotra.route220.viewcontrollers.fragments.sessions

internal const val NOTIFICATION = "notification"
