/**
 * Enemy projectiles (Enemy.shootState). A bullet is a copy of the template actor
 * bulletId of the scene, like the drop templates Enemy3.DROP_INDEX/JUMPER_INDEX: it is put
 * at the shooter's hit box on the shooter's ground line and faces the shooter's way;
 * its own class moves it and makes it hit.
 */
public final class BulletManager {
	/**
	 * Returns null when the template is missing or objects[] is full. Facing 0 is left, 1 is
	 * right.
	 */
	public static GameObject spawn(String tag, short bulletId, boolean facingLeft, short x, short groundY, int height, GameObject owner) {
		GameObject template = Game.findObject(bulletId);
		// Not registered: the clone goes only into objects[], not the id lists.
		GameObject bullet = template == null ? null : Game.cloneObject(template, false);
		if (bullet == null) {
			System.out.println(">>ERROR: bullet not spawned! " + tag);
			return null;
		}
		bullet.facing = bullet.heading = (short) (facingLeft ? 0 : 1);
		bullet.applyFaceDirection();
		bullet.applyHeading();
		bullet.setPosition(x, groundY);
		// Flag 16 makes drawWorld paint it; flag 8 makes updatePlay run it.
		bullet.setFlag(16);
		bullet.setFlag(8);
		return bullet;
	}
}
