/*
 * Converts a network category into the UI category model, copying its scalar fields directly and
 * converting its nested articles and sections through the list mappers.
 */
package com.synevik.library.repository.models.mappers.categories

import com.synevik.library.ui.models.kb.KbCategory
import com.synevik.library.repository.models.mappers.articles.KbArticlesListMapper
import com.synevik.library.repository.models.mappers.sections.KbSectionsListMapper
import com.synevik.library.repository.models.remote.knowledge_base.categories.NKbCategory

internal class KbCategoryMapper {

    /**
     * Suspends while the nested article and section lists are mapped; new list mappers are created
     * for each category, and an empty article list maps to an empty list.
     */
    suspend fun mapCategory(
        category: NKbCategory
    ): KbCategory = KbCategory(
        id = category.id,
        title = category.title,
        slug = category.slug,
        position = category.position,
        description = category.description,
        logo = category.logo,
        metaDescription = category.metaDescription,
        metaKeywords = category.metaKeywords,
        ogDescription = category.ogDescription,
        ogImage = category.ogImage,
        ogTitle = category.ogTitle,
        pageTitle = category.pageTitle,
        createdAt = category.createdAt,
        articles = KbArticlesListMapper().mapArticles(category.articles),
        sections = KbSectionsListMapper().mapSections(category.sections)
    )
}
