/*
 * Checks the stored-user helpers against the Robolectric application's storage. Users are added as
 * JSON strings and read back as User objects, then selected, unselected and removed, and the
 * stored form must not show an email in plain text. A last test round-trips AESEncryption on its
 * own.
 */
package com.elvotra.route220.util

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.elvotra.route220.models.responses.user.User
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoredUsersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds the JSON string the store takes; the auth value defaults to "auth" plus the id, so id
     * 2 gives "auth2".
     */
    private fun userJson(id: Int, email: String, selected: Boolean, auth: String = "auth$id") = JsonObject().apply {
        addProperty("id", id)
        addProperty("email", email)
        addProperty("isSelectedUser", selected)
        addProperty("userAuthEncoded", auth)
        addProperty("userType", "Private")
    }.toString()

    @Test
    fun twoUsersStoredOneSelectedOneRemoved() {
        assertNull(getSelectedUser(context))
        encryptStoreUserInfo(context, userJson(1, "anna@mail.example", false))
        encryptStoreUserInfo(context, userJson(2, "bruno@mail.example", true))

        // Users come back in the order they were stored.
        assertEquals(listOf(1, 2), decryptAndGetUserInfo(context)!!.map { it.id })
        assertEquals(2, getSelectedUser(context)!!.id)
        assertEquals("auth2", getEncodedAuthStringFromSelectedUser(context))

        // Removal takes the selected User serialized back to JSON; afterwards no user is selected,
        // because the one left was stored unselected.
        removeUserInfo(context, Gson().toJson(getSelectedUser(context), User::class.java))
        assertEquals(listOf("anna@mail.example"), decryptAndGetUserInfo(context)!!.map { it.email })
        assertNull(getSelectedUser(context))
    }

    @Test
    fun storingTheSameEmailReplacesTheUser() {
        encryptStoreUserInfo(context, userJson(1, "anna@mail.example", false, "old"))
        // Same id, and the email differs only by a leading space; the test expects one user left,
        // holding the newer auth value.
        encryptStoreUserInfo(context, userJson(1, " anna@mail.example", true, "new"))
        assertEquals(listOf("new"), decryptAndGetUserInfo(context)!!.map { it.userAuthEncoded })
    }

    @Test
    fun unSelectAllUsersLeavesNoneSelected() {
        encryptStoreUserInfo(context, userJson(1, "anna@mail.example", true))
        unSelectAllUsers(context)
        assertNull(getSelectedUser(context))
    }

    @Test
    fun usersAreNotKeptInPlainText() {
        encryptStoreUserInfo(context, userJson(1, "anna@mail.example", true))
        // Reads the default shared preferences file, named from the package, and joins every value
        // stored in it.
        val stored = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("anna@mail.example"))
    }

    @Test
    fun credentialsEncryptedAsTheLoginDoesAreReadBack() {
        // The plaintext starts with a run of dashes, and decrypt returns the text without them.
        val encoded = AESEncryption.encrypt(context, "----------------{\"email\":\"a@b.example\"}")
        assertEquals("{\"email\":\"a@b.example\"}", AESEncryption.decrypt(context, encoded))
    }
}
