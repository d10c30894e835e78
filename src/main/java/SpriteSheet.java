import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Data structure for holding the contents of sprite sheet.
 * 
 * 
 */
public final class SpriteSheet {

	private boolean indexed;
	private short frameCount;
	private short[] frameSizes;
	private short[] framePositions;
	private byte paletteCount;
	private short paletteLength;
	private byte[] paletteData;
	private byte[] pngData;
	private Image[] paletteImages;
	private Image[] frameImages;
	private int currentPalette;
	/** image of the current palette */
	public Image currentImage;
	private boolean released;

	public final void setPalette(int i) {
		// Non-palettized sheets hold a single image and ignore palette changes.
		if (paletteLength <= 0)
			return;
		if (i == currentPalette)
			return;
		if (i < 0 || i >= paletteCount)
			throw new IllegalArgumentException(
					"ContractionMLG->setPallette():Pallette index is illegal!");

		if (i != currentPalette) {
			currentPalette = i;
			currentImage = null;

			// After buildImages(true), frames come from frameImages, so currentImage stays null.
			if (released)
				return;

			// Each palette's image is built once and cached. Once every palette has one, the raw
			// PNG and palette bytes are dropped.
			if (paletteImages[currentPalette] != null) {
				currentImage = paletteImages[currentPalette];
				return;
			}

			replacePalette(pngData, paletteData, currentPalette, paletteLength);
			currentImage = paletteImages[currentPalette] = Image
					.createImage(pngData, 0, pngData.length);

			// release the palette and PNG data once all palettes have been
			// built.
			for (i = 0; i < paletteCount; i++) {
				if (paletteImages[i] == null)
					return;
			}

			paletteData = null;
			pngData = null;
		}
	}

	/**
	 * Replaces the palette in the specified PNG image data block with the
	 * palette located at the specified index in the palette data array.
	 * 
	 * @param png
	 *            the PNG image data to modify.
	 * @param data
	 *            the palette data, which consists of a set of fixed-length RGB
	 *            palettes sequentially packed.
	 * @param index
	 *            the index of the palette to use.
	 * @param length
	 *            the length in bytes of each palette.
	 */
	private void replacePalette(byte[] png, byte[] data, int index, int length) {
		// The scan starts at 8, past the PNG signature. Each chunk is 4 length + 4 type + n data +
		// 4 CRC bytes, hence the step n + 12. Finding PLTE is the only stop.
		int i = 8, n;

		i = 8;
		// skip chunks (length + type + data + CRC) until the PLTE chunk
		for (i = 8; true; i += n + 12) {
			n = ((png[i] & 0xFF) << 24) + ((png[i + 1] & 0xFF) << 16)
					+ ((png[i + 2] & 0xFF) << 8) + (png[i + 3] & 0xFF);
			if (png[i + 4] == 'P' && png[i + 5] == 'L' && png[i + 6] == 'T'
					&& png[i + 7] == 'E')
				break;
		}
		// Copies n bytes, so each stored palette must be exactly as long as the PLTE data.
		System.arraycopy(data, index * length, png, i + 8, n);

		// The chunk CRC covers type and data (n + 4 bytes) and is written right after them.
		writeCrc(png, i + 4, n + 4);
	}

	private static int[] crcTable;

	private static void initCrcTable() {
		crcTable = new int[256];
		for (int i = 0; i < 256; i++) {
			int value = i;

			for (int j = 0; j < 8; j++) {
				if ((value & 1) == 1) {
					// This builds the table for the reflected CRC-32 polynomial used by PNG chunk
					// CRCs.
					value = 0xEDB88320 ^ (value >>> 1);
				} else {
					value >>>= 1;
				}
			}

			crcTable[i] = value;
		}
	}

	private static void writeCrc(byte[] data, int offset, int length) {
		int crc = 0xFFFFFFFF;
		int end = offset + length;
		if (crcTable == null)
			initCrcTable();

		for (int i = offset; i < end; i++) {
			// The & 0xFF drops the sign extension of the byte.
			crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}

		crc = ~crc;
		data[end] = (byte) ((crc & 0xFF000000) >> 24);
		data[end + 1] = (byte) ((crc & 0x00FF0000) >> 16);
		data[end + 2] = (byte) ((crc & 0x0000FF00) >> 8);
		data[end + 3] = (byte) ((crc & 0x000000FF));
	}

	/**
	 * Share frame info with the specified SpriteSheet object and set the
	 * palette of this sheet to the one specified, unless this sheet holds its
	 * own frame info.
	 */
	public final void copyFrom(SpriteSheet sheet, int palette) {
		// Sheets with their own frame info keep it and keep their palette.
		if (!indexed) {
			frameSizes = sheet.frameSizes;
			framePositions = sheet.framePositions;
			setPalette(palette);
		}
	}

