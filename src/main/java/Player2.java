import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The hero's companion (assist): it follows the hero, fights the enemies next to it and grows with the
 * experience Enemy hands it in stats[15]. Hero keeps it in pets/pet (addPet, setPet, summonPet, dismissPet).
 * stats: [0] level, [1] move step, [2]/[3] hp/max, [4]/[5] energy/max, [6] attack, [7] defence, [8] crit,
 * [15]/[16] exp/exp needed, [17] element (-1 none), [20] growth curve (GameData.statCurves), [21] base step,
 * [27] crit bonus it gives the hero, [33]/[34] hit effect kind (-1 none)/chance, [36] life steal %.
 * State (attributes[3]) is also the action played: 0 idle, 1 follow, 5 attack, 13.. hit by an enemy.
 */
public final class Player2 extends GameObject {
    public static final short ANIM_ID = 4; // slot of the companion animation in Game.animations
    public static Vector drops = new Vector(); // Enemy3/Jumper drops lying on the ground
    public static boolean canAttack = true; // settings "assist on/off"
    public int petId;
    public boolean summoned;
    public boolean[] skillUnlocked = new boolean[22]; // assist skills, GameData rows 40..61

    /** A new companion; curve picks its growth curve, -1 the default (the hero's). */
    public static Player2 create(int curve) {
        Player2 pet = new Player2();
        // Falls back to the hero's class animation while the companion animation is not loaded.
        // State (index 3) starts at 1, follow; indices 15 and 16 seed heading and facing.
        pet.attributes = new short[]{15, 0, 256, 1, 100, -1, Game.animations[ANIM_ID] != null ? ANIM_ID : Game.heroClass, 1, 0, 0, -10, -40, 10, 0, 0, 1, 1};
        // updateLogic rebuilds stats with stats[20] = 0. With curve < 0 that curve stays.
        pet.updateLogic();
        if (curve >= 0) {
            pet.stats[20] = (short) curve;
            pet.recalc(true);
        }
        return pet;
    }

    /** Draws action of the companion (of the hero while there is none) in a UI element (GameFrame's assist page). */
    public static void drawPreview(Graphics g, int action, short[] cursor, int page, int element) {
        // With no companion the hero's own animation is previewed.
        GameObject owner = Game.player != null && Game.player.pet != null ? Game.player.pet : Game.player;
        AnimationData anim = owner != null ? owner.getAnimation() : null;
        if (anim == null) {
            return;
        }
        short[] region = UiLayout.getBounds(page, element);
        // The frame is anchored at the region's bottom centre, shifted by the UI camera.
        anim.drawFrameDefault(g, action, cursor, region[0] + region[2] / 2 - UiLayout.cameraX, region[1] + region[3] - UiLayout.cameraY, false);
    }

    public byte[][] getFrameTable() {
        return null;
    }

    public void updateLogic() {
        // A fresh array resets level, experience and every derived stat. skillUnlocked is kept,
        // and its bonuses are reapplied by recalc.
        this.stats = new short[37];
        this.stats[0] = 1;
        this.stats[17] = -1;
        this.stats[33] = -1;
        this.recalc(true);
        this.heading = this.attributes[15];
        this.facing = this.attributes[16];
    }

    // level curve plus the bonus rows of the enabled assist skills, laid out like Hero.statsTotal
    private void recalc(boolean refill) {
        int level = this.stats[0];
        int[] total = new int[12];
        for (int i = 0; i < 12; ++i) {
            short[] curve = GameData.statCurves[this.stats[20]][i];
            // Each term is divided separately, so fractions are dropped per term. Level 3, curve
            // {10, 50, 200, 1000}: 2 + 4 + 6 + 10 = 22.
            total[i] = level * level * level * curve[0] / 100 + level * level * curve[1] / 100 + level * curve[2] / 100 + curve[3] / 100;
            for (int s = 0; s < this.skillUnlocked.length; ++s) {
                if (this.skillUnlocked[s]) {
                    total[i] += GameData.itemBonuses[40 + s][i];
                }
            }
        }
        this.stats[3] = (short) total[1];
        this.stats[5] = (short) total[3];
        // Base plus total[9] percent of it: 50 with 20 gives 60. Defence uses total[10] the same
        // way.
        this.stats[6] = (short) (total[4] + total[4] * total[9] / 100);
        this.stats[7] = (short) (total[5] + total[5] * total[10] / 100);
        this.stats[8] = (short) total[6];
        this.stats[21] = (short) total[7];
        this.stats[27] = (short) total[8];
        this.stats[16] = (short) total[11];
        // Skill toggles pass false, so current hp and energy are not topped up.
        if (refill) {
            this.stats[2] = this.stats[3];
            this.stats[4] = this.stats[5];
        }
        this.clampStats();
    }

    public void enableSkill(int skill) {
        this.skillUnlocked[skill] = true;
        this.recalc(false);
    }

    public void disableSkill(int skill) {
        this.skillUnlocked[skill] = false;
        this.recalc(false);
    }

    /** 1 = go back to following the hero (assist switched off). */
    public void setMode(short mode) {
        this.setState(mode);
    }

    public void onStateChanged() {
        this.setFrame(this.attributes[3]);
    }

