/**
 * Sprite patterns thrown by Skill.spawnPattern (a breakable that dies, CastSkill).
 * patterns[pattern] = groups, groups[g][0] = part set; parts[set] = entries:
 * {-, anim id, action, -, angle (deg), speed, end action, accX, accY, dx, dy, flags}.
 * Pattern 0 throws three debris sprites of the
 * effects animation (anim 3) up and out; gravity pulls them off the play area.
 */
public final class SkillData {
	public static final short[][][] patterns = {
		{ {0} }
	};

	/**
	 * Three parts at 60, 90 and 120 degrees, speeds 7, 8, 7, each starting 20 px up. accY 1 pulls
	 * them down every step.
	 */
	public static final short[][][] parts = {
		{
			{0, 3, 0, 0, 60, 7, -1, 0, 1, 0, -20, 16},
			{0, 3, 0, 0, 90, 8, -1, 0, 1, 0, -20, 16},
			{0, 3, 0, 0, 120, 7, -1, 0, 1, 0, -20, 16}
		}
	};
}
