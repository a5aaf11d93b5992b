/*
 * Carries a category, with its articles and sections, across Android Parcel boundaries.
 * writeToParcel writes the fields in a fixed order and then each nested list as a count followed
 * by its items. CategoryCreator reads them back in exactly that order through the CREATOR field.
 * Adding or reordering a field means changing both sides together, or every later read shifts.
 */
package com.synevik.library

import android.os.Parcel
import android.os.Parcelable

class Category(
    val id: Int = 0,
    val title: String = "",
    private val slug: String = "",
    private val sortOrder: Long = 0,
    val intro: String? = null,
    private val subtitle: String? = "",
    private val imageUrl: String? = "",
    private val author: String? = "",
    private val color: String? = "",
    private val seoTitle: String? = "",
    private val seoDescription: String? = "",
    val description: String? = "",
    private val createdAt: String = "",
    val articles: List<Article> = listOf(),
    val sections: List<Section> = listOf()
) : Parcelable {

    /**
     * title, slug and createdAt are non-null here, which lets the creator read them back with !!.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(id)
            writeString(title)
            writeString(slug)
            writeLong(sortOrder)
            writeString(intro)
            writeString(subtitle)
            writeString(imageUrl)
            writeString(author)
            writeString(color)
            writeString(seoTitle)
            writeString(seoDescription)
            writeString(description)
            writeString(createdAt)
            // The size prefix tells the reader how many Article records follow, and an empty list
            // writes just 0.
            writeInt(articles.size)
            // Each Article writes itself inline into the same parcel, so its layout must match
            // what Article.CREATOR reads.
            for (article in articles) article.writeToParcel(this, flags)

            writeInt(sections.size)
            for (section in sections) section.writeToParcel(this, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Category> = CategoryCreator()
    }

    class CategoryCreator : Parcelable.Creator<Category> {
        override fun createFromParcel(parcel: Parcel) = parcel.run {
            // Arguments are positional and follow the write order. The three !! calls throw if the
            // parcel holds null where title, slug or createdAt belong.
            Category(
                readInt(),
                readString()!!,
                readString()!!,
                readLong(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString()!!,
                List(readInt()) { Article.CREATOR.createFromParcel(parcel) },
                List(readInt()) { Section.CREATOR.createFromParcel(parcel) }
            )
        }

        override fun newArray(size: Int): Array<Category?> {
            return arrayOfNulls(size)
        }
    }
}
