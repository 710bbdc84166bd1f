/*
 * Copies a collection's elements into an array, letting the iteration rather than the reported
 * size decide how many elements end up in it. Both overloads size a first array from the
 * collection's size, then fill it from the iterator. If the iterator runs out early, they trim the
 * array. If it yields more, they grow it by the same rule. The second overload fills the caller's
 * array when it is large enough, or else makes a new array of the caller's component type.
 */
package app.util.collections

/**
 * One shared zero-length array is returned for every empty input, so empty calls allocate nothing.
 */
private val EMPTY: Array<Any?> = arrayOf()

public fun Collection<Any?>.toArray(): Array<Any?> {
	val size: Int = this.size
	if (size == 0)
		return EMPTY
	val iterator: Iterator<Any?> = iterator()
	if (!iterator.hasNext())
		return EMPTY
	var result: Array<Any?> = arrayOfNulls(size)
	var index = 0
	while (true) {
		val nextIndex: Int = index + 1
		result[index] = iterator.next()
		if (nextIndex >= result.size) {
			if (!iterator.hasNext())
				return result
			// the collection grew while iterating: enlarge by half, capped just below Int.MAX_VALUE
			var newSize: Int = (nextIndex * 3 + 1) ushr 1
			// With nextIndex 10 the new size is (31 ushr 1) = 15; a result not above nextIndex,
			// which can come from the multiplication overflowing, falls back to the cap or fails
			// when no room is left.
			if (newSize <= nextIndex) {
				if (nextIndex >= Int.MAX_VALUE - 2)
					throw OutOfMemoryError()
				newSize = Int.MAX_VALUE - 2
			}
			result = result.copyOf(newSize)
		} else if (!iterator.hasNext()) {
			// Fewer elements than size were read, so the array is cut to exactly the count read.
			return result.copyOf(nextIndex)
		}
		index = nextIndex
	}
}

public fun Collection<Any?>.toArray(result: Array<Any?>): Array<Any?> {
	val size: Int = this.size
	if (size == 0) {
		// A null right after the last element marks where the collection's contents end inside the
		// caller's array.
		if (result.size > 0) result[0] = null
		return result
	}
	val itemsIterator: Iterator<Any?> = iterator()
	if (!itemsIterator.hasNext()) {
		if (result.size > 0) result[0] = null
		return result
	}
	var resultArray: Array<Any?> = when {
		size <= result.size -> result
		else -> java.lang.reflect.Array.newInstance(result.javaClass.componentType, size) as Array<Any?>
	}
	var index = 0
	while (true) {
		val nextIndex: Int = index + 1
		resultArray[index] = itemsIterator.next()
		if (nextIndex >= resultArray.size) {
			if (!itemsIterator.hasNext())
				return resultArray
			// the collection grew while iterating: enlarge by half, capped just below Int.MAX_VALUE
			var newSize: Int = (nextIndex * 3 + 1) ushr 1
			if (newSize <= nextIndex) {
				if (nextIndex >= Int.MAX_VALUE - 2)
					throw OutOfMemoryError()
				newSize = Int.MAX_VALUE - 2
			}
			resultArray = java.util.Arrays.copyOf<Any?>(resultArray, newSize)
		} else if (!itemsIterator.hasNext()) {
			// This branch runs only when nextIndex is below the array's length, so the caller's
			// array keeps its length and gets a terminating null instead of being trimmed.
			return if (resultArray === result) {
				result[nextIndex] = null
				result
			} else {
				java.util.Arrays.copyOf<Any?>(resultArray, nextIndex)
			}
		}
		index = nextIndex
	}
}
