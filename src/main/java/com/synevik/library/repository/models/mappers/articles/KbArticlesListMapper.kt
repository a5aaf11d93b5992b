/*
 * Maps a list of network articles to UI articles in the same order, reusing one KbArticleMapper
 * for every item.
 */
package com.synevik.library.repository.models.mappers.articles

import com.synevik.library.ui.models.kb.KbArticle
import com.synevik.library.repository.models.remote.knowledge_base.article.NKbArticle

internal class KbArticlesListMapper {

    suspend fun mapArticles(
        articles: List<NKbArticle>
    ): List<KbArticle> {
        val mapper = KbArticleMapper()
        return articles.map {
            mapper.mapArticle(it)
        }
    }
}
