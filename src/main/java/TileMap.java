/*
 * Loads one level's tile layers, the per-layer lookup tables that turn a tile value into a sheet
 * frame, and the sprite sheets those layers need from a classpath resource, then draws the map on
 * a 240x320 screen. loadLevel reads the file strictly in order and ends by sizing a wrapping
 * off-screen buffer through computeViewCells and allocBuffer. scrollTo and redrawRegion paint
 * newly exposed tile cells into that buffer. render copies buffer regions to the screen and, when
 * scrolling and wrapping are both on, draws tiles directly with drawTileRange. The sprite sheets,
 * the loaded-sheet bitset, the buffer and the last drawn tile range are static, so all instances
 * share them.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-based map system. Handles layered tile maps loaded from binary
 * files, the tile sheets each map needs, and both static and scrolling
 * viewport rendering. Supports double-buffered cell-based drawing for performance.
 */
public final class TileMap
{
	// ===== Sprite Sheets =====
	public static SpriteSheet[] sprites;
	/**
	 * Bitset with one bit per sheet id, 64 ids per long: id i lives in bit i%64 of element i/64.
	 * It survives between loads, so a sheet used by consecutive levels is not read again.
	 */
	public static long[] loadedSheets;

	// ===== Map Dimensions =====
	private int mapWidth;
	private int mapHeight;
	public byte tileWidth;
	public byte tileHeight;
	/**
	 * Map size in pixels, truncated to short; isBlocked and the setPosition clamps measure against
	 * these.
	 */
	public short pixelWidth;
	public short pixelHeight;

	// ===== Tile Layers =====
	private byte[]  layer0;
	private byte[]  layer1;
	/**
	 * layer2 is the collision layer: a cell value of 1 makes isBlocked return true.
	 */
	private byte[]  layer2;             // Collision layer (1=blocked)
	/**
	 * Not read from the file; loadLevel allocates it blank with the same length as layer2.
	 */
	private byte[]  layer3;

	// ===== Layer 0 Tile Data =====
	private short[]     sheetIds;
	private short[][]   sheetEntries;
	/**
	 * Holds byte pairs (sheet index, frame); spriteIndexMap holds byte pairs (spriteMap entry,
	 * draw flags) indexed by tile value times two.
	 */
	private byte[]      spriteMap;
	private byte[]      spriteIndexMap;
	private byte        sheetCount;

	/**
	 * Same value as pixelWidth/pixelHeight but stored as int; render and scrollTo scale camera
	 * positions by it.
	 */
	public int worldWidth;
	public int worldHeight;

	// ===== Layer 1 Tile Data =====
	private short[]     sheetIds2;
	private short[][]   sheetEntries2;
	private byte[]      spriteMap2;
	private byte[]      spriteIndexMap2;
	private byte        sheetCount2;

	// ===== Double Buffer =====
	private static byte cellsAcross;
	private static byte cellsDown;
	private static int  bufferWidth;
	private static int  bufferHeight;
	/**
	 * Wrapping ring buffer: map column c is drawn at x = (c*tileWidth) % bufferWidth, and rows
	 * likewise, so scrolling only redraws newly exposed cells.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;

	/**
	 * Tile range currently painted into the buffer; scrollTo compares against it to find new
	 * columns and rows.
	 */
	private static int lastStartCol;
	private static int lastEndCol;
	private static int lastStartRow;
	private static int lastEndRow;

	// ===== Scrolling Viewport =====
	public static boolean scrollEnabled = true;
	public static boolean wrapEnabled = true;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Compared against the layer loop counter in redrawRegion.
	 */
	public static byte LAYER_0 = 0;
	public static byte LAYER_1 = 1;