	/**
	 * Draws the specified frame of the specified sprite sheet at the specified
	 * location in the specified graphics object.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y, int anchor,
			int transform) {

		int frameIndex = frame << 1, w = frameSizes[frameIndex], h = frameSizes[frameIndex + 1];

		if (currentImage == null) {
			// frameImages is palette-major: with frameCount 10, palette 2 and frame 3 give index
			// 23.
			Game.drawRegion(g, frameImages[frame + (frameCount * currentPalette)], 0, 0,
					w, h, x, y, anchor, transform);
		} else {
			frameIndex = frame << 1;
			int u = framePositions[frameIndex], v = framePositions[frameIndex + 1];

			Game.drawRegion(g, currentImage, u, v, w, h, x, y, anchor, transform);
		}
	}

	public final Image[] buildImages(boolean release) {
		int j = 0;

		for (int i = 0; i < paletteCount; i++) {
			// Switches currentImage to this palette's full image before frames are cut from it, so
			// this has to run before any release.
			setPalette(i);

			for (int h = 0; h < frameCount; h++) {
				int hOffset = h << 1;
				short u = framePositions[hOffset], v = framePositions[hOffset + 1], w = frameSizes[hOffset], hh = frameSizes[hOffset + 1];

				frameImages[j++] = Image.createImage(currentImage, u, v, w, hh,
						0);
			}
		}

		this.released = release;
		if (release) {
			framePositions = null;
			paletteData = null;
			pngData = null;

			paletteImages = null;
			currentImage = null;
		}

		// reset the palette to a guaranteed-valid condition
		currentPalette = -1;
		// currentPalette was set to -1 so this call is not skipped. With release it leaves
		// currentImage null, which sends drawFrame to frameImages.
		setPalette(0);

		return frameImages;
	}

	public final int frameWidth(int i) {
		return frameSizes[i << 1];
	}

	public final int frameHeight(int i) {
		return frameSizes[(i << 1) + 1];
	}

	/**
	 * Reads sprite sheet data from the current position of the specified data
	 * input stream. When the method returns, the position of the stream will
	 * immediately follow the sprite sheet data.
	 * 
	 * @return the sprite sheet loaded.
	 * @throws Exception
	 *             if reading or image creation fails.
	 */
	public final static SpriteSheet read(DataInputStream is) throws Exception {

		SpriteSheet result = new SpriteSheet();

		// A flag of 0 means this sheet carries its own frame sizes and positions; otherwise they
		// must come from copyFrom.
		result.indexed = is.readByte() == 0;
		result.frameCount = is.readShort();

		if (result.indexed) {
			// Load frame sizes.
			result.frameSizes = new short[result.frameCount << 1];
			for (int i = 0; i < result.frameCount; i++) {
				result.frameSizes[i << 1] = is.readShort();
				result.frameSizes[(i << 1) + 1] = is.readShort();
			}

			// Load frame positions.
			result.framePositions = new short[result.frameCount << 1];
			for (int i = 0; i < result.frameCount; i++) {
				result.framePositions[i << 1] = is.readShort();
				result.framePositions[(i << 1) + 1] = is.readShort();
			}
		}

		result.paletteCount = is.readByte();
		result.paletteImages = new Image[result.paletteCount];

		result.paletteLength = is.readShort();
		if (result.paletteLength > 0) {
			// Read the palettes and the PNG data.
			result.paletteData = new byte[result.paletteCount
					* result.paletteLength];
			is.readFully(result.paletteData);
			int pngLength = is.readInt();
			result.pngData = new byte[pngLength];
			is.readFully(result.pngData);
			result.frameImages = new Image[result.frameCount
					* result.paletteCount];

			// initialize the current image
			result.currentPalette = -1;
			// currentPalette is -1 first because its default of 0 would make setPalette(0) return
			// early.
			result.setPalette(0);
		}

		// non-palettized format
		else {
			int pngLength = is.readInt();
			byte[] png = new byte[pngLength];
			is.readFully(png);

			result.currentImage = Image.createImage(png, 0, png.length);
		}

		return result;
	}

	public final void release() {

		// drawFrame and the frame size getters need frameSizes, so nothing may be drawn after
		// this.
		frameSizes = null;
		framePositions = null;
		paletteData = null;
		pngData = null;
		paletteImages = null;
		frameImages = null;

		paletteData = null;
		pngData = null;
		currentImage = null;
		frameImages = null;
	}
}
