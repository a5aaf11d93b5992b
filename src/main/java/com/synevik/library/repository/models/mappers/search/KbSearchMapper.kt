/*
 * Flattens a knowledge-base search response into one list of typed results. Categories, sections
 * and articles are each converted by their own list mapper, then wrapped in the matching
 * KbSearchResult case.
 */
package com.synevik.library.repository.models.mappers.search

import com.synevik.library.core.kb.models.KbSearchResult
import com.synevik.library.repository.models.mappers.articles.KbArticlesListMapper
import com.synevik.library.repository.models.mappers.categories.KbCategoriesListMapper
import com.synevik.library.repository.models.mappers.sections.KbSectionsListMapper
import com.synevik.library.repository.models.remote.knowledge_base.search.NKbSearchResponse

class KbSearchMapper {
    suspend fun mapSearchResponse(response: NKbSearchResponse): List<KbSearchResult> {
        // The three groups are mapped one after another in this order; each mapper is created
        // fresh for this call.
        val categories = KbCategoriesListMapper().mapCategories(response.data.entities.categories)
        val sections = KbSectionsListMapper().mapSections(response.data.entities.sections)
        val articles = KbArticlesListMapper().mapArticles(response.data.entities.articles)

        // Order is fixed by group rather than relevance: with 2 categories, 1 section and 3
        // articles, indices 0–1 are categories, 2 is the section and 3–5 are articles.
        return categories.map(KbSearchResult::Category) +
                sections.map(KbSearchResult::Section) +
                articles.map(KbSearchResult::Article)
    }
}
