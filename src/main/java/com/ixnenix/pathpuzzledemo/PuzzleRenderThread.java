/*
 * Runs a graph path puzzle as a render loop on its own thread, drawing onto a SurfaceHolder
 * canvas. Each frame applies flags set through the public request and setter methods, replays
 * queued touch rows from the public commands array as touchDown, touchMove and touchUp calls,
 * draws the board and overlays, then copies the board into a snapshot that saveInstanceState
 * writes to a Bundle. The edge matrix, vertex positions and gameState are read and changed by
 * those loop steps. Hand-offs with other callers go through separate lock objects for start-up,
 * running, surface readiness, flags, sizes, touch commands and the snapshot. setup must run before
 * the loop does any work, because run waits on startLock until setup marks the thread initialized.
 */
package com.ixnenix.pathpuzzledemo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.InputStream;

/**
 * Implements Runnable, so startThread can wrap the same instance in a new Thread after each stop,
 * and all game fields survive a stop and restart.
 */
class PuzzleRenderThread implements Runnable {
    private Paint optionsPaint;
    private Paint bitmapPaint;
    private Bitmap backgroundBitmap;
    private Bitmap okBitmap;
    private Bitmap okPressedBitmap;
    private SoundPool soundPool;
    private int connectSoundId;
    private int removeSoundId;
    private int winSoundId;
    /**
     * Pixel height of the header bar. layoutText first uses it as a text size derived from
     * density, then replaces it with the measured header text height plus padding. Every board y
     * coordinate is shifted down by this amount.
     */
    private int headerHeight;
    private int headerBaseline;
    private int headerTop;
    /**
     * Vertex chosen by a tap; it only matters while markedState is 1.
     */
    private int markedVertex;
    /**
     * The current level. loadGraph clamps vertexCount to 5..15, graphDifficulty to 0..2 and
     * graphConfiguration to 0..17, falling back to 5, 0 and 0.
     */
    private int graphConfiguration;
    private int graphDifficulty;
    private int vertexCount;
    /**
     * Level offered on the complete screen. loadGraph computes it from the current level, and it
     * is loaded when OK is released or a next-level request arrives.
     */
    private int nextConfiguration;
    private int nextDifficulty;
    private int nextSize;
    /**
     * Best time in seconds, read from LevelStore for the current level and read again in
     * checkSolved.
     */
    private int bestTime;
    private int touch2Y;
    /**
     * Gesture tracker in processTouchCommands. State 0 ignores events until the next down. State 1
     * follows a single pointer that touchDown did not take. State 2 follows two pointers. State 3
     * follows a single pointer that touchDown took, and passes its moves and release on to
     * touchMove and touchUp.
     */
    private int touchState;
    /**
     * Becomes true at the first saveState; before that, saveInstanceState writes nothing.
     */
    private boolean hasSavedState;
    /**
     * The saved fields form a snapshot copied under saveLock each frame, so saveInstanceState
     * reads a consistent board rather than the live arrays.
     */
    private int savedGameMode;
    private int savedGraphSize;
    private int savedDifficulty;
    private int savedConfiguration;
    private long savedTimeUsed;
    private int savedMarkedStatus;
    private int savedMarkedVertex;
    private boolean savedNewBestTime;
    /**
     * Both are guarded by runLock. running tells whether a loop thread exists, and stopRequested
     * makes that thread return at the top of its next iteration.
     */
    private boolean running;
    private boolean stopRequested;
    /**
     * Guarded by readyLock; the loop locks the canvas only while this is true.
     */
    private boolean surfaceReady;
    /**
     * Set by setup when the board came from a Bundle, so run calls loadGraph without rereading
     * graph data or laying out vertices again.
     */
    private boolean restoredFromBundle;
    private boolean newBestTime;
    private GraphBoardHandler handler;
    /**
     * Complete-screen fade: the overlay stays hidden for 1000 ms after fadeStartTime, then fades
     * in over 600 ms, after which fadeInDone skips the timing.
     */
    private boolean fadeInDone;
    private long fadeStartTime;
    private long winAnimStartTime;
    /**
     * Realtime at which the current timing span began; while playing, getElapsedSeconds adds the
     * time since then to elapsedMillis.
     */
    private long startTime;
    /**
     * Display density taken from the OK bitmap. It clamps vertexRadius and sizes the header text.
     */
    private int density;
    /**
     * Drawing size in pixels after any override from setSizeOverride.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Id and last position of the first tracked pointer; pointerId2, touch2X and touch2Y hold the
     * second pointer in touchState 2.
     */
    private int pointerId;
    private int touchX;
    private int touchY;
    private int pointerId2;
    private int touch2X;
    /**
     * Requests set under flagLock and consumed by processPendingFlags at the start of the next
     * frame.
     */
    private boolean nextLevelRequested;
    private boolean resetRequested;
    /**
     * Each pending value is applied only when its matching flag is set, so setSound and
     * setChainMode can be called between frames.
     */
    private boolean soundChangePending;
    private boolean pendingSound;
    private boolean chainChangePending;
    private boolean pendingChain;
    /**
     * When true, a tap on a second vertex moves the mark to that vertex instead of clearing it, so
     * edges can be chained.
     */
    private boolean chainMode;
    private boolean soundEnabled;
    /**
     * 1 while a touch that began in the header is in progress.
     */
    private int headerPressed;
    /**
     * dragState is 1 while the vertex grabbed by touchDown is held. dragging turns true only once
     * the pointer moves more than half the vertex radius from grabX, grabY; from then on the
     * vertex follows the pointer.
     */
    private int dragState;
    private int grabbedVertex;
    private int grabX;
    private int grabY;
    private boolean dragging;
    /**
     * Visible board extent in virtual units (canvas pixels times scale), used to fit and clamp
     * vertices.
     */
    private int viewWidthUnits;
    private int viewHeightUnits;
    private Paint titlePaint;
    private Paint subtitlePaint;
    private Paint headerPaint;
    private Paint infoPaint;
    /**
     * Background tiles indexed by vertex count minus 5, so entry 3 serves size 8; sizes 5 to 15
     * use the first 11 entries.
     */
    private int[] textureIds = {
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_wood3_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj,
            R.drawable.texture_metal_adj
    };
    // board size in virtual units; vertex positions use this coordinate space
    private int boardWidth = 1000000;
    private int boardHeight = 1000000;
    /**
     * Virtual coordinate at the left and top edges of the board area. Pixel x maps to offsetX + x
     * * scale, and back by (unit - offsetX) / scale.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    // virtual units per screen pixel
    private int scale = 1000;
    private int pendingIndex = -1;
    /**
     * Index 0 is the green fill for the marked vertex and for the solved board; index 1 is the
     * blue fill for other vertices. ringPaints pairs with it as outlines.
     */
    private Paint[] fillPaints = new Paint[2];
    private Paint[] ringPaints = new Paint[2];
    /**
     * Index 0 is the white ring around a held vertex, and index 2 is the green ring for neighbours
     * in vertexStates 1 or 3.
     */
    private Paint[] highlightPaints = new Paint[5];
    /**
     * The first index is the edge state minus one (free, path, detached). In the second index, 0
     * is a 7 px dark stroke and 1 is a 5 px light stroke drawn over it, giving outlined lines.
     */
    private Paint[][] edgePaints;
    /**
     * 0 when no vertex is marked, 1 when markedVertex is marked.
     */
    private int markedState;
    /**
     * Vertex radius in virtual units, recomputed every frame in drawFrame and used for hit tests,
     * drag thresholds and clamping margins.
     */
    private int vertexRadius;
    private int[][] vertexPositions;
    /**
     * Set by updateVertexStates for each vertex relative to the marked one. 0 means no edge to it.
     * 1 means a free edge that may be selected. 2 means a free edge blocked because one end
     * already counts two selected edges. 3 means an edge already selected.
     */
    private int[] vertexStates;
    // edge states: 0 = no edge, 1 = free edge, 2 = on the path, 3 = selected but detached from the path
    private int[][] edges;
    /**
     * Names shown for nextDifficulty on the complete screen.
     */
    private String[] typeNames;
    // 0 = playing, 1 = level complete screen, 2 = completion animation
    private int gameState;
    private boolean okPressed;
    /**
     * Pixel bounds of the OK button, placed by layoutText and used for drawing and hit tests.
     */
    private RectF okRect;
    /**
     * Baselines of the title and the two subtitle lines on the complete screen.
     */
    private int[] labelYs;
    /**
     * Starts at -1 so the first frame always runs layoutText.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * While playing, the play time from earlier spans; once solved, the frozen total time.
     */
    private long elapsedMillis;
    private Object sizeLock;
    /**
     * Optional caps on the drawn size. Values of 0 or below mean no cap, and values not smaller
     * than the canvas have no effect.
     */
    private int overrideHeight;
    private int overrideWidth;
    private long lastStamp;
    /**
     * Number of filled rows in commands. Producers append under commandLock, and
     * processTouchCommands drains all rows and resets the count to 0.
     */
    public int commandCount;
    /**
     * Up to 10 queued touch events of 9 ints each.
     */
    public int[][] commands;
    public Object commandLock;
    private Object drawLock;
    private Object saveLock;
    /**
     * Sized for 15 vertices, the largest count loadGraph allows.
     */
    private int[] savedVerticesX;
    private int[] savedVerticesY;
    private int[][] savedEdges;
    /**
     * run waits on startLock until setup sets initialized; started limits resource and level
     * loading to the first run.
     */
    private Object startLock;
    private boolean initialized;
    private boolean started;
    private Object runLock;
    private Object readyLock;
    private Object flagLock;
    private long[] recentTimes;
    private Context context;
    private SurfaceHolder surfaceHolder;

