import java.io.DataInputStream;

/**
 * Actor scripts (/bin/script.bin). Actor scripts (GameObject.tryUpdate) run only while
 * running is false, i.e. while no other script is running.
 * A script is a list of commands: op, arguments, and for SAY a line of text:
 * END [one-shot], SAY, PAGE frame menuSub townIndex shopKind, MISSION actor info targets..., LOCK actor,
 * SCENE actor, SET variable value, LEVEL level x y.
 * An NPC's script starts when the hero stands in its hit box and presses the attack key;
 * another actor's script starts when the hero enters its hit box (at once if it has none).
 */
public final class ScriptEngine {
    public static boolean running;

    public static final byte END = 0, SAY = 1, PAGE = 2, MISSION = 3, LOCK = 4, SCENE = 5, SET = 6, LEVEL = 7;

    private static short[][][] scripts;
    private static String[][] lines;
    private static GameObject actor;
    private static int script, pc;
    /** The line shown while the script waits for a key (state 19). */
    public static String line;

    public static void load() {
        try {
            // Layout: script count; per script a command count; per command an argument-count
            // byte, an op byte, the arguments as shorts, and a UTF line after SAY. A read error is
            // printed and leaves the tables partly filled.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/script.bin"));
            scripts = new short[in.readShort()][][];
            lines = new String[scripts.length][];
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = new short[in.readShort()][];
                lines[i] = new String[scripts[i].length];
                for (int j = 0; j < scripts[i].length; j++) {
                    short[] cmd = scripts[i][j] = new short[1 + in.readByte()];
                    cmd[0] = in.readByte();
                    for (int k = 1; k < cmd.length; k++)
                        cmd[k] = in.readShort();
                    if (cmd[0] == SAY)
                        lines[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Starts the actor's script when its trigger is met. */
    public static void run(GameObject who) {
        short[] box = who.getHitBox();
        boolean inside = GameUtil.isPointInRect(Game.player.attributes[8], Game.player.attributes[9], box);
        // An NPC needs the hero inside its box and fire pressed this frame. For other actors,
        // box[2] <= box[0] is treated as no box, and the script starts at once.
        if (who instanceof Npc ? !(inside && Input.isPressed(0x40000)) : box[2] > box[0] && !inside)
            return;
        actor = who;
        script = who.attributes[5];
        pc = 0;
        running = true;
        step();
    }

    /** Runs commands until the script waits for a key or ends. */
    public static void step() {
        while (running) {
            short[] cmd = scripts[script][pc];
            switch (cmd[0]) {
            case SAY:
                // First pass: show the line and return without advancing pc. Later calls wait for
                // 0x50000 (left soft or fire), clear the line and move on.
                if (line == null) {
                    line = lines[script][pc];
                    Game.setState((byte) 19);
                    return;
                }
                if (!Input.isPressed(0x50000))
                    return;
                line = null;
                break;
            case PAGE:
                GameFrame.menuSub = (byte) cmd[2];
                GameFrame.townIndex = (byte) cmd[3];
                GameFrame.shopKind = (byte) cmd[4];
                GameFrame.changeFrame(cmd[1]);
                // Finished as not one-shot, so the actor can run this script again.
                finish(false);
                Game.setState((byte) 17);
                return;
            case MISSION:
                // The object must be a MissionTask; targets are added before enter().
                MissionTask mission = (MissionTask) Game.findObject(cmd[1]);
                Game.missionIndex = MissionInfo.activeIndex = cmd[2];
                for (int i = 3; i < cmd.length; i++)
                    mission.addTarget(Game.findObject(cmd[i]));
                mission.enter();
                break;
            case LOCK:
                CodeLock lock = (CodeLock) Game.findObject(cmd[1]);
                lock.activate(lock);
                break;
            case SCENE:
                ((MenuScene) Game.findObject(cmd[1])).markDone();
                break;
            case SET:
                Game.sceneValues[cmd[1]] = cmd[2];
                break;
            case LEVEL:
                finish(false);
                // Finished before teleporting, so no script is running on the new level.
                Game.teleport(cmd[1], cmd[2], cmd[3], 1, true);
                return;
            default:
                // An END with argument 1 marks the actor done for good.
                finish(cmd.length > 1 && cmd[1] == 1);
                // Leaves the dialogue state only if it is showing; a script ending without any SAY
                // leaves the state alone.
                if (Game.currentState == 19)
                    Game.setState((byte) 4);
                return;
            }
            pc++;
        }
    }

    /** Ends the running script; a one-shot script is done for good. */
    private static void finish(boolean oneShot) {
        // A later non-one-shot finish clears done again.
        actor.done = oneShot;
        running = false;
        line = null;
    }
}
