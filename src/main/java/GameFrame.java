/*
 * Runs the in-game menu screens as one static state machine: curFrame picks which screen update()
 * and draw() serve, and changeFrame switches screens by running exitFrame on the old id and
 * enterFrame on the new one to reset or load that screen's state. Each screen keeps its own
 * sub-state bytes and cursors in static fields. Update handlers read Input codes, and draw
 * handlers render through UiLayout and HudRenderer. Several draw methods also move state forward
 * (finishing a slide-in, filling a progress bar, choosing the selected item), so update relies on
 * draw having run for the current frame. Modal messages share msgVisible and msgText, and most
 * update handlers read only the closing keys while a message is up.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameFrame
{
    /**
     * Frame id that was current before the last changeFrame; it is compared with curFrame so
     * exitFrame only runs when the id really changed.
     */
    private static int prevFrame;

    /**
     * Sub-state of frame 27: 0 slide-in, 1 slot list, 2 hero slide-in, 3 hero pick. drawPageScreen
     * moves 0 to 1 and 2 to 3 once the slide finishes.
     */
    public static byte pageState;

    /**
     * Highlighted save slot, 0–2. updatePageScreen copies it into SaveManager.currentSlot as
     * slotCursor + 1.
     */
    private static byte slotCursor;

    /**
     * Hero picked on frame 27, 0 or 1. It indexes weaponNames, weaponDescs and Game.animations,
     * and becomes Game.heroClass when the game starts.
     */
    public static byte heroChoice;

    /**
     * Selects how the slot screen behaves: 0 allows deleting a slot and starting on an empty one,
     * and any other value loads an occupied slot.
     */
    public static byte mode;

    /**
     * Indexed by heroChoice, so it needs exactly two entries to match the 0/1 toggle.
     */
    public static final String[] weaponNames = new String[]
    {
        "\u94c1\u9762", "\u94a2\u53c9"
    };

    public static final String[] weaponDescs = new String[]
    {
        "\u62e5\u6709\u6bd4\u8f83\u9ad8\u7684\u4f53\u529b\u548c\u9632\u5fa1\uff0c\u653b\u51fb\u529b\u548c\u653b\u51fb\u8303\u56f4\u4e5f\u5c5e\u4e00\u6d41\uff0c\u4f46\u5728\u901f\u5ea6\u4e0a\u7a0d\u900a\u4e00\u7b79\u3002",
        "\u867d\u7136\u653b\u51fb\uff0c\u4f53\u529b\u548c\u9632\u5fa1\u7a0d\u4f4e\uff0c\u4f46\u6781\u5feb\u7684\u653b\u51fb\u901f\u5ea6\u548c\u591a\u91cd\u653b\u51fb\u5f88\u597d\u7684\u5f25\u8865\u4e86\u8fd9\u4e00\u70b9\u3002"
    };

    /**
     * Text of the slot-delete confirmation box; it is non-null only while confirmPending is set.
     */
    public static String confirmText = null;

    /**
     * Set when a delete was requested. The next 0x20000 cancels it and the next 0x50000 clears the
     * slot.
     */
    public static boolean confirmPending;

    /**
     * Constructing the object only runs frame 1's entry step; curFrame already starts at 1 from
     * its initializer.
     */
    public GameFrame()
    {
        enterFrame(1);
    }

    /**
     * Per-frame setup, run by changeFrame each time a frame is entered, even when the same frame
     * is entered again. Ids without a case, such as 5 and 29, need no setup.
     */
    private static void enterFrame(int frame)
    {
        switch (frame)
        {
        default:
            break;

        case 5:
            break;

        case 0:
            initPositions();
            break;

        case 4:
            resetSkillTree();
            break;

        case 1:
            setTitlePos();
            break;

        case 60:
            loadShop();
            break;

        case 2:
            buildInventoryLists();
            break;

        case 7:
            resetSettings();
            break;

        case 14:
            buildItemLists();
            break;

        case 16:
            loadStore();
            break;

        case 17:
            resetBattle();
            break;

        case 18:
            resetBattleFlow();
            break;

        case 22:
            resetMenuCursor();
            break;

        case 28:
            initOptions();
            break;

        case 24:
            initMap();
            break;

        case 27:
            resetPage();
            break;
        }
    }

    /**
     * Entry step for frame 27: the first slot is highlighted and the slide-in starts again.
     */
    public static final void resetPage()
    {
        slotCursor = 0;
        pageState = 0;
    }

    /**
     * Gives a fresh two-element animation cursor, so the next preview starts from its first frame.
     */
    public static final void resetAnimCursor()
    {
        animCursor = new short[2];
    }

    /**
     * Input handler for the save-slot screen (frame 27). While a message box is shown, only
     * 0x20000 or 0x50000 are read, and either one closes it.
     */
    public static final void updatePageScreen()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
            {
                msgVisible = false;
                msgText = "";
            }
            return;
        }
        // Updated every tick so the SaveManager calls below always use the highlighted slot. The
        // slot array is 0-based, so it is read at currentSlot - 1.
        SaveManager.currentSlot = (byte)(slotCursor + 1);
        switch (pageState)
        {
        default:
            break;

        case 1:
            if (Input.isPressed(1))
            {
                // Adding 2 modulo 3 steps back one with wrap-around: 0 becomes 2, and 2 becomes 1.
                slotCursor += 2;
                slotCursor %= 3;
            } else
            if (Input.isPressed(2))
            {
                slotCursor++;
                slotCursor %= 3;
            } else
            if (Input.isPressed(16))
            {
                // Deleting is offered only in mode 0 and only for an occupied slot.
                if (mode == 0 && SaveManager.slots[SaveManager.currentSlot - 1] != null)
                {
                    confirmText = "\u786e\u8ba4\u5220\u9664\u8be5\u5b58\u6863?";
                    confirmPending = true;
                }
            } else
            if (Input.isPressed(0x50000))
            {
                if (mode == 0)
                {
                    // While a delete is pending, this key confirms the delete instead of acting on
                    // the slot.
                    if (confirmPending)
                    {
                        SaveManager.clearSlot(SaveManager.currentSlot);
                        confirmText = null;
                        confirmPending = false;
                    } else
                    if (SaveManager.slots[SaveManager.currentSlot - 1] == null)
                    {
                        // An empty slot in mode 0 goes to the hero slide-in, with the first hero
                        // selected and its preview animation restarted.
                        pageState = 2;
                        heroChoice = 0;
                        animCursor = new short[2];
                    } else
                    {
                        msgText = "\u6b64\u5b58\u6863\u5df2\u7ecf\u4f7f\u7528\uff01";
                        msgVisible = true;
                    }
                } else
                if (SaveManager.slots[SaveManager.currentSlot - 1] == null)
                {
                    msgText = "\u5f53\u524d\u5b58\u6863\u4e3a\u7a7a\uff01";
                    msgVisible = true;
                } else
                {
                    // Loading order: the warehouse is cleared, then the two per-slot records for
                    // this slot are loaded, then the shared record 1. Only after that is the level
                    // at Game.levelIndex started.
                    Warehouse.reset();
                    SaveManager.loadRecord("RMS_RZSG_SEN", SaveManager.currentSlot);
                    SaveManager.loadRecord("RMS_RZSG_ROL", SaveManager.currentSlot);
                    SaveManager.loadRecord("RMS_RZSG_PUB", 1);
                    Game.startLevel(Game.levelIndex);
                }
            } else
            if (Input.isPressed(0x20000))
            {
                if (mode == 0)
                {
                    if (confirmPending)
                    {
                        confirmText = null;
                        confirmPending = false;
                    } else
                    {
                        Warehouse.reset();
                    }
                } else
                {
                    Warehouse.reset();
                }
            }
            break;

        case 3:
            if (Input.isPressed(4))
            {
                // Both horizontal keys toggle between the two heroes: (h + 1) % 2 and 2 - h - 1
                // each turn 0 into 1 and 1 into 0.
                heroChoice = (byte)((heroChoice + 1) % 2);
                // The layout frame offset follows the hero, so the artwork for that hero is shown.
                UiLayout.frameOffset = heroChoice;
                animCursor = new short[2];
            } else
            if (Input.isPressed(8))
            {
                heroChoice = (byte)((2 - heroChoice) - 1);
                UiLayout.frameOffset = heroChoice;
                animCursor = new short[2];
            } else
            if (Input.isPressed(0x50000))
            {
                // Starting fresh: the warehouse is cleared, the level index is set to 0, the
                // shared record is loaded, the tick delay is set to 50 and the chosen hero is
                // stored, all before Game.startGame runs.
                Warehouse.reset();
                Game.levelIndex = 0;
                SaveManager.loadRecord("RMS_RZSG_PUB", 1);
                Game.frameDelay = 50L;
                Game.heroClass = heroChoice;
                Game.startGame(0);
            } else
            if (Input.isPressed(0x20000))
                pageState = 1;
            break;
        }
    }

    /**
     * Draws frame 27 for the current pageState. States 0 and 2 only play the slide-in and switch
     * to 1 or 3 once HudRenderer.slideIn reports it has finished.
     */
    public static final void drawPageScreen(Graphics g)
    {
        switch (pageState)
        {
        default:
            break;

        case 0:
            if (HudRenderer.slideIn(g, 27, 0, 0, 0, 11))
                pageState = 1;
            break;

        case 1:
            drawFrameBackground(g, 27);
            UiLayout.drawSprite(g, 27, 2 + slotCursor, false);
            for (int i = 0; i < 3; i++)
            {
                short region[] = UiLayout.getBounds(27, 2 + i);
                // The selected slot label uses colour 60159 and the others 32896. Layout bounds
                // are in world space, so the camera offset is subtracted.
                RectLayout.drawBoxText(g, SaveManager.slotLabels[i], 5, region[0] - UiLayout.cameraX, region[1] - UiLayout.cameraY, region[2], region[3], 17, slotCursor != i ? 32896 : 60159, -1);
            }

            if (mode == 0)
            {
                UiLayout.drawText(g, "0\u952e\u5220\u9664\u5b58\u6863", 27, 6, 17, 0xff0000, -1);
                // The confirmation box and message box are drawn last so they sit on top of the
                // slot list.
                if (confirmPending)
                {
                    drawFrameBackground(g, 29);
                    UiLayout.drawTextEffect(g, confirmText, 29, 4, 17, 62203, -1, 0);
                }
            }
            if (msgVisible)
                HudRenderer.drawMessageBox(g, msgText);
            break;

        case 2:
            if (HudRenderer.slideIn(g, 24, 0, 0, 13, 0))
                pageState = 3;
            break;

        case 3:
            UiLayout.drawSprite(g, 24, 1, false);
            UiLayout.drawSprite(g, 24, 3, true);
            drawFrameBackground(g, 24);
            // The name and the description are joined with a colon into one wrapped text block.
            UiLayout.drawTextEffect(g, (new StringBuffer()).append(weaponNames[heroChoice]).append(":").append(weaponDescs[heroChoice]).toString(), 24, 6, 33, 60159, -1, 0);
            short previewRegion[] = UiLayout.getBounds(24, 5);
            AnimationData.setPartTable(Game.animSheets);
            // The hero preview is centred horizontally in element 5 and drawn 40 pixels below that
            // element's vertical centre. The part table is set just before the draw.
            Game.animations[heroChoice].drawFrameDefault(g, 43, animCursor, (previewRegion[0] + previewRegion[2] / 2) - UiLayout.cameraX, (previewRegion[1] + previewRegion[3] / 2 + 40) - UiLayout.cameraY, false);
            // Element 8 is drawn only for the second hero.
            if (heroChoice != 0)
                UiLayout.drawSprite(g, 24, 8, false);
            break;
        }
    }

    /**
     * Map artwork, loaded on entering frame 24 and released on leaving it.
     */
    public static Image mapImage;

    private static int mapX;

    private static int mapY;

    /**
     * One x,y pair per level index; a pair of 0,0 means that level gets no position marker. For
     * level 0, the pair 80,96 puts the marker at 132,174 before the camera offset; level 1 has 0,0
     * and shows none.
     */
    public static final int mapPoints[] = new int[]
    {
        80, 96, 0, 0, 80, 96, 80, 96, 80, 96,
        58, 44, 58, 44, 76, 68, 58, 44, 76, 68,
        76, 68, 76, 68, 58, 44, 100, 20, 100, 20,
        100, 20, 109, 55, 100, 20, 91, 50, 80, 96,
        35, 86, 35, 86, 35, 86, 91, 50, 91, 50,
        91, 50, 91, 50, 109, 55, 109, 55, 100, 20,
        100, 20, 100, 20, 100, 20, 100, 20
    };

    /**
     * Sub-state for frame 24; only state 0 has handlers.
     */
    public static byte mapState;

    /**
     * Entry step for frame 24. It loads the map image only if none is held and centres it on
     * layout element 24/5. It also places overlay 7 at the current level's map point, shifted by
     * 52,78.
     */
    private static void initMap()
    {
        mapImage = GameUtil.loadImageIfMissing("map", mapImage);
        short region[] = UiLayout.getBounds(24, 5);
        mapX = (region[0] + region[2] / 2) - UiLayout.cameraX;
        mapY = (region[1] + region[3] / 2) - UiLayout.cameraY;
        if (mapPoints[Game.levelIndex * 2] != 0 || mapPoints[Game.levelIndex * 2 + 1] != 0)
            Particle.setOverlay((byte)7, Game.effectSprites, (short)95, (mapPoints[Game.levelIndex * 2] + 52) - UiLayout.cameraX, (mapPoints[Game.levelIndex * 2 + 1] + 78) - UiLayout.cameraY, null, (byte)-1);
    }

    /**
     * Drops the image and the marker overlay so neither stays alive after the map frame is left.
     */
    private static void releaseMap()
    {
        mapImage = null;
        Particle.overlayPool[7] = null;
    }

    /**
     * Input for the map screen. 0x20000 returns to the game state that opened the menu, and the
     * two left codes and two right codes switch to frames 5 and 7. Code 2 and 0x50000 do nothing
     * here.
     */
    public static final void updateMapScreen()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
            {
                msgVisible = false;
                msgText = "";
            }
            return;
        }
        switch (mapState)
        {
        default:
            break;

        case 0:
            if (Input.isPressed(2))
                break;
            if (Input.isPressed(0x50000))
                return;
            if (Input.isPressed(0x20000))
            {
                Game.setState(Game.previousState);
                return;
            }
            if (Input.isPressed(4) || Input.isPressed(32))
            {
                changeFrame(5);
                return;
            }
            if (Input.isPressed(8) || Input.isPressed(128))
                changeFrame(7);
            break;
        }
    }

    /**
     * Draws the map centred, the money value from stats[10], and the level marker when there is
     * one.
     */
    public static final void drawMapScreen(Graphics g)
    {
        drawFrameBackground(g, 24);
        UiLayout.drawSprite(g, 0, 6, false);
        g.drawImage(mapImage, mapX, mapY, Graphics.HCENTER | Graphics.VCENTER);
        HudRenderer.drawElementNumber(g, Game.players[0].stats[10], 24, 6, true);
        if (Particle.overlayPool[7] != null)
            Particle.overlayPool[7].draw(g);
        switch (mapState)
        {
        default:
            break;

        case 0:
            HudRenderer.drawCursorTrail(g, 0, 6);
            break;
        }
    }

    /**
     * Selected skill cell on frame 5, or -1 when the grid does not have focus; cells run 0–21.
     */
    private static byte skillIndex = -1;

    /**
     * Row in the three-entry action popup for the selected skill.
     */
    private static byte skillSubIndex = -1;

    /**
     * 0 while the tab bar has focus, 1 while the skill grid has it.
     */
    public static byte skillState;

    /**
     * Inside the grid: 0 moves the cursor, 1 shows the action popup.
     */
    public static byte skillSubState;

    /**
     * 0 means an action is being chosen. 1, 2 and 3 are popup row + 1: a detail view, an enable
     * attempt and a disable attempt.
     */
    public static byte skillMode;

    /**
     * Animation cursor for the skill preview; it restarts whenever the selection moves.
     */
    private static short skillAnimCursor[] = new short[2];

    /**
     * Exit step for frame 5: clears the selection and preview so the next visit starts fresh.
     */
    private static void resetSkills()
    {
        skillIndex = 0;
        skillState = 0;
        skillAnimCursor = new short[2];
    }

    /**
     * Input handler for the pet skill screen (frame 5).
     */
    public static final void updateSkillScreen()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
            {
                msgVisible = false;
                msgText = "";
            }
            return;
        }
        switch (skillState)
        {
        default:
            break;

        case 0:
            // Code 2 or 0x50000 enters the grid; the other keys act on the tab bar.
            if (!Input.isPressed(2) && !Input.isPressed(0x50000))
            {
                if (Input.isPressed(0x20000))
                {
                    Game.setState(Game.previousState);
                    return;
                }
                if (Input.isPressed(4) || Input.isPressed(32))
                {
                    changeFrame(4);
                    return;
                }
                if (Input.isPressed(8) || Input.isPressed(128))
                    changeFrame(24);
                break;
            }
            skillState = 1;
            skillSubState = 0;
            animCursor = new short[2];
            skillIndex = 0;
            break;

        case 1:
            switch (skillSubState)
            {
            default:
                break;

            case 0:
                if (Input.isPressed(32))
                    changeFrame(4);
                else
                if (Input.isPressed(128))
                    changeFrame(24);
                else
                if (Input.isPressed(4))
                {
                    // Left stops at 0 and right stops at 21 instead of wrapping.
                    skillIndex = skillIndex <= 0 ? skillIndex : --skillIndex;
                    skillAnimCursor = new short[2];
                } else
                if (Input.isPressed(8))
                {
                    skillIndex = skillIndex >= 21 ? skillIndex : ++skillIndex;
                    skillAnimCursor = new short[2];
                } else
                if (Input.isPressed(2))
                {
                    // Down moves eight cells, one grid row, only when the target is still below
                    // 22. From 13 it reaches 21; from 15 it would reach 23, so it stays put.
                    if ((skillIndex + 8) < 22)
                        skillIndex += 8;
                } else
                if (Input.isPressed(0x50000))
                {
                    skillSubState = 1;
                    skillMode = 0;
                    skillSubIndex = 0;
                } else
                if (Input.isPressed(0x20000))
                {
                    skillState = 0;
                    skillIndex = -1;
                } else
                if (Input.isPressed(1))
                {
                    // Up from index 0–5 leaves the grid. From anywhere else it moves back eight
                    // and clamps at 0, so 6 and 7 both land on 0.
                    if (skillIndex < 6)
                    {
                        skillState = 0;
                        skillIndex = -1;
                    } else
                    {
                        skillIndex -= 8;
                        if (skillIndex < 0)
                            skillIndex = 0;
                    }
                }
                break;

            case 1:
                switch (skillMode)
                {
                default:
                    break;

                // The three popup rows wrap: up from 0 gives 2, and down from 2 gives 0.
                // Confirming sets skillMode to row + 1.
                case 0:
                    if (Input.isPressed(1))
                    {
                        skillSubIndex--;
                        if (skillSubIndex == -1)
                            skillSubIndex = 2;
                    } else
                    if (Input.isPressed(2))
                    {
                        skillSubIndex++;
                        if (skillSubIndex == 3)
                            skillSubIndex = 0;
                    } else
                    if (Input.isPressed(0x20000))
                        skillSubState = 0;
                    else
                    if (Input.isPressed(0x50000))
                        skillMode = (byte)(1 + skillSubIndex);
                    break;

                // Detail view: left and right walk through all 22 skills with wrap-around.
                case 1:
                    if (Input.isPressed(4))
                    {
                        skillIndex--;
                        if (skillIndex == -1)
                            skillIndex = 21;
                    } else
                    if (Input.isPressed(8))
                    {
                        skillIndex++;
                        if (skillIndex == 22)
                            skillIndex = 0;
                    } else
                    if (Input.isPressed(0x20000))
                        skillSubState = 0;
                    break;

                // The enable attempt resolves in one tick. It needs a pet, the skill still locked,
                // and enough of the player's stats[33] to pay itemStats[40 + skillIndex][6]. With
                // a cost of 30 and 45 points, the skill opens and 15 points remain.
                case 2:
                    if (Game.player.pet == null)
                        msgText = "\u4f60\u5c1a\u65e0\u63f4\u62a4!";
                    else
                    if (Game.player.pet.skillUnlocked[skillIndex])
                        msgText = "\u8be5\u6280\u80fd\u5df2\u7ecf\u5f00\u542f,\u4e0d\u7528\u91cd\u590d\u5f00\u542f!";
                    else
                    if (Game.player.stats[33] >= GameData.itemStats[40 + skillIndex][6])
                    {
                        Game.player.pet.enableSkill(skillIndex);
                        Game.player.stats[33] -= GameData.itemStats[40 + skillIndex][6];
                        msgText = "\u6280\u80fd\u5f00\u542f\u6210\u529f!";
                    } else
                    {
                        msgText = "\u6f5c\u529b\u503c\u4e0d\u8db3,\u4e0d\u80fd\u5f00\u542f\u8be5\u6280\u80fd!";
                    }
                    // Every outcome of the enable attempt shows a message and closes the popup, so
                    // the attempt is not repeated on the next tick.
                    msgVisible = true;
                    skillSubState = 0;
                    break;

                // Disable attempt: it gives the full enable cost back into stats[33] and shows a
                // message only when it cannot act.
                case 3:
                    if (Game.player.pet == null)
                    {
                        msgText = "\u5f53\u524d\u573a\u6240\u65e0\u6cd5\u4f7f\u7528!";
                        msgVisible = true;
                    } else
                    if (!Game.player.pet.skillUnlocked[skillIndex])
                    {
                        msgText = "\u8be5\u6280\u80fd\u5c1a\u672a\u5f00\u542f,\u4e0d\u7528\u5173\u95ed!";
                        msgVisible = true;
                    } else
                    {
                        Game.player.pet.disableSkill(skillIndex);
                        Game.player.stats[33] += GameData.itemStats[40 + skillIndex][6];
                    }
                    skillSubState = 0;
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * Draws frame 5: 22 skill icons from itemStats rows 40–61, a lock over each skill the pet has
     * not unlocked, the pet's stats, and the selected skill's preview and description.
     */
    public static final void drawSkillScreen(Graphics g)
    {
        drawFrameBackground(g, 5);
        UiLayout.drawSprite(g, 0, 5, false);
        HudRenderer.drawElementNumber(g, Game.players[0].stats[10], 5, 71, true);
        if (skillState == 0)
            HudRenderer.drawCursorTrail(g, 0, 5);
        UiLayout.drawSprite(g, 5, 17 + skillIndex, false);
        for (int i = 0; i < 22; i++)
        {
            HudRenderer.drawItemIcon(g, 5, 17 + i, GameData.itemStats[40 + i][0]);
            if (Game.player.pet == null || !Game.player.pet.skillUnlocked[i])
            {
                short region[] = UiLayout.getBounds(5, 17 + i);
                g.drawImage(Game.lockIcon, (region[0] + region[2] / 2) - UiLayout.cameraX, (region[1] + region[3] / 2) - UiLayout.cameraY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (Game.player.pet != null)
        {
            HudRenderer.drawElementNumber(g, Game.player.pet.stats[0], 5, 64, true);
            HudRenderer.drawElementNumber(g, Game.player.stats[33], 5, 65, true);
            HudRenderer.drawElementNumber(g, Game.player.pet.stats[6], 5, 66, true);
            HudRenderer.drawElementNumber(g, Game.player.pet.stats[7], 5, 68, true);
            // The bar fill is stats[15] scaled to 125 pixels against stats[16]; 40 of 80 fills 62
            // pixels.
            HudRenderer.drawTabBox(g, 5, 70, 125, (Game.player.pet.stats[15] * 125) / Game.player.pet.stats[16], 1572608, 937480, 5, true);
            HudRenderer.drawStringAt(g, (new StringBuffer()).append(Game.player.pet.stats[15]).append("/").append(Game.player.pet.stats[16]).toString(), 5, 69);
        }
        if (skillIndex != -1)
        {
            // Preview choice: skills 6, 7, 14 and 15 use animation 11 + index % 6, which gives 11,
            // 12, 13 and 14. Skills 0 and 1 use 6 and 7, and every other skill uses animation 0.
            if (skillIndex == 6 || skillIndex == 7 || skillIndex == 14 || skillIndex == 15)
                Player2.drawPreview(g, 11 + skillIndex % 6, skillAnimCursor, 5, 62);
            else
            if (skillIndex == 0 || skillIndex == 1)
                Player2.drawPreview(g, 6 + skillIndex, skillAnimCursor, 5, 62);
            else
                Player2.drawPreview(g, 0, skillAnimCursor, 5, 62);
            // The text is the name, then the cost line only while the skill is locked, then the
            // detail text; & separates lines in the text block.
            StringBuffer sb;
            (sb = new StringBuffer()).append(GameData.items[40 + skillIndex][0]);
            sb.append("&");
            if (Game.player.pet == null || !Game.player.pet.skillUnlocked[skillIndex])
            {
                sb.append("\u5f00\u542f\u6d88\u8017");
                sb.append(GameData.itemStats[40 + skillIndex][6]);
                sb.append("\u70b9\u6f5c\u529b\u503c&");
            }
            sb.append(GameData.items[40 + skillIndex][1]);
            UiLayout.drawTextEffect(g, sb.toString(), 5, 63, 20, 62203, -1, 0);
        }
        switch (skillState)
        {
        default:
            break;

        case 1:
            switch (skillSubState)
            {
            default:
                break;

            case 0:
                HudRenderer.drawCursorTrail(g, 5, 40 + skillIndex);
                break;

            case 1:
                switch (skillMode)
                {
                default:
                    break;

                case 0:
                    // The popup is anchored on the cell's element 18 + index. Skills 5, 13 and 21
                    // anchor on 41 + index - 2 instead, for example 44 for skill 5.
                    drawFrameAtElement(g, 13, 5, skillIndex != 5 && skillIndex != 13 && skillIndex != 21 ? 18 + skillIndex : 41 + skillIndex - 2);
                    UiLayout.drawAtElement(g, 13, 2 + skillSubIndex, 5, skillIndex != 5 && skillIndex != 13 && skillIndex != 21 ? 18 + skillIndex : 41 + skillIndex - 2);
                    break;

                case 1:
                    drawFrameBackground(g, 21);
                    HudRenderer.drawItemIcon(g, 21, 3, GameData.itemStats[40 + skillIndex][0]);
                    UiLayout.drawTextEffect(g, GameData.items[40 + skillIndex][0], 21, 4, 17, 62203, -1, 0);
                    UiLayout.drawTextEffect(g, GameData.items[40 + skillIndex][1], 21, 5, 20, 62203, -1, 0);
                    break;
                }
                break;
            }
            break;
        }
        if (msgVisible)
            HudRenderer.drawMessageBox(g, msgText);
    }

    /**
     * Visible rows of the achievement list; with nine entries, the scroll offset can reach 6.
     */
    private static int achievementRows = 3;

    /**
     * Trade lists by column: 0 holds consumable keys, and 1–5 hold equipment keys grouped by
     * equipmentStats[..][3].
     */
    private static short itemLists[][] = new short[6][];

    /**
     * Town whose stock and price level are used when buying.
     */
    public static byte townIndex;

    /**
     * Buying price as a percentage: townStats[town][0] times 10. A value of 12 gives 120, so an
     * item priced 50 costs 60.
     */
    public static short priceFactor;

    /**
     * Number of pages in the list on screen. It is recalculated while drawing and shared with the
     * inventory screen, which uses 16-cell pages instead of 24.
     */
    private static int listPageCount;

    /**
     * Page index of the list on screen; shared with the inventory screen.
     */
    private static int listPage;

    /**
     * Entry step for frame 14. It rebuilds the six lists for the current tradeAction, and it runs
     * again after each trade confirm so the grid shows the change.
     */
    private static void buildItemLists()
    {
        itemLists = new short[6][];
        switch (tradeAction)
        {
        default:
            break;

        case 0:
        {
            itemLists[0] = GameData.townConsumables[townIndex];
            priceFactor = GameData.townStats[townIndex][0];
            priceFactor *= 10;
            // Each bucket gets the full stock length so any grouping fits; typeIndex then counts
            // how many entries each bucket really holds.
            short list[][] = new short[5][GameData.townEquipment[townIndex].length];
            short typeIndex[] = new short[5];
            for (int i = 0; i < list[0].length; i++)
            {
                short k = GameData.townEquipment[townIndex][i];
                short pos = GameData.equipmentStats[k][3];
                // The slot type in equipmentStats column 3 picks the bucket and must stay within
                // 0–4.
                list[pos][typeIndex[pos]++] = k;
            }

            for (int i = 0; i < 5; i++)
            {
                itemLists[i + 1] = new short[typeIndex[i]];
                System.arraycopy(list[i], 0, itemLists[i + 1], 0, typeIndex[i]);
            }

            break;
        }

        case 1:
        case 2:
        {
            // Player side for actions 1 and 2: consumables from the bag with category 0, and every
            // piece in the equipment table.
            int count = 0;
            itemLists[0] = new short[Game.players[0].bag.size()];
            Enumeration enu = Game.players[0].bag.elements();
            do
            {
                if (!enu.hasMoreElements())
                    break;
                Item item;
                if ((item = (Item)enu.nextElement()).getCategory() == 0)
                    itemLists[0][count++] = item.getPackedKey();
            } while (true);
            // Trims the oversized consumable array down to the entries actually found.
            short kept[] = new short[count];
            System.arraycopy(itemLists[0], 0, kept, 0, count);
            itemLists[0] = kept;
            short type[][] = new short[5][Game.players[0].items.size()];
            short counts[] = new short[5];
            enu = Game.players[0].items.elements();
            do
            {
                if (!enu.hasMoreElements())
                    break;
                Item item = (Item)enu.nextElement();
                short slotType = GameData.equipmentStats[item.getIndex()][3];
                type[slotType][counts[slotType]++] = item.getPackedKey();
            } while (true);
            for (int i = 0; i < 5; i++)
            {
                itemLists[i + 1] = new short[counts[i]];
                System.arraycopy(type[i], 0, itemLists[i + 1], 0, counts[i]);
            }

            break;
        }

        // Action 3 lists the warehouse contents instead of the player's.
        case 3:
        {
            int count = 0;
            itemLists[0] = new short[Warehouse.items.size()];
            Enumeration enu = Warehouse.items.elements();
            do
            {
                if (!enu.hasMoreElements())
                    break;
                Item item;
                if ((item = (Item)enu.nextElement()).getCategory() == 0)
                    itemLists[0][count++] = item.getPackedKey();
            } while (true);
            short kept[] = new short[count];
            System.arraycopy(itemLists[0], 0, kept, 0, count);
            itemLists[0] = kept;
            short type[][] = new short[5][Warehouse.equipment.size()];
            short counts[] = new short[5];
            enu = Warehouse.equipment.elements();
            do
            {
                if (!enu.hasMoreElements())
                    break;
                Item item = (Item)enu.nextElement();
                short slotType = GameData.equipmentStats[item.getIndex()][3];
                type[slotType][counts[slotType]++] = item.getPackedKey();
            } while (true);
            for (int i = 0; i < 5; i++)
            {
                itemLists[i + 1] = new short[counts[i]];
                System.arraycopy(type[i], 0, itemLists[i + 1], 0, counts[i]);
            }

            break;
        }
        }
    }

    /**
     * Cleared at the start of each trade update; while true, leaving frame 14 keeps the trade
     * selection.
     */
    private static boolean bagFlag;

    /**
     * Trade action 0–3, set by the menu screen. 0 pays money for items, 1 gives items for half
     * their price, 2 moves items into the warehouse, and 3 moves them out of it.
     */
    public static byte tradeAction;

    /**
     * Indexed by tradeAction for the screen title and the success message.
     */
    private static final String tradeActions[] = 
    {
        "\u4e70\u5165", "\u5356\u51fa", "\u5b58\u5165", "\u53d6\u51fa"
    };

    /**
     * Trade sub-state: 0 column tabs, 1 item grid, 2 quantity and confirm, 3 prompt for too little
     * money.
     */
    public static byte tradeState;

    /**
     * Column of the trade list, 0–3. Column 0 holds consumables, and the others are equipment
     * groups.
     */
    public static int tradeColumn;

    /**
     * Cell index within the whole column list, or -1 while the tabs have focus. The page is
     * tradeIndex / 24 and the cell on that page is tradeIndex % 24.
     */
    public static int tradeIndex = -1;

    private static String tradePrompt;

    /**
     * Exit step for frame 14: clears paging, action, item and column unless bagFlag is set.
     */
    private static void resetTradeState()
    {
        if (bagFlag)
            return;
        listPageCount = 0;
        listPage = 0;
        tradeAction = 0;
        tradeItem = null;
        tradeColumn = 0;
    }

    /**
     * Item under the cursor. drawTradeScreen sets it each frame, and updateTradeScreen relies on
     * that draw having run.
     */
    public static Item tradeItem = null;

    /**
     * Quantity being traded; it is set to 1 when the confirm step opens.
     */
    private static short tradeCount;

    /**
     * Input handler for the trade screen (frame 14).
     */
    public static final void updateTradeScreen()
    {
        bagFlag = false;
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
            {
                msgVisible = false;
                msgText = "";
            }
            return;
        }
        switch (tradeState)
        {
        default:
            break;

        case 1:
            // Switching columns from the grid gives focus back to the tabs; adding 3 modulo 4
            // steps left with wrap.
            if (Input.isPressed(32))
            {
                tradeColumn += 3;
                tradeColumn %= 4;
                tradeState = 0;
                tradeIndex = -1;
            } else
            if (Input.isPressed(128))
            {
                tradeColumn++;
                tradeColumn %= 4;
                tradeState = 0;
                tradeIndex = -1;
            } else
            if (Input.isPressed(4))
            {
                // Left stops at 0 and turns back a page when the index drops below the first cell
                // of the current page.
                tradeIndex = tradeIndex <= 0 ? tradeIndex : --tradeIndex;
                if (tradeIndex < listPage * 24 && listPage > 0)
                    listPage--;
            } else
            if (Input.isPressed(8))
            {
                // Right steps forward unless the index is at or past the list end while on the
                // last cell of a page. Crossing a page boundary turns the page.
                if (tradeIndex < itemLists[tradeColumn].length || tradeIndex % 24 != 23)
                    tradeIndex++;
                if (tradeIndex >= (listPage + 1) * 24)
                    listPage++;
            } else
            if (Input.isPressed(1))
            {
                // Up from the first row (cells 0–7) returns to the tabs; from any other row it
                // moves back one row of eight.
                if (tradeIndex < 8)
                {
                    tradeState = 0;
                    tradeIndex = -1;
                } else
                {
                    tradeIndex -= 8;
                    if (tradeIndex < listPage * 24 && listPage > 0)
                        listPage--;
                }
            } else
            if (Input.isPressed(2))
            {
                // Down moves one row of eight. It is allowed inside the first two rows of a page,
                // or when the list has at least one entry on the next page. For index 17 in a
                // 30-item list, 25 ≤ 30, so it moves to 25 and the page turns.
                int nextPageNeed = (tradeIndex / 24 + 1) * 24 + 1;
                if (nextPageNeed <= itemLists[tradeColumn].length || tradeIndex % 24 < 16)
                    tradeIndex += 8;
                if (tradeIndex >= (listPage + 1) * 24 && listPage < listPageCount)
                    listPage++;
            } else
            if (Input.isPressed(0x50000))
            {
                // Confirming needs a real item under the cursor; the quantity starts at 1.
                if (tradeIndex < itemLists[tradeColumn].length && tradeItem != null)
                {
                    tradeState = 2;
                    tradeCount = 1;
                }
            } else
            if (Input.isPressed(0x20000))
            {
                tradeState = 0;
                tradeIndex = -1;
            }
            break;

        case 0:
            if (Input.isPressed(2) || Input.isPressed(0x50000))
            {
                tradeState = 1;
                tradeIndex = 0;
            } else
            if (Input.isPressed(0x20000))
            {
                // Back from the tabs goes to state 8 when the menu was opened from state 19, and
                // to the previous state otherwise.
                if (Game.previousState == 19)
                    Game.setState((byte)8);
                else
                    Game.setState(Game.previousState);
            } else
            if (Input.isPressed(4) || Input.isPressed(32))
            {
                tradeColumn += 3;
                tradeColumn %= 4;
            } else
            if (Input.isPressed(8) || Input.isPressed(128))
            {
                tradeColumn++;
                tradeColumn %= 4;
            }
            break;

        case 2:
            if (Input.isPressed(0x50000))
            {
                int price;
                switch (tradeAction)
                {
                default:
                    break;

                case 0:
                    // The total is unit price × priceFactor / 100 × quantity, checked against the
                    // money in stats[10].
                    price = (tradeItem.getPrice() * priceFactor) / 100;
                    if (Game.players[0].stats[10] >= price * tradeCount)
                    {
                        // Consumables are added as new copies of the item id, one per unit.
                        // Equipment adds the item shown, and its quantity stays at 1 because
                        // quantity can only change in column 0.
                        for (int i = 0; i < tradeCount; i++)
                            if (tradeColumn == 0)
                            {
                                Game.players[0].addItem(Item.create((short)1, tradeItem.attrs[1]), false);
                            } else
                            {
                                Game.players[0].addEquipment(tradeItem, false);
                            }

                        Game.players[0].addMoney(-price * tradeCount);
                        msgText = (new StringBuffer()).append(tradeActions[tradeAction]).append("\u6210\u529f!").toString();
                        msgVisible = true;
                        tradeState = 1;
                    } else
                    {
                        // Too little money opens state 3, whose confirm switches to frame 28.
                        tradePrompt = "\u4f60\u7684\u91d1\u5e01\u4e0d\u8db3,&\u662f\u5426\u5230\"\u8f85\u52a9\u83dc\u5355\"\u8d2d\u4e70\u91d1\u5e01?";
                        tradeState = 3;
                    }
                    break;

                case 1:
                    // Selling needs at least tradeCount held. Worn equipment cannot be removed;
                    // that case stops before any money is paid and without rebuilding the lists.
                    if (tradeItem.attrs[2] >= tradeCount)
                    {
                        if (tradeColumn == 0)
                            Game.players[0].dropItem(tradeItem, tradeCount);
                        else
                        if (!Game.players[0].removeEquipment(tradeItem, tradeCount))
                        {
                            msgVisible = true;
                            msgText = "\u4e0d\u80fd\u51fa\u552e\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01";
                            return;
                        }
                        // Selling pays half the price, rounded down: 3 units of an item priced 75
                        // give 225 >> 1 = 112.
                        Game.players[0].addMoney((tradeItem.getPrice() * tradeCount) >> 1);
                        msgText = (new StringBuffer()).append(tradeActions[tradeAction]).append("\u6210\u529f!").toString();
                        msgVisible = true;
                        tradeState = 1;
                    } else
                    {
                        msgText = "\u5bf9\u4e0d\u8d77,\u6570\u91cf\u4e0d\u8db3!";
                        msgVisible = true;
                    }
                    break;

                case 2:
                    // Depositing moves the units into the warehouse: consumables as copies of the
                    // item id, and equipment as the same object.
                    if (tradeItem.attrs[2] >= tradeCount)
                    {
                        if (tradeColumn == 0)
                        {
                            Game.players[0].dropItem(tradeItem, tradeCount);
                            Warehouse.depositCopies(Item.create((short)1, tradeItem.attrs[1]), tradeCount);
                        } else
                        {
                            if (!Game.players[0].removeEquipment(tradeItem, tradeCount))
                            {
                                msgVisible = true;
                                msgText = "\u4e0d\u80fd\u5b58\u5165\u6b63\u5728\u4f7f\u7528\u7684\u88c5\u5907\uff01\uff01";
                                return;
                            }
                            Warehouse.depositItem(tradeItem);
                        }
                        msgText = (new StringBuffer()).append(tradeActions[tradeAction]).append("\u6210\u529f!").toString();
                        msgVisible = true;
                        tradeState = 1;
                    } else
                    {
                        msgText = "\u5bf9\u4e0d\u8d77,\u4f60\u7684\u88c5\u5907\u6570\u91cf\u4e0d\u8db3!";
                        msgVisible = true;
                    }
                    break;

                case 3:
                    if (tradeItem.attrs[2] >= tradeCount)
                    {
                        if (tradeColumn == 0)
                        {
                            // Withdrawing consumables lowers the warehouse count and removes the
                            // entry at zero; the entry is keyed by the packed key as a string.
                            tradeItem.attrs[2] -= tradeCount;
                            if (tradeItem.attrs[2] <= 0)
                                Warehouse.items.remove(String.valueOf(tradeItem.getPackedKey()));
                            Item newItem = Item.create((short)1, tradeItem.attrs[1]);
                            for (int i = 0; i < tradeCount; i++)
                                Game.players[0].addItem(newItem, false);

                        } else
                        {
                            Warehouse.equipment.remove(String.valueOf(tradeItem.getPackedKey()));
                            Game.players[0].addEquipment(tradeItem, false);
                        }
                        msgText = (new StringBuffer()).append(tradeActions[tradeAction]).append("\u6210\u529f!").toString();
                        msgVisible = true;
                        tradeState = 1;
                    }
                    break;
                }
                // The lists are rebuilt after every confirm, whether the trade worked or not.
                buildItemLists();
            } else
            if (Input.isPressed(0x20000))
                tradeState = 1;
            else
            if (tradeColumn == 0 && Input.isPressed(4))
            {
                // Quantity changes only in the consumable column. Left stops at 1, and right has
                // no limit when buying but is capped by the held count for the other actions.
                tradeCount = tradeCount <= 1 ? tradeCount : --tradeCount;
            } else
            if (tradeColumn == 0 && Input.isPressed(8))
                if (tradeAction != 0)
                {
                    tradeCount = tradeCount < tradeItem.attrs[2] ? ++tradeCount : tradeCount;
                } else
                {
                    tradeCount++;
                }
            break;

        case 3:
            // Confirm on the money prompt switches to frame 28; back returns to the grid.
            if (Input.isPressed(0x50000))
            {
                tradeState = 0;
                tradeIndex = -1;
                changeFrame(28);
            } else
            if (Input.isPressed(0x20000))
                tradeState = 1;
            break;
        }
    }

    /**
     * Draws frame 14. While drawing, it also sets tradeItem from the highlighted cell and
     * listPageCount from the column length.
     */
    public static final void drawTradeScreen(Graphics g)
    {
        drawFrameBackground(g, 14);
        UiLayout.drawTextEffect(g, tradeActions[tradeAction], 14, 40, 20, 62203, -1, 0);
        HudRenderer.drawElementNumber(g, Game.players[0].stats[10], 14, 39, true);
        if (tradeColumn != -1)
        {
            UiLayout.drawSprite(g, 14, 9 + tradeColumn, false);
            if (tradeIndex != -1)
            {
                UiLayout.drawSprite(g, 14, 13 + tradeIndex % 24, false);
                if (tradeIndex < itemLists[tradeColumn].length)
                {
                    // When buying, a new Item is made from the stock id (type 1 for consumables, 0
                    // for equipment). The other actions look up the existing object by its key
                    // string in the player's or the warehouse tables.
                    if (tradeAction == 0)
                        tradeItem = Item.create(tradeColumn != 0 ? (short)0 : (short)1, itemLists[tradeColumn][tradeIndex]);
                    else
                    if (tradeAction == 1 || tradeAction == 2)
                        tradeItem = (Item)(tradeColumn != 0 ? Game.players[0].items.get((new StringBuffer()).append("").append(itemLists[tradeColumn][tradeIndex]).toString()) : Game.players[0].bag.get((new StringBuffer()).append("").append(itemLists[tradeColumn][tradeIndex]).toString()));
                    else
                    if (tradeAction == 3)
                        tradeItem = (Item)(tradeColumn == 0 ? Warehouse.items.get((new StringBuffer()).append("").append(itemLists[tradeColumn][tradeIndex]).toString()) : Warehouse.equipment.get((new StringBuffer()).append("").append(itemLists[tradeColumn][tradeIndex]).toString()));
                    if (tradeItem != null)
                    {
                        int price;
                        // Unit price shown: buying applies priceFactor, selling halves the price,
                        // and storing or withdrawing show the base price.
                        switch (tradeAction)
                        {
                        case 0:
                            price = (tradeItem.getPrice() * priceFactor) / 100;
                            break;

                        case 1:
                            price = tradeItem.getPrice() >> 1;
                            break;

                        default:
                            price = tradeItem.getPrice();
                            break;
                        }
                        HudRenderer.drawElementNumber(g, price, 14, 37, true);
                        // Equipment tooltips start with the item name. When buying in town 8, only
                        // the name is shown.
                        if (tradeAction != 0 || townIndex != 8)
                            UiLayout.drawTextEffect(g, (new StringBuffer()).append(tradeColumn == 0 ? "" : (new StringBuffer()).append("  ").append(tradeItem.getName()).append("&").toString()).append(tradeItem.buildTooltip(true)).toString(), 14, 38, 20, 62203, -1, 0);
                        else
                            UiLayout.drawTextEffect(g, tradeItem.getName(), 14, 38, 20, 62203, -1, 0);
                    }
                }
            }
            // Ceiling of length / 24: 24 items make 1 page, and 25 make 2.
            listPageCount = itemLists[tradeColumn].length % 24 != 0 ? itemLists[tradeColumn].length / 24 + 1 : itemLists[tradeColumn].length / 24;
            if (listPageCount > 1)
                HudRenderer.drawVerticalBar(g, 14, 41, listPage, listPageCount);
            // Only the 24 cells of the current page are drawn; each cell's element is 13 + i % 24.
            for (int i = listPage * 24; i < itemLists[tradeColumn].length && i < (listPage + 1) * 24; i++)
            {
                short sid = -1;
                Item item = null;
                // Stock cells only know an id, so their icon comes from the stats tables. Owned
                // items supply their own icon, count, highlight and worn mark.
                if (tradeAction == 0)
                    sid = tradeColumn == 0 ? GameData.consumableStats[itemLists[tradeColumn][i]][0] : GameData.equipmentStats[itemLists[tradeColumn][i]][0];
                else
                if (tradeAction == 3)
                    item = (Item)(tradeColumn == 0 ? Warehouse.items.get((new StringBuffer()).append("").append(itemLists[tradeColumn][i]).toString()) : Warehouse.equipment.get((new StringBuffer()).append("").append(itemLists[tradeColumn][i]).toString()));
                else
                if (tradeAction == 1 || tradeAction == 2)
                    item = (Item)(tradeColumn != 0 ? Game.players[0].items.get((new StringBuffer()).append("").append(itemLists[tradeColumn][i]).toString()) : Game.players[0].bag.get((new StringBuffer()).append("").append(itemLists[tradeColumn][i]).toString()));
                if (item != null)
                {
                    sid = item.getIconId();
                    int itemNum = 13 + i % 24;
                    // A non-zero attrs[7] gets a filled highlight behind the icon.
                    if (item.attrs[7] != 0)
                    {
                        short region[] = UiLayout.getBounds(14, itemNum);
                        g.setColor(16764536);
                        g.fillRect(1 + region[0] - UiLayout.cameraX, 1 + region[1] - UiLayout.cameraY, region[2] - 2, region[3] - 2);
                    }
                    HudRenderer.drawItemIcon(g, 14, itemNum, sid);
                    if (tradeColumn == 0)
                        HudRenderer.drawStringAt(g, (new StringBuffer()).append(item.attrs[2]).append("").toString(), 14, itemNum);
                    // attrs[6] equal to 1 marks a worn item; the worn icon sits in the cell's
                    // bottom-right corner.
                    if (item.attrs[6] == 1)
                    {
                        short cellRegion[] = UiLayout.getBounds(14, itemNum);
                        g.drawImage(Game.equippedIcon, (cellRegion[0] + cellRegion[2]) - UiLayout.cameraX, (cellRegion[1] + cellRegion[3]) - UiLayout.cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else
                {
                    HudRenderer.drawItemIcon(g, 14, 13 + i % 24, sid);
                }
            }

            if (tradeState == 0)
                HudRenderer.drawCursorTrail(g, 14, 9 + tradeColumn);
            else
            if (tradeState == 1)
                HudRenderer.drawCursorTrail(g, 14, 13 + tradeIndex % 24);
        }
        switch (tradeState)
        {
        default:
            break;

        case 2:
            // Equipment gets a plain yes/no box. Consumables show the action, name, quantity and
            // total price, using the same unit-price rule as the grid.
            if (tradeColumn != 0)
            {
                drawFrameBackground(g, 29);
                UiLayout.drawTextEffect(g, (new StringBuffer()).append("\u662f\u5426\u786e\u8ba4").append(tradeActions[tradeAction]).append("\u8be5\u7269\u54c1?").toString(), 29, 4, 17, 62203, -1, 0);
            } else
            {
                int price;
                switch (tradeAction)
                {
                case 0:
                    price = (tradeItem.getPrice() * priceFactor) / 100;
                    break;

                case 1:
                    price = tradeItem.getPrice() >> 1;
                    break;

                default:
                    price = tradeItem.getPrice();
                    break;
                }
                drawFrameBackground(g, 15);
                UiLayout.drawTextEffect(g, tradeActions[tradeAction], 15, 4, 17, 62203, -1, 0);
                UiLayout.drawTextEffect(g, tradeItem.getName(), 15, 5, 17, 62203, -1, 0);
                UiLayout.drawTextEffect(g, (new StringBuffer()).append("").append(tradeCount).toString(), 15, 6, 17, 62203, -1, 0);
                UiLayout.drawTextEffect(g, (new StringBuffer()).append("").append(price * tradeCount).toString(), 15, 7, 17, 62203, -1, 0);
            }
            break;

        case 3:
            drawFrameBackground(g, 29);
            UiLayout.drawTextEffect(g, tradePrompt, 29, 4, 17, 62203, -1, 0);
            break;
        }
        if (msgVisible)
            HudRenderer.drawMessageBox(g, msgText);
    }

    /**
     * Highlighted row of the menu screen, 0 or 1.
     */
    private static byte menuCursor;

    /**
     * Menu variant: 1 uses frame 23 and shifts the chosen action by 2, and any other value uses
     * frame 22.
     */
    public static byte menuSub;

    /**
     * Entry step for frame 22. It resets only the cursor, so menuSub keeps whatever value was set
     * before the switch.
     */
    private static void resetMenuCursor()
    {
        menuCursor = 0;
    }

    /**
     * Exit step for frame 22: clears both the cursor and the variant.
     */
    private static void resetMenuState()
    {
        menuCursor = 0;
        menuSub = 0;
    }

    /**
     * Input for the menu screen: two rows with wrap-around; confirm sets tradeAction and opens
     * frame 14.
     */
    public static final void updateMenuScreen()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
            {
                msgVisible = false;
                msgText = "";
            }
            return;
        }
        if (Input.isPressed(1))
        {
            menuCursor--;
            if (menuCursor == -1)
                menuCursor = 1;
        } else
        if (Input.isPressed(2))
        {
            menuCursor++;
            if (menuCursor == 2)
                menuCursor = 0;
        } else
        if (Input.isPressed(0x50000))
        {
            // Row 0 or 1 becomes action 0 or 1, or 2 or 3 when menuSub is 1.
            tradeAction = menuCursor;
            if (menuSub == 1)
                tradeAction += 2;
            changeFrame(14);
        } else
        if (Input.isPressed(0x20000))
            if (Game.previousState == 19)
                Game.setState((byte)4);
            else
                Game.setState(Game.previousState);
    }

    public static final void drawMenuScreen(Graphics g)
    {
        drawFrameBackground(g, menuSub != 1 ? 22 : 23);
        UiLayout.drawSprite(g, menuSub != 1 ? 22 : 23, 2 + menuCursor, false);
        if (msgVisible)
            HudRenderer.drawMessageBox(g, msgText);
    }

    /**
     * Per-tick input dispatch on curFrame; frame 50 and unknown ids do nothing.
     */
    public static final void update()
    {
        switch (curFrame)
        {
        default:
            break;

        case 0:
            updateTitle();
            break;

        case 1:
            updateStats();
            break;

        case 2:
            updateInventory();
            break;

        case 4:
            updateSkillTree();
            break;

        case 5:
            updateSkillScreen();
            break;

        case 7:
            updateSettings();
            break;

        case 14:
            updateTradeScreen();
            break;

        case 16:
            updateStore();
            break;

        case 17:
            updateBattle();
            break;

        case 18:
            updateStatReward();
            break;

        case 22:
            updateMenuScreen();
            break;

        case 24:
            updateMapScreen();
            break;

        case 27:
            updatePageScreen();
            break;

        case 28:
            updateOptions();
            break;

        case 29:
            updateDeathNotice();
            break;

        case 50:
            break;

        case 60:
            updateRandomDraw();
            break;
        }
    }

    /**
     * Per-frame drawing dispatch on curFrame, matching update().
     */
    public static final void draw(Graphics g)
    {
        switch (curFrame)
        {
        default:
            break;

        case 0:
            drawTitle(g);
            break;

        case 1:
            drawStats(g);
            break;

        case 2:
            drawInventory(g);
            break;

        case 4:
            drawSkillTree(g);
            break;

        case 5:
            drawSkillScreen(g);
            break;

        case 7:
            drawSettings(g);
            break;

        case 14:
            drawTradeScreen(g);
            break;

        case 16:
            drawStore(g);
            break;

        case 17:
            drawBattle(g);
            break;

        case 18:
            drawStatReward(g);
            break;

        case 22:
            drawMenuScreen(g);
            break;

        case 24:
            drawMapScreen(g);
            break;

        case 27:
            drawPageScreen(g);
            break;

        case 28:
            drawOptions(g);
            break;

        case 29:
            drawDeathNotice(g);
            break;

        case 50:
            break;

        case 60:
            drawRandomDraw(g);
            break;
        }
    }

    /**
     * Draws every element of a layout frame. For frame 0 the title image is drawn first, but only
     * while CodeLock is not initialized.
     */
    public static final void drawFrameBackground(Graphics g, int frame)
    {
        if (frame == 0 && !CodeLock.initialized)
            g.drawImage(Game.titleImage, 120, 15, Graphics.TOP | Graphics.HCENTER);
        int length = UiLayout.elements[frame].length;
        for (int i = 0; i < length; i++)
            UiLayout.drawAnim(g, frame, i);

    }

    /**
     * Draws a whole layout frame offset to the top-left corner of another frame's element; this is
     * how popups are placed beside a cell.
     */
    public static final void drawFrameAtElement(Graphics g, int frame, int anchorFrame, int anchorElement)
    {
        short region[] = UiLayout.getBounds(anchorFrame, anchorElement);
        drawFrameItem(g, frame, region[0], region[1]);
    }

    public static final void drawFrameItem(Graphics g, int frame, int x, int y)
    {
        for (int i = 0; i < UiLayout.elements[frame].length; i++)
            UiLayout.drawAnimAt(g, frame, i, x, y);

    }

    /**
     * Switches screens. It records prevFrame, runs exitFrame on the old id only when the id
     * differs, and then always runs enterFrame, so entering the current frame again resets it.
     */
    public static final void changeFrame(int frame)
    {
        int found = 0;
        for (int i = 0; i < frameIds.length; i++)
        {
            if (frameIds[i] == frame)
            {
                found = 1;
                prevFrame = curFrame;
                curFrame = frame;
                break;
            }
        }

        // an unregistered id is reported but still switched to
        if (found == 0)
        {
            System.out.println((new StringBuffer()).append("frameManager\u4e2d\u4e0d\u542b\u503c\u4e3a").append(frame).append("\u7684Frame,\u8bf7\u68c0\u67e5!").toString());
            prevFrame = curFrame;
            curFrame = frame;
        }
        if (prevFrame != curFrame)
            exitFrame(prevFrame);
        enterFrame(curFrame);
    }

    /**
     * Sub-state shared by frames 17 and 18. In 17: 0 slide-in, 1 result lines, 3 and 4 reward
     * grant, 5 reward shown. In 18: 0 is the slide-in, and any other value accepts input.
     */
    private static byte battleState;

    /**
     * Set once all result lines have appeared; only then does 0x50000 move the result screen on.
     */
    private static boolean battleShown = false;

    /**
     * Counts draw frames in result state 1; each line appears 10 frames after the one before it.
     */
    public static short battleTimer;

    /**
     * Stat choice on frame 18, arranged as a 2×2 grid numbered 0–3.
     */
    private static int statChoice;

    private static Item rewardItem = null;

    public static short battleLevel;

    public static short rewardItemId;

    public static short rewardEquipId;

    /**
     * Amount added to money when the reward is granted.
     */
    public static short rewardEnergy;

    /**
     * Entry step for frame 17. The non-zero first cursor value makes drawBattle take the animated
     * branch.
     */
    private static void resetBattle()
    {
        battleState = 0;
        battleTimer = 0;
        animCursor[0] = 1;
    }

    /**
     * Exit step for frame 17: clears the result data and the reward so the next result starts
     * blank.
     */
    private static void resetBattleState()
    {
        GameObject.resultShown = false;
        battleLevel = 0;
        rewardItemId = 0;
        rewardEquipId = 0;
        rewardEnergy = 0;
        statChoice = 0;
        battleShown = false;
        rewardItem = null;
    }

    /**
     * Input for the result screen. drawBattle moves state 3 to 4, so the grant in state 4 happens
     * on the next tick.
     */
    private static void updateBattle()
    {
        switch (battleState)
        {
        default:
            break;

        case 1:
            if (battleShown)
                if (Input.isPressed(0x50000))
                    battleState = 3;
            break;

        case 4:
            if (Game.players[0] == null)
                return;
            msgText = (new StringBuffer()).append("\u4f60\u5df2\u83b7\u5f97").append(rewardEnergy).append("\u80fd\u91cf\u7ba1").toString();
            Game.players[0].addMoney(rewardEnergy);
            // Only one reward object is given: a consumable id takes priority, and an equipment id
            // is used only when the consumable id is -1.
            if (rewardItemId != -1)
            {
                rewardItem = Item.create((short)1, rewardItemId);
                Game.players[0].addItem(rewardItem, true);
            } else
            if (rewardEquipId != -1)
            {
                rewardItem = Item.create((short)0, rewardEquipId);
                Game.players[0].addEquipment(rewardItem, true);
            }
            msgVisible = true;
            battleState = 5;
            break;

        case 5:
            // In state 5, any key closes the message and returns. With no message showing, only
            // 0x50000 does.
            if (msgVisible)
            {
                if (Input.anyPressed())
                {
                    msgVisible = false;
                    msgText = "";
                    Game.setState(Game.previousState);
                }
            } else
            if (Input.isPressed(0x50000))
                Game.setState(Game.previousState);
            break;
        }
    }

    /**
     * Draws the result screen. The draw also moves state 0 to 1 when the slide ends, and state 3
     * to 4.
     */
    private static void drawBattle(Graphics g)
    {
        switch (battleState)
        {
        default:
            break;

        case 0:
            if (HudRenderer.slideIn(g, 17, 0, 0, 0, 10))
                battleState = 1;
            break;

        case 3:
            battleState = 4;
            break;

        case 1:
            drawFrameBackground(g, 17);
            // battleTimer goes up before the test, so the combo line first shows on the 11th
            // frame, the time on the 21st, the damage on the 31st and the level on the 41st.
            if (++battleTimer > 10)
            {
                UiLayout.drawTextEffect(g, (new StringBuffer()).append(Game.players[0].bestCombo).append("\u8fde\u51fb").toString(), 17, 2, 20, 62203, -1, 0);
                // Progress is reported on every frame this line is drawn, not just once.
                AchievementTable.updateProgress((byte)1, Game.players[0].bestCombo);
            }
            if (battleTimer > 20)
            {
                // Mission time in seconds is frames × delay in ms / 1000. 1500 frames at 50 ms
                // give 75, shown as 1 whole minute and 15 leftover seconds.
                int t = (int)((Game.players[0].missionFrames * Game.frameDelay) / 1000L);
                UiLayout.drawTextEffect(g, (new StringBuffer()).append(t / 60).append("\u5206").append(t % 60).append("\u79d2").toString(), 17, 3, 20, 62203, -1, 0);
                AchievementTable.updateProgress((byte)2, t);
            }
            if (battleTimer > 30)
                if (Game.players[0].damageTaken == 0)
                    UiLayout.drawTextEffect(g, "\u65e0\u4f24", 17, 4, 20, 62203, -1, 0);
                else
                    UiLayout.drawTextEffect(g, (new StringBuffer()).append(Game.players[0].damageTaken).append("").toString(), 17, 4, 20, 62203, -1, 0);
            if (battleTimer > 40)
            {
                UiLayout.drawTextEffect(g, (new StringBuffer()).append("\u7b49\u7ea7").append(battleLevel).toString(), 17, 5, 20, 62203, -1, 0);
                battleShown = true;
            }
            // The pose index is |battleLevel - 3|, so level 0 uses pose 3 and level 5 uses pose 2.
            // Once both cursor values are zero a still pose is drawn; until then the screen shakes
            // while the animation plays.
            if (animCursor[0] == 0 && animCursor[1] == 0 && Game.animations[33] != null)
                Game.animations[33].drawPoseCurrent(g, Math.abs(battleLevel - 3), 4, 180, 224, false);
            else
            {
                Game.shake(4, 400);
                if (Game.animations[33] != null)
                    Game.animations[33].drawFrameDefault(g, Math.abs(battleLevel - 3), animCursor, 180, 224, false);
            }
            break;

        case 4:
            drawFrameBackground(g, 18);
            UiLayout.drawSprite(g, 18, 2 + statChoice, false);
            break;

        case 5:
            if (rewardItem != null)
            {
                drawFrameBackground(g, 25);
                UiLayout.drawTextEffect(g, "\u83b7\u5f97\u5956\u52b1", 25, 3, 17, 62203, -1, 0);
                UiLayout.drawTextEffect(g, rewardItem.buildTooltip(true), 25, 4, 20, 62203, -1, 0);
            } else
            if (msgVisible)
                HudRenderer.drawMessageBox(g, msgText);
            break;
        }
    }

    public static final void resetBattleFlow()
    {
        battleState = 0;
    }

    /**
     * Input for frame 18; it is ignored until the slide-in has set battleState.
     */
    public static final void updateStatReward()
    {
        if (battleState == 0)
            return;
        if (Input.isPressed(4))
        {
            // Left and right step through 0–3 with wrap. Up and down jump ±2 between the rows, so
            // 1 becomes 3 and 3 becomes 1.
            statChoice = statChoice == 0 ? 3 : --statChoice;
        } else
        if (Input.isPressed(8))
        {
            statChoice = statChoice != 3 ? ++statChoice : 0;
        } else
        if (Input.isPressed(1))
        {
            statChoice = statChoice >= 2 ? statChoice - 2 : statChoice + 2;
        } else
        if (Input.isPressed(2))
        {
            statChoice = statChoice <= 1 ? statChoice + 2 : statChoice - 2;
        } else
        if (Input.isPressed(0x50000))
        {
            // Each choice raises one stat permanently: 25 max health, 7 max energy, 5 to stats[6],
            // or 4 to stats[7]. The last two also add to statsBonus and show a floating text at
            // the player's position.
            switch (statChoice)
            {
            default:
                break;

            case 0:
                Game.players[0].gainMaxHealth(25);
                break;

            case 1:
                Game.players[0].gainMaxEnergy(7, true);
                if (Game.players[0].stats[5] >= 180)
                    AchievementTable.unlock(Game.player, (byte)7);
                break;

            case 2:
                Game.players[0].stats[6] += 5;
                Game.players[0].statsBonus[4] += 5;
                Game.floatingTexts.addElement(new FloatingText(10, 5, Game.players[0].attributes[8], Game.players[0].attributes[9]));
                if (Game.player.stats[6] > 149)
                    AchievementTable.unlock(Game.player, (byte)5);
                break;

            case 3:
                Game.players[0].stats[7] += 4;
                Game.players[0].statsBonus[5] += 4;
                Game.floatingTexts.addElement(new FloatingText(11, 4, Game.players[0].attributes[8], Game.players[0].attributes[9]));
                if (Game.player.stats[7] > 99)
                    AchievementTable.unlock(Game.player, (byte)6);
                break;
            }
            // Each pick costs 100. With more than 99 left, frame 18 is entered again, which resets
            // battleState and replays the slide-in for another pick; otherwise the game returns to
            // state 4.
            Game.player.addMoney(-100);
            if (Game.player.stats[10] > 99)
            {
                changeFrame(18);
                Game.setState((byte)17);
            } else
            {
                Game.setState((byte)4);
            }
        }
    }

    /**
     * The key help text is drawn over a black box filled at the raw bounds, without the camera
     * offset used elsewhere.
     */
    public static final void drawStatReward(Graphics g)
    {
        if (battleState == 0)
        {
            if (HudRenderer.slideIn(g, 18, 0, 0, 13, 0))
                battleState = 1;
        } else
        {
            drawFrameBackground(g, 18);
            UiLayout.drawSprite(g, 18, 2 + statChoice, false);
            short region[] = UiLayout.getBounds(18, 7);
            g.setColor(0);
            g.fillRect(region[0], region[1], region[2], region[3]);
            g.setColor(0xffff);
            GameUtil.drawScrollingText(g, "4\u952e\u5411\u5de6\uff0c6\u952e\u5411\u53f3\uff0c2\u952e\u5411\u4e0a\uff0c8\u952e\u5411\u4e0b\u9009\u62e9\uff0c5\u952e\u786e\u5b9a\u9009\u62e9\u3002", region[0], region[1] + 7, region[2], region[3]);
        }
    }

    /**
     * Entry step for frame 0: places every cursor-trail position at 69,78.
     */
    public static final void initPositions()
    {
        for (int i = 0; i < HudRenderer.cursorFrames.length; i++)
        {
            HudRenderer.cursorX[i] = 69;
            HudRenderer.cursorY[i] = 78;
        }
    }

    /**
     * Exit step for frame 0: the next visit starts with the first title entry selected.
     */
    public static final void resetTitle()
    {
        systemSelected = false;
    }

    /**
     * Title choice: false selects element 2 and opens frame 1; true selects element 7 and opens
     * frame 7.
     */
    public static boolean systemSelected;

    /**
     * Counts draws modulo 100. Its parity switches the help prompt between white and red on every
     * frame.
     */
    public static int titleFrameCount = 0;

    /**
     * While set, frame 0 shows the paged help text instead of the menu.
     */
    public static boolean titleHelpFlag = false;

    /**
     * Shared animation cursor for the hero preview and the result animation.
     */
    public static short animCursor[] = new short[2];

    /**
     * Input for the title screen (frame 0); while help is open, only paging and closing are
     * handled.
     */
    public static final void updateTitle()
    {
        if (titleHelpFlag)
        {
            if (Input.isPressed(0x20000))
                titleHelpFlag = false;
            if (Input.isPressed(8))
            {
                // Help paging stops at the first and last page instead of wrapping.
                if (Warehouse.helpPage < Warehouse.helpPageCount - 1)
                    Warehouse.helpPage++;
            } else
            if (Input.isPressed(4) && Warehouse.helpPage > 0)
                Warehouse.helpPage--;
            return;
        }
        // Either code flips between the two title entries, since there are only two.
        if (Input.isPressed(260) || Input.isPressed(1032))
            systemSelected = !systemSelected;
        else
        if (Input.isPressed(0x50000))
        {
            if (systemSelected)
                changeFrame(7);
            else
                changeFrame(1);
        } else
        if (Input.isPressed(0x20000))
            Game.setState((byte)4);
        else
        if (Input.isPressed(16))
        {
            titleHelpFlag = true;
            Warehouse.loadHelp(Game.helpTexts[0]);
        }
    }

    public static final void drawTitle(Graphics g)
    {
        Game.drawBackground(g, 0);
        if (titleHelpFlag)
        {
            Warehouse.drawHelp(g);
            return;
        }
        titleFrameCount++;
        titleFrameCount %= 100;
        drawFrameBackground(g, 0);
        if (systemSelected)
        {
            UiLayout.drawSprite(g, 0, 7, false);
            HudRenderer.drawCursorTrail(g, 0, 7);
        } else
        {
            UiLayout.drawSprite(g, 0, 2, false);
            HudRenderer.drawCursorTrail(g, 0, 2);
        }
        g.setColor(titleFrameCount % 2 != 0 ? 0xffffff : 0xff0000);
        g.drawString("\u63090\u952e\u67e5\u770b\u5e2e\u52a9", 120, 315, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Entry step for frame 1: places cursor trail 0 at 69,78 in screen space.
     */
    public static final void setTitlePos()
    {
        HudRenderer.cursorX[0] = 69 - UiLayout.cameraX;
        HudRenderer.cursorY[0] = 78 - UiLayout.cameraY;
    }

    /**
     * The stats screen only handles 0x20000, which returns to the title frame.
     */
    public static final void updateStats()
    {
        if (Input.isPressed(0x20000))
            changeFrame(0);
    }

    /**
     * Stats are recalculated on every draw before the bars are drawn, so the values shown include
     * current bonuses.
     */
    public static final void drawStats(Graphics g)
    {
        drawFrameBackground(g, 1);
        Game.player.recalcStats((byte)1);
        // Bars are 62 pixels wide, scaled by current / max: 80 of 160 health fills 31 pixels.
        HudRenderer.drawTabBox(g, 1, 23, 62, (Game.players[0].stats[2] * 62) / Game.players[0].stats[3], 16718135, 7341844, 5, true);
        HudRenderer.drawStringAt(g, (new StringBuffer()).append(Game.players[0].stats[2]).append("/").append(Game.players[0].stats[3]).toString(), 1, 23);
        short region[] = UiLayout.getBounds(1, 33);
        Text.drawText(g, Game.heroClass != 0 ? "\u94a2\u53c9" : "\u94c1\u9762", region[0], region[1], 20, 0xffff00);
        HudRenderer.drawTabBox(g, 1, 24, 62, (Game.players[0].stats[4] * 62) / Game.players[0].stats[5], 16695627, 8213508, 5, true);
        HudRenderer.drawStringAt(g, (new StringBuffer()).append(Game.players[0].stats[4]).append("/").append(Game.players[0].stats[5]).toString(), 1, 24);
        HudRenderer.drawElementNumber(g, Game.players[0].stats[6], 1, 25, true);
        HudRenderer.drawElementNumber(g, Game.players[0].stats[7], 1, 26, true);
        HudRenderer.drawElementNumber(g, Game.player.stats[8], 1, 28, true);
        HudRenderer.drawElementNumber(g, Game.players[0].stats[10], 1, 30, true);
    }

    /**
     * Player inventory keys by list: 0 bag category 0, 1 equipment table, 2 bag category 4, 3 bag
     * category 1, 4 bag category 2. Tab 1 shows list 1 followed by list 4.
     */
    private static int inventoryLists[][] = new int[5][];

    /**
     * 0 while the frame tab bar has focus, 1 while the inventory has it.
     */
    public static byte inventoryState;

    /**
     * 0 category tabs, 1 item grid, 2 action popup. In mode 2 the frame-switch keys are ignored.
     */
    public static byte inventoryMode;

    /**
     * Popup step in mode 2: 0 action menu, 2 detail view, 3 box opening, 4 drop confirm.
     */
    public static byte inventoryPopup;

    /**
     * Rebuilds the five key lists from the player's bag and equipment tables, parsing each key
     * string as an int. Only the equipment list is sorted.
     */
    public static final void buildInventoryLists()
    {
        int count = 0;
        inventoryState = 0;
        inventoryLists = new int[5][];
        Enumeration enu = Game.players[0].bag.keys();
        int keys[] = new int[Game.players[0].bag.size()];
        while (enu.hasMoreElements()) 
        {
            String key = (String)enu.nextElement();
            if (((Item)Game.players[0].bag.get(key)).getCategory() == 0)
                keys[count++] = Integer.parseInt(key);
        }
        inventoryLists[0] = new int[count];
        System.arraycopy(keys, 0, inventoryLists[0], 0, count);
        count = 0;
        enu = Game.players[0].items.keys();
        keys = new int[Game.players[0].items.size()];
        while (enu.hasMoreElements()) 
        {
            String key = (String)enu.nextElement();
            keys[count++] = Integer.parseInt(key);
        }
        inventoryLists[1] = new int[count];
        System.arraycopy(keys, 0, inventoryLists[1], 0, count);
        // Equipment is ordered so the worn pieces come first.
        sortIds(inventoryLists[1]);
        count = 0;
        enu = Game.players[0].bag.keys();
        keys = new int[Game.players[0].bag.size()];
        while (enu.hasMoreElements()) 
        {
            String key = (String)enu.nextElement();
            if (((Item)Game.players[0].bag.get(key)).getCategory() == 4)
                keys[count++] = Integer.parseInt(key);
        }
        inventoryLists[2] = new int[count];
        System.arraycopy(keys, 0, inventoryLists[2], 0, count);
        count = 0;
        enu = Game.players[0].bag.keys();
        // This array is sized for the whole bag and reused for list 4 below; count is reset, so
        // old entries are overwritten.
        keys = new int[Game.players[0].bag.size()];
        do
        {
            if (!enu.hasMoreElements())
                break;
            String key = (String)enu.nextElement();
            if (((Item)Game.players[0].bag.get(key)).getCategory() == 1)
                keys[count++] = Integer.parseInt(key);
        } while (true);
        inventoryLists[3] = new int[count];
        System.arraycopy(keys, 0, inventoryLists[3], 0, count);
        count = 0;
        enu = Game.players[0].bag.keys();
        do
        {
            if (!enu.hasMoreElements())
                break;
            String key = (String)enu.nextElement();
            if (((Item)Game.players[0].bag.get(key)).getCategory() == 2)
                keys[count++] = Integer.parseInt(key);
        } while (true);
        inventoryLists[4] = new int[count];
        System.arraycopy(keys, 0, inventoryLists[4], 0, count);
    }

    /**
     * Exit step for frame 2: clears the selection, the box prize, the opening bar and the paging.
     */
    public static final void resetInventoryCursor()
    {
        inventoryCategory = -1;
        inventoryIndex = -1;
        inventoryOption = -1;
        selectedItem = null;
        boxPrize = null;
        drawAnimWidth = 0;
        listPageCount = 0;
        listPage = 0;
    }

    /**
     * Item under the inventory cursor. drawInventory sets it while drawing the list, and the popup
     * actions in updateInventory act on it.
     */
    public static Item selectedItem;

    private static Item boxPrize;

    /**
     * Width in pixels of the box-opening bar drawn so far; the prize can be taken once it equals
     * the bar image width.
     */
    private static int drawAnimWidth;

    /**
     * Inventory tab 0–3, or -1 while the frame tabs have focus.
     */
    public static int inventoryCategory = -1;

    /**
     * Cell index across the combined list, 16 per page and 8 per row; -1 while the tabs have
     * focus.
     */
    public static int inventoryIndex = -1;

    public static int inventoryOption = -1;

    /**
     * Input handler for the inventory screen (frame 2).
     */
    public static final void updateInventory()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
            {
                msgVisible = false;
                msgText = "";
            }
            return;
        }
        // Outside the popup, these two codes switch to frames 1 and 4 after clearing the inventory
        // sub-states.
        if (inventoryMode != 2 && Input.isPressed(32))
        {
            resetInventoryState();
            changeFrame(1);
            return;
        }
        if (inventoryMode != 2 && Input.isPressed(128))
        {
            resetInventoryState();
            changeFrame(4);
            return;
        }
        switch (inventoryState)
        {
        default:
            break;

        case 0:
            if (!Input.isPressed(2) && !Input.isPressed(0x50000))
            {
                if (Input.isPressed(0x20000))
                    Game.setState(Game.previousState);
                else
                if (Input.isPressed(4) || Input.isPressed(32))
                    changeFrame(1);
                else
                if (Input.isPressed(8) || Input.isPressed(128))
                    changeFrame(4);
                break;
            }
            inventoryState = 1;
            inventoryCategory = 0;
            break;

        case 1:
            // These two codes change category from anywhere in the grid and drop the cell cursor;
            // the category is clamped to 0–3.
            if (inventoryMode != 2 && Input.isPressed(2048))
            {
                inventoryMode = 0;
                inventoryIndex = -1;
                inventoryCategory = inventoryCategory > 0 ? --inventoryCategory : inventoryCategory;
                return;
            }
            if (inventoryMode != 2 && Input.isPressed(8192))
            {
                inventoryMode = 0;
                inventoryIndex = -1;
                inventoryCategory = inventoryCategory < 3 ? ++inventoryCategory : inventoryCategory;
                return;
            }
            switch (inventoryMode)
            {
            default:
                break;

            case 0:
                if (Input.isPressed(4) || Input.isPressed(2048))
                    inventoryCategory = inventoryCategory > 0 ? --inventoryCategory : inventoryCategory;
                else
                if (Input.isPressed(8) || Input.isPressed(8192))
                    inventoryCategory = inventoryCategory < 3 ? ++inventoryCategory : inventoryCategory;
                else
                if (Input.isPressed(0x50000) || Input.isPressed(2))
                {
                    inventoryMode = 1;
                    listPage = 0;
                    inventoryIndex = 0;
                } else
                if (Input.isPressed(1) || Input.isPressed(0x20000))
                {
                    inventoryState = 0;
                    inventoryCategory = -1;
                }
                break;

            case 1:
                inventoryPopup = 0;
                if (Input.isPressed(4))
                {
                    inventoryIndex = inventoryIndex > 0 ? --inventoryIndex : inventoryIndex;
                    if (inventoryIndex < listPage * 16 && listPage > 0)
                        listPage--;
                } else
                if (Input.isPressed(8))
                {
                    // Tab 1 counts list 1 and list 4 together, since both are shown on it.
                    int total = inventoryCategory == 1 ? inventoryLists[1].length + inventoryLists[4].length : inventoryLists[inventoryCategory].length;
                    // Right stops only when at or past the end and on the last cell of a page.
                    // Crossing into the next 16 turns the page.
                    inventoryIndex = inventoryIndex >= total && inventoryIndex % 16 == 15 ? inventoryIndex : ++inventoryIndex;
                    if (inventoryIndex >= (listPage + 1) * 16)
                        listPage++;
                } else
                if (Input.isPressed(1))
                {
                    if (inventoryIndex < 8)
                    {
                        inventoryMode = 0;
                        inventoryIndex = -1;
                    } else
                    {
                        inventoryIndex -= 8;
                        if (inventoryIndex < listPage * 16 && listPage > 0)
                            listPage--;
                    }
                } else
                if (Input.isPressed(2))
                {
                    int total = inventoryCategory == 1 ? inventoryLists[1].length + inventoryLists[4].length : inventoryLists[inventoryCategory].length;
                    // Down moves one row of eight when in a page's first row, or when more items
                    // exist beyond the current page.
                    if (inventoryIndex % 16 < 8 || (listPage + 1) * 16 < total)
                        inventoryIndex += 8;
                    if (inventoryIndex >= (listPage + 1) * 16)
                        listPage++;
                } else
                if (Input.isPressed(0x50000))
                {
                    int total = inventoryCategory == 1 ? inventoryLists[1].length + inventoryLists[4].length : inventoryLists[inventoryCategory].length;
                    // The action popup opens only for tabs 0 and 1, and only on a filled cell.
                    if (inventoryCategory != 2 && inventoryCategory != 3 && inventoryIndex < total)
                    {
                        inventoryMode = 2;
                        inventoryPopup = 0;
                        inventoryOption = 0;
                    }
                } else
                if (Input.isPressed(0x20000))
                {
                    inventoryMode = 0;
                    inventoryIndex = -1;
                    listPage = 0;
                }
                break;

            case 2:
                switch (inventoryPopup)
                {
                default:
                    break;

                case 0:
                    if (Input.isPressed(1))
                    {
                        // The three action rows wrap: up from 0 goes to 2, and down from 2 goes to
                        // 0.
                        inventoryOption--;
                        if (inventoryOption == -1)
                            inventoryOption = 2;
                    } else
                    if (Input.isPressed(2))
                    {
                        inventoryOption++;
                        if (inventoryOption == 3)
                            inventoryOption = 0;
                    } else
                    if (Input.isPressed(0x20000))
                    {
                        inventoryMode = 1;
                        inventoryOption = -1;
                    } else
                    if (Input.isPressed(0x50000))
                    {
                        if (inventoryCategory == 0)
                        {
                            // For consumables, row 1 uses the item, shows the message indexed by
                            // the result and rebuilds the lists. Rows 0 and 2 open the detail view
                            // and the drop confirm.
                            switch (inventoryOption)
                            {
                            default:
                                break;

                            case 0:
                                inventoryPopup = 2;
                                break;

                            case 1:
                                msgText = Hero.useMessages[Game.players[0].useItem(selectedItem)];
                                msgVisible = true;
                                buildInventoryLists();
                                inventoryState = 1;
                                inventoryMode = 1;
                                break;

                            case 2:
                                inventoryPopup = 4;
                                break;
                            }
                        } else
                        if (inventoryCategory == 1)
                        {
                            switch (inventoryOption)
                            {
                            default:
                                break;

                            case 0:
                                inventoryPopup = 2;
                                break;

                            case 1:
                                // For equipment, row 1 equips the item and shows the message
                                // indexed by the result; the lists are not rebuilt here.
                                msgText = Hero.equipMessages[Game.players[0].equip(selectedItem)];
                                msgVisible = true;
                                inventoryMode = 1;
                                break;

                            case 2:
                                inventoryPopup = 4;
                                break;
                            }
                        }
                    }
                    break;

                case 2:
                {
                    // The detail view walks cells with wrap. For tab 0 the count is bag size minus
                    // list 4; otherwise it is the equipment count plus list 4.
                    int total = inventoryCategory == 0 ? Game.players[0].bag.size() - inventoryLists[4].length : Game.players[0].items.size() + inventoryLists[4].length;
                    if (Input.isPressed(4))
                    {
                        inventoryIndex--;
                        if (inventoryIndex == -1)
                            inventoryIndex = total - 1;
                    } else
                    if (Input.isPressed(8))
                    {
                        inventoryIndex++;
                        if (inventoryIndex == total)
                            inventoryIndex = 0;
                    } else
                    if (Input.isPressed(0x20000))
                        inventoryMode = 1;
                    break;
                }

                case 3:
                    // the box can be confirmed once the opening bar is full
                    if (drawAnimWidth == Game.progressBar.getWidth() && Input.isPressed(0x50000))
                    {
                        drawAnimWidth = 0;
                        // The box's detail string, parsed as an int, serves both as the loot table
                        // id and as the value passed to the prize's enhance call.
                        boxPrize.enhance(Integer.parseInt(selectedItem.getDetail()));
                        Game.players[0].addEquipment(boxPrize, false);
                        // After the prize is added, one box is removed and the lists are rebuilt
                        // so the indices stay in step.
                        Game.players[0].dropItem(selectedItem, 1);
                        buildInventoryLists();
                        inventoryState = 1;
                        inventoryMode = 1;
                    }
                    break;

                case 4:
                    if (Input.isPressed(0x50000))
                    {
                        // Type 1 items leave the bag through dropItem, and others leave through
                        // removeEquipment. When either refuses, a message is shown instead.
                        if (selectedItem.getType() == 1)
                        {
                            if (Game.players[0].dropItem(selectedItem, 1))
                            {
                                inventoryMode = 1;
                                selectedItem = null;
                            } else
                            {
                                msgText = "\u4e0d\u80fd\u4e22\u5f03\u5df2\u88c5\u5907\u7684\u7269\u54c1!";
                                msgVisible = true;
                                inventoryMode = 1;
                            }
                        } else
                        if (Game.players[0].removeEquipment(selectedItem, 1))
                        {
                            inventoryMode = 1;
                            selectedItem = null;
                        } else
                        {
                            msgText = "\u4e0d\u80fd\u4e22\u5f03\u5df2\u88c5\u5907\u7684\u7269\u54c1!";
                            msgVisible = true;
                            inventoryMode = 1;
                        }
                        buildInventoryLists();
                        inventoryState = 1;
                    } else
                    if (Input.isPressed(0x20000))
                        inventoryMode = 1;
                    break;
                }
                break;
            }
            break;
        }
    }

    /**
     * Clears the three inventory sub-states before leaving through the frame-switch keys.
     */
    private static void resetInventoryState()
    {
        inventoryState = 0;
        inventoryMode = 0;
        inventoryPopup = 0;
    }

    /**
     * Draws the inventory and sets selectedItem to whatever item sits at inventoryIndex.
     */
    public static final void drawInventory(Graphics g)
    {
        drawFrameBackground(g, 2);
        drawFrameBackground(g, 0);
        UiLayout.drawSprite(g, 0, 3, false);
        // The comparison panel is drawn plain unless an unworn item with attrs[0] equal to 0 is
        // selected from the equipment part of tab 1.
        boolean plain = inventoryCategory != 1 || inventoryIndex == -1 || inventoryIndex >= Game.players[0].items.size() || selectedItem == null || selectedItem.attrs[0] != 0;
        boolean equipped = selectedItem != null && selectedItem.attrs[6] == 1;
        HudRenderer.drawItemCompare(g, selectedItem, 2, 39, plain | equipped);
        HudRenderer.drawElementNumber(g, Game.players[0].stats[10], 2, 73, true);
        // The five equipped slots come from stats[22] to stats[26].
        HudRenderer.drawItemSlot(g, 2, 51, Game.players[0].stats[22]);
        HudRenderer.drawItemSlot(g, 2, 52, Game.players[0].stats[23]);
        HudRenderer.drawItemSlot(g, 2, 53, Game.players[0].stats[24]);
        HudRenderer.drawItemSlot(g, 2, 54, Game.players[0].stats[25]);
        HudRenderer.drawItemSlot(g, 2, 55, Game.players[0].stats[26]);
        if (inventoryState == 0)
        {
            short region[] = UiLayout.getBounds(2, 8);
            // While the tab bar has focus, the item area is covered by a translucent fill and the
            // selection is cleared.
            GameUtil.fillQuad(g, region[0] - UiLayout.cameraX, (region[1] - UiLayout.cameraY) + 5, 172, 85, -1728053248);
            selectedItem = null;
        } else
        {
            UiLayout.drawSprite(g, 2, 16 + inventoryCategory, false);
            if (inventoryIndex != -1)
                UiLayout.drawSprite(g, 2, 20 + inventoryIndex % 16, false);
            if (inventoryCategory != 1)
            {
                // Pages hold 16 cells: 16 items make 1 page, and 17 make 2.
                listPageCount = inventoryLists[inventoryCategory].length % 16 == 0 ? inventoryLists[inventoryCategory].length / 16 : inventoryLists[inventoryCategory].length / 16 + 1;
                if (listPageCount > 1)
                    HudRenderer.drawVerticalBar(g, 2, 75, listPage, listPageCount);
                for (int i = listPage * 16; i < inventoryLists[inventoryCategory].length && i < (listPage + 1) * 16; i++)
                {
                    Item item = (Item)Game.players[0].bag.get((new StringBuffer()).append("").append(inventoryLists[inventoryCategory][i]).toString());
                    int cell = 56 + i % 16;
                    HudRenderer.drawItemIcon(g, 2, cell, item.getIconId());
                    HudRenderer.drawStringAt(g, (new StringBuffer()).append(item.attrs[2]).append("").toString(), 2, cell);
                    if (inventoryIndex == i)
                    {
                        selectedItem = item;
                        if (inventoryPopup != 2)
                            UiLayout.drawTextEffect(g, item.buildTooltip(false), 2, 72, 20, 62203, -1, 0);
                    }
                }

            } else
            {
                listPageCount = (inventoryLists[1].length + inventoryLists[4].length) % 16 == 0 ? (inventoryLists[1].length + inventoryLists[4].length) / 16 : (inventoryLists[1].length + inventoryLists[4].length) / 16 + 1;
                if (listPageCount > 1)
                    HudRenderer.drawVerticalBar(g, 2, 75, listPage, listPageCount);
                for (int i = listPage * 16; i < inventoryLists[1].length && i < (listPage + 1) * 16; i++)
                {
                    Item item;
                    if ((item = (Item)Game.players[0].items.get((new StringBuffer()).append("").append(inventoryLists[1][i]).toString())).attrs[7] != 0)
                    {
                        short region[] = UiLayout.getBounds(2, 56 + i % 16);
                        g.setColor(16764536);
                        g.fillRect(region[0] - UiLayout.cameraX, region[1] - UiLayout.cameraY, region[2], region[3]);
                    }
                    HudRenderer.drawItemIcon(g, 2, 56 + i % 16, item.getIconId());
                    if (item.attrs[6] == 1)
                    {
                        short region[] = UiLayout.getBounds(2, 56 + i % 16);
                        g.drawImage(Game.equippedIcon, (region[0] + region[2]) - UiLayout.cameraX, (region[1] + region[3]) - UiLayout.cameraY, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    if (inventoryIndex == i)
                    {
                        selectedItem = item;
                        int color = 62203;
                        if (selectedItem.getType() == 0 && selectedItem.attrs[7] != 0)
                            color = 16764536;
                        if (inventoryMode != 2 || inventoryPopup != 2)
                            UiLayout.drawTextEffect(g, item.buildTooltip(false), 2, 72, 20, color, -1, 0);
                    }
                }

                // List 4 entries continue after list 1, so entry i sits at combined index
                // list1.length + i and is drawn only if that index is on the current page.
                for (int i = 0; i < inventoryLists[4].length; i++)
                    if (inventoryLists[1].length + i >= listPage * 16 && inventoryLists[1].length + i < (listPage + 1) * 16)
                    {
                        Item item = (Item)Game.players[0].bag.get((new StringBuffer()).append("").append(inventoryLists[4][i]).toString());
                        HudRenderer.drawItemIcon(g, 2, 56 + (inventoryLists[1].length + i) % 16, item.getIconId());
                        if (inventoryIndex == inventoryLists[1].length + i)
                        {
                            selectedItem = item;
                            UiLayout.drawTextEffect(g, item.buildTooltip(false), 2, 72, 20, 62203, -1, 0);
                        }
                    }

            }
            if (inventoryMode == 2)
            {
                switch (inventoryPopup)
                {
                default:
                    break;

                case 0:
                    if (selectedItem.getType() == 1 && selectedItem.getCategory() == 2)
                    {
                        // The popup is anchored on the element after the selected cell (56 + index
                        // % 16 + 1). Type 1 items of category 2 use popup frame 20; others use
                        // frame 9 on tab 0 and frame 8 on tab 1.
                        drawFrameAtElement(g, 20, 2, 56 + inventoryIndex % 16 + 1);
                        UiLayout.drawAtElement(g, 20, 2 + inventoryOption, 2, 56 + inventoryIndex % 16 + 1);
                    } else
                    {
                        drawFrameAtElement(g, inventoryCategory == 0 ? 9 : 8, 2, 56 + inventoryIndex % 16 + 1);
                        UiLayout.drawAtElement(g, inventoryCategory == 0 ? 9 : 8, (inventoryCategory == 0 ? 2 : 2) + inventoryOption, 2, 56 + inventoryIndex % 16 + 1);
                    }
                    break;

                case 2:
                {
                    drawFrameBackground(g, 21);
                    HudRenderer.drawItemIcon(g, 21, 3, selectedItem.getIconId());
                    int color = 62203;
                    if (selectedItem.getType() == 0 && selectedItem.attrs[7] != 0)
                        color = 16764536;
                    HudRenderer.drawScrollingText(g, (new StringBuffer()).append(selectedItem.getName()).toString(), 21, 4, color, -1);
                    UiLayout.drawTextEffect(g, selectedItem.buildTooltip(true), 21, 5, 20, color, -1, 0);
                    break;
                }

                case 3:
                {
                    // The loot table id comes from the selected box's detail string.
                    int boxId = Integer.parseInt(selectedItem.getDetail());
                    // roll a new random prize each frame until the bar fills
                    if (drawAnimWidth < Game.progressBar.getWidth())
                    {
                        drawAnimWidth++;
                        Item loot[];
                        boxPrize = (loot = Item.generateLoot((byte)boxId))[GameUtil.randomBelow(loot.length)];
                    }
                    drawFrameBackground(g, 19);
                    UiLayout.drawTextEffect(g, drawAnimWidth < Game.progressBar.getWidth() ? (new StringBuffer()).append("\u6b63\u5728\u5f00\u542f").append(selectedItem.getName()).toString() : "\u4f60\u5df2\u83b7\u5f97", 19, 2, 0, 62203, -1, 0);
                    HudRenderer.drawItemIcon(g, 19, 3, boxPrize.getIconId());
                    short region[] = UiLayout.getBounds(19, 4);
                    // The bar image is clipped to drawAnimWidth pixels, so it grows by one pixel
                    // per frame.
                    g.drawRegion(Game.progressBar, 0, 0, drawAnimWidth, Game.progressBar.getHeight(), 0, region[0] - UiLayout.cameraX, region[1] - UiLayout.cameraY, 0);
                    UiLayout.drawTextEffect(g, boxPrize.getName(), 19, 5, 17, 62203, -1, 0);
                    break;
                }

                case 4:
                    drawFrameBackground(g, 29);
                    UiLayout.drawTextEffect(g, "\u662f\u5426\u786e\u8ba4\u4e22\u5f03\u8be5\u7269\u54c1?", 29, 4, 17, 62203, -1, 0);
                    break;
                }
            }
        }
        // The cursor trail follows the focus: frame tab, category tab or grid cell.
        if (inventoryState == 0)
            HudRenderer.drawCursorTrail(g, 0, 3);
        else
        if (inventoryMode == 0 && inventoryCategory != -1)
            HudRenderer.drawCursorTrail(g, 2, 16 + inventoryCategory);
        else
        if (inventoryMode == 1)
            HudRenderer.drawCursorTrail(g, 2, 20 + inventoryIndex % 16);
        if (msgVisible)
            HudRenderer.drawMessageBox(g, msgText);
    }

    /**
     * Sorts equipment keys in place by each item's getIndex, smallest first. Then each worn key
     * (stats[22..26], -1 for an empty slot) is swapped to the front in slot order.
     */
    private static void sortIds(int ids[])
    {
        // Sort keys are fetched once so the swaps below can move each key and its id together.
        int levels[] = new int[ids.length];
        for (int i = 0; i < levels.length; i++)
            levels[i] = ((Item)Game.players[0].items.get((new StringBuffer()).append("").append(ids[i]).toString())).getIndex();

        // bubble sort by level, moving the ids along
        for (int i = 1; i < ids.length; i++)
        {
            for (int j = ids.length - 1; j >= i; j--)
                if (levels[j] < levels[j - 1])
                {
                    int tmpLevel = levels[j - 1];
                    levels[j - 1] = levels[j];
                    levels[j] = tmpLevel;
                    int tmpId = ids[j - 1];
                    ids[j - 1] = ids[j];
                    ids[j] = tmpId;
                }

        }

        // items worn in the five equipment slots go to the front
        int front = 0;
        for (int slot = 0; slot < 5; slot++)
            if (Game.players[0].stats[22 + slot] != -1)
            {
                // The search runs from the end down to the next front position, so a key already
                // moved to the front is not found again.
                for (int j = ids.length - 1; j >= front; j--)
                    if (ids[j] == Game.players[0].stats[22 + slot])
                    {
                        int tmp = ids[front];
                        ids[front++] = ids[j];
                        ids[j] = tmp;
                        break;
                    }

            }

    }

    /**
     * Entry step for frame 4: the tree focus is released and the cursors are cleared.
     */
    public static final void resetSkillTree()
    {
        treeState = 0;
        treeSub = 0;
        treeDetail = 0;
        treeCursor = -1;
        treeSubCursor = -1;
    }

    public static final void resetTreeAnimCursor()
    {
        treeAnimCursor = new short[2];
    }

    /**
     * Input handler for the skill tree (frame 4), covering the four skills in
     * Game.players[0].skills.
     */
    public static final void updateSkillTree()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
                msgVisible = false;
            return;
        }
        switch (treeState)
        {
        default:
            break;

        case 0:
            if (!Input.isPressed(0x50000) && !Input.isPressed(2))
            {
                if (Input.isPressed(0x20000))
                {
                    if (Game.previousState == 19)
                        Game.setState((byte)4);
                    else
                        Game.setState(Game.previousState);
                } else
                if (Input.isPressed(4) || Input.isPressed(32))
                    changeFrame(2);
                else
                if (Input.isPressed(8) || Input.isPressed(128))
                    changeFrame(5);
                break;
            }
            treeState = 1;
            treeCursor = 0;
            break;

        case 1:
            switch (treeSub)
            {
            default:
                break;

            case 0:
                if (Input.isPressed(32))
                    changeFrame(2);
                else
                if (Input.isPressed(128))
                    changeFrame(5);
                else
                if (Input.isPressed(0x50000))
                {
                    // An active skill opens its action list; an inactive one asks whether to learn
                    // it.
                    if (Game.players[0].skills[treeCursor].active)
                    {
                        treeSub = 1;
                        treeDetail = 0;
                        treeSubCursor = 0;
                    } else
                    {
                        treeState = 2;
                    }
                } else
                if (Input.isPressed(1))
                {
                    // Up from the first skill gives focus back to the tabs.
                    if (--treeCursor == -1)
                        treeState = 0;
                } else
                if (Input.isPressed(2))
                    treeCursor = treeCursor >= 3 ? treeCursor : ++treeCursor;
                else
                if (Input.isPressed(0x20000))
                {
                    treeState = 0;
                    treeCursor = -1;
                }
                break;

            case 1:
                switch (treeDetail)
                {
                default:
                    break;

                case 0:
                    if (Input.isPressed(1))
                    {
                        treeSubCursor = treeSubCursor <= 0 ? treeSubCursor : --treeSubCursor;
                        treeAnimCursor = new short[2];
                    } else
                    if (Input.isPressed(2))
                    {
                        treeSubCursor = treeSubCursor >= 2 ? treeSubCursor : ++treeSubCursor;
                        treeAnimCursor = new short[2];
                    } else
                    if (Input.isPressed(0x50000))
                    {
                        switch (treeSubCursor)
                        {
                        default:
                            break;

                        case 0:
                            treeDetail = 1;
                            break;

                        case 1:
                            // upgrade() returns an index into Skill2.labels, which is shown as the
                            // result message.
                            msgText = Skill2.labels[Game.players[0].skills[treeCursor].upgrade()];
                            msgVisible = true;
                            treeSub = 0;
                            break;

                        case 2:
                            // Reset is refused at level 1; at any other level a confirmation
                            // opens.
                            if (Game.players[0].skills[treeCursor].level == 1)
                            {
                                msgText = "\u5f53\u524d\u7b49\u7ea7\u4e3a1,\u4e0d\u80fd\u6d17\u70b9!";
                                msgVisible = true;
                                treeSub = 0;
                            } else
                            {
                                treeDetail = 3;
                            }
                            break;
                        }
                    } else
                    if (Input.isPressed(0x20000))
                        treeSub = 0;
                    break;

                case 1:
                    if (Input.isPressed(4))
                    {
                        // In the detail view, left and right move only onto neighbouring skills
                        // that are active.
                        if (treeCursor > 0 && Game.players[0].skills[treeCursor - 1].active)
                            treeCursor--;
                    } else
                    if (Input.isPressed(8))
                    {
                        if (treeCursor < 3 && Game.players[0].skills[treeCursor + 1].active)
                            treeCursor++;
                    } else
                    if (Input.isPressed(0x20000))
                        treeDetail = 0;
                    break;

                case 3:
                    if (Input.isPressed(0x50000))
                    {
                        Game.players[0].skills[treeCursor].refund();
                        treeSub = 0;
                    } else
                    if (Input.isPressed(0x20000))
                        treeSub = 0;
                    break;
                }
                break;
            }
            break;

        case 2:
            if (Input.isPressed(0x50000))
            {
                // learn() reports success or failure; either way the result message shows and
                // focus returns to the list.
                if (Game.players[0].skills[treeCursor].learn())
                    msgText = " \u5b66\u4e60\u6210\u529f,\u8be5\u6280\u80fd\u5df2\u5f00\u542f";
                else
                    msgText = "\u4f60\u7684\u6280\u80fd\u70b9\u4e0d\u591f!";
                treeState = 1;
                msgVisible = true;
            } else
            if (Input.isPressed(0x20000))
                treeState = 1;
            break;
        }
    }

    /**
     * 0 tab focus, 1 skill list, 2 learn confirm.
     */
    public static byte treeState;

    /**
     * 0 list cursor, 1 action menu.
     */
    public static byte treeSub;

    /**
     * Action step: 0 menu, 1 details, 3 reset confirm.
     */
    public static byte treeDetail;

    /**
     * Selected skill 0–3, or -1 when none is selected.
     */
    private static byte treeCursor = -1;

    /**
     * Row in the three-entry action menu.
     */
    private static byte treeSubCursor = -1;

    /**
     * Shared modal message flag. While it is set, each screen's update only handles closing it,
     * and each draw ends with the message box.
     */
    public static boolean msgVisible;

    public static String msgText = "";

    /**
     * Animation cursor for the skill preview; it restarts when the action row changes and when
     * frame 4 is left.
     */
    private static short treeAnimCursor[] = new short[2];

    /**
     * Draws the tree; the detail view hides the selection highlight and the preview.
     */
    public static final void drawSkillTree(Graphics g)
    {
        short region[];
        drawFrameBackground(g, 4);
        drawFrameBackground(g, 0);
        UiLayout.drawSprite(g, 0, 4, false);
        if (treeCursor != -1 && treeDetail != 1)
        {
            UiLayout.drawSprite(g, 4, 7 + treeCursor, false);
            UiLayout.drawTextEffect(g, Game.players[0].skills[treeCursor].getDescription(), 4, 11, 20, 62203, -1, 0);
            region = UiLayout.getBounds(4, 17);
            Game.player.getAnimation().drawFrameDefault(g, 11 + treeCursor, treeAnimCursor, (region[0] + region[2] / 2) - UiLayout.cameraX, (region[1] + region[3]) - UiLayout.cameraY, false);
        }
        for (int i = 0; i < 4; i++)
        {
            HudRenderer.drawItemIcon(g, 4, 13 + i, Game.players[0].skills[i].getValue());
            if (!Game.player.skills[i].active)
            {
                region = UiLayout.getBounds(4, 13 + i);
                g.drawImage(Game.lockIcon, region[0] - UiLayout.cameraX, region[1] - UiLayout.cameraY, 0);
            } else
            {
                region = UiLayout.getBounds(4, 13 + i);
                // The level is drawn 2 pixels right of the cell centre and moved 7 pixels left per
                // tens: level 12 starts 5 pixels left of centre.
                HudRenderer.drawNumber(g, Game.players[0].skills[i].level, (region[0] + region[2] / 2 + 2 - (Game.players[0].skills[i].level / 10) * 7) - UiLayout.cameraX, (region[1] + region[3] / 2) - UiLayout.cameraY);
            }
        }

        // stats[11] is shown as the points available.
        HudRenderer.drawElementNumber(g, Game.player.stats[11], 4, 12, true);
        switch (treeState)
        {
        default:
            break;

        case 0:
            HudRenderer.drawCursorTrail(g, 0, 4);
            break;

        case 1:
            switch (treeSub)
            {
            default:
                break;

            case 0:
                if (treeCursor != -1)
                    HudRenderer.drawCursorTrail(g, 4, 13 + treeCursor);
                break;

            case 1:
                switch (treeDetail)
                {
                default:
                    break;

                case 0:
                    region = UiLayout.getBounds(4, 13 + treeCursor);
                    drawFrameItem(g, 10, region[0] + 16, region[1]);
                    UiLayout.drawFrameAt(g, 10, 2 + treeSubCursor, region[0] + 16, region[1]);
                    break;

                case 1:
                    drawFrameBackground(g, 21);
                    HudRenderer.drawItemIcon(g, 21, 3, Game.players[0].skills[treeCursor].getValue());
                    UiLayout.drawTextEffect(g, Game.players[0].skills[treeCursor].getName(), 21, 4, 17, 62203, -1, 0);
                    UiLayout.drawTextEffect(g, Game.players[0].skills[treeCursor].getDescription(), 21, 5, 20, 62203, -1, 0);
                    break;

                case 3:
                    drawFrameBackground(g, 29);
                    UiLayout.drawTextEffect(g, "\u662f\u5426\u91cd\u7f6e\u8be5\u6280\u80fd\u7b49\u7ea7 &\u91cd\u7f6e\u4ee5\u540e\u5c06\u6062\u590d\u5230\u4e00\u7ea7\u3002", 29, 4, 17, 62203, -1, 0);
                    break;
                }
                break;
            }
            break;

        case 2:
            drawFrameBackground(g, 29);
            UiLayout.drawTextEffect(g, (new StringBuffer()).append("\u662f\u5426\u5b66\u4e60\u6b64\u6280\u80fd?&\u5b66\u4e60\u5c06\u6d88\u8017").append(Game.players[0].skills[treeCursor].getCost()).append("\u70b9\u6280\u80fd\u70b9").toString(), 29, 4, 17, 62203, -1, 0);
            break;
        }

        if (msgVisible)
            HudRenderer.drawMessageBox(g, msgText);
    }

    /**
     * Settings screen level. Entering the frame sets it to 1; 0 makes update, and the state switch
     * in draw, return early.
     */
    public static byte settingsState;

    /**
     * 0 browse, 1 music confirm, 2 pet-attack confirm, 3 Game.comboOn confirm, 4 return confirm, 5
     * achievement list, 6 statistics text.
     */
    public static byte settingsSub;

    /**
     * Index into settingsIcons for the highlighted entry.
     */
    private static byte settingsCursor = -1;

    /**
     * Layout element ids for settings cursor positions 0–6.
     */
    private static byte settingsIcons[] = 
    {
        11, 12, 18, 19, 7, 8, 9
    };

    public static final void resetSettings()
    {
        settingsState = 1;
        settingsSub = 0;
        settingsCursor = 0;
    }

    /**
     * Input for the settings screen (frame 7).
     */
    public static final void updateSettings()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
                msgVisible = false;
            return;
        }
        switch (settingsState)
        {
        default:
            break;

        case 0:
            return;

        case 1:
            switch (settingsSub)
            {
            default:
                break;

            case 0:
                if (Input.isPressed(32))
                    changeFrame(24);
                else
                if (Input.isPressed(128))
                    changeFrame(1);
                else
                if (Input.isPressed(1))
                {
                    // Up from the first entry stays on it.
                    settingsCursor--;
                    if (settingsCursor == -1)
                    {
                        settingsCursor = 0;
                        settingsState = 1;
                    }
                } else
                if (Input.isPressed(2))
                    settingsCursor = settingsCursor >= settingsIcons.length - 1 ? settingsCursor : ++settingsCursor;
                else
                if (Input.isPressed(8))
                {
                    // Right moves from the first entry of an on/off pair to the second, and left
                    // moves back. The pairs are 2/3, 4/5 and 14/15.
                    if (settingsCursor == 2 || settingsCursor == 14 || settingsCursor == 4)
                        settingsCursor++;
                } else
                if (Input.isPressed(4))
                {
                    if (settingsCursor == 3 || settingsCursor == 15 || settingsCursor == 5)
                        settingsCursor--;
                } else
                if (Input.isPressed(0x50000))
                {
                    // Confirm opens the sub-screen for the highlighted entry. Paired entries share
                    // one confirmation, and the result depends on which half is highlighted.
                    switch (settingsCursor)
                    {
                    default:
                        break;

                    case 0:
                        settingsSub = 6;
                        buildStatsText();
                        break;

                    case 1:
                        settingsSub = 5;
                        resetDetailText();
                        break;

                    case 2:
                    case 3:
                        settingsSub = 3;
                        break;

                    case 4:
                    case 5:
                        settingsSub = 1;
                        break;

                    case 6:
                        settingsSub = 4;
                        break;

                    case 14:
                    case 15:
                        settingsSub = 2;
                        break;
                    }
                } else
                if (Input.isPressed(0x20000))
                {
                    settingsCursor = 0;
                    changeFrame(0);
                }
                break;

            case 1:
                if (Input.isPressed(0x50000))
                {
                    // Turning music off also stops all playback at once.
                    if (settingsCursor == 4)
                    {
                        Game.musicEnabled = true;
                        settingsSub = 0;
                        return;
                    }
                    if (settingsCursor == 5)
                    {
                        Game.musicEnabled = false;
                        MusicPlayer.stopAll();
                        settingsSub = 0;
                        return;
                    }
                } else
                if (Input.isPressed(0x20000))
                {
                    settingsSub = 0;
                    return;
                }
                break;

            case 2:
                if (Input.isPressed(0x50000))
                {
                    if (settingsCursor == 14)
                    {
                        Player2.canAttack = true;
                        settingsSub = 0;
                        return;
                    }
                    if (settingsCursor == 15)
                    {
                        // Turning pet attacks off also puts an existing pet into mode 1.
                        Player2.canAttack = false;
                        if (Game.player.pet != null)
                            Game.player.pet.setMode((short)1);
                        settingsSub = 0;
                        return;
                    }
                } else
                if (Input.isPressed(0x20000))
                {
                    settingsSub = 0;
                    return;
                }
                break;

            case 3:
                if (Input.isPressed(0x50000))
                {
                    if (settingsCursor == 2)
                    {
                        Game.comboOn = true;
                        settingsSub = 0;
                        return;
                    }
                    if (settingsCursor == 3)
                    {
                        Game.comboOn = false;
                        settingsSub = 0;
                        return;
                    }
                } else
                if (Input.isPressed(0x20000))
                {
                    settingsSub = 0;
                    return;
                }
                break;

            case 4:
                if (Input.isPressed(0x50000))
                {
                    // Resets the game and switches to state 2.
                    Game.resetGame();
                    Game.setState((byte)2);
                } else
                if (Input.isPressed(0x20000))
                    settingsSub = 0;
                break;

            case 5:
                updateAchievementList();
                break;

            case 6:
                updateText();
                break;
            }
            break;
        }
    }

    /**
     * The background and money are drawn except while settingsSub is 5, the achievement list,
     * which draws its own frame.
     */
    public static final void drawSettings(Graphics g)
    {
        if (settingsState != settingsState || settingsSub != 5)
        {
            drawFrameBackground(g, 7);
            HudRenderer.drawElementNumber(g, Game.players[0].stats[10], 7, 10, true);
        }
        switch (settingsState)
        {
        default:
            break;

        case 0:
            return;

        case 1:
            UiLayout.drawSprite(g, 7, settingsIcons[settingsCursor], false);
            switch (settingsSub)
            {
            default:
                break;

            case 0:
                HudRenderer.drawCursorTrail(g, 7, settingsIcons[settingsCursor]);
                break;

            case 1:
                drawFrameBackground(g, 29);
                UiLayout.drawTextEffect(g, settingsCursor != 4 ? "\u786e\u8ba4\u5173\u95ed\u97f3\u4e50?" : "\u786e\u8ba4\u6253\u5f00\u97f3\u4e50?", 29, 4, 17, 62203, -1, 0);
                break;

            case 2:
                drawFrameBackground(g, 29);
                UiLayout.drawTextEffect(g, settingsCursor != 14 ? "\u786e\u8ba4\u5173\u95ed\u63f4\u62a4?" : "\u786e\u8ba4\u6253\u5f00\u63f4\u62a4?", 29, 4, 17, 62203, -1, 0);
                break;

            case 3:
                drawFrameBackground(g, 29);
                UiLayout.drawTextEffect(g, settingsCursor != 2 ? "\u786e\u8ba4\u5173\u95ed\u8fde\u51fb\u5f00\u5173?" : "\u786e\u8ba4\u6253\u5f00\u8fde\u51fb\u5f00\u5173?", 29, 4, 17, 62203, -1, 0);
                break;

            case 4:
                drawFrameBackground(g, 29);
                UiLayout.drawTextEffect(g, "\u8fd4\u56de\u4e3b\u83dc\u5355?", 29, 4, 17, 62203, -1, 0);
                break;

            case 5:
                drawAchievementList(g);
                break;

            case 6:
                drawText(g);
                break;
            }
            break;
        }
    }

    /**
     * Leaves the whole menu: plays sound 13, runs the current frame's exit step, resets the store
     * scroll and drops the menu and title images.
     */
    public static final void leaveFrame()
    {
        Game.music.play(13, 1);
        exitFrame(curFrame);
        storeCursor = 0;
        storeOffset = 0;
        Game.menuImage = null;
        Game.titleImage = null;
    }

    /**
     * Per-frame teardown, run by changeFrame and leaveFrame; frames without a case keep their
     * state.
     */
    private static void exitFrame(int frame)
    {
        switch (frame)
        {
        default:
            break;

        case 0:
            resetTitle();
            break;

        case 1:
            break;

        case 2:
            resetInventoryCursor();
            break;

        case 4:
            resetTreeAnimCursor();
            break;

        case 5:
            resetSkills();
            break;

        case 7:
            break;

        case 14:
            resetTradeState();
            break;

        case 16:
            clearStore();
            break;

        case 17:
            resetBattleState();
            break;

        case 18:
            break;

        case 22:
            resetMenuState();
            break;

        case 24:
            releaseMap();
            break;

        case 27:
            resetAnimCursor();
            break;
        }
    }

    /**
     * Material list for frame 16; its entries match storePrices by index.
     */
    public static Item shopList[];

    private static String exchangeOkText = "\u5151\u6362\u6210\u529f";

    private static String exchangeFailText = "\u5151\u6362\u5931\u8d25\uff0c\u7d20\u6750\u4e0d\u591f";

    /**
     * Money paid for ten units of the material at the same position.
     */
    private static final short storePrices[] = 
    {
        300, 300, 600, 400, 400, 800, 800, 500, 500
    };

    /**
     * Row highlighted within the eight visible rows; the entry is storeOffset + storeCursor.
     * Shared with the achievement list.
     */
    private static int storeCursor = 0;

    /**
     * First entry shown; with nine prices and eight rows it is 0 or 1.
     */
    private static int storeOffset = 0;

    private static int storeRows = 8;

    /**
     * Bag key of the highlighted material. drawStore updates it, and the exchange in updateStore
     * uses it.
     */
    private static int storeSelectedId;

    public static final void loadStore()
    {
        shopList = null;
        shopList = Item.generateLoot((byte)7);
        storeCursor = 0;
        storeOffset = 0;
    }

    public static final void clearStore()
    {
        shopList = null;
        storeCursor = 0;
        storeOffset = 0;
    }

    /**
     * Input for the material exchange (frame 16).
     */
    public static final void updateStore()
    {
        if (msgVisible)
        {
            if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
            {
                msgVisible = false;
                msgText = "";
            }
            return;
        }
        // Back clears the store and changes state but does not return, so the keys below are still
        // checked on this tick.
        if (Input.isPressed(0x20000))
        {
            clearStore();
            Game.setState(Game.previousState);
        }
        if (Input.isPressed(1))
        {
            // At the top row, up scrolls the window instead, clamped at 0.
            if (storeCursor > 0)
            {
                storeCursor--;
            } else
            {
                storeOffset--;
                if (storeOffset < 0)
                    storeOffset = 0;
            }
        } else
        if (Input.isPressed(2))
        {
            if (storeCursor < storeRows - 1)
            {
                storeCursor++;
            } else
            {
                storeOffset++;
                // Scrolling down stops when the window shows the last entry: the offset is at most
                // 9 - 8 = 1.
                if (storeOffset + storeRows > storePrices.length)
                    storeOffset = storePrices.length - storeRows;
            }
        } else
        if (Input.isPressed(0x50000))
        {
            // ten of the selected material are traded for the listed amount
            Item material;
            if ((material = (Item)Game.player.bag.get((new StringBuffer()).append(storeSelectedId).append("").toString())) == null)
            {
                msgVisible = true;
                msgText = exchangeFailText;
                return;
            }
            // Ten units are removed and the price for the row is added to money. The bag entry is
            // removed when the count reaches zero.
            if (material.attrs[2] >= 10)
            {
                material.attrs[2] -= 10;
                Game.player.addMoney(storePrices[storeOffset + storeCursor]);
                if (material.attrs[2] <= 0)
                    Game.player.bag.remove((new StringBuffer()).append(storeSelectedId).append("").toString());
                msgVisible = true;
                msgText = exchangeOkText;
            } else
            {
                msgVisible = true;
                msgText = exchangeFailText;
            }
        }
    }

    /**
     * Draws eight rows of the nine-entry list, plus the held count and money.
     */
    public static final void drawStore(Graphics g)
    {
        drawFrameBackground(g, 16);
        // The scroll bar is given 9 - 8 + 1 = 2 positions.
        HudRenderer.drawVerticalBar(g, 16, 49, storeOffset, storePrices.length - storeRows + 1);
        UiLayout.drawSprite(g, 16, 7 + storeCursor, false);
        UiLayout.drawAnim(g, 16, 41 + storeCursor);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i <= 7; i++)
        {
            buf.delete(0, buf.length());
            buf.append(shopList[i + storeOffset].getName());
            buf.append("x10");
            HudRenderer.drawItemIcon(g, 16, 15 + i, shopList[i + storeOffset].getIconId());
            short nameRegion[] = UiLayout.getBounds(16, i + 23);
            Text.drawText(g, buf.toString(), nameRegion[0] + (nameRegion[2] >> 1) - UiLayout.cameraX, ((nameRegion[1] + nameRegion[3]) - UiLayout.cameraY), 33, 0xffffff);
            buf.delete(0, buf.length());
            buf.append(storePrices[i + storeOffset]);
            short priceRegion[] = UiLayout.getBounds(16, i + 31);
            Text.drawText(g, buf.toString(), priceRegion[0] + (priceRegion[2] >> 1) - UiLayout.cameraX, ((priceRegion[1] + priceRegion[3]) - UiLayout.cameraY), 33, 0xffffff);
        }

        buf.delete(0, buf.length());
        buf.append(storeSelectedId);
        // storeSelectedId is set from the highlighted row after buf has taken its earlier value,
        // and buf is the key used for the held-count lookup below.
        storeSelectedId = shopList[storeCursor + storeOffset].getPackedKey();
        Item item = (Item)Game.player.bag.get(buf.toString());
        short count = 0;
        if (item != null)
            count = item.attrs[2];
        short countRegion[] = UiLayout.getBounds(16, 39);
        buf.delete(0, buf.length());
        buf.append(count);
        Text.drawText(g, buf.toString(), countRegion[0] + (countRegion[2] >> 1) - UiLayout.cameraX, ((countRegion[1] + countRegion[3]) - UiLayout.cameraY), 33, 0xffffff);
        short moneyRegion[] = UiLayout.getBounds(16, 40);
        buf.delete(0, buf.length());
        buf.append(Game.player.stats[10]);
        Text.drawText(g, buf.toString(), moneyRegion[0] + (moneyRegion[2] >> 1) - UiLayout.cameraX, ((moneyRegion[1] + moneyRegion[3]) - UiLayout.cameraY), 33, 0xffffff);
        if (msgVisible)
            HudRenderer.drawMessageBox(g, msgText);
    }

    /**
     * Entry step for the achievement list: clears the text and the scroll position.
     */
    private static void resetDetailText()
    {
        detailText = null;
        storeCursor = 0;
        storeOffset = 0;
    }

    private static void resetStoreCursor()
    {
        detailText = null;
        storeCursor = 0;
        storeOffset = 0;
    }

    /**
     * Scrolls the nine achievements with three rows in view, keeping the offset at most 6. Back
     * does not return, so a direction key pressed on the same tick is still applied.
     */
    private static void updateAchievementList()
    {
        if (Input.isPressed(0x20000))
        {
            settingsSub = 0;
            resetStoreCursor();
        }
        if (Input.isPressed(1))
        {
            if (storeCursor > 0)
            {
                storeCursor--;
            } else
            {
                storeOffset--;
                if (storeOffset < 0)
                    storeOffset = 0;
            }
        } else
        if (Input.isPressed(2))
            if (storeCursor < achievementRows - 1)
            {
                storeCursor++;
            } else
            {
                storeOffset++;
                if (storeOffset + achievementRows > 9)
                    storeOffset = 9 - achievementRows;
            }
    }

    /**
     * Draws the three visible titles, plus the description and hint of the highlighted
     * achievement. detailText only holds each string briefly here.
     */
    private static void drawAchievementList(Graphics g)
    {
        drawFrameBackground(g, 6);
        HudRenderer.drawVerticalBar(g, 6, 21, storeOffset, 6);
        UiLayout.drawSprite(g, 6, 12 + storeCursor, false);
        for (int i = 0; i < 3; i++)
            if (i + storeOffset < 9)
            {
                detailText = AchievementTable.getTitle((byte)(i + storeOffset));
                short descRegion[] = UiLayout.getBounds(6, 15 + i);
                RectLayout.drawBoxText(g, detailText, 2, descRegion[0] - UiLayout.cameraX, descRegion[1] - UiLayout.cameraY, descRegion[2], descRegion[3], 20, 16580045, -1);
            }

        detailText = null;
        detailText = AchievementTable.getDescription((byte)(storeCursor + storeOffset));
        UiLayout.drawTextEffect(g, detailText, 6, 18, 20, 16580045, -1, 0);
        detailText = null;
        detailText = AchievementTable.getHint((byte)(storeCursor + storeOffset));
        UiLayout.drawTextEffect(g, detailText, 6, 19, 20, 16580045, -1, 0);
    }

    /**
     * Up to five achievement ids waiting to be shown; -1 marks a free slot.
     */
    public static byte rewardQueue[] = 
    {
        -1, -1, -1, -1, -1
    };

    /**
     * Achievement being shown, or -1 when none is.
     */
    public static byte rewardCurrent = -1;

    /**
     * True from showReward until the first overlay draw after the effect ends.
     */
    public static boolean rewardShown = false;

    /**
     * Stores the id in the first free slot; when all five slots are taken, the id is not stored.
     */
    public static final void enqueueReward(byte achievementId)
    {
        for (int i = 0; i < rewardQueue.length; i++)
            if (rewardQueue[i] == -1)
            {
                rewardQueue[i] = achievementId;
                break;
            }

    }

    /**
     * Shows the first queued id only when nothing is being shown, the game is in state 4 and
     * CodeLock is not initialized, then frees its slot.
     */
    public static final void processRewardQueue()
    {
        if (rewardCurrent >= 0 || Game.currentState != 4 || CodeLock.initialized)
            return;
        for (int i = 0; i < rewardQueue.length; i++)
        {
            if (rewardQueue[i] > -1)
            {
                showReward(rewardQueue[i]);
                rewardQueue[i] = -1;
                break;
            }
        }

    }

    /**
     * Reloads the layout, starts overlay 4 at screen point 120,160 and shakes the screen.
     */
    public static final void showReward(byte achievementId)
    {
        UiLayout.reload();
        rewardCurrent = achievementId;
        rewardShown = true;
        Particle.setOverlay((byte)4, Game.effectSprites, (short)76, 120, 160, null, (byte)1);
        Game.shake(3, 200);
    }

    public static final void hideReward()
    {
        rewardCurrent = -1;
        rewardShown = false;
    }

    /**
     * Called every frame. It first pulls the next queued reward, then waits until overlay 4 is
     * gone or has zero life. The first draw after that places frame 25 100 pixels up and shakes
     * once; later draws show the title and hint.
     */
    public static final void drawRewardOverlay(Graphics g)
    {
        processRewardQueue();
        if (rewardCurrent < 0)
            return;
        if (Particle.overlayPool[4] == null || Particle.overlayPool[4].life == 0)
        {
            if (rewardShown)
            {
                drawFrameItem(g, 25, 0, -100);
                rewardShown = false;
                Game.shake(5, 400);
            } else
            {
                drawFrameBackground(g, 25);
                UiLayout.drawTextEffect(g, AchievementTable.getTitle(rewardCurrent), 25, 3, 17, 62203, -1, 0);
                UiLayout.drawTextEffect(g, (new StringBuffer()).append("\u83b7\u5f97\u5956\u52b1:&").append(AchievementTable.getHint(rewardCurrent)).toString(), 25, 4, 20, 62203, -1, 0);
            }
        }
    }

    /**
     * Returns true while a reward is shown and its effect has finished. Once the panel is up,
     * 0x50000 dismisses it.
     */
    public static final boolean isRewardPending()
    {
        if (rewardCurrent < 0)
            return false;
        if (Particle.overlayPool[4] != null && !Particle.overlayPool[4].isFinished())
            return false;
        if (Input.isPressed(0x50000) && !rewardShown)
            hideReward();
        return true;
    }

    private static String detailText;

    /**
     * Builds the statistics text from records[1], records[4], the current play time and the total
     * time in records[0]. Each time is split into three numbers by GameUtil.timeField with indexes
     * 2, 1 and 0.
     */
    private static void buildStatsText()
    {
        StringBuffer buf;
        (buf = new StringBuffer()).append("\u6700\u9ad8\u8fde\u51fb\uff1a").append(Game.player.records[1]).append("&\u6700\u9ad8\u4f24\u5bb3:").append(Game.player.records[4]).append("&\u6e38\u620f\u65f6\u95f4\uff1a").append(GameUtil.timeField((byte)2, Game.player.playTime)).append("\u65f6").append(GameUtil.timeField((byte)1, Game.player.playTime)).append("\u5206").append(GameUtil.timeField((byte)0, Game.player.playTime)).append("\u79d2");
        buf.append("&\u603b\u6e38\u620f\u65f6\u95f4\uff1a").append(GameUtil.timeField((byte)2, Game.player.records[0])).append("\u65f6").append(GameUtil.timeField((byte)1, Game.player.records[0])).append("\u5206").append(GameUtil.timeField((byte)0, Game.player.records[0])).append("\u79d2");
        detailText = buf.toString();
    }

    private static void clearText()
    {
        detailText = null;
    }

    /**
     * Either key closes the statistics text and drops it.
     */
    private static void updateText()
    {
        if (Input.isPressed(0x20000) || Input.isPressed(0x50000))
        {
            settingsSub = 0;
            clearText();
        }
    }

    private static void drawText(Graphics g)
    {
        drawFrameBackground(g, 29);
        UiLayout.drawTextEffect(g, detailText, 29, 4, 20, 62203, -1, 0);
    }

    public static final void drawDeathNotice(Graphics g)
    {
        drawFrameBackground(g, 25);
        UiLayout.drawTextEffect(g, "\u6b7b\u4ea1\u56de\u57ce", 25, 3, 17, 62203, -1, 0);
        UiLayout.drawTextEffect(g, "\u60a8\u5df2\u7ecf\u8d1f\u4f24,\u73b0\u8fd4\u56de\u4f4f\u5bbf\u9152\u9986\u3002 &\u7ecf\u9a8c-10% &\u91d1\u94b1-10%", 25, 4, 20, 62203, -1, 0);
    }

    /**
     * Confirm applies the return to town. Money and experience each lose 10%, rounded toward zero;
     * health is refilled to max; and the player is moved to the centre of tile 11,16 on map 4.
     */
    public static final void updateDeathNotice()
    {
        if (Input.isPressed(0x50000))
        {
            // With 255 money, -2550 / 100 = -25 is added.
            Game.player.addMoney((-Game.player.stats[10] * 10) / 100);
            Game.player.addExp((-Game.player.exp * 10) / 100);
            Game.player.stats[2] = Game.player.stats[3];
            // A tile's centre is tile × size + size / 2; with 16-pixel tiles the point is 184,264.
            Game.teleport(4, (short)(11 * Game.map.tileWidth + (Game.map.tileWidth >> 1)), (short)(16 * Game.map.tileHeight + (Game.map.tileHeight >> 1)), 1, true);
        }
    }

    /**
     * Colours for unselected and selected option names.
     */
    private static int normalColor = 0x65ee;

    private static int highlightColor = 0x54ddff;

    private static byte optionCursor;

    /**
     * Bounds of element 3 on frame 28, read on entry. Options are drawn downward from its top, 22
     * pixels apart and centred horizontally.
     */
    private static short optionPos[] = new short[4];

    private static final String optionNames[] = 
    {
        "\u6fc0\u53d1\u6f5c\u80fd", "\u91d1\u624b\u6307", "\u53cc\u500d\u7ecf\u9a8c"
    };

    private static byte optionState;

    /**
     * Entry step for frame 28.
     */
    private static void initOptions()
    {
        optionCursor = 0;
        optionState = 0;
        optionPos = UiLayout.getBounds(28, 3);
    }

    /**
     * Input for frame 28: up and down cycle through the three entries, back returns to state 4,
     * and confirm does nothing.
     */
    private static void updateOptions()
    {
        switch (optionState)
        {
        case 0:
            if (Input.isPressed(0x50000))
                return;
            if (Input.isPressed(0x20000))
                Game.setState((byte)4);
            else
            if (Input.isPressed(1))
            {
                // Adding length - 1 modulo length steps back with wrap: 0 becomes 2.
                optionCursor += optionNames.length - 1;
                optionCursor %= optionNames.length;
            } else
            if (Input.isPressed(2))
            {
                optionCursor++;
                optionCursor %= optionNames.length;
            }
            break;

        default:
            return;
        }
    }

    private static void drawOptions(Graphics g)
    {
        drawFrameBackground(g, 28);
        UiLayout.drawTextEffect(g, "\u8fd4\u56de", 28, 5, 17, 62203, -1, 0);
        switch (optionState)
        {
        case 0:
            UiLayout.drawTextEffect(g, "\u6e38\u620f\u8f85\u52a9", 28, 2, 17, 62203, -1, 0);
            UiLayout.drawTextEffect(g, "\u786e\u5b9a", 28, 4, 17, 62203, -1, 0);
            int snum = optionNames.length;
            for (int i = 0; i < snum; i++)
            {
                int col = normalColor;
                if (i == optionCursor)
                    col = highlightColor;
                Text.drawText(g, optionNames[i], (optionPos[0] + optionPos[2] / 2) - UiLayout.cameraX, (optionPos[1] + 10 + i * 22) - UiLayout.cameraY, 17, col);
            }

            break;
        }
    }

    /**
     * Possible results of the random draw, built from shopKind when frame 60 is entered.
     */
    private static Item shopItems[];

    /**
     * Loot table id for the random draw; it is read when frame 60 is entered.
     */
    public static byte shopKind;

    private static void loadShop()
    {
        shopItems = Item.generateLoot(shopKind);
    }

    private static Item drawnItem;

    /**
     * Frames of rolling so far, up to the bar image width.
     */
    private static int drawTimer;

    /**
     * Once the bar is full, 0x50000 gives the last rolled item, as equipment for type 0 and as an
     * item otherwise, then returns to the previous state.
     */
    private static void updateRandomDraw()
    {
        if (drawTimer == Game.progressBar.getWidth() && Input.isPressed(0x50000))
        {
            drawTimer = 0;
            if (drawnItem.getType() == 0)
                Game.players[0].addEquipment(drawnItem, false);
            else
                Game.players[0].addItem(drawnItem, false);
            Game.setState(Game.previousState);
        }
    }

    /**
     * Each frame until the bar is full picks a new random entry, so the item showing when the bar
     * fills is the prize.
     */
    private static void drawRandomDraw(Graphics g)
    {
        if (drawTimer < Game.progressBar.getWidth())
        {
            drawTimer++;
            drawnItem = shopItems[GameUtil.randomBelow(shopItems.length)];
        }
        drawFrameBackground(g, 19);
        UiLayout.drawTextEffect(g, drawTimer >= Game.progressBar.getWidth() ? (new StringBuffer()).append("\u4f60\u5df2\u83b7\u5f97").append(drawnItem.getName()).toString() : "\u8bf7\u7b49\u5f85", 19, 2, 0, 62203, -1, 0);
        HudRenderer.drawItemIcon(g, 19, 3, drawnItem.getIconId());
        short region[] = UiLayout.getBounds(19, 4);
        g.drawRegion(Game.progressBar, 0, 0, drawTimer, Game.progressBar.getHeight(), 0, region[0] - UiLayout.cameraX, region[1] - UiLayout.cameraY, 0);
        UiLayout.drawTextEffect(g, drawnItem.getName(), 19, 5, 17, 62203, -1, 0);
    }

    /**
     * Frame ids that changeFrame accepts without printing a warning.
     */
    private static int frameIds[] = 
    {
        0, 1, 2, 4, 5, 24, 7, 22, 14, 17,
        27, 16, 14, 25, 29, 28, 50, 60
    };

    /**
     * Frame served by update() and draw(); it starts at 1.
     */
    public static int curFrame = 1;

}
