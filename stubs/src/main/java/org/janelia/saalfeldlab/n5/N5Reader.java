/*
 * Stand-in for the N5 library's reader interface, which no registry here serves.
 * Only the members that the profiler, the example and the tests call.
 */
package org.janelia.saalfeldlab.n5;

import java.io.IOException;

/** Reads the blocks of datasets in an N5 container. */
public interface N5Reader {

	/**
	 * Tells whether a group or dataset exists.
	 *
	 * @param pathName path of the group or dataset in the container
	 * @return true if it is there
	 */
	boolean exists(String pathName);

	/**
	 * Reads and decodes one block of a dataset.
	 *
	 * @param pathName path of the dataset in the container
	 * @param gridPosition the block's position in the dataset's block grid
	 * @return the decoded block
	 * @throws IOException if the dataset or the block is missing or unreadable
	 */
	DataBlock<?> readBlock(String pathName, long... gridPosition) throws IOException;
}
