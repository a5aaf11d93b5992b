/*
 * Shows a list of service info entries loaded through the repository layer. onActivityCreated
 * wires ApiService, data source and repository, gets the view model through the factory with a
 * fixed request, and starts loading. The loading coroutine awaits the view model's response and
 * observes it with the view's lifecycle. Each result's items are copied into a list that the
 * adapter shares. Loading must start after onViewCreated, because the observer reads views through
 * view!!.
 */
package com.elvotra.route220.viewcontrollers.fragments.more.serviceInfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.elvotra.route220.R
import com.elvotra.route220.adapters.ServiceInfoAdapter
import com.elvotra.route220.enums.LanguagesEnum
import com.elvotra.route220.models.requests.ServiceInfoRequest
import com.elvotra.route220.models.responses.serviceInfo.ServiceInfo
import com.elvotra.route220.network.ApiService
import com.elvotra.route220.network.serviceInfoService.ServiceInfoDataSourceImpl
import com.elvotra.route220.repository.serviceInfo.ServiceInfoRepositoryImpl
import com.elvotra.route220.viewcontrollers.fragments.BaseFragment

import kotlinx.android.synthetic.main.fragment_service_info.view.*
import kotlinx.coroutines.launch

import org.kodein.di.KodeinAware
import org.kodein.di.android.x.closestKodein

class ServiceInfoFragment : BaseFragment(), KodeinAware {
    override val kodein by closestKodein()
    /**
     * Kept on the fragment rather than the view, so a recreated view gets the same adapter
     * reattached instead of a new one.
     */
    private var adapter : ServiceInfoAdapter? = null
    lateinit var serviceInfoViewModel: ServiceInfoViewModel
    private val items = ArrayList<ServiceInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_service_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val apiService = ApiService(requireContext())
        val dataSource = ServiceInfoDataSourceImpl(apiService)
        val serviceInfoRepository = ServiceInfoRepositoryImpl(dataSource)
        val infoRequest = request()

        val factory = ServiceViewModelFactory(serviceInfoRepository, infoRequest)
        // The provider returns this fragment's existing model if one is still held, so the factory
        // and its request only matter the first time.
        serviceInfoViewModel = ViewModelProvider(this, factory).get(ServiceInfoViewModel::class.java)

        getServiceInfoResults()
    }

    private fun getServiceInfoResults() = launch {
        val serviceInfoResponse = serviceInfoViewModel.response.await()
        serviceInfoResponse.observe(viewLifecycleOwner, Observer{
            view!!.progressBar.isGone = true
            // A null result still hides the progress bar but leaves the current list untouched.
            it ?: return@Observer
            val serviceInfo = it.payload
            // The adapter holds this same list, so replacing its contents here and notifying is
            // enough to refresh it.
            items.clear()
            items.addAll(serviceInfo.items)
            // Items are updated before this check, so an adapter built on a later result still
            // shows them.
            if (context == null) return@Observer
            // The adapter is built on the first non-null result and attached to the current view;
            // later results only notify it.
            if (adapter == null) {
                adapter = initAdapter(items)
            }
            // A freshly created view has no adapter, so the kept one is attached, which also draws
            // the new items; otherwise a notify is enough.
            if (view!!.serviceInfoRecyclerView.adapter !== adapter) {
                view!!.serviceInfoRecyclerView.adapter = adapter
            } else {
                notifyAdapter()
            }
        })
    }

    private fun initRecyclerView(){
        view!!.serviceInfoRecyclerView.layoutManager = LinearLayoutManager(context)
        view!!.serviceInfoRecyclerView.setHasFixedSize(true)
    }

    private fun initAdapter(items: List<ServiceInfo>) = ServiceInfoAdapter(requireContext(), items)

    private fun notifyAdapter(){
        adapter!!.notifyDataSetChanged()
    }

    /**
     * The language is fixed to English here rather than chosen at runtime.
     */
    private fun request(): ServiceInfoRequest = ServiceInfoRequest(LanguagesEnum.ENGLISH.language, "getServiceInfoList")
}