	/**
	 * Load a level from a binary map file. Reads tile layers,
	 * layer tile definitions, and sprite sheet data from the file.
	 */
	public final void loadLevel(int levelIndex, String filename)
	{
		try
		{
			// Created lazily, sized to cover every sheet id; for example 100 sheets give 100/64+1
			// = 2 longs.
			if (TileMap.loadedSheets == null)
				TileMap.loadedSheets = new long[Game.spriteSheetCount / 64 + 1];

			long[] neededSheets = new long[TileMap.loadedSheets.length];
			long[] acquiringFlags = new long[TileMap.loadedSheets.length];
			long[] releasingFlags = new long[TileMap.loadedSheets.length];

			//Load the bin file, with dynamic heading length
			//First byte is the number of entries, followed by a list of ints
			Class gameClass = "".getClass();
			InputStream binStream = gameClass.getResourceAsStream("/bin/" +  filename);
			DataInputStream dataStream = new DataInputStream(binStream);

			//File loaded, build level
			int[] headerOffsets = new int[dataStream.readByte()+1];
			int i = 0;

			//Read header offsets (not used)
			for(i = 0; i != headerOffsets.length; i++)
				headerOffsets[i] =  dataStream.readInt();

			byte levelCount;
			// count+1 offsets, so offsets[levelIndex+1] marks where the chosen level ends. skip is
			// relative, so the offsets count from the end of this table.
			int [] levelOffsets = new int[(levelCount = dataStream.readByte())+1];
			//Read level offsets
			for(i = 0; i != levelOffsets.length; i++)
				levelOffsets[i] =  dataStream.readInt();

			//Offset the level
			dataStream.skip(levelOffsets[levelIndex]);

			//Read dimensions
			mapWidth = dataStream.readShort() & 255;
			mapHeight = dataStream.readShort() & 255;
			tileWidth = dataStream.readByte();
			tileHeight = dataStream.readByte();
			pixelWidth = (short) (mapWidth * tileWidth);
			pixelHeight = (short) (mapHeight * tileHeight);
			worldWidth = (short) (mapWidth * tileWidth);
			worldHeight = (short) (mapHeight * tileHeight);

			// These indices pick which tileset block is used for layer 0 and for layer 1.
			byte layer0Index = dataStream.readByte();
			byte layer1Index = dataStream.readByte();

			//R/w tile map data; one entry for each cell
			layer0 = new byte[mapWidth * mapHeight];
			dataStream.readFully(layer0);
			layer1 = new byte[mapWidth * mapHeight];
			dataStream.readFully(layer1);
			layer2 = new byte[mapWidth * mapHeight];
			dataStream.readFully(layer2);
			layer3 = new byte[layer2.length];
			// Skips from the end of this level to the end of the whole level block, landing on the
			// tileset table; this relies on each level's data exactly filling its offset range.
			dataStream.skip(levelOffsets[levelCount] - levelOffsets[levelIndex + 1]);

			//start reading Layer0
			int[] tileset0Offsets = new int[(0x000000FF & dataStream.readByte())+1];
			for(i = 0; i != tileset0Offsets.length; i++)
				tileset0Offsets[i] =  dataStream.readInt();

			dataStream.skip(tileset0Offsets[layer0Index]);
			//Read in the tile info for the map
			sheetCount = dataStream.readByte();
			sheetIds = new short[sheetCount];
			sheetEntries = new short[sheetCount][];

			//Read the sheet ids used by this layer and mark them as needed
			for(i = 0; i < sheetCount; i++)
			{
				sheetIds[i] = dataStream.readShort();
				// Marks the sheet as needed; for example id 70 sets bit 6 of element 1.
				neededSheets[sheetIds[i] / 64] |=  (long) 1 << (sheetIds[i] % 64);
			}

			//Read the entry list of each sheet
			for(i = 0; i < sheetCount; i++)
			{
				int entries = dataStream.readShort();
				sheetEntries[i]	= new short[entries];
				int j = 0;
				for(j = 0; j < entries; j++)
					sheetEntries[i][j] = dataStream.readShort();
			}
			// The count byte gives the number of pairs, so a count of 5 reads 10 bytes.
			spriteMap	= new byte[(dataStream.readByte() & 255) << 1];
			dataStream.readFully(spriteMap);
			spriteIndexMap = new byte[(dataStream.readByte() & 255) << 1];
			dataStream.readFully(spriteIndexMap);
			// Skips the remaining tileset blocks so the layer 1 table follows.
			dataStream.skip(tileset0Offsets[tileset0Offsets.length - 1] - tileset0Offsets[layer0Index+1]);

			//start reading Layer1
			int[] tileset1Offsets = new int[(0x000000FF & dataStream.readByte())+1];
			for(i = 0; i != tileset1Offsets.length; i++)
				tileset1Offsets[i] =  dataStream.readInt();

			dataStream.skip(tileset1Offsets[layer1Index]);
			//Read in the tile info for the map
			sheetCount2 = dataStream.readByte();
			sheetIds2 = new short[sheetCount2];
			sheetEntries2 = new short[sheetCount2][];
			//Read the sheet ids used by this layer and mark them as needed
			for(i = 0; i < sheetCount2; i++)
			{
				sheetIds2[i] = dataStream.readShort();
				neededSheets[sheetIds2[i] / 64] |=  (long) 1 << (sheetIds2[i] % 64);
			}
			//Read the entry list of each sheet
			for(i = 0; i < sheetCount2; i++)
			{
				int entries = dataStream.readShort();
				sheetEntries2[i]	= new short[entries];
				int j = 0;
				for(j = 0; j < entries; j++)
					sheetEntries2[i][j] = dataStream.readShort();
			}
			spriteMap2	= new byte[(dataStream.readByte() & 255) << 1];
			dataStream.readFully(spriteMap2);
			spriteIndexMap2 = new byte[(dataStream.readByte() & 255) << 1];
			dataStream.readFully(spriteIndexMap2);
			dataStream.skip(tileset1Offsets[tileset1Offsets.length - 1] - tileset1Offsets[layer1Index+1]);

			//grab sheet Offsets
			int[] sheetOffsets = new int[Game.spriteSheetCount +1];
			for(i = 0; i < Game.spriteSheetCount +1; i++)
				sheetOffsets[i] =  dataStream.readInt();

			//Work out which loaded sheets are no longer needed and which needed sheets are not loaded yet
 			for (i= 0; i < neededSheets.length; i++)
			{
 				// XOR keeps the differing bits; masking with needed gives sheets to load, masking
 				// with loaded gives sheets to drop. Example: loaded 0110, needed 0011 gives
 				// acquire 0001, release 0100, and loaded becomes 0011.
 				acquiringFlags[i] = (TileMap.loadedSheets[i] ^ neededSheets[i]) & neededSheets[i];
 				releasingFlags[i] = (TileMap.loadedSheets[i] ^ neededSheets[i]) & TileMap.loadedSheets[i];
 				TileMap.loadedSheets[i] |= acquiringFlags[i];
 				TileMap.loadedSheets[i] &= ~releasingFlags[i];
			}

 			// Sheets are released before new ones are read.
 			for (i = 0; i < Game.spriteSheetCount; i++)
 			{
 				if ((releasingFlags[i / 64] & ((long) 1 << (i % 64))) != 0)
 					sprites[i].release();
 			}

 			// Read sheets that need to be loaded, skip the rest
			for(i = 0; i < Game.spriteSheetCount; i++)
			{
				if ((acquiringFlags[i / 64] & ((long) 1 << (i % 64))) != 0)
				{
					sprites[i] = SpriteSheet.read(dataStream);
					if(Game.prebuildImages)
						sprites[i].buildImages(true);
				}
				else
					dataStream.skip(sheetOffsets[i+1] - sheetOffsets[i]);
			}
			dataStream.close();
			// Buffer sizing needs the tile sizes read above, so it runs last.
			computeViewCells();
		}
		catch (Exception e)
		{
			// Any read failure is only printed; fields assigned before the failure keep their new
			// values.
			e.printStackTrace();
		}
	}

