/*
 * Maps remote chat records to Chat items in list order, each with its stored draft message.
 */
package com.synevik.library.repository.models.mappers.chat

import com.synevik.library.core.models.chats.Chat
import com.synevik.library.repository.Repository
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData

internal class ChatItemsListMapper(
    private val repository: Repository
) {

    suspend fun mapChatItems(list: List<NChatData>): List<Chat> {
        // A single ChatItemMapper serves the whole list.
        val mapper = ChatItemMapper(repository)
        return list.map {
            mapper.mapChatItem(it)
        }
    }
}
