/*
 * Builds a domain KbSection from a remote section by copying its scalar fields directly. It
 * converts two fields along the way: the optional ratings count is wrapped in KbRatingsCount, and
 * the nested article list goes through KbArticlesListMapper.
 */
package com.synevik.library.repository.models.mappers.sections

import com.synevik.library.core.kb.models.KbRatingsCount
import com.synevik.library.core.kb.models.KbSection
import com.synevik.library.repository.models.mappers.articles.KbArticlesListMapper
import com.synevik.library.repository.models.remote.knowledge_base.sections.NKbSection

class KbSectionMapper {
    suspend fun mapSection(section: NKbSection): KbSection {
        return KbSection(
            id = section.id,
            title = section.title,
            slug = section.slug,
            position = section.position,
            articleCount = section.articlesCount,
            authors = section.authors,
            category = section.category,
            categorySlug = section.categorySlug,
            viewers = section.viewers,
            updatedAt = section.updatedAt,
            ratingsCount = section.ratingsCount?.let(::KbRatingsCount),
            createdAt = section.createdAt,
            articles = KbArticlesListMapper().mapArticles(section.articles)
        )
    }
}
