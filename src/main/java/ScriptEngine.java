/**
 * Actor scripts. Actor scripts (GameObject.tryUpdate) run only while
 * initialized is false, i.e. while no other script is running.
 */
public final class ScriptEngine {
    public static boolean initialized;

    public static void run(GameObject actor) {
        actor.done = true;
    }
}
