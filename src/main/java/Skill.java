/*
 * Skill parts are spawned from pattern tables. spawnPattern walks the groups of one pattern; each
 * group names a parts table, and each entry spawns an object at an offset from the source.
 * Velocity comes from an angle in degrees and a speed. Each paint runs tick, which moves the part
 * or removes it once its draw box leaves Game.walkArea. The stats slots used are 21 to 28:
 * velocity, acceleration, source attribute 1, parts table, state-8 frame and part flags.
 */
import javax.microedition.lcdui.Graphics;

public final class Skill extends GameObject {
    public static final void spawnPattern(short pattern, GameObject source) {
        short[][] groups = SkillData.patterns[pattern];
        for (int g = 0; g < groups.length; g++) {
            short animType = groups[g][0];
            short[][] group = SkillData.parts[animType];
            for (byte i = 0; i < group.length; i++) {
                short[] entry = group[i];
                short[] params = new short[15];
                params[2] = source.attributes[2];
                params[0] = 88;
                params[5] = -1;
                params[6] = entry[1];
                params[7] = entry[2];
                params[8] = (short) (entry[9] + source.attributes[8]);
                params[9] = (short) (entry[10] + source.attributes[9]);
                GameObject spawned = Game.spawnSprite(params, true);
                // A failed spawn ends the whole pattern, so later entries and groups are not
                // spawned.
                if (spawned == null) {
                    return;
                }
                // updateLogic allocates the 29-entry stats array, so it must run before the stats
                // writes below.
                spawned.updateLogic();
                spawned.setFlag(16);
                spawned.setFlag(8);
                // Degrees are converted to 256 steps per turn, e.g. 90 gives 64.
                spawned.stats[21] = (short) GameUtil.cosScaled(entry[5], (entry[4] * 256) / 360);
                spawned.stats[22] = (short) GameUtil.sinScaled(entry[5], (entry[4] * 256) / 360);
                // The y component is negated, so 90 degrees moves toward smaller y.
                spawned.stats[22] = (short) (-spawned.stats[22]);
                spawned.stats[23] = entry[7];
                spawned.stats[24] = entry[8];
                spawned.stats[25] = source.attributes[1];
                spawned.stats[26] = animType;
                spawned.stats[27] = entry[6];
                spawned.stats[28] = entry[11];
            }
        }
    }

    @Override // GameObject
    public final void updateLogic() {
        this.stats = new short[29];
    }

    public final boolean hasPartFlag(int flag) {
        if ((this.stats[28] & flag) != 0) {
            return true;
        }
        return false;
    }

    @Override // GameObject
    public final boolean dispatchState() {
        return true;
    }

    public final boolean tick() {
        if (!GameUtil.rectsIntersect(getDrawBox(), Game.walkArea)) {
            vanish();
            return true;
        }
        // Without part flag 16, every tick runs both the removal check and movement. With it,
        // state 8 only waits for removal and other states only move.
        if (!hasPartFlag(16)) {
            deathState();
            walkState();
            return true;
        }
        switch (this.attributes[3]) {
            case 8:
                deathState();
                break;
            default:
                walkState();
                break;
        }
        return true;
    }

    public final void deathState() {
        if (isOffsetZero()) {
            vanish();
        }
    }

    /**
     * Clears flags 16 and 8 and sets 8192, the same removal flags Jumper uses.
     */
    public final void vanish() {
        clearFlag(16);
        clearFlag(8);
        setFlag(8192);
    }

    public final void walkState() {
        // Position advances by velocity, then velocity by acceleration.
        this.attributes[8] += this.stats[21];
        this.attributes[9] += this.stats[22];
        this.stats[21] += this.stats[23];
        this.stats[22] += this.stats[24];
    }

    public final void onStateFive() {
    }

    @Override // GameObject
    public final byte[][] getFrameTable() {
        return null;
    }

    @Override // GameObject
    public final void onStateChanged() {
        switch (this.attributes[3]) {
            case 8:
                // A stored frame of -1 keeps the current frame in state 8.
                if (this.stats[27] != -1) {
                    super.setFrame(this.stats[27]);
                    return;
                }
                return;
            default:
                super.setFrame(this.attributes[7]);
                return;
        }
    }

    @Override // GameObject
    public final void paint(Graphics g, int sx, int sy) {
        // Movement happens at paint time, so a part advances once per paint call.
        tick();
        super.paint(g, sx, sy);
    }

    @Override // GameObject
    public final boolean canBeHit() {
        return false;
    }
}
