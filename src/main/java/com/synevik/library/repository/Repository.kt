package com.synevik.library.repository

import androidx.lifecycle.LiveData
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.HCOptions
import com.synevik.library.data.models.chat.Agent
import com.synevik.library.data.models.chat.Chat
import com.synevik.library.data.models.chat.ChatInfo
import com.synevik.library.data.models.departments.Department
import com.synevik.library.data.models.kb.KbArticle
import com.synevik.library.data.models.kb.KbCategory
import com.synevik.library.data.models.kb.KbSearchResult
import com.synevik.library.data.models.messages.MessageItemsList
import com.synevik.library.data.ui.views.prechat.form.items.PreChatDataItem
import com.synevik.library.repository.local.StorageRepository
import com.synevik.library.repository.local.memory.MemoryRepository
import com.synevik.library.repository.local.prefs.customer.CustomerRepository
import com.synevik.library.repository.local.prefs.domain.DomainRepository
import com.synevik.library.repository.local.prefs.secure.SecureRepository
import com.synevik.library.repository.local.prefs.settings.AdvancedSettingsRepository
import com.synevik.library.repository.local.prefs.settings.SettingsRepository
import com.synevik.library.repository.models.local.InitModel
import com.synevik.library.repository.models.mappers.articles.KbArticleMapper
import com.synevik.library.repository.models.mappers.articles.rating.DRatingHistoryMapper
import com.synevik.library.repository.models.mappers.categories.KbCategoriesListMapper
import com.synevik.library.repository.models.mappers.categories.KbCategoryMapper
import com.synevik.library.repository.models.mappers.chat.ChatInfoMapper
import com.synevik.library.repository.models.mappers.chat.ChatItemsListMapper
import com.synevik.library.repository.models.mappers.departments.DepartmentItemsListMapper
import com.synevik.library.repository.models.mappers.messages.MessageItemsListMapper
import com.synevik.library.repository.models.mappers.prechat.PreChatDataListMapper
import com.synevik.library.repository.models.mappers.search.KbSearchMapper
import com.synevik.library.repository.models.remote.application.prechat.GdprModel
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatResponse
import com.synevik.library.repository.models.remote.customer.NDeviceOut
import com.synevik.library.repository.models.remote.device.new_api.NDeviceResponse
import com.synevik.library.repository.models.socket.new_api.application.SApplicationSettings
import com.synevik.library.repository.remote.RemoteRepository
import com.synevik.library.repository.socket.SocketRepository
import com.synevik.library.repository.storage.database.entities.draft.model.DraftMessage
import com.synevik.library.ui.screens.main.viewtype.ChatViewType
import com.synevik.library.utils.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URISyntaxException

