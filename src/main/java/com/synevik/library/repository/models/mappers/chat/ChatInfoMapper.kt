/*
 * Builds a core ChatInfo from a remote chat record, turning missing timestamps into 0 and adding
 * any communicated agents after construction.
 */
package com.synevik.library.repository.models.mappers.chat

import com.synevik.library.core.models.chats.Agent
import com.synevik.library.core.models.chats.ChatInfo
import com.synevik.library.core.models.messages.MessageItem
import com.synevik.library.repository.models.remote.chats.chat_list_item.NChatData

internal class ChatInfoMapper {

    suspend fun mapChatInfo(data: NChatData): ChatInfo {

        // lastSeen tries heardFrom, then lastMessageAt, then 0, so a chat with neither time gets
        // 0; agentOnline reads the customer's online flag and is false when that is null.
        val chat = ChatInfo(
            id = data.id,
            lastSeen = data.heardFrom?.time ?: data.lastMessageAt?.time ?: 0L,
            status = data.status,
            createdAt = data.createdAt.time,
            lastMessageAt = data.lastMessageAt?.time ?: 0L,
            lastMessage = data.lastMessage?.let {
                MessageItem(it)
            },
            customerInfo = Agent(data.customer),
            agentInfo = data.agent,
            closedBy = data.closedBy,
            lastCustomerSubject = data.lastCustomerSubject,
            notes = data.notes,
            dateClosed = data.closedAt?.time,
            rating = data.rating,
            agentOnline = data.customer.online ?: false
        )
        // The agents go into the list the new chat already holds; a null list leaves it as built.
        data.communicatedAgents?.let {
            chat.communicatedAgents.addAll(it)
        }
        return chat
    }
}
