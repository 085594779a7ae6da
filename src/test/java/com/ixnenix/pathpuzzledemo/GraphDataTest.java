/*
 * Reads the raw graphs resource by its byte layout and checks every graph: each has a cycle
 * through all its vertices, the 18 configurations of one size and type differ, and each type has
 * more edges than the type before at the same configuration. GraphBoardTest uses graph and cycle
 * to know the board's edges and a winning order, and the last test checks that
 * PuzzleRenderThread.loadGraph reads the same edges.
 */
package com.ixnenix.pathpuzzledemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GraphDataTest extends AppTestBase
{
	static byte[] graphs() throws IOException
	{
		try (InputStream input = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.graphs))
		{
			return input.readAllBytes();
		}
	}

	private static int bytesPerGraph(int size)
	{
		// Rounds the lower triangle's bit count up to whole bytes: size 5 has 10 bits and takes 2
		// bytes, size 15 has 105 bits and takes 14.
		return ((size - 1) * size / 2 + 7) / 8;
	}

	/** One graph as the file's layout gives it: a bit per pair of the lower triangle, most significant first. */
	static boolean[][] graph(byte[] graphs, int size, int type, int configuration)
	{
		// Each smaller size fills 54 graphs, 3 types of 18; for size 8, type 0, configuration 17
		// the offset is 17 * 4 plus (2 + 2 + 3) * 54, which is 446.
		int offset = (type * 18 + configuration) * bytesPerGraph(size);
		for (int smaller = 5; smaller < size; smaller++)
		{
			offset += bytesPerGraph(smaller) * 54;
		}
		final boolean[][] edges = new boolean[size][size];
		int bit = 0;
		for (int row = 0; row < size; row++)
		{
			for (int col = 0; col < row; col++, bit++)
			{
				// 0x80 >> bit % 8 picks the bit that lies bit % 8 places below the top of the
				// byte, and the matrix is filled on both sides of the diagonal.
				edges[row][col] = edges[col][row] = (graphs[offset + bit / 8] & 0x80 >> bit % 8) != 0;
			}
		}
		return edges;
	}

	/** A cycle through every vertex, its vertices in order from vertex 0, or null where there is none. */
	static int[] cycle(boolean[][] edges)
	{
		final int[] order = new int[edges.length];
		// Vertex 0 is fixed first, with bit 0 set in the used mask.
		return extend(edges, order, 1, 1) ? order : null;
	}

	private static boolean extend(boolean[][] edges, int[] order, int length, int used)
	{
		final int last = order[length - 1];
		if (length == edges.length)
		{
			// With every vertex placed, the cycle closes only if the last vertex joins vertex 0.
			return edges[last][0];
		}
		for (int next = 1; next < edges.length; next++)
		{
			// used is an int bit mask, enough for the 15 vertices of the largest size.
			if ((used & 1 << next) == 0 && edges[last][next])
			{
				order[length] = next;
				if (extend(edges, order, length + 1, used | 1 << next))
				{
					return true;
				}
			}
		}
		return false;
	}

	private static int edgeCount(boolean[][] edges)
	{
		int count = 0;
		for (boolean[] row : edges)
		{
			for (boolean edge : row)
			{
				count += edge ? 1 : 0;
			}
		}
		// Each edge is counted at both [row][col] and [col][row].
		return count / 2;
	}

	@Test
	public void everyGraphHoldsACycleThroughAllItsVertices() throws IOException
	{
		final byte[] graphs = graphs();
		// 3996 is 54 graphs per size times the byte counts 2, 2, 3, 4, 5, 6, 7, 9, 10, 12 and 14
		// of sizes 5 to 15, which sum to 74.
		assertEquals(3996, graphs.length);
		for (int size = 5; size <= 15; size++)
		{
			for (int type = 0; type < 3; type++)
			{
				final Set<String> seen = new HashSet<>();
				for (int configuration = 0; configuration < 18; configuration++)
				{
					final boolean[][] edges = graph(graphs, size, type, configuration);
					assertNotNull(size + "/" + type + "/" + configuration, cycle(edges));
					assertTrue(seen.add(Arrays.deepToString(edges)));
					if (type > 0)
					{
						assertTrue(edgeCount(edges) > edgeCount(graph(graphs, size, type - 1, configuration)));
					}
				}
			}
		}
	}

	@Test
	public void loadGraphReadsSizeEightAndStepsBetweenTheDemoLevels() throws Exception
	{
		final PuzzleRenderThread game = new PuzzleRenderThread(RuntimeEnvironment.getApplication(), null);
		assertTrue(game.loadGraph(false, 8, 0, 17));
		final boolean[][] expected = graph(graphs(), 8, 0, 17);
		final int[][] edges = (int[][]) field(game, "edges");
		for (int row = 0; row < 8; row++)
		{
			for (int col = 0; col < 8; col++)
			{
				// loadGraph stores 1 for an edge and 0 otherwise.
				assertEquals(expected[row][col] ? 1 : 0, edges[row][col]);
			}
		}
		// After size 8 the next level is size 5, type A, configuration 0, and after size 5 it is
		// size 8.
		assertEquals("5/0/0", field(game, "nextSize") + "/" + field(game, "nextDifficulty") + "/" + field(game, "nextConfiguration"));

		assertTrue(game.loadGraph(false, 5, 0, 17));
		assertEquals("8/0/0", field(game, "nextSize") + "/" + field(game, "nextDifficulty") + "/" + field(game, "nextConfiguration"));
	}
}
