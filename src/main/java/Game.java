import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game canvas: main loop, state machine, level and actor tables, camera.
 * States: 1 splash, 2 main menu, 4 playing, 5 hero dead, 8 and 19 a script's dialogue over the world,
 * 9 a scene (actors moving along their paths), 17 GameFrame pages.
 */
public final class Game extends Canvas implements Runnable {

	// state machine
	public static byte currentState = 1;
	/**
	 * Set only by setState when the state really changes.
	 */
	public static byte previousState;
	public static int nextState;
	public static int nextStateParam;
	public static boolean running = true;

	// timing
	public static long frameDelay = 50L;
	public static int frameTime;
	public static int frameCount;
	public static int tickCount;
	public static int pathTime;
	/**
	 * Reset to 0 by clearLevel on every level load.
	 */
	public static int levelFrames; // frames played in the level, for timed objectives

	// hero and actors
	public static Hero player;
	public static Hero[] players = new Hero[1];
	public static GameObject[] objects = new GameObject[128];
	public static byte heroClass;
	public static byte battleMode;
	public static GameObject currentScene;
	public static int triggeredScene;
	public static MissionTask currentMission;
	public static boolean bossBarVisible;
	public static Enemy bossBarTarget;
	public static byte focusMarker = -1;
	public static int[] classFlags;
	public static byte[] classRoles;
	public static byte[] mobTypes;

	// id lists into objects[]: every actor but the hero and its companions (what the hero hits), the scene
	// objects (breakables, hit by every attack), the companions (what enemies hit besides the hero), and three
	// categories for the objectives: A enemies, B mechanisms (code locks), C breakables
	public static int objectCount;
	/**
	 * These lists are unordered (removeId moves the last id into the gap) and hold each id at most
	 * once, so none outgrows objects[].
	 */
	public static short[] objectSlots = new short[128];
	public static int breakableCount, companionCount;
	public static short[] breakableIndices = new short[128], companionIndices = new short[128];
	public static int entityCountA, entityCountB, entityCountC;
	public static short[] entityIndexA = new short[128], entityIndexB = new short[128], entityIndexC = new short[128];

	public static Vector sceneObjects = new Vector();
	public static Vector collisionGroups;
	public static Vector floatingTexts = new Vector();

	// map, camera, play area
	public static TileMap map;
	public static int levelIndex;
	public static int mapFlags;
	public static int spriteSheetCount = 4;
	public static boolean prebuildImages;
	public static int sceneIndex;
	public static byte[][][] pathData;
	/**
	 * Entry 0 is the level, entry 1 the trigger actor id, and entry k+2 is the actor that plays
	 * path k.
	 */
	private static short[][] sceneCast; // per scene: its level, its trigger's actor id, then the actor of each path
	public static int cameraX, cameraY;
	public static short[] walkArea = new short[4];
	public static short[] playerBox = new short[4];
	public static GameObject cameraTarget;
	public static int cameraMode = 15;
	/**
	 * Read as x1, y1, x2, y2: updateCamera centres on it and copies it into walkArea.
	 */
	public static short[] cueBox;

	// animations and images
	public static AnimationData[] animations = new AnimationData[128];
	public static SpriteSheet[] animSheets = new SpriteSheet[64];
	public static int animIndex = 3;
	public static short effectSprites = 3;
	public static Image barIcon, bgImage, digitSheet, equippedIcon, iconSheet, lockIcon, menuImage, progressBar, statusBar, titleImage;

	// sound
	public static MusicPlayer music;
	public static boolean musicEnabled;
	public static short soundId;

