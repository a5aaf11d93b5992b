package com.elvotra.route220.util

import android.content.Context
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.user.UserRequest
import com.elvotra.route220.models.responses.user.User
import com.elvotra.route220.models.responses.user.UserResponse
import com.elvotra.route220.network.ApiService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
 * The accounts logged in on this device, kept as one encrypted JSON list in the preferences.
 * Users are told apart by email (User.equals); at most one is selected.
 */
private const val USERS_PREF = "stored_users"
/**
 * Prefixed to the JSON on every save; its 16 characters are one AES block long.
 */
private const val IV_BLOCK = "----------------"

private fun saveUsers(context: Context, users: List<User>) {
    val json = Gson().toJson(users)
    // The whole list is re-encrypted and rewritten on every change.
    saveStringToPref(context, USERS_PREF, AESEncryption.encrypt(context, IV_BLOCK + json))
}

/** Every stored user, or null when none was ever stored or the store can't be read. */
fun decryptAndGetUserInfo(context: Context): MutableList<User>? {
    // A store that can't be decrypted or parsed is logged and reads as null, like an empty one.
    // The next store then starts a fresh list over it.
    val stored = getStringFromPref(context, USERS_PREF) ?: return null
    return try {
        val json = AESEncryption.decrypt(context, stored)
        Gson().fromJson<MutableList<User>>(json, object : TypeToken<MutableList<User>>() {}.type)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/** Stores the user in [userJson], replacing the stored user with the same email. */
fun encryptStoreUserInfo(context: Context, userJson: String) {
    val user = Gson().fromJson(userJson, User::class.java)
    val users = decryptAndGetUserInfo(context) ?: mutableListOf()
    // indexOf uses User.equals, so the user with the same email is replaced in place and keeps its
    // position.
    val index = users.indexOf(user)
    if (index >= 0) users[index] = user else users.add(user)
    saveUsers(context, users)
}

/**
 * Fetches [current] as the backend has it now, stores it with the fields kept only here (selection,
 * password, auth key) and hands it to [fresh].
 */
fun refreshStoredUser(context: Context, current: User, fresh: (User) -> Unit) {
    // A user without an auth key sends an empty one.
    ApiService(context, current).getUserDetailsAsync(current.userAuthEncoded ?: "", UserRequest("getUserDetail", LanguagesEnum.ENGLISH.language))
        .enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                // An answer with no body ends here: nothing is stored and fresh is not called.
                // Failures are only logged.
                val user = response.body()?.user ?: return
                // These fields exist only in the stored copy, so they are carried over before that
                // copy is replaced.
                user.isSelectedUser = current.isSelectedUser
                user.userPassword = current.userPassword
                user.userAuthEncoded = current.userAuthEncoded
                // Stored before fresh runs, so code inside fresh reads the new data.
                encryptStoreUserInfo(context, Gson().toJson(user, User::class.java))
                fresh(user)
            }

            override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                t.printStackTrace()
            }
        })
}

@JvmName("encryptStoreUserInfoOf")
fun Context.encryptStoreUserInfo(userJson: String) = encryptStoreUserInfo(this, userJson)

/** Removes the stored user with the email of the user in [userJson]. */
fun removeUserInfo(context: Context, userJson: String) {
    val user = Gson().fromJson(userJson, User::class.java)
    // With nothing stored, there is nothing to remove and nothing is written.
    val users = decryptAndGetUserInfo(context) ?: return
    // Matches by email and drops only the first such user.
    users.remove(user)
    saveUsers(context, users)
}

@JvmName("removeUserInfoOf")
fun Context.removeUserInfo(userJson: String) = removeUserInfo(this, userJson)

fun unSelectAllUsers(context: Context) {
    val users = decryptAndGetUserInfo(context) ?: return
    // Leaves no user selected until another is stored with isSelectedUser set.
    users.forEach { it.isSelectedUser = false }
    saveUsers(context, users)
}

/**
 * Decrypts the whole store on every call. If several users are selected, the first in stored order
 * wins.
 */
fun getSelectedUser(context: Context): User? =
    decryptAndGetUserInfo(context)?.firstOrNull { it.isSelectedUser }

@JvmName("getSelectedUserOf")
fun Context.getSelectedUser(): User? = getSelectedUser(this)

/** The Auth-Key of the selected user. */
fun getEncodedAuthStringFromSelectedUser(context: Context): String? =
    getSelectedUser(context)?.userAuthEncoded

@JvmName("getEncodedAuthStringFromSelectedUserOf")
fun Context.getEncodedAuthStringFromSelectedUser(): String? = getEncodedAuthStringFromSelectedUser(this)
