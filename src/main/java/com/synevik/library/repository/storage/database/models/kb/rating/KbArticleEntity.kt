package com.synevik.library.repository.storage.database.models.kb.rating

/** A stored article rating: the server's record id, the article and the rating type. */
data class KbArticleEntity(val dbId: Int, val articleId: Int, val type: Int)
