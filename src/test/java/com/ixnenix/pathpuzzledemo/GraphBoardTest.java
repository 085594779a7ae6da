/*
 * Drives GraphBoard under Robolectric with native graphics and checks play, the selection rules,
 * the options dialog and saved state. start swaps the render thread's surfaceHolder, by
 * reflection, for a holder whose canvas draws over a 480 by 800 bitmap and records each drawText
 * string. unlockCanvasAndPost copies that frame's texts into shown, counts the frame and wakes
 * frames(), which is how each step waits for the render thread. Touches go to the SurfaceView, so
 * they pass through GraphBoard.onTouch into the game's command rows, and screen turns the game's
 * unit coordinates into the pixels a touch needs.
 */
package com.ixnenix.pathpuzzledemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphBoardTest extends AppTestBase
{
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The bitmap matches the 480 by 800 size that start passes to surfaceChanged.
	 */
	private final Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

	private final List<String> drawing = new ArrayList<>();

	/** The texts of the last frame posted. */
	private List<String> shown = new ArrayList<>();

	private int posted;

	private ActivityController<GraphBoard> controller;

	private GraphBoard board;

	private PuzzleRenderThread game;

	/** The device's surface, as the host hands it to the game: a canvas over a bitmap. */
	private final SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder()
	{
		@Override
		public Canvas lockCanvas()
		{
			// Clearing here makes drawing hold only the texts of the frame now being drawn.
			drawing.clear();
			return new Canvas(bitmap)
			{
				@Override
				public void drawText(String text, float x, float y, Paint paint)
				{
					drawing.add(text);
					super.drawText(text, x, y, paint);
				}
			};
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// Posting runs on the render thread and takes the monitor that frames waits on, so
			// notifyAll wakes it and shown and posted change only while frames is not reading
			// them.
			synchronized (GraphBoardTest.this)
			{
				shown = new ArrayList<>(drawing);
				posted++;
				GraphBoardTest.this.notifyAll();
			}
		}
	};

	@Before
	public void loadDataAndDefaults() throws Exception
	{
		// Loads the level data and then the preferences, so each game starts with LevelStore
		// loaded and the options at their stored or default values.
		runService(0);
		runService(2);
	}

	@After
	public void stopGame() throws Exception
	{
		controller.pause();
		// Pausing only asks the thread to stop; polling running for up to about five seconds keeps
		// one test's thread from drawing into the next test.
		for (int wait = 0; wait < 500 && (Boolean) field(game, "running"); wait++)
		{
			Thread.sleep(10);
		}
	}

	private void start(Bundle state) throws Exception
	{
		final Intent intent = new Intent(app, GraphBoard.class).putExtra(GraphBoard.SIZE, 5)
				.putExtra(GraphBoard.TYPE, 0).putExtra(GraphBoard.CONFIGURATION, 0);
		controller = Robolectric.buildActivity(GraphBoard.class, intent).create(state);
		board = controller.get();
		game = board.gameRunnable;
		// The holder is replaced before resume starts the thread, so every frame is drawn on the
		// recording surface.
		final Field holder = PuzzleRenderThread.class.getDeclaredField("surfaceHolder");
		holder.setAccessible(true);
		holder.set(game, surface);
		controller.start().resume();
		// The surface callbacks are called by hand with the bitmap's size; frames(2) then waits
		// for frames drawn at that size.
		board.surfaceCreated(surface);
		board.surfaceChanged(surface, 0, 480, 800);
		frames(2);
	}

	/** Waits until the game has posted this many more frames. */
	private synchronized void frames(int count) throws InterruptedException
	{
		// wait(10) gives up the monitor so unlockCanvasAndPost can count frames; after 1000 waits,
		// about ten seconds, the assertion fails instead of hanging.
		final int until = posted + count;
		for (int wait = 0; wait < 1000 && posted < until; wait++)
		{
			wait(10);
		}
		assertTrue(posted >= until);
	}

	private int[] screen(int unitX, int unitY) throws Exception
	{
		// Inverts the game's mapping: screen x is (unitX - offsetX) / scale, and screen y adds
		// headerHeight to (unitY - offsetY) / scale, with integer division rounding toward zero.
		final int scale = (Integer) field(game, "scale");
		return new int[] {(unitX - (Integer) field(game, "offsetX")) / scale,
				(unitY - (Integer) field(game, "offsetY")) / scale + (Integer) field(game, "headerHeight")};
	}

	private int[] screen(int vertex) throws Exception
	{
		final int[] position = ((int[][]) field(game, "vertexPositions"))[vertex];
		return screen(position[0], position[1]);
	}

	private void touch(int action, int[] at)
	{
		// The content view's child is the SurfaceView set in onCreate, so the event reaches
		// GraphBoard.onTouch.
		final View view = ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0], at[1], 0));
	}

	private void tap(int[] at) throws Exception
	{
		touch(MotionEvent.ACTION_DOWN, at);
		touch(MotionEvent.ACTION_UP, at);
		// Two frames give the render thread time to take the queued rows and draw the result.
		frames(2);
	}

	private void select(int from, int to) throws Exception
	{
		// Tapping two vertices in turn selects or frees the edge between them.
		tap(screen(from));
		tap(screen(to));
	}

	private int edge(int from, int to) throws Exception
	{
		return ((int[][]) field(game, "edges"))[from][to];
	}

	private int[] cycle() throws Exception
	{
		return GraphDataTest.cycle(GraphDataTest.graph(GraphDataTest.graphs(), 5, 0, 0));
	}

	@Test
	public void playsAPuzzleToTheEndAndOnToTheNext() throws Exception
	{
		start(null);
		final boolean[][] graph = GraphDataTest.graph(GraphDataTest.graphs(), 5, 0, 0);
		for (int row = 0; row < 5; row++)
		{
			for (int col = 0; col < 5; col++)
			{
				// An edge value above 0 means the file's graph has that edge.
				assertEquals(graph[row][col], edge(row, col) > 0);
			}
		}

		final int[] cycle = cycle();
		// The clock moves on 65 seconds before the cycle is selected, so the stored best time is
		// 65.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
		for (int vertex = 0; vertex < 5; vertex++)
		{
			select(cycle[vertex], cycle[(vertex + 1) % 5]);
		}
		assertEquals(65, LevelStore.getLevelValue(5, 0, 0));

		// The win animation, then the complete screen's fade-in.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		frames(2);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		frames(2);
		assertTrue(shown.contains("Level Complete!"));
		// The complete screen names the next configuration, #2 of the same size and type.
		assertTrue(shown.contains("size 5, type A, #2?"));

		final RectF ok = (RectF) field(game, "okRect");
		// Tapping the centre of the OK button moves on to that next puzzle, whose label reads 5a2.
		tap(new int[] {(int) ok.centerX(), (int) ok.centerY()});
		assertTrue(shown.contains("5a2"));
	}

	@Test
	public void aBoardShownAloneInANewProcessStillStoresItsTime() throws Exception
	{
		final Field loaded = LevelStore.class.getDeclaredField("dataLoaded");
		loaded.setAccessible(true);
		// Clearing dataLoaded makes the board start as in a fresh process, where onCreate's own
		// requestDataLoad queues the load that runStartedServices then runs.
		loaded.set(null, false);
		start(null);
		runStartedServices();
		final int[] cycle = cycle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(42));
		for (int vertex = 0; vertex < 5; vertex++)
		{
			select(cycle[vertex], cycle[(vertex + 1) % 5]);
		}
		assertEquals(42, LevelStore.getLevelValue(5, 0, 0));
	}

	@Test
	public void selectionFollowsThePathRules() throws Exception
	{
		start(null);
		final boolean[][] graph = GraphDataTest.graph(GraphDataTest.graphs(), 5, 0, 0);
		final int[] cycle = cycle();
		// The cycle's vertices from x: x, q, r, s, p; the graph's one other edge runs from x to y.
		int at = 0;
		int y = -1;
		// The loop adds 1 to at after the vertex with the extra edge is found, which --at below
		// undoes; y is the vertex two or three steps ahead of it.
		for (; y < 0; at++)
		{
			for (int step = 2; step <= 3; step++)
			{
				if (graph[cycle[at]][cycle[(at + step) % 5]])
				{
					y = cycle[(at + step) % 5];
				}
			}
		}
		final int x = cycle[--at];
		final int q = cycle[(at + 1) % 5];
		final int r = cycle[(at + 2) % 5];
		final int s = cycle[(at + 3) % 5];
		final int p = cycle[(at + 4) % 5];

		// Edge values in these checks: 1 is unselected, 2 is selected and joined to the path, 3 is
		// selected but detached from it.
		select(x, p);
		// q and r touch neither x nor p, so q-r is a second, separate piece.
		select(q, r);
		assertEquals("an edge away from the path stays detached", 3, edge(q, r));
		select(x, q);
		assertEquals("an edge that joins the path brings the detached one in", 2, edge(q, r));
		// x already has x-p and x-q selected, so x-y stays at 1.
		select(x, y);
		assertEquals("a vertex with two selected edges takes no third", 1, edge(x, y));
		select(x, p);
		assertEquals("tapping a selected edge frees it", 1, edge(x, p));
		assertEquals(2, edge(x, q));

		game.setChainMode(true);
		// p and s are neighbours on the cycle, so p-s is an edge of the graph.
		select(p, s);
		assertEquals("chain mode moves the mark to the tapped vertex", s, field(game, "markedVertex"));
		assertEquals(1, field(game, "markedState"));
	}

	@Test
	public void optionsDialogShowsTheSettingsAndChangesThem() throws Exception
	{
		start(null);
		final int[] cycle = cycle();
		select(cycle[0], cycle[1]);

		// A tap at the top centre of the screen, above the board, opens the options; idling the
		// main looper runs the message that shows the dialog.
		tap(new int[] {240, 1});
		ShadowLooper.idleMainLooper();
		final AlertDialog dialog = board.optionsDialog;
		assertTrue(dialog.isShowing());
		// Sound starts checked and chain mode unchecked, as loaded in loadDataAndDefaults.
		assertTrue(dialog.getListView().isItemChecked(0));
		assertFalse(dialog.getListView().isItemChecked(1));

		// Clicking item 0 turns sound off in LevelStore.
		Shadows.shadowOf(dialog).clickOnItem(0);
		frames(2);
		assertFalse(LevelStore.isSoundEnabled(app));

		// Reset dismisses the dialog, which clears optionsDialog, and frees the edge selected at
		// the start.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		frames(2);
		assertNull(board.optionsDialog);
		assertEquals(1, edge(cycle[0], cycle[1]));

		// Pausing requests the preferences save and runStartedServices runs it, so the stored
		// SoundMode is false.
		stopGame();
		runStartedServices();
		assertFalse(app.getSharedPreferences("settings", 0).getBoolean("SoundMode", true));
	}

	@Test
	public void savedStateMakesTheSameBoard() throws Exception
	{
		start(null);
		final int[] cycle = cycle();
		select(cycle[0], cycle[1]);
		// Dragging cycle[2] to unit point 500000, 500000 moves it; the tap on cycle[3] then marks
		// that vertex, which sets its neighbours' states.
		touch(MotionEvent.ACTION_DOWN, screen(cycle[2]));
		touch(MotionEvent.ACTION_MOVE, screen(500000, 500000));
		touch(MotionEvent.ACTION_UP, screen(500000, 500000));
		tap(screen(cycle[3]));
		// Thirty seconds on the clock should still show as 0:30 after the restore.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
		frames(2);
		final Bundle state = new Bundle();
		// The arrays are read before stopGame, and the restarted board must match them.
		controller.saveInstanceState(state);
		final int[][] edges = (int[][]) field(game, "edges");
		final int[][] positions = (int[][]) field(game, "vertexPositions");
		final int[] states = (int[]) field(game, "vertexStates");
		stopGame();

		start(state);
		for (int vertex = 0; vertex < 5; vertex++)
		{
			assertArrayEquals(edges[vertex], ((int[][]) field(game, "edges"))[vertex]);
			assertArrayEquals(positions[vertex], ((int[][]) field(game, "vertexPositions"))[vertex]);
		}
		// The drag goes through whole pixels, so the y only comes back near 500000; the check
		// allows 1000 either side.
		assertEquals("the dragged vertex", 500000, positions[cycle[2]][1], 1000);
		assertArrayEquals("the marked vertex's neighbours", states, (int[]) field(game, "vertexStates"));
		// shown holds the restored board's frame, so the timer kept its 30 seconds.
		assertTrue(shown.contains("0:30"));
	}
}
