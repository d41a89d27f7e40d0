/*
 * Holds one named section of a bible with its ordered list of books, and lets it travel between
 * Android components as a Parcelable. writeToParcel writes the fields in a fixed order, with the
 * book count before the books and the bible nested after the codename. CREATOR reads them back in
 * that same order, so the two must change together. equals and hashCode cover the six constructor
 * values but not expanded or hasAudio.
 */
package com.raltetra.bible

import android.os.Parcel
import android.os.Parcelable

class Part(val name: String,
           val path: String,
           var books: ArrayList<Book>,
           val codename: String,
           val bible: Bible,
           val position: Int) : Parcelable {

    /**
     * UI state that is left out of equals, hashCode and the parcel, so a copy rebuilt by CREATOR
     * starts with expanded false.
     */
    var expanded = false
    /** The bible has chapter audio for this part. */
    var hasAudio = false

    override fun toString(): String {
        return "Part(name=$name, path=$path, books=$books, codename=$codename, bible=$bible, pos=$position)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is Part) return false

        if (name != other.name) return false
        if (path != other.path) return false
        // ArrayList equality compares the books pairwise in order, so the same books in a
        // different order make the parts unequal.
        if (books != other.books) return false
        if (codename != other.codename) return false
        if (bible != other.bible) return false
        if (position != other.position) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + books.hashCode()
        result = 31 * result + codename.hashCode()
        result = 31 * result + bible.hashCode()
        result = 31 * result + position
        return result
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(path)
        // The count is written first so the reader knows how many book records follow before the
        // codename.
        books.size.let { parcel.writeInt(it) }
        books.forEach { it.writeToParcel(parcel, 0) }
        parcel.writeString(codename)
        bible.writeToParcel(parcel, 0)
        parcel.writeInt(position)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Part?> {
            override fun createFromParcel(parcel: Parcel): Part? {
                val name = parcel.readString()!!
                val path = parcel.readString()!!
                // Reads back the count written ahead of the books, and the loop reads exactly that
                // many Book records before moving on to the codename.
                var counter = parcel.readInt()
                val books = ArrayList<Book>(counter)
                while (counter != 0) {
                    val book = Book.CREATOR.createFromParcel(parcel) as Book
                    books.add(book)
                    counter--
                }
                val codename = parcel.readString()!!
                val bible = Bible.CREATOR.createFromParcel(parcel) as Bible
                // The position is read last, matching its place at the end of writeToParcel.
                return Part(name, path, books, codename, bible, parcel.readInt())
            }

            override fun newArray(size: Int): Array<Part?> {
                return arrayOfNulls(size)
            }
        }
    }
}