	// effects, popups, switches
	public static boolean needsRedraw;
	public static boolean popupFlag;
	public static String popupText;
	public static boolean comboOn = true;
	public static int skillIndex;
	private static int shakeStrength;
	private static long shakeEnd;
	private static short[] highlightCursor = new short[2];
	private static final Random random = new Random();
	/**
	 * Indexed by transform & 7, so any int maps to one of these eight.
	 */
	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
			Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90 };

	// script variables, texts, save data
	public static short[] sceneValues = new short[100];
	public static boolean storyFlag;
	public static byte sceneMode;
	public static int missionIndex;
	public static String[] texts;
	public static String[] helpTexts;

	// levels from /bin/level.bin
	private static short[] levelFlags, levelMusic;
	private static byte[] levelBattle, levelTown;
	private static short[][][] levelActors;
	/**
	 * Ids of the actors to paint this frame, sorted by y.
	 */
	private static short[] drawOrder = new short[128];

	public Game() {
		setFullScreenMode(true);
	}

	/** Loads what every screen needs, in the order the code forces (HudRenderer reads animations[animIndex]). */
	private static void init() {
		GameData.loadData();
		BitmapFont.loadFont();
		AnimationData.load("/bin/anim.bin", null, animations, animSheets);
		AnimationData.setPartTable(animSheets);
		loadLevels();
		loadScenes();
		ScriptEngine.load();
		// A missing or broken mission.bin only logs, and loading goes on without a mission
		// registry.
		try {
			MissionInfo.loadRegistry(new DataInputStream("".getClass().getResourceAsStream("/bin/mission.bin")));
		} catch (Exception e) {
			e.printStackTrace();
		}
		new UiLayout();
		music = new MusicPlayer();
		new GameFrame();
		digitSheet = GameUtil.loadImage("digit", false);
		iconSheet = GameUtil.loadImage("icons", false);
		progressBar = GameUtil.loadImage("progress", false);
		lockIcon = GameUtil.loadImage("lock", false);
		equippedIcon = GameUtil.loadImage("equipped", false);
		bgImage = GameUtil.loadImage("gameBg", false);
		statusBar = GameUtil.loadImage("statusBar", false);
		barIcon = GameUtil.loadImage("barIcon", false);
		new SplashScreen();
	}

	private static void loadLevels() {
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/level.bin"));
			// Per class: an int of flags, a role byte and a mob type byte. Then the two text
			// lists, then the levels.
			int n = in.readShort();
			classFlags = new int[n];
			classRoles = new byte[n];
			mobTypes = new byte[n];
			for (int i = 0; i < n; i++) {
				classFlags[i] = in.readInt();
				classRoles[i] = in.readByte();
				mobTypes[i] = in.readByte();
			}
			texts = readTexts(in);
			helpTexts = readTexts(in);
			n = in.readShort();
			levelFlags = new short[n];
			levelBattle = new byte[n];
			levelTown = new byte[n];
			levelMusic = new short[n];
			levelActors = new short[n][][];
			for (int i = 0; i < n; i++) {
				levelFlags[i] = in.readShort();
				levelBattle[i] = in.readByte();
				levelTown[i] = in.readByte();
				levelMusic[i] = in.readShort();
				// Each level lists its actors, and each actor is a length-prefixed row of shorts.
				levelActors[i] = new short[in.readShort()][];
				for (int j = 0; j < levelActors[i].length; j++) {
					short[] attrs = levelActors[i][j] = new short[in.readShort()];
					for (int k = 0; k < attrs.length; k++)
						attrs[k] = in.readShort();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The scenes from /bin/scene.bin: per scene its cast (level, trigger, actors) and the path each actor plays. */
	private static void loadScenes() {
		try {
			DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/scene.bin"));
			int n = in.readShort();
			sceneCast = new short[n][];
			pathData = new byte[n][][];
			for (int i = 0; i < n; i++) {
				short[] cast = sceneCast[i] = new short[in.readShort()];
				for (int k = 0; k < cast.length; k++)
					cast[k] = in.readShort();
				// The first two cast entries are level and trigger, so the paths number
				// cast.length - 2. A path's length counts 9-byte entries, so 4 reads 36 bytes.
				pathData[i] = new byte[cast.length - 2][];
				for (int j = 0; j < pathData[i].length; j++)
					in.readFully(pathData[i][j] = new byte[in.readShort() * 9]);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String[] readTexts(DataInputStream in) throws Exception {
		// A short count followed by that many readUTF strings.
		String[] list = new String[in.readShort()];
		for (int i = 0; i < list.length; i++)
			list[i] = in.readUTF();
		return list;
	}

	// ===== state machine =====

	/**
	 * Changes the state; previousState keeps the one left (setting the current state again changes nothing, so a
	 * page reopened from a page still returns where the first was opened from). Play resuming saves the game.
	 */
	public static void setState(byte state) {
		// Without this guard, re-entering a state would overwrite previousState with itself.
		if (state == currentState)
			return;
		previousState = currentState;
		currentState = state;
		// GameFrame is closed only when going from a page or death state to a non-UI one.
		if (isUiState(previousState) && !isUiState(state))
			GameFrame.leaveFrame();
		// Every entry into play saves; startLevel saves itself when already in play, because this
		// call would then return early.
		if (state == 4)
			save();
		// Loaded on the first UI state and then kept.
		if (isUiState(state) && titleImage == null) {
			titleImage = GameUtil.loadImage("title", false);
			menuImage = GameUtil.loadImage("menu", false);
		}
		if (state == 5)
			GameFrame.changeFrame(29);
	}

	private static boolean isUiState(byte state) {
		return state == 17 || state == 5;
	}

	/** Stops the sound; the loop keeps running so the game resumes where it was. */
	public static void pause() {
		MusicPlayer.stopAll();
	}

	/**
	 * Saves the hero in play, then tears the session down before the main menu; the next new game or continue
	 * starts afresh.
	 */
	public static void resetGame() {
		// Saves before clearing, since save reads player.
		if (player != null)
			save();
		MusicPlayer.stopAll();
		clearLevel();
		player = null;
		players[0] = null;
		map = null;
		battleMode = 0;
		sceneValues = new short[100];
		MissionTask.completedCount = 0;
	}

	/** New game: a fresh hero of the chosen class in the current level. */
	public static void startGame(int loadType) {
		player = new Hero();
		players[0] = player;
		sceneValues = new short[100];
		storyFlag = false;
		missionIndex = 0;
		MissionTask.completedCount = 0;
		startLevel(levelIndex);
	}

	/**
	 * (Re)loads a level: map, actors, camera, music, then play. With no hero in play it continues the hero
	 * loaded into the chosen save slot, in the level its progress records.
	 */
	public static void startLevel(int level) {
		// A null player means continue: slots[] is zero-based while currentSlot starts at 1.
		boolean continued = player == null;
		if (continued) {
			player = SaveManager.slots[SaveManager.currentSlot - 1];
			level = player.progress;
			Hero.applyHeroClass(player);
			player.recalcStats((byte) 1);
		}
		players[0] = player;
		player.regenTicks = 0;
		levelIndex = level;
		// Cleared before the level's actors are created, so ids from the last level don't linger.
		clearLevel();
		mapFlags = levelFlags[level];
		battleMode = levelBattle[level];
		if (TileMap.sprites == null)
			TileMap.sprites = new SpriteSheet[spriteSheetCount];
		map = new TileMap();
		map.loadLevel(level, "map.bin");
		TileMap.updateScrollMode(mapFlags);
		AnimationData.setPartTable(animSheets);
		short[][] table = levelActors[level];
		for (int i = 0; i < table.length; i++) {
			// Copied so actors change their own row and a reload starts from the level table
			// again.
			short[] attrs = new short[table[i].length];
			System.arraycopy(table[i], 0, attrs, 0, attrs.length);
			// Class id 0 is the hero's row. A new game takes its start x,y (attributes 8 and 9); a
			// continued hero keeps its saved position.
			if (attrs[0] != 0) {
				createActor(attrs[0]).bindAttributes(attrs);
			} else if (player.attributes == null) {
				player.bindAttributes(attrs);
			} else {
				if (!continued) {
					player.attributes[8] = attrs[8];
					player.attributes[9] = attrs[9];
				}
				registerActor(player);
			}
		}
		if (continued)
			player.refreshEquipment();
		player.setInTown(levelTown[level] == 1);
		cameraTarget = player;
		// The 240x320 view is centred on the hero: a hero at 500,400 gives 380,240 before
		// clamping.
		setCamera(player.attributes[8] - 120, player.attributes[9] - 160);
		map.scrollTo(cameraX, cameraY, true);
		MusicPlayer.stopAll();
		if (levelMusic[level] >= 0)
			music.play(levelMusic[level], -1);
		if (currentState == 4)
			save();
		setState((byte) 4);
	}

	/**
	 * Saves the hero, the scene and the shared storage into the chosen slot. The hero is saved with its class
	 * animation (what Hero.applyHeroClass reads back), not the town or ride sprite it may wear.
	 */
	private static void save() {
		// The class animation is swapped in only for the save, then restored.
		short anim = player.attributes[6];
		player.attributes[6] = heroClass;
		SaveManager.saveRecord("RMS_RZSG_ROL", SaveManager.currentSlot);
		SaveManager.saveRecord("RMS_RZSG_SEN", SaveManager.currentSlot);
		SaveManager.saveRecord("RMS_RZSG_PUB", 1);
		player.attributes[6] = anim;
	}

	/** Moves the hero to a level at x,y facing the given side (GameFrame's death notice: back to the inn). */
	public static void teleport(int level, int x, int y, int facing, boolean force) {
		// The position is set after startLevel, so startLevel's own save holds the old spot and
		// this save the new one.
		startLevel(level);
		player.attributes[8] = (short) x;
		player.attributes[9] = (short) y;
		player.facing = (short) facing;
		player.applyFaceDirection();
		setCamera(x - 120, y - 160);
		map.scrollTo(cameraX, cameraY, force);
		save();
	}

	private static void clearLevel() {
		// A new array, not a cleared one, so updatePlay sees objects != table and stops walking
		// the old level.
		objects = new GameObject[objects.length];
		objectCount = breakableCount = companionCount = entityCountA = entityCountB = entityCountC = levelFrames = 0;
		for (int i = 0; i < Particle.effectPool.length; i++)
			Particle.effectPool[i] = null;
		for (int i = 0; i < Particle.overlayPool.length; i++)
			Particle.overlayPool[i] = null;
		floatingTexts.removeAllElements();
		Player2.drops.removeAllElements();
		sceneObjects.removeAllElements();
		currentScene = null;
		currentMission = null;
		cameraTarget = null;
		cameraMode = 15;
		cueBox = null;
		bossBarVisible = false;
		bossBarTarget = null;
		popupFlag = false;
	}

	// ===== actors =====

	/** The class for a class id (attributes[0]). */
	private static GameObject createActor(int classId) {
		switch (classId) {
		case 0: return new Hero();
		case 1: return new Enemy();
		case 2: return new Enemy2();
		case 3: return new BattleState();
		case 4: return new Monster();
		case 5: return new CastSkill();
		case 6: return new Enemy3();
		case 7: return new Jumper();
		case 8: return new Npc();
		case 9: return new MenuScene();
		case 10: return new MissionTask();
		case 11: return new ObjectiveState();
		case 12: return new CodeLock();
		case 13: return new IdleEntity();
		case 14: return new LevelTwoState();
		case 15: return new Player2();
		case 16: return new Enemy();
		default: return new Skill();
		}
	}

	/** Puts the actor into objects[] at its id and into the id lists. */
	public static void registerActor(GameObject actor) {
		// Slot comes from attributes[1]; the hero goes only into objects[], never the id lists.
		int id = actor.attributes[1];
		objects[id] = actor;
		if (actor instanceof Hero)
			return;
		if (actor instanceof Player2) {
			companionCount = addId(companionIndices, companionCount, id);
			return;
		}
		objectCount = addId(objectSlots, objectCount, id);
		// A CastSkill is both breakable and category C, unless one of the A classes matched first.
		if (actor instanceof CastSkill)
			breakableCount = addId(breakableIndices, breakableCount, id);
		if (actor instanceof Enemy || actor instanceof Enemy2 || actor instanceof BattleState || actor instanceof Monster)
			entityCountA = addId(entityIndexA, entityCountA, id);
		else if (actor instanceof CodeLock)
			entityCountB = addId(entityIndexB, entityCountB, id);
		else if (actor instanceof CastSkill)
			entityCountC = addId(entityIndexC, entityCountC, id);
	}

	private static int addId(short[] list, int count, int id) {
		for (int i = 0; i < count; i++)
			if (list[i] == id)
				return count;
		list[count] = (short) id;
		return count + 1;
	}

	private static int removeId(short[] list, int count, int id) {
		for (int i = 0; i < count; i++)
			if (list[i] == id) {
				// Swap-remove: O(1), but the order of the list is not kept.
				list[i] = list[--count];
				return count;
			}
		return count;
	}

	/** Frees the slot of a clone that has died. */
	private static void release(int id) {
		// Removed from every list, since the dead id may sit in any of them.
		Player2.drops.removeElement(objects[id]);
		objects[id] = null;
		objectCount = removeId(objectSlots, objectCount, id);
		breakableCount = removeId(breakableIndices, breakableCount, id);
		companionCount = removeId(companionIndices, companionCount, id);
		entityCountA = removeId(entityIndexA, entityCountA, id);
		entityCountB = removeId(entityIndexB, entityCountB, id);
		entityCountC = removeId(entityIndexC, entityCountC, id);
	}

	public static void runActorScript(GameObject actor) {
		ScriptEngine.run(actor);
	}

	/** The scene (index into pathData) of the scene region that became current, -1 when it has none. */
	public static int findScene(short actorId) {
		// Matches both the current level and the trigger actor; the first match wins.
		for (int i = 0; i < sceneCast.length; i++)
			if (sceneCast[i][0] == levelIndex && sceneCast[i][1] == actorId)
				return i;
		return -1;
	}

	public static GameObject findObject(int id) {
		return id >= 0 && id < objects.length ? objects[id] : null;
	}

	/** Clones a template actor into a free slot and initialises it; null when the table is full. */
	public static GameObject cloneObject(GameObject template, boolean register) {
		// The attributes are copied so the clone never writes into its template.
		short[] attrs = new short[template.attributes.length];
		System.arraycopy(template.attributes, 0, attrs, 0, attrs.length);
		GameObject actor = spawnSprite(attrs, register);
		if (actor != null)
			actor.updateLogic();
		return actor;
	}

	/** Creates the actor of class params[0] in a free slot; the caller runs updateLogic. */
	public static GameObject spawnSprite(short[] params, boolean register) {
		int slot = findFreeSlot();
		if (slot == -1)
			return null;
		GameObject actor = createActor(params[0]);
		// The slot is written into the actor's own attributes[1], which registerActor reads.
		params[1] = (short) slot;
		actor.attributes = params;
		if (register)
			registerActor(actor);
		else
			objects[slot] = actor;
		return actor;
	}

	public static int findFreeSlot() {
		// Slot 0 is never handed out.
		for (int i = 1; i < objects.length; i++)
			if (objects[i] == null)
				return i;
		return -1;
	}

	public static short readShort(byte hi, byte lo) {
		// The low byte is masked to stop sign extension: hi 1, lo -1 gives 0x01FF = 511.
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	// ===== camera and play area =====

	/** Puts the camera's top-left corner at x,y inside the map and scrolls the map there. */
	public static void setCamera(int x, int y) {
		// Clamped to the map. A map narrower than 240 px gives min(x, negative), which max then
		// sets to 0.
		cameraX = Math.max(0, Math.min(x, map.pixelWidth - 240));
		cameraY = Math.max(0, Math.min(y, map.pixelHeight - 320));
		map.scrollTo(cameraX, cameraY, false);
	}

	/** The camera follows the target; mode 15 follows it, 14 holds the cue region. */
	public static void enterMode(GameObject target, int mode) {
		cameraTarget = target;
		cameraMode = mode;
	}

	/** Shows a region (a mission's arena): the hero keeps to it until the level changes. */
	public static void playCue(short[] box, int mode) {
		cueBox = box;
		cameraMode = mode;
	}

	public static void setCameraMode(int mode) {
		cameraMode = mode;
	}

	private static void updateCamera() {
		GameObject target = cameraTarget != null ? cameraTarget : player;
		// Mode 14 centres on the cue box, ignoring the target.
		if (cameraMode == 14 && cueBox != null)
			setCamera((cueBox[0] + cueBox[2]) / 2 - 120, (cueBox[1] + cueBox[3]) / 2 - 160);
		else
			setCamera(target.attributes[8] - 120, target.attributes[9] - 160);
		// The hero is held to the cue box while one is set, and to the visible screen otherwise.
		if (cueBox != null) {
			System.arraycopy(cueBox, 0, walkArea, 0, 4);
		} else {
			walkArea[0] = (short) cameraX;
			walkArea[1] = (short) cameraY;
			walkArea[2] = (short) (cameraX + 240);
			walkArea[3] = (short) (cameraY + 320);
		}
		short[] box = player.getDrawBox();
		if (box != null)
			System.arraycopy(box, 0, playerBox, 0, 4);
	}

	// ===== effects =====

	public static void shake(int strength, int ms) {
		shakeStrength = strength;
		shakeEnd = System.currentTimeMillis() + ms;
	}

	public static boolean checkRange(int value, int min, int max) {
		// -1 on either side means that bound is open.
		return (min == -1 || value >= min) && (max == -1 || value <= max);
	}

	public static void fillScreen(Graphics g, int color) {
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	/** Background behind the menu pages. */
	public static void drawBackground(Graphics g, int color) {
		fillScreen(g, color);
		if (menuImage != null)
			g.drawImage(menuImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform) {
		g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
	}

	/** Plays action id of the effects animation once at x,y; true when the cycle has ended. */
	public static boolean drawHighlight(Graphics g, byte layer, int id, int x, int y, boolean flip) {
		// A single shared cursor, so only one highlight can play at a time.
		AnimationData anim = animations[effectSprites];
		anim.drawParts(g, id, highlightCursor[0], x, y, flip);
		anim.advanceCursor((short) id, highlightCursor);
		// True once the cursor has wrapped back to 0,0.
		return highlightCursor[0] == 0 && highlightCursor[1] == 0;
	}

	// ===== loop =====

	public void run() {
		init();
		long last = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			frameTime = (int) (start - last);
			last = start;
			Input.poll();
			update();
			repaint();
			serviceRepaints();
			frameCount++;
			long wait = frameDelay - (System.currentTimeMillis() - start);
			try {
				// Sleeps at least 1 ms even after an overrun frame, so the loop always yields.
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		MusicPlayer.stopAll();
		CMIDlet.instance.notifyDestroyed();
	}

	private static void update() {
		switch (currentState) {
		case 1:
			SplashScreen.advanceFrame();
			break;
		case 2:
			Menu.update();
			break;
		case 4:
			updatePlay();
			break;
		case 9:
			updateScene();
			break;
		case 8:
		case 19:
			if (ScriptEngine.running)
				ScriptEngine.step();
			else
				setState((byte) 4);
			break;
		case 5:
		case 17:
			// Taken before GameFrame.update, so it tests the page as it was when the key was
			// pressed.
			boolean back = GameFrame.curFrame == 27 && GameFrame.pageState == 1 && !GameFrame.msgVisible
					&& !GameFrame.confirmPending && Input.isPressed(0x20000);
			GameFrame.update();
			if (back)
				setState((byte) 2);
			break;
		}
	}

	private static void updatePlay() {
		// Play is frozen while an achievement pop-up waits.
		if (GameFrame.isRewardPending())
			return;
		if (popupFlag && Input.anyPressed())
			popupFlag = false;
		// The mask covers both soft-key bits.
		if (Input.isPressed(0x30000)) {
			GameFrame.changeFrame(0);
			setState((byte) 17);
			return;
		}
		if (Input.isPressed(0x4000))
			player.useQuickItem((byte) 0);
		if (Input.isPressed(0x8000))
			player.useQuickItem((byte) 1);
		levelFrames++;
		if (currentMission != null)
			player.missionFrames++;
		// A snapshot: if a state change or teleport swaps objects[], the loop stops at once.
		GameObject[] table = objects;
		player.dispatchState();
		player.applyAnimationOffset();
		for (int i = 0; i < table.length && objects == table && currentState == 4; i++) {
			GameObject obj = table[i];
			if (obj == null || obj == player)
				continue;
			// Only dead clones beyond the level's own actor count are released. Level actors and
			// Player2 keep their slot.
			if (obj.hasFlag(8192) && i >= levelActors[levelIndex].length && !(obj instanceof Player2)) {
				release(i);
				continue;
			}
			// Only actors with flag 8 are run.
			if (!obj.hasFlag(8))
				continue;
			boolean met = obj.dispatchState();
			if (met && obj instanceof ObjectiveState)
				objectiveMet(obj);
			else if (met && obj instanceof MenuScene)
				startScene();
			obj.applyAnimationOffset();
		}
		// Skips mission and camera work when the level or state changed during this frame.
		if (objects != table || currentState != 4)
			return;
		if (currentMission != null && currentMission.hasFlag(8192))
			missionEnded();
		updateCamera();
	}

	/** A scene region became current: the active actors of the scene it picks play their paths (state 9). */
	private static void startScene() {
		sceneIndex = triggeredScene;
		// A trigger with no scene (-1) leaves play as it is.
		if (sceneIndex < 0)
			return;
		for (int i = 0; i < pathData[sceneIndex].length; i++) {
			GameObject actor = objects[sceneCast[sceneIndex][i + 2]];
			// Only active actors play their path; the others get -1 and are skipped.
			actor.pathIndex = actor.hasFlag(8) ? i : -1;
			actor.pathStep = 0;
		}
		tickCount = 0;
		setState((byte) 9);
	}

	/** A scene: its actors move along their paths (an entry time every 3 ticks); play resumes when all have ended. */
	private static void updateScene() {
		// One path entry per 3 ticks: tick 7 reads entry 2.
		pathTime = tickCount / 3;
		boolean playing = false;
		for (int i = 2; i < sceneCast[sceneIndex].length; i++) {
			GameObject actor = objects[sceneCast[sceneIndex][i]];
			if (actor.pathIndex < 0)
				continue;
			actor.updateAnimation();
			actor.applyAnimationOffset();
			// Reads pathIndex after updateAnimation, so the scene ends once none remains at or
			// above 0.
			playing |= actor.pathIndex >= 0;
		}
		tickCount++;
		if (!playing)
			setState((byte) 4);
	}

	/** A finished mission frees the arena; a won one shows the result page with its reward. */
	private static void missionEnded() {
		MissionTask mission = currentMission;
		// Cleared before the result page, so updatePlay won't end the mission again.
		currentMission = null;
		missionIndex = 0;
		MissionInfo.activeIndex = -1;
		cueBox = null;
		cameraMode = 15;
		if (mission.phase == 0) {
			mission.computeRewardTier();
			GameFrame.changeFrame(17);
			setState((byte) 17);
		}
	}

	/** A won objective leads to the level, x and y it names; a lost one is the hero's death. */
	private static void objectiveMet(GameObject objective) {
		// Objective stats 14, 15 and 16 are the target level, x and y.
		if (ObjectiveState.phase == 1)
			teleport(objective.stats[14], objective.stats[15], objective.stats[16], 1, true);
		else
			setState((byte) 5);
	}

	protected void paint(Graphics g) {
		int dx = 0, dy = 0;
		if (System.currentTimeMillis() < shakeEnd) {
			// Offsets are uniform in [-s, s]: with s = 3, nextInt(7) - 3. s must not be negative.
			dx = random.nextInt(shakeStrength * 2 + 1) - shakeStrength;
			dy = random.nextInt(shakeStrength * 2 + 1) - shakeStrength;
			g.translate(dx, dy);
		}
		switch (currentState) {
		case 1:
			SplashScreen.render(g);
			break;
		case 2:
			Menu.paint(g);
			break;
		case 4:
		case 9:
			drawWorld(g);
			break;
		case 8:
		case 19:
			drawWorld(g);
			if (ScriptEngine.line != null)
				HudRenderer.drawMessageBox(g, ScriptEngine.line);
			break;
		case 5:
		case 17:
			if (player != null && map != null && player.attributes != null)
				drawWorld(g);
			else
				fillScreen(g, 0);
			GameFrame.draw(g);
			break;
		}
		// Undoes the shake, which is 0,0 when no shake is running.
		g.translate(-dx, -dy);
	}

	private static void drawWorld(Graphics g) {
		g.setClip(0, 0, 240, 320);
		AnimationData.setPartTable(animSheets);
		if (Hero.isBattleMode())
			Hero.drawScrollingBackground(g, 4);
		map.render(g, cameraX, cameraY);
		int n = 0;
		for (int i = 0; i < objects.length; i++) {
			GameObject obj = objects[i];
			// Skips actors more than 240 px left or right of the camera centre.
			if (obj == null || !obj.hasFlag(16) || Math.abs(obj.attributes[8] - cameraX - 120) > 240)
				continue;
			int j = n++;
			// Insertion sort on y: actors lower on screen are drawn later, in front. Equal y keeps
			// table order.
			while (j > 0 && objects[drawOrder[j - 1]].attributes[9] > obj.attributes[9]) {
				drawOrder[j] = drawOrder[j - 1];
				j--;
			}
			drawOrder[j] = (short) i;
		}
		for (int i = 0; i < n; i++) {
			GameObject obj = objects[drawOrder[i]];
			obj.paint(g, obj.attributes[8] - cameraX, obj.attributes[9] - cameraY);
		}
		g.setClip(0, 0, 240, 320);
		Particle.updateAll(g);
		for (int i = floatingTexts.size() - 1; i >= 0; i--)
			if (((FloatingText) floatingTexts.elementAt(i)).updateAndPaint(g))
				floatingTexts.removeElementAt(i);
		if (CodeLock.initialized)
			CodeLock.instance.paint(g);
		drawHud(g);
		player.drawBonusIcons(g);
		if (bossBarVisible && bossBarTarget != null)
			bossBarTarget.paintBossBar(g, bossBarTarget.stats[2], bossBarTarget.stats[3]);
		GameFrame.drawRewardOverlay(g);
		if (popupFlag)
			HudRenderer.drawMessageBox(g, popupText);
	}

	/** The hero's HP and energy bars, level, energy-tube counter (where FloatingText kind 3 flies to), objective. */
	private static void drawHud(Graphics g) {
		short[] s = player.stats;
		g.setClip(0, 0, 240, 320);
		drawBar(g, 4, 4, s[2], s[3], 0xE02020);
		drawBar(g, 4, 13, s[4], s[5], 0x2060E0);
		Text.drawOutlinedText(g, "Lv" + s[0], 112, 3, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0);
		HudRenderer.drawNumber(g, s[10], 200, 19);
		if (currentMission != null && MissionInfo.registry[missionIndex] != null)
			Text.drawOutlinedText(g, MissionInfo.registry[missionIndex].describe().replace('|', ' '), 120, 32, Graphics.TOP | Graphics.HCENTER, 0xFFFF00, 0);
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(0);
		g.fillRect(x, y, 102, 7);
		g.setColor(color);
		// Inner width out of 100: 30 of 120 gives 25 px. A max of 0 gives an empty bar.
		g.fillRect(x + 1, y + 1, max > 0 ? Math.max(0, Math.min(value, max)) * 100 / max : 0, 5);
	}

	protected void keyPressed(int keyCode) {
		Input.press(keyBits(keyCode));
		CodeLock lock = CodeLock.instance;
		// A key the lock rejects restarts its whole sequence.
		if (CodeLock.initialized && !lock.onKey(keyCode < 0 ? -keyCode : keyCode)) {
			lock.stepIndex = 0;
			lock.keyIndex = 0;
			lock.loadExpectedKeys();
		}
	}

	protected void keyReleased(int keyCode) {
		Input.release(keyBits(keyCode));
	}

	protected void hideNotify() {
		pause();
	}

	/** The Input bits of a key: digits set 16 << n and their direction/fire bits, soft keys 0x10000/0x20000. */
	private int keyBits(int keyCode) {
		switch (keyCode) {
		case -6: return 0x10000;
		case -7: return 0x20000;
		case KEY_STAR: return 0x4000;
		case KEY_POUND: return 0x8000;
		// Digit keys also carry a direction or fire bit: KEY_NUM2 gives 64 | 1, which is the digit
		// bit 16 << 2 plus up.
		case KEY_NUM2: return 64 | 1;
		case KEY_NUM8: return 4096 | 2;
		case KEY_NUM4: return 256 | 4;
		case KEY_NUM6: return 1024 | 8;
		case KEY_NUM5: return 512 | 0x40000;
		}
		// The other digits get only their digit bit, 16 << n.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			return 16 << (keyCode - KEY_NUM0);
		// Keys that aren't digits fall back to the platform's game actions.
		switch (getGameAction(keyCode)) {
		case UP: return 1;
		case DOWN: return 2;
		case LEFT: return 4;
		case RIGHT: return 8;
		case FIRE: return 0x40000;
		}
		return 0;
	}
}
