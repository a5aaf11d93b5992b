/*
 * Converts a network knowledge-base article into the UI article model field by field, filling in
 * defaults for a few nullable fields.
 */
package com.synevik.library.repository.models.mappers.articles

import com.synevik.library.ui.models.kb.KbArticle
import com.synevik.library.ui.models.kb.KbRatingsCount
import com.synevik.library.repository.models.remote.knowledge_base.article.NKbArticle

internal class KbArticleMapper {

    /**
     * A null section becomes -1 and a null preview key becomes an empty string; metaKeywords and
     * ogImage go through toString, and the other fields are copied as they are.
     */
    suspend fun mapArticle(
        article: NKbArticle
    ): KbArticle = KbArticle(
        id = article.id,
        title = article.title,
        slug = article.slug,
        position = article.position,
        viewers = article.viewers,
        sectionId = article.section ?: -1,
        category = article.category,
        preview = article.preview,
        author = article.author,
        content = article.content,
        createdAt = article.createdAt,
        description = article.description,
        metaDescription = article.metaDescription,
        metaKeywords = article.metaKeywords.toString(),
        ogDescription = article.ogDescription,
        ogImage = article.ogImage.toString(),
        ogTitle = article.ogTitle,
        pageTitle = article.pageTitle,
        previewKey = article.previewKey ?: "",
        seoVisible = article.seoVisible,
        status = article.status,
        updatedAt = article.updatedAt,
        ratingsCount = article.ratingsCount?.let {
            // A null ratings count stays null; a present value is wrapped in KbRatingsCount.
            KbRatingsCount(it)
        }
    )
}
