import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Shared storage of all save slots (SaveManager keeps it in RMS_RZSG_PUB record 1)
 * and the help pager of the pause menu.
 */
public final class Warehouse {
	// stored consumables and equipment, keyed by getPackedKey() + ""
	public static Hashtable items = new Hashtable();
	public static Hashtable equipment = new Hashtable();

	// help pager
	public static int helpPage;
	public static int helpPageCount;
	private static String[] helpLines;

	// help box
	private static final int HELP_X = 12;
	private static final int HELP_Y = 30;
	private static final int HELP_W = 216;
	private static final int HELP_H = 250;

	public static final void reset() {
		items.clear();
		equipment.clear();
	}

	// stacks count copies onto the stored item of the same name (like Hero.addItems)
	public static final void depositCopies(Item item, int count) {
		Enumeration e = items.elements();
		while (e.hasMoreElements()) {
			Item stored = (Item) e.nextElement();
			if (Item.sameName(stored, item)) {
				// When a stack exists, the passed item is not stored; only its count is added.
				stored.attrs[2] += count;
				return;
			}
		}
		// A new item keeps its own count plus count.
		item.attrs[2] += count;
		items.put(item.getPackedKey() + "", item);
	}

	// stores one piece of equipment under a key above every stored one of its kind (like Hero.addEquipment)
	public static final void depositItem(Item item) {
		short maxKey = 0;
		Enumeration e = equipment.elements();
		while (e.hasMoreElements()) {
			Item stored = (Item) e.nextElement();
			if (stored.getIndex() == item.getIndex()) {
				// Highest packed key among stored pieces with the same index; 0 when there are
				// none.
				maxKey = stored.getPackedKey() > maxKey ? stored.getPackedKey() : maxKey;
			}
		}
		// With a highest stored key of 205 and attrs[3] 0, attrs[3] becomes 305.
		item.attrs[3] = (short) (item.attrs[3] + maxKey + 100);
		// Equipment is always stored one piece per entry.
		item.attrs[2] = 1;
		equipment.put(item.getPackedKey() + "", item);
	}

	private static int linesPerPage() {
		int n = (HELP_H - 8) / RectLayout.lineHeight();
		// At least one line per page, so loadHelp never divides by zero.
		return n > 0 ? n : 1;
	}

	// splits the help text ('|' breaks) into the lines of the help box; a page is the lines that fit
	public static final void loadHelp(String text) {
		helpLines = text == null ? null : GameUtil.wrapText(text, Fonts.smallFont, HELP_W - 8);
		int count = helpLines == null ? 0 : helpLines.length;
		int perPage = linesPerPage();
		// Rounds up: 25 lines at 10 per page is 3 pages. Null text gives 0 pages.
		helpPageCount = (count + perPage - 1) / perPage;
		helpPage = 0;
	}

	public static final void drawHelp(Graphics g) {
		GameUtil.fillQuad(g, HELP_X, HELP_Y, HELP_W, HELP_H, 0x99000000);
		if (helpLines == null) {
			return;
		}
		int perPage = linesPerPage();
		int lineH = RectLayout.lineHeight();
		// The last page may be shorter; the loop stops at the end of helpLines.
		for (int i = 0; i < perPage && helpPage * perPage + i < helpLines.length; i++) {
			Text.drawOutlinedText(g, helpLines[helpPage * perPage + i], HELP_X + 4, HELP_Y + 4 + i * lineH, Graphics.TOP | Graphics.LEFT,
					0xffffff, -1);
		}
		Text.drawOutlinedText(g, (helpPage + 1) + "/" + helpPageCount, 120, HELP_Y + HELP_H + 4, Graphics.TOP | Graphics.HCENTER, 0xffffff, -1);
	}
}
