/*
 * Stand-in for the N5 library's file-system reader, which no registry here serves.
 * Layout: a dataset is a folder whose file "dataType" names its element type in one line
 * (int8, int16, int32, int64, float32 or float64); the block at grid position (g0, g1, ...)
 * is the file <dataset>/<g0>/<g1>/... holding its values, big-endian and uncompressed.
 */
package org.janelia.saalfeldlab.n5;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Reads N5 datasets from a folder. */
public class N5FSReader implements N5Reader {

	private final Path base;

	/**
	 * @param basePath the container's folder
	 */
	public N5FSReader(final String basePath) {
		base = Paths.get(basePath);
	}

	@Override
	public boolean exists(final String pathName) {
		return Files.exists(base.resolve(pathName));
	}

	@Override
	public DataBlock<?> readBlock(final String pathName, final long... gridPosition)
		throws IOException
	{
		final Path dataset = base.resolve(pathName);
		// A missing dataset or block throws NoSuchFileException, whose message is the path.
		final String type = new String(Files.readAllBytes(dataset.resolve("dataType")),
			StandardCharsets.UTF_8).trim();
		Path block = dataset;
		for (final long g : gridPosition)
			block = block.resolve(Long.toString(g));
		// ByteBuffer is big-endian by default.
		final ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(block));
		switch (type) {
			case "int8":
				return new DataBlock<>(bytes.array());
			case "int16": {
				final short[] a = new short[bytes.remaining() / 2];
				bytes.asShortBuffer().get(a);
				return new DataBlock<>(a);
			}
			case "int32": {
				final int[] a = new int[bytes.remaining() / 4];
				bytes.asIntBuffer().get(a);
				return new DataBlock<>(a);
			}
			case "int64": {
				final long[] a = new long[bytes.remaining() / 8];
				bytes.asLongBuffer().get(a);
				return new DataBlock<>(a);
			}
			case "float32": {
				final float[] a = new float[bytes.remaining() / 4];
				bytes.asFloatBuffer().get(a);
				return new DataBlock<>(a);
			}
			case "float64": {
				final double[] a = new double[bytes.remaining() / 8];
				bytes.asDoubleBuffer().get(a);
				return new DataBlock<>(a);
			}
			default:
				throw new IOException("unknown data type '" + type + "' in " + dataset);
		}
	}
}
