import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animation tables filled by load. Frames are drawn from parts in the static partTable, which
 * every instance shares.
 */
public final class AnimationData {
	/**
	 * Scratch buffers returned by getSlotRange: B for kind 1, A for kind 2. Each call of a kind
	 * overwrites the array that the previous call of that kind returned.
	 */
	private static short[] tmpSlotA = new short[4];
	private static short[] tmpSlotB = new short[4];
	short[] currentIndices;
	short[] defaultIndices;
	static SpriteSheet[] partTable;
	public short entryCount;
	short[] baseIndices;
	private short[][] primarySlots;
	short[][] alternateSlots;
	private short frameRefCount;
	int[] packedFrames;
	private short segmentCount;
	byte[] segmentIndex;
	byte[] segmentLengths;
	short[] segmentStarts;
	private short partRecordCount;
	int[] partRecords;
	public short cellCount;
	private byte[] cellStates;
	public byte[] cellLengths;
	public short[] cellStarts;
	private short stepCount;
	public short[] cellInfo;
	private short rangePrimaryCount;
	private short rangeSecondaryCount;
	short[] rangesPrimary;
	short[] rangesSecondary;
	private short stateCount;
	private byte[] stateData;

	public static final void setPartTable(SpriteSheet[] parts) {
		partTable = parts;
	}
	public static final SpriteSheet[] getPartTable() {
		return partTable;
	}
	/**
	 * Draws the frame in cursor[0] with the given pose and leaves the cursor unchanged.
	 */
	public final void drawFrame(Graphics graphics, int animation, short[] cursor, int x, int y, boolean flip,
			short[] pose) {
		this.drawPose(graphics, animation, cursor[0], x, y, flip, pose);
	}
	/**
	 * The cursor advances after drawing, so each call shows the next tick.
	 */
	public final void drawFrameDefault(Graphics graphics, int animation, short[] cursor, int x, int y, boolean flip) {
		this.drawPose(graphics, animation, cursor[0], x, y, flip, this.defaultIndices);
		this.advanceCursor((short) animation, cursor);
	}
	public final void drawPose(Graphics graphics, int animation, int frame, int x, int y, boolean flip,
			short[] pose) {
		int i;
		int slot;
		int param;
		if (pose == null) {
			pose = this.defaultIndices;
		}
		for (i = 0; i < this.entryCount; ++i) {
			// high byte selects an alternate slot, low byte is passed to the sprite sheet
			slot = pose[i] >> 8 & 255;
			param = pose[i] & 255;
			// Example: pose 0x0203 selects alternateSlots[i][1] and passes 3. A high byte of 0
			// keeps the base index.
			this.currentIndices[i] = slot == 0 ? this.baseIndices[i]
					: this.alternateSlots[i][slot - 1];
			partTable[this.currentIndices[i]].copyFrom(partTable[this.baseIndices[i]],
					param);
		}
		// This must follow the loop, because findPart reads the currentIndices set there.
		this.drawParts(graphics, animation, frame, x, y, flip);
	}
	public final void drawPoseCurrent(Graphics graphics, int animation, int frame, int x, int y, boolean flip) {
		this.drawPose(graphics, animation, frame, x, y, flip, this.defaultIndices);
	}
	public final void drawParts(Graphics graphics, int animation, int frame, int x, int y, boolean flip) {
		// Each frame owns two shorts in cellInfo, starting at cellStarts[animation] + 2 * frame.
		// The first short holds the segment in bits 0-9 and the duration in bits 10-14. The second
		// holds flags. Example: start 40, frame 3 reads cellInfo[46].
		int segment = this.cellInfo[this.cellStarts[animation] + (frame << 1)] >> 0 & 1023;
		// A segment with no length entry draws nothing.
		if (segment >= this.segmentLengths.length) {
			return;
		}
		for (int i = 0; i < this.segmentLengths[segment]; ++i) {
			int record = this.segmentStarts[segment] + i;
			// record layout: transform (3 bits), frame ref (10 bits), signed x (9 bits), signed y (9 bits)
			int frameRef = this.partRecords[record] >> 18 & 1023;
			int offsetX = this.partRecords[record] >> 9 & 511;
			int offsetY = this.partRecords[record] & 511;
			int transform = this.partRecords[record] >> 28 & 7;
			// Sign-extends the 9-bit offsets to the range -256..255. For example, 496 becomes -16.
			if ((offsetX & 256) != 0) {
				offsetX |= -512;
			}
			if ((offsetY & 256) != 0) {
				offsetY |= -512;
			}
			// findPart matches the sheet id against baseIndices; it is not used directly as a
			// partTable index.
			int sheetId = this.packedFrames[frameRef] >> 16 & '\uffff';
			int frameId = this.packedFrames[frameRef] & '\uffff';
			SpriteSheet sheet = this.findPart(sheetId);
			// Flipping swaps transform codes 0/4 and 2/5, and sends 1 to 6 and 3 to 7. Codes 6 and
			// 7 are left as they are.
			if (flip) {
				if (transform == 0) {
					transform = 4;
				} else if (transform == 4) {
					transform = 0;
				} else if (transform == 2) {
					transform = 5;
				} else if (transform == 5) {
					transform = 2;
				} else if (transform == 1) {
					transform = 6;
				} else if (transform == 3) {
					transform = 7;
				}

				// Codes 6 and 7 mirror using the frame height in place of its width. Example:
				// offsetX 10 with width 24 gives -34, the mirror of the span 10..34.
				if (transform == 6 || transform == 7) {
					offsetX = -offsetX - sheet.frameHeight(frameId);
				} else {
					offsetX = -offsetX - sheet.frameWidth(frameId);
				}
			}

			sheet.drawFrame(graphics, frameId, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT, transform);
		}

	}
	/**
	 * Linear search by sheet id. An id missing from baseIndices leaves i at entryCount, and the
	 * lookup throws ArrayIndexOutOfBoundsException.
	 */
	SpriteSheet findPart(int sheetId) {
		int i;
		for (i = 0; i < this.entryCount && this.baseIndices[i] != sheetId; ++i) {
		}
		return partTable[this.currentIndices[i]];
	}
	/**
	 * On first use this creates an all-zero default pose, which keeps every base index. It returns
	 * a copy, so callers can change it without touching the default.
	 */
	public final short[] copyDefaultIndices() {
		if (this.defaultIndices == null) {
			this.defaultIndices = new short[this.entryCount];
		}

		short[] copy = new short[this.entryCount];
		System.arraycopy(this.defaultIndices, 0, copy, 0, this.entryCount);
		return copy;
	}
	/**
	 * Each segment has two bytes in segmentIndex, one per kind, and each range is four shorts.
	 * Example: segment 3 with kind 2 reads segmentIndex[7]; a value of 5 there copies
	 * rangesSecondary[20..23]. Any other kind returns null.
	 */
	public final short[] getSlotRange(byte kind, int animation, int frame) {
		int index = this.cellInfo[this.cellStarts[animation] + (frame << 1)] >> 0 & 1023;
		switch (kind) {
			case 1 :
				index = (this.segmentIndex[index << 1] & 255) << 2;
				System.arraycopy(this.rangesPrimary, index, tmpSlotB, 0, 4);
				return tmpSlotB;
			case 2 :
				index = (this.segmentIndex[(index << 1) + 1] & 255) << 2;
				System.arraycopy(this.rangesSecondary, index, tmpSlotA, 0, 4);
				return tmpSlotA;
			default :
				return null;
		}
	}
	public final boolean hasFlag(int animation, int frame) {
		// Tests the whole second short of the frame; any set bit counts.
		return this.cellInfo[this.cellStarts[animation] + (frame << 1) + 1] != 0;
	}
	/**
	 * The four nibble getters split the frame's second short. For 0x1234 they give 4, 3, 2 and 1
	 * for nibbles 0 to 3.
	 */
	public final int getNibble0(int animation, int frame) {
		return this.cellInfo[this.cellStarts[animation] + (frame << 1) + 1] & 15;
	}
	public final int getNibble1(int animation, int frame) {
		return (this.cellInfo[this.cellStarts[animation] + (frame << 1) + 1] & 240) >> 4;
	}
	public final int getNibble2(int animation, int frame) {
		return (this.cellInfo[this.cellStarts[animation] + (frame << 1) + 1] & 3840) >> 8;
	}
	public final int getNibble3(int animation, int frame) {
		return (this.cellInfo[this.cellStarts[animation] + (frame << 1) + 1] & '\uf000') >> 12;
	}
	public final int getCellLength(int animation) {
		return this.cellLengths[animation];
	}
	public final int getCellSize(int animation, int frame) {
		return this.cellInfo[this.cellStarts[animation] + (frame << 1)] >> 10 & 31;
	}
	/**
	 * cursor[0] is the frame and cursor[1] the tick within it. After the last frame the cursor
	 * wraps to {0,0}. A duration of 0 still lasts one tick, because the test follows the
	 * increment.
	 */
	public final void advanceCursor(short animation, short[] cursor) {
		++cursor[1];
		if (cursor[1] >= (this.cellInfo[this.cellStarts[animation] + (cursor[0] << 1)] >> 10 & 31)) {
			cursor[1] = 0;
			++cursor[0];
			if (cursor[0] >= this.cellLengths[animation]) {
				cursor[0] = 0;
			}
		}

	}
	/**
	 * Sections are read in a fixed order, and every count is a signed short. segmentStarts and
	 * cellStarts hold count + 1 entries.
	 */
	public static final AnimationData load(DataInputStream stream) throws Exception {
		AnimationData data;
		int count = (data = new AnimationData()).entryCount = stream.readShort();
		data.baseIndices = new short[count];
		data.currentIndices = new short[count];
		data.primarySlots = new short[count][];
		data.alternateSlots = new short[count][];

		int i;
		for (i = 0; i < data.entryCount; ++i) {
			data.baseIndices[i] = stream.readShort();
			data.currentIndices[i] = data.baseIndices[i];
		}

		short slotCount;
		for (i = 0; i < data.entryCount; ++i) {
			slotCount = stream.readShort();
			data.primarySlots[i] = new short[slotCount];

			for (int j = 0; j < slotCount; ++j) {
				data.primarySlots[i][j] = stream.readShort();
			}
		}

		byte altCount;
		for (i = 0; i < data.entryCount; ++i) {
			altCount = stream.readByte();
			data.alternateSlots[i] = new short[altCount];

			for (int j = 0; j < altCount; ++j) {
				data.alternateSlots[i][j] = stream.readShort();
			}
		}

		data.frameRefCount = stream.readShort();
		data.packedFrames = new int[data.frameRefCount];

		for (i = 0; i < data.frameRefCount; ++i) {
			data.packedFrames[i] = stream.readInt();
		}

		data.segmentCount = stream.readShort();
		// Two bytes per segment: the primary and the secondary range index.
		data.segmentIndex = new byte[data.segmentCount << 1];
		stream.read(data.segmentIndex);
		data.segmentLengths = new byte[data.segmentCount];
		stream.read(data.segmentLengths);
		data.segmentStarts = new short[data.segmentCount + 1];

		for (i = 0; i < data.segmentStarts.length; ++i) {
			data.segmentStarts[i] = stream.readShort();
		}

		data.partRecordCount = stream.readShort();
		data.partRecords = new int[data.partRecordCount];

		for (i = 0; i < data.partRecordCount; ++i) {
			data.partRecords[i] = stream.readInt();
		}

		data.cellCount = stream.readShort();
		data.cellStates = new byte[data.cellCount];
		stream.read(data.cellStates);
		data.cellLengths = new byte[data.cellCount];
		stream.read(data.cellLengths);
		data.cellStarts = new short[data.cellCount + 1];

		for (i = 0; i < data.cellStarts.length; ++i) {
			data.cellStarts[i] = stream.readShort();
		}

		data.stepCount = stream.readShort();
		// Two shorts per step, matching the pair the frame getters read.
		data.cellInfo = new short[data.stepCount << 1];

		for (i = 0; i < data.cellInfo.length; ++i) {
			data.cellInfo[i] = stream.readShort();
		}

		data.rangePrimaryCount = stream.readShort();
		data.rangeSecondaryCount = stream.readShort();
		data.rangesPrimary = new short[data.rangePrimaryCount << 2];
		data.rangesSecondary = new short[data.rangeSecondaryCount << 2];

		for (i = 0; i < data.rangesPrimary.length; ++i) {
			data.rangesPrimary[i] = stream.readShort();
		}

		for (i = 0; i < data.rangesSecondary.length; ++i) {
			data.rangesSecondary[i] = stream.readShort();
		}

		data.stateCount = stream.readShort();
		// Five bytes per state record.
		data.stateData = new byte[data.stateCount * 5];
		stream.read(data.stateData);
		// Ensures defaultIndices exists before any draw.
		data.copyDefaultIndices();
		return data;
	}
	// container: short aniCount, {int len, record}; short sheetCount, {int len, SpriteSheet record}; len 0 = empty slot
	public static final void load(String path, int[] ids, AnimationData[] out, SpriteSheet[] sheets) {
		try {
			// A relative path resolves against java.lang.String's package, so path needs a leading
			// slash.
			DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream(path));
			int count = stream.readShort();
			boolean[] loaded = new boolean[count];
			int i;
			for (i = 0; i < count; ++i) {
				int len = stream.readInt();
				boolean wanted = ids == null;
				for (int j = 0; ids != null && j < ids.length; ++j) {
					wanted |= ids[j] == i;
				}
				if (len > 0 && wanted && i < out.length) {
					out[i] = load(new DataInputStream(new ByteArrayInputStream(readRecord(stream, len))));
					loaded[i] = true;
				} else {
					skipRecord(stream, len);
				}
			}

			int sheetCount = stream.readShort();
			// One bit per sheet id, sized for the larger count plus one spare word. For example,
			// 70 ids need 2 longs.
			long[] bitmap = new long[(Math.max(sheetCount, sheets.length) >> 6) + 1];
			// The bitmap must be complete before the sheet section, because it decides which
			// sheets are read.
			for (i = 0; i < count; ++i) {
				if (loaded[i]) {
					out[i].fillBitmap(bitmap);
				}
			}
			for (i = 0; i < sheetCount; ++i) {
				int len = stream.readInt();
				if (len > 0 && i < sheets.length && sheets[i] == null
						&& (bitmap[i / 64] & 1L << i % 64) != 0) {
					sheets[i] = SpriteSheet.read(new DataInputStream(new ByteArrayInputStream(readRecord(stream, len))));
				} else {
					skipRecord(stream, len);
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static byte[] readRecord(DataInputStream stream, int len) throws Exception {
		byte[] record = new byte[len];
		stream.readFully(record);
		return record;
	}
	/**
	 * skipBytes may skip fewer bytes or none. Reading one byte forces progress and raises
	 * EOFException at end of stream instead of looping.
	 */
	private static void skipRecord(DataInputStream stream, int len) throws Exception {
		while (len > 0) {
			int n = stream.skipBytes(len);
			if (n <= 0) {
				stream.readByte();
				n = 1;
			}
			len -= n;
		}
	}
	/**
	 * Marks every base and alternate sheet id. Ids must be non-negative and below 64 times the
	 * bitmap length.
	 */
	public final void fillBitmap(long[] bitmap) {
		for (int i = 0; i < this.baseIndices.length; ++i) {
			bitmap[this.baseIndices[i] / 64] |= 1L << this.baseIndices[i] % 64;

			for (int j = 0; j < this.alternateSlots[i].length; ++j) {
				bitmap[this.alternateSlots[i][j] / 64] |= 1L
						<< this.alternateSlots[i][j] % 64;
			}
		}
	}
	/**
	 * The start tables and slot lists are kept. Any later lookup that reads a cleared table throws
	 * NullPointerException.
	 */
	public final void releaseData() {
		this.packedFrames = null;
		this.segmentIndex = null;
		this.segmentLengths = null;
		this.partRecords = null;
		this.cellStates = null;
		this.cellLengths = null;
		this.cellInfo = null;
		this.rangesPrimary = null;
		this.rangesSecondary = null;
		this.stateData = null;
	}
	/**
	 * State records are five bytes: flags at 0, time at 1, value at 3.
	 */
	public final int getStateFlags(int cell) {
		return this.stateData[this.cellStates[cell] * 5 + 0];
	}
	public final int getStateTime(int cell) {
		return this.stateData[this.cellStates[cell] * 5 + 1];
	}
	public final int getStateValue(int cell) {
		return this.stateData[this.cellStates[cell] * 5 + 3];
	}
	/**
	 * Sum of the frame durations, in ticks.
	 */
	public final int getTotalSize(int animation) {
		int total = 0;

		for (int i = 0; i < this.cellLengths[animation]; ++i) {
			total += this.cellInfo[this.cellStarts[animation] + (i << 1)] >> 10 & 31;
		}

		return total;
	}
	/**
	 * Ticks elapsed up to the cursor. Durations 3, 2, 4 with cursor {2,1} give 3 + 2 + 1 = 6.
	 */
	public final int getOffsetAt(int animation, short[] cursor) {
		int offset = 0;

		for (int i = 0; i < cursor[0]; ++i) {
			offset += this.cellInfo[this.cellStarts[animation] + (i << 1)] >> 10 & 31;
		}

		offset += cursor[1];
		return offset;
	}
}