	private void computeViewCells()
	{
		// Rounds the screen up to whole tiles and adds one; tileHeight 24 gives 320/24 = 13,
		// rounded up to 14, then 15.
		cellsAcross = (byte) (240 / tileWidth);
		cellsDown = (byte) (320 / tileHeight);
		if (240 % tileWidth != 0)
			cellsAcross++;
		if (320 % tileHeight != 0)
			cellsDown++;

		cellsAcross++;
		cellsDown++;
		allocBuffer();
	}

	public final int getTileAtPixel(byte layerIndex, int x, int y)
	{
		// No bounds check; tileWidth 16, tileHeight 16 and mapWidth 30 map pixel (40,33) to row 2,
		// column 2, index 62.
		return getTileAt(layerIndex, (y / tileHeight) * mapWidth + (x / tileWidth));
	}

	public final int getTileAt(byte layerIndex, int index)
	{
		switch (layerIndex)
		{
		case 0:
			// Only layer 0 is masked to 0..255; the other layers return signed bytes.
			return layer0[index] & 255;
		case 1:
			return layer1[index];
		case 2:
			return layer2[index];
		case 3:
			return layer3[index];
		default:
			return -1;
		}
	}

	public final short setTileAtPixel(byte layerIndex, int x, int y, byte tileValue)
	{
		// Returned index is truncated to short.
		int index = (y / tileHeight) * mapWidth + (x / tileWidth);
		setTileValue(layerIndex, tileValue, index);
		return (short) index;
	}

