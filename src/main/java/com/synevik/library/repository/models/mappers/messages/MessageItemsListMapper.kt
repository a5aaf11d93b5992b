/*
 * Maps remote messages to MessageItems and bundles them in a MessageItemsList with a flag that
 * marks a pending rating.
 */
package com.synevik.library.repository.models.mappers.messages

import com.synevik.library.core.models.messages.MessageItemsList
import com.synevik.library.repository.models.remote.messages.NMessage

internal class MessageItemsListMapper {

    suspend fun mapMessageItems(list: List<NMessage>): MessageItemsList {
        val mapper = MessageItemMapper()
        val mappedList = list.map {
            mapper.mapMessageItem(it)
        }
        // Only whether each type is found matters, not where: a request_rating at index 3 with no
        // set_rating gives true, but a set_rating anywhere gives false.
        val requestRateIndex = mappedList.indexOfFirst {
            it.type == "request_rating"
        }
        val chatRated = mappedList.indexOfFirst {
            it.type == "set_rating"
        }
        // rating is still pending when it was requested but never set
        return MessageItemsList(
            mappedList,
            requestRateIndex >= 0 && chatRated < 0
        )
    }
}
