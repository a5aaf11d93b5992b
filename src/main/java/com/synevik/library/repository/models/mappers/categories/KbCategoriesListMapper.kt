/*
 * Maps a list of network categories to UI categories in the same order, reusing one
 * KbCategoryMapper for every item.
 */
package com.synevik.library.repository.models.mappers.categories

import com.synevik.library.ui.models.kb.KbCategory
import com.synevik.library.repository.models.remote.knowledge_base.categories.NKbCategory

internal class KbCategoriesListMapper {

    suspend fun mapCategories(
        categories: List<NKbCategory>
    ): List<KbCategory> {
        val mapper = KbCategoryMapper()
        return categories.map {
            mapper.mapCategory(it)
        }
    }
}
