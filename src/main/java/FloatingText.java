/*
 * Spawns labels and numbers that float above the player, stacked by how many are live, and draws
 * and advances each one once per call. Each constructor places the item one spacing lower per live
 * item and increments the shared activeCount. updateAndPaint first slides the item up to its base,
 * then draws it, then either makes it rise for 12 ticks or, for kind 3, glides it toward a fixed
 * screen point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatingText {
    public int kind;
    public int value;
    public int baseY;
    public int posX;
    public int posY;
    public String text = "";
    public int lifeTicks;
    public int speedY = -5;
    public int accelY = 0;
    /**
     * Count of live items; decremented whenever updateAndPaint returns true, so an item should not
     * be updated after its first true result.
     */
    public static byte activeCount;
    public static short stackSpacingText = 15;
    public static short stackSpacing = 20;
    public static Image digitsImage = GameUtil.loadImage("suzi", false);
    public static Image labelImage = GameUtil.loadImage("tishiwenzi", false);
    public static short targetScreenX = 200;
    public static short targetScreenY = 23;
    public int stepX;
    public int stepY;

    public FloatingText(int kind, int value, int x, int y) {
        this.kind = kind;
        this.value = value;
        // Position comes from player attributes 8 and 9, shifted 25 left and 55 up.
        this.posX = Game.player.attributes[8] - 25;
        this.baseY = Game.player.attributes[9] - 55;
        // With two items live and a spacing of 20, this starts 40 below baseY.
        this.posY = this.baseY + activeCount * stackSpacing;
        ++activeCount;
    }

    public FloatingText(int kind, String text, int x, int y) {
        this.kind = kind;
        this.text = text;
        this.posX = Game.player.attributes[8] - 25;
        this.baseY = Game.player.attributes[9] - 55;
        this.posY = this.baseY + activeCount * stackSpacingText;
        ++activeCount;
    }

    public final boolean isActive() {
        return true;
    }

    public final boolean updateAndPaint(Graphics graphics) {
        // Moves up one spacing per call, so an item spawned with n others live takes n calls: 40,
        // then 20, then 0.
        if (this.posY > this.baseY) {
            // Slide up into the stacked start position first.
            if (this.kind == 13) {
                this.posY -= stackSpacingText;
            } else {
                this.posY -= stackSpacing;
            }
            return false;
        } else {
            if (this.kind != 13) {
                graphics.drawRegion(labelImage, 0, 13 * this.kind, 56, 13, 0, this.posX - Game.cameraX, this.posY - Game.cameraY, 0);
            }

            int digits = this.value;

            // Draws digits from right to left, 7 px apart, so 305 puts 5 at posX+47, 0 at +40 and
            // 3 at +33; zero or negative values draw none.
            for (int column = 0; digits > 0; digits /= 10) {
                graphics.drawRegion(digitsImage, 7 * (digits % 10), this.kind != 0 && this.kind != 2 ? 10 : 0, 7, 10, 0, this.kind != 6 && this.kind != 7 ? 47 + this.posX - column * 7 - Game.cameraX : 62 + this.posX - column * 7 - Game.cameraX, this.posY + 2 - Game.cameraY, 0);
                ++column;
            }

            if (!this.text.equals("")) {
                GameUtil.drawOutlinedText(graphics, this.text, this.kind != 4 && this.kind != 5 ? this.posX + 34 - Game.cameraX : this.posX + 58 - Game.cameraX, this.posY - Game.cameraY + 1, 0, this.kind == 4 ? 16756217 : 11395071, this.kind == 4 ? 6030647 : 334940);
            }

            if (this.kind == 3) {
                return this.moveTowardTarget();
            } else {
                ++this.lifeTicks;
                // At speedY -5 with accelY 0, it rises 60 px over 12 ticks.
                if (this.lifeTicks <= 12) {
                    this.posY += this.speedY;
                    if (this.speedY != -1) {
                        this.speedY += this.accelY;
                    }

                    return false;
                } else {
                    --activeCount;
                    return true;
                }
            }
        }
    }

    public final boolean moveTowardTarget() {
        boolean arrived = false;
        if (Math.abs(this.posX - Game.cameraX - targetScreenX) >= 5) {
            // Steps a fifth of the remaining gap, truncated, so a 100 px gap moves 20.
            this.stepX = (targetScreenX - (this.posX - Game.cameraX)) / 5;
            this.posX += this.stepX;
        }

        // Arrival depends only on the vertical gap dropping under 5 or the item passing above the
        // camera.
        if (Math.abs(this.posY - Game.cameraY - targetScreenY) >= 5 && this.posY >= Game.cameraY) {
            this.stepY = (targetScreenY - (this.posY - Game.cameraY)) / 5;
            this.posY += this.stepY;
        } else {
            arrived = true;
        }

        if (arrived) {
            --activeCount;
            return true;
        } else {
            return false;
        }
    }
}