	public final short setTileAt(byte layerIndex, int x, int y, byte tileValue)
	{
		// Takes tile coordinates, not pixels.
		int index = y * mapWidth + x;
		setTileValue(layerIndex, tileValue, index);
		return (short) index;
	}

	private void setTileValue(byte layerIndex, byte tileValue, int index)
	{
		// Unknown layer indices are ignored.
		switch (layerIndex)
		{
		case 0:
			layer0[index] = tileValue;
			break;

		case 1:
			layer1[index] = tileValue;
			break;

		case 2:
			layer2[index] = tileValue;
			break;

		case 3:
			layer3[index] = tileValue;
			break;
		}
	}

	public final boolean isBlocked(int x, int y)
	{
		int position = (y / tileHeight) * mapWidth + (x / tileWidth);

		// Only the combined index is range-checked; anything outside the array counts as blocked.
		if (position < 0 || position >= layer0.length)
			return true;
		else if (layer2[position] == 1)
			return true;
		else
			return false;
	}

	public final void clearLayers()
	{
		// Drops per-level data; sprite sheets, the loaded-sheet bitset and the buffer stay.
		layer0 = null;
		layer1 = null;
		layer2 = null;
		layer3 = null;
		sheetIds = null;
		sheetEntries = null;
		spriteMap = null;
		spriteIndexMap = null;
		sheetIds2 = null;
		sheetEntries2 = null;
		spriteMap2 = null;
		spriteIndexMap2 = null;
	}

