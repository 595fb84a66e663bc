/*
 * Stand-in for the N5 library's data block, which no registry here serves.
 * Only the members that the profiler, the example and the tests call.
 */
package org.janelia.saalfeldlab.n5;

import java.lang.reflect.Array;

/**
 * One decoded block: a primitive array of its values.
 *
 * @param <T> the array type, e.g. {@code short[]}
 */
public class DataBlock<T> {

	private final T data;

	/**
	 * @param data the block's values, a primitive array
	 */
	public DataBlock(final T data) {
		this.data = data;
	}

	/** @return the number of values in the block */
	public int getNumElements() {
		return Array.getLength(data);
	}

	/** @return the block's values */
	public T getData() {
		return data;
	}
}
