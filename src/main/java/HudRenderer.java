/*
 * Draws the heads-up and menu elements: digit strings cut from fixed-width digit sheets, outlined
 * text scrolling inside a clipped box, item icons, bars, gauges, a message band and a cursor with
 * a trailing chain of frames. Most positions come from UiLayout.getBounds(frame, idx) as {x, y, w,
 * h}, shifted by UiLayout's camera offset. State lives in static fields shared by every caller.
 * slideIn keeps its position and velocity across frames until it finishes. The marquee and
 * scrolling text keep their offsets. saveClip and restoreClip share one saved rectangle, so pairs
 * must not nest. tmpPos is replaced by each bounds lookup.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {
    /**
     * Read once, at class initialisation, so it keeps whatever Game.animIndex selected at that
     * moment.
     */
    public static AnimationData itemSprites = Game.animations[Game.animIndex];
    public static short[] tmpPos = new short[4];
    public static Image digitGreen;
    public static Image digitRed;
    public static Image mouseImage;
    /**
     * One image per trail segment; drawCursorTrail draws entry 0 as the head that chases the
     * target slot.
     */
    public static Image[] cursorFrames = new Image[4];
    /**
     * Holds the stats previewed with an item equipped; drawItemCompare reads indexes 0 to 33.
     */
    private static short[] statBuf;
    /**
     * Set by other code; drawItemCompare adds it to statsTotal[7] to show the speed an item would
     * give.
     */
    public static short speedDelta;
    /**
     * Screen positions of the trail segments, parallel to cursorFrames; each call of
     * drawCursorTrail moves them.
     */
    public static int[] cursorX;
    public static int[] cursorY;
    /**
     * The slide state below persists between slideIn calls; camDone true means the next call
     * restarts the slide from its start offset.
     */
    private static int camX;
    private static int camY;
    private static int camMaxX;
    private static int camMaxY;
    private static int camVelX;
    private static int camVelY;
    private static int camAccX;
    private static int camAccY;
    private static boolean camDone;
    /**
     * Horizontal scroll offset for drawScrollingText, shared by every string it draws; scrolling
     * waits until 1500 ms after lastScrollTime, which other code sets.
     */
    public static int scrollX;
    public static long lastScrollTime;
    /**
     * Marquee offset, restarted whenever drawMarquee receives text that differs from lastText.
     */
    private static short textOffset;
    private static String lastText;
    /**
     * Single saved clip rectangle; a second saveClip before restoreClip overwrites it.
     */
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;

    static {
        digitRed = GameUtil.loadImage("UI_shuzired", false);
        digitGreen = GameUtil.loadImage("UI_shuzigreen", false);
        mouseImage = GameUtil.loadImage("mouse", false);
        // the cursor sheet holds one frame per trail segment side by side
        int frameW = mouseImage.getWidth() / cursorFrames.length;
        // Each frame keeps the full sheet height and a quarter of its width, e.g. a 64x16 sheet
        // gives four 16x16 frames.
        int height = mouseImage.getHeight();
        for (int n = 0; n < cursorFrames.length; n++) {
            cursorFrames[n] = Image.createImage(mouseImage, n * frameW, 0, frameW, height, 0);
        }
        // The slices are separate images made by createImage, so the sheet reference can be
        // dropped.
        mouseImage = null;
        statBuf = new short[34];
        cursorX = new int[4];
        cursorY = new int[4];
        camX = 0;
        camY = 0;
        camMaxX = 0;
        camMaxY = 0;
        camVelX = 0;
        camVelY = 0;
        // Placeholder accelerations; slideIn replaces them from its arguments because camDone
        // starts true.
        camAccX = 10;
        camAccY = 10;
        camDone = true;
        textOffset = 0;
        lastText = "";
    }

    /**
     * Slides a layout frame into rest at offset 0 along one axis and returns true once it has come
     * to rest. A restart begins at (w/2 - 320, h/2 - 240) from slot 1's bounds. Each call draws at
     * the current offset and then applies position += velocity and velocity += acceleration.
     * Example: height 200, velY 20, accY 10 gives camY -140, -120, -90, -50, 0. The call after
     * reaching 0 draws it there and returns true.
     */
    public static final boolean slideIn(Graphics g, int frame, int velX, int velY, int accX, int accY) {
        short[] s = UiLayout.getBounds(frame, 1);
        // Start values are taken only when a slide begins. Later calls use the stored velocity and
        // acceleration, and their arguments only choose the axis.
        if (camDone) {
            camX = (s[2] / 2) - 320;
            camY = (s[3] / 2) - 240;
            camMaxX = 0;
            camMaxY = 0;
            camDone = false;
            camVelX = velX;
            camAccX = accX;
            camVelY = velY;
            camAccY = accY;
        }
        // A non-zero accY chooses vertical motion. If accX is also zero, nothing is drawn and the
        // call keeps returning false.
        if (accY != 0) {
            GameFrame.drawFrameItem(g, frame, 0, camY);
            if (camY == camMaxY) {
                camDone = true;
                return true;
            }
            camY += camVelY;
            camVelY += camAccY;
            // Requests a screen shake when the next step would reach or pass the rest position.
            if (camY + camVelY >= camMaxY) {
                Game.shake(3, 400);
            }
            // On overshoot the offset snaps to rest when within 4 pixels, and the velocity becomes
            // -12 so the frame bounces back toward rest.
            if (camY > camMaxY) {
                if (camY - camMaxY < 4) {
                    camY = camMaxY;
                }
                camVelY = -12;
            }
        } else if (accX != 0) {
            GameFrame.drawFrameItem(g, frame, camX, 0);
            if (camX == camMaxX) {
                camDone = true;
                return true;
            }
            camX += camVelX;
            camVelX += camAccX;
            if (camX + camVelX >= camMaxX) {
                Game.shake(3, 400);
            }
            if (camX >= camMaxX) {
                if (camX - camMaxX < 4) {
                    camX = camMaxX;
                }
                camVelX = -12;
            }
        }
        return false;
    }

    public static final void drawTranslucentRect(Graphics g, int color, int x, int y, int w, int h, int opacity) {
        // Maps a 0 to 100 percent opacity to an alpha byte in the top eight bits, e.g. 50 gives
        // 127, or 0x7F000000. It is ORed with color, so color is expected to carry no alpha bits
        // of its own.
        int alpha = ((255 * opacity) / 100) << 24;
        fillPolygonRect(DirectUtils.getDirectGraphics(g), x, y, w, h, 0, 0, color | alpha);
    }

    /**
     * Fills the rectangle as a four-corner polygon through Nokia DirectGraphics, whose fillPolygon
     * takes an ARGB colour and so draws with alpha. xOffset and yOffset are start indexes into the
     * point arrays.
     */
    private static void fillPolygonRect(DirectGraphics g, int x, int y, int w, int h, int xOffset, int yOffset, int color) {
        int right = x + w;
        int bottom = y + h;
        int[] xPoints = {x, right, right, x};
        int[] yPoints = {y, y, bottom, bottom};
        g.fillPolygon(xPoints, xOffset, yPoints, yOffset, 4, color);
    }

    public static final void drawScrollingText(Graphics g, String str, int frame, int idx, int textColor, int outlineColor) {
        boolean scroll;
        short[] s = UiLayout.getBounds(frame, idx);
        Rect b = new Rect(s[0] - UiLayout.cameraX, s[1] - UiLayout.cameraY, s[2], s[3]);
        if (str != null && str != "") {
            // Scrolls only when the 12-pixels-per-character estimate exceeds the box width and the
            // 1500 ms pause has passed. Example: 10 characters need 120 pixels, which is more than
            // a 100-pixel box, so the text scrolls.
            if (System.currentTimeMillis() - lastScrollTime < 1500 || str.length() * 12 <= b.width) {
                scroll = false;
            } else {
                scroll = true;
            }
            int scrollX2 = scroll ? scrollX : 0;
            saveClip(g);
            // The clip is 3 pixels narrower than the box so the text stops short of its right
            // edge.
            g.setClip(b.x, b.y, b.width - 3, b.height);
            Text.drawOutlinedText(g, str, b.x - scrollX2, b.y, Graphics.TOP | Graphics.LEFT, textColor, outlineColor);
            restoreClip(g);
            if (scroll) {
                // Advances 3 pixels per call. Once the offset passes the measured text width, it
                // wraps to minus the box width, so the text re-enters from the right.
                scrollX += 3;
                if (scrollX > BitmapFont.measureWidth(str)) {
                    scrollX = (short) (-b.width);
                }
            }
        }
    }

    /**
     * Always scrolls, unlike drawScrollingText. New text (compared with equals) starts half a box
     * to the right. Example: with width 100, the offset starts at -50, so the first draw is at r.x
     * + 51. Each call adds 3, and after passing the text width the offset resets to -100.
     */
    public static final void drawMarquee(Graphics g, String str, Rect r, int textColor, int outlineColor) {
        if (str != null && str != "") {
            if (!lastText.equals(str)) {
                textOffset = (short) (-(r.width / 2));
                lastText = str;
            }
            saveClip(g);
            g.setClip(r.x, r.y, r.width - 3, r.height);
            Text.drawOutlinedText(g, str, (r.x - textOffset) + 1, r.y, Graphics.TOP | Graphics.LEFT, textColor, outlineColor);
            textOffset = (short) (textOffset + 3);
            if (textOffset > BitmapFont.measureWidth(str)) {
                textOffset = (short) (-r.width);
            }
            restoreClip(g);
        }
    }

    public static final void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
    }

    public static final void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * An itemId of -1 means an empty slot. Otherwise the item is looked up in player 0's items by
     * its decimal id. A non-zero attrs[7] fills the slot with a highlight before the icon is
     * drawn.
     */
    public static final void drawItemSlot(Graphics g, int frame, int idx, int itemId) {
        if (itemId == -1) {
            return;
        }
        Item cfg = (Item) Game.players[0].items.get(String.valueOf(itemId));
        if (cfg.attrs[7] != 0) {
            short[] b = UiLayout.getBounds(frame, idx);
            g.setColor(16764536);
            g.fillRect(b[0] - UiLayout.cameraX, b[1] - UiLayout.cameraY, b[2], b[3]);
        }
        drawItemIcon(g, frame, idx, cfg.getIconId());
    }

    public static final void drawItemIcon(Graphics g, int frame, int idx, int poseIdx) {
        if (poseIdx == -1) {
            return;
        }
        // Centres the pose in the slot, e.g. a slot at (20, 40) sized 24x24 draws at (32, 52)
        // before the camera shift.
        tmpPos = UiLayout.getBounds(frame, idx);
        itemSprites.drawPoseCurrent(g, poseIdx, 0, (tmpPos[0] + (tmpPos[2] / 2)) - UiLayout.cameraX, (tmpPos[1] + (tmpPos[3] / 2)) - UiLayout.cameraY, false);
    }

    public static final void drawStringAt(Graphics g, String str, int frame, int idx) {
        tmpPos = UiLayout.getBounds(frame, idx);
        drawGlyphs(g, str, tmpPos[0] - UiLayout.cameraX, tmpPos[1] - UiLayout.cameraY);
    }

    public static final void drawMessageBox(Graphics g, String str) {
        // Skips the band when no player exists and the message starts with the fixed prefix shown.
        if (Game.player == null && str.startsWith("你已获得")) {
            return;
        }
        // The band spans rows 140 to 180 of a 240-wide area, edged by two-pixel lines; the text is
        // centred at (120, 160).
        GameUtil.fillQuad(g, 0, 140, 240, 40, -802610135);
        g.setColor(11265340);
        g.drawLine(0, 140, 240, 140);
        g.drawLine(0, 141, 240, 141);
        g.drawLine(0, 179, 240, 179);
        g.drawLine(0, 180, 240, 180);
        Text.drawText(g, str, 120, 160, Graphics.HCENTER | Graphics.VCENTER, 16764023);
    }

    /**
     * Draws six of player 0's stats into slots idx to idx+5, the first two without padding. When
     * an item is given and it is not new, it also draws signed preview values. Stats 3, 5, 6, 7
     * and 8 each take a fixed row, so the previews land in idx+6 to idx+9 and idx+11. Slot idx+10
     * is left for the speed preview.
     */
    public static final void drawItemCompare(Graphics g, Item cfg, int frame, int idx, boolean newItem) {
        drawElementNumberUnpadded(g, Game.players[0].stats[3], frame, idx);
        drawElementNumberUnpadded(g, Game.players[0].stats[5], frame, idx + 1);
        drawElementNumber(g, Game.players[0].stats[6], frame, idx + 2, true);
        drawElementNumber(g, Game.players[0].stats[7], frame, idx + 3, true);
        drawElementNumber(g, Game.players[0].statsTotal[7], frame, idx + 4, true);
        drawElementNumber(g, Game.players[0].stats[8], frame, idx + 5, true);
        if (cfg != null && !newItem) {
            statBuf = null;
            statBuf = Game.players[0].previewStats(cfg);
            int row = 0;
            for (int t = 0; t < 34; t++) {
                // The row counter advances for each of the five stats even when unchanged, so each
                // stat keeps its slot; stat 8, at row 4, goes to idx+11.
                if (t == 3 || t == 5 || t == 6 || t == 7 || t == 8) {
                    if (statBuf[t] != Game.player.stats[t]) {
                        drawSignedNumber(g, (statBuf[t] < Game.player.stats[t] ? "-" : "+") + statBuf[t], frame, idx + 6 + (row == 4 ? 5 : row));
                    }
                    row++;
                }
            }
            // Shown only when the item has a speed entry (stat 7) and speedDelta is non-zero; it
            // displays the resulting total rather than the delta.
            if (cfg.getStatArray()[7] != 0 && speedDelta != 0) {
                drawSignedNumber(g, (speedDelta < 0 ? "-" : "+") + (Game.players[0].statsTotal[7] + speedDelta), frame, idx + 10);
            }
        }
    }

    /**
     * Draws a white marker like a scrollbar thumb. Its height is h/max, and its top moves down by
     * value/max of (h - 6). Example: h 106, max 4, value 2 gives offset 50 and height 26. A max of
     * zero divides by zero.
     */
    public static final void drawVerticalBar(Graphics g, int frame, int idx, int value, int max) {
        short[] b = UiLayout.getBounds(frame, idx);
        g.setColor(16777215);
        g.fillRect(b[0] - UiLayout.cameraX, (b[1] - UiLayout.cameraY) + (((b[3] - 6) * value) / max), b[2] - 1, b[3] / max);
    }

    /**
     * Same idea as drawVerticalBar on a raw {x, y, w, h} array, with an outline and a thumb inset
     * by 2 pixels.
     */
    public static final void drawGauge(Graphics g, int[] region, int value, int max) {
        g.setColor(16777215);
        g.drawRect(region[0], region[1], region[2], region[3]);
        g.fillRect(region[0] + 2, region[1] + (((region[3] - 2) * value) / max) + 2, region[2] - 3, (region[3] / max) - 3);
    }

    /**
     * Draws a white box 3 pixels in from the slot, 6 pixels lower when selected. Inside the border
     * it draws a fillColor bar, then emptyColor for the rest of the width.
     */
    public static final void drawTabBox(Graphics g, int frame, int idx, int width, int fill, int fillColor, int emptyColor, int height, boolean selected) {
        int w2;
        tmpPos = UiLayout.getBounds(frame, idx);
        int px = tmpPos[0] + 3 - UiLayout.cameraX;
        int py = tmpPos[1] + (selected ? 6 : 0) - UiLayout.cameraY;
        // Fill values above 2 lose 2 pixels. Example: width 50, fill 30 gives a 28-pixel bar and a
        // 20-pixel empty part (50 - 28 - 2).
        if (fill > 2) {
            w2 = fill - 2;
        } else {
            w2 = fill;
        }
        g.setColor(16777215);
        g.fillRect(px, py, width, height);
        g.setColor(fillColor);
        g.fillRect(px + 1, py + 1, w2, height - 2);
        g.setColor(emptyColor);
        g.fillRect(px + 1 + w2, py + 1, width - w2 - 2, height - 2);
    }

    public static final void drawElementNumberUnpadded(Graphics g, int value, int frame, int idx) {
        drawElementNumber(g, value, frame, idx, false);
    }

    /**
     * The first character picks the red sheet for '-' and the green sheet otherwise, and that cell
     * is drawn from x 70 of the sheet. Each later character must be a digit and is drawn 7 pixels
     * further right. The (3, 4) inset matches padded drawElementNumber, so previews line up with
     * current values.
     */
    private static void drawSignedNumber(Graphics g, String str, int frame, int idx) {
        Image img = null;
        tmpPos = UiLayout.getBounds(frame, idx);
        int x = tmpPos[0] + 3 + 0;
        int y = tmpPos[1] + 4 + 0;
        if (str.charAt(0) == '-') {
            img = digitRed;
            g.drawRegion(digitRed, 70, 0, 7, 7, 0, x - UiLayout.cameraX, y - UiLayout.cameraY, Graphics.TOP | Graphics.LEFT);
        } else {
            img = digitGreen;
            g.drawRegion(digitGreen, 70, 0, 7, 7, 0, x - UiLayout.cameraX, y - UiLayout.cameraY, Graphics.TOP | Graphics.LEFT);
        }
        for (int pad = 1; pad < str.length(); pad++) {
            g.drawRegion(img, (str.charAt(pad) - '0') * 7, 0, 7, 7, 0, (x - UiLayout.cameraX) + (pad * 7), y - UiLayout.cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Spaces leave a 7-pixel gap. '/' (code 47) uses the 5-pixel-wide cell at x 70. Other
     * characters are treated as digits, e.g. "12/30" draws five cells at 7-pixel steps.
     */
    public static final void drawGlyphs(Graphics g, String str, int x, int y) {
        for (int pad = 0; pad < str.length(); pad++) {
            if (str.charAt(pad) != ' ') {
                g.drawRegion(Game.digitSheet, str.charAt(pad) == 47 ? 70 : (str.charAt(pad) - '0') * 7, 0, str.charAt(pad) == '/' ? 5 : 7, 7, 0, x + (pad * 7), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static final void drawElementNumber(Graphics g, int value, int frame, int idx, boolean padded) {
        tmpPos = UiLayout.getBounds(frame, idx);
        drawNumber(g, value, (padded ? tmpPos[0] + 3 : tmpPos[0]) - UiLayout.cameraX, (padded ? tmpPos[1] + 4 : tmpPos[1]) - UiLayout.cameraY);
    }

    public static final void drawNumber(Graphics g, int value, int x, int y) {
        // Negative values draw as 0.
        String digits = String.valueOf(value < 0 ? 0 : value);
        for (int pad = 0; pad < digits.length(); pad++) {
            g.drawRegion(Game.digitSheet, (digits.charAt(pad) - '0') * 7, 0, 7, 7, 0, x + (pad * 7), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The sheet holds digitCount equal cells. Each digit advances by the cell width minus overlap,
     * e.g. a 100-pixel sheet with 10 cells and overlap 2 spaces digits 8 pixels apart.
     */
    public static final void drawImageNumber(Graphics g, Image digitImage, int digitCount, int value, int x, int y, int overlap) {
        String digits = String.valueOf(value);
        int width = digitImage.getWidth() / digitCount;
        for (int pad = 0; pad < digits.length(); pad++) {
            g.drawRegion(digitImage, (digits.charAt(pad) - '0') * width, 0, width, digitImage.getHeight(), 0, x + (pad * (width - overlap)), y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws from tail to head so the head lands on top, and anchor 0 means top-left. Each segment
     * then moves halfway toward its target. The head's target is the slot's bottom-right corner;
     * each other segment follows the previous one's position from before this call's update.
     */
    public static final void drawCursorTrail(Graphics g, int frame, int idx) {
        short[] b = UiLayout.getBounds(frame, idx);
        for (int i = cursorFrames.length - 1; i > -1; i--) {
            g.drawImage(cursorFrames[i], cursorX[i], cursorY[i], 0);
            int x = b[0] + b[2] - UiLayout.cameraX;
            int y = b[1] + b[3] - UiLayout.cameraY;
            if (i != 0) {
                x = cursorX[i - 1];
                y = cursorY[i - 1];
            }
            if (cursorX[i] != x) {
                cursorX[i] = cursorX[i] + ((x - cursorX[i]) / 2);
                // Once the remaining half-step truncates to zero, the segment snaps to the target.
                // Example from 0 toward 9: 4, 6, 7, then 8 snaps to 9.
                if ((x - cursorX[i]) / 2 == 0) {
                    cursorX[i] = x;
                }
            }
            if (cursorY[i] != y) {
                cursorY[i] = cursorY[i] + ((y - cursorY[i]) / 2);
                if ((y - cursorY[i]) / 2 == 0) {
                    cursorY[i] = y;
                }
            }
        }
    }
}
