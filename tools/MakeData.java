/*
 * MakeData: writes every data file the game opens, under src/main/resources/bin/.
 * Run from the repository root:   java tools/MakeData.java      (JDK 17, no other dependency)
 * font.bin and the PNG labels are drawn with the CJK font of Debian's fonts-wqy-zenhei
 * (apt-get install fonts-wqy-zenhei); it is needed only to remake the files, the output is committed.
 *
 * Output: PNG placeholders (sp/*, HUD and Game images), music.bin (18 clips at MusicPlayer.OFFSETS),
 * font.bin (12 px glyphs of every string literal in src/main/java plus printable ASCII and the data texts),
 * gameData.bin, anim.bin and uires.bin (container: short n, {int len, AnimationData record}; short m,
 * {int len, SpriteSheet record}), uiform.bin (menu layout, see ui()), map.bin (TileMap, levels 0..5, 4 sheet slots),
 * mission.bin, level.bin, scene.bin (see scenes()).
 *
 * Animation ids (Game.animations, anim.bin; all use sheet 0, one atlas PNG):
 *   0 hero 铁面, 1 hero 钢叉, 2 ride-mode hero, 3 effects + item/skill icons (Game.effectSprites = animIndex = 3,
 *   also the Enemy3 pickup template: attributes[7] = icon action), 4 pet (Player2.ANIM_ID), 5 melee enemy, 6 boss,
 *   7 ranged enemy (BattleState), 8 NPC, 9 crate (CastSkill), 10 explosive barrel (CastSkill trap),
 *   11 energy tube (Jumper), 33 result grade S/A/B/C, 68 and 75 town hero (Hero.setInTown).
 * Class ids (level.bin, attributes[0]): 0 Hero (flag 4, role 1), 1 Enemy, 3 BattleState, 5 CastSkill, 6 Enemy3,
 *   7 Jumper, 8 Npc (mobType 16), 15 Player2, 16 boss Enemy (flag 16), 88 Skill debris; 89 classes.
 * Actor ids: 0 hero, 1.. level actors, 26 Enemy3 pickup template, 27 Jumper energy-tube template.
 * Sprites face right; the engine mirrors them when attributes[16] == 0, so their labels are symmetric glyphs.
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class MakeData {
	static final String OUT = "src/main/resources/bin/";
	static Font CJK;
	static TreeSet<Character> chars = new TreeSet<>();

	/** Big-endian writer into a byte array that remembers every character of its texts. */
	static class W extends DataOutputStream {
		W() { super(new ByteArrayOutputStream()); }
		byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
		/**
		 * writeShort keeps the low 16 bits, so values from -32768 to 65535 round-trip and others
		 * wrap.
		 */
		W s(int... v) throws IOException { for (int x : v) writeShort(x); return this; }
		W b(int... v) throws IOException { for (int x : v) writeByte(x); return this; }
		W i(int... v) throws IOException { for (int x : v) writeInt(x); return this; }
		/**
		 * Every text written through u() lands in chars, which font() turns into glyphs. writeUTF
		 * throws past 65535 encoded bytes.
		 */
		W u(String... v) throws IOException { for (String x : v) { for (char c : x.toCharArray()) chars.add(c); writeUTF(x); } return this; }
		/**
		 * writeByte keeps only the low 8 bits, so lists written by n() must hold fewer than 256
		 * entries.
		 */
		W n(int[] v) throws IOException { writeByte(v.length); return s(v); }      // byte count + shorts
		W l(int[] v) throws IOException { writeShort(v.length); return s(v); }     // short count + shorts
		W rec(byte[] r) throws IOException { writeInt(r.length); write(r); return this; }
	}

	public static void main(String[] a) throws Exception {
		// Loaded before anything draws text, since images(), ui() and font() all derive fonts from
		// it.
		CJK = Font.createFonts(new File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc"))[2];  // Zen Hei Sharp
		images();
		music();
		gameData();
		anims();
		ui();
		map();
		// Two missions. Their texts pass through u(), so their characters reach font.bin.
		save("mission.bin", new W().s(2).b(0, 0).u("击退山贼", "消灭所有敌人", "", "").b(0, 0, 0, 0)
				.b(1, 0).u("击退山贼", "消灭所有山贼", "", "").b(0, 0, 0, 0).bytes());
		level();
		scenes();
		scripts();
		// Must stay last: it needs every character the other writers passed through u().
		font();
	}

	static void save(String name, byte[] d) throws IOException {
		Path p = Paths.get(OUT + name);
		// Creates sp/ and the output folder on first use.
		Files.createDirectories(p.getParent());
		Files.write(p, d);
	}

	// ===================================================================== images
	static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

	static Graphics2D gr(BufferedImage im) {
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g;
	}

	/** Centred text, shrunk until it fits w x h. */
	static void text(Graphics2D g, String s, int x, int y, int w, int h, int rgb) {
		// The font size steps down from min(12, h) while the text is too wide. The loop stops
		// after trying size 6, so text still too wide at 6 overflows.
		int size = Math.min(12, h);
		FontMetrics fm;
		do g.setFont(CJK.deriveFont((float) size--)); while ((fm = g.getFontMetrics()).stringWidth(s) > w && size > 5);
		g.setColor(new Color(rgb));
		// A baseline at half of h plus ascent minus descent centres the glyphs vertically.
		g.drawString(s, x + (w - fm.stringWidth(s)) / 2, y + (h + fm.getAscent() - fm.getDescent()) / 2);
	}

	/** Filled box with a darker border and an optional white label. */
	static void box(Graphics2D g, int x, int y, int w, int h, int rgb, String label) {
		g.setColor(new Color(rgb));
		g.fillRect(x, y, w, h);
		g.setColor(new Color(rgb).darker());
		// w - 1 and h - 1 keep the one-pixel border inside the box.
		g.drawRect(x, y, w - 1, h - 1);
		if (label != null) text(g, label, x + 1, y + 1, w - 2, h - 2, 0xFFFFFF);
	}

	static byte[] png(BufferedImage im) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	static void pic(String name, int w, int h, int rgb, String label) throws IOException {
		BufferedImage im = img(w, h);
		box(gr(im), 0, 0, w, h, rgb, label);
		save(name + ".png", png(im));
	}

	/** A strip of 3x5 pixel-font glyphs (digits, - + /) scaled into cw x ch cells, one row per colour. */
	static void strip(String name, int w, int h, int cw, int ch, int[] rgb, String glyphs) throws IOException {
		// Each entry is the 3x5 glyph for the same position in "0123456789-+/": 15 bits, row by
		// row, with bit 14 at the top left.
		int[] px = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf, 0x1c0, 0x5d0, 0x12a4};
		BufferedImage im = img(w, h);
		for (int r = 0; r < rgb.length; r++)
			for (int i = 0; i < glyphs.length(); i++)
				for (int p = 0; p < 15 * (cw / 3) * (ch / 5); p++) {
					// Each glyph bit becomes a (cw / 3) x (ch / 5) block. For 7 x 10 cells that is
					// 2 x 2, giving a 6 x 10 glyph and a one-column gap; for 7 x 7 cells it is 2 x
					// 1.
					int x = p % (cw / 3 * 3), y = p / (cw / 3 * 3);
					// A character missing from the table gives index -1 and throws.
					if ((px["0123456789-+/".indexOf(glyphs.charAt(i))] >> 14 - y / (ch / 5) * 3 - x / (cw / 3) & 1) != 0)
						im.setRGB(i * cw + x, r * ch + y, 0xFF000000 | rgb[r]);
				}
		save(name + ".png", png(im));
	}

	static void images() throws IOException {
		BufferedImage im = img(32, 16);                       // two star cells: lit, unlit
		Graphics2D g = gr(im);
		text(g, "★", 0, 0, 16, 16, 0xFFD700);
		text(g, "★", 16, 0, 16, 16, 0x606060);
		save("sp/star.png", png(im));
		pic("sp/gameLogo", 160, 60, 0x802020, "铁面·钢叉");
		pic("sp/soundAsk", 200, 60, 0x203060, "开启声音? 左键是 右键否");
		pic("sp/bg", 240, 320, 0x101828, null);
		for (String s : "0 1 2 3 4 5 51 52".split(" ")) pic("sp/logo" + s, 40, 40, 0x305070, "L" + s);
		pic("sp/moreGame", 100, 50, 0x306030, "更多游戏");
		// Width is glyph count times cell width (10 x 7 = 70, 11 x 7 = 77); height is one cell row
		// per colour (2 x 10 = 20).
		strip("suzi", 70, 20, 7, 10, new int[]{0x40FF40, 0xFFE040}, "0123456789");
		strip("UI_shuzired", 77, 7, 7, 7, new int[]{0xFF4040}, "0123456789-");
		strip("UI_shuzigreen", 77, 7, 7, 7, new int[]{0x40FF40}, "0123456789+");
		strip("digit", 77, 7, 7, 7, new int[]{0xFFFFFF}, "0123456789/");
		im = img(56, 156);                                    // FloatingText label strips, kinds 0..11
		g = gr(im);
		String[] kinds = {"生命+", "体力+", "经验+", "能量管+", "获得", "获得", "生命上限+", "体力上限+", "", "体力不足", "", ""};
		// Twelve rows of 13 px. The first six labels are drawn 46 px wide, the rest use the full
		// 56.
		for (int k = 0; k < 12; k++) text(g, kinds[k], 0, 13 * k, k < 6 ? 46 : 56, 13, 0xFFFFFF);
		save("tishiwenzi.png", png(im));
		im = img(32, 8);                                      // 4 cursor frames
		g = gr(im);
		// Each frame is one pixel smaller and shifted by k / 2, so the shrinking box stays near
		// the cell's centre.
		for (int k = 0; k < 4; k++) box(g, 8 * k + k / 2, k / 2, 8 - k, 8 - k, 0xFFE040, null);
		save("mouse.png", png(im));
		pic("map", 136, 112, 0x406040, "世界地图");             // GameFrame.mapPoints + (52, 78) fall inside
		im = img(80, 16);                                     // bonus icons for slots 2..6
		g = gr(im);
		String[] bon = {"攻", "防", "能", "技", "暴"};
		for (int k = 0; k < 5; k++) box(g, 16 * k, 0, 16, 16, 0xC06020 + k * 0x20, bon[k]);
		save("icons.png", png(im));
		pic("progress", 100, 8, 0x40C040, null);
		pic("title", 200, 40, 0x603010, "游戏菜单");
		pic("menu", 240, 40, 0x403020, "菜单");
		pic("lock", 12, 12, 0x808080, "锁");
		pic("equipped", 8, 8, 0x20C020, null);
		im = img(240, 160);                                   // sky background, tiled by Hero.drawScrollingBackground
		g = gr(im);
		g.setPaint(new GradientPaint(0, 0, new Color(0x3060C0), 0, 160, new Color(0xA0D0F0)));
		g.fillRect(0, 0, 240, 160);
		save("gameBg.png", png(im));
		pic("statusBar", 80, 8, 0xC08020, null);
		pic("barIcon", 16, 16, 0x800000, "王");
	}

	// ===================================================================== music
	static void music() throws IOException {
		// 19 offsets bound 18 clips: clip c spans off[c] to off[c + 1], so the bytes line up with
		// MusicPlayer.OFFSETS.
		int[] off = {0, 37840, 41725, 57386, 67927, 71812, 75697, 77534, 82443, 84280, 86117, 87442,
				103018, 109975, 113860, 115185, 176299, 207569, 237919};
		W w = new W();
		for (int c = 0; c < 18; c++) {
			// Each clip is built to exactly len bytes: midi() pads or cuts with copyOf, and wav()
			// fills the rest with silence.
			int len = off[c + 1] - off[c];
			// Clip 1 as a worked case: len 41725 - 37840 = 3885, then 70 ms of tone (560 samples)
			// at 370 Hz, then silence to the end.
			byte[] clip = c == 0 ? midi(len, 72, 60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 74, 72)
					: c == 15 ? midi(len, 0, 67, 64, 60, 64, 67)
					: c == 16 ? midi(len, 30, 57, 57, 60, 57, 62, 60, 57, 55, 57, 57, 60, 64, 62, 60, 57)
					: wav(len, c == 17 ? 1200 : 60 + 10 * (c % 5), 300 + 70 * c, c == 17);
			w.write(clip);
		}
		save("music.bin", w.bytes());
	}

	/** Format-0 MIDI: program, then one note per beat; zero-padded to len. */
	static byte[] midi(int len, int program, int... notes) throws IOException {
		W t = new W();
		t.i(0x00FF5103).b(0x07, 0xA1, 0x20, 0, 0xC0, program);
		// Each note turns on at delta 0 and off after a delta of 0x60 ticks, which is one beat at
		// the 96 ticks per beat set in the header.
		for (int n : notes) t.b(0, 0x90, n, 100, 0x60, 0x80, n, 0);
		t.b(0, 0xFF, 0x2F, 0);
		byte[] tr = t.bytes();
		W m = new W();
		m.i(0x4D546864, 6).s(0, 1, 96).i(0x4D54726B).rec(tr);
		// copyOf zero-pads. A track longer than len would be cut, so the note lists must stay
		// short enough.
		return Arrays.copyOf(m.bytes(), len);
	}

	/** 8 kHz 8-bit mono WAV filling len bytes: a decaying tone (an arpeggio for the jingle), then silence. */
	static byte[] wav(int len, int ms, double f, boolean jingle) throws IOException {
		// The header takes 44 bytes, leaving d data bytes; n is the tone length at 8 samples per
		// millisecond.
		int d = len - 44, n = ms * 8;
		W w = new W();
		// WAV number fields are little-endian while W writes big-endian, hence reverseBytes on
		// each of them.
		w.i(0x52494646, Integer.reverseBytes(36 + d), 0x57415645, 0x666d7420, Integer.reverseBytes(16));
		w.s(Short.reverseBytes((short) 1), Short.reverseBytes((short) 1));
		w.i(Integer.reverseBytes(8000), Integer.reverseBytes(8000));
		w.s(Short.reverseBytes((short) 1), Short.reverseBytes((short) 8));
		w.i(0x64617461, Integer.reverseBytes(d));
		for (int k = 0; k < d; k++) {
			// The jingle rises four semitones every 2400 samples (0.3 s) from 523.25 Hz, and its
			// envelope restarts at each step.
			double fr = jingle ? 523.25 * Math.pow(2, (k / 2400) * 4 / 12.0) : f;
			double env = jingle ? 1 - (k % 2400) / 2400.0 : 1 - k / (double) n;
			// 8-bit samples are unsigned around 128; amplitude 90 keeps them within 38 to 218.
			w.b(k < n ? 128 + (int) (90 * env * Math.sin(2 * Math.PI * fr * k / 8000)) : 128);
		}
		return w.bytes();
	}

	// ===================================================================== gameData.bin
	static final String[] STAT = {"生命值", "最大生命值", "体力值", "最大体力值", "攻击力", "防御力", "暴击率", "移动速率", "掉宝率", "攻击加成", "防御加成", "经验"};
	static final String[] SKILL = {"旋风斩", "乱舞", "裂地斩", "霸王击", "突刺", "乱舞", "回旋叉", "雷霆一击"};
	/**
	 * Skipping blocks 4 to 6 keeps the skill rows clear of the assist rows 40 to 61.
	 */
	static final int[] CHAIN = {0, 1, 2, 3, 7, 8, 9, 10};   // skill k: item rows 10*CHAIN[k]+5 .. +9 (levels 1..5)
	static final String[] ASSIST = ("撕咬 冲撞 守护 治愈 狂暴 敏捷 坚韧 吸血 毒牙 冰息 火焰 雷击 咆哮 闪避 反击 连击 暴击 护主 聚能 疾风 铁壁 觉醒").split(" ");
	static final String[] EQUIP = ("铁刀 斩马刀 皮甲 铁甲 皮盔 铁盔 铜戒 玉戒 布靴 疾风靴 钢叉 龙牙叉 布衣 鳞甲 头巾 战盔 铜环 金环 草鞋 追风靴").split(" ");
	static final String[] MAT = ("铁矿石 兽皮 木材 布料 玉石 龙鳞 灵草 精铁 水晶").split(" ");

	static int[] bonuses(int... kv) {            // 12-stat array from (index, value) pairs
		int[] r = new int[12];
		for (int k = 0; k < kv.length; k += 2) r[kv[k]] = kv[k + 1];
		return r;
	}

	static void gameData() throws IOException {
		W w = new W();
		w.b(8).i(new int[9]);
		// 0x00 names: 12 stat names, no labels/tags, 3 hit effects (effectValues: [1] damage per tick or drain %, [3] seconds)
		w.b(0, 12).u(STAT).b(0, 0, 3);
		// Hit effects in order: 0 poison (5 per tick, 3 s), 1 drain (20 %, 2 s), 2 freeze (2 s).
		// The equipment proc kinds index this list.
		w.u("毒").s(0, 5, 0, 3).u("吸血").s(0, 20, 0, 2).u("冰冻").s(0, 0, 0, 2);
		// 0x01 items = skill-level rows: [0] icon, [1] 1 active, [2] -1 at the last level, [6] skill-point cost, [9] energy cost
		w.b(110);
		for (int r = 0; r < 110; r++) {
			// lvl is 1 to 5 only for r % 10 of 5 to 9; every other row leaves k at -1.
			int k = -1, lvl = r % 10 - 4;
			for (int j = 0; j < 8; j++) if (r / 10 == CHAIN[j] && lvl > 0) k = j;
			if (r >= 40 && r < 62) {
				// Assist s cycles through stats 4, 5, 1, 6, 3, 9 and grows one step every six
				// rows. For s 7: stat 5 (defence), 3 x 2 = 6, cost 1 + 7 / 4 = 2.
				int s = r - 40, st = new int[]{4, 5, 1, 6, 3, 9}[s % 6], v = new int[]{4, 3, 30, 5, 10, 10}[s % 6] * (1 + s / 6);
				w.u(ASSIST[s], "援护" + STAT[st] + "+" + v, "").s(114, 0, -1, 0, 0, 0, 1 + s / 4, 0, 0, 0, 0, 0).n(new int[0]).n(bonuses(st, v)).b(0);
			} else if (k >= 0) {
				// Level 3 reads: extra damage +15, attack +30 %, energy cost 7.
				w.u(SKILL[k], "第" + lvl + "级:额外伤害+" + 5 * lvl + ",攻击+" + 10 * lvl + "%,消耗体力" + (4 + lvl), "");
				// Icons 113 and 114 are actions of animation 3 drawing the 技 and 援 glyphs from
				// icons().
				w.s(113, 1, lvl < 5 ? 1 : -1, 0, 0, 0, lvl, 0, 0, 4 + lvl, 0, 0).n(new int[0]).n(bonuses(4, 5 * lvl, 9, 10 * lvl)).b(0);
			} else {
				w.u("未开放", "尚未开放的技能", "").s(113, 0, -1, 0, 0, 0, 1, 0, 0, 1, 0, 0).n(new int[0]).n(new int[12]).b(0);
			}
		}
		// 0x02 equipment (id = class*10 + slot*2 + tier): [0] icon, [1] price, [2] level, [3] slot, [5] proc %, [6] proc kind
		w.b(20);
		for (int e = 0; e < 20; e++) {
			// Example e 13: class 1, slot 1 (armour), tier 1, price 15 + 5 + 30 = 50, level 5.
			int c = e / 10, s = e % 10 / 2, t = e % 2;
			// Weapon attack is (6 - c) + (8 - c) t: 6 and 14 for 铁面, 5 and 12 for 钢叉.
			int[] st = s == 0 ? bonuses(4, (6 - c) + (8 - c) * t, 6, 3 * t) : s == 1 ? bonuses(5, 3 + 5 * t, 1, 20 + 30 * t)
					: s == 2 ? bonuses(5, 2 + 3 * t, 1, 10 + 20 * t) : s == 3 ? bonuses(6, 3 + 3 * t, 4, 2 + 2 * t) : bonuses(7, 2 + 2 * t, 5, 1 + t);
			String d = (c == 0 ? "铁面" : "钢叉") + "的" + new String[]{"武器", "护甲", "头盔", "饰品", "鞋子"}[s];
			boolean proc = s == 0 && t == 1;               // tier-2 weapons: poison (铁面) or freeze (钢叉)
			// Weapon icons 107 and 108 are 刀 and 叉; other slots use 108 + s, giving 109 甲 to 112
			// 靴. The proc is 15 % poison (kind 0) or 10 % freeze (kind 2); -1 means none.
			w.u(EQUIP[e], d, "0").s(s == 0 ? 107 + c : 108 + s, 15 + 5 * s + 30 * t, 1 + 4 * t, s, 0, proc ? 15 - 5 * c : 0,
					proc ? 2 * c : -1, 0, 0).n(new int[0]).n(st);
		}
		// 0x03 consumables: [0] icon, [1] price, [3] kind (0 use, 2 chest, 3 pet egg, 4 material), [6] buff seconds.
		// Picked-up consumables are used at once except ids 8 and 9 (Enemy3): 8 = chest, 9.. = materials.
		w.b(48);
		// Rows keep their ids. Rows 19 to 45 that are not named below are filler with kind 4 and
		// price 1.
		for (int p = 0; p < 48; p++) {
			String n = "杂物", d = "没有用处的东西", x = "";
			int icon = 104, price = 1, kind = 4, dur = 0;
			int[] st = new int[12];
			switch (p) {
				case 0: case 1: n = p == 0 ? "小还魂丹" : "大还魂丹"; st = bonuses(0, 80 + 120 * p); d = "恢复生命值" + st[0] + "点"; icon = 100; price = 8 + 12 * p; kind = 0; break;
				case 2: case 3: n = p == 2 ? "小体力剂" : "大体力剂"; st = bonuses(2, 30 + 50 * (p - 2)); d = "恢复体力值" + st[2] + "点"; icon = 101; price = 8 + 12 * (p - 2); kind = 0; break;
				case 4: n = "墨西哥玉米披萨"; d = "食用后体力恢复速度加快"; st = bonuses(11, 1); icon = 102; price = 30; kind = 0; dur = 20; break;
				case 5: n = "日本番茄披萨"; d = "食用后必杀没有冷却时间"; st = bonuses(5, 3); icon = 102; price = 40; kind = 0; dur = 15; break;
				case 6: n = "中国红豆披萨"; d = "攻击必定暴击"; st = bonuses(5, 2, 6, 100); icon = 102; price = 45; kind = 0; dur = 10; break;
				case 8: n = "宝箱"; d = "打开可获得一件装备"; x = "2"; icon = 103; price = 50; kind = 2; break;
				case 7: n = "生命果"; d = "增加最大生命值20点"; st = bonuses(1, 20); icon = 115; price = 40; kind = 0; break;
				case 18: n = "力量果"; d = "永久增加攻击力2点"; st = bonuses(4, 2); icon = 115; price = 50; kind = 0; break;
				case 46: n = "宠物蛋"; d = "孵化后获得一只援护宠物"; icon = 105; price = 15; kind = 3; break;
				case 47: n = "宠物口粮"; d = "恢复生命值30点,宠物也能食用"; st = bonuses(0, 30); icon = 106; price = 5; kind = 0; break;
				// Ids 9 to 17 are the nine materials at price 5, the same ids the exchange town
				// lists.
				default: if (p >= 9 && p <= 17) { n = MAT[p - 9]; d = "材料,收集10个可以兑换能量管"; price = 5; }
			}
			w.u(n, d, x).s(icon, price, 0, kind, 0, 0, dur, 0).n(st).b(0);
		}
		// 0x04 quests = hero class start table: 4 skill start rows (and the level each opens at)
		w.b(2);
		for (int c = 0; c < 2; c++) {
			w.u(c == 0 ? "铁面" : "钢叉").s(0, 4);
			// Start rows are the level-1 rows (offset 5) of the class's four chains, opening at
			// hero levels 1, 4, 7 and 10.
			for (int k = 0; k < 4; k++) w.s(10 * CHAIN[4 * c + k] + 5, 1 + 3 * k);
		}
		// 0x05 events, statCurves: value = (L^3 a + L^2 b + L c + d) / 100, 12 stats each
		int[][][] cur = {
				{{1, 0, 0, 2000, 18000}, {3, 0, 0, 400, 5600}, {4, 0, 0, 300, 900}, {5, 0, 0, 100, 300}, {6, 0, 0, 0, 500}, {7, 0, 0, 0, 400}, {11, 0, 2000, 3000, 0}},
				{{1, 0, 0, 1500, 13500}, {3, 0, 0, 500, 6500}, {4, 0, 0, 250, 800}, {5, 0, 0, 80, 200}, {6, 0, 0, 0, 800}, {7, 0, 0, 0, 500}, {11, 0, 2000, 3000, 0}},
				{{1, 0, 200, 1200, 3000}, {4, 0, 0, 200, 600}, {5, 0, 0, 50, 100}, {7, 0, 0, 0, 300}, {11, 0, 0, 500, 1000}},
				{{1, 0, 0, 4000, 18000}, {4, 0, 0, 200, 700}, {5, 0, 0, 50, 150}, {6, 0, 0, 0, 500}, {7, 0, 0, 0, 300}, {11, 0, 0, 2000, 8000}},
				{{1, 0, 0, 1000, 4000}, {4, 0, 0, 200, 700}, {5, 0, 0, 0, 100}, {11, 0, 0, 500, 1200}},
				{{1, 0, 0, 1000, 6000}, {3, 0, 0, 0, 3000}, {4, 0, 0, 200, 500}, {5, 0, 0, 50, 200}, {7, 0, 0, 0, 400}, {11, 0, 1000, 2000, 0}}};
		// A curve's index is its position here: enemy() uses 2 and 3 (boss), and ranged() uses 4.
		String[] cn = {"铁面", "钢叉", "山贼", "山贼头目", "弓手", "宠物"};
		w.b(cur.length);
		// Hero 0's max HP row {0, 0, 2000, 18000} gives (2000 + 18000) / 100 = 200 at level 1 and
		// 220 at level 2.
		for (int e = 0; e < cur.length; e++) {
			int[][] z = new int[12][4];
			// Stats not listed stay 0 in all four coefficients.
			for (int[] r : cur[e]) z[r[0]] = Arrays.copyOfRange(r, 1, 5);
			w.u(cn[e], "成长曲线").s(new int[15]).s(12);
			for (int[] r : z) w.s(r);
			w.s(new int[5]).s(0).b(0);
		}
		// 0x06 towns: [0] price factor/10; lists townItems (item rows), townEquipment, townConsumables
		int[] shop = {0, 1, 2, 3, 4, 5, 6, 7, 8, 18, 46, 47};
		// The scripts' PAGE commands name a town by its position here. 宝箱 holds the odd ids, which
		// are the tier-2 equipment.
		Object[][] towns = {{"铁面商店", new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, shop}, {"钢叉商店", new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, shop},
				{"宝箱", new int[]{1, 3, 5, 7, 9, 11, 13, 15, 17, 19}, new int[0]}, {"抽奖一", new int[]{0, 2, 4, 6, 8}, new int[]{0, 2, 4}},
				{"抽奖二", new int[]{10, 12, 14, 16, 18}, new int[]{1, 3, 5}}, {"抽奖三", new int[0], new int[]{0, 1, 2, 3, 7, 18}},
				{"抽奖四", new int[0], new int[]{4, 5, 6, 8, 46}}, {"材料兑换", new int[0], new int[]{9, 10, 11, 12, 13, 14, 15, 16, 17}},
				{"杂货铺", new int[0], new int[]{0, 1, 2, 3, 46, 47}}};
		w.b(towns.length);
		// A price factor of 10, divided by 10, leaves prices unchanged.
		for (Object[] t : towns) w.u((String) t[0], "").s(10, 0).l(new int[0]).l((int[]) t[1]).l((int[]) t[2]);
		w.b(0);                                  // 0x07 monsters: read by nothing
		save("gameData.bin", w.bytes());
	}

	// ===================================================================== animations
	static List<int[]> atl = new ArrayList<>();     // atlas frames {w, h, rgb, label index, x, y}
	static List<String> labels = new ArrayList<>();

	static int at(int w, int h, int rgb, String label) {
		labels.add(label);
		atl.add(new int[]{w, h, rgb, labels.size() - 1, 0, 0});
		return atl.size() - 1;
	}

	/**
	 * These are evaluated in declaration order. Each constant is the atlas index at() returns, and
	 * icons(), digits() and row() return the first index of their run. A negative colour marks a
	 * text-only frame drawn in colour -rgb.
	 */
	static final int H0 = at(24, 48, 0xC83232, "面"), H1 = at(24, 48, 0x3250C8, "丫"), RIDE = at(32, 40, 0xE08020, "车"),
			EN = at(24, 44, 0x8C32A0, "士"), BOSS = at(40, 64, 0x700000, "王"), RNG = at(24, 44, 0x208C40, "巫"),
			NPC = at(20, 44, 0xC8B420, "人"), CRATE = at(28, 28, 0x8B5A2B, "木"), CRATE2 = at(28, 24, 0x5A3A1B, "木"),
			BARREL = at(24, 28, 0x404040, "火"), BARREL2 = at(24, 24, 0x282828, "火"), TUBE = at(8, 16, 0x20E0E0, null),
			PET = at(20, 28, 0xF080C0, "宝"), TOWN1 = at(20, 40, 0xE06040, "主"), TOWN2 = at(20, 40, 0x40A0E0, "主"),
			SLASH = at(28, 8, 0xFFFFFF, null), BIG = at(64, 12, 0xFFFF80, null), ORB = at(10, 10, 0xFF40FF, null),
			BURST = at(32, 20, 0xFF8000, null), BOLT = at(12, 40, 0xFFFF00, null), SPARK = at(14, 14, 0xFFFFC0, null),
			SPARK2 = at(24, 24, 0xFF4040, "暴"), DEBRIS = at(6, 6, 0x8B5A2B, null), MK = at(8, 12, -0xC0C0C0, "."),
			MK1 = at(8, 12, -0xFFFF00, "!"), MK2 = at(8, 12, -0x80FF80, "?"), POISON = at(12, 12, 0x40FF40, null),
			DRAIN = at(12, 12, 0x4080FF, null), STUN = at(16, 8, 0xFFFF40, null), AURA = at(28, 6, 0xFF80FF, null),
			BLAST = at(80, 50, 0xFF6000, null), CURSOR = at(10, 10, 0xFFE040, null), DOT = at(8, 8, 0xFF0000, null),
			ICON = icons(), DIG = digits(-0xFFFFFF, 8, 11), DIGR = digits(-0xFF4040, 8, 11), DIGY = digits(-0xFFE040, 12, 16),
			LAB = row(40, 14, -0xFFFFFF, "连击 暴击 升级! 技能点 成功 奖励"), GRADE = row(24, 24, -0xFFD700, "S A B C");

	static int icons() {
		String g = "药药饼箱材蛋粮刀叉甲盔戒靴技援果";
		int[] c = {0xE03030, 0x3060E0, 0xE09030, 0x8B5A2B, 0x808080, 0xE0E0E0, 0xD0B040, 0xA0A0B0,
				0x6080A0, 0x308030, 0x308080, 0xD0A020, 0x604020, 0x8040C0, 0xE070B0, 0x80D040};
		for (int k = 0; k < 16; k++) at(14, 14, c[k], g.substring(k, k + 1));
		return atl.size() - 16;
	}

	static int digits(int rgb, int w, int h) { return row(w, h, rgb, "0 1 2 3 4 5 6 7 8 9"); }

	static int row(int w, int h, int rgb, String s) {
		for (String x : s.split(" ")) at(w, h, rgb, x);
		return atl.size() - s.split(" ").length;
	}

	/** One AnimationData record over sheet 0: modules = atlas frames. */
	static class Anim {
		int P = 1;
		List<Integer> mods = new ArrayList<>();
		List<int[]> frames = new ArrayList<>(), bp = new ArrayList<>(), bs = new ArrayList<>();
		int[][] acts;

		Anim() { this(128); }
		Anim(int n) { acts = new int[n][]; }

		int box(List<int[]> l, int... b) { l.add(b); return l.size() - 1; }

		/** frame(primary box, secondary box, atlas frame, x, y, ...) */
		int frame(int p, int s, int... parts) {
			int[] f = new int[parts.length + 2];
			f[0] = p;
			f[1] = s;
			for (int k = 0; k < parts.length; k += 3) {
				// mods lists atlas frames in order of first use; parts refer to them by that
				// module index.
				if (!mods.contains(parts[k])) mods.add(parts[k]);
				f[k + 2] = mods.indexOf(parts[k]);
				f[k + 3] = parts[k + 1];
				f[k + 4] = parts[k + 2];
			}
			frames.add(f);
			return frames.size() - 1;
		}

		/** act(action, mech, frame, ticks, flag word, ...) */
		Anim act(int a, int mech, int... steps) {
			// Replaces the slot's array, so slots that shared the old array keep it.
			acts[a] = new int[steps.length + 1];
			acts[a][0] = mech;
			System.arraycopy(steps, 0, acts[a], 1, steps.length);
			return this;
		}

		byte[] bytes() throws IOException {
			W w = new W();
			w.s(P).s(new int[P]).s(new int[P]).b(new int[P]).s(mods.size());
			// The high half is 0, selecting sheet 0; the low half is the atlas frame.
			for (int m : mods) w.i(m);                       // sheet 0 << 16 | frame
			w.s(frames.size());
			for (int[] f : frames) w.b(f[0], f[1]);
			for (int[] f : frames) w.b((f.length - 2) / 3);
			int c = 0, r = 0;
			for (int[] f : frames) { w.s(c); c += (f.length - 2) / 3; }
			w.s(c).s(c);
			// Part word: module from bit 18 up, x and y as 9-bit two's complement, so offsets must
			// lie in -256 to 255. Module 3 at (-12, -48) gives 3 << 18 | 500 << 9 | 464.
			for (int[] f : frames)
				for (int k = 2; k < f.length; k += 3) w.i(f[k] << 18 | (f[k + 1] & 511) << 9 | f[k + 2] & 511);
			// Every slot must be filled before bytes(); a null slot throws here.
			w.s(acts.length);
			for (int[] x : acts) w.b(x[0]);
			// Integer division drops the mechanism word, so 3n + 1 entries give n steps.
			for (int[] x : acts) w.b(x.length / 3);
			// Offsets count shorts, two per step.
			for (int[] x : acts) { w.s(2 * r); r += x.length / 3; }
			w.s(2 * r).s(r);
			// Step words are ticks << 10 | frame, then the flag word. Frames must stay under 1024
			// and ticks under 64 to fit one short.
			for (int[] x : acts)
				for (int k = 1; k < x.length; k += 3) w.s(x[k + 1] << 10 | x[k], x[k + 2]);
			w.s(bp.size(), bs.size());
			for (int[] b : bp) w.s(b);
			for (int[] b : bs) w.s(b);
			// Eleven models of five bytes, written with b(), so each value must lie in -128 to
			// 127.
			w.s(MECH.length / 5).b(MECH);
			return w.bytes();
		}
	}

	// movement models (AnimationData stateData): [0] step (hero: doubled), [1] knock-up speed, [3] knock-up gravity
	static final int[] MECH = {0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 14, 0, 0, 0, 0, 3, 0, 0, 0, 0, 1, 0, 0, 0, 0,
			3, -8, 0, 2, 0, 5, 0, 0, 0, 0, 6, 0, 0, 0, 0, 2, 0, 0, 0, 0, 12, 0, 0, 0, 0, 4, 0, 0, 0, 0};
	/**
	 * KNOCK's row {3, -8, 0, 2, 0} means step 3, knock-up speed -8 and gravity 2, by the field
	 * list above.
	 */
	static final int STILL = 0, WALK = 1, RUN = 2, EWALK = 3, PUSH = 4, KNOCK = 5, LUNGE = 6, RIDE_M = 7, STALK = 8, DASH = 9, HIT = 10;

	/**
	 * Flag word of an attacking step: power from bit 12 up, reaction in the low 12 bits. atk(5, 1)
	 * is 0x5001, and 0 means no attack.
	 */
	static int atk(int power, int react) { return power << 12 | react; }

	/**
	 * A box character: F0 stand, F1 strike (attack box in front), F2 step, F3 hurt, F4 wide strike.
	 * Every action is F0 for 4 ticks unless overridden.
	 */
	static Anim chr(int body, int reach, int P) {
		Anim a = new Anim();
		a.P = P;
		int w = atl.get(body)[0], h = atl.get(body)[1];
		// The body box is 4 px narrower than the sprite and stands on y 0; s0 is an empty strike
		// box.
		int b0 = a.box(a.bp, -w / 2 + 2, -h, w / 2 - 2, 0), s0 = a.box(a.bs, 0, 0, 0, 0);
		// s1 reaches from the body centre to w / 2 + reach ahead (0 to 48 for 钢叉: 12 + 36). s2
		// covers both sides, 8 px further out.
		int s1 = a.box(a.bs, 0, -h + 4, w / 2 + reach, -4), s2 = a.box(a.bs, -w / 2 - reach - 8, -h - 4, w / 2 + reach + 8, 6);
		a.frame(b0, s0, body, -w / 2, -h);
		a.frame(b0, s1, body, -w / 2, -h, SLASH, w / 2 - 4, -h * 2 / 3);
		a.frame(b0, s0, body, -w / 2, -h - 2);
		a.frame(b0, s0, body, -w / 2, -h, SPARK, -7, -h * 2 / 3);
		a.frame(b0, s2, body, -w / 2, -h, BIG, -32, -h / 2 - 6);
		// Every action first gets a 4-tick stand, so bytes() meets no null slot.
		for (int k = 0; k < 128; k++) a.act(k, STILL, 0, 4, 0);
		// Steps are (frame, ticks, flag): action 0 idles on F0 and F2, and action 1 walks.
		return a.act(0, STILL, 0, 6, 0, 2, 6, 0).act(1, WALK, 0, 3, 0, 2, 3, 0);
	}

	static Anim hero(int body) {
		// 钢叉 reaches 36 px past its half width, 铁面 28.
		Anim a = chr(body, body == H1 ? 36 : 28, 4).act(2, RUN, 0, 2, 0, 2, 2, 0);
		for (int k : new int[]{5, 40, 41, 6, 20}) a.act(k, STILL, 0, 2, 0, 1, 3, atk(3, 0), 0, 2, 0);
		// Action 9 is the run attack and 13 a skill cast, the states PlayScenarios checks.
		a.act(7, STILL, 0, 3, 0, 4, 3, atk(5, 1), 0, 3, 0).act(9, DASH, 1, 3, atk(3, 1), 1, 3, 0, 0, 2, 0)
				.act(11, STILL, 0, 2, 0, 4, 3, atk(4, 1), 4, 3, atk(4, 0), 0, 2, 0)
				.act(12, STILL, 1, 2, atk(3, 0), 0, 2, 0, 1, 2, atk(3, 0), 0, 2, 0)
				.act(13, STILL, 0, 3, 0, 4, 4, atk(5, 1), 0, 3, 0).act(14, STILL, 0, 4, 0, 4, 4, atk(6, 1), 4, 4, atk(6, 0), 0, 4, 0)
				.act(8, STILL, 2, 10, 0).act(18, STILL, 2, 6, 0).act(19, STILL, 2, 6, 0).act(21, STILL, 2, 10, 0)
				.act(32, STILL, 3, 20, 0).act(34, STILL, 3, 20, 0);
		for (int k = 23; k < 28; k++) a.act(k, HIT, 3, 8, 0);
		for (int k = 36; k < 39; k++) a.act(k, STILL, 0, 2, 0, 4, 3, atk(3, 0), 0, 2, 0);
		return a;
	}

	static Anim enemy(int body, int reach, int power) {
		Anim a = chr(body, reach, 1).act(0, STILL, 0, 6, 0, 2, 6, 0).act(1, EWALK, 0, 4, 0, 2, 4, 0);
		// These three share action 1's array; a later act() on 1 would not reach them.
		a.acts[2] = a.acts[14] = a.acts[15] = a.acts[1];
		for (int k : new int[]{3, 4, 6, 7, 22}) a.act(k, STILL, 0, 4, 0, 1, 3, atk(power, 0), 0, 4, 0);
		return a.act(5, STILL, 0, 6, 0, 1, 3, atk(power, 1), 0, 4, 0).act(8, STALK, 0, 4, 0, 2, 4, 0).act(11, STILL, 3, 16, 0)
				.act(12, PUSH, 3, 10, 0).act(13, KNOCK, 3, 18, 0).act(16, STILL, 0, 8, 0).act(17, LUNGE, 1, 6, 0)
				.act(18, LUNGE, 1, 6, 0).act(20, STILL, 0, 6, 0).act(24, STILL, 2, 8, 0);
	}

	static Anim breakable(int body, int broken, boolean blast) {
		Anim a = chr(body, 0, 1);
		int f5 = a.frame(0, 0, broken, -atl.get(broken)[0] / 2, -atl.get(broken)[1]);
		int f6 = a.frame(0, 0, broken, -atl.get(broken)[0] / 2, -atl.get(broken)[1], SPARK, -7, -20);
		// The blast's strike box spans 96 x 64 around the barrel.
		int f7 = a.frame(0, a.box(a.bs, -48, -48, 48, 16), BLAST, -40, -45), f8 = a.frame(0, 0, DEBRIS, -12, -6, DEBRIS, 4, -4);
		a.act(1, STILL, 3, 4, 0).act(2, STILL, f5, 4, 0).act(3, STILL, f6, 4, 0).act(4, STILL, f5, 4, 0).act(5, STILL, f6, 4, 0).act(7, STILL, f8, 4, 0);
		// Only the barrel's action 6 attacks; a crate's action 6 just shows debris.
		return blast ? a.act(6, STILL, f7, 4, atk(3, 1), f7, 4, 0, f7, 4, 0) : a.act(6, STILL, f8, 8, 0);
	}

	/** Effects and icons (anim 3): one centred atlas frame per action. */
	static Anim effects() {
		Anim a = new Anim();
		int b = a.box(a.bp, -14, -24, 14, 8), s = a.box(a.bs, 0, 0, 0, 0);
		int[] f = new int[atl.size()];
		// One frame per atlas entry, in order, so a frame index equals its atlas index, which
		// an[33] relies on.
		for (int k = 0; k < f.length; k++) f[k] = a.frame(b, s, k, -atl.get(k)[0] / 2, -atl.get(k)[1] / 2);
		// Defaults every action to an icon so none is left unset; the lines below override some.
		for (int k = 0; k < 128; k++) a.act(k, STILL, f[ICON + k % 16], 4, 0);
		// Actions 100 to 115 draw icon glyph k - 100; the [0] icon numbers in gameData.bin point
		// here.
		for (int k = 100; k < 116; k++) a.act(k, STILL, f[ICON + k - 100], 4, 0);
		// Digit actions: 10 to 19 large yellow, 41 to 50 white, 51 to 60 red.
		for (int d = 0; d < 10; d++) a.act(10 + d, STILL, f[DIGY + d], 12, 0).act(41 + d, STILL, f[DIG + d], 12, 0).act(51 + d, STILL, f[DIGR + d], 12, 0);
		for (int k = 33; k < 39; k++) a.act(k, STILL, f[SPARK], 3, 0, f[DEBRIS], 3, 0);
		a.act(0, STILL, f[DEBRIS], 4, 0).act(32, STILL, f[LAB], 12, 0).act(39, STILL, f[SPARK2], 6, 0).act(40, STILL, f[SPARK2], 6, 0)
				.act(61, STILL, f[LAB + 1], 12, 0).act(62, STILL, f[LAB + 2], 30, 0).act(66, STILL, f[SPARK2], 10, 0)
				.act(68, STILL, f[AURA], 8, 0).act(69, STILL, f[POISON], 8, 0).act(70, STILL, f[DRAIN], 8, 0).act(71, STILL, f[STUN], 8, 0)
				.act(74, STILL, f[LAB + 3], 8, 0, f[DEBRIS], 4, 0).act(75, STILL, f[LAB + 4], 20, 0).act(76, STILL, f[LAB + 5], 30, 0)
				.act(95, STILL, f[DOT], 6, 0, f[DEBRIS], 4, 0);
		return a;
	}

	static byte[] sheet(BufferedImage im, List<int[]> fr) throws IOException {
		W w = new W();
		w.b(0).s(fr.size());
		for (int[] f : fr) w.s(f[0], f[1]);
		for (int[] f : fr) w.s(f[4], f[5]);
		// Frame positions come from pack(), which must run on these same arrays first.
		return w.b(0).s(0).rec(png(im)).bytes();
	}

	/** Shelf-packs atlas frames {w, h, .., .., x, y} 256 px wide; returns the height. */
	static int pack(List<int[]> a) {
		int x = 0, y = 0, rh = 0;
		for (int[] f : a) {
			// A frame that would pass 256 px starts a new shelf, 1 px below the tallest frame of
			// the last shelf.
			if (x + f[0] > 256) { x = 0; y += rh + 1; rh = 0; }
			f[4] = x;
			f[5] = y;
			x += f[0] + 1;
			rh = Math.max(rh, f[1]);
		}
		return y + rh;
	}

	static void anims() throws IOException {
		// Packing writes x and y into the atl arrays before anything is drawn or written.
		BufferedImage im = img(256, pack(atl));
		Graphics2D g = gr(im);
		for (int[] f : atl) {
			if (f[2] >= 0) box(g, f[4], f[5], f[0], f[1], f[2], labels.get(f[3]));
			else text(g, labels.get(f[3]), f[4], f[5], f[0], f[1], -f[2]);
		}
		byte[] sh = sheet(im, atl);
		// Ids run up to 75; slots left null are written as a zero length.
		Anim[] an = new Anim[76];
		an[0] = hero(H0);
		an[1] = hero(H1);
		an[2] = chr(RIDE, 28, 4).act(0, RIDE_M, 0, 4, 0, 1, 4, atk(3, 0)).act(1, RIDE_M, 0, 4, 0, 1, 4, atk(3, 0));
		for (int k = 23; k < 28; k++) an[2].act(k, HIT, 3, 8, 0);
		an[3] = effects();
		an[4] = chr(PET, 20, 1).act(1, EWALK, 0, 4, 0, 2, 4, 0).act(5, STILL, 0, 3, 0, 1, 3, atk(1, 0), 0, 3, 0);
		for (int k = 13; k < 29; k++) an[4].act(k, STILL, 3, 8, 0);
		an[5] = enemy(EN, 24, 1);
		an[6] = enemy(BOSS, 36, 3);
		Anim r = an[7] = enemy(RNG, 20, 1);                // BattleState: 5 orb, 6 burst, 7 bolt (6 and 7 share step timing)
		int fo = r.frame(0, r.box(r.bs, -10, -40, 10, 0), ORB, -5, -30), fb = r.frame(0, r.box(r.bs, -20, -24, 20, 4), BURST, -16, -20),
				fl = r.frame(0, r.box(r.bs, -10, -44, 10, 4), BOLT, -6, -40);
		r.act(1, STILL, 2, 8, 0).act(2, STILL, 0, 6, 0, 2, 6, 0).act(5, STILL, fo, 2, atk(1, 0), fo, 2, 0)
				.act(6, STILL, fb, 4, 0, fb, 4, atk(1, 0), fb, 4, 0).act(7, STILL, fl, 4, 0, fl, 4, atk(1, 0), fl, 4, 0).act(8, STILL, 3, 14, 0);
		r.acts[3] = r.acts[4] = r.acts[2];
		Anim n = an[8] = chr(NPC, 0, 1);                   // NPC: 0/1/2 = no mark, '!', '?' (Npc.updateFrame)
		n.act(0, STILL, n.frame(0, 0, NPC, -10, -44, MK, -4, -58), 8, 0).act(1, STILL, n.frame(0, 0, NPC, -10, -44, MK1, -4, -58), 6, 0, 0, 6, 0)
				.act(2, STILL, n.frame(0, 0, NPC, -10, -44, MK2, -4, -58), 8, 0);
		an[9] = breakable(CRATE, CRATE2, false);
		an[10] = breakable(BARREL, BARREL2, true);
		an[11] = chr(TUBE, 0, 1);
		// The tube's body box is widened to the box effects() uses.
		an[11].bp.set(0, new int[]{-14, -24, 14, 8});
		an[33] = effects();                                 // result grade: actions 0..3 = S, A, B, C with 5 steps
		for (int k = 0; k < 4; k++) {
			int gf = GRADE + k;                             // effects(): frame index = atlas index
			an[33].act(k, STILL, gf, 4, 0, gf, 4, 0, gf, 4, 0, gf, 4, 0, gf, 4, 0);
		}
		for (int t = 0; t < 2; t++) {                      // town hero: 0 up, 1 down, 2 sideways
			Anim tw = an[t == 0 ? 68 : 75] = chr(t == 0 ? TOWN2 : TOWN1, 0, 4);
			for (int k = 0; k < 3; k++) tw.act(k, STILL, 0, 4, 0, 2, 4, 0);
		}
		W w = new W().s(an.length);
		for (Anim a : an) if (a == null) w.i(0); else w.rec(a.bytes());
		save("anim.bin", w.s(1).rec(sh).bytes());
	}

	// ===================================================================== uiform.bin, uires.bin
	/*
	 * uires.bin holds UI animation 0 over its own atlas. Action 0 is the small blinking cursor; every other action draws one
	 * thing centred on its element: a panel, box or cell (filled, built from tiles), a blinking outline (cursor) or a label.
	 * uiform.bin: pages 0..29, element = 18 shorts, [9..12] x, y, w, h; [14] 0 for wrapped text ('&'), else 2;
	 * [16] cursor action for UiLayout.drawSprite/drawFrameAt; [2] = 0, [3] = action for the decorations GameFrame.drawFrameBackground
	 * draws (appended after the elements the code indexes). Popup pages 8, 9, 10, 13, 20 are relative to their anchor element.
	 * Element 1 of pages 17, 18, 24, 27 sets HudRenderer.slideIn's start; its sizes are ones for which the slide ends.
	 */
	static final int CUR = 0, PANEL = 1, BOX = 2, CELL = 3, OUTL = 4, TXT = 5, GOLD = 6, DIM = 7, HOLD = 8, TITLE = 9, FILL = 10;
	static List<int[]> uat = new ArrayList<>();                 // UI atlas {w, h, style, label, x, y, rgb}
	static List<String> ulab = new ArrayList<>();
	static Map<String, Integer> uact = new HashMap<>();
	static Anim ui = new Anim(256);
	static List<List<short[]>> els = new ArrayList<>(), decos = new ArrayList<>();

	/** UI action drawing one thing of the given style centred on its element (OUTL blinks). */
	static int ua(int style, int w, int h, String label) {
		String k = style + " " + w + " " + h + " " + label;
		// The same style, size and label share one action, so a repeated cell costs no extra
		// parts.
		if (uact.containsKey(k)) return uact.get(k);
		// Rows give fill, border colour and border width for PANEL, BOX, CELL and OUTL; a fill of
		// -1 draws the border only.
		int[][] look = {{0x121A2A, 0x0C121D, 1}, {0x1C2840, 0xC8A050, 2}, {0x2A3652, 0x1D2539, 1}, {-1, 0xFFE040, 2}};
		List<Integer> parts = new ArrayList<>(), lines = new ArrayList<>();
		if (style >= PANEL && style <= OUTL || style == HOLD) {        // tiles of 64/32/8/2 px, the last one overlapping
			int[] c = style == HOLD ? new int[]{-1, 0x6A7CA0, 2} : look[style - 1];
			int tw = tile(w), th = tile(h), t = c[2];
			for (int y = 0; y < h; y += th)
				for (int x = 0; x < w; x += tw) {
					// The last tile is pulled back to end flush: w 100 with 64 px tiles places
					// them at 0 and 36, overlapping by 28.
					int px = Math.min(x, w - tw), py = Math.min(y, h - th);
					if (c[0] >= 0) Collections.addAll(parts, piece(tw, th, c[0]), px, py);
					if (py == 0) Collections.addAll(lines, piece(tw, t, c[1]), px, 0, piece(tw, t, c[1]), px, h - t);
					if (px == 0) Collections.addAll(lines, piece(t, th, c[1]), 0, py, piece(t, th, c[1]), w - t, py);
				}
			// Borders come after every fill piece, so no fill is placed after them.
			parts.addAll(lines);
		} else {
			ulab.add(label);
			uat.add(new int[]{w, h, style, ulab.size() - 1, 0, 0, 0});
			Collections.addAll(parts, uat.size() - 1, 0, 0);
		}
		int[] f = new int[parts.size()];
		// Offsetting by half the size centres the drawing on the element.
		for (int i = 0; i < f.length; i++) f[i] = parts.get(i) - (i % 3 == 1 ? w / 2 : i % 3 == 2 ? h / 2 : 0);
		// The part count is written as one byte in Anim.bytes().
		if (f.length > 3 * 127) throw new IllegalStateException("too many parts: " + k);
		// Action numbers start at 1; 0 is the blinking cursor that ui() sets up.
		int a = uact.size() + 1, fr = ui.frame(0, 0, f);
		// An outline shows for 5 ticks, then the empty frame 1 for 3, which makes the blink.
		if (style == OUTL) ui.act(a, STILL, fr, 5, 0, 1, 3, 0); else ui.act(a, STILL, fr, 4, 0);
		uact.put(k, a);
		return a;
	}

	/**
	 * The largest of 64, 32, 8 and 2 not above n; for n under 2 it still gives 2.
	 */
	static int tile(int n) { return n >= 64 ? 64 : n >= 32 ? 32 : n >= 8 ? 8 : 2; }

	/** Atlas index of a w x h block of colour rgb. */
	static int piece(int w, int h, int rgb) {
		// Reuses a FILL block of the same size and colour.
		for (int i = 0; i < uat.size(); i++) { int[] u = uat.get(i); if (u[2] == FILL && u[0] == w && u[1] == h && u[6] == rgb) return i; }
		uat.add(new int[]{w, h, FILL, -1, 0, 0, rgb});
		return uat.size() - 1;
	}

	static short[] el(int p, int i, int x, int y, int w, int h) {
		// Pads with default rows up to i, since the code reads elements by index.
		List<short[]> l = els.get(p);
		while (l.size() <= i) l.add(new short[]{0, 0, -1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 2, 0, -1, 0});
		short[] e = l.get(i);
		e[9] = (short) x; e[10] = (short) y; e[11] = (short) w; e[12] = (short) h;
		return e;
	}

	static void txt(int p, int i, int x, int y, int w, int h) { el(p, i, x, y, w, h)[14] = 0; }

	/** Cursor element: a blinking outline 2 px outside it. */
	static void cur(int p, int i, int x, int y, int w, int h) { el(p, i, x, y, w, h)[16] = (short) ua(OUTL, w + 4, h + 4, null); }

	static void deco(int p, int style, int x, int y, int w, int h, String label) {
		// Decorations are kept apart and appended after the indexed elements when written.
		decos.get(p).add(new short[]{0, 0, 0, (short) ua(style, w, h, label), 0, 0, 0, 0, -1, (short) x, (short) y, (short) w, (short) h, 0, 2, 0, -1, 0});
	}

	/**
	 * 6 px per ASCII character and 12 per other character, plus 2: the same widths font() renders.
	 */
	static int tw(String s) { int w = 2; for (char c : s.toCharArray()) w += c < 127 ? 6 : 12; return w; }

	static void lab(int p, int x, int y, String s) { deco(p, TXT, x, y, tw(s), 14, s); }

	/** Label centred in (x, y, w, 14), in style st. */
	static void labc(int p, int st, int x, int y, int w, String s) { deco(p, st, x + (w - tw(s)) / 2, y, tw(s), 14, s); }

	/** A cell with a centred label. */
	static void opt(int p, int x, int y, int w, int h, String s) {
		deco(p, CELL, x, y, w, h, null);
		labc(p, TXT, x, y + (h - 14) / 2, w, s);
	}

	static final String[] TABS = {"状态", "物品", "技能", "援护", "地图", "系统"};

	/** The pause-menu title and tab bar (page 0 elements 2..7; the title image itself is drawn by the code on pages 0, 2, 4). */
	static void tabs(int p, boolean title) {
		if (title) deco(p, TITLE, 20, 15, 200, 40, "游戏菜单");
		// Six tabs of 38 px starting at x 6 end at 234.
		for (int i = 0; i < 6; i++) opt(p, 6 + 38 * i, 57, 38, 20, TABS[i]);
	}

	static void soft(int p, String ok, String back) {
		if (ok != null) lab(p, 3, 304, ok);
		if (back != null) lab(p, 237 - tw(back), 304, back);
	}

	static void full(int p, String title) {
		deco(p, PANEL, 0, 0, 240, 320, null);
		if (title != null) { deco(p, BOX, 60, 14, 120, 26, null); labc(p, GOLD, 60, 20, 120, title); }
	}

	/** A popup of three options at (x, y) relative to its anchor (pages 8, 9, 10, 13, 20: elements 2..4). */
	static void popup(int p, int x, int y, String... o) {
		el(p, 1, x, y, 48, 56);
		deco(p, BOX, x, y, 48, 56, null);
		for (int k = 0; k < 3; k++) {
			cur(p, 2 + k, x + 4, y + 4 + 16 * k, 40, 16);
			labc(p, TXT, x + 4, y + 5 + 16 * k, 40, o[k]);
		}
	}

	static void ui() throws IOException {
		uat.add(new int[]{10, 10, CUR, -1, 0, 0, 0});
		// Atlas entry 0 is the 10 x 10 cursor, drawn at -5, -5 to centre it.
		int f0 = ui.frame(ui.box(ui.bp, 0, 0, 0, 0), ui.box(ui.bs, 0, 0, 0, 0), 0, -5, -5);
		ui.frame(0, 0);                                             // frame 1: empty (the blink's off phase)
		ui.act(0, STILL, f0, 4, 0, 1, 4, 0);
		// Unused pages still get an entry, so list position equals page number.
		String[] names = ("暂停菜单 人物状态 物品 未用 技能 援护 成就 系统 装备菜单 物品菜单 技能菜单 未用 未用 援护菜单 交易 数量 兑换 "
				+ "战斗结算 属性奖励 进度 宝箱菜单 详情 商店 仓库 地图 奖励 未用 存档 游戏辅助 确认").split(" ");
		for (String n : names) { els.add(new ArrayList<>()); decos.add(new ArrayList<>()); }

		// 0 pause top: tabs 2..7 (also drawn, with the title image, under pages 2 and 4)
		tabs(0, false);
		for (int i = 0; i < 6; i++) cur(0, 2 + i, 6 + 38 * i, 57, 38, 20);
		soft(0, "确定", "返回");

		// 1 status: HP/EN bars 23/24 (digits at x,y, bar at x+3,y+6), atk 25, def 26, crit 28, money 30, hero name 33
		full(1, "人物状态");
		deco(1, CELL, 24, 54, 192, 200, null);
		String[] st = {"角色", "生命", "体力", "攻击", "防御", "暴击", "金钱"};
		int[] sy = {66, 96, 126, 156, 184, 212, 238}, si = {33, 23, 24, 25, 26, 28, 30};
		for (int k = 0; k < 7; k++) { lab(1, 44, sy[k], st[k]); el(1, si[k], 100, k == 0 ? sy[k] + 1 : k < 3 ? sy[k] - 2 : sy[k] - 3, 100, 14); }
		soft(1, null, "返回");

		// 2 inventory: categories 16..19, grid cursors 20..35 over icons 56..71, compare 39..50, worn 51..55, tooltip 72,
		// money 73, scroll bar 75; 8 = the dimmed area (fillQuad x, y+5, 172x85)
		full(2, null);
		el(2, 8, 4, 83, 172, 85);
		String[] cat = {"药品", "装备", "材料", "其他"};
		for (int i = 0; i < 4; i++) { opt(2, 5 + 43 * i, 88, 42, 20, cat[i]); cur(2, 16 + i, 5 + 43 * i, 88, 42, 20); }
		for (int i = 0; i < 16; i++) {
			int x = 5 + 21 * (i % 8), y = 112 + 22 * (i / 8);
			deco(2, CELL, x, y, 21, 21, null);
			cur(2, 20 + i, x, y, 21, 21);
			el(2, 56 + i, x, y, 21, 21);
		}
		el(2, 75, 178, 112, 5, 43);
		String[] worn = {"武", "甲", "盔", "饰", "靴"};
		for (int k = 0; k < 5; k++) { lab(2, 196, 91 + 22 * k, worn[k]); deco(2, CELL, 212, 88 + 22 * k, 21, 21, null); el(2, 51 + k, 212, 88 + 22 * k, 21, 21); }
		String[] cmp = {"生命", "体力", "攻击", "防御", "速度", "暴击"};
		for (int k = 0; k < 6; k++) {
			int y = 202 + 13 * k;
			lab(2, 146, y - 1, cmp[k]);
			el(2, 39 + k, k < 2 ? 176 : 173, k < 2 ? y + 2 : y - 2, 30, 13);
			el(2, 45 + k, 203, y - 2, 34, 13);
		}
		deco(2, CELL, 4, 160, 138, 136, null);
		txt(2, 72, 7, 163, 133, 130);
		lab(2, 146, 282, "金钱");
		el(2, 73, 173, 279, 60, 14);

		// 3, 11, 12, 26: unused
		// 4 skill tree: cursors 7..10 around icons 13..16 (keys 1 3 7 9), description 11, points 12, hero preview 17
		full(4, null);
		String[] keys = {"1键", "3键", "7键", "9键"};
		for (int k = 0; k < 4; k++) {
			int y = 90 + 30 * k;
			deco(4, CELL, 24, y, 24, 24, null);
			el(4, 13 + k, 24, y, 24, 24);
			cur(4, 7 + k, 22, y - 2, 28, 28);
			lab(4, 56, y + 5, keys[k]);
		}
		deco(4, CELL, 104, 86, 128, 124, null);
		el(4, 17, 108, 90, 120, 110);
		lab(4, 20, 216, "技能点");
		el(4, 12, 64, 212, 40, 14);
		deco(4, CELL, 6, 232, 228, 68, null);
		txt(4, 11, 9, 234, 222, 64);

		// 5 assist: icons 17..38 (cursor on them; 16 = no selection), bar-chain anchors 40..61, pet preview 62, text 63,
		// level 64, potential 65, atk 66, def 68, EXP digits 69 / bar 70, money 71
		full(5, null);
		tabs(5, true);
		String[] pl = {"等级", "潜力", "攻击", "防御"};
		int[] pi = {64, 65, 66, 68};
		for (int k = 0; k < 4; k++) { lab(5, 8 + 82 * (k % 2), 84 + 16 * (k / 2), pl[k]); el(5, pi[k], 36 + 82 * (k % 2), 82 + 16 * (k / 2), 40, 14); }
		lab(5, 8, 116, "经验");
		el(5, 70, 36, 110, 130, 14);
		el(5, 69, 40, 128, 90, 10);
		lab(5, 8, 138, "金钱");
		el(5, 71, 36, 136, 60, 14);
		deco(5, CELL, 172, 82, 62, 70, null);
		el(5, 62, 174, 84, 58, 64);
		el(5, 16, 0, 0, 0, 0);
		for (int i = 0; i < 22; i++) {
			int x = 16 + 26 * (i % 8), y = 158 + 26 * (i / 8);
			deco(5, CELL, x, y, 24, 24, null);
			cur(5, 17 + i, x, y, 24, 24);
			el(5, 40 + i, x, y, 24, 24);
		}
		deco(5, CELL, 6, 236, 228, 64, null);
		txt(5, 63, 9, 238, 222, 60);
		soft(5, "确定", "返回");

		// 6 achievements (system page): cursors 12..14 on rows 15..17, description 18, reward 19, scroll bar 21
		full(6, "成就");
		for (int k = 0; k < 3; k++) {
			deco(6, CELL, 10, 54 + 34 * k, 208, 26, null);
			cur(6, 12 + k, 12, 56 + 34 * k, 204, 22);
			el(6, 15 + k, 18, 59 + 34 * k, 196, 18);
		}
		el(6, 21, 224, 54, 6, 94);
		lab(6, 12, 176, "条件");
		txt(6, 18, 12, 194, 216, 36);
		lab(6, 12, 236, "奖励");
		txt(6, 19, 12, 254, 216, 36);
		soft(6, null, "返回");

		// 7 system: options 11 records, 12 achievements, 18/19 combo on/off, 7/8 music on/off, 9 main menu; money 10
		full(7, null);
		tabs(7, true);
		deco(7, OUTL, 194, 55, 42, 24, null);
		int[][] so = {{11, 60, 90, 120}, {12, 60, 118, 120}, {18, 100, 146, 56}, {19, 160, 146, 56}, {7, 100, 174, 56}, {8, 160, 174, 56}, {9, 60, 202, 120}};
		String[] sl = {"游戏记录", "成就", "开", "关", "开", "关", "返回主菜单"};
		for (int k = 0; k < 7; k++) { opt(7, so[k][1], so[k][2], so[k][3], 22, sl[k]); cur(7, so[k][0], so[k][1], so[k][2], so[k][3], 22); }
		lab(7, 40, 150, "连击");
		lab(7, 40, 178, "音乐");
		lab(7, 60, 244, "金钱");
		el(7, 10, 92, 242, 60, 14);
		soft(7, "确定", "返回");

		// 8, 9, 20 item popups (anchor: the grid cell after the chosen one), 10 skill popup (anchor: icon x+16), 13 assist popup
		popup(8, -4, 22, "详情", "装备", "丢弃");
		popup(9, -4, 22, "详情", "使用", "丢弃");
		popup(20, -4, 22, "详情", "打开", "丢弃");
		popup(10, 14, 0, "详情", "升级", "洗点");
		popup(13, -10, 26, "查看", "开启", "关闭");

		// 14 trade: columns 9..12, grid cursors/icons 13..36, price 37, tooltip 38, money 39, action 40, scroll bar 41
		full(14, null);
		deco(14, BOX, 60, 14, 120, 26, null);
		el(14, 40, 108, 20, 26, 14);
		String[] col = {"药品", "武器", "护甲", "头盔"};
		for (int i = 0; i < 4; i++) { opt(14, 6 + 58 * i, 48, 54, 20, col[i]); cur(14, 9 + i, 6 + 58 * i, 48, 54, 20); }
		for (int i = 0; i < 24; i++) {
			int x = 12 + 26 * (i % 8), y = 76 + 26 * (i / 8);
			deco(14, CELL, x, y, 24, 24, null);
			cur(14, 13 + i, x, y, 24, 24);
		}
		el(14, 41, 225, 76, 6, 76);
		lab(14, 12, 160, "价格");
		el(14, 37, 40, 157, 60, 14);
		lab(14, 120, 160, "金钱");
		el(14, 39, 148, 157, 60, 14);
		deco(14, CELL, 6, 178, 228, 120, null);
		txt(14, 38, 9, 180, 222, 116);
		soft(14, "确定", "返回");

		// 15 quantity: action 4, name 5, count 6, total 7 (centred)
		deco(15, BOX, 30, 96, 180, 128, null);
		el(15, 4, 30, 104, 180, 16);
		el(15, 5, 30, 124, 180, 16);
		lab(15, 46, 152, "数量");
		lab(15, 100, 152, "◀");
		el(15, 6, 110, 152, 50, 16);
		lab(15, 160, 152, "▶");
		lab(15, 46, 176, "总价");
		el(15, 7, 110, 176, 50, 16);
		lab(15, 36, 204, "确定");
		lab(15, 178, 204, "返回");

		// 16 exchange: row cursors 7..14, icons 15..22, names 23..30 and prices 31..38 (centre-bottom), owned 39, money 40,
		// highlights 41..48 (drawn through drawAnim only; none), scroll bar 49
		full(16, "材料兑换");
		lab(16, 60, 46, "材料(10个)");
		lab(16, 158, 46, "换取金钱");
		for (int k = 0; k < 8; k++) {
			int y = 62 + 26 * k;
			deco(16, CELL, 8, y, 212, 24, null);
			cur(16, 7 + k, 8, y, 212, 24);
			el(16, 15 + k, 10, y, 24, 24);
			el(16, 23 + k, 36, y, 110, 19);
			el(16, 31 + k, 150, y, 66, 19);
			el(16, 41 + k, 8, y, 212, 24);
		}
		el(16, 49, 224, 62, 6, 206);
		lab(16, 30, 276, "拥有");
		el(16, 39, 58, 276, 40, 14);
		lab(16, 120, 276, "金钱");
		el(16, 40, 150, 276, 60, 14);
		soft(16, "兑换", "返回");

		// 17 level result: combo 2, time 3, damage 4, grade 5 (text at x,y); the grade animation is drawn at (180, 224)
		el(17, 1, 0, 0, 240, 320);
		full(17, "战斗结算");
		deco(17, CELL, 20, 80, 200, 180, null);
		String[] rs = {"最高连击", "战斗用时", "受到伤害", "战斗评价"};
		for (int k = 0; k < 4; k++) { lab(17, 36, 96 + 30 * k, rs[k]); el(17, 2 + k, 130, 96 + 30 * k, 90, 16); }
		soft(17, "确定", null);

		// 18 stat reward: choices 2..5 (2x2), scrolling help 7 (black box, text at y+7)
		el(18, 1, 1, 0, 238, 320);
		full(18, "属性奖励");
		labc(18, DIM, 0, 60, 240, "消耗100个能量管换取一项奖励");
		String[] rw = {"生命上限+25", "体力上限+7", "攻击力+5", "防御力+4"};
		for (int k = 0; k < 4; k++) { opt(18, 16 + 108 * (k % 2), 96 + 66 * (k / 2), 100, 56, rw[k]); cur(18, 2 + k, 16 + 108 * (k % 2), 96 + 66 * (k / 2), 100, 56); }
		el(18, 7, 10, 240, 220, 24);
		soft(18, "确定", null);

		// 19 progress (chest opening, prize draw): text 2 (at x,y), icon 3, bar 4 (Game.progressBar at x,y), name 5
		deco(19, BOX, 30, 100, 180, 124, null);
		el(19, 2, 40, 110, 160, 16);
		deco(19, CELL, 108, 132, 24, 24, null);
		el(19, 3, 108, 132, 24, 24);
		deco(19, CELL, 68, 164, 104, 12, null);
		el(19, 4, 70, 166, 100, 8);
		el(19, 5, 30, 184, 180, 16);
		lab(19, 36, 204, "确定");

		// 21 details: icon 3, name 4, text 5
		deco(21, BOX, 20, 80, 200, 160, null);
		deco(21, CELL, 28, 88, 24, 24, null);
		el(21, 3, 28, 88, 24, 24);
		el(21, 4, 56, 92, 156, 16);
		txt(21, 5, 28, 118, 184, 114);

		// 22, 23 shop / storage menu: options 2, 3
		String[][] mo = {{"商店", "买入", "卖出"}, {"仓库", "存入", "取出"}};
		for (int m = 0; m < 2; m++) {
			deco(22 + m, BOX, 60, 110, 120, 100, null);
			labc(22 + m, GOLD, 60, 118, 120, mo[m][0]);
			for (int k = 0; k < 2; k++) { opt(22 + m, 70, 140 + 28 * k, 100, 22, mo[m][1 + k]); cur(22 + m, 2 + k, 70, 140 + 28 * k, 100, 22); }
			soft(22 + m, "确定", "返回");
		}

		// 24 map; also the hero choice of page 27: map image / hero centred on 5 (map top-left must be (52, 78) for
		// mapPoints), money 6 = hero description 6, 3 = hero switch (cursor action + GameFrame.heroChoice), 1 slide start.
		// The hero choice draws 3 before the background, so the panel leaves the map's place open (the map image covers it).
		el(24, 1, 1, 0, 238, 320);
		deco(24, PANEL, 0, 0, 240, 78, null);
		deco(24, PANEL, 0, 190, 240, 130, null);
		deco(24, PANEL, 0, 78, 52, 112, null);
		deco(24, PANEL, 188, 78, 52, 112, null);
		deco(24, HOLD, 50, 76, 140, 116, null);
		tabs(24, false);
		// Same size as the map.png that images() draws, 136 x 112.
		el(24, 5, 52, 78, 136, 112);
		int a0 = ua(TXT, 92, 14, "◀ 铁面 1/2 ▶");
		// The two switch labels must get consecutive actions, because the cursor action is offset
		// by GameFrame.heroChoice. A label made earlier with the same key would break that.
		if (ua(TXT, 92, 14, "◀ 钢叉 2/2 ▶") != a0 + 1) throw new IllegalStateException("hero switch actions");
		el(24, 3, 74, 82, 92, 14)[16] = (short) a0;
		el(24, 8, 0, 0, 0, 0);
		txt(24, 6, 12, 200, 216, 94);
		soft(24, "确定", "返回");

		// 25 reward / death notice: title 3, text 4
		deco(25, BOX, 20, 90, 200, 140, null);
		el(25, 3, 20, 100, 200, 16);
		txt(25, 4, 32, 122, 176, 84);
		lab(25, 26, 212, "确定");

		// 27 save slots: slots 2..4 (labels drawn by the code), "0 deletes" 6
		el(27, 1, 0, 0, 240, 320);
		full(27, "选择存档");
		for (int k = 0; k < 3; k++) { deco(27, CELL, 20, 64 + 60 * k, 200, 48, null); cur(27, 2 + k, 20, 64 + 60 * k, 200, 48); }
		el(27, 6, 20, 250, 200, 16);
		soft(27, "确定", "返回");

		// 28 game assist: title 2, option list 3 (rows at y+10+22i), OK 4, back 5
		deco(28, BOX, 30, 70, 180, 190, null);
		el(28, 2, 30, 80, 180, 16);
		for (int k = 0; k < 3; k++) deco(28, CELL, 60, 110 + 22 * k, 120, 20, null);
		el(28, 3, 50, 102, 140, 70);
		el(28, 4, 40, 236, 40, 16);
		el(28, 5, 160, 236, 40, 16);

		// 29 confirm box / record text: text 4
		deco(29, BOX, 20, 104, 200, 112, null);
		txt(29, 4, 30, 114, 180, 72);
		lab(29, 28, 196, "确定");
		lab(29, 212 - tw("返回"), 196, "返回");

		W w = new W().s(names.length);
		// Per page: two shorts (1 and the page number), then its name.
		for (int p = 0; p < names.length; p++) w.s(1, p).u(names[p]);
		w.s(names.length);
		for (int p = 0; p < names.length; p++) {
			// Decorations go after the indexed elements, so those indexes never shift.
			els.get(p).addAll(decos.get(p));
			w.s(els.get(p).size());
			for (short[] e : els.get(p)) w.s(toInts(e));
		}
		save("uiform.bin", w.bytes());
		// Trims to the actions ua() made, so bytes() meets no null slot.
		ui.acts = Arrays.copyOf(ui.acts, uact.size() + 1);
		List<int[]> bySize = new ArrayList<>(uat);
		// bySize holds the same arrays as uat, so packing in this order writes positions into
		// uat's entries while their indexes stay put.
		bySize.sort((u, v) -> v[1] * 256 + v[0] - u[1] * 256 - u[0]);   // tallest first packs tighter
		BufferedImage im = img(256, pack(bySize));
		Graphics2D g = gr(im);
		for (int[] f : uat) {
			int x = f[4], y = f[5], fw = f[0], fh = f[1];
			// FILL entries carry label -1; max keeps get() in range, and the label goes unused.
			String l = ulab.get(Math.max(f[3], 0));
			switch (f[2]) {
				case CUR: box(g, x, y, fw, fh, 0xFFE040, null); break;
				case FILL: g.setColor(new Color(f[6])); g.fillRect(x, y, fw, fh); break;
				case TITLE: box(g, x, y, fw, fh, 0x603010, l); break;
				default:
					g.setFont(CJK.deriveFont(12f));
					g.setColor(Color.BLACK);
					// Java's % keeps the sign, so dx runs -1, 0, 1, 0 and dy 0, -1, 0, 1. The
					// black copies sit left, above, right and below the label.
					for (int d = 0; d < 4; d++) g.drawString(l, x + 1 + (d - 1) % 2, y + 11 + (d - 2) % 2);
					g.setColor(new Color(f[2] == GOLD ? 0xFFD060 : f[2] == DIM ? 0xA0B4C8 : 0xF0E8D0));
					g.drawString(l, x + 1, y + 11);
			}
		}
		save("uires.bin", new W().s(1).rec(ui.bytes()).s(1).rec(sheet(im, uat)).bytes());
		System.out.println("uiform.bin: " + names.length + " pages, " + uact.size() + " UI actions, UI atlas 256x" + im.getHeight());
	}

	static int[] toInts(short[] e) { int[] r = new int[e.length]; for (int k = 0; k < e.length; k++) r[k] = e[k]; return r; }

	// ===================================================================== map.bin
	static final int[] MAPW = {48, 40, 40, 40, 20, 40};

	/**
	 * Widths come from MAPW in tiles: level 0 is 48 x 16 = 768 px, the right edge of the mission
	 * arena and of the lock trigger; the inn is 320 px.
	 */
	static void map() throws IOException {
		// After the header come 7 ints for 6 levels: a 0 start, then each level's end offset as
		// the running sum below writes it.
		W m = new W().b(0).i(0).b(6).i(0);
		List<byte[]> lv = new ArrayList<>();
		int off = 0;
		for (int k = 0; k < 6; k++) {
			// Rows above top are wall, 8 tiles (128 px) in the field and 6 in the inn; so are row
			// 19 and both end columns.
			int w = MAPW[k], h = 20, top = k == 4 ? 6 : 8;
			// 16 x 16 tiles, with tileset 1 for the inn (level 4) and 0 elsewhere.
			W r = new W().s(w, h).b(16, 16, k == 4 ? 1 : 0, 0);
			byte[][] l = new byte[3][w * h];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					boolean wall = y < top || y == h - 1 || x == 0 || x == w - 1;
					// Path tiles fill rows 12 to 14, y 192 to 239, where the hero starts at y 220.
					l[0][y * w + x] = (byte) (wall ? 1 : y >= 12 && y <= 14 ? 2 : 0);
					l[1][y * w + x] = -1;
					l[2][y * w + x] = (byte) (wall ? 1 : 0);
				}
			for (byte[] b : l) r.write(b);
			lv.add(r.bytes());
			// Each written value is where the next level's data starts.
			m.i(off += r.size());
		}
		for (byte[] b : lv) m.write(b);
		// layer-0 tilesets: 0 field (grass, stone wall, path), 1 inn (wood floor, brick wall, rug)
		byte[] f = new W().b(1).s(0, 0).b(3, 0, 0, 0, 1, 0, 2).b(3, 0, 0, 1, 0, 2, 0).bytes();
		byte[] i = new W().b(1).s(0, 0).b(3, 0, 3, 0, 4, 0, 2).b(3, 0, 0, 1, 0, 2, 0).bytes();
		m.b(2).i(0, f.length, f.length + i.length).write(f);
		m.write(i);
		m.b(1).i(0, 3).b(0, 0, 0);                         // layer-1 tileset: empty
		BufferedImage im = img(80, 16);                    // tile sheet: 5 tiles of 16x16
		Graphics2D g = gr(im);
		int[] c = {0x3C8C3C, 0x707070, 0xA08050, 0x9C6B3C, 0x8C3C2C};
		List<int[]> fr = new ArrayList<>();
		for (int t = 0; t < 5; t++) {
			g.setColor(new Color(c[t]));
			g.fillRect(16 * t, 0, 16, 16);
			g.setColor(new Color(c[t]).darker());
			// Tiles 1 and 4 get brick joints; tile 4's vertical joint is shifted 8 px by t / 4.
			if (t == 1 || t == 4) { g.drawLine(16 * t, 7, 16 * t + 15, 7); g.drawLine(16 * t, 15, 16 * t + 15, 15); g.drawLine(16 * t + 8 * (t / 4), 0, 16 * t + 8 * (t / 4), 7); }
			else if (t == 3) { g.drawLine(16 * t, 5, 16 * t + 15, 5); g.drawLine(16 * t, 11, 16 * t + 15, 11); }
			else { g.drawLine(16 * t + 3, 4, 16 * t + 4, 3); g.drawLine(16 * t + 11, 10, 16 * t + 12, 9); }
			fr.add(new int[]{16, 16, 0, 0, 16 * t, 0});
		}
		byte[] sh = sheet(im, fr);
		// Four slot offsets after one sheet: slot 0 holds it, and slots 1 to 3 have zero length.
		m.i(0, sh.length, sh.length, sh.length, sh.length).write(sh);   // Game.spriteSheetCount = 4 slots, only 0 used
		save("map.bin", m.bytes());
	}

	// ===================================================================== level.bin
	static int nextId;

	/** Actor attributes: common header [0..16] plus class-specific tail values at the given indexes (pairs). */
	static int[] actor(int len, int cls, int anim, int flags, int x, int y, int bw, int bh, int... kv) {
		int[] r = new int[len];
		// Ids are hero 0, pickup templates fixed at 26 and 27, and all others counting up from 1
		// per level. [15] and [16] are 1 only for the hero, so it starts unmirrored, facing right.
		int[] head = {cls, cls == 0 ? 0 : cls == 6 ? 26 : cls == 7 ? 27 : ++nextId, flags, 0, 0, -1, anim, 0, x, y, -bw, -bh, bw, 0, 0, cls == 0 ? 1 : 0, cls == 0 ? 1 : 0};
		System.arraycopy(head, 0, r, 0, 17);
		for (int k = 0; k < kv.length; k += 2) r[kv[k]] = kv[k + 1];
		return r;
	}

	static int[] hero(int x, int y) { return actor(28, 0, 0, 24, x, y, 12, 48, 26, 1); }

	/**
	 * Enemy (57): [21] patrol -1, [22] bullet -1, [23] dodge %, [25]/[26] chase area, [35]/[36] leap area,
	 * [37] chase %, [42] leap %, [44] first state, [45] curve, [46] level, [47]/[48] consumable drop id/%,
	 * [49]/[50] equipment drop id/%, [54] element+1, [55]/[56] energy tubes/%.
	 */
	static int[] enemy(boolean boss, int x, int y, int lvl, int perk, int equip, int tubes) {
		return actor(57, boss ? 16 : 1, boss ? 6 : 5, 792, x, y, boss ? 18 : 12, boss ? 64 : 44, 21, -1, 22, -1, 23, 5, 25, 600, 26, 200,
				35, 200, 36, 60, 37, boss ? 80 : 60, 42, boss ? 15 : 0, 45, boss ? 3 : 2, 46, lvl, 47, perk, 48, 100, 49, equip, 50, boss ? 100 : 30, 55, tubes, 56, 100);
	}

	/** BattleState (42): stats[14..33] = [22..41]: [24]/[25] outer area, [26]/[27] strike area, [28] orb %, [30] curve, [31] level. */
	static int[] ranged(int x, int y, int lvl) {
		int[] r = actor(42, 3, 7, 792, x, y, 12, 44, 24, 360, 25, 80, 26, 60, 27, 30, 28, 50, 30, 4, 31, lvl);
		r[3] = 1;
		return r;
	}

	/** CastSkill (27): [15] hp, [16] debris pattern, [17]/[18] consumable drop, [19]/[20] equipment drop, [25]/[26] tubes. */
	static int[] crate(boolean trap, int x, int y) {
		// A trap always drops consumable 9, the first material, and gives no tubes. A crate drops
		// consumable 0, a small healing potion, 60 % of the time, plus 2 tubes.
		return actor(27, 5, trap ? 10 : 9, 24, x, y, 14, 28, 15, trap ? 30 : 60, 17, trap ? 9 : 0, 18, trap ? 100 : 60, 19, -1, 25, trap ? 0 : 2, 26, 100);
	}

	/** An actor without art running a script: absolute trigger box l,t,r,b (0,0,0,0: none), flags 8. */
	static int[] scripted(int len, int cls, int script, int l, int t, int r, int b, int... kv) {
		int[] a = actor(len, cls, -1, 8, 0, 0, 0, 0, kv);
		// The script and an absolute trigger box replace the art-less actor's defaults.
		a[5] = script;
		a[10] = l; a[11] = t; a[12] = r; a[13] = b;
		return a;
	}

	/** An inn NPC (class 8, animation 8) talked to from inside a box around it. */
	static int[] npc(int script, int x, int y) {
		int[] a = actor(17, 8, 8, 24, x, y, 0, 0);
		a[5] = script;
		// The talk box reaches 24 px to each side and 30 px above and below.
		a[10] = x - 24; a[11] = y - 30; a[12] = x + 24; a[13] = y + 30;
		return a;
	}

	/**
	 * script.bin: per script its commands {op, args...} (ScriptEngine: 0 END [one-shot], 1 SAY (text follows),
	 * 2 PAGE frame menuSub townIndex shopKind, 3 MISSION actor info targets..., 4 LOCK actor, 6 SET var value, 7 LEVEL level x y).
	 */
	static void scripts() throws IOException {
		// Scripts are referenced by position: 0 start, 1 mission, 2 to 5 the NPCs, 6 the lock, 7
		// to 11 the exits.
		Object[][] sc = {
				{new int[]{6, 44, 1}, new int[]{0, 1}},
				{new int[]{3, 8, 1, 1, 2, 3, 4}, new int[]{0, 1}},
				{"客官,要买点什么吗?", new int[]{2, 22, 0, 0, 0}},
				{"寄存和取回物品,交给我就好。", new int[]{2, 22, 1, 0, 0}},
				{"十个同样的材料可以换能量管。", new int[]{2, 16, 0, 0, 0}},
				{"来抽个奖,试试手气吧!", new int[]{2, 60, 0, 0, 3}},
				{new int[]{4, 9}, new int[]{0, 1}},
				{new int[]{7, 2, 60, 220}}, {new int[]{7, 3, 60, 220}}, {new int[]{7, 5, 60, 220}}, {new int[]{7, 0, 60, 220}}, {new int[]{7, 4, 184, 264}}};
		W w = new W().s(sc.length);
		for (Object[] cmds : sc) {
			w.s(cmds.length);
			for (Object c : cmds) {
				// A SAY writes an argument-count byte of 0, op 1, then the text. Other commands
				// write their argument count, the op, then shorts.
				if (c instanceof String) w.b(0, 1).u((String) c);
				else { int[] v = (int[]) c; w.b(v.length - 1, v[0]); for (int i = 1; i < v.length; i++) w.s(v[i]); }
			}
		}
		save("script.bin", w.bytes());
	}

	static void level() throws IOException {
		W w = new W().s(89);
		// 89 class entries; only Hero (4, role 1), the boss class (16) and Npc (mobType 16) differ
		// from zero.
		for (int c = 0; c < 89; c++) w.i(c == 0 ? 4 : c == 16 ? 16 : 0).b(c == 0 ? 1 : 0, c == 8 ? 16 : 0);
		// "2468" is the key sequence that codeLockWrongThenRightKeys enters to solve the lock.
		w.s(4).u("开锁成功!", "请依次按下2、4、6、8键", "2468", "机关已开启");
		w.s(2).u("【操作说明】|2键:向上移动|8键:向下移动|4键:向左移动|6键:向右移动|连按两下4或6键:奔跑|5键或确认键:攻击,连续按可打出五段连击|"
				+ "奔跑中按5键:冲刺攻击|1、3、7、9键:发动四种必杀技|*键:使用生命药品|#键:使用体力药品|按住3键:持续发动乱舞,持续消耗体力|左软键:打开游戏菜单|右软键:返回或取消|菜单中按0键:查看本帮助|"
				+ "|【战斗】|攻击和必杀技都要消耗体力|站立不动时体力恢复较快|连击数越高伤害越大|击败敌人可获得经验、物品和能量管|每收集100个能量管可以换取一次属性奖励|"
				+ "|【物品】|走到掉落的物品上按5键拾取|能量管碰到即可拾取|在菜单的物品页可以使用药品,穿戴装备|在酒馆可以买卖、存取物品|收集10个材料可以兑换能量管|"
				+ "|【援护】|使用宠物蛋可以获得援护宠物|援护会跟随你一起战斗|在援护页用潜力值开启援护技能", "帮助:按4、6键翻页,右软键返回");
		w.s(6);
		for (int k = 0; k < 6; k++) {
			List<int[]> l = new ArrayList<>();
			// Ids restart for each level, so level 0's ids are the ones the tests name.
			nextId = 0;
			l.add(k == 4 ? hero(184, 264) : hero(60, 220));
			if (k == 0) {
				l.add(enemy(false, 260, 200, 1, 9, 0, 3));
				l.add(enemy(false, 300, 250, 1, 0, 2, 2));
				l.add(ranged(420, 230, 1));
				l.add(enemy(true, 680, 220, 3, 8, 1, 10));
				l.add(crate(false, 150, 170));
				l.add(crate(true, 520, 270));
				l.add(scripted(17, 13, 0, 0, 0, 0, 0));                 // 7: level start, script 0: the hero can die from now on
				// The mission trigger spans x 200 to 768, the arena the hero is kept in.
				int[] m = scripted(35, 10, 1, 200, 96, 768, 304, 16, 1, 21, 1, 23, 5, 24, -1, 25, -1, 26, 80, 27, 10, 28, 4, 30, 120, 31, 20, 32, 7, 33, 2);
				m[29] = -1;
				l.add(m);                                                // 8: mission in the arena x 200..768, script 1
				l.add(scripted(22, 12, -1, 0, 0, 0, 0, 15, 1, 16, 1, 17, 1, 19, 1, 20, 2));         // 9: code lock
				l.add(scripted(35, 11, -1, 0, 0, 0, 0, 15, 1, 16, 60, 17, 220, 19, -1, 21, -1, 25, -1, 27, -1, 29, -1, 31, -1, 33, -1)); // 10: lock open → level 1
				l.add(scripted(17, 9, -1, 0, 96, 200, 304));             // 11, 12: area triggers
				l.add(scripted(17, 9, -1, 200, 96, 768, 304));
				l.add(scripted(17, 13, 6, 700, 96, 768, 304));           // 13: by the lock, script 6 activates it
			} else if (k != 4) {
				l.add(enemy(false, 280, 190, k + 1, 9, 10, 3));
				l.add(enemy(false, 400, 260, k + 1, 1, 4, 3));
			}
			if (k == 4)
				for (int n = 0; n < 4; n++)                              // 1..4: merchant, storage, exchange, prize draw
					l.add(npc(2 + n, 60 + 64 * n, 180));
			// The exit trigger is the last 40 px of the level, e.g. 280 to 320 in the 20-tile inn.
			if (k != 0)                                                  // the exit at the right end, script 6 + k: 1 → 2 → 3 → 5 → 4 → 0
				l.add(scripted(17, 13, 6 + k, MAPW[k] * 16 - 40, 96, MAPW[k] * 16, 304));
			if (k != 4) {
				l.add(actor(17, 6, 3, 0, 0, 0, 0, 0, 16, 1));          // 26: item pickup template (icon animation)
				l.add(actor(17, 7, 11, 0, 0, 0, 0, 0, 15, 1, 16, 1));  // 27: energy tube template, 1 tube each
			}
			// Per level: a 0, the ride flag (level 5), the inn flag (level 4), a short that is 15
			// only in the inn, then the actor count.
			w.s(0).b(k == 5 ? 1 : 0, k == 4 ? 1 : 0).s(k == 4 ? 15 : 0).s(l.size());
			for (int[] a : l) w.l(a);
		}
		save("level.bin", w.bytes());
	}

	// ===================================================================== font.bin
	static void font() throws IOException {
		// Unicode escapes, with any number of u's as Java allows, are turned into characters
		// first, so escaped literals reach the font.
		Pattern u = Pattern.compile("\\\\u+([0-9a-fA-F]{4})");
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get("src/main/java"), "*.java")) {
			for (Path p : ds) {
				Matcher m = u.matcher(new String(Files.readAllBytes(p), "UTF-8"));
				StringBuffer sb = new StringBuffer();
				while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement("" + (char) Integer.parseInt(m.group(1), 16)));
				String s = m.appendTail(sb).toString();
				for (int i = 0, n = s.length(); i < n; i++) {          // characters inside string and char literals
					// After a backslash the next character is taken as it is, so an escape such as
					// \n contributes n.
					char c = s.charAt(i);
					// A comment is skipped to its end: i lands on the newline or on the slash of
					// the closing mark, and the loop's i++ steps past it.
					if (s.startsWith("//", i)) { int e = s.indexOf('\n', i); i = e < 0 ? n : e; }
					else if (s.startsWith("/*", i)) { int e = s.indexOf("*/", i + 2); i = e < 0 ? n : e + 1; }
					else if (c == '"' || c == '\'')
						for (i++; i < n && s.charAt(i) != c; i++) chars.add(s.charAt(s.charAt(i) == '\\' ? ++i : i));
				}
			}
		}
		for (char c = 32; c < 127; c++) chars.add(c);
		List<Character> cs = new ArrayList<>();
		// Drops control characters, DEL, surrogate halves and the top specials.
		for (char c : chars) if (c >= 32 && c != 127 && (c < 0xD800 || c > 0xDFFF) && c < 0xFFF0) cs.add(c);
		// Example: U+FF01 is -255 as a short and so sorts before 'A' (65).
		cs.sort((p, q) -> (short) (char) p - (short) (char) q);   // binary search compares signed shorts
		W w = new W().b(12).s(cs.size());
		for (char c : cs) w.s(c);
		BufferedImage im = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = gr(im);
		g.setFont(CJK.deriveFont(12f));
		for (char c : cs) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, 12, 12);
			g.setColor(Color.WHITE);
			g.drawString("" + c, 0, 10);
			for (int y = 0; y < 12; y++) {
				int bits = 0;
				// Bit 15 is column 0. ASCII keeps 6 columns and other characters 12, matching tw()
				// in ui(). A pixel counts as ink when its blue channel exceeds 110.
				for (int x = 0; x < (c < 127 ? 6 : 12); x++) if ((im.getRGB(x, y) & 255) > 110) bits |= 0x8000 >> x;
				w.s(bits);
			}
		}
		save("font.bin", w.bytes());
	}

	// ===================================================================== scene.bin
	/**
	 * Scenes (Game.pathData): short n; per scene short count + shorts {level, MenuScene trigger id, actor id of each
	 * path}, then per path short entry count + 9-byte entries (GameObject.updateAnimation): short time (3 frames a
	 * unit), byte action, byte focus (-1), short x, short y, byte flags (1 face left, 2/4 hidden, 8 end; the end
	 * entry sets no position, so the one before it holds the last).
	 * Level 0: entering the arena (trigger 12), the boss (4) walks in from the right and stands facing the hero.
	 */
	static void scenes() throws IOException {
		// Boss path: starts at (400, 220) facing left, walks to (300, 220) by time 20 (60 frames),
		// and ends at time 24 with flags 9, meaning end plus face left.
		save("scene.bin", new W().s(1).l(new int[]{0, 12, 4}).s(3)
				.s(0).b(1, -1).s(400, 220).b(1).s(20).b(0, -1).s(300, 220).b(1).s(24).b(0, -1).s(300, 220).b(9).bytes());
	}
}
