/*
 * Holds colors and images, where each image string is expected to be a prefix and Base64 data
 * separated by a comma. Each image getter splits on commas and Base64-decodes the second part into
 * a Bitmap. It returns null when the string is null or has no comma. The splash getter uses the
 * alternative logo instead when its own string is null, has no comma or throws while decoding.
 */
package com.elvotra.route220.models.responses.user

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

data class UserAppCustomization(
    val id: Int?,
    val slug: String?,
    val primaryColor: String?,
    val accentColor: String?,
    val splashScreen: String?,
    val logo: String?,
    val alternativeLogo: String?
){
    fun getLogoHeader(): Bitmap? {
        return try {
            // Only index 1 is decoded, so "a,b,c" splits into three parts and only "b" is used.
            val encodedImage = logo?.split(",")
            if (encodedImage != null && encodedImage.size > 1) {
                val imageBytes = Base64.decode(encodedImage[1], Base64.DEFAULT)
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            } else
                null
        } catch (ex: Exception) {
            // Exceptions are printed and swallowed, so callers only ever see a null result.
            ex.printStackTrace()
            null
        }
    }

    fun getAlternativeLogo(): Bitmap? {
        return try {
            val encodedImage = alternativeLogo?.split(",")
            if (encodedImage != null && encodedImage.size > 1) {
                val imageBytes = Base64.decode(encodedImage[1], Base64.DEFAULT)
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            } else
                null
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    // Falls back to the alternative logo when the splash screen is missing or cannot be decoded
    fun getSplashScreen(): Bitmap? {
        try {
            val encodedImage = splashScreen?.split(",")
            if (encodedImage != null && encodedImage.size > 1) {
                val imageBytes = Base64.decode(encodedImage[1], Base64.DEFAULT)
                return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return getAlternativeLogo()
    }

}
