/*
 * Money pickup that pops out in an arc, rests, then blinks away. State 1 moves under gravity until
 * it returns to the height where the jump began, then rests in state 0. After 400 ticks it enters
 * state 2, drawn every third turn and flagged for removal after 10 turns. Pickup pays stats[14]
 * and switches to the undrawn state 3.
 */
import javax.microedition.lcdui.Graphics;

public final class Jumper extends Enemy3 {
    public int velocityY;
    public int swing = 2;
    public int gravity;
    public int groundY;

    @Override // Enemy3
    public final void updateLogic() {
        this.stats = new short[15];
        // The money value is taken from attribute 15.
        this.stats[14] = this.attributes[15];
        setPriority((short) 0);
        this.attributes[3] = 0;
    }

    @Override // Enemy3
    public final void onStateChanged() {
        if (this.attributes[3] == 1) {
            this.age = 0;
            int v = GameUtil.randomBelow(9);
            // Upward speed is v - 18, e.g. v 3 gives -15 before gravity 2 is added each tick.
            this.velocityY = v - 18;
            this.gravity = 2;
            int vx = GameUtil.randomBelow(5);
            // The same v picks the drift direction: above 4 gives a positive swing, which is
            // subtracted from x.
            this.swing = v > 4 ? vx : -vx;
            if (this.velocityY != 0) {
                this.groundY = this.attributes[9];
            }
        }
        if (3 != this.attributes[3]) {
            setFrame((short) 0);
        }
    }

    @Override // Enemy3
    public final void pickUp(Hero hero) {
        hero.addMoney(this.stats[14]);
        Game.skillIndex = 0;
        clearFlag(16);
        setState((short) 3);
    }

    @Override // GameObject
    public final void paint(Graphics g, int sx, int sy) {
        switch (this.attributes[3]) {
            case 0:
            case 1:
                super.paint(g, sx, sy);
                return;
            case 2:
                if (this.turnCount % 3 == 0) {
                    super.paint(g, sx, sy);
                    return;
                }
                return;
            case 3:
                return;
            default:
                return;
        }
    }

    @Override // GameObject
    public final boolean dispatchState() {
        if (this.age >= 400 && this.attributes[3] != 2) {
            setState((short) 2);
        }
        this.age++;
        switch (this.attributes[3]) {
            case 1:
                // The move is skipped when it would take y below zero, but velocity still grows.
                if (this.attributes[9] + this.velocityY >= 0) {
                    this.attributes[8] -= this.swing;
                    this.attributes[9] += this.velocityY;
                }
                this.velocityY += this.gravity;
                if (this.attributes[9] >= this.groundY) {
                    this.attributes[9] = (short) this.groundY;
                    setState((short) 0);
                    break;
                }
                break;
            case 2:
                int i = this.turnCount;
                this.turnCount = (short) (i + 1);
                // Removal waits for more than 10 blinking turns and for isOffsetZero.
                if (i > 10 && isOffsetZero()) {
                    clearFlag(16);
                    clearFlag(8);
                    setFlag(8192);
                    break;
                }
                break;
        }
        return false;
    }
}