    public boolean dispatchState() {
        Hero hero = Game.player;
        if (!this.summoned || hero == null) {
            return false;
        }
        // The stats[16] > 0 guard stops a zero requirement from levelling up every frame. At most
        // one level per frame, and surplus experience is dropped: 130 of 100 leaves 0.
        if (this.stats[16] > 0 && this.stats[15] >= this.stats[16]) {
            this.stats[15] = 0;
            ++this.stats[0];
            ++hero.stats[33]; // potential points, spent on the assist skills (GameFrame page 5)
            this.recalc(true);
        }
        ++this.turnCount;
        switch (this.attributes[3]) {
            case 0:
            case 1:
                this.follow(hero);
                break;
            // No break: after attacking, the attack state falls into the default check that
            // returns it to following.
            case 5:
                this.attackNearby();
            default: // the attack or a hit reaction runs once, then back to following
                if (this.turnCount > 1 && this.isOffsetZero()) {
                    this.setState((short) 1);
                }
        }
        // Always false.
        return false;
    }

    // stay a little behind the hero in its lane; attack an enemy within reach
    private void follow(Hero hero) {
        if (canAttack && this.stats[2] > 0) {
            for (int i = 0; i < Game.objectCount; ++i) {
                GameObject obj = Game.objects[Game.objectSlots[i]];
                // The first matching object in slot order within 48 px horizontally is the target.
                if (obj != null && obj != this && obj.isMarked() && obj.canBeHit() && this.isInSameLane(obj) && Math.abs(obj.attributes[8] - this.attributes[8]) < 48) {
                    this.facing = this.compareGreater(obj.attributes[8], this.attributes[8]);
                    this.applyFaceDirection();
                    this.setState((short) 5);
                    return;
                }
            }
        }
        // The target point is 36 px to the left of the hero when its facing is 1, to the right
        // otherwise.
        int x = hero.attributes[8] + (hero.attributes[16] == 1 ? -36 : 36);
        int dx = x - this.attributes[8];
        int dy = hero.attributes[9] - this.attributes[9];
        if (Math.abs(dx) > 200 || Math.abs(dy) > 200) { // left behind (teleport, new level): catch up at once
            this.setPosition((short) x, hero.attributes[9]);
            dx = dy = 0;
        }
        // The step is never slower than the hero's, so it can keep up.
        this.stats[1] = (short) Math.max(this.stats[21], hero.stats[1]);
        // An axis counts only when its gap exceeds one step, so the companion stops within a step
        // of the target.
        boolean h = Math.abs(dx) > this.stats[1];
        boolean v = Math.abs(dy) > this.stats[1];
        // Codes: 0/1 toward smaller/larger x, 2/3 toward smaller/larger y, 4..7 diagonals. -1
        // means close enough on both axes.
        int dir = h && v ? (dy < 0 ? (dx < 0 ? 4 : 5) : (dx < 0 ? 6 : 7)) : (h ? (dx < 0 ? 0 : 1) : (v ? (dy < 0 ? 2 : 3) : -1));
        if (dir == -1) {
            this.facing = hero.attributes[16];
            this.applyFaceDirection();
            if (this.attributes[3] != 0) {
                this.setState((short) 0);
            }
            return;
        }
        // Facing changes only with horizontal movement, so a vertical move keeps the current side.
        if (h) {
            this.facing = this.getDirectionSide((short) dir);
            this.applyFaceDirection();
        }
        this.heading = (short) dir;
        this.applyHeading();
        if (this.attributes[3] != 1) {
            this.setState((short) 1);
        }
        this.moveAndCollide(dir, 0, 0);
    }

    // hits on the attack frames, as Enemy.attackNearby
    private void attackNearby() {
        // Hits are dealt only on the animation's event frames that are in range.
        if (!this.isEventFrame() || !this.isFrameInRange()) {
            return;
        }
        for (int i = 0; i < Game.objectCount; ++i) {
            GameObject obj = Game.objects[Game.objectSlots[i]];
            if (obj != null && obj != this && this.isInSameLane(obj) && obj.isMarked() && obj.canBeHit() && GameUtil.rectsIntersect(this.getCollisionBox(), obj.getDrawBox())) {
                obj.heading = this.compareGreater(obj.attributes[8], this.attributes[8]);
                // These two kinds take the damage but are not put into a hit reaction.
                if (!(obj instanceof BattleState) && !(obj instanceof CastSkill)) {
                    obj.setState((short) (13 + this.getAttackType()));
                }
                // Damage is attack plus a random roll below 10 percent of it: attack 50, roll 7
                // gives 50 + 3 = 53.
                obj.takeHit(this, GameUtil.randomBelow(10) * this.stats[6] / 100 + this.stats[6]);
            }
        }
    }

    /** Hit by an enemy. */
    public boolean takeHit(GameObject attacker, int amount) {
        // Defence is subtracted, but every hit does at least 1: 30 against defence 40 deals 1.
        int damage = amount - this.stats[7];
        if (damage <= 0) {
            damage = 1;
        }
        this.addHp(-damage);
        Game.floatingTexts.addElement(new FloatingText(13, damage, this.attributes[8] - 20, this.attributes[9]));
        return true;
    }

    /** Can be hit now: out on the field, not knocked out, not already reeling from a hit. */
    public boolean canBeHit() {
        // States 13 and up are hit reactions; excluding them means it is not hit again while
        // reeling.
        return this.summoned && this.stats[2] > 0 && this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attributes[3] < 13;
    }

    /** While the companion takes a blow it covers the hero (Hero.canBeHit). */
    public boolean blocksHits() {
        return this.summoned && this.attributes[3] >= 13;
    }
}
