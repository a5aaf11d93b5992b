/*
 * Wraps a remote message in a core MessageItem through its constructor, with nothing else changed.
 */
package com.synevik.library.repository.models.mappers.messages

import com.synevik.library.core.models.messages.MessageItem
import com.synevik.library.repository.models.remote.messages.NMessage

internal class MessageItemMapper {

    suspend fun mapMessageItem(message: NMessage): MessageItem {
        return MessageItem(message)
    }
}
