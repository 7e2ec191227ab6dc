package com.zalrebex.zangi.core.utils

import java.util.Collections

/**
 * Keeps elements in ascending order when they are added through insertSorted; plain add does not
 * sort.
 */
class SortedArrayList<T> : ArrayList<T>() {

    /**
     * Returns super.size() -- no wrapper
     *
     * @return int number of elements in the list
     */
    fun rawSize(): Int {
        return super.size
    }

    /**
     * Calls super.remove
     *
     * @param index int index of element to remove
     * @return T element removed
     */
    override fun removeAt(index: Int): T {
        return removeRaw(index)
    }

    override val size: Int
        get() = rawSize()

    /**
     * Removes the element at the given index through super.removeAt
     *
     * @param index int index of element to remove
     * @return T element removed
     */
    fun removeRaw(index: Int): T {
        return super.removeAt(index)
    }

    /**
     * Appends the element and moves it towards the beginning of the list
     * until the element before it is not greater than it.
     * Elements must be Comparable, a null element fails after it was added.
     *
     * @param it T element to be inserted
     */
    fun insertSorted(it: T) {
        add(it)
        val comparable = it as Comparable<T>
        var i = size - 1
        while (i > 0) {
            // The check stops at an equal element, so equal items keep their insertion order.
            // Inserting 2 into [1, 3, 5] first gives [1, 3, 5, 2], and two swaps then give [1, 2,
            // 3, 5].
            if (comparable.compareTo(get(i - 1)) >= 0)
                break
            Collections.swap(this, i, i - 1)
            i--
        }
    }
}