    /**
     * Only allocates storage and locks. Resources and the level load in run, after setup has
     * supplied the level and any Bundle.
     */
    public PuzzleRenderThread(Context context, SurfaceHolder surfaceHolder) {
        edgePaints = new Paint[3][2];
        markedState = 0;
        // Starting value until the first frame computes the radius from the canvas.
        vertexRadius = 6000;
        vertexPositions = new int[100][2];
        vertexStates = new int[100];
        // Edges are written in pairs, [a][b] and [b][a], so the lower triangle scanned by
        // drawEdges and checkSolved sees each edge once.
        edges = new int[100][100];
        typeNames = new String[]{"type A", "type B", "type C"};
        gameState = 0;
        okPressed = false;
        okRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
        labelYs = new int[3];
        lastWidth = -1;
        lastHeight = -1;
        elapsedMillis = 0L;
        sizeLock = new Object();
        overrideHeight = -1;
        overrideWidth = -1;
        lastStamp = 0L;
        commandCount = 0;
        commands = new int[10][9];
        commandLock = new Object();
        drawLock = new Object();
        saveLock = new Object();
        savedVerticesX = new int[15];
        savedVerticesY = new int[15];
        savedEdges = new int[15][15];
        startLock = new Object();
        initialized = false;
        started = false;
        runLock = new Object();
        readyLock = new Object();
        flagLock = new Object();
        recentTimes = new long[10];
        this.context = context;
        this.surfaceHolder = surfaceHolder;
    }

    // turns detached selected edges reachable from the vertex into path edges
    private void promotePendingEdges(int vertex) {
        // Depth-first walk over detached edges: each one becomes a path edge in both directions,
        // and the walk continues from its far end. Promoted edges are no longer 3, so the
        // recursion stops; its depth grows with the length of the detached chain. Example: with
        // detached edges 0-1 and 1-2, a call with 0 promotes 0-1, then recurses from 1 and
        // promotes 1-2.
        for (int other = 0; other < vertexCount; other++) {
            if (edges[vertex][other] == 3) {
                edges[vertex][other] = 2;
                edges[other][vertex] = 2;
                promotePendingEdges(other);
            }
        }
    }

    private void updateCanvasSize(Canvas canvas) {
        // The override applies only when it is positive and smaller than the canvas, so it can
        // shrink the drawn area but never enlarge it. sizeLock pairs with setSizeOverride.
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        synchronized (sizeLock) {
            if (overrideWidth > 0 && overrideWidth < canvasWidth) {
                canvasWidth = overrideWidth;
            }
            if (overrideHeight > 0 && overrideHeight < canvasHeight) {
                canvasHeight = overrideHeight;
            }
        }
    }

    private int[] copyToSavedSize(int[] values) {
        // Trims a 15-slot snapshot array to the saved vertex count so the Bundle holds only used
        // entries; callers hold saveLock.
        int[] copy = new int[savedGraphSize];
        for (int index = 0; index < savedGraphSize; index++) {
            copy[index] = values[index];
        }
        return copy;
    }

    private void promoteIfNoPath(int vertex) {
        // Checks only the lower triangle, since each edge appears there once. When no path edge
        // exists anywhere, the detached edges reachable from the vertex become the path; when a
        // path already exists, nothing changes.
        boolean hasPath = false;
        outer:
        for (int row = 0; row < vertexCount; row++) {
            for (int col = 0; col < row; col++) {
                if (edges[row][col] == 2) {
                    hasPath = true;
                    break outer;
                }
            }
        }
        if (!hasPath) {
            promotePendingEdges(vertex);
        }
    }

    private void drawFrame(Canvas canvas) {
        // Order matters. Sizes and text layout come first because scale, offsets and headerHeight
        // depend on them, and vertices are fitted before any drawing. checkSolved runs after
        // drawing, so the frame that completes the path is still drawn as play and the win
        // animation starts on the next frame.
        updateCanvasSize(canvas);
        if (canvasWidth != lastWidth || canvasHeight != lastHeight) {
            lastWidth = canvasWidth;
            lastHeight = canvasHeight;
            // Text layout measures many sizes, so it reruns only when the drawing size changes.
            layoutText(canvasWidth, canvasHeight);
        }
        int boardPixelHeight = canvasHeight - headerHeight;
        // Picks the larger of two scales, so about 100000 virtual units span the narrower pixel
        // side. Example: 1080 by 1800 board pixels give 100000 / 1080 = 92 and 100000 / 1800 = 55,
        // so scale stays 92 and the view spans 99360 by 165600 units.
        scale = 100000 / canvasWidth;
        if (scale < 100000 / boardPixelHeight) {
            scale = 100000 / boardPixelHeight;
        }
        // Centers the visible window in the board; in the example above, offsetX is (1000000 -
        // 99360) / 2 = 450320.
        offsetX = (boardWidth - canvasWidth * scale) / 2;
        offsetY = (boardHeight - scale * boardPixelHeight) / 2;
        viewWidthUnits = canvasWidth * scale;
        viewHeightUnits = boardPixelHeight * scale;
        // The radius is the smaller view extent divided by 14, then clamped to between density/6
        // and density/3 pixels. Example: 99360 / 14 = 7097; with density 240 and scale 92 the
        // range is 3680 to 7360, so 7097 stays.
        if (viewHeightUnits < viewWidthUnits) {
            vertexRadius = viewHeightUnits;
        } else {
            vertexRadius = viewWidthUnits;
        }
        vertexRadius /= 14;
        if (vertexRadius < scale * density / 6) {
            vertexRadius = scale * density / 6;
        }
        if (vertexRadius > scale * density / 3) {
            vertexRadius = scale * density / 3;
        }
        int width = backgroundBitmap.getWidth();
        int height = backgroundBitmap.getHeight();
        // Tiles the background using ceiling division: a 1080 px wide canvas and a 256 px tile
        // give (1080 + 255) / 256 = 5 columns.
        for (int column = 0; column < (canvasWidth + width - 1) / width; column++) {
            for (int row = 0; row < (canvasHeight + height - 1) / height; row++) {
                canvas.drawBitmap(backgroundBitmap, column * width, row * height, null);
            }
        }
        drawHeader(canvas);
        // Fitting comes before drawing, so vertices pulled in after the view shrinks are drawn at
        // their new places.
        fitVerticesOnScreen();
        updateWinAnimation();
        drawEdges(canvas);
        drawVertices(canvas);
        checkSolved();
        drawCompleteOverlay(canvas);
    }

    private void drawCompleteOverlay(Canvas canvas) {
        // Draws only on the complete screen. Until fadeInDone, nothing appears for the first 1000
        // ms after fadeStartTime; then alpha rises linearly over 600 ms, so at 1300 ms it is 300 *
        // 255 / 600 = 127.
        int alpha = 255;
        if (gameState == 1) {
            if (!fadeInDone) {
                long sinceStart = SystemClock.elapsedRealtime() - fadeStartTime;
                if (sinceStart < 1000L) {
                    return;
                }
                if (sinceStart < 1600L) {
                    alpha = (int) ((sinceStart - 1000L) * 255L / 600L);
                } else {
                    fadeInDone = true;
                }
            }
            titlePaint.setAlpha(alpha);
            subtitlePaint.setAlpha(alpha);
            bitmapPaint.setAlpha(alpha);
            // Washes the board with white at half the text alpha, so the wash never exceeds about
            // half opacity.
            canvas.drawColor(alpha / 2 << 24 | 0xffffff);
            // newBestTime is chosen in checkSolved and restored from the Bundle, so a restored
            // screen keeps the same title.
            if (newBestTime) {
                canvas.drawText("New Best Time!", canvasWidth / 2, labelYs[0], titlePaint);
            } else {
                canvas.drawText("Level Complete!", canvasWidth / 2, labelYs[0], titlePaint);
            }
            canvas.drawText("Ready for", canvasWidth / 2, labelYs[1], subtitlePaint);
            // Shows the next level, counting configurations from 1: nextSize 8, nextDifficulty 0
            // and nextConfiguration 0 read "size 8, type A, #1?".
            canvas.drawText("size " + nextSize + ", " + typeNames[nextDifficulty] + ", #" + (nextConfiguration + 1) + "?", canvasWidth / 2, labelYs[2], subtitlePaint);
            // The pressed bitmap follows okPressed, which touchDown and touchMove keep true only
            // while the touch stays inside okRect.
            if (okPressed) {
                canvas.drawBitmap(okPressedBitmap, okRect.left, okRect.top, bitmapPaint);
            } else {
                canvas.drawBitmap(okBitmap, okRect.left, okRect.top, bitmapPaint);
            }
        }
    }

