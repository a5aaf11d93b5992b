/*
 * Turns a remote chat record into a Chat, paired with the draft message the repository loads for
 * that chat's id.
 */
package com.synevik.library.repository.models.mappers.chat

import com.synevik.library.core.models.chats.Chat
import com.synevik.library.repository.Repository
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData

internal class ChatItemMapper(
    private val repository: Repository
) {

    suspend fun mapChatItem(data: NChatData): Chat {
        return Chat(
            data,
            repository.loadDraftMessage(data.id)
        )
    }
}
