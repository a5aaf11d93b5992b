/*
 * Turns remote pre-chat setting items into UI pre-chat data items, keeping their original order
 * and converting each one through a single shared PreChatDataMapper.
 */
package com.synevik.library.repository.models.mappers.prechat

import com.synevik.library.core.ui.screens.prechat.models.data.PreChatDataItem
import com.synevik.library.repository.models.remote.application.prechat.NPreChatSettingItem

class PreChatDataListMapper {
    suspend fun mapList(data: List<NPreChatSettingItem>): List<PreChatDataItem> {
        // One mapper instance serves every item in this call; an empty input list gives an empty
        // result.
        val mapper = PreChatDataMapper()
        // Only visible pre-chat fields are mapped
        return data.filter { it.visible }
            .map { mapper.mapItem(it) }
    }
}
