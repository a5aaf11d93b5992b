/*
 * Flattens a UI category into an ordered list of display blocks, told apart by viewType: one
 * category meta block, then for each section a header, up to three visible articles, the remaining
 * articles as hidden rows and a view-all row, and last the category's own articles.
 */
package com.synevik.library.repository.models.mappers.categories

import com.synevik.library.ui.models.kb.CategoryDetailBlock
import com.synevik.library.ui.models.kb.KbCategory

internal class CategoryDetailBlockMapper {

    // View types: 0 = category meta, 1 = section header, 2 = article, 3 = "view all" row
    suspend fun buildDetailBlocks(
        category: KbCategory
    ): List<CategoryDetailBlock> {
        val items = mutableListOf<CategoryDetailBlock>()

        items.add(
            CategoryDetailBlock(
                viewType = 0,
                title = category.title,
                description = category.description
            )
        )

        // Example: a section with five articles yields a header, three visible rows, two hidden
        // rows and a view-all row with count 2; a section with no articles yields only its header.
        category.sections.forEach { section ->
            val sectionPosition = section.position
            items.add(
                CategoryDetailBlock(
                    viewType = 1,
                    title = section.title,
                    description = section.description,
                    sectionHeaderPosition = sectionPosition,
                )
            )

            val sectionArticles = section.articles.take(3)
            // Holds the articles after the first three, or nothing when the section has three or
            // fewer.
            val hiddenArticles = if (section.articles.size - 3 > 0) {
                section.articles.subList(3, section.articles.size)
            } else {
                listOf()
            }

            // A visible row is marked last only if it ends the section and nothing is hidden, so
            // with two articles the second is last, but with five none is.
            sectionArticles.forEachIndexed { index, article ->
                items.add(
                    CategoryDetailBlock(
                        viewType = 2,
                        title = article.title,
                        description = article.description,
                        articleId = article.id,
                        isLastArticle = index == sectionArticles.lastIndex &&
                                hiddenArticles.isEmpty()
                    )
                )
            }

            // Hidden rows and the view-all row carry the section's position, the same value the
            // header holds as sectionHeaderPosition.
            hiddenArticles.forEach { article ->
                items.add(
                    CategoryDetailBlock(
                        viewType = 2,
                        title = article.title,
                        description = article.description,
                        articleId = article.id,
                        sectionPosition = sectionPosition,
                        isHiddenArticle = true,
                    )
                )
            }

            if (section.articles.size > 3) {
                val hiddenSize = section.articles.size - 3
                items.add(
                    CategoryDetailBlock(
                        viewType = 3,
                        hiddenArticlesCount = hiddenSize,
                        sectionPosition = sectionPosition,
                    )
                )
            }
        }
        // Articles attached directly to the category come after all sections; a lone article is
        // marked both first and last.
        category.articles.forEachIndexed { index, article ->
            items.add(
                CategoryDetailBlock(
                    viewType = 2,
                    title = article.title,
                    description = article.description,
                    articleId = article.id,
                    isFirstArticle = index == 0,
                    isLastArticle = index == category.articles.lastIndex
                )
            )
        }
        return items
    }

    companion object
}