    private void drawHeader(Canvas canvas) {
        // The header bar holds the timer aligned to the right edge, the level code at the left and
        // Options in the center.
        canvas.drawRect(0.0F, headerTop, canvasWidth, headerTop + headerHeight, headerPaint);
        infoPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(formatTime(getElapsedSeconds()), canvasWidth, headerBaseline, infoPaint);
        StringBuilder builder = new StringBuilder();
        builder.append(vertexCount);
        // The level code is the vertex count, a difficulty letter and the 1-based configuration: 8
        // vertices, difficulty 1 and configuration 2 give "8b3".
        switch (graphDifficulty) {
            case 0:
                builder.append("a");
                break;
            case 1:
                builder.append("b");
                break;
            case 2:
                builder.append("c");
                break;
            default:
                break;
        }
        builder.append(graphConfiguration + 1);
        infoPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(builder.toString(), 0.0F, headerBaseline, infoPaint);
        canvas.drawText("Options", canvasWidth / 2, headerBaseline, optionsPaint);
    }

    static String formatTime(int seconds) {
        // Shows hours only when nonzero, and pads minutes and seconds to two digits where needed:
        // 65 gives "1:05", 3725 gives "1:02:05" and 0 gives "0:00".
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secondsPart = seconds % 60;
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours);
            if (minutes < 10) {
                builder.append(":0");
            } else {
                builder.append(":");
            }
        }
        builder.append(minutes);
        if (secondsPart < 10) {
            builder.append(":0");
        } else {
            builder.append(":");
        }
        builder.append(secondsPart);
        return builder.toString();
    }

    private void loadResources() {
        // Paints must exist before layoutText and the first frame; run calls this once, before
        // loadGraph.
        createPaints();
        // One stream at most, on the music stream.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        if (soundPool != null) {
            // The play calls in touchUp and checkSolved pass these returned ids back to the pool.
            connectSoundId = soundPool.load(context, R.raw.d2, 1);
            removeSoundId = soundPool.load(context, R.raw.b1, 1);
            winSoundId = soundPool.load(context, R.raw.s1, 1);
        }
        Resources resources = context.getResources();
        okBitmap = BitmapFactory.decodeResource(resources, R.drawable.ok);
        okPressedBitmap = BitmapFactory.decodeResource(resources, R.drawable.okpressed);
        // Density comes from the OK bitmap. A value of 0 means the bitmap has no density, so 240
        // is used instead.
        density = okBitmap.getDensity();
        if (density == 0) {
            density = 240;
        }
    }

    private void layoutText(int width, int height) {
        // Sizes the complete-screen text and OK button and measures the header. It depends on
        // okBitmap and density from loadResources.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        // Text may span at most 640 density-independent pixels or 80 percent of the width,
        // whichever is less; width 1080 at density 3 gives 1920 versus 864, so 864.
        int maxTextWidth = (int) (640.0F * metrics.density);
        if (width * 0.8 < maxTextWidth) {
            maxTextWidth = (int) (width * 0.8);
        }
        int textSize;
        // Grows the title in steps of 4 until "Level Complete!" is too wide, then steps back one.
        // If no size below 200 is too wide, the loop ends at 200.
        for (textSize = 12; textSize < 200; textSize += 4) {
            titlePaint.setTextSize(textSize);
            if (titlePaint.measureText("Level Complete!") > maxTextWidth) {
                textSize -= 4;
                break;
            }
        }
        int titleAscent;
        int titleDescent;
        int subtitleAscent;
        int subtitleDescent;
        int textBlockHeight;
        // shrink the text until the whole block fits the height
        while (true) {
            titlePaint.setTextSize(textSize);
            subtitlePaint.setTextSize((int) (textSize * 0.8));
            titleAscent = Math.abs(titlePaint.getFontMetricsInt().ascent);
            titleDescent = Math.abs(titlePaint.getFontMetricsInt().descent);
            subtitleAscent = Math.abs(subtitlePaint.getFontMetricsInt().ascent);
            subtitleDescent = Math.abs(subtitlePaint.getFontMetricsInt().descent);
            // The block height adds two title ascents and descents, two subtitle ascents and three
            // subtitle descents, all measured at the current size.
            textBlockHeight = titleAscent * 2 + titleDescent * 2 + subtitleAscent * 2 + subtitleDescent * 3;
            // Stops at 12, so very short canvases get size 12 even when the block is taller than
            // the height.
            if (textBlockHeight <= height || textSize <= 12) {
                break;
            }
            textSize -= 4;
        }
        int freeSpace = height - textBlockHeight;
        // When the block fits, the free space is split evenly: height 1000 and block 400 give free
        // space 600 and top 300. Otherwise top is the negative free space.
        int top = height - textBlockHeight > 0 ? freeSpace - (height - textBlockHeight) / 2 : freeSpace;
        labelYs[0] = top + titleAscent;
        labelYs[1] = labelYs[0] + titleDescent + subtitleAscent;
        labelYs[2] = labelYs[1] + subtitleDescent + subtitleAscent;
        // The OK button sits two subtitle descents below the last line and is centered
        // horizontally.
        okRect.top = labelYs[2] + subtitleDescent * 2;
        okRect.bottom = okRect.top + okBitmap.getHeight();
        int okWidth = okBitmap.getWidth();
        okRect.left = (width - okWidth) / 2;
        okRect.right = okWidth + okRect.left;
        // density / 6 serves only as a starting text size for measuring; headerHeight is then
        // replaced by the measured text height plus padding.
        headerHeight = density / 6;
        infoPaint.setTextSize(headerHeight);
        optionsPaint.setTextSize(headerHeight);
        Rect rect = new Rect();
        infoPaint.getTextBounds("0123456789Options", 0, 17, rect);
        // Padding is two thirds of the text's descent below the baseline. It goes above the text,
        // so the baseline sits that far below the top of the header plus the text ascent.
        int padding = rect.bottom * 2 / 3;
        headerHeight = rect.height() + padding;
        headerTop = 0;
        headerBaseline = -rect.top + padding;
    }

    private void drawEdges(Canvas canvas) {
        // Walks the lower triangle so each symmetric edge is drawn once.
        for (int row = 0; row < vertexCount; row++) {
            for (int col = 0; col < row; col++) {
                if (edges[row][col] > 0) {
                    // Virtual coordinates map to pixels with integer division before the float
                    // conversion, then shift down by the header height.
                    float startX = (vertexPositions[row][0] - offsetX) / scale;
                    float startY = (vertexPositions[row][1] - offsetY) / scale + headerHeight;
                    float endX = (vertexPositions[col][0] - offsetX) / scale;
                    float endY = (vertexPositions[col][1] - offsetY) / scale + headerHeight;
                    // Each edge gets two strokes, a wide dark line under a narrower light one,
                    // coloured by state: 1 free, 2 path, 3 detached.
                    if (edges[row][col] == 1) {
                        canvas.drawLine(startX, startY, endX, endY, edgePaints[0][0]);
                        canvas.drawLine(startX, startY, endX, endY, edgePaints[0][1]);
                    } else if (edges[row][col] == 2) {
                        canvas.drawLine(startX, startY, endX, endY, edgePaints[1][0]);
                        canvas.drawLine(startX, startY, endX, endY, edgePaints[1][1]);
                    } else {
                        canvas.drawLine(startX, startY, endX, endY, edgePaints[2][0]);
                        canvas.drawLine(startX, startY, endX, endY, edgePaints[2][1]);
                    }
                }
            }
        }
    }

    private void saveState() {
        // Runs after every drawn frame, so the snapshot holds the board as of the last frame.
        synchronized (saveLock) {
            hasSavedState = true;
            savedGameMode = gameState;
            // A board caught in the middle of the win animation is saved as the complete screen,
            // so a restore shows the overlay instead of replaying the animation.
            if (savedGameMode == 2) {
                savedGameMode = 1;
            }
            savedGraphSize = vertexCount;
            savedDifficulty = graphDifficulty;
            savedConfiguration = graphConfiguration;
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                savedVerticesX[vertex] = vertexPositions[vertex][0];
                savedVerticesY[vertex] = vertexPositions[vertex][1];
            }
            for (int row = 0; row < vertexCount; row++) {
                for (int col = 0; col < vertexCount; col++) {
                    savedEdges[row][col] = edges[row][col];
                }
            }
            // Stored as whole seconds times 1000, so fractions of a second are lost across a
            // restore.
            savedTimeUsed = getElapsedSeconds() * 1000;
            savedMarkedStatus = markedState;
            savedMarkedVertex = markedVertex;
            savedNewBestTime = newBestTime;
        }
    }

    private void drawVertices(Canvas canvas) {
        // While playing with a mark, the marked vertex is green and the others blue; with no mark,
        // all are blue. On the complete screen and during the win animation, every vertex is
        // green.
        if (gameState != 1 && gameState != 2) {
            // Drawn from the highest index down, so vertex 0 ends on top. touchDown tests from
            // index 0 up, so a tap on overlapping vertices picks the one drawn on top.
            for (int vertex = vertexCount - 1; vertex >= 0; vertex--) {
                float x = (vertexPositions[vertex][0] - offsetX) / scale;
                float y = (vertexPositions[vertex][1] - offsetY) / scale + headerHeight;
                float radius = vertexRadius / scale;
                if (markedState == 1) {
                    if (markedVertex == vertex) {
                        canvas.drawCircle(x, y, radius, fillPaints[0]);
                        canvas.drawCircle(x, y, radius, ringPaints[0]);
                    } else {
                        canvas.drawCircle(x, y, radius, fillPaints[1]);
                        // Neighbours in states 1 and 3 get the green ring; states 0 and 2 keep the
                        // plain outline.
                        switch (vertexStates[vertex]) {
                            case 0:
                                canvas.drawCircle(x, y, radius, ringPaints[1]);
                                break;
                            case 1:
                                canvas.drawCircle(x, y, radius, highlightPaints[2]);
                                break;
                            case 2:
                                canvas.drawCircle(x, y, radius, ringPaints[1]);
                                break;
                            case 3:
                                canvas.drawCircle(x, y, radius, highlightPaints[2]);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    canvas.drawCircle(x, y, radius, fillPaints[1]);
                    canvas.drawCircle(x, y, radius, ringPaints[1]);
                }
                // The white ring marks the vertex held by the current touch, before or during a
                // drag.
                if (dragState == 1 && grabbedVertex == vertex) {
                    canvas.drawCircle(x, y, radius, highlightPaints[0]);
                }
            }
        } else {
            for (int vertex = vertexCount - 1; vertex >= 0; vertex--) {
                float x = (vertexPositions[vertex][0] - offsetX) / scale;
                float y = (vertexPositions[vertex][1] - offsetY) / scale + headerHeight;
                float radius = vertexRadius / scale;
                canvas.drawCircle(x, y, radius, fillPaints[0]);
                canvas.drawCircle(x, y, radius, ringPaints[0]);
            }
        }
    }

    private void resetPuzzle() {
        // Turns every selected edge back into a free edge while keeping the graph itself, then
        // restores the circle layout, clears the mark and restarts the timer from zero.
        for (int row = 0; row < vertexCount; row++) {
            for (int col = 0; col < vertexCount; col++) {
                if (edges[row][col] > 0) {
                    edges[row][col] = 1;
                }
            }
        }
        arrangeVerticesInCircle();
        markedState = 0;
        dragState = 0;
        elapsedMillis = 0L;
        startTime = SystemClock.elapsedRealtime();
    }

    private void arrangeVerticesInCircle() {
        // Places vertices evenly on a circle of radius 40000 around the board center (500000,
        // 500000). With 5 vertices, vertex 0 sits at (540000, 500000) and vertex 1, at 72 degrees,
        // near (512360, 538042); y grows downward on screen.
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            double angle = vertex * 2 * Math.PI / vertexCount;
            vertexPositions[vertex][0] = (int) (Math.cos(angle) * 40000.0 + 500000.0);
            vertexPositions[vertex][1] = (int) (Math.sin(angle) * 40000.0 + 500000.0);
        }
    }

    private void createPaints() {
        // Colours pair with states: blue tones for free edges and unmarked vertices, green for
        // path edges and for marked or solved vertices, warm tones for detached edges.
        // updateWinAnimation animates the green set and then restores these values.
        fillPaints[0] = new Paint();
        fillPaints[0].setColor(0xff80df80);
        fillPaints[0].setStrokeWidth(3.0F);
        fillPaints[0].setAntiAlias(true);
        fillPaints[0].setTextSize(40.0F);
        fillPaints[0].setTextAlign(Paint.Align.RIGHT);
        fillPaints[1] = new Paint();
        fillPaints[1].setColor(0xff8080df);
        fillPaints[1].setStrokeWidth(3.0F);
        fillPaints[1].setAntiAlias(true);
        fillPaints[1].setTextSize(40.0F);
        fillPaints[1].setTextAlign(Paint.Align.LEFT);
        ringPaints[0] = new Paint();
        ringPaints[0].setColor(0xff508050);
        ringPaints[0].setStrokeWidth(2.0F);
        ringPaints[0].setAntiAlias(true);
        ringPaints[0].setStyle(Paint.Style.STROKE);
        ringPaints[1] = new Paint();
        ringPaints[1].setColor(0xff505080);
        ringPaints[1].setStrokeWidth(2.0F);
        ringPaints[1].setAntiAlias(true);
        ringPaints[1].setStyle(Paint.Style.STROKE);
        highlightPaints[0] = new Paint();
        highlightPaints[0].setColor(Color.WHITE);
        highlightPaints[0].setStrokeWidth(4.0F);
        highlightPaints[0].setAntiAlias(true);
        highlightPaints[0].setStyle(Paint.Style.STROKE);
        highlightPaints[1] = new Paint();
        highlightPaints[1].setColor(0xff505080);
        highlightPaints[1].setStrokeWidth(2.0F);
        highlightPaints[1].setAntiAlias(true);
        highlightPaints[1].setStyle(Paint.Style.STROKE);
        highlightPaints[2] = new Paint();
        highlightPaints[2].setColor(0xff80ff80);
        highlightPaints[2].setStrokeWidth(4.0F);
        highlightPaints[2].setAntiAlias(true);
        highlightPaints[2].setStyle(Paint.Style.STROKE);
        highlightPaints[3] = new Paint();
        highlightPaints[3].setColor(0xff80ff80);
        highlightPaints[3].setStrokeWidth(4.0F);
        highlightPaints[3].setAntiAlias(true);
        highlightPaints[3].setStyle(Paint.Style.STROKE);
        // Dashed, with 9 px dashes and 9 px gaps.
        highlightPaints[3].setPathEffect(new DashPathEffect(new float[]{9.0F, 9.0F}, 0.0F));
        highlightPaints[4] = new Paint();
        highlightPaints[4].setColor(0xffff8080);
        highlightPaints[4].setStrokeWidth(4.0F);
        highlightPaints[4].setAntiAlias(true);
        highlightPaints[4].setStyle(Paint.Style.STROKE);
        edgePaints[0][0] = new Paint();
        edgePaints[0][0].setColor(0xff505080);
        edgePaints[0][0].setStrokeWidth(7.0F);
        edgePaints[0][0].setStyle(Paint.Style.STROKE);
        edgePaints[0][0].setAntiAlias(true);
        edgePaints[0][1] = new Paint();
        edgePaints[0][1].setColor(0xffa0a0ff);
        edgePaints[0][1].setStrokeWidth(5.0F);
        edgePaints[0][1].setStyle(Paint.Style.STROKE);
        edgePaints[0][1].setAntiAlias(true);
        edgePaints[1][0] = new Paint();
        edgePaints[1][0].setColor(0xff508050);
        edgePaints[1][0].setStrokeWidth(7.0F);
        edgePaints[1][0].setStyle(Paint.Style.STROKE);
        edgePaints[1][0].setAntiAlias(true);
        edgePaints[1][1] = new Paint();
        edgePaints[1][1].setColor(0xffa0ffa0);
        edgePaints[1][1].setStrokeWidth(5.0F);
        edgePaints[1][1].setStyle(Paint.Style.STROKE);
        edgePaints[1][1].setAntiAlias(true);
        edgePaints[2][0] = new Paint();
        edgePaints[2][0].setColor(0xff805040);
        edgePaints[2][0].setStrokeWidth(7.0F);
        edgePaints[2][0].setStyle(Paint.Style.STROKE);
        edgePaints[2][0].setAntiAlias(true);
        edgePaints[2][1] = new Paint();
        edgePaints[2][1].setColor(0xffffa080);
        edgePaints[2][1].setStrokeWidth(5.0F);
        edgePaints[2][1].setStyle(Paint.Style.STROKE);
        edgePaints[2][1].setAntiAlias(true);
        titlePaint = new Paint();
        titlePaint.setColor(Color.BLACK);
        titlePaint.setStrokeWidth(3.0F);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(40.0F);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        subtitlePaint = new Paint();
        subtitlePaint.setColor(Color.BLACK);
        subtitlePaint.setStrokeWidth(3.0F);
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setTextSize(40.0F);
        subtitlePaint.setTextAlign(Paint.Align.CENTER);
        headerPaint = new Paint();
        headerPaint.setColor(0x80000000);
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setAntiAlias(false);
        infoPaint = new Paint();
        infoPaint.setColor(Color.YELLOW);
        infoPaint.setStrokeWidth(3.0F);
        infoPaint.setAntiAlias(true);
        infoPaint.setTextSize(20.0F);
        infoPaint.setTextAlign(Paint.Align.RIGHT);
        optionsPaint = new Paint();
        optionsPaint.setColor(0x80ffffff);
        optionsPaint.setAntiAlias(true);
        optionsPaint.setTextSize(32.0F);
        optionsPaint.setTextAlign(Paint.Align.CENTER);
        bitmapPaint = new Paint();
    }

    // scales vertices toward the board center so that all of them stay visible
    private void fitVerticesOnScreen() {
        // Measures the largest distance from the board center on each axis. It then shrinks all
        // positions toward the center by one factor, so the farthest vertex stays the radius plus
        // 2 pixels inside the view; positions already inside are left alone.
        int centerX = boardWidth / 2;
        int centerY = boardHeight / 2;
        int maxDistanceY = 0;
        int maxDistanceX = 0;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int distanceX = vertexPositions[vertex][0] - centerX;
            if (distanceX < 0) {
                distanceX = -distanceX;
            }
            if (maxDistanceX < distanceX) {
                maxDistanceX = distanceX;
            }
            int distanceY = vertexPositions[vertex][1] - centerY;
            if (distanceY < 0) {
                distanceY = -distanceY;
            }
            if (maxDistanceY < distanceY) {
                maxDistanceY = distanceY;
            }
        }
        int margin = vertexRadius + scale * 2;
        int availableX = viewWidthUnits / 2 - margin;
        float factor;
        if (availableX < maxDistanceX) {
            // Each axis gives its available space over its farthest distance, and the smaller
            // factor wins so proportions stay the same. Example: available 45000 and farthest
            // 60000 on x give 0.75; if y gives 1.0, the factor stays 0.75.
            factor = (float) availableX / maxDistanceX;
        } else {
            factor = 1.0F;
        }
        int availableY = viewHeightUnits / 2 - margin;
        float factorY;
        if (availableY < maxDistanceY) {
            factorY = (float) availableY / maxDistanceY;
        } else {
            factorY = 1.0F;
        }
        if (factor >= factorY) {
            factor = factorY;
        }
        // Only shrinks, never enlarges, and writes the change back into vertexPositions, so it
        // stays after the view grows again.
        if (factor < 1.0) {
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                vertexPositions[vertex][0] = (int) ((vertexPositions[vertex][0] - centerX) * factor) + centerX;
                vertexPositions[vertex][1] = (int) ((vertexPositions[vertex][1] - centerY) * factor) + centerY;
            }
        }
    }

    private void updateWinAnimation() {
        // Runs only in gameState 2. Over 400 ms it blends the green vertex and path paints from
        // white to their normal colours, then restores the exact values, starts the overlay fade
        // and switches to the complete screen.
        if (gameState == 2) {
            long sinceStart = SystemClock.elapsedRealtime() - winAnimStartTime;
            if (sinceStart < 400L) {
                // Each channel moves linearly from 255 to its target; at 200 ms progress is 0.5,
                // so middle is (int) (64 + 127.5) = 191.
                double progress = sinceStart / 400.0;
                int dark = (int) (80.0 * progress + (1.0 - progress) * 255.0);
                int middle = (int) (128.0 * progress + (1.0 - progress) * 255.0);
                int light = (int) (160.0 * progress + (1.0 - progress) * 255.0);
                // At progress 1 the fill has red and blue 128 with green 223, the normal
                // 0xff80df80.
                fillPaints[0].setColor((int) ((1.0 - progress) * 255.0 + 223.0 * progress) << 8 | (middle << 16 | 0xff000000) | middle);
                ringPaints[0].setColor(dark << 16 | 0xff000000 | middle << 8 | dark);
                edgePaints[1][0].setColor(dark << 16 | 0xff000000 | middle << 8 | dark);
                edgePaints[1][1].setColor(light << 16 | 0xff000000 | 0xff00 | light);
            } else {
                fillPaints[0].setColor(0xff80df80);
                ringPaints[0].setColor(0xff508050);
                edgePaints[1][0].setColor(0xff508050);
                edgePaints[1][1].setColor(0xffa0ffa0);
                fadeStartTime = SystemClock.elapsedRealtime();
                fadeInDone = false;
                gameState = 1;
            }
        }
    }

    private void sendOptionsMessage() {
        // The message what packs bit 1 for sound and bit 2 for chain mode: sound on with chain off
        // sends 1, and both on send 3.
        int what = 0;
        if (soundEnabled) {
            what = 1;
        }
        int flags = chainMode ? what | 2 : what;
        handler.sendEmptyMessage(flags);
    }

    private void processPendingFlags() {
        // Each flag is taken and cleared under flagLock, then acted on outside it, so callers of
        // the request methods never wait for a reset or level load.
        boolean nextLevel = true;
        boolean reset;
        synchronized (flagLock) {
            if (resetRequested) {
                resetRequested = false;
                reset = true;
            } else {
                reset = false;
            }
        }
        // A reset or next-level request is consumed even when not playing, and in that case it is
        // dropped rather than kept for later.
        if (reset && gameState == 0) {
            resetPuzzle();
        }
        synchronized (flagLock) {
            if (nextLevelRequested) {
                nextLevelRequested = false;
            } else {
                nextLevel = false;
            }
        }
        if (nextLevel && gameState == 0) {
            loadGraph(false, nextSize, nextDifficulty, nextConfiguration);
        }
        // Sound and chain changes apply in any state and are persisted through LevelStore.
        synchronized (flagLock) {
            if (soundChangePending) {
                soundChangePending = false;
                soundEnabled = pendingSound;
                LevelStore.setSoundMode(soundEnabled);
            }
            if (chainChangePending) {
                chainChangePending = false;
                chainMode = pendingChain;
                LevelStore.setAutoSelectMode(chainMode);
            }
        }
    }

    private void updateVertexStates() {
        // Does nothing with no mark. Otherwise it counts the marked vertex's selected edges (state
        // 2 or 3) and classifies every vertex, including the marked one, by its edge to the marked
        // vertex.
        if (markedState != 0) {
            int markedPathEdges = 0;
            for (int other = 0; other < vertexCount; other++) {
                if (edges[markedVertex][other] > 1) {
                    markedPathEdges++;
                }
            }
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                if (edges[markedVertex][vertex] == 0) {
                    vertexStates[vertex] = 0;
                } else if (edges[markedVertex][vertex] > 1) {
                    vertexStates[vertex] = 3;
                } else if (markedPathEdges == 2) {
                    vertexStates[vertex] = 2;
                } else {
                    int pathEdges = 0;
                    for (int other = 0; other < vertexCount; other++) {
                        if (edges[vertex][other] > 1) {
                            pathEdges++;
                        }
                    }
                    if (pathEdges == 2) {
                        vertexStates[vertex] = 2;
                    } else {
                        vertexStates[vertex] = 1;
                    }
                }
            }
        }
    }

    private void checkSolved() {
        // Counts path edges once each via the lower triangle; the level is solved when that count
        // equals the vertex count, for example 5 path edges on a 5-vertex board.
        if (gameState == 0) {
            int pathEdges = 0;
            for (int row = 0; row < vertexCount; row++) {
                for (int col = 0; col < row; col++) {
                    if (edges[row][col] == 2) {
                        pathEdges++;
                    }
                }
            }
            if (pathEdges == vertexCount) {
                int seconds = getElapsedSeconds();
                // Freezes the time in whole seconds, so the header, the saved snapshot and the
                // stored record agree.
                elapsedMillis = seconds * 1000;
                gameState = 2;
                winAnimStartTime = SystemClock.elapsedRealtime();
                // Read again here, as the level data may have loaded after loadGraph read -1.
                bestTime = LevelStore.getLevelValue(vertexCount, graphDifficulty, graphConfiguration);
                // A new best needs strictly fewer seconds than the stored value. A stored 0 is
                // also overwritten, though newBestTime then stays false.
                if (seconds < bestTime) {
                    newBestTime = true;
                } else {
                    newBestTime = false;
                }
                if (seconds < bestTime || bestTime == 0) {
                    LevelStore.setLevelValue(context, seconds, vertexCount, graphDifficulty, graphConfiguration);
                }
                if (soundEnabled && soundPool != null) {
                    // The win sound plays at rate 0.5.
                    soundPool.play(winSoundId, 1.0F, 1.0F, 0, 0, 0.5F);
                }
            }
        }
    }

    private int getElapsedSeconds() {
        // While playing, the time is realtime since startTime plus earlier spans; otherwise it is
        // the frozen elapsedMillis. It is clamped to 0..359999, so the display never passes
        // 99:59:59.
        int seconds;
        if (gameState == 0) {
            seconds = (int) ((SystemClock.elapsedRealtime() - startTime + elapsedMillis) / 1000L);
        } else {
            seconds = (int) (elapsedMillis / 1000L);
        }
        if (seconds < 0) {
            seconds = 0;
        }
        return seconds >= 360000 ? 359999 : seconds;
    }

    // each command row: action, action pointer id, pointer count, then (id, x, y) per pointer
    private void processTouchCommands() {
        // Holds commandLock for the whole batch, so producers cannot add rows during the drain.
        // Each row updates touchState, and only state 3 reaches the game's touch methods.
        synchronized (this.commandLock) {
            for (int index = 0; index < commandCount; index++) {
                // A row of 9 ints holds at most two pointers.
                switch (commands[index][0]) {
                    case MotionEvent.ACTION_DOWN:
                        // A down with anything other than exactly one pointer is ignored until the
                        // next down.
                        if (commands[index][2] != 1) {
                            touchState = 0;
                            break;
                        }
                        pointerId = commands[index][3];
                        this.touchX = commands[index][4];
                        this.touchY = commands[index][5];
                        // touchDown decides between handing the gesture to the game (state 3) and
                        // only tracking it (state 1).
                        if (touchDown(this.touchX, this.touchY)) {
                            touchState = 3;
                            break;
                        }
                        touchState = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a single-pointer release of the tracked pointer that touchDown took
                        // counts as a touch up; any up resets the tracker.
                        if (commands[index][2] == 1 && touchState == 3 && commands[index][3] == pointerId) {
                            this.touchX = commands[index][4];
                            this.touchY = commands[index][5];
                            touchUp(this.touchX, this.touchY);
                        }
                        touchState = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchState == 1) {
                            if (commands[index][2] != 1) {
                                touchState = 0;
                                break;
                            }
                            if (pointerId != commands[index][3]) {
                                touchState = 0;
                                break;
                            }
                            this.touchX = commands[index][4];
                            this.touchY = commands[index][5];
                            break;
                        }
                        if (touchState == 2) {
                            // In two-pointer tracking the pointers may arrive in either order, so
                            // both pairings are checked against the known ids; anything else drops
                            // the gesture.
                            if (commands[index][2] != 2) {
                                touchState = 0;
                                break;
                            }
                            if (commands[index][3] == pointerId && commands[index][6] == pointerId2) {
                                this.touchX = commands[index][4];
                                this.touchY = commands[index][5];
                                this.touch2X = commands[index][7];
                                this.touch2Y = commands[index][8];
                                break;
                            }
                            if (commands[index][3] == pointerId2 && commands[index][6] == pointerId) {
                                this.touch2X = commands[index][4];
                                this.touch2Y = commands[index][5];
                                this.touchX = commands[index][7];
                                this.touchY = commands[index][8];
                                break;
                            }
                            touchState = 0;
                            break;
                        }
                        // Moves of a game-handled touch are forwarded. A second pointer or a
                        // different id abandons the gesture without calling touchUp, leaving any
                        // held vertex where it was.
                        if (touchState == 3) {
                            if (commands[index][2] != 1) {
                                touchState = 0;
                                break;
                            }
                            if (pointerId != commands[index][3]) {
                                touchState = 0;
                                break;
                            }
                            this.touchX = commands[index][4];
                            this.touchY = commands[index][5];
                            touchMove(this.touchX, this.touchY);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchState = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second pointer switches to two-pointer tracking only from state 1. A
                        // game-handled touch ignores it here, and its next move then drops the
                        // gesture because two pointers are down.
                        if (touchState == 1) {
                            if (commands[index][2] != 2) {
                                touchState = 0;
                                break;
                            }
                            touchState = 2;
                            // The new pointer's id comes from column 1, the action pointer.
                            pointerId2 = commands[index][1];
                            if (commands[index][3] == pointerId && commands[index][6] == pointerId2) {
                                this.touchX = commands[index][4];
                                this.touchY = commands[index][5];
                                this.touch2X = commands[index][7];
                                this.touch2Y = commands[index][8];
                                break;
                            }
                            if (commands[index][3] == pointerId2 && commands[index][6] == pointerId) {
                                this.touch2X = commands[index][4];
                                this.touch2Y = commands[index][5];
                                this.touchX = commands[index][7];
                                this.touchY = commands[index][8];
                                break;
                            }
                            touchState = 0;
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (touchState == 3) {
                            // When the tracked pointer lifts while others stay down, its
                            // coordinates are found by id among the row's triples and delivered as
                            // a touch up.
                            if (commands[index][1] == pointerId) {
                                for (int pointer = 0; pointer < commands[index][2]; pointer++) {
                                    if (commands[index][pointer * 3 + 3] == pointerId) {
                                        this.touchX = commands[index][pointer * 3 + 4];
                                        this.touchY = commands[index][pointer * 3 + 5];
                                        touchUp(this.touchX, this.touchY);
                                        touchState = 0;
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        touchState = 0;
                        break;
                    default:
                        break;
                }
            }
            // Clearing the count hands the empty queue back to producers.
            commandCount = 0;
        }
    }

    public void requestStop() {
        // Only flags a running loop; run notices the flag at the top of its next iteration, after
        // any frame in progress.
        synchronized (runLock) {
            if (running) {
                stopRequested = true;
            }
        }
    }

    public void setSizeOverride(int overrideWidth, int overrideHeight) {
        // Applied on the next frame by updateCanvasSize.
        synchronized (sizeLock) {
            this.overrideWidth = overrideWidth;
            this.overrideHeight = overrideHeight;
        }
    }

    public void saveInstanceState(Bundle bundle) {
        // Reads the snapshot rather than the live fields, and writes nothing before the first
        // saveState. Edge rows go under the keys "edges0", "edges1" and so on, one per vertex.
        synchronized (saveLock) {
            if (hasSavedState) {
                bundle.putInt("gameMode", savedGameMode);
                bundle.putInt("graphSize", savedGraphSize);
                bundle.putInt("graphDifficulty", savedDifficulty);
                bundle.putInt("graphConfiguration", savedConfiguration);
                bundle.putIntArray("verticesX", copyToSavedSize(savedVerticesX));
                bundle.putIntArray("verticesY", copyToSavedSize(savedVerticesY));
                for (int vertex = 0; vertex < savedGraphSize; vertex++) {
                    bundle.putIntArray("edges" + vertex, copyToSavedSize(savedEdges[vertex]));
                }
                bundle.putLong("timeUsedPreviously", savedTimeUsed);
                bundle.putInt("markedStatus", savedMarkedStatus);
                bundle.putInt("markedVertex", savedMarkedVertex);
                bundle.putBoolean("newBestTime", savedNewBestTime);
            }
        }
    }

    public void setup(GraphBoardHandler handler, Bundle bundle, int size, int difficulty, int configuration) {
        // Must run before the loop does any work; notifyAll wakes run, which waits on startLock. A
        // size of -1 selects size 5, difficulty 0 and configuration 0.
        synchronized (startLock) {
            this.handler = handler;
            if (size == -1) {
                size = 5;
                configuration = 0;
                difficulty = 0;
            }
            // A Bundle counts only when it holds gameMode; otherwise the given level is kept and
            // run loads it.
            if (bundle != null && bundle.getInt("gameMode", -1) != -1) {
                restoredFromBundle = true;
                gameState = bundle.getInt("gameMode");
                fadeInDone = true;
                vertexCount = bundle.getInt("graphSize");
                graphDifficulty = bundle.getInt("graphDifficulty");
                graphConfiguration = bundle.getInt("graphConfiguration");
                int[] verticesX = bundle.getIntArray("verticesX");
                for (int vertex = 0; vertex < vertexCount; vertex++) {
                    vertexPositions[vertex][0] = verticesX[vertex];
                }
                int[] verticesY = bundle.getIntArray("verticesY");
                for (int vertex = 0; vertex < vertexCount; vertex++) {
                    vertexPositions[vertex][1] = verticesY[vertex];
                }
                for (int row = 0; row < vertexCount; row++) {
                    int[] edgeRow = bundle.getIntArray("edges" + row);
                    for (int col = 0; col < vertexCount; col++) {
                        edges[row][col] = edgeRow[col];
                    }
                }
                elapsedMillis = bundle.getLong("timeUsedPreviously");
                markedState = bundle.getInt("markedStatus");
                markedVertex = bundle.getInt("markedVertex");
                // Vertex states are rebuilt from the restored mark rather than saved.
                updateVertexStates();
                newBestTime = bundle.getBoolean("newBestTime");
                // Timing resumes from the restored elapsedMillis with a fresh start time.
                startTime = SystemClock.elapsedRealtime();
                // Refreshes the snapshot at once, so a save before the first frame still holds the
                // restored board.
                saveState();
            } else {
                restoredFromBundle = false;
                vertexCount = size;
                graphDifficulty = difficulty;
                graphConfiguration = configuration;
            }
            initialized = true;
            startLock.notifyAll();
        }
    }

    public void setSurfaceReady(boolean surfaceReady) {
        // run polls this every 20 ms while it is false.
        synchronized (readyLock) {
            this.surfaceReady = surfaceReady;
        }
    }

    public boolean loadGraph(boolean restored, int size, int difficulty, int configuration) {
        // Clamps bad values to the first level and sets the current level, the next level and the
        // background. Unless restoring, it reads the level's edges from the graphs raw resource,
        // and it returns false only when those bytes cannot be read.
        InputStream stream = null;
        if (size < 5 || size > 15) {
            size = 5;
        }
        if (difficulty < 0 || difficulty >= 3) {
            difficulty = 0;
        }
        if (configuration < 0 || configuration >= 18) {
            configuration = 0;
        }
        vertexCount = size;
        graphDifficulty = difficulty;
        graphConfiguration = configuration;
        nextSize = vertexCount;
        nextDifficulty = graphDifficulty;
        nextConfiguration = graphConfiguration;
        // The next level is the following configuration. Past 17 it wraps to 0 and bumps the
        // difficulty; any nonzero next difficulty resets to 0 and raises the size; size 6 jumps to
        // 8, and size 9 wraps to 5. Example: size 5, difficulty 0, configuration 17 gives size 8,
        // difficulty 0, configuration 0.
        nextConfiguration++;
        if (nextConfiguration >= 18) {
            nextConfiguration = 0;
            nextDifficulty++;
        }
        if (nextDifficulty >= 1) {
            nextDifficulty = 0;
            nextSize++;
        }
        if (nextSize == 6) {
            nextSize = 8;
        }
        if (nextSize == 9) {
            nextSize = 5;
        }
        // The background is chosen by size, even for a restored board.
        backgroundBitmap = BitmapFactory.decodeResource(context.getResources(), textureIds[size - 5]);
        if (!restored) {
            // one bit per vertex pair, 18 configurations for each of 3 difficulties per size
            int bytesPerGraph = ((size - 1) * size / 2 + 7) / 8;
            int sizeOffset = 0;
            for (int smallerSize = 5; smallerSize < size; smallerSize++) {
                sizeOffset += ((smallerSize - 1) * smallerSize / 2 + 7) / 8 * 54;
            }
            // Example: size 8, difficulty 1, configuration 2 skips 2*54 + 2*54 + 3*54 = 378 bytes
            // for sizes 5 to 7, then 72 for difficulty 0 and 8 for two configurations, giving
            // offset 458.
            int offset = sizeOffset + difficulty * 18 * bytesPerGraph + configuration * bytesPerGraph;
            byte[] bytes = new byte[bytesPerGraph];
            boolean loaded;
            try {
                stream = context.getResources().openRawResource(R.raw.graphs);
                loaded = true;
                // skip and read may return fewer bytes than asked, so both loop until done; a
                // result of 0 or less counts as failure.
                while (offset > 0) {
                    int skipped = (int) stream.skip(offset);
                    if (skipped <= 0) {
                        loaded = false;
                        break;
                    }
                    offset -= skipped;
                }
                if (loaded) {
                    int readTotal = 0;
                    while (readTotal < bytesPerGraph) {
                        int read = stream.read(bytes, readTotal, bytesPerGraph - readTotal);
                        if (read <= 0) {
                            loaded = false;
                            break;
                        }
                        readTotal += read;
                    }
                }
            } catch (Exception e) {
                loaded = false;
            } finally {
                // The finally block closes the stream on every path, including failures.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {}
                }
            }
            if (!loaded) {
                return false;
            }
            // Clears the whole size-by-size block, so no edges from a previous level remain.
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    edges[row][col] = 0;
                }
            }
            int bit = 0;
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < row; col++) {
                    // Bits are taken most significant first, over pairs in the order (1,0), (2,0),
                    // (2,1), (3,0) and onward; bit 9 is the second bit from the top of byte 1.
                    if ((bytes[bit / 8] << bit % 8 & 0x80) != 0) {
                        edges[row][col] = 1;
                        edges[col][row] = 1;
                    }
                    bit++;
                }
            }
            // A fresh level starts in the circle layout with no mark and zero time.
            arrangeVerticesInCircle();
            markedState = 0;
            elapsedMillis = 0L;
        }
        bestTime = LevelStore.getLevelValue(vertexCount, graphDifficulty, graphConfiguration);
        // Cleared for both restored and fresh loads, so no held vertex carries over.
        dragState = 0;
        startTime = SystemClock.elapsedRealtime();
        return true;
    }

    public void startThread() {
        // If the loop is still alive, clearing stopRequested cancels a pending stop instead of
        // starting a second thread. runLock is held while starting, so the new thread cannot check
        // stopRequested before running and the flag are both set.
        synchronized (runLock) {
            if (running) {
                stopRequested = false;
            } else {
                new Thread(this).start();
                running = true;
                stopRequested = false;
            }
        }
    }

    public void setSound(boolean pendingSound) {
        // Stored as pending; the loop applies and persists it on its next frame.
        synchronized (flagLock) {
            this.pendingSound = pendingSound;
            soundChangePending = true;
        }
    }

    public boolean touchDown(int x, int y) {
        // Returns true when the game takes the touch, so processTouchCommands forwards its moves
        // and release. While playing, a touch in the header arms headerPressed, and a touch on the
        // board converts pixels to virtual units and grabs the first vertex whose center is within
        // vertexRadius. On the complete screen, only a touch inside okRect counts.
        boolean handled = false;
        switch (gameState) {
            case 0:
                {
                    // Every new touch first clears the previous hold and header press.
                    dragState = 0;
                    headerPressed = 0;
                    if (y < headerHeight) {
                        headerPressed = 1;
                        handled = true;
                        break;
                    }
                    int boardY = y - headerHeight;
                    int unitX = offsetX + scale * x;
                    int unitY = offsetY + boardY * scale;
                    if (unitX >= 0 && unitX < boardWidth && unitY >= 0 && unitY < boardHeight) {
                        for (int vertex = 0; vertex < vertexCount; vertex++) {
                            double dx = unitX - vertexPositions[vertex][0];
                            double dy = unitY - vertexPositions[vertex][1];
                            if (Math.sqrt(dx * dx + dy * dy) < vertexRadius) {
                                dragState = 1;
                                grabbedVertex = vertex;
                                grabX = unitX;
                                grabY = unitY;
                                dragging = false;
                                handled = true;
                                break;
                            }
                        }
                    }
                    break;
                }
            case 1:
                if (okRect.contains(x, y)) {
                    okPressed = true;
                    handled = true;
                    break;
                }
                okPressed = false;
                break;
            default:
                break;
        }
        return handled;
    }

    public void requestReset() {
        // Consumed by processPendingFlags, which resets only while playing.
        synchronized (flagLock) {
            resetRequested = true;
        }
    }

    public void setChainMode(boolean pendingChain) {
        // Applied and persisted on the next frame, like setSound.
        synchronized (flagLock) {
            this.pendingChain = pendingChain;
            chainChangePending = true;
        }
    }

    public boolean touchMove(int x, int y) {
        // Returns true while the touch is still in use: a vertex held on the board, or OK still
        // pressed. touchUp relies on this to know that a vertex is still held where the finger
        // lifted.
        boolean handled = true;
        switch (gameState) {
            case 0:
                {
                    if (headerPressed == 1) {
                        // Sliding out of the header downward also opens the options, through the
                        // same message as a tap.
                        if (y >= headerHeight) {
                            headerPressed = 0;
                            sendOptionsMessage();
                            handled = false;
                        }
                        break;
                    }
                    int boardY = y - headerHeight;
                    if (dragState == 0) {
                        handled = false;
                        break;
                    }
                    int unitX = offsetX + scale * x;
                    int unitY = boardY * scale + offsetY;
                    if (unitX >= 0 && unitX < boardWidth) {
                        if (unitY >= 0 && unitY < boardHeight) {
                            if (!dragging) {
                                double dx = unitX - grabX;
                                double dy = unitY - grabY;
                                // Movement starts only once the finger leaves a circle of half the
                                // vertex radius around the grab point, so small jitter during a
                                // tap does not move the vertex.
                                if (Math.sqrt(dx * dx + dy * dy) > vertexRadius / 2) {
                                    dragging = true;
                                }
                            }
                            if (dragging) {
                                vertexPositions[grabbedVertex][0] = unitX;
                                vertexPositions[grabbedVertex][1] = unitY;
                                // The dragged vertex is clamped to stay the radius plus 2 pixels
                                // inside the visible view.
                                int margin = vertexRadius + scale * 2;
                                if (vertexPositions[grabbedVertex][0] - margin < offsetX) {
                                    vertexPositions[grabbedVertex][0] = offsetX + margin;
                                }
                                if (vertexPositions[grabbedVertex][0] + margin > offsetX + viewWidthUnits) {
                                    vertexPositions[grabbedVertex][0] = offsetX + viewWidthUnits - margin;
                                }
                                if (vertexPositions[grabbedVertex][1] - margin < this.offsetY) {
                                    vertexPositions[grabbedVertex][1] = this.offsetY + margin;
                                }
                                if (vertexPositions[grabbedVertex][1] + margin > this.offsetY + viewHeightUnits) {
                                    vertexPositions[grabbedVertex][1] = this.offsetY + viewHeightUnits - margin;
                                }
                            }
                            break;
                        }
                        // Leaving the board releases the vertex.
                        dragState = 0;
                        handled = false;
                        break;
                    }
                    dragState = 0;
                    handled = false;
                    break;
                }
            case 1:
                // Sliding off the OK button cancels the press, and sliding back does not restore
                // it.
                if (okPressed && okRect.contains(x, y)) {
                    break;
                }
                okPressed = false;
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public void requestNextLevel() {
        // Consumed by processPendingFlags, which loads nextSize, nextDifficulty and
        // nextConfiguration only while playing.
        synchronized (flagLock) {
            nextLevelRequested = true;
        }
    }

    public void touchUp(int x, int y) {
        // While playing, a release in the header after a header press opens the options. A release
        // on a vertex that was held but not dragged is a tap that marks, unmarks or toggles the
        // edge between the marked and tapped vertex. On the complete screen, releasing inside OK
        // loads the next level.
        switch (gameState) {
            case 0:
                if (headerPressed == 1) {
                    if (y < headerHeight) {
                        sendOptionsMessage();
                    }
                    headerPressed = 0;
                    break;
                }
                // A release in the header after a board touch drops the hold without a tap.
                if (y < headerHeight) {
                    dragState = 0;
                    break;
                }
                if (touchMove(x, y) && !dragging) {
                    // The first tap marks a vertex; if there is no path yet, the detached edges
                    // around it become the path.
                    if (markedState == 0) {
                        markedState = 1;
                        markedVertex = grabbedVertex;
                        updateVertexStates();
                        promoteIfNoPath(markedVertex);
                    } else if (markedVertex == grabbedVertex) {
                        // Tapping the marked vertex again clears the mark.
                        markedState = 0;
                    } else {
                        // A free edge is added only when the tapped vertex is in state 1, which
                        // updateVertexStates gives only when neither end counts two selected
                        // edges. The states are refreshed first because edges may have changed
                        // since the mark was set.
                        if (edges[markedVertex][grabbedVertex] == 1) {
                            updateVertexStates();
                            if (vertexStates[grabbedVertex] == 1) {
                                // The edge can join the path when either end already touches a
                                // path edge.
                                boolean touchesPath = false;
                                for (int other = 0; other < vertexCount; other++) {
                                    if (edges[markedVertex][other] == 2 || edges[grabbedVertex][other] == 2) {
                                        touchesPath = true;
                                        break;
                                    }
                                }
                                // an edge joins the path if it touches it or if there is no path yet
                                boolean joinsPath = touchesPath;
                                findPath:
                                if (!joinsPath) {
                                    for (int row = 0; row < vertexCount; row++) {
                                        for (int col = 0; col < row; col++) {
                                            if (edges[row][col] == 2) {
                                                joinsPath = false;
                                                break findPath;
                                            }
                                        }
                                    }
                                    joinsPath = true;
                                }
                                if (joinsPath) {
                                    edges[markedVertex][grabbedVertex] = 2;
                                    edges[grabbedVertex][markedVertex] = 2;
                                    // Promoting from both ends absorbs any detached groups hanging
                                    // off either end into the path. Example: with path 0-1 and
                                    // detached 2-3, a new edge 1-2 turns 2-3 into path as well.
                                    promotePendingEdges(markedVertex);
                                    promotePendingEdges(grabbedVertex);
                                    if (soundEnabled && soundPool != null) {
                                        soundPool.play(connectSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
                                    }
                                } else {
                                    // Otherwise the edge becomes detached, signalled by the same
                                    // sound at the lower rate 0.6.
                                    edges[markedVertex][grabbedVertex] = 3;
                                    edges[grabbedVertex][markedVertex] = 3;
                                    if (soundEnabled && soundPool != null) {
                                        soundPool.play(connectSoundId, 1.0F, 1.0F, 0, 0, 0.6F);
                                    }
                                }
                            }
                        } else if (edges[markedVertex][grabbedVertex] > 1) {
                            edges[markedVertex][grabbedVertex] = 1;
                            edges[grabbedVertex][markedVertex] = 1;
                            if (soundEnabled && soundPool != null) {
                                soundPool.play(removeSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
                            }
                            for (int row = 0; row < vertexCount; row++) {
                                for (int col = 0; col < vertexCount; col++) {
                                    if (edges[row][col] == 2) {
                                        edges[row][col] = 3;
                                    }
                                }
                            }
                            promoteIfNoPath(markedVertex);
                            promoteIfNoPath(grabbedVertex);
                        }
                        // Chain mode moves the mark to the tapped vertex, so the next tap
                        // continues from there.
                        if (chainMode) {
                            markedVertex = grabbedVertex;
                            updateVertexStates();
                        } else {
                            markedState = 0;
                        }
                        // If no path exists now, the detached edges around the current
                        // markedVertex become the path.
                        promoteIfNoPath(markedVertex);
                    }
                }
                dragState = 0;
                break;
            case 1:
                // Only a release inside OK after a press that stayed inside it loads the next
                // level and returns to play.
                if (okPressed && okRect.contains(x, y)) {
                    okPressed = false;
                    loadGraph(false, nextSize, nextDifficulty, nextConfiguration);
                    gameState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the loop until requestStop. The first run waits for setup, then loads resources, the
     * level and the saved preferences; later runs only restart the timing span.
     */
    @Override
    public void run() {
        synchronized (startLock) {
            if (!started) {
                // Loops on initialized, so a spurious wake-up or an interrupt cannot start the
                // loop before setup.
                while (!initialized) {
                    try {
                        startLock.wait();
                    } catch (Exception e) {}
                }
                loadResources();
                loadGraph(restoredFromBundle, vertexCount, graphDifficulty, graphConfiguration);
                soundEnabled = LevelStore.isSoundEnabled(context);
                chainMode = LevelStore.isAutoSelectEnabled(context);
                started = true;
            } else {
                // A restart after a stop resumes timing from the elapsedMillis saved at the stop,
                // so time spent stopped is not counted.
                startTime = SystemClock.elapsedRealtime();
            }
        }
        while (true) {
            synchronized (runLock) {
                if (stopRequested) {
                    // The time saved at a stop is whole seconds, so each stop drops the fraction
                    // of a second.
                    elapsedMillis = getElapsedSeconds() * 1000;
                    running = false;
                    return;
                }
            }
            boolean ready;
            synchronized (readyLock) {
                if (surfaceReady) {
                    ready = true;
                } else {
                    try {
                        // Without a surface, waits 20 ms and then loops back to check for a stop.
                        readyLock.wait(20L);
                        ready = false;
                    } catch (Exception e) {
                        ready = false;
                    }
                }
            }
            if (ready) {
                Canvas canvas = null;
                try {
                    // lockCanvas can return null, in which case nothing runs this iteration.
                    canvas = surfaceHolder.lockCanvas();
                    if (canvas != null) {
                        // Flags and touches apply before drawing, so each frame shows their
                        // effect; saveState follows drawing, so the snapshot includes fitting and
                        // any solve.
                        processPendingFlags();
                        processTouchCommands();
                        drawFrame(canvas);
                        saveState();
                    }
                } finally {
                    // The finally block posts the canvas even if a step throws, so the surface is
                    // not left locked.
                    if (canvas != null) {
                        surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }
}
