/*
 * Maps a list of remote sections to domain sections one by one with KbSectionMapper, keeping input
 * order and size.
 */
package com.synevik.library.repository.models.mappers.sections

import com.synevik.library.core.kb.models.KbSection
import com.synevik.library.repository.models.remote.knowledge_base.sections.NKbSection

class KbSectionsListMapper {
    suspend fun mapSections(data: List<NKbSection>): List<KbSection> {
        // Created once and reused for every section in the list.
        val sectionMapper = KbSectionMapper()
        return data.map { section ->
            sectionMapper.mapSection(section)
        }
    }
}
