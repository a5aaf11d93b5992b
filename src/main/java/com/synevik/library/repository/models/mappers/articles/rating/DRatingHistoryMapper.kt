/*
 * Turns a network rating record into a database article entity, storing the record id as dbId, its
 * article as articleId, and its type.
 */
package com.synevik.library.repository.models.mappers.articles.rating

import com.synevik.library.repository.models.remote.knowledge_base.rating.NRatingData
import com.synevik.library.repository.storage.database.models.kb.rating.KbArticleEntity

internal class DRatingHistoryMapper {

    suspend fun mapRatingHistory(
        data: NRatingData
    ): KbArticleEntity = KbArticleEntity(
        dbId = data.id,
        articleId = data.article,
        type = data.type
    )
}
