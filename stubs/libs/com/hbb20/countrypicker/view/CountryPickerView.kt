/*
 * Stand-in for the android-country-picker library (see ../models/CPCountry.kt): a text showing the selected
 * country as the view config writes it, or the placeholder while none is; a tap opens the list of countries
 * to choose from. As in the library, nothing is selected at first unless the layout's
 * app:cp_initialSelectionMode asks for "autoDetectCounty", the device's country.
 */
package com.hbb20.countrypicker.view

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.MutableLiveData
import com.hbb20.countrypicker.config.CPDialogConfig
import com.hbb20.countrypicker.config.CPViewConfig
import com.hbb20.countrypicker.models.CPCountry
import java.util.Locale

class CPViewHelper(private val view: CountryPickerView) {
    val cpViewConfig = CPViewConfig()
    val cpDialogConfig = CPDialogConfig()
    val selectedCountry = MutableLiveData<CPCountry?>(null)

    fun refreshView() {
        view.text = selectedCountry.value?.let { cpViewConfig.viewTextGenerator.invoke(it) } ?: "Country"
    }

    fun select(country: CPCountry) {
        selectedCountry.value = country
        refreshView()
    }
}

class CountryPickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    val cpViewHelper = CPViewHelper(this)

    init {
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        val mode = attrs?.let { (0 until it.attributeCount).firstOrNull { i -> it.getAttributeName(i) == "cp_initialSelectionMode" }?.let(it::getAttributeValue) }
        if (mode == "autoDetectCounty") cpViewHelper.selectedCountry.value = CPCountry.all.firstOrNull { it.alpha2 == Locale.getDefault().country }
        cpViewHelper.refreshView()
        setOnClickListener {
            val countries = CPCountry.all
            AlertDialog.Builder(context)
                .setItems(countries.map { "${it.name} (+${it.phoneCode})" }.toTypedArray()) { _, which -> cpViewHelper.select(countries[which]) }
                .show()
        }
    }
}
