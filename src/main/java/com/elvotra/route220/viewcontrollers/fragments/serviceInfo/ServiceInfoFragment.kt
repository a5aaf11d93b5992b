/*
 * Shows a list of service-info entries fetched for a fixed English request. Once the activity
 * exists, the fragment wires an API service, data source and repository into a ViewModel through
 * its factory, then awaits the ViewModel's deferred response, which yields observable data. Each
 * emission hides the progress bar, copies the payload items into a list shared with the adapter,
 * and either attaches the adapter or refreshes it. The RecyclerView's layout manager is set in
 * onViewCreated, before this fetch starts.
 */
package com.elvotra.route220.viewcontrollers.fragments.serviceInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvotra.route220.R
import com.elvotra.route220.adapters.ServiceInfoAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfo
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.serviceInfoService.ServiceInfoDataSourceImpl
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepository
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepositoryImpl
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment
import kotlinx.coroutines.launch
import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein

class ServiceInfoFragment: BaseFragment(), KodeinAware{

    override val kodein by closestKodein()
    lateinit var serviceInfoViewModel: ServiceInfoViewModel
    private var adapter: ServiceInfoAdapter? = null
    private var items = arrayListOf<ServiceInfo>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_service_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view returned by onCreateView is set by now, so the findViewById calls with !! in
        // initRecyclerView can find the RecyclerView.
        initRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val apiService = ApiService(requireContext())
        val serviceInfoDataSource = ServiceInfoDataSourceImpl(apiService)
        val repository: ServiceInfoRepository = ServiceInfoRepositoryImpl(serviceInfoDataSource)
        // ViewModelProvider returns an existing ViewModel scoped to this fragment when one
        // survives, so the factory and request() only take effect on first creation.
        serviceInfoViewModel = ViewModelProvider(this, ServiceViewModelFactory(repository, request())).get(
            ServiceInfoViewModel::class.java)
        getServiceInfoResults()
    }

    private fun getServiceInfoResults() = launch {
        // Suspends until the deferred fetch completes; the observer is tied to the view lifecycle,
        // so it stops with the view.
        val serviceInfo = serviceInfoViewModel.response.await()
        serviceInfo.observe(viewLifecycleOwner, Observer {

            // Hidden on every emission, including null, so a missing result does not leave the
            // spinner showing.
            view?.findViewById<ProgressBar>(R.id.progressBar)!!.visibility = View.GONE
            if (it == null) return@Observer

            val serviceInfoResponse = it.payload
            // The list the adapter holds is refilled, so a repeated emission replaces the rows
            // rather than adding to them.
            items.clear()
            items.addAll(serviceInfoResponse.items)

            context?.let {
                // The adapter is created on the first non-null result and attached to each new
                // view; later results only trigger a full refresh of the shared list.
                val recyclerView = view?.findViewById<RecyclerView>(R.id.serviceInfoRecyclerView)!!
                if (recyclerView.adapter == null) {
                    // The field can outlive the view, so a recreated view gets the existing
                    // adapter, still bound to items, reattached.
                    if (adapter == null) adapter = initAdapter(items)
                    recyclerView.adapter = adapter
                } else {
                    notifyAdapter()
                }
            }

        })

    }


    private fun initRecyclerView(){
        view?.findViewById<RecyclerView>(R.id.serviceInfoRecyclerView)!!.layoutManager = LinearLayoutManager(context)
        view?.findViewById<RecyclerView>(R.id.serviceInfoRecyclerView)!!.setHasFixedSize(true)
    }

    private fun initAdapter(items: List<ServiceInfo>): ServiceInfoAdapter {
        return ServiceInfoAdapter(
            requireContext(),
            items
        )
    }

    private fun notifyAdapter() {
        adapter!!.notifyDataSetChanged()
    }

    private fun request(): ServiceInfoRequest {
        // Always English with this action name; the ViewModel keeps this request for its lifetime.
        return ServiceInfoRequest(LanguagesEnum.ENGLISH.language, "getServiceInfoList")
    }


}
