package com.elvotra.route220.viewcontrollers.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elvotra.route220.BuildConfig
import com.elvotra.route220.R

/** The Credits page of the Menu: app name and version, then who made it and what it is built on. */
class CreditsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot stays false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_credits, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is the app name, a space, then the build's version name.
        view.findViewById<TextView>(R.id.creditsVersion).text =
            "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME}"
    }
}
