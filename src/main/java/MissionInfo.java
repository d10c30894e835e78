/*
 * Loads mission text from a binary stream into a static registry indexed by an id byte, and
 * formats the objective text for display. loadRegistry must run before registry entries are read.
 * Each record's unused fields are read and dropped so the stream stays aligned for the next
 * record.
 */
import java.io.DataInputStream;

public final class MissionInfo {
	public static MissionInfo[] registry = new MissionInfo[127];
	public short typeId;
	public String name;
	public String description;
	public static int activeIndex = -1;
	public static String labelPrefix = "目标:";
	/**
	 * Returns the prefix and the description, each followed by '|'.
	 */
	public final String describe() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append(new StringBuffer().append(labelPrefix).append("|").toString());
		buffer.append(new StringBuffer().append(description).append("|").toString());
		return buffer.toString();
	}
	public static final void loadRegistry(DataInputStream stream) throws Exception {
		short count = stream.readShort();
		// A repeated id replaces the earlier entry.
		for (int i = 0; i < count; ++i) {
			byte id = stream.readByte();
			stream.readByte();
			MissionInfo info = new MissionInfo();
			registry[id] = info;
			info.name = stream.readUTF();
			info.description = stream.readUTF();
			stream.readUTF();
			stream.readUTF();
			// Each of the four optional blocks starts with a byte, and its values follow only when
			// that byte is 1.
			if (stream.readByte() == 1) {
				stream.readShort();
				stream.readByte();
				stream.readShort();
			}
			if (stream.readByte() == 1) {
				stream.readShort();
				stream.readByte();
				stream.readShort();
			}
			if (stream.readByte() == 1) {
				stream.readShort();
				stream.readShort();
			}
			if (stream.readByte() == 1) {
				stream.readShort();
				stream.readShort();
			}
		}
	}
}