	public final void render(Graphics g, int cameraX, int cameraY)
	{
		int startCol = 0;
		int endCol = 0;
		int startRow = 0;
		int endRow = 0;
		int originalX = cameraX;
		int originalY = cameraY;

		if(scrollEnabled)
		{
			// Maps the camera's world range onto the view range; viewWidth 464 and worldWidth 800
			// give scaledX = cameraX*224/561, so cameraX 561 becomes 224.
			int scaledX = (cameraX * (viewWidth - 240)) / ((worldWidth + 1) - 240);
			cameraY = (cameraY * (viewHeight - 320)) / ((worldHeight + 1 )- 320);
			// Buffer columns at the screen's left and right edges, wrapped by bufferWidth.
			startCol = scaledX % bufferWidth;
			endCol = (scaledX + 240) % bufferWidth;
		}
		else
		{
			startCol = cameraX % bufferWidth;
			endCol = (cameraX + 240) % bufferWidth;
		}

		if(scrollEnabled)
		{
			// At or past the bottom the row is clamped and endRow stays 0, which takes the
			// split-row blit branch below.
			if(cameraY >= viewHeight - 320)
			{
				cameraY = viewHeight - 320;
				startRow = cameraY;
			}
			else
			{
				startRow = cameraY;
				endRow = (cameraY + 320) % (bufferHeight);
			}
		}
		else
		{
			startRow = cameraY % bufferHeight;
			endRow = (cameraY + 320) % (bufferHeight);
		}

		// When the end wraps below the start, the screen spans the buffer edge and is copied in
		// pieces. Example: bufferWidth 256 and startCol 200 give endCol 184, so 56 columns come
		// from 200 and 184 columns come from 0 at screen x 56.
		if(wrapEnabled)
		{
			if(endCol > startCol)
			{
				if(endRow > startRow)
				{
					blitBuffer(g,startCol, startRow, 240, 320, 0, 0);
				}
				else
				{
					blitBuffer(g, startCol, startRow, 240, 320 - endRow, 0, 0);
					blitBuffer(g, startCol, 0, 240, endRow, 0, 320 - endRow);
				}
			}
			else
			{
				if(endRow > startRow)
				{
					blitBuffer(g, startCol, startRow, 240 - endCol, 320, 0, 0);
					blitBuffer(g, 0, startRow, endCol, 320, 240 - endCol, 0);
				}
				else
				{
					blitBuffer(g, startCol, startRow, 240 - endCol, 320 - endRow, 0, 0);
					blitBuffer(g, startCol, 0, 240 - endCol, endRow, 0,  320 - endRow);
					blitBuffer(g, 0, startRow, endCol, 320 - endRow, 240 - endCol, 0);
					blitBuffer(g, 0, 0, endCol, endRow, 240 - endCol, 320 - endRow);
				}
			}
		}

		// Draws tiles on top of the buffer using the unscaled camera: tile row and column plus the
		// pixel offset inside the first tile.
		if(scrollEnabled && wrapEnabled)
		{
			int startYIndex = (short) (originalY / tileHeight);
			int startXIndex = (short) (originalX / tileWidth);
			byte posY = (byte) (originalY % tileHeight);
			byte posX = (byte) (originalX % tileWidth);
			drawTileRange(g, startXIndex, startYIndex, posX, posY);
 		}

		// Overlays go on after the map; the red and white flashes fill only on even frames, so
		// they blink.
		if(GameObject.blackout)
		{
			g.setColor(0x000000);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
		}
		if(GameObject.flashRed && Game.frameCount % 2 == 0)
		{
			g.setColor(0x00FF0000);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);

		}
		if(GameObject.flashWhite && Game.frameCount % 2 == 0)
		{
			g.setColor(0x00FFFFFF);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
		}
	}

	public static final boolean isFlagSet(byte flag)
	{
		// True if any bit of flag is set in Game.mapFlags.
		if ((Game.mapFlags & flag) != 0)
			return true;
		else
			return false;
	}

	public static final void updateScrollMode(int mapFlags)
	{
		// Flags 2 or 4 turn scrolling on with a 464x320 view; otherwise scrolling is off and
		// viewWidth/viewHeight keep their old values.
		if (isFlagSet((byte) 2)  || isFlagSet((byte) 4))
		{
			scrollEnabled = true;
			viewWidth = 464;
			viewHeight = 320;
			return;
		}
		scrollEnabled = false;
	}

	private void drawTileRange(Graphics g, int startX, int startY, int offsetX, int offsetY)
	{
		int row = startY;
		// Tile rows needed to cover 320 pixels, rounded up; the inclusive loop adds one more row
		// for the partial tile at the offset.
		int lastRow = startY + (((320 % tileHeight == 0) ? 320 : (((320 / tileHeight) + 1) * tileHeight)) / tileHeight);
		int col = startX;
		int lastCol = startX + (((240 % tileWidth == 0) ? 240 : (((240 / tileWidth) + 1) * tileWidth)) / tileWidth);
		for (row = startY; row <= lastRow; row++)
		{
			if (row < 0)
			{
				// Rows above the map are skipped, rows past the bottom end drawing, and columns
				// past the right edge move on to the next row.
				continue;
			}
			else if (row >= mapHeight)
			{
				return;
			}

			for (col = startX; col <= lastCol; col++)
			{
				if (col < 0)
				{
					continue;
				}
				else if (col >= mapWidth)
				{
					break;
				}

				// Shifts by the in-tile offset so the first tile may start partly off screen.
				int drawX = (col - startX) * tileWidth - offsetX;
				int drawY = (row - startY) * tileHeight - offsetY;
				int tileIndex = layer0[row * mapWidth + col];
				// -1 means an empty cell and stays -1; any other byte becomes 0..255.
				if (tileIndex != -1)
				{
					tileIndex &= 255;
				}

				// Layer 0 is drawn here only when scrolling is off.
				if(!scrollEnabled)
				{
					if (tileIndex >	-1)
					{
						// Two-step lookup: tile 3 reads spriteIndexMap[6] and [7] for the entry
						// and flags; entry 5 reads spriteMap[10] for the sheet and [11] for the
						// frame.
						byte value = spriteIndexMap[tileIndex << 1];
						byte flags = spriteIndexMap[(tileIndex << 1) + 1];
						tileIndex = value << 1;
						byte bIndex = spriteMap[tileIndex++];
						int frame = spriteMap[tileIndex];
						sprites[bIndex].drawFrame(g, frame, drawX, drawY, Graphics.LEFT | Graphics.TOP, flags);
					}
				}

				tileIndex = layer1[row * mapWidth + col];
				if (tileIndex != -1)
				{
					tileIndex &= 255;
				}
				if (tileIndex > -1)
				{
					// Layer 1 uses its own tables, with the entry and frame read unsigned.
					int mapIndex = spriteIndexMap2[tileIndex << 1] & 255;
					byte flags2 = spriteIndexMap2[(tileIndex << 1) + 1];
					tileIndex = mapIndex << 1;
					byte sheetIndex = spriteMap2[tileIndex++];
					int frame2 = spriteMap2[tileIndex] & 0xFF;
					sprites[sheetIndex].drawFrame(g, frame2, drawX, drawY, Graphics.LEFT | Graphics.TOP, flags2);
				}
			}
		}
	}

	private void allocBuffer()
	{
		int newWidth;
		// Width is the screen rounded up to whole tiles plus one tile; tileWidth 16 gives 256,
		// tileWidth 24 gives 264.
		if (240 % tileWidth == 0)
			newWidth = 240 + tileWidth;
		else
			newWidth = ((240 / tileWidth) + 2) * tileWidth;

		int newHeight;
		// Height gets two extra tiles when 320 divides evenly; tileHeight 16 gives 352, tileHeight
		// 24 gives (13+2)*24 = 360.
		if (320 % tileHeight == 0)
			newHeight = 320 + 2 * tileHeight;
		else
			newHeight = ((320 / tileHeight) + 2) * tileHeight;

		// The image is recreated and cleared only when its size changes, so levels with the same
		// tile size reuse the existing buffer contents.
		if (newWidth != bufferWidth || newHeight != bufferHeight)
		{
			bufferWidth = newWidth;
			bufferHeight = newHeight;
			buffer = Image.createImage(bufferWidth, bufferHeight);
			clearBuffer();
		}
	}

	public final void clearBuffer()
	{
		// Also fetches bufferGraphics, which redrawRegion draws into, so this must run before any
		// redraw.
		bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0x00000000);
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
	}

	private void blitBuffer(Graphics g, int startX, int startY, int width, int height, int destX, int destY)
	{
		// Clips to the destination and offsets the whole buffer so buffer point (startX,startY)
		// lands at (destX,destY), then restores the full-screen clip.
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - startX, destY - startY, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 240, 320);
	}

	public final void scrollTo(int xPos, int yPos, boolean force)
	{
		if(scrollEnabled)
		{
			// Same scaling as render, so the buffer holds the cells render will copy.
			xPos = (xPos * (viewWidth - 240)) / ((worldWidth + 1) - 240);
			yPos = (yPos * (viewHeight - 320)) / ((worldHeight + 1 )- 320);
		}

		// Visible tile span; xPos 100 with tileWidth 16 gives columns 6 through 6+15 = 21.
		int xIndex = xPos / tileWidth;
		int xIndex2 = xIndex + ((240 + tileWidth - 1) / tileWidth);
		int yIndex = yPos / tileHeight;
		int yIndex2 = yIndex + (320 / tileHeight) + 1;
		// A forced call repaints the whole span and records it, so the checks below find no
		// change.
		if (force)
		{
			redrawRegion(xIndex, yIndex, xIndex2, yIndex2);
			lastStartCol = xIndex;
			lastStartRow = yIndex;
			lastEndCol = xIndex2;
			lastEndRow = yIndex2;
		}
		// Repaints only the newly exposed columns; moving right from 6..21 to 7..22 repaints
		// column 22 alone.
		if ((lastStartCol != xIndex) || (lastEndCol != xIndex2))
		{
			int xIndexMin;
			int xIndexMax;
			if (lastStartCol < xIndex)
			{
				xIndexMin = lastEndCol + 1;
				xIndexMax = xIndex2;
			}
			else
			{
				xIndexMin = xIndex;
				xIndexMax = lastStartCol - 1;
			}
			redrawRegion(xIndexMin, yIndex, xIndexMax, yIndex2);
			lastStartCol = xIndex;
			lastEndCol = xIndex2;
		}
		// Rows are handled the same way, across the current column span.
		if ((lastStartRow != yIndex) || (lastEndRow != yIndex2))
		{
			int yIndexMin;
			int yIndexMax;
			if (lastStartRow < yIndex)
			{
				yIndexMin = lastEndRow + 1;
				yIndexMax = yIndex2;
			}
			else
			{
				yIndexMin = yIndex;
				yIndexMax = lastStartRow - 1;
			}
			redrawRegion(xIndex, yIndexMin, xIndex2, yIndexMax);
			lastStartRow = yIndex;
			lastEndRow = yIndex2;
		}
	}

	public final void redrawRegion(int xIndex, int yIndex, int xIndex2, int yIndex2)
	{
		int tileIndex = 0;
		// Clamps the range to the map so the cell index stays inside the layers.
		if (xIndex < 0)
			xIndex = 0;
		if (yIndex < 0)
			yIndex = 0;
		if (xIndex2 >= mapWidth)
			xIndex2 = mapWidth - 1;
		if (yIndex2 >= mapHeight)
			yIndex2 = mapHeight - 1;

		// Buffer position wraps by the buffer size, matching render's modulo start.
		int bufferY = (yIndex * tileHeight) % bufferHeight;
		int y = yIndex;
		while (y <= yIndex2)
		{
			int bufferX = (xIndex * tileWidth) % bufferWidth;
			for (int x = xIndex; x <= xIndex2; x++)
			{
				// Only layers 0 and 1 draw; on the third pass nothing matches, so every case ends
				// in continue.
				for (int i = 0; i < 3; i++)
				{
					int cellIndex = (mapWidth * y) + x;
					if (i == LAYER_0)
					{
						// Only bytes below -1 are masked, so -1 stays empty and, for example, -2
						// becomes 254.
						if ((tileIndex = this.layer0[cellIndex]) < -1)
							tileIndex &= 255;
					}
					else if ((i == LAYER_1) && ((tileIndex = this.layer1[cellIndex]) < -1))
					{
						tileIndex &= 255;
					}
					if (tileIndex < 0)
						continue;
					if (i == 0)
					{
						try
						{
							 int value = spriteIndexMap[tileIndex << 1] & 255;
							 byte flags = spriteIndexMap[(tileIndex << 1) + 1];
							 tileIndex = value << 1;
							 int sheetIndex = spriteMap[tileIndex++];
							 int frame = spriteMap[tileIndex] & 255;
							sprites[sheetIndex].drawFrame(bufferGraphics, frame, bufferX, bufferY, Graphics.LEFT | Graphics.TOP, flags);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						if (i == 1)
						{
							// Layer 1 is left out of the buffer when scrolling, because
							// drawTileRange draws it over the buffer then.
							if(scrollEnabled)
								continue;
							int mapIndex = spriteIndexMap2[tileIndex << 1] & 255;
							byte flags2 = spriteIndexMap2[(tileIndex << 1) + 1];
							tileIndex = mapIndex << 1;
							int sheetIndex2 = spriteMap2[tileIndex++];
							int frame2 = spriteMap2[tileIndex] & 255;
							sprites[sheetIndex2].drawFrame(bufferGraphics, frame2, bufferX, bufferY, Graphics.LEFT | Graphics.TOP, flags2);
						}
						continue;
					}
				}
				// Steps to the next buffer cell, wrapping back to the left edge.
				bufferX += tileWidth;
				if (bufferX >= bufferWidth)
					bufferX -= bufferWidth;
			}
			bufferY += tileHeight;
			if (bufferY >= bufferHeight)
				bufferY -= bufferHeight;
			y++;
		}
	}
}