class Repository(
    val remoteRepository: RemoteRepository,
    val domainRepository: DomainRepository,
    val secureRepository: SecureRepository,
    val customerRepository: CustomerRepository,
    val settingsRepository: SettingsRepository,
    val storageRepository: StorageRepository,
    val advancedSettingsRepository: AdvancedSettingsRepository,
    val socketRepository: SocketRepository,
    val memoryRepository: MemoryRepository
) {

    val options: HCOptions
        get() = settingsRepository.options ?: HCOptions.createDefault()

    val agentsList: List<Agent>
        get() = memoryRepository.getAgents()

    val chatViewType: ChatViewType
        get() = memoryRepository.chatViewType

    val currentCustomerId: Int?
        get() = customerRepository.customerId

    val draftMessagesLiveData: LiveData<DraftMessage>
        get() = storageRepository.getDraftMessages()

    val gdprModel: GdprModel?
        get() = memoryRepository.getGdprModel()

    val initData: InitModel?
        get() = secureRepository.initData

    val lastChatId: Int?
        get() = customerRepository.lastChatId

    val lastScreenTag: String?
        get() = customerRepository.lastScreenTag

    val myself: Agent?
        get() = customerRepository.user?.let { Agent(it) }

    val preChatData: List<PreChatDataItem>
        get() {
            val argumentPreChatData = memoryRepository.getPreChatData()
            val optionsPreChatData = options.preChatFormSettings?.data?.toList() ?: emptyList()

            // Memory entries come first, so distinctBy keeps them over option entries with the
            // same key. For example, memory [email, name] plus options [name, phone] gives [email,
            // name, phone], with name taken from memory.
            val allData = argumentPreChatData + optionsPreChatData

            val distinctByKey = allData.distinctBy { it.key }

            var preChatData: List<PreChatDataItem> = distinctByKey.toMutableList()

            // The GDPR checkbox is appended after dedup, so it is never filtered out by key and is
            // added only when the model reports it enabled for the current online state.
            gdprModel?.let { model ->
                if (model.getEnabledState(isOrganizationOnline)) {
                    val gdpr = PreChatDataItem(PreChatDataItem.FieldType.GDPR_CHECKBOX, true)
                    gdpr.value = model.url
                    preChatData = preChatData + gdpr
                }
            }

            return preChatData
        }

    val preChatDataForDepartments: List<PreChatDataItem>
        get() {
            val preChatData = ArrayList<PreChatDataItem>()
            for (item in memoryRepository.getPreChatData()) {
                if (item.fieldType.isDepartment) {
                    preChatData.add(item)
                }
            }
            return preChatData
        }

    val supportTeamName: String?
        get() = memoryRepository.getTeamName()

    /**
     * Starts from the user-data fields of preChatData. With no user or no attributes map every
     * such field is returned, whether required or not; otherwise only required fields whose value
     * is missing or blank are returned.
     */
    val unfilledRequiredUserDataParameters: List<PreChatDataItem>
        get() {
            val preChatData = preChatData
            val unfilledItems = ArrayList<PreChatDataItem>()

            for (item in preChatData) {
                if (item.fieldType.isUserData) {
                    unfilledItems.add(item)
                }
            }

            val user = user ?: return unfilledItems
            val attributes = user.attributesMap ?: return unfilledItems

            // customData is added after attributes, so on a key clash the customData value wins
            // when checking for a value.
            val userData = user.customData?.let { attributes + it } ?: attributes

            // only required fields without a value are left
            val requiredItems = ArrayList<PreChatDataItem>()
            for (item in unfilledItems) {
                val value = userData[item.key]?.toString()

                if (value.isNullOrBlank() && item.isRequired) {
                    requiredItems.add(item)
                }
            }

            return requiredItems
        }

    val user: HCUser?
        get() = customerRepository.user

    val isAttachmentsEnabled: Boolean
        get() = settingsRepository.attachmentsEnabled

    /**
     * A branding flag saved in Preferences takes priority over the server default.
     */
    val isBrandingEnabled: Boolean
        get() = Preferences.getBrandingEnabled() ?: settingsRepository.brandingDefault

    val isChatVisible: Boolean
        get() = memoryRepository.isChatVisible

    val isCustomerBlocked: Boolean
        get() = memoryRepository.isCustomerBlocked

    val isCustomerHasChats: Boolean
        get() = memoryRepository.isCustomerHasChats

    /**
     * Both the nullable id and its int form are checked; a present id whose int form is -1 still
     * counts as not initialized.
     */
    val isCustomerInitialized: Boolean
        get() = customerRepository.customerId != null && customerRepository.customerIdInt != -1

    val isEndChatEnabled: Boolean
        get() = memoryRepository.isEndChatEnabled

    fun isLastChatIsBroadcast(): Boolean {
        return customerRepository.isLastChatBroadcast
    }

    val isOrganizationOnline: Boolean
        get() = memoryRepository.isOrganizationOnline

    val isRequestRatingEnabled: Boolean
        get() = settingsRepository.ratingRequest

    val isWaitingMessageVisible: Boolean
        get() = memoryRepository.isWaitingMessageVisible

    suspend fun checkCustomerHaveChats() {
        if (!isCustomerInitialized) {
            return
        }

        // Only the first page with size 1 is fetched, enough to tell whether any chat exists.
        val chats = getChatsPage(0, 1, -1, null, "unread")
        setCustomerHaveChats(!chats.isEmpty())
    }

    fun clearLastChatId() {
        customerRepository.clearLastChat()
    }

    fun disconnectFromSocket() {
        socketRepository.disconnect()
    }

    fun emitInnerEvent(event: String, chatId: Int = -1) {
        socketRepository.emit(event, chatId)
    }

    suspend fun endChat(chatId: Int) {
        remoteRepository.endChat(chatId)
    }

    fun getAgent(id: Int): Agent? {
        return memoryRepository.getAgent(id)
    }

    suspend fun getChatsPage(
        page: Int,
        pageSize: Int = 100,
        assignee: Int = -1,
        searchQuery: String? = null,
        orderBy: String = "unread"
    ): List<Chat> {

        // offset is page times pageSize, so page is zero-based: page 2 with size 100 gives offset
        // 200.
        val params = HashMap<String, Any>().apply {
            put("limit", pageSize)
            put("offset", page * pageSize)
            put("orderBy", orderBy)

            // A blank query is left out, and assignee is sent only when positive, so the default
            // -1 means no assignee filter.
            searchQuery?.let { if (it.isNotBlank()) put("searchQuery", it) }

            if (assignee > 0) {

                put("assignee", assignee)
            }
        }

        val chatsResponse = remoteRepository.getChats(params)
        return ChatItemsListMapper(this).mapChatItems(chatsResponse)
    }

    /**
     * entityId is the id of a locally saved copy of the article, or null when none is saved.
     */
    suspend fun getKbArticle(articleId: Int): KbArticle {
        val kbArticle = remoteRepository.getKbArticle(articleId)
        val savedArticle = storageRepository.getArticle(articleId)

        val article = KbArticleMapper().mapArticle(kbArticle)
        article.entityId = savedArticle?.id

        return article
    }

    suspend fun getKbCategories(): List<KbCategory> {
        val categoriesResponse = remoteRepository.getKbCategories()
        return KbCategoriesListMapper().mapCategories(categoriesResponse)
    }

    suspend fun getKbCategory(categoryId: Int): KbCategory {
        val category = remoteRepository.getKbCategory(categoryId)
        return KbCategoryMapper().mapCategory(category)
    }

    suspend fun getKnowledgeBaseConfig() {
        remoteRepository.getKnowledgeBaseConfig()
    }

    suspend fun getSeverTime() {
        withContext(Dispatchers.IO) {
        }
    }

    suspend fun getUnreadChatsCount(): Int {
        return remoteRepository.getUnreadChatsCount()
    }


    /**
     * Requires init data with an app id; without it this throws before any request is made.
     */
    suspend fun loadApplicationData() {
        val appId = secureRepository.initData?.appId
            ?: throw IllegalStateException("Application id not found")

        val response = remoteRepository.getApplication(appId)
        val agentsMap = response.agents?.agentsData?.values?.associate { it.id to Agent(it) }

        settingsRepository.setBranding(response.isBrandingEnabled)
        settingsRepository.setAttachmentsEnabled(response.isAttachmentsEnabled)
        settingsRepository.setRatingRequest(response.isRatingRequestEnabled)

        memoryRepository.setWaitingMessageVisible(response.isWaitingMessageEnabled)
        memoryRepository.setEndChatEnabled(response.isEndChatEnabled)

        // true and false select the two pre-chat forms; each is stored or cleared independently of
        // the other.
        val firstPreChatSettings = response.getCurrentPreChatSettings(true)
        val secondPreChatSettings = response.getCurrentPreChatSettings(false)

        val mapper = PreChatDataListMapper()

        if (!firstPreChatSettings.isEnabled) memoryRepository.clearFirstPreChat()
        else memoryRepository.setFirstPreChatData(mapper.mapPreChatData(firstPreChatSettings.settings))

        if (!secondPreChatSettings.isEnabled) memoryRepository.clearSecondPreChat()
        else memoryRepository.setSecondPreChatData(mapper.mapPreChatData(secondPreChatSettings.settings))

        // The GDPR model is stored only when at least one pre-chat form is enabled; otherwise any
        // previously stored model is left as it was.
        if (firstPreChatSettings.isEnabled || secondPreChatSettings.isEnabled) {
            memoryRepository.setGdprModel(response.gdprModel)
        }

        memoryRepository.setFirstPreChatEnabled(firstPreChatSettings.isEnabled)
        memoryRepository.setSecondPreChatEnabled(secondPreChatSettings.isEnabled)

        // A saved chat type other than -1 overrides the type and tab sent by the server.
        val viewType = if (Preferences.getSavedChatType() != -1) {
            ChatViewType.ChatViewTypeFactory.create(
                Preferences.getSavedChatType(),
                Preferences.getSavedChatTab()
            )
        } else {
            ChatViewType.ChatViewTypeFactory.create(response.chatType, response.defaultChatTab)
        }

        memoryRepository.chatViewType = viewType
        // A missing online or visibility flag is treated as true.
        setOrganizationOnline(response.isTeamOnline ?: true)
        setChatVisibility(response.isChatVisible ?: true)
        agentsMap?.let { memoryRepository.setAgents(it) }

        settingsRepository.setAppAttributes(response.applicationData?.attributes)
        memoryRepository.setTeamName(response.applicationData?.attributes?.displayName ?: "")
    }

    suspend fun loadChat(chatId: Int, broadcastChat: Boolean): ChatInfo {
        val chatResponse: NChatResponse =
            if (!broadcastChat) remoteRepository.getChat(chatId)
            else remoteRepository.getBroadcastChat(chatId)

        return ChatInfoMapper().mapChatInfo(chatResponse.data)
    }

    suspend fun loadDepartments(): List<Department> {
        // Without an app id there is nothing to request, so an empty list is returned.
        val appId = secureRepository.initData?.appId ?: return emptyList()

        val content = remoteRepository.getDepartments(appId)
        val mapper = DepartmentItemsListMapper()

        // The department list shown depends on isOrganizationOnline as currently stored, so it
        // should be read after loadApplicationData has set it.
        return if (!isOrganizationOnline) mapper.mapDepartmentItems(content.offline)
        else mapper.mapDepartmentItems(content.online)
    }

    suspend fun loadDraftMessage(chatId: Int): String? {
        val draftMessage = storageRepository.getDraftMessage(chatId)
        return draftMessage?.text
    }

    suspend fun loadMessagesPage(
        chatId: Int,
        pageSize: Int = 100,
        page: Int,
        lastMessageId: Long?,
        isBroadcastChat: Boolean
    ): MessageItemsList {

        val params = HashMap<String, Any>()

        // With a lastMessageId, cursor paging via "before" replaces limit and offset entirely.
        if (lastMessageId == null) {
            params["limit"] = pageSize
            params["offset"] = page * pageSize
        } else {
            params["before"] = lastMessageId
        }

        val content = if (!isBroadcastChat) remoteRepository.getMessages(chatId, params)
        else remoteRepository.getBroadcastMessages(chatId, params)

        val mapper = MessageItemsListMapper()
        return mapper.mapMessageItems(content.data)
    }

    suspend fun logout() {
        // The socket is closed before the logout request so no events arrive while state is
        // cleared.
        disconnectFromSocket()

        try {
            if (!domainRepository.domain.isNullOrBlank()) {
                remoteRepository.logout()
            }
        } catch (e: Exception) {
            // a failed logout request still clears the local state below
        } finally {
            withContext(Dispatchers.Default) {
                // The current domain is copied into secure storage before the chat state is reset;
                // memory is cleared whether or not a domain exists.
                domainRepository.domain?.let { domain ->
                    secureRepository.setDomain(domain)
                    customerRepository.resetChatState()
                }
                memoryRepository.clear()
            }
        }
    }

    /**
     * Any failure, including from local storage, yields false rather than an exception. With no
     * saved rating, -1 is sent as the previous rating.
     */
    suspend fun rateArticle(articleId: Int, type: Int): Boolean {
        return try {
            // -1 stands for no earlier rating of this article.
            val savedRating = storageRepository.getSavedRating(articleId) ?: -1
            val response = remoteRepository.rateArticle(articleId, type, savedRating)
            val ratingHistory = DRatingHistoryMapper().mapRatingHistory(response.data)

            storageRepository.saveArticle(ratingHistory)

            true
        } catch (e: Exception) {
            false
        }
    }

    suspend fun rateChat(chatId: Int, rating: Int) {
        remoteRepository.rateChat(chatId, rating)
    }

    suspend fun removeDraftMessage(chatId: Int) {
        storageRepository.removeDraft(chatId)
    }

    suspend fun saveDraftMessage(chatId: Int, text: String) {
        storageRepository.saveDraft(chatId, text)
    }

    /**
     * Identical init data is a no-op. Changed data wipes settings and customer state before the
     * new model and its domain are stored.
     */
    suspend fun saveInitData(initModel: InitModel) {
        val oldInitModel = secureRepository.initData

        if (oldInitModel == initModel) return

        if (oldInitModel != initModel) {
            settingsRepository.clear()
            customerRepository.clear(true)
            // The previous model's domain, possibly null, is kept in secure storage before it is
            // replaced.
            secureRepository.setDomain(oldInitModel?.domain)
        }

        secureRepository.setInitData(initModel)
        domainRepository.setDomain(initModel.domain)
    }

    fun saveLastChatId(chatId: Int, isBroadcastChat: Boolean) {
        customerRepository.lastChatId = chatId
        customerRepository.lastChatBroadcast = isBroadcastChat
    }

    fun saveLastScreenTag(tag: String) {
        customerRepository.lastScreenTag = tag
    }

    suspend fun saveOptions(opts: HCOptions) {
        settingsRepository.options = opts
    }

    suspend fun searchKb(query: String): List<KbSearchResult> {
        val mapper = KbSearchMapper()
        val finder = remoteRepository.search(query)

        return mapper.mapSearch(finder)
    }

    suspend fun sendCustomerEvent(eventName: String, data: Map<String, Any>? = null): String {
        return remoteRepository.sendCustomerEvent(customerRepository.customerIdInt, eventName, data)
    }

    /**
     * Only the fields present in the socket update are applied. brandingHidden and endChatDisabled
     * are inverted into enabled flags.
     */
    fun setApplicationsSettings(settings: SApplicationSettings) {
        settings.teamName?.let { memoryRepository.setTeamName(it) }
        settings.attachmentsEnabled?.let { settingsRepository.setAttachmentsEnabled(it) }
        settings.waitingMessageEnabled?.let { memoryRepository.setWaitingMessageVisible(it) }
        settings.brandingHidden?.let { settingsRepository.setBranding(!it) }
        settings.endChatDisabled?.let { memoryRepository.setEndChatEnabled(!it) }
    }

    suspend fun setAutoMessageClicked(broadcastId: Int) {
        remoteRepository.setAutoMessageClicked(broadcastId)
    }

    suspend fun setAutoMessageOpened(broadcastId: Int) {
        remoteRepository.setAutoMessageOpened(broadcastId)
    }

    suspend fun setAutoMessageReplied(broadcastId: Int) {
        remoteRepository.setAutoMessageReplied(broadcastId)
    }

    suspend fun setChatReadState(chatId: Int, broadcastChat: Boolean) {
        remoteRepository.setChatReadState(chatId, broadcastChat)
    }

    fun setChatVisibility(isVisible: Boolean) {
        memoryRepository.isChatVisible = isVisible
    }

    fun setCustomerHaveChats(haveChats: Boolean) {
        memoryRepository.setCustomerHaveChats(haveChats)
    }

    suspend fun setManualMessageClicked(broadcastId: Int) {
        remoteRepository.setManualMessageClicked(broadcastId)
    }

    suspend fun setManualMessageOpened(broadcastId: Int) {
        remoteRepository.setManualMessageOpened(broadcastId)
    }

    suspend fun setManualMessageReplied(broadcastId: Int) {
        remoteRepository.setManualMessageReplied(broadcastId)
    }

    fun setOrganizationOnline(isOnline: Boolean) {
        memoryRepository.setOrganizationOnline(isOnline)
    }

    /**
     * Without a stored user nothing is changed, including the in-memory blocked flag.
     */
    fun setUserBlocked(isBlocked: Boolean) {
        val user = customerRepository.user
        if (user != null) {

            user.blocked = isBlocked
            customerRepository.user = user
            memoryRepository.setCustomerBlocked(isBlocked)

        }
    }

    /**
     * A negative customer int id means no customer exists yet, so there is nothing to ping for.
     */
    suspend fun startOnlinePing() {
        if (customerRepository.customerIdInt < 0) {
            return
        }

        remoteRepository.startOnlinePing()
    }

    @Throws(URISyntaxException::class)
    fun subscribeOrganizationSocket() {
        val domain = domainRepository.domain
        val appId = secureRepository.initData?.appId
        // A missing app id is passed as -1.
        socketRepository.subscribeOrganization(domain, appId ?: -1)
    }

    fun subscribeSocket() {
        val credentials = secureRepository.credentials
        val customerId = customerRepository.customerId

        socketRepository.token = credentials?.token
        // A missing customer id is passed to the socket as -1.
        socketRepository.customerId = customerId ?: -1

        socketRepository.subscribe()
    }

    /**
     * Local helper: the customer record comes from the "customers" entry in response.included, and
     * customerId falls back to that entry's id when response.data.id is null.
     */
    suspend fun updateUser(data: NDeviceOut, force: Boolean): HCUser? {
        fun onDeviceResponseSuccess(response: NDeviceResponse): HCUser? {
            val includedData = response.included.firstOrNull { it.type == "customers" }
            val user = includedData?.attributes?.apply { serverId = includedData.idInt }

            customerRepository.user = user
            customerRepository.userId = user?.userId
            customerRepository.customerId = response.data.id

            if (customerRepository.customerId == null) {
                customerRepository.customerId = includedData?.idInt
            }

            customerRepository.customerId?.let { storageRepository.setCustomerId(it) }

            memoryRepository.setCustomerBlocked(
                user?.blocked == true
            )

            return user
        }

        // A user id may be set once per stored customer. A blank stored id adopts the new one and
        // drops old credentials, a matching id passes, and any other id throws until logout clears
        // it.
        val newUserId = data.userId

        val oldUserId = customerRepository.userId
        if (oldUserId.isNullOrBlank()) {
            secureRepository.clearCredentials()
            customerRepository.userId = newUserId
        } else if (oldUserId != newUserId) {
            throw IllegalStateException("Forbidden to update the user_id field. Call logout first")
        }

        // Updates the existing customer only when one is initialized and force is false; otherwise
        // a new customer is created. Any failure resets the stored customer and surfaces as
        // IllegalStateException, so the original cause is not rethrown.
        val response = try {
            if (isCustomerInitialized && !force) {
                remoteRepository.updateUser(
                    customerRepository.customerIdInt,
                    data
                )
            } else {
                remoteRepository.createUser(data)
            }
        } catch (e: Exception) {
            customerRepository.resetCustomer()
            throw IllegalStateException("Something went wrong")
        }

        return onDeviceResponseSuccess(response)
    }

    companion object {
        const val TAG = "HCRepository"
    }
}
