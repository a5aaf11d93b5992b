/*
 * Stand-in for the Mapbox places plugin (its AndroidX version is not served): a search box whose text is
 * looked up through the map's geocoding web service (mapbox-sdk-services), under the injected places and
 * the recent history; a tap on a place hands it to the listener, the back button cancels.
 */
package com.mapbox.mapboxsdk.plugins.places.autocomplete.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.mapbox.api.geocoding.v5.MapboxGeocoding
import com.mapbox.api.geocoding.v5.models.CarmenFeature
import com.mapbox.api.geocoding.v5.models.GeocodingResponse
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

interface PlaceSelectionListener {
    fun onPlaceSelected(carmenFeature: CarmenFeature)
    fun onCancel()
}

class PlaceAutocompleteFragment : Fragment() {
    private var listener: PlaceSelectionListener? = null
    private val shown = mutableListOf<CarmenFeature>()
    private lateinit var adapter: ArrayAdapter<String>
    private var pending: Call<GeocodingResponse>? = null

    private val accessToken get() = requireArguments().getString(ACCESS_TOKEN)!!
    private val options get() = requireArguments().getParcelable<PlaceOptions>(OPTIONS)

    fun setOnPlaceSelectedListener(listener: PlaceSelectionListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, mutableListOf())
        // The hint is fixed here, whereas the plugin takes it from the options' hint when one is
        // given.
        val search = EditText(context).apply { hint = "Search" }
        val back = Button(context).apply { text = "Back"; setOnClickListener { listener?.onCancel() } }
        val list = ListView(context).apply {
            adapter = this@PlaceAutocompleteFragment.adapter
            setOnItemClickListener { _, _, position, _ ->
                val place = shown[position]
                PlaceAutocomplete.addToHistory(context, place)
                listener?.onPlaceSelected(place)
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = lookUp(s?.toString() ?: "")
        })
        options?.backgroundColor?.let { container?.setBackgroundColor(it) }
        show(startingPlaces())
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(back)
            addView(search)
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun startingPlaces() = (options?.injectedFeatures ?: emptyList()) + PlaceAutocomplete.recentHistory(requireContext())

    private fun show(places: List<CarmenFeature>) {
        shown.clear()
        shown += places
        adapter.clear()
        adapter.addAll(places.map { it.placeName() ?: it.text() ?: "" })
    }

    private fun lookUp(query: String) {
        pending?.cancel()
        if (query.isBlank()) return show(startingPlaces())
        // Only the limit and the types from the options reach the query here. The plugin also
        // applies the options' proximity, country, language and bounding box to its geocoding
        // request, so results here can differ from those of the real fragment.
        val builder = MapboxGeocoding.builder().accessToken(accessToken).query(query)
        options?.limit?.let { builder.limit(it) }
        options?.geocodingTypes?.let { builder.geocodingTypes(*it.split(',').toTypedArray()) }
        pending = builder.build().cloneCall().also { call ->
            call.enqueue(object : Callback<GeocodingResponse> {
                override fun onResponse(call: Call<GeocodingResponse>, response: Response<GeocodingResponse>) {
                    val places = response.body()?.features() ?: return
                    activity?.runOnUiThread { if (isAdded) show((options?.injectedFeatures ?: emptyList()) + places) }
                }

                override fun onFailure(call: Call<GeocodingResponse>, t: Throwable) {}
            })
        }
    }

    companion object {
        private const val ACCESS_TOKEN = "com.mapbox.mapboxsdk.plugins.places.accessToken"
        private const val OPTIONS = "com.mapbox.mapboxsdk.plugins.places.placeOptions"

        @JvmStatic
        @JvmOverloads
        fun newInstance(accessToken: String, options: PlaceOptions? = null) = PlaceAutocompleteFragment().apply {
            arguments = Bundle().apply {
                putString(ACCESS_TOKEN, accessToken)
                putParcelable(OPTIONS, options)
            }
        }
    }
}
