/**
 * Patrol routes for Enemy.initPatrol/movePatrol (route id = attributes[21], -1 = none).
 * routes[route] = legs {offset table, repeat count, action};
 * offsets[table] = dx,dy steps (pair 0 is skipped, stepping starts at pair 1).
 * Route 0 walks 32 px right and back (action 1 = walk).
 */
public final class PathTables {
	/**
	 * Leg 0 steps with table 0, then leg 1 with table 1. Each table holds 17 pairs, pair 0
	 * skipped, so 16 steps of 2 px = 32 px.
	 */
	public static final short[][][] routes = {
		{ {0, 1, 1}, {1, 1, 1} }
	};

	public static final short[][] offsets = {
		{0, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0},
		{0, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0, -2, 0}
	};
}
