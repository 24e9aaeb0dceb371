/*
 * Holds the battle screen's drawing state and routines: shared static images, hint flags and
 * counters, and methods that draw the party stat panels, animated popup boxes, the post-battle
 * reward pages and the skill-learning sequence. Almost every text box goes through animatePopup.
 * Callers invoke it once per frame, it enlarges the box a little each time, and it returns true
 * only when the box is full size, so the text is drawn only then. The popup size and readiness
 * persist between calls, so resetPopup must run before a different popup starts. The reward pages
 * are chosen by moveCount and the skill sequence by skillStep. The sequence ends by setting
 * Game.inputLock to 11, which drawSkillBars then turns into a markDone call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {
    /**
     * Corner sprite for animatePopup. It must be loaded before the first animatePopup call,
     * because that method reads its width and height right away.
     */
    public static Image bubbleImage = null;

    public static BattleUnit[] units;

    /**
     * Together with the four flags below, these decide whether animatePopup draws the end marker
     * on a grown popup: any one of them being true is enough.
     */
    public static boolean autoPlay = true;

    public static boolean skillHintPending = true;
    public static boolean canMove = true;

    public static boolean itemHintPending = true;
    public static boolean attackHintPending = true;

    /**
     * Slide-in offset for the stat panels. drawSkillBars adds 50 per call and clamps at 0, so
     * starting from -300 the panels settle after six calls (-300 + 6 * 50 = 0).
     */
    int slideOffset = -300;

    public static String skillName = "";

    /**
     * Selects the page shown by drawRewards: 0 is experience, 1 is gold, 2 is the item list.
     */
    public static byte moveCount = 0;

    /**
     * Set true by animatePopup once the box reaches full size. The skill sequence waits for it
     * before it accepts a confirm key.
     */
    private boolean popupReady = false;
    /**
     * Current half-width and half-height of the growing popup. resetPopup puts both back to 10.
     */
    private int popupWidth = 10;
    private int popupHeight = 10;
    /**
     * Compared against 25 in animatePopup and reset to 0 by resetPopup.
     */
    private short animFrame = 0;

    /**
     * Column into the selected entry's skills table, used by getSlotAbsValue.
     */
    public static byte actionType = 0;

    /**
     * Reward rows. Row 0 column 1 holds the gold amount. Each later row is an item id and a count,
     * and an id of -1 ends the list.
     */
    public short[][] dropList;

    /**
     * Step of drawSkillLearnSequence, from 0 to 3. It is static, so progress carries over between
     * instances.
     */
    private static byte skillStep = 0;

    private GameData skillData = GameData.getInstance();

    /**
     * Rows built by buildSkillRows: column 0 is the id as text, columns 1 and 2 are text from
     * itemNames, and column 3 is the count. getSelectedId parses column 0 back to a number.
     */
    private String[][] effectNames = null;

    private static Image iconImage = null;

    public static Image hamaHeadImage = null;

    /**
     * Converted with GameData.toTextIndex to find the title text in drawSkillTitle.
     */
    private short skillId = 0;

    private static Image iconCacheB = null;
    private static Image iconSummon = null;

    public static int lastTarget = -1;

    private static Image boluodawangHeadImage = null;

    public static Image footerImage = null;

    /**
     * Indexed by unit id. updateAverageLevel sums column 21 of it.
     */
    public static short[][] unitStats;

    /**
     * Row of effectNames read by getSelectedId.
     */
    private static byte cursorRow = 0;

    private boolean active = true;

    /**
     * Stays -1 until updateAverageLevel runs. drawRewards passes it to getExpGain, so that update
     * must come first.
     */
    public int averageLevel = -1;

    /**
     * Six values for each of up to three party members, indexed by Game.order. drawSkillBars
     * prints columns 0 to 4.
     */
    private int[][] levelValues = new int[3][6];


    /** Hiệu ứng khu vực */
    private static Effect[] areaEffects = new Effect[5];

    /** Toạ độ hiển thị quanh nhân vật */
    private int[][] areaPositions = new int[5][2];

    private static Image dialogImage = null;

    public static Image actionBadge = null;

    public static Image digitImage = null;

    public static Image huayaoHeadImage = null;

    public static Image feifeiHeadImage = null;

    public static Image bannerImage = null;

    public static int baseAmount = 42;

    private String itemHelpText = "Đạo cụ có thể khôi phục lượng \"Tinh\" \"Thần\", hoặc tạm thời gia tăng thuộc tính.";

    private int menuIndex = 0;

    /**
     * Index into Game.entries used by initLabelPositions and getSlotAbsValue. It starts at -1, so
     * it has to be set before either of them runs.
     */
    private static short playerIndex = -1;

    private int tickCount = 0;

    /**
     * Key passed to skillData.indexOf in getSkillValue.
     */
    public short characterIndex = -1;

    private static Image huohuHeadImage = null;

    private static Image huohuBigHeadImage = null;

    private static Image iconMagic = null;

    private static Image iconGuard = null;

    private static Image battleIcon = null;

    private static Image iconIce = null;

    private static Image iconBolt = null;

    private static Image iconHeal = null;

    private static Image bonusIcon = null;

    private static Image iconDark = null;

    /**
     * Vẽ bảng chỉ số của các thành viên trong nhóm.
     */
    private void drawSkillBars(Graphics g, int frame) {
        // If any draw call throws, the catch sets inputLock to 10. That keeps the finally check
        // for 11 from calling markDone.
        try {
            // Moves the panels down 50 px per frame until they reach their resting place at offset
            // 0.
            slideOffset += 50;
            if (slideOffset >= 0) slideOffset = 0;

            // Splits the screen into three equal columns after a 4 px margin. For example, a
            // screen width of 240 gives colW 78, panelW 75 and left edges of 4, 82 and 160.
            int colW = (Game.screenWidth - 4) / 3;
            // Draws one column per party entry. Game.order maps the column number to the entry
            // index, so the stats follow the display order.
            for (int col = 0; col < Game.entries.length; col++) {
                int top = 5 + slideOffset;
                // Panel height works out to screenHeight - 70. For example, 320 gives 250.
                int panelH = Game.screenHeight - 100 + 30;
                int panelW = colW - 3;
                int left = 4 + colW * col;

                // Hiển thị khung thông tin nhỏ
                GameMenu.drawPanel(g, left, top, panelW, panelH);
                // Three nested outlines and an inset fill form the 27 px header box at the top of
                // the panel.
                g.setColor(256);
                g.drawRect(left + 4, top + 4, panelW - 8, 27);
                g.drawRect(left + 6, top + 6, panelW - 12, 23);
                g.setColor(16692816);
                g.drawRect(left + 5, top + 5, panelW - 10, 25);
                g.setColor(5061169);
                g.fillRect(left + 7, top + 7, panelW - 13, 22);
                g.drawImage(GameMenu.frameCorner, left + 4, top + 4, 0);
                // The same corner image is placed at the header's other three corners, using the
                // top-right, bottom-left and bottom-right anchors.
                Util.drawSprite(g, GameMenu.frameCorner, left + 4 + panelW - 7 - GameMenu.frameCorner.getWidth(), top + 4, 0, Util.ANCHOR_TOP_RIGHT);
                Util.drawSprite(g, GameMenu.frameCorner, left + 4, top + 4 + 28 - GameMenu.frameCorner.getHeight(), 0, Util.ANCHOR_BOTTOM_LEFT);
                Util.drawSprite(g, GameMenu.frameCorner, left + 4 + panelW - 7 - GameMenu.frameCorner.getWidth(), top + 4 + 28 - GameMenu.frameCorner.getHeight(), 0, Util.ANCHOR_BOTTOM_RIGHT);

                // Hiển thị khung chứa thông tin chính
                g.setColor(10975283);
                g.drawRect(8 + colW * col, 39 + slideOffset, colW - 11, Game.screenHeight - 138 + 30);

                // Picks the name banner row from a strip of 11 px rows, using level * 11 as the y
                // offset. For example, level 2 reads from y = 22.
                Util.drawSprite(0, Game.entries[Game.order[col]].level * 11, 35, 11, 34 + colW * col, 17 + slideOffset, g, GameMenu.nameBanner, 0, 0);
                // Stat labels are 11 px tall cells cut from the slotFrame strip at x offsets 0,
                // 22, 33 and so on. Their y is measured up from the screen bottom and shifted by
                // slideOffset so they slide in with the panel.
                Util.drawSprite(0, 0, 22, 11, 34 + colW * col, Game.screenHeight - 220 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(22, 0, 11, 11, 21 + colW * col, Game.screenHeight - 200 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(33, 0, 11, 11, 53 + colW * col, Game.screenHeight - 200 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(44, 0, 11, 11, 21 + colW * col, Game.screenHeight - 186 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(55, 0, 11, 11, 53 + colW * col, Game.screenHeight - 186 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(66, 0, 11, 11, 41 + colW * col, Game.screenHeight - 166 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(77, 0, 11, 11, 21 + colW * col, Game.screenHeight - 150 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(88, 0, 11, 11, 57 + colW * col, Game.screenHeight - 150 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(99, 0, 33, 11, 21 + colW * col, Game.screenHeight - 127 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);
                Util.drawSprite(132, 0, 33, 11, 21 + colW * col, Game.screenHeight - 113 + slideOffset + 30, g, GameMenu.slotFrame, 0, 0);

                // Hiển thị các giá trị số
                GameMenu.drawNumber(g, digitImage, levelValues[Game.order[col]][0], 60 + colW * col + GameMenu.digitCount(levelValues[Game.order[col]][0]) * 5,
                        Game.screenHeight - 125 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, levelValues[Game.order[col]][1], 60 + colW * col + GameMenu.digitCount(levelValues[Game.order[col]][1]) * 5,
                        Game.screenHeight - 111 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, levelValues[Game.order[col]][3], 34 + colW * col + GameMenu.digitCount(levelValues[Game.order[col]][3]) * 5,
                        Game.screenHeight - 198 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getAttack(), 66 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getAttack()) * 5,
                        Game.screenHeight - 198 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, levelValues[Game.order[col]][4], 34 + colW * col + GameMenu.digitCount(levelValues[Game.order[col]][4]) * 5,
                        Game.screenHeight - 184 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getDefense(), 66 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getDefense()) * 5,
                        Game.screenHeight - 184 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getSpeed(), 54 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getSpeed()) * 5,
                        Game.screenHeight - 164 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getMagic(), 34 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getMagic()) * 5,
                        Game.screenHeight - 148 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, Game.entries[Game.order[col]].getMagicDef(), 70 + colW * col + GameMenu.digitCount(Game.entries[Game.order[col]].getMagicDef()) * 5,
                        Game.screenHeight - 148 + slideOffset + 30);
                GameMenu.drawNumber(g, digitImage, levelValues[Game.order[col]][2], 60 + colW * col + GameMenu.digitCount(levelValues[Game.order[col]][2]) * 5,
                        Game.screenHeight - 218 + slideOffset + 30);
            }
            // Value 11 is set by drawSkillLearnSequence when its last step finishes, so the panel
            // screen completes through markDone.
            if (Game.inputLock == 11) {
                markDone();
            }
        } catch (Exception e) {
            Game.inputLock = 10;
            e.printStackTrace();
        } finally {
            if (Game.inputLock == 11) {
                markDone();
            }
        }
    }

    /** Chia tổng chỉ số của các đơn vị cho số thành viên còn sống */
    public final void updateAverageLevel() {
        // Counts party members with hp at or below zero, so the average divides only by the living
        // ones.
        short dead = 0;
        int total = 0;
        for (short i = 0; i < Game.entries.length; i++) {
            if (Game.entries[i].hp <= 0) dead++;
        }
        for (int i = 0; i < units.length; i++) {
            // Adds column 21 of unitStats for every battle unit, found through its unit id.
            total += unitStats[units[i].getUnitId()][21];
        }
        // Integer division truncates: a total of 30 with three members, one of them dead, gives 30
        // / 2 = 15. At least one member must have hp above zero, or the divisor is 0 and Java
        // throws ArithmeticException.
        averageLevel = total / (Game.entries.length - dead);
    }

    /** Đặt lại trạng thái khung hội thoại */
    public final void resetPopup() {
        popupReady = false;
        animFrame = 0;
        popupWidth = 10;
        popupHeight = 10;
    }

    /**
     * Hiển thị khung văn bản dạng animation.
     */
    public final boolean animatePopup(Graphics g, int x, int y, int w, int h, boolean grow, boolean showArrow) {
        // Corner size is read first. The bottom-left corner is placed using the image height.
        int imgWidth = bubbleImage.getWidth();
        int imgHeight = bubbleImage.getHeight();

        // Vẽ viền
        g.setColor(256);
        // The box is centred on (x + w/2, y + h/2) and spans 2*popupWidth by 2*popupHeight. It is
        // drawn as three outlines and a fill, each inset a little further.
        g.drawRect(x + 4 + w / 2 - popupWidth, y + 4 + h / 2 - popupHeight, popupWidth * 2 - 8, popupHeight * 2);
        g.drawRect(x + 6 + w / 2 - popupWidth, y + 6 + h / 2 - popupHeight, popupWidth * 2 - 12, popupHeight * 2 - 4);
        g.setColor(16692816);
        g.drawRect(x + 5 + w / 2 - popupWidth, y + 5 + h / 2 - popupHeight, popupWidth * 2 - 10, popupHeight * 2 - 2);
        g.setColor(5061169);
        g.fillRect(x + 7 + w / 2 - popupWidth, y + 7 + h / 2 - popupHeight, popupWidth * 2 - 13, popupHeight * 2 - 5);

        // Corner sprites mark the top-right and bottom-left of the box at its current size.
        Util.drawSprite(g, bubbleImage, 0, 0, imgWidth, imgHeight, x - 3 + popupWidth * 2 - imgWidth + w / 2 - popupWidth, y + 4 + h / 2 - popupHeight, Util.ANCHOR_TOP_RIGHT);
        Util.drawSprite(g, bubbleImage, 0, 0, imgWidth, imgHeight, x + 4 + w / 2 - popupWidth, y + 5 + h / 2 + popupHeight - imgHeight, Util.ANCHOR_BOTTOM_LEFT);

        // The box is full size once both half-sizes reach w/2 and h/2. The end marker then bobs by
        // frameCounter % 3, which is 0 to 2 px.
        if (popupWidth >= w / 2 && popupHeight >= h / 2) {
            // This marker needs the grow argument, one of the five hint flags set, and animFrame
            // above 25. The showArrow marker below draws at the same spot whenever it is
            // requested.
            if (grow && (autoPlay || skillHintPending || canMove || itemHintPending || attackHintPending) && animFrame > 25) {
                g.drawImage(Game.endImage, x + w / 2 + popupWidth - Game.cellWidth, y - 5 + h - Game.lineHeight + Game.frameCounter % 3, 0);
            }
            if (showArrow) {
                g.drawImage(Game.endImage, x + w / 2 + popupWidth - Game.cellWidth, y - 5 + h - Game.lineHeight + Game.frameCounter % 3, 0);
            }
            popupReady = true;
            return true;
        }
        // Each call adds a quarter of the target size and clamps to half the target. For example,
        // with w=150 and h=50, starting from 10/10: after the first call the half-sizes are 47/22,
        // after the second 75/25, and the third call returns true.
        if (popupHeight <= h / 2) {
            popupHeight += h / 4;
            if (popupHeight > h / 2) popupHeight = h / 2;
        }
        if (popupWidth < w / 2) {
            popupWidth += w / 4;
            if (popupWidth > w / 2) popupWidth = w / 2;
        }
        return false;
    }

    /** Vẽ danh sách phần thưởng */
    public final void drawRewards(Graphics g) {
        // Totals the experience for living members only. Each member's gain depends on
        // averageLevel and on the first unit's currentLevel.
        BattleScreen self = this;
        int total = 0;
        for (int i = 0; i < Game.entries.length; i++) {
            if (Game.entries[i].hp > 0) {
                total += Game.entries[i].getExpGain(self.averageLevel, units[0].currentLevel);
            }
        }
        // Page 0 draws the experience total centred on the screen. Anchor 17 is Graphics.TOP |
        // HCENTER.
        if (moveCount == 0 && animatePopup(g, Game.screenWidth / 2 - 75, 84, 150, Game.lineHeight + 40, false, true)) {
            g.setColor(245, 213, 169);
            g.drawString("Lấy được kinh nghiệm", Game.screenWidth >> 1, 100, 17);
            g.drawString("" + total, Game.screenWidth >> 1, 120, 17);
        }
        // Without drops, pages 1 and 2 draw nothing.
        if (dropList != null) {
            // Anchor 20 is Graphics.TOP | LEFT. The gold amount is placed two cells to the right
            // of the label.
            if (moveCount == 1 && animatePopup(g, Game.screenWidth / 2 - 75, 84, 150, Game.lineHeight + 20, false, true)) {
                g.setColor(245, 213, 169);
                g.drawString("Đạt được", Game.screenWidth / 2 - 75 + 15, 100, 20);
                g.drawString("Tiền vàng X" + dropList[0][1], Game.screenWidth / 2 - 75 + 15 + (Game.cellWidth << 1), 100, 20);
            }
            if (moveCount == 2) {
                // At page 2, a dropList with fewer than two rows has no item rows. The method
                // returns before drawing and before clearing keys.
                if (moveCount > dropList.length) return;
                // The popup is one line tall per possible item row plus a 20 px margin. For
                // example, three rows give lineHeight * 2 + 20.
                if (animatePopup(g, Game.screenWidth / 2 - 85, 84, 170, Game.lineHeight * (dropList.length - 1) + 20, false, true)) {
                    for (int i = 1; i < dropList.length; i++) {
                        // An id of -1 marks the end of the real drops, so the remaining rows are
                        // ignored.
                        if (dropList[i][0] == -1) break;
                        String itemInfo[] = GameData.getInstance().getItemInfo(dropList[i][0]);
                        g.setColor(245, 213, 169);
                        g.drawString("Đạt được", Game.screenWidth / 2 - 85 + 15, 100 + (i - 1) * Game.lineHeight, 20);
                        g.drawString(itemInfo[0] + " X " + dropList[i][1], Game.screenWidth / 2 - 85 + 15 + (Game.cellWidth << 1), 100 + (i - 1) * Game.lineHeight, 20);
                    }
                }
            }
        }
        // Clears key state on every call that reaches this line.
        Game.clearKeys();
    }

    /** Hiển thị các bước học kỹ năng */
    public final void drawSkillLearnSequence(Graphics g) {
        int cx = Game.screenWidth >> 1;
        // Step 0 handles the first entry, step 1 the second, step 2 the third, and step 3 cleans
        // up. An entry that cannot use a skill moves straight to the next step without showing
        // anything.
        switch (skillStep) {
            case 0:
                if (Game.entries[0].canUseSkill()) {
                    String skillName = Game.entries[0].getSkillName();
                    if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                        g.setColor(245, 213, 169);
                        g.drawString("Hoàng Phủ Lân lĩnh ngộ kỹ năng:", cx, 100, 17);
                        g.drawString(skillName, cx, 120, 17);
                    }
                    // A confirm is accepted only after the popup is fully grown. resetPopup then
                    // shrinks it back so the next message grows from scratch.
                    if (popupReady && (Game.consumeConfirm() || Game.consumeKeyAction(17))) {
                        resetPopup();
                        skillStep = 1;
                    }
                } else {
                    skillStep = 1;
                }
                break;
            case 1:
                // For the second entry, level 1 shows one message and continues to step 2. Level 2
                // shows another message and jumps to step 3. Any other level, or a single-member
                // party, goes straight to step 3.
                if (Game.entries.length == 1 || Game.entries[1].level != 1) {
                    if (Game.entries.length != 1 && Game.entries[1].level == 2) {
                        if (Game.entries[1].canUseSkill()) {
                            String skillName = Game.entries[1].getSkillName();
                            if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                                g.setColor(245, 213, 169);
                                g.drawString("Liễu Phỉ Yên lĩnh ngộ kỹ năng:", cx, 100, 17);
                                g.drawString(skillName, cx, 120, 17);
                            }
                            if (popupReady && (Game.consumeConfirm() || Game.consumeKeyAction(17))) {
                                resetPopup();
                                skillStep = 3;
                            }
                        } else {
                            skillStep = 3;
                        }
                    } else {
                        skillStep = 3;
                    }
                } else if (Game.entries[1].canUseSkill()) {
                    String skillName = Game.entries[1].getSkillName();
                    if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                        g.setColor(245, 213, 169);
                        g.drawString("Ôn Nhã lĩnh ngộ kỹ năng:", cx, 100, 17);
                        g.drawString(skillName, cx, 120, 17);
                    }
                    if (popupReady && (Game.consumeConfirm() || Game.consumeKeyAction(17))) {
                        resetPopup();
                        skillStep = 2;
                    }
                } else {
                    skillStep = 2;
                }
                break;
            case 2:
                // The third entry is checked only when the party has three members and that
                // entry's level is 2.
                if (Game.entries.length == 3 && Game.entries[2].level == 2) {
                    if (Game.entries[2].canUseSkill()) {
                        String skillName = Game.entries[2].getSkillName();
                        if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, true)) {
                            g.setColor(245, 213, 169);
                            g.drawString("Liễu Phỉ Yên lĩnh ngộ kỹ năng:", cx, 100, 17);
                            g.drawString(skillName, cx, 120, 17);
                        }
                        if (Game.consumeConfirm() || Game.consumeKeyAction(17)) {
                            resetPopup();
                            skillStep = 3;
                        }
                    } else {
                        skillStep = 3;
                    }
                } else {
                    skillStep = 3;
                }
                break;
            case 3:
                // Resets every entry's skill state, then returns skillStep to 0 so the next battle
                // starts at the beginning.
                for (int i = 0; i < Game.entries.length; i++) {
                    Game.entries[i].resetSkill();
                }
                skillStep = 0;
                // Signals completion. drawSkillBars sees 11 and calls markDone.
                Game.inputLock = 11;
                break;
        }
    }

    /** Dựng bảng danh sách kỹ năng của người chơi */
    private void buildSkillRows() {
        // The first pass counts equipped rows up to the first -1 id, then learned rows the same
        // way. The result sizes effectNames.
        effectNames = null;
        short count = 0;
        // Đếm kỹ năng đã trang bị
        for (int i = 0; i < skillData.equippedSkills.length; i++) {
            if (skillData.equippedSkills[i][0] == -1) break;
            count++;
        }
        // Đếm kỹ năng đã học
        for (int i = 0; i < skillData.learnedSkills.length; i++) {
            if (skillData.learnedSkills[i][0] != -1) count++;
            else break;
        }
        effectNames = new String[count][4];
        short row = 0;
        if (effectNames.length > 0) {
            // Thêm kỹ năng trang bị
            for (int i = 0; i < skillData.equippedSkills.length; i++) {
                // Only equipped entries with a count above 0 become rows.
                if (skillData.equippedSkills[i][1] > 0) {
                    // Stores the id as text. getSelectedId later parses it back with
                    // Integer.parseInt.
                    effectNames[row][0] = String.valueOf(skillData.itemData[skillData.equippedSkills[i][0]][0]);
                    effectNames[row][1] = skillData.itemNames[skillData.equippedSkills[i][0]][0];
                    effectNames[row][2] = skillData.itemNames[skillData.equippedSkills[i][0]][2];
                    effectNames[row][3] = String.valueOf(skillData.equippedSkills[i][1]);
                    row++;
                }
            }
            // Thêm kỹ năng đã học
            for (int i = 0; i < skillData.learnedSkills.length; i++) {
                if (skillData.learnedSkills[i][1] > 0) {
                    effectNames[row][0] = String.valueOf(skillData.itemData[skillData.learnedSkills[i][0]][0]);
                    effectNames[row][1] = skillData.itemNames[skillData.learnedSkills[i][0]][0];
                    effectNames[row][2] = skillData.itemNames[skillData.learnedSkills[i][0]][2];
                    effectNames[row][3] = String.valueOf(skillData.learnedSkills[i][1]);
                }
                row++;
            }
        }
    }

    /** Tìm chỉ số của kỹ năng theo mã */
    private static int findSkillIndex(int code) {
        // Linear scan on column 0 of skillTable. When no code matches it returns 0, so an unknown
        // code reads the first row.
        for (int i = 0; i < GameData.skillTable.length; i++) {
            if (GameData.skillTable[i][0] == code) return i;
        }
        return 0;
    }

    /** Tra giá trị trong bảng kỹ năng theo vật phẩm đang chọn */
    private int getSkillValue() {
        // Follows a chain of lookups: characterIndex gives the item index, item column 2 gives the
        // skill code, and that row's valueColumn gives the value. The sign is dropped, so a code
        // of -7 is looked up as 7.
        short index = skillData.indexOf(characterIndex);
        int skillCode = GameData.getInstance().itemData[index][2];
        int row = findSkillIndex(Math.abs(skillCode));
        int value = GameData.skillTable[row][GameData.valueColumn];
        return value;
    }

    /** Nạp ảnh đầu nhân vật */
    public static void loadHeadImages(short index) {
        // Each case group loads its images only while the first image of the group is null, so
        // repeated calls for the same index do nothing. Some groups load a second image alongside
        // the first.
        switch (index) {
            case 3:
            case 9:
                if (hamaHeadImage == null) {
                    hamaHeadImage = ImageLoader.loadImage("/head/hama_1.mpng");
                    return;
                }
                break;
            case 4:
            case 15:
            case 18:
                if (battleIcon == null) {
                    battleIcon = ImageLoader.loadImage("/head/maoqiu_1.mpng");
                    iconIce = ImageLoader.loadImage("/head/maoqiu_b_1.mpng");
                    return;
                }
                break;
            case 5:
            case 14:
            case 17:
                if (iconBolt == null) {
                    iconBolt = ImageLoader.loadImage("/head/niaoren_1.mpng");
                    iconCacheB = ImageLoader.loadImage("/head/niaoren_b_1.mpng");
                    return;
                }
                break;
            case 6:
            case 13:
            case 16:
            case 22:
                if (iconHeal == null) {
                    iconHeal = ImageLoader.loadImage("/head/shenv_1.mpng");
                    bonusIcon = ImageLoader.loadImage("/head/shenv_b_1.mpng");
                    return;
                }
                break;
            case 7:
            case 11:
            case 12:
                if (iconImage == null) {
                    iconImage = ImageLoader.loadImage("/head/jiangshi_1.mpng");
                    iconMagic = ImageLoader.loadImage("/head/jiangshi_b_1.mpng");
                    return;
                }
                break;
            case 8:
            case 10:
            case 20:
            case 21:
            case 24:
                if (huohuHeadImage == null) {
                    huohuHeadImage = ImageLoader.loadImage("/head/huohu_1.mpng");
                    huohuBigHeadImage = ImageLoader.loadImage("/head/huohu_b_1.mpng");
                    return;
                }
                break;
            case 19:
            case 23:
                if (huayaoHeadImage == null) {
                    huayaoHeadImage = ImageLoader.loadImage("/head/huayao_1.mpng");
                    return;
                }
                break;
            case 31:
                if (iconSummon == null) {
                    iconSummon = ImageLoader.loadImage("/head/kuiyao_1.mpng");
                    return;
                }
                break;
            case 32:
                if (boluodawangHeadImage == null) {
                    boluodawangHeadImage = ImageLoader.loadImage("/head/boluodawang_1.mpng");
                    return;
                }
                break;
            case 33:
            case 34:
                if (iconDark == null) {
                    iconDark = ImageLoader.loadImage("/head/xuehunji_1.mpng");
                    return;
                }
                break;
            case 35:
            case 36:
            case 37:
            case 38:
                if (iconGuard == null) {
                    iconGuard = ImageLoader.loadImage("/head/liaori_1.mpng");
                }
                break;
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                if (feifeiHeadImage == null) {
                    feifeiHeadImage = ImageLoader.loadImage("/head/feifei_1.mpng");
                    return;
                }
                break;
            default:
                break;
        }
    }

    /** Tạo hiệu ứng và đặt toạ độ quanh nhân vật đang chọn */
    private void initLabelPositions() {
        // Replaces all five static effects with new ones of kind 2 on every call, so earlier
        // effects are dropped.
        for (int i = 0; i < areaEffects.length; i++) {
            areaEffects[i] = new Effect();
            areaEffects[i].setKind((byte) 2);
        }
        // Five points around the selected entry. For example, posX 100 and posY 200 give (85,165),
        // (115,165), (130,140), (98,110) and (70,140).
        areaPositions[0][0] = Game.entries[playerIndex].posX - 15;
        areaPositions[0][1] = Game.entries[playerIndex].posY - 35;
        areaPositions[1][0] = Game.entries[playerIndex].posX + 15;
        areaPositions[1][1] = Game.entries[playerIndex].posY - 35;
        areaPositions[2][0] = Game.entries[playerIndex].posX + 30;
        areaPositions[2][1] = Game.entries[playerIndex].posY - 60;
        areaPositions[3][0] = Game.entries[playerIndex].posX - 2;
        areaPositions[3][1] = Game.entries[playerIndex].posY - 90;
        areaPositions[4][0] = Game.entries[playerIndex].posX - 30;
        areaPositions[4][1] = Game.entries[playerIndex].posY - 60;
    }

    /** Hiển thị tên kỹ năng */
    private void drawSkillTitle(Graphics g) {
        // A small 90x25 popup at the top centre without an arrow. It shows the first text of
        // skillId's entry in skillTexts.
        if (animatePopup(g, (Game.screenWidth >> 1) - 45, 10, 90, 25, false, false)) {
            g.setColor(245, 213, 169);
            String[] skillNames = null;
            skillNames = GameData.skillTexts[GameData.toTextIndex(skillId)];
            String skillName = skillNames[0];
            g.drawString(skillName, Game.screenWidth >> 1, 18, 17);
        }
    }


    /** Hiển thị dòng hướng dẫn kích hoạt kỹ năng */
    private void drawActivateSkillHint(Graphics g) {
        // Uses the static skillName field, not a value looked up here. Like the title, no arrow is
        // shown.
        if (animatePopup(g, Game.screenWidth / 2 - 75, 88, 150, 50, false, false)) {
            g.setColor(245, 213, 169);
            g.drawString("Kích hoạt tiên thuật", Game.screenWidth >> 1, 100, 17);
            g.drawString(skillName, Game.screenWidth >> 1, 120, 17);
        }
    }

    /** Lấy giá trị tuyệt đối của kỹ năng đang chọn */
    private static int getSlotAbsValue() {
        // Uses actionType to pick the selected entry's skill slot. Column 0 of that slot indexes
        // skillStats, whose column 1 is returned without its sign.
        short index = Game.entries[playerIndex].skills[actionType][0];
        int abs = Math.abs(GameData.skillStats[index][1]);
        return abs;
    }

    /** Lấy ID kỹ năng đang chọn */
    private short getSelectedId() {
        // Requires buildSkillRows to have run and cursorRow to be within effectNames.
        return (short) Integer.parseInt(effectNames[cursorRow][0]);
    }

}
