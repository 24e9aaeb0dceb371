/*
 * Runs the pause menu and the shop as one state machine keyed on the static uiMode byte.
 * handleInput and handleShopInput read the pressed keys, move the navigation fields and switch
 * modes through setMode, while paint and paintShop draw from those same fields. Mode 99 is the
 * seven-tab bar, modes 0 to 15 are the status, item, spell, technique, equipment, quest and save
 * pages with their pickers and popups, and modes 30 to 36 are the shop. Loader methods fill the
 * shared items and itemData listing and the stat cache before a page reads them, and the static
 * scrollOffset and cursorRow serve every scrolling list. loadImages must run before any painter,
 * and each popup starts with resetDialog and is then grown frame by frame by drawDialog.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameMenu {
    // --- Static UI assets and metrics ---------------------------------------
    private static int screenWidth = 0;
    /**
     * The four screen metrics are static and the constructor overwrites them, so every instance
     * shares the size passed to the most recently built menu.
     */
    private static int screenHeight = 0;
    /**
     * Width unit handed to GameScene.wrapText. The quest log wraps at textUnit << 3, and the shop
     * wraps its two text blocks at textUnit * 3 and textUnit << 2.
     */
    private static int textUnit = 0;
    /**
     * Vertical step between wrapped text lines in every description panel. Line k of a block is
     * drawn at its panel's top y plus k * lineGap.
     */
    private static int lineGap = 0;
    /**
     * Drawn in all four corners of the backdrop and of the tab header by mirroring and rotating
     * one image. loadImages also builds frameCornerBottom from it, so it has to be loaded first.
     */
    public static Image frameCorner = null;
    private Image goldIcon = null;
    /**
     * A vertical strip of 16 equal glyph cells. Callers choose a cell by multiplying a row number
     * by digitHeight: row topTab labels the tab bar, rows 11 to 15 serve as list headers, and rows
     * 1, 4, 7 and 8 mark the shop tabs.
     */
    public static Image numberFont = null;
    /**
     * Both fields are static ints, so both start at 0 even though only digitHeight has an
     * initializer. They are set once, when numberFont is first loaded: the image width, and the
     * image height divided by 16.
     */
    public static int digitWidth, digitHeight = 0;
    /**
     * Cells are read 11 px apart from x 0 (0, 11, 22 … 88). Wider cells follow at 99 and 132 (33
     * px) and at 165 (44 px). The overview and the spell panel pick their labels from these
     * offsets.
     */
    public static Image statLabelStrip = null;
    /**
     * Uses the same 11-px cell layout as statLabelStrip. Both equipment painters read offsets 22
     * to 88 for the seven stat labels beside the numbers.
     */
    private Image statIcons = null;
    /**
     * The party bars are anchored from the bottom by this image's height. Every bar and number y
     * in paintPartyBars is screenHeight minus barTrack's height minus a fixed offset.
     */
    private Image barTrack = null;
    private Image starIcon = null;
    public static Image tabBackground = null;
    // --- Icons --------------------------------------------------------------
    private static Image tabIconA = null;
    private Image tabIconB = null;
    private Image tabIconC = null;
    private Image tabIconD = null;
    private Image tabIconE = null;
    private static Image tabIconF = null;
    public static Image tabIconG = null;
    private static Image tabIconH = null;
    /**
     * The overview picks the element icon by role: role 0 gets fireElemIcon, role 1
     * thunderElemIcon and role 2 this one. drawTabs uses the three icons, in fire, thunder, water
     * order, as the spell kind tabs.
     */
    private static Image waterElemIcon = null;
    private static Image fireElemIcon = null;
    private static Image thunderElemIcon = null;
    /**
     * Holds two 5x7 cells side by side. x 0 marks a stat that the previewed equipment raises and x
     * 5 one that it lowers; a zero delta draws neither.
     */
    private static Image equipArrowUp = null;
    private static Image equipArrowDown = null;
    /**
     * An overlay drawn on top of tabs, tab icons and member strips that are not selected, which
     * greys them out. The tab bar, the kind tabs, dimMemberStrip and the shop's category tabs all
     * use it.
     */
    private static Image selectMark = null;
    /**
     * Rows are 11 px high, one per role. The overview draws row role * 11 as each member's name
     * banner.
     */
    public static Image nameBanner = null;
    /**
     * The scroll bar and its thumb. Each list painter draws the bar in two clipped pieces, the top
     * anchored at the list top and the bottom anchored bottom-left (anchor 36) at the list end, so
     * one image fits lists of any height.
     */
    static Image scrollBar = null;
    static Image scrollThumb = null;
    private Image statArrowA = null;
    private Image statArrowB = null;
    private Image statArrowC = null;
    private Image plusIcon = null;
    private Image underscoreIcon = null;
    /**
     * Besides the shop total digits, its cell at x 50 (5x7) is drawn as the separator between a
     * current value and its maximum in the party bars and the spell panel.
     */
    private static Image smallNumberFont = null;
    /**
     * The pointer sprite. Every cursor is drawn one pixel apart depending on blinkOn, which makes
     * it bob in place.
     */
    public static Image cursorIcon = null;
    public static Image editIcon = null;
    public static Image backIcon = null;
    public static Image exitIcon = null;
    private static Image fouImage = null;
    private static Image itemFrame = null;
    private static Image headBar = null;
    private static Image clothesFrame = null;
    public static Image portraitFrame = null;
    public static Image panelIcon = null;
    public static Image barSprite = null;
    /** The bottom-left frame corner (frameCorner flipped), and the save list's title with its shadow. */
    public static Image frameCornerBottom = null;
    public static Image titleShadow = null;
    public static Image titleText = null;

    // Current menu state; input and painting dispatch on it
    private static byte uiMode = 0;

    // Cached stats of the selected party member
    private int cachedPower, cachedDefense, cachedAttack = 0;
    /**
     * Snapshot of the member at menuIndex, filled by loadStats. Both equipment painters draw only
     * these copies, so the numbers change only when loadStats runs again: after a member switch,
     * on entering the equipment tab, and after equipping in mode 9.
     */
    private int cachedSpeed, cachedCrit, cachedLuck, cachedEvade = 0;

    // Current listing: texts per row and the matching numeric rows
    private String[][] items = null;
    /**
     * Numeric twin of items, row for row. Its columns depend on the loader. Inventory lists use
     * [0] as a table index and [1] as the owned count. The buy list holds price, chosen amount and
     * owned count, and the sell list adds the item id in [3].
     */
    private short[][] itemData;

    /**
     * Shared game data singleton. The inventories, item and equipment tables, previewEquip, equip,
     * addItem and removeItem are all reached through it.
     */
    private GameData gameData = GameData.getInstance();

    // --- Input / navigation state -------------------------------------------
    public byte topTab, menuIndex = 0;
    /**
     * The meaning shifts with the mode. rowIndex is the list row on the item and technique pages,
     * the slot 0 to 5 on the equipment page, the spell kind in modes 10 and 11, and the option in
     * mode 12. subIndex is the target member in mode 7, the list row in modes 8 and 10, and the
     * yes/no choice in 13, 33 and 36. pickIndex is the spell target.
     */
    private byte rowIndex, subIndex, pickIndex = 0;
    /**
     * Rows an item or equipment list shows before it starts scrolling. The list painters switch to
     * the scrolled layout once items.length exceeds it.
     */
    private short visibleRows = 2;
    /**
     * Static, so one window is shared by every list that scrolls. The cursor logic keeps rowIndex
     * (or subIndex) equal to scrollOffset + cursorRow, and the painters place the cursor at
     * rowIndex − scrollOffset.
     */
    public static short scrollOffset, cursorRow = 0;
    /**
     * A separate window for the six equipment slots, so entering the item list of mode 8 can reset
     * scrollOffset without losing the slot position. pageCursor below is the visible slot row.
     */
    private static short pageScrollOffset = 0;
    private static short pageCursor = 0;

    // Equipment slot names
    private String[] categoryNames = new String[]{
            "V\u0169 kh\u00ed", "Kh\u00f4i gi\u00e1p", "\u0110\u1ed3 trang s\u1ee9c", "H\u1ed9 \u0111\u1ee7",
            "V\u1eadt ph\u1ea9m trang s\u1ee9c 1", "V\u1eadt ph\u1ea9m trang s\u1ee9c 2"
    };

    /**
     * One image per equipment slot, indexed by slot 0 to 5. paintEquipPage recreates all six on
     * every call.
     */
    private Image[] imageCache = new Image[6];
    /**
     * Slots visible at once out of six, so pageScrollOffset runs from 0 to 6 − pageSize = 3.
     */
    private int pageSize = 3;
    /**
     * paintEquipChoice reads indexes 1 to 7, and only when the list is non-empty and the member
     * can wear the highlighted item.
     */
    private short[] previewStats; // stat deltas for the equip preview

    /**
     * elementMask is scratch space that each painted equipment row overwrites with its tens digit.
     * pendingEffect holds column 2 of the chosen item's itemTable row; it decides whether mode 7
     * opens, what the item does and which message mode 15 shows.
     */
    private short elementMask, pendingEffect = 0;
    /**
     * Written by paintEquipPage from the highlighted slot's equipped item and drawn as the heading
     * of paintEquipChoice. The choice page therefore shows the name left by the last equipment
     * page paint.
     */
    private String selectedName = null;
    /**
     * Indexed by menuIndex 0 to 2 as the item page heading, in the same order loadCategory fills
     * the three lists.
     */
    private String[] itemKindNames = new String[]{"Kh\u00f4i ph\u1ee5c \u0111\u1ea1o c\u1ee5", "C\u00f4ng k\u00edch \u0111\u1ea1o c\u1ee5", "\u0110\u1ea1o c\u1ee5"};
    /**
     * Indexed by rowIndex 0 to 2 as the spell page heading, matching the kind codes listByKind
     * filters on: tab 0 is kind 31, tab 1 is 30 and tab 2 is 32.
     */
    private String[] spellKindNames = new String[]{"Vi\u00eam thu\u1ed9c t\u00ednh ti\u00ean thu\u1eadt", "L\u00f4i thu\u1ed9c t\u00ednh ti\u00ean thu\u1eadt", "B\u0103ng thu\u1ed9c t\u00ednh ti\u00ean thu\u1eadt"};

    // Visible rows in the spell and technique lists
    private static int spellListRows = 2;
    /**
     * The spell window (spellListRows, 2) is shared with the equipment-slot wrap test. The
     * technique page's taller list uses this window of 4.
     */
    private static int techniqueListRows = 4;
    // Quest log: per quest line, rows of {stage, title, description}
    private String[][][] questTable = new String[][][]{
            {
                    {"-1", "\u0110i ra ph\u1ebf m\u1ecf", "Ho\u00e0ng Ph\u1ee7 L\u00e2n \u0111\u00f3i b\u1ee5ng, \u0111i ra ph\u1ebf m\u1ecf! \u0110i t\u00ecm t\u00ecm \u0103n ngon \u0111\u1ea5y!"},
                    {"2", "Kh\u00f4ng  lo", "\u00d4n Nh\u00e3 qu\u00e1 tham ch\u01a1i! Qua \u0111i xem chuy\u1ec7n g\u00ec x\u1ea3y ra a!"},
                    {"3", "Ti\u1ebfn v\u1ec1 tr\u01b0\u1edbc kh\u00e1ch s\u1ea1n", "M\u1ecdi ng\u01b0\u1eddi tr\u00ean \u0111\u01b0\u1eddng \u0111i b\u00f4n ba lao l\u1ef1c \u0111\u1ec1u m\u1ec7t mu\u1ed1n ch\u1ebft r\u1ed3i, nhanh l\u00ean ti\u1ebfn v\u1ec1 tr\u01b0\u1edbc Nh\u1ea1c Gia tr\u1ea5n trong kh\u00e1ch s\u1ea1n ngh\u1ec9 ng\u01a1i \u0111i!"},
                    {"5", "Ti\u1ebfn v\u00e0o ph\u00f2ng tr\u1ecd", "C\u00f3 th\u1ec3 ti\u1ebfn v\u00e0o ph\u00f2ng tr\u1ecd ngh\u1ec9 ng\u01a1i h\u1ea1!"},
                    {"7", "T\u00ecm Y\u00eau gi\u1edbi chi m\u00f4n", "T\u1ea1i loan l\u01b0u \u00e2m ho\u1eb7c l\u00e0 loan l\u01b0u d\u01b0\u01a1ng trong t\u00ecm \u0111\u01b0\u1ee3c Y\u00eau gi\u1edbi chi m\u00f4n."},
                    {"8", "Ti\u1ebfn Y\u00eau gi\u1edbi chi m\u00f4n", "Y\u00eau gi\u1edbi chi m\u00f4n ng\u01b0\u1eddi gi\u1eef c\u1eeda \u0111\u00e3 b\u1ecb \u0111\u00e1nh b\u1ea1i, nhanh l\u00ean ti\u1ebfn v\u00e0o Y\u00eau gi\u1edbi chi m\u00f4n a!"},
                    {"9", "Gi\u1ea5c m\u01a1 th\u1ebf gi\u1edbi", "T\u00ecm ki\u1ebfm c\u00f2n s\u00f3t l\u1ea1i m\u1ed9ng c\u1ea3nh."},
                    {"18", "T\u00ecm ra T\u00e0 Linh c\u01a1", "\u0110\u00e1ng gi\u1eadn T\u00e0 Linh c\u01a1! Ta nh\u1ea5t \u0111\u1ecbnh ph\u1ea3i t\u00ecm \u0111\u01b0\u1ee3c h\u1eafn! \u0110em h\u1eafn \u0111\u00e1nh ch\u00ednh l\u00e0 m\u00ecnh \u0111\u1ea7y th\u01b0\u01a1ng t\u00edch!"},
                    {"20", "Ti\u1ebfn v\u1ec1 tr\u01b0\u1edbc n\u1ed9i th\u00e0nh", "Tinh k\u1ef3 v\u00e2\u0323y ma\u0300 m\u1ed9t ng\u01b0\u1eddi \u0111i t\u00ecm Y\u00eau V\u01b0\u01a1ng r\u1ed3i! Qu\u00e1 kh\u00f4ng c\u00f3 suy ngh\u0129 r\u1ed3i! Nh\u1ea5t \u0111\u1ecbnh ph\u1ea3i h\u1ea3o h\u1ea3o gi\u00e1o hu\u1ea5n h\u1eafn!"},
                    {"26", "Ti\u1ebfn v\u1ec1 tr\u01b0\u1edbc Y\u00eau gi\u1edbi B\u00edch", "Nh\u1ea5t \u0111\u1ecbnh ph\u1ea3i  t\u00ecm \u0111\u01b0\u1ee3c Y\u00eau V\u01b0\u01a1ng tr\u01b0\u1edbc khi h\u1eafn th\u1ef1c hi\u1ec7n nghi l\u1ec5! Ng\u0103n c\u1ea3n h\u1eafn! Ph\u1ea3i nhanh!"},
                    {"27", "T\u00ecm \u0111\u01b0\u1ee3c t\u1eadp (k\u00edch) ng\u00e0y", "Kh\u00f4ng c\u00f3 c\u00f3 bao nhi\u00eau th\u1eddi gian r\u1ed3i! T\u1ea1i Y\u00eau gi\u1edbi B\u00edch trong t\u00ecm \u0111\u01b0\u1ee3c Y\u00eau V\u01b0\u01a1ng t\u1eadp (k\u00edch) ng\u00e0y, ng\u0103n c\u1ea3n h\u1eafn!"},
                    {"28", "Th\u01b0\u1eddng Ch\u1ea5n! B\u00e1o th\u00f9", "Nguy\u00ean lai \u0111\u00e2y h\u1ebft th\u1ea3y \u0111\u1ec1u l\u00e0 Th\u01b0\u1eddng Ch\u1ea5n gi\u1edf tr\u00f2 qu\u1ef7, t\u00ecm \u0111\u01b0\u1ee3c h\u1eafn! \u0110\u1ea3 b\u1ea1i h\u1eafn!"}
            },
            new String[0][],
            new String[0][],
            new String[0][],
            new String[0][],
            {
                    {"3", "M\u1ea5t \u0111i chi\u00ea\u0301c nh\u00e2\u0303n", "Nh\u1ea1c Gia tr\u1ea5n m\u1ed9t v\u1ecb m\u1ef9 n\u1eef \u0111em n\u00e0ng gia truy\u1ec1n chi\u00ea\u0301c nh\u00e2\u0303n m\u1ea5t r\u00f4\u0300i, \u0111i qu\u1eb7ng m\u1ecf trong gi\u00fap n\u00e0ng t\u00ecm v\u1ec1 a."},
                    {"4", "M\u1ea5t \u0111i chi\u00ea\u0301c nh\u00e2\u0303n", "\u0110\u00e3 ho\u00e0n th\u00e0nh"}
            },
            new String[0][],
            {
                    {"1", "Ch\u1ea5p nh\u1ea5t th\u00ea t\u1eed", "\u0110em Nh\u1ea1c Gia tr\u1ea5n tr\u01b0\u01a1ng thanh li\u1ec7u th\u01b0 t\u00edn \u0111\u01b0a \u0111\u1ebfn Y\u00eau t\u1ed9c ch\u1ed3ng c\u1ee7a n\u00e0ng trong tay, nh\u01b0ng ch\u1ed3ng c\u1ee7a n\u00e0ng C\u00f3 ai \u0111\u00f3?"},
                    {"2", "Ch\u1ea5p nh\u1ea5t th\u00ea t\u1eed", "\u0110\u00e3 ho\u00e0n th\u00e0nh"}
            },
            {
                    {"1", "Tr\u01b0\u01a1ng V\u0103n \u0111\u1eb9p \u0111\u1ebd th\u1ea3o d\u01b0\u1ee3c", "N\u1ed9i th\u00e0nh trong Tr\u01b0\u01a1ng V\u0103n b\u1ecb b\u1ec7nh, t\u00ecm \"1 ho\u00e0n h\u1ed3n h\u01b0\u01a1ng\" \"1 Gi\u1ea3i Ch\u00fa Th\u1ea3o\" giao cho h\u1eafn!"},
                    {"2", "Tr\u01b0\u01a1ng V\u0103n \u0111\u1eb9p \u0111\u1ebd th\u1ea3o d\u01b0\u1ee3c", "\u0110\u00e3 ho\u00e0n th\u00e0nh"}
            }
    };
    // Active quests: {quest line, reached stage, row shown}
    private short[][] availableEntries = null;

    // Thread that writes the chosen save slot
    public Thread workerThread = null;
    // Number of save slots
    public static int saveSlotCount = 5;

    // --- Menu scaffolding ---------------------------------------------------
    private int blinkTick = 0;
    /**
     * blinkOn reads Game.tick / blinkDivisor and alternates on even and odd quotients. With 2, the
     * cursor holds each position for two ticks, so one full bob takes four.
     */
    public static int blinkDivisor = 2;
    /**
     * The shop list is taller than the menu lists, so its window shows four rows before scrolling.
     */
    private short shopVisibleRows = 4;
    /**
     * Drawn in mode 30, one per topTab value 0 to 2. Confirming index 0 opens the buy list, index
     * 1 the sell list, and index 2 clears Game.shopOpen.
     */
    private String[] menuLabels = new String[]{"Mua s\u1eafm v\u1eadt ph\u1ea9m", "B\u00e1n \u0111i v\u1eadt ph\u1ea9m", "\u0110\u0103ng xu\u1ea5t"};
    /**
     * Entries [0] and [1] are the headings of the buy (33) and sell (36) confirmation popups.
     * Entries [2] and [3] are its two options, chosen by subIndex 0 and 1.
     */
    private String[] dialogLabels = new String[]{"Mua s\u1eafm v\u1eadt ph\u1ea9m", "B\u00e1n \u0111i v\u1eadt ph\u1ea9m", "C\u00f3", "Ko"};
    // Shop stock tables: row 0 items, row 1 equipment
    public static short[][] shopStockA = new short[][]{
            {6201, 6204, 6209, 6212, 6213, 6214, 6219, 6220, 6221, 6222},
            {4012, 4022, 4042, 4112, 4162, 4212, 4262, 4312, 4362, 4363, 4412, 4462, 4463}
    };

    /**
     * Same layout as shopStockA: row 0 item ids and row 1 equipment ids, selected by the shop's
     * menuIndex. loadBuyList and the purchase read whichever table shopStock currently refers to.
     */
    public static short[][] shopStockB = new short[][]{
            {6202, 6205, 6209, 6301, 6212, 6213, 6214, 6219, 6220, 6221, 6222, 6006, 6007, 6008, 6009},
            {4013, 4023, 4043, 4112, 4162, 4212, 4262, 4312, 4362, 4363, 4413, 4464, 4471}
    };

    /**
     * In equipment ids the tens digit is the wearer mask read by paintShopPage. 4012 gives 1 (role
     * 0 only), 4463 gives 6 (roles 1 and 2) and 4472 gives 7 (all three roles).
     */
    public static short[][] shopStockC = new short[][]{
            {6202, 6205, 6209, 6301, 6212, 6213, 6214, 6219, 6220, 6221, 6222, 6006, 6007, 6008, 6009},
            {4013, 4023, 4043, 4113, 4163, 4164, 4165, 4213, 4263, 4264, 4313, 4314, 4364, 4365, 4414, 4465, 4472}
    };

    /**
     * The item row of this table also holds 6301 and 6302, the two ids that mode 7 applies to
     * every party member instead of a chosen one.
     */
    public static short[][] shopStockD = new short[][]{
            {6202, 6205, 6209, 6301, 6203, 6206, 6208, 6210, 6302, 6220, 6221, 6222},
            {4015, 4024, 4044, 4115, 4166, 4167, 4214, 4265, 4266, 4315, 4316, 4366, 4367, 4415, 4416, 4466, 4470, 4473, 4474}
    };
    // Stock of the shop that is currently open
    public static short[][] shopStock = null;

    // -- Dialog pop-up animation state ----------------
    private int dialogAnimX = 0;
    /**
     * dialogAnimX above and this field are the half-width and half-height of the popup drawn so
     * far. drawDialog grows them toward width / 2 and height / 2.
     */
    private int dialogAnimY = 0;
    /**
     * Growth factor that drawDialog triples on each call. The half-sizes therefore step through
     * 1/40, 3/40, 9/40 and 27/40 of the full size until they are capped.
     */
    private int dialogScale = 1;

    // -- Constructor / asset loading ----------------
    public GameMenu(int screenWidth, int screenHeight, int textUnit, int lineGap) {
        // The constructor only records the metrics; no image is loaded here. loadImages must be
        // called before the first paint, because the painters draw these images unconditionally.
        GameMenu.screenWidth = screenWidth;
        GameMenu.screenHeight = screenHeight;
        GameMenu.textUnit = textUnit;
        GameMenu.lineGap = lineGap;
    }

    /**
     * An image loads only while its field is still null. A second call therefore reloads nothing,
     * and since most images are static, a later instance reuses what an earlier one loaded.
     */
    public final void loadImages() {
        try {
            if (plusIcon == null) plusIcon = ImageLoader.load("/ui.pkg", "+_1.mpng");
            if (underscoreIcon == null) underscoreIcon = ImageLoader.load("/ui.pkg", "__1.mpng");
            if (frameCorner == null) frameCorner = ImageLoader.load("/ui.pkg", "jiao_1.mpng");
            // Built as a transformed copy of frameCorner (TRANS_MIRROR_ROT180 is a vertical flip),
            // so this line depends on the previous one having succeeded.
            if (frameCornerBottom == null) frameCornerBottom = Image.createImage(frameCorner, 0, 0, frameCorner.getWidth(), frameCorner.getHeight(), Sprite.TRANS_MIRROR_ROT180);
            if (titleShadow == null) titleShadow = ImageLoader.load("/ui.pkg", "title_shadow_1.mpng");
            if (titleText == null) titleText = ImageLoader.load("/ui.pkg", "title_1.mpng");
            if (barSprite == null) barSprite = ImageLoader.load("/ui.pkg", "bar_sprite_1.mpng");
            if (goldIcon == null) goldIcon = ImageLoader.load("/ui.pkg", "money_1.mpng");
            // digitWidth and digitHeight are derived here, and only on the load that actually
            // reads numberFont. Every later cell lookup uses these two values.
            if (numberFont == null) {
                numberFont = ImageLoader.load("/ui.pkg", "wenzi_1_1.mpng");
                digitWidth = numberFont.getWidth();
                digitHeight = numberFont.getHeight() / 16;
            }

            if (statLabelStrip == null) statLabelStrip = ImageLoader.load("/ui.pkg", "wenzi_3_1.mpng");
            if (statIcons == null) statIcons = ImageLoader.load("/ui.pkg", "wenzi_3b_1.mpng");
            if (barTrack == null) barTrack = ImageLoader.load("/ui.pkg", "xuetiao_1.mpng");
            if (starIcon == null) starIcon = ImageLoader.load("/ui.pkg", "xing_1.mpng");
            if (tabBackground == null) tabBackground = ImageLoader.load("/ui.pkg", "ui001_1.mpng");
            if (tabIconA == null) tabIconA = ImageLoader.load("/ui.pkg", "ui001_1_1.mpng");
            if (tabIconB == null) tabIconB = ImageLoader.load("/ui.pkg", "ui001_2_1.mpng");
            if (tabIconC == null) tabIconC = ImageLoader.load("/ui.pkg", "ui001_3_1.mpng");
            if (tabIconD == null) tabIconD = ImageLoader.load("/ui.pkg", "ui001_4_1.mpng");
            if (tabIconE == null) tabIconE = ImageLoader.load("/ui.pkg", "ui001_5_1.mpng");
            if (tabIconF == null) tabIconF = ImageLoader.load("/ui.pkg", "ui001_6_1.mpng");
            if (tabIconG == null) tabIconG = ImageLoader.load("/ui.pkg", "ui001_7_1.mpng");
            if (tabIconH == null) tabIconH = ImageLoader.load("/ui.pkg", "ui001_8_1.mpng");
            if (waterElemIcon == null) waterElemIcon = ImageLoader.load("/ui.pkg", "properties-bing_1.mpng");
            if (fireElemIcon == null) fireElemIcon = ImageLoader.load("/ui.pkg", "properties-huo_1.mpng");
            if (thunderElemIcon == null) thunderElemIcon = ImageLoader.load("/ui.pkg", "properties-lei_1.mpng");
            if (equipArrowUp == null) equipArrowUp = ImageLoader.load("/ui.pkg", "zhuangbei_jiandou_1.mpng");
            if (equipArrowDown == null) equipArrowDown = ImageLoader.load("/ui.pkg", "zhuangbei_jiandou2_1.mpng");
            if (selectMark == null) selectMark = ImageLoader.load("/ui.pkg", "bantou_1.mpng");
            if (nameBanner == null) nameBanner = ImageLoader.load("/ui.pkg", "mingzi_1.mpng");
            if (scrollBar == null) scrollBar = ImageLoader.load("/ui.pkg", "ui005_1.mpng");
            if (scrollThumb == null) scrollThumb = ImageLoader.load("/ui.pkg", "ui006_1.mpng");
            if (statArrowA == null) statArrowA = ImageLoader.load("/ui.pkg", "ui009-jiatou1_1.mpng");
            if (statArrowB == null) statArrowB = ImageLoader.load("/ui.pkg", "ui009-jiatou2_1.mpng");
            if (statArrowC == null) statArrowC = ImageLoader.load("/ui.pkg", "ui009-jiatou3_1.mpng");
            if (smallNumberFont == null) smallNumberFont = ImageLoader.load("/ui.pkg", "digital_1.mpng");
            if (cursorIcon == null) cursorIcon = ImageLoader.load("/ui.pkg", "hand_1.mpng");
            if (editIcon == null) editIcon = ImageLoader.load("/ui.pkg", "map_06_1.mpng");
            if (backIcon == null) backIcon = ImageLoader.load("/ui.pkg", "duihao_1.mpng");
            if (exitIcon == null) exitIcon = ImageLoader.load("/ui.pkg", "fanhui_1.mpng");
            // Read with Util.loadImage from a plain resource path rather than from the /ui.pkg
            // package the other images use. drawBackgroundWithStats is the only place that draws
            // it.
            if (fouImage == null) fouImage = Util.loadImage("/fou.png");
            if (itemFrame == null) itemFrame = ImageLoader.load("/ui.pkg", "ui001_shipin_1.mpng");
            if (headBar == null) headBar = ImageLoader.load("/ui.pkg", "ui_toubu_1.mpng");
            if (clothesFrame == null) clothesFrame = ImageLoader.load("/ui.pkg", "ui001_yifu_1.mpng");
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
    }

    // === PUBLIC API ============================================================

    /**
     * Switches the menu state and resets every member's animation state.
     */
    public static void setMode(byte mode) {
        uiMode = mode;
        short j = 0;
        // Resets the animation counters of every entry on each mode change, including a change to
        // the mode already current.
        while (j < Game.entries.length) {
            Game.entries[j].animFrame = 0;
            Game.entries[j].animTimer = 0;
            ++j;
        }
    }

    /** The current menu state (uiMode). */
    public static byte getMode() {
        return uiMode;
    }

    /** The equip preview of the highlighted row of the equipment list (mode 8), if it has one. */
    private void refreshPreview() {
        // On an empty list previewStats keeps its last value. paintEquipChoice returns before
        // reading it in that case, because it stops as soon as items is empty.
        if (this.items.length > 0) {
            previewStats = this.gameData.previewEquip(this.itemData, this.subIndex, (byte) Game.entries[this.menuIndex].role, this.rowIndex);
        }
    }

    /**
     * Key 18 backs out of most modes. Keys 10 and 4 step sideways backward and 12 and 6 forward;
     * 11 and 2 move up a list and 13 and 8 down. Fire or key 17 confirms. Several branches end
     * with break, so a handled key can skip the checks that follow it in the same call.
     */
    public final void handleInput() {
        switch (uiMode) {
            // On the status page key 18 does not close the menu; it moves focus to the tab bar in
            // mode 99.
            case 0: {
                if (Game.keyPressed(18)) {
                    setMode((byte) 99);
                    return;
                }
                break;
            }
            case 99: {
                // Top tab bar: Left/Right switch tabs, Fire enters the tab
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    topTab--;
                    // Wraps from tab 0 to tab 6. There are seven tabs, matching the seven icons
                    // paintFrame draws at i * screenWidth / 8 for i from 1 to 7.
                    if (topTab < 0) topTab = 6;
                    // Every tab change clears the shared indices and scroll window, so no page
                    // opens on a row left over from another page's list.
                    menuIndex = 0;
                    rowIndex = 0;
                    subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    // Mode 99 paints the highlighted tab's page as a preview, so tabs whose page
                    // needs prepared data refill it here. Tab 1 needs the item list, tab 4 the
                    // stat cache and equipped names, tab 5 the active quests, and tab 6 a reset
                    // popup.
                    switch (topTab) {
                        case 1:
                            loadCategory();
                            break;
                        case 4:
                            loadStats();
                            break;
                        case 5:
                            buildAvailable();
                            break;
                        case 6:
                            resetDialog();
                            break;
                    }
                }
                // Same as the branch above but stepping forward, with tab 6 wrapping to 0.
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    topTab++;
                    if (topTab > 6) topTab = 0;
                    menuIndex = 0;
                    rowIndex = 0;
                    subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch (topTab) {
                        case 1:
                            loadCategory();
                            break;
                        case 4:
                            loadStats();
                            break;
                        case 5:
                            buildAvailable();
                            break;
                        case 6:
                            resetDialog();
                            break;
                    }
                }
                // Confirming on the bar enters the tab's own mode. Tab 1 reloads its list first,
                // because mode 1 indexes items on its first frame.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    menuIndex = 0;
                    rowIndex = 0;
                    subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch (topTab) {
                        case 1: {
                            loadCategory();
                            setMode((byte) 1);
                            break;
                        }
                        case 2: {
                            // With fewer than two members the picker of mode 2 is skipped and the
                            // spell list opens straight for entry 0, since menuIndex was just
                            // reset.
                            if (Game.entries.length < 2) {
                                setMode((byte) 10);
                                break;
                            }
                            setMode((byte) 2);
                            break;
                        }
                        case 3: {
                            setMode((byte) 3);
                            break;
                        }
                        case 4: {
                            setMode((byte) 4);
                            break;
                        }
                        case 5: {
                            setMode((byte) 5);
                            break;
                        }
                        case 6: {
                            setMode((byte) 6);
                            break;
                        }
                    }
                }
                if (Game.keyPressed(18)) {
                    // Back: reset all characters and close the menu
                    short i = 0;
                    while (i < Game.entries.length) {
                        Game.entries[i].setAction((byte) 0);
                        Game.entries[i].initAnimation();
                        ++i;
                    }
                    Game.menuOpen = false;
                    return;
                }
                break;
            }
            // Item page. Sideways keys cycle the three kinds (menuIndex 0 to 2) and reload the
            // list with the window reset. Vertical keys move rowIndex while cursorRow and
            // scrollOffset keep rowIndex = scrollOffset + cursorRow.
            case 1: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 2;
                    }
                    this.rowIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.loadCategory();
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    this.menuIndex++;
                    if (this.menuIndex > 2) {
                        this.menuIndex = 0;
                    }
                    this.rowIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.loadCategory();
                }
                // Moving up from row 0 wraps to the last row. With 5 items and visibleRows 2 that
                // gives rowIndex 4, cursorRow 1 and scrollOffset 3; a list that fits keeps offset
                // 0 and puts the cursor on its last row.
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte) (this.items.length - 1);
                        if (this.items.length <= this.visibleRows) {
                            cursorRow = (short) (this.items.length - 1);
                            scrollOffset = 0;
                            break;
                        }
                        cursorRow = (short) (this.visibleRows - 1);
                        scrollOffset = (short) (this.items.length - this.visibleRows);
                        break;
                    }
                    // Inside the list the cursor row moves first. The window scrolls up only when
                    // the cursor would leave the top, and the offset never drops below 0.
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                // Moving down past the last row wraps to row 0 with the window reset. Otherwise
                // the cursor moves down until the bottom visible row, and after that the window
                // scrolls instead.
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    this.rowIndex++;
                    if (this.rowIndex >= this.items.length) {
                        this.rowIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        break;
                    }
                    cursorRow++;
                    if (this.items.length <= this.visibleRows) {
                        if (cursorRow >= this.items.length) {
                            cursorRow = (short) (this.items.length - 1);
                        }
                    } else if (cursorRow >= this.visibleRows) {
                        cursorRow = (short) (this.visibleRows - 1);
                        // The offset stops at items.length − visibleRows, which puts the last item
                        // on the bottom row: 5 items and 2 rows cap it at 3.
                        if (++scrollOffset >= this.items.length - this.visibleRows) {
                            scrollOffset = (short) (this.items.length - this.visibleRows);
                        }
                    }
                }
                // The list that loadCategory fills for menuIndex 1 ignores fire. For the other two
                // kinds the effect code decides whether the target picker opens: codes 1, 2, 33
                // and 80 or above open mode 7, and any other code leaves the page as it is.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    this.subIndex = 0;
                    if (this.menuIndex == 1) {
                        break;
                    }
                    if (this.items.length > 0) {
                        // itemData[row][0] indexes itemTable. Column 2 is kept in pendingEffect
                        // because mode 7 and the message of mode 15 both depend on it after the
                        // row changes.
                        pendingEffect = this.gameData.itemTable[this.itemData[this.rowIndex][0]][2];
                        if (this.pendingEffect == 1 || this.pendingEffect == 2 || this.pendingEffect == 33 || this.pendingEffect >= 80) {
                            this.setMode((byte) 7);
                        }
                    }
                }
                if (Game.keyPressed(18)) {
                    setMode((byte) 99);
                    break;
                }
                break;
            }
            // Member picker for spells. Sideways keys cycle menuIndex over every entry and reset
            // the kind tab. Fire opens the spell list only if the member has a spell of at least
            // one of the three kinds.
            case 2: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    this.rowIndex = 0;
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = (byte) (Game.entries.length - 1);
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    this.rowIndex = 0;
                    this.menuIndex++;
                    if (this.menuIndex > Game.entries.length - 1) {
                        this.menuIndex = 0;
                    }
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    // Each listByKind call scans all of the member's spells and builds a fresh
                    // array; the test builds up to three of them.
                    if (this.listByKind((byte) 0).length > 0 || this.listByKind((byte) 1).length > 0 || this.listByKind((byte) 2).length > 0) {
                        this.setMode((byte) 10);
                    }
                }
                if (Game.keyPressed(18)) {
                    setMode((byte) 99);
                    break;
                }
                break;
            }
            // Technique page. Sideways keys change the member and reset row and window. Vertical
            // keys use the same window rules as the item page, but over the member's techniques
            // and with techniqueListRows (4) as the window.
            case 3: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    this.rowIndex = 0;
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = (byte) (Game.entries.length - 1);
                    }
                    scrollOffset = 0;
                    cursorRow = 0;
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    this.rowIndex = 0;
                    this.menuIndex++;
                    if (this.menuIndex > Game.entries.length - 1) {
                        this.menuIndex = 0;
                    }
                    scrollOffset = 0;
                    cursorRow = 0;
                }
                // Up from row 0 wraps to the last technique: 6 techniques give rowIndex 5,
                // cursorRow 3 and scrollOffset 2.
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte) (Game.entries[this.menuIndex].techniques.length - 1);
                        if (Game.entries[this.menuIndex].techniques.length <= techniqueListRows) {
                            cursorRow = (short) (Game.entries[this.menuIndex].techniques.length - 1);
                            scrollOffset = 0;
                            break;
                        }
                        cursorRow = (short) (techniqueListRows - 1);
                        scrollOffset = (short) (Game.entries[this.menuIndex].techniques.length - techniqueListRows);
                        break;
                    }
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    this.rowIndex++;
                    if (this.rowIndex > Game.entries[this.menuIndex].techniques.length - 1) {
                        this.rowIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                        break;
                    }
                    cursorRow++;
                    if (Game.entries[this.menuIndex].techniques.length <= techniqueListRows) {
                        if (cursorRow >= Game.entries[this.menuIndex].techniques.length) {
                            cursorRow = (short) (Game.entries[this.menuIndex].techniques.length - 1);
                        }
                    } else if (cursorRow >= techniqueListRows) {
                        cursorRow = (short) (techniqueListRows - 1);
                        if (++scrollOffset >= Game.entries[this.menuIndex].techniques.length - techniqueListRows) {
                            scrollOffset = (short) (Game.entries[this.menuIndex].techniques.length - techniqueListRows);
                        }
                    }
                }
                if (Game.keyPressed(18)) {
                    setMode((byte) 99);
                    break;
                }
                break;
            }
            // Equipment page. Sideways keys change the member and reload the cached stats.
            // Vertical keys move over the six fixed slots (rowIndex 0 to 5) through pageCursor and
            // pageScrollOffset, leaving scrollOffset free for the item list of mode 8.
            case 4: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = (byte) (Game.entries.length - 1);
                    }
                    this.loadStats();
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    this.menuIndex++;
                    if (this.menuIndex > Game.entries.length - 1) {
                        this.menuIndex = 0;
                    }
                    this.loadStats();
                }
                // The slot list always has six rows, so the wrap targets are fixed numbers rather
                // than a list length.
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 5;
                        // With spellListRows at 2 this test is false, so wrapping up lands at the
                        // scrolled end: rowIndex 5, pageCursor 2 (pageSize − 1) and
                        // pageScrollOffset 3 (6 − pageSize).
                        if (6 <= spellListRows) {
                            pageCursor = 5;
                            pageScrollOffset = 0;
                            break;
                        }
                        pageCursor = (short) (pageSize - 1);
                        pageScrollOffset = (short) (6 - pageSize);
                        break;
                    }
                    --pageCursor;
                    if (pageCursor < 0) {
                        pageCursor = 0;
                        if (--pageScrollOffset < 0) {
                            pageScrollOffset = 0;
                        }
                    }
                }
                // Down past slot 5 wraps to slot 0 with the slot window reset.
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    this.rowIndex++;
                    if (this.rowIndex > 5) {
                        this.rowIndex = 0;
                        pageScrollOffset = 0;
                        pageCursor = 0;
                        break;
                    }
                    pageCursor++;
                    // With pageSize 3 this test is false. Going down moves pageCursor to row 2 and
                    // then scrolls, with the offset capped at 3 so slot 5 ends on the bottom row.
                    if (6 <= pageSize) {
                        if (pageCursor >= 6) {
                            pageCursor = 5;
                        }
                    } else if (pageCursor >= pageSize) {
                        pageCursor = (short) (pageSize - 1);
                        if (++pageScrollOffset >= 6 - pageSize) {
                            pageScrollOffset = (short) (6 - pageSize);
                        }
                    }
                }
                // Fire loads the owned stock for the highlighted slot into items and itemData and
                // resets subIndex to the first row.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    this.subIndex = 0;
                    switch (this.rowIndex) {
                        case 0: {
                            this.items = this.gameData.namesOf(this.gameData.weapons);
                            this.itemData = this.gameData.weapons;
                            break;
                        }
                        case 1: {
                            this.items = this.gameData.namesOf(this.gameData.armors);
                            this.itemData = this.gameData.armors;
                            break;
                        }
                        case 2: {
                            this.items = this.gameData.namesOf(this.gameData.headwear);
                            this.itemData = this.gameData.headwear;
                            break;
                        }
                        case 3: {
                            this.items = this.gameData.namesOf(this.gameData.boots);
                            this.itemData = this.gameData.boots;
                            break;
                        }
                        case 4: {
                            this.items = this.gameData.namesOf(this.gameData.ornaments);
                            this.itemData = this.gameData.ornaments;
                            break;
                        }
                        // Slots 4 and 5 both pick from the ornaments list, so either ornament slot
                        // chooses from the same stock.
                        case 5: {
                            this.items = this.gameData.namesOf(this.gameData.ornaments);
                            this.itemData = this.gameData.ornaments;
                            break;
                        }
                    }
                    if (this.items.length > 0) {
                        // The stat deltas are recomputed whenever the highlighted item changes.
                        // Entry order is [1] power, [2] attack, [4] defense, [3] speed, [6] luck, [5]
                        // evade, [7] crit, as the painter reads them.
                        previewStats = gameData.previewEquip(this.itemData, this.subIndex, (byte) Game.entries[this.menuIndex].role, this.rowIndex);
                    }
                    // Mode 8 opens even when the slot has nothing to offer; its fire handler and
                    // paintEquipChoice both check for an empty list.
                    this.setMode((byte) 8);
                }
                // Leaving the page also clears the slot window, so the next visit starts at slot
                // 0.
                if (Game.keyPressed(18)) {
                    pageScrollOffset = 0;
                    pageCursor = 0;
                    setMode((byte) 99);
                    return;
                }
                break;
            }
            // Quest log. Vertical keys cycle menuIndex over availableEntries, wrapping at both
            // ends. buildAvailable fills that array whenever tab 5 is reached with the sideways
            // keys.
            case 5: {
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = (byte) (availableEntries.length - 1);
                    }
                }
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    menuIndex++;
                    if (menuIndex >= availableEntries.length) {
                        menuIndex = 0;
                    }
                }
                if (Game.keyPressed(18)) {
                    setMode((byte) 99);
                    break;
                }
                break;
            }
            // Save page with saveSlotCount slots and two visible rows. menuIndex is the slot,
            // cursorRow (0 or 1) its row on screen, and scrollOffset the first slot shown.
            case 6: {
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --menuIndex;
                    if (menuIndex < 0) {
                        menuIndex = 0;
                        // Wrapping up selects the last slot, puts the cursor on the second of the
                        // two visible rows and scrolls to saveSlotCount − 2. With five slots the
                        // offset is 3.
                        menuIndex = (byte) (saveSlotCount - 1);
                        cursorRow = 1;
                        scrollOffset = (short) (saveSlotCount - 2);
                        break;
                    }
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                // Down from the last slot wraps to slot 0 with the window reset.
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    ++menuIndex;
                    if (menuIndex >= saveSlotCount) {
                        menuIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        break;
                    }
                    ++cursorRow;
                    // Only two rows fit, so the cursor stops at row 1 and the window scrolls
                    // instead, capped at saveSlotCount − 2: with five slots, reaching slot 4
                    // leaves offset 3.
                    if (cursorRow >= 2) {
                        cursorRow = 1;
                        if (++scrollOffset >= saveSlotCount - 2) {
                            scrollOffset = (short) (saveSlotCount - 2);
                        }
                    }
                }
                // Fire opens the option popup for slot menuIndex with option 0 highlighted and the
                // popup animation restarted.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    this.rowIndex = 0;
                    this.resetDialog();
                    this.setMode((byte) 12);
                }
                if (Game.keyPressed(18)) {
                    setMode((byte) 99);
                    break;
                }
                break;
            }
            // Target picker for a usable item. Sideways keys choose subIndex among the party, and
            // the item itself stays at rowIndex of the current kind's list.
            case 7: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    this.subIndex--;
                    if (this.subIndex < 0) {
                        this.subIndex = (byte) (Game.entries.length - 1);
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    this.subIndex++;
                    if (this.subIndex > Game.entries.length - 1) {
                        this.subIndex = 0;
                    }
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    // Codes 80, 81 and 82 are refused for a member of role 0, 1 and 2
                    // respectively. Fire does nothing then and the picker stays open.
                    if (this.pendingEffect == 80 && Game.entries[this.subIndex].role == 0) {
                        break;
                    }
                    if (this.pendingEffect == 81 && Game.entries[this.subIndex].role == 1) {
                        break;
                    }
                    if (this.pendingEffect == 82 && Game.entries[this.subIndex].role == 2) {
                        break;
                    }
                    // Column 0 of the item's row is its id. It is compared with the two
                    // whole-party ids here and passed to removeItem below.
                    short itemId = this.gameData.itemTable[this.itemData[this.rowIndex][0]][0];
                    // Items 6301 and 6302 act on the whole party
                    if (itemId == 6301 || itemId == 6302) {
                        for (int i = 0; i < Game.entries.length; ++i) {
                            switch (this.pendingEffect) {
                                case 1: {
                                    // Column 3 is the amount. Math.abs means a negative table
                                    // value still raises hp, and the raised value is then passed
                                    // through setHp.
                                    Game.entries[i].hp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                    Game.entries[i].setHp(Game.entries[i].hp);
                                    break;
                                }
                                case 2: {
                                    Game.entries[i].mp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                    Game.entries[i].setMp(Game.entries[i].mp);
                                    break;
                                }
                                // Code 33 raises hp and mp by the same column-3 amount.
                                case 33: {
                                    Game.entries[i].hp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                    Game.entries[i].setHp(Game.entries[i].hp);
                                    Game.entries[i].mp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                    Game.entries[i].setMp(Game.entries[i].mp);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Every other item acts on the member chosen by subIndex only. Codes 80 to
                        // 94 are handled only on this branch.
                        switch (this.pendingEffect) {
                            case 1: {
                                Game.entries[this.subIndex].hp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                Game.entries[this.subIndex].setHp(Game.entries[this.subIndex].hp);
                                break;
                            }
                            case 2: {
                                Game.entries[this.subIndex].mp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                Game.entries[this.subIndex].setMp(Game.entries[this.subIndex].mp);
                                break;
                            }
                            case 33: {
                                Game.entries[this.subIndex].hp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                Game.entries[this.subIndex].setHp(Game.entries[this.subIndex].hp);
                                Game.entries[this.subIndex].mp += Math.abs(this.gameData.itemTable[this.itemData[this.rowIndex][0]][3]);
                                Game.entries[this.subIndex].setMp(Game.entries[this.subIndex].mp);
                                break;
                            }
                            case 80: {
                                // The party is indexed here by the chosen member's role. This
                                // relies on entries[k].role == k, which holds for the fixed role
                                // order 0, 1, 2.
                                Game.entries[Game.entries[this.subIndex].role].learnTechnique((short) 3100);
                                break;
                            }
                            case 81: {
                                Game.entries[Game.entries[this.subIndex].role].learnTechnique((short) 3000);
                                break;
                            }
                            case 82: {
                                Game.entries[Game.entries[this.subIndex].role].learnTechnique((short) 3210);
                                break;
                            }
                            case 83: {
                                // Codes 83 to 93 each raise one column of the member's row in
                                // BattleScreen.playerStats by one. The column differs per code; 88 has
                                // no case and changes nothing.
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][8]++;
                                break;
                            }
                            case 84: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][12]++;
                                break;
                            }
                            case 85: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][10]++;
                                break;
                            }
                            case 86: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][4]++;
                                break;
                            }
                            case 87: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][2]++;
                                break;
                            }
                            case 89: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][5]++;
                                break;
                            }
                            case 90: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][6]++;
                                break;
                            }
                            case 91: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][13]++;
                                break;
                            }
                            case 92: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][15]++;
                                break;
                            }
                            case 93: {
                                BattleScreen.playerStats[Game.entries[this.subIndex].role][14]++;
                                break;
                            }
                            case 94: {
                                // Code 94 raises the member's talent by one through getTalent and
                                // setTalent.
                                Game.entries[this.subIndex].setTalent((short) (Game.entries[this.subIndex].getTalent() + 1));
                                break;
                            }
                        }
                    }
                    // One unit of the item is removed after any effect, including codes that match
                    // no case here, such as 88.
                    this.gameData.removeItem(this.gameData.itemTable[this.itemData[this.rowIndex][0]][0], (short) 1);
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    // The list is rebuilt because the count changed or the row disappeared, and
                    // the selection resets to row 0 with the window at the top.
                    this.loadCategory();
                    this.setMode((byte) 1);
                    // Codes 80 to 82 override the return to mode 1 with mode 15, which shows a
                    // message chosen by pendingEffect. resetDialog restarts the popup before its
                    // first frame.
                    if (this.pendingEffect == 80 || this.pendingEffect == 81 || this.pendingEffect == 82) {
                        this.resetDialog();
                        this.setMode((byte) 15);
                    }
                }
                // Backing out returns to the item list and keeps rowIndex, so the same item stays
                // highlighted.
                if (Game.keyPressed(18)) {
                    this.subIndex = 0;
                    this.loadCategory();
                    this.setMode((byte) 1);
                    break;
                }
                break;
            }
            // Equipment choice for slot rowIndex. Vertical keys walk the owned list with the
            // visibleRows window, and every move, wraps included, ends with refreshPreview so
            // previewStats matches subIndex.
            case 8: {
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --this.subIndex;
                    if (this.subIndex < 0) {
                        this.subIndex = (byte) (this.items.length - 1);
                        if (this.items.length <= this.visibleRows) {
                            cursorRow = (short) (this.items.length - 1);
                            scrollOffset = 0;
                            // A wrap also moves the highlight, so the preview follows it.
                            this.refreshPreview();
                            break;
                        }
                        cursorRow = (short) (this.visibleRows - 1);
                        scrollOffset = (short) (this.items.length - this.visibleRows);
                        this.refreshPreview();
                        break;
                    }
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                    this.refreshPreview();
                }
                // Down past the last row wraps to row 0 with the window reset. Otherwise the list
                // scrolls once the cursor passes the bottom visible row.
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    this.subIndex++;
                    if (this.subIndex >= this.items.length) {
                        this.subIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        this.refreshPreview();
                        break;
                    }
                    cursorRow++;
                    if (this.items.length <= this.visibleRows) {
                        if (cursorRow >= this.items.length) {
                            cursorRow = (short) (this.items.length - 1);
                        }
                    } else if (cursorRow >= this.visibleRows) {
                        cursorRow = (short) (this.visibleRows - 1);
                        if (++scrollOffset >= this.items.length - this.visibleRows) {
                            scrollOffset = (short) (this.items.length - this.visibleRows);
                        }
                    }
                    this.refreshPreview();
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    if (this.items.length == 0) {
                        break;
                    }
                    // The tens digit of the equipment id is a bit mask of the roles allowed to wear it
                    this.elementMask = (short) (this.gameData.equipTable[this.itemData[this.subIndex][0]][0] / 10 % 10);
                    // A role whose bit is clear cannot wear the item, and fire is ignored. A tens
                    // digit of 5 (binary 101) accepts roles 0 and 2 and rejects role 1.
                    if ((this.elementMask >> Game.entries[this.menuIndex].role & 1) == 0) {
                        break;
                    }
                    this.resetDialog();
                    this.setMode((byte) 9);
                }
                // Backing out reloads the cached stats and equipped names, which the equipment
                // page draws.
                if (Game.keyPressed(18)) {
                    this.loadStats();
                    this.setMode((byte) 4);
                    return;
                }
                break;
            }
            // Confirmation popup. Fire equips the highlighted item into slot rowIndex of the
            // member's role, resets both windows and returns to the equipment page with fresh
            // stats. Key 18 goes back to the list without equipping.
            case 9: {
                if (Game.firePressed() || Game.keyPressed(17)) {
                    // Takes the same arguments, in the same order, that previewEquip received for
                    // the preview the player just saw.
                    this.gameData.equip(this.itemData, this.subIndex, (byte) Game.entries[this.menuIndex].role, this.rowIndex);
                    this.subIndex = 0;
                    this.rowIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.loadStats();
                    pageScrollOffset = 0;
                    pageCursor = 0;
                    this.setMode((byte) 4);
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 8);
                    break;
                }
                break;
            }
            // Spell list of member menuIndex. Sideways keys cycle the kind (rowIndex 0 to 2) and
            // reset row and window. Vertical keys walk listByKind(rowIndex) with a window of
            // spellListRows.
            case 10: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    this.subIndex = 0;
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 2;
                    }
                    scrollOffset = 0;
                    cursorRow = 0;
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    this.subIndex = 0;
                    ++this.rowIndex;
                    if (this.rowIndex > 2) {
                        this.rowIndex = 0;
                    }
                    scrollOffset = 0;
                    cursorRow = 0;
                }
                // Vertical keys do nothing while the current kind has no spells, so no negative or
                // out-of-range index is produced on an empty list.
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    if (this.listByKind(this.rowIndex).length <= 0) {
                        break;
                    }
                    --this.subIndex;
                    if (this.subIndex < 0) {
                        this.subIndex = (byte) (this.listByKind(this.rowIndex).length - 1);
                        if (this.listByKind(this.rowIndex).length > spellListRows) {
                            cursorRow = (short) (spellListRows - 1);
                            scrollOffset = (short) (this.listByKind(this.rowIndex).length - spellListRows);
                            break;
                        }
                        cursorRow = (short) (this.listByKind(this.rowIndex).length - 1);
                        scrollOffset = 0;
                    }
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                // Down past the last spell wraps to the first with the window reset. Otherwise the
                // window scrolls once the cursor passes row spellListRows − 1.
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    ++this.subIndex;
                    if (this.subIndex >= this.listByKind(this.rowIndex).length) {
                        this.subIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                        break;
                    }
                    cursorRow++;
                    if (this.listByKind(this.rowIndex).length <= spellListRows) {
                        if (cursorRow >= this.listByKind(this.rowIndex).length) {
                            cursorRow = (short) (this.listByKind(this.rowIndex).length - 1);
                        }
                    } else if (cursorRow >= spellListRows) {
                        cursorRow = (short) (spellListRows - 1);
                        if (++scrollOffset >= this.listByKind(this.rowIndex).length - spellListRows) {
                            scrollOffset = (short) (this.listByKind(this.rowIndex).length - spellListRows);
                        }
                    }
                }
                // Fire opens the target picker only for a spell whose spellData column 1 is 1 and
                // whose cost in column 4 the caster's mp covers. Otherwise the list stays.
                // pickIndex is reset in either case.
                if ((Game.firePressed() || Game.keyPressed(17)) && this.listByKind(this.rowIndex).length > 0) {
                    if (GameData.spellData[this.listByKind(this.rowIndex)[this.subIndex][0]][1] == 1 && Game.entries[this.menuIndex].mp >= GameData.spellData[this.listByKind(this.rowIndex)[this.subIndex][0]][4]) {
                        this.setMode((byte) 11);
                    }
                    this.pickIndex = 0;
                }
                // Back returns to the member picker, or straight to the tab bar when there is one
                // member, because mode 2 is skipped for a single member on the way in as well.
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 2);
                    if (Game.entries.length < 2) {
                        this.setMode((byte) 99);
                        break;
                    }
                }
                break;
            }
            // Target picker for a spell. Sideways keys choose pickIndex among the party. The spell
            // is still identified by menuIndex (caster), rowIndex (kind) and subIndex (row).
            case 11: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    --this.pickIndex;
                    if (this.pickIndex < 0) {
                        this.pickIndex = (byte) (Game.entries.length - 1);
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    ++this.pickIndex;
                    if (this.pickIndex > Game.entries.length - 1) {
                        this.pickIndex = 0;
                    }
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    // The cost in spellData column 4 is paid before the healing is applied.
                    Game.entries[this.menuIndex].mp -= GameData.spellData[this.listByKind(this.rowIndex)[this.subIndex][0]][4];
                    Game.entries[this.menuIndex].setMp(Game.entries[this.menuIndex].mp);
                    // A third of the caster's power, rounded down, is added to every heal: power
                    // 31 adds 10.
                    int bonus = Game.entries[this.menuIndex].getPower() / 3;
                    // Spells of kind 3 heal the whole party
                    if (GameData.spellData[this.listByKind(this.rowIndex)[this.subIndex][0]][0] / 10 % 10 == 3) {
                        for (int j = 0; j < Game.entries.length; ++j) {
                            // The heal is |base × (stored / 10 + 4)| ×
                            // levelTable[1][multiplierColumn] + levelTable[1][baseColumn] + bonus,
                            // where base is spellData column 2 and stored is the spell's value.
                            // For base 5, stored 12, a multiplier of 2, an addend of 4 and a bonus
                            // of 10, this gives 25 × 2 + 4 + 10 = 64.
                            Game.entries[j].hp += Math.abs(GameData.spellData[this.listByKind(this.rowIndex)[this.subIndex][0]][2] * (this.listByKind(this.rowIndex)[this.subIndex][1] / 10 + 1 + 3)) * GameData.levelTable[1][GameData.multiplierColumn] + GameData.levelTable[1][GameData.baseColumn] + bonus;

                            Game.entries[j].setHp(Game.entries[j].hp);
                        }
                    } else {
                        // The single-target branch multiplies the spell base by (level + 3)
                        // before scaling, as the party branch above does: both give the same
                        // amount for the same spell.
                        Game.entries[this.pickIndex].hp += Math.abs(GameData.spellData[this.listByKind(this.rowIndex)[this.subIndex][0]][2] * (this.listByKind(this.rowIndex)[this.subIndex][1] / 10 + 1 + 3)) * GameData.levelTable[1][GameData.multiplierColumn] + GameData.levelTable[1][GameData.baseColumn] + bonus;

                        Game.entries[this.pickIndex].setHp(Game.entries[this.pickIndex].hp);
                    }
                    // After casting, the kind and row are reset and control returns to the member
                    // picker.
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    this.setMode((byte) 2);
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 10);
                    break;
                }
                break;
            }
            // Option popup for slot menuIndex. Vertical keys toggle rowIndex between option 0 (the
            // worker-thread path in mode 13) and option 1 (the path that sets Game.loadMode).
            case 12: {
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = 1;
                    }
                }
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    ++this.rowIndex;
                    if (this.rowIndex > 1) {
                        this.rowIndex = 0;
                    }
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    // Option 1 is refused on a slot whose field 0 equals the marker string that
                    // paintSaveSlots also tests to draw an empty slot.
                    if (Game.saveSlots[this.menuIndex][0].equals("Kh\u00f4ng") && this.rowIndex == 1) {
                        return;
                    }
                    this.subIndex = 0;
                    this.setMode((byte) 13);
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 6);
                    break;
                }
                break;
            }
            // Yes/no popup for the option chosen in mode 12. Sideways keys toggle subIndex; 1
            // returns to the tab bar and 0 carries out the option.
            case 13: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    --this.subIndex;
                    if (this.subIndex < 0) {
                        this.subIndex = 1;
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    ++this.subIndex;
                    if (this.subIndex > 1) {
                        this.subIndex = 0;
                    }
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 12);
                }
                // Without fire the state ends here. Everything below runs only on confirmation.
                if (!(Game.firePressed() || Game.keyPressed(17))) break;
                if (this.subIndex == 1) {
                    this.setMode((byte) 99);
                    break;
                }
                // The chosen slot is published in Game.saveSlot before either path runs, so both
                // paths see it.
                Game.saveSlot = this.menuIndex;
                switch (this.rowIndex) {
                    case 0: {
                        // The old thread reference is dropped and a new NClosure is built around
                        // this menu. Mode 14 is set before start(), so its popup is already the
                        // current state when the thread begins.
                        this.workerThread = null;
                        this.workerThread = new NClosure(this);
                        this.setMode((byte) 14);
                        this.workerThread.start();
                        return;
                    }
                    case 1: {
                        // Option 1 closes the menu and switches the game to state 9 with loadMode
                        // 1.
                        Game.loadMode = 1;
                        Game.menuOpen = false;
                        Game.setState((byte) 9);
                        break;
                    }
                }
                return;
            }
            // Any key dismisses the message and returns to the item page.
            case 15: {
                if (!Game.anyKeyPressed()) break;
                this.setMode((byte) 1);
                break;
            }
        }
    }

    /**
     * Draws the current uiMode. Each case first paints a whole page through one of the page
     * painters, then overlays that mode's cursor, highlight frame or popup. The painters read the
     * same navigation fields handleInput updates.
     */
    public final void paint(Graphics graphics) {
        switch (uiMode) {
            case 0: {
                this.paintOverview(graphics);
                break;
            }
            case 1: {
                this.paintItemPage(graphics);
                if (this.blinkOn(blinkDivisor, 2)) {
                    // Cursor above the kind tabs, 34 px per tab from x 40, so kind 2 sits at x
                    // 108.
                    graphics.drawImage(cursorIcon, 40 + 34 * this.menuIndex, 48, 0);
                } else {
                    graphics.drawImage(cursorIcon, 40 + 34 * this.menuIndex, 47, 0);
                }
                // A list that fits places the row cursor at 139 + 25 * rowIndex. A scrolled list
                // measures from scrollOffset instead: rowIndex 4 at offset 3 is drawn at 139 + 25
                // = 164.
                if (this.items.length <= this.visibleRows) {
                    if (this.items.length > 0) {
                        if (this.blinkOn(blinkDivisor, 2)) {
                            Util.drawTransformed(graphics, cursorIcon, 22, 139 + 25 * this.rowIndex, 0, Util.SIDEWAYS);
                            break;
                        }
                        Util.drawTransformed(graphics, cursorIcon, 21, 139 + 25 * this.rowIndex, 0, Util.SIDEWAYS);
                        break;
                    }
                    break;
                }
                if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 22, 139 + 25 * (this.rowIndex - scrollOffset), 0, Util.SIDEWAYS);
                    break;
                }
                Util.drawTransformed(graphics, cursorIcon, 21, 139 + 25 * (this.rowIndex - scrollOffset), 0, Util.SIDEWAYS);
                break;
            }
            case 2: {
                this.paintSkillDetail(graphics);
                // With selecting true and selected −1, drawTabs covers all three kind icons with
                // selectMark, since focus is on the members, not the kinds.
                drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, (byte) -1, true, this.topTab);
                if (this.blinkOn(blinkDivisor, 2)) {
                    // Member cursor at 60 + 76 * index, close to the 76.67-px spacing of the party
                    // bars below.
                    graphics.drawImage(cursorIcon, 60 + 76 * this.menuIndex, screenHeight - 55, 0);
                    break;
                }
                graphics.drawImage(cursorIcon, 60 + 76 * this.menuIndex, screenHeight - 54, 0);
                break;
            }
            case 3: {
                this.paintTechniqueList(graphics);
                // Same fitting-versus-scrolled rule as the item page, but the list starts at y 83
                // and the window is techniqueListRows.
                if (Game.entries[this.menuIndex].techniques.length <= techniqueListRows) {
                    if (Game.entries[this.menuIndex].techniques.length > 0) {
                        if (this.blinkOn(blinkDivisor, 2)) {
                            Util.drawTransformed(graphics, cursorIcon, 22, 83 + 25 * this.rowIndex, 0, Util.SIDEWAYS);
                        } else {
                            Util.drawTransformed(graphics, cursorIcon, 21, 83 + 25 * this.rowIndex, 0, Util.SIDEWAYS);
                        }
                    }
                } else if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 22, 83 + 25 * (this.rowIndex - scrollOffset), 0, Util.SIDEWAYS);
                } else {
                    Util.drawTransformed(graphics, cursorIcon, 21, 83 + 25 * (this.rowIndex - scrollOffset), 0, Util.SIDEWAYS);
                }
                if (Game.entries.length <= 1) break;
                if (this.blinkOn(blinkDivisor, 2)) {
                    graphics.drawImage(cursorIcon, 60 + 76 * this.menuIndex, screenHeight - 55, 0);
                    break;
                }
                graphics.drawImage(cursorIcon, 60 + 76 * this.menuIndex, screenHeight - 54, 0);
                break;
            }
            case 4: {
                this.paintEquipPage(graphics);
                if (this.blinkOn(blinkDivisor, 2)) {
                    // Slot cursor y is 77 + 200 * (visible row + 1) / 7. Visible rows 0, 1 and 2
                    // give 105, 134 and 162, in step with the slot images of paintEquipPage.
                    Util.drawTransformed(graphics, cursorIcon, 27, 77 + 200 * (this.rowIndex - pageScrollOffset + 1) / 7, 3, Util.SIDEWAYS);
                } else {
                    Util.drawTransformed(graphics, cursorIcon, 26, 77 + 200 * (this.rowIndex - pageScrollOffset + 1) / 7, 3, Util.SIDEWAYS);
                }
                if (Game.entries.length <= 1) break;
                if (this.blinkOn(blinkDivisor, 2)) {
                    graphics.drawImage(cursorIcon, 60 + 76 * this.menuIndex, screenHeight - 55, 0);
                    break;
                }
                graphics.drawImage(cursorIcon, 60 + 76 * this.menuIndex, screenHeight - 54, 0);
                break;
            }
            case 5: {
                this.paintQuestLog(graphics);
                // With no active quests there is no row to point at, so the method returns before
                // drawing the cursor.
                if (this.availableEntries.length < 1) {
                    return;
                }
                if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 22, 59 + 25 * this.menuIndex, 0, Util.SIDEWAYS);
                    break;
                }
                Util.drawTransformed(graphics, cursorIcon, 21, 59 + 25 * this.menuIndex, 0, Util.SIDEWAYS);
                break;
            }
            case 6: {
                this.paintSaveSlots(graphics);
                if (this.blinkOn(blinkDivisor, 2)) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(10975283);
                }
                // The highlight follows cursorRow, not the slot number, because only two slots are
                // on screen and each takes 71 px.
                GameMenu.drawFrame(graphics, 23, 54 + 71 * cursorRow, 283, 52);
                break;
            }
            case 7: {
                this.paintItemPage(graphics);
                // The item's kind tab stays lit while the other kinds are greyed, and a white
                // frame marks the item being used.
                drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.menuIndex, true, this.topTab);
                graphics.setColor(16777215);
                if (this.items.length <= this.visibleRows) {
                    if (this.items.length > 0) {
                        GameMenu.drawFrame(graphics, 30, 133 + 25 * this.rowIndex, 100, 22);
                    }
                } else {
                    GameMenu.drawFrame(graphics, 30, 133 + 25 * (this.rowIndex - scrollOffset), 100, 22);
                }
                // The two whole-party ids put a cursor on every member, matching the loop in mode
                // 7 that applies them to the whole party.
                short itemId = this.gameData.itemTable[this.itemData[this.rowIndex][0]][0];
                if (itemId == 6301 || itemId == 6302) {
                    for (int i = 0; i < Game.entries.length; ++i) {
                        if (this.blinkOn(blinkDivisor, 2)) {
                            graphics.drawImage(cursorIcon, 60 + i * 76, screenHeight - 55, 0);
                        } else {
                            graphics.drawImage(cursorIcon, 60 + i * 76, screenHeight - 54, 0);
                        }
                    }
                    break;
                }
                if (this.blinkOn(blinkDivisor, 2)) {
                    graphics.drawImage(cursorIcon, 60 + 76 * this.subIndex, screenHeight - 55, 0);
                    break;
                }
                graphics.drawImage(cursorIcon, 60 + 76 * this.subIndex, screenHeight - 54, 0);
                break;
            }
            case 8: {
                this.paintEquipChoice(graphics);
                if (this.items.length <= this.visibleRows) {
                    if (this.items.length > 0) {
                        if (this.blinkOn(blinkDivisor, 2)) {
                            Util.drawTransformed(graphics, cursorIcon, 22, 139 + 25 * this.subIndex, 0, Util.SIDEWAYS);
                        } else {
                            Util.drawTransformed(graphics, cursorIcon, 21, 139 + 25 * this.subIndex, 0, Util.SIDEWAYS);
                        }
                    }
                } else if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 22, 139 + 25 * (this.subIndex - scrollOffset), 0, Util.SIDEWAYS);
                } else {
                    Util.drawTransformed(graphics, cursorIcon, 21, 139 + 25 * (this.subIndex - scrollOffset), 0, Util.SIDEWAYS);
                }
                // Every member strip except the one being equipped is dimmed.
                for (int i = 0; i < Game.entries.length; ++i) {
                    if (this.menuIndex == i) continue;
                    GameMenu.dimMemberStrip(graphics, 5 + i * 76, 268, 75, 30);
                }
                break;
            }
            case 9: {
                this.paintEquipChoice(graphics);
                graphics.setColor(16777215);
                if (this.items.length <= this.visibleRows) {
                    if (this.items.length > 0) {
                        GameMenu.drawFrame(graphics, 30, 133 + 25 * this.subIndex, 100, 22);
                    }
                } else {
                    GameMenu.drawFrame(graphics, 30, 133 + 25 * (this.subIndex - scrollOffset), 100, 22);
                }
                for (int i = 0; i < Game.entries.length; ++i) {
                    if (this.menuIndex == i) continue;
                    GameMenu.dimMemberStrip(graphics, 5 + i * 76, 268, 75, 30);
                }
                // The question is drawn only once drawDialog reports the popup fully open, so text
                // never lands on a box that is still growing.
                if (!this.drawDialog(graphics, 110, 100, 100, 60)) break;
                graphics.setColor(0);
                graphics.drawString("Trang b\u1ecb?", 160, 120, 17);
                break;
            }
            case 10: {
                this.paintSkillDetail(graphics);
                // The kind cursor uses the same 34-px tab spacing as the item page, driven by
                // rowIndex.
                if (this.blinkOn(blinkDivisor, 2)) {
                    graphics.drawImage(cursorIcon, 40 + 34 * this.rowIndex, 48, 0);
                } else {
                    graphics.drawImage(cursorIcon, 40 + 34 * this.rowIndex, 47, 0);
                }
                // The cursor uses the unscrolled position only when the list is shorter than the
                // visible rows. The list painter switches to scrolling at a different threshold
                // (more than spellListRows).
                if (this.listByKind(this.rowIndex).length > 0) {
                    if (this.listByKind(this.rowIndex).length < spellListRows) {
                        if (this.blinkOn(blinkDivisor, 2)) {
                            Util.drawTransformed(graphics, cursorIcon, 22, 139 + 25 * this.subIndex, 0, Util.SIDEWAYS);
                        } else {
                            Util.drawTransformed(graphics, cursorIcon, 21, 139 + 25 * this.subIndex, 0, Util.SIDEWAYS);
                        }
                    } else if (this.blinkOn(blinkDivisor, 2)) {
                        Util.drawTransformed(graphics, cursorIcon, 22, 139 + 25 * (this.subIndex - scrollOffset), 0, Util.SIDEWAYS);
                    } else {
                        Util.drawTransformed(graphics, cursorIcon, 21, 139 + 25 * (this.subIndex - scrollOffset), 0, Util.SIDEWAYS);
                    }
                }
                for (int i = 0; i < Game.entries.length; ++i) {
                    if (this.menuIndex == i) continue;
                    GameMenu.dimMemberStrip(graphics, 5 + i * 76, 268, 75, 30);
                }
                break;
            }
            case 11: {
                this.paintSkillDetail(graphics);
                drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.rowIndex, true, this.topTab);
                graphics.setColor(16777215);
                // The frame marks the spell being cast, placed by the same rule as the mode 10
                // cursor.
                if (this.listByKind(this.rowIndex).length > 0) {
                    if (this.listByKind(this.rowIndex).length < spellListRows) {
                        GameMenu.drawFrame(graphics, 30, 128 + 25 * this.subIndex, 100, 22);
                    } else {
                        GameMenu.drawFrame(graphics, 30, 128 + 25 * (this.subIndex - scrollOffset), 100, 22);
                    }
                }
                // Spells of kind 2 target one member, the others the whole party
                if (GameData.spellData[this.listByKind(this.rowIndex)[this.subIndex][0]][0] / 10 % 10 == 2) {
                    if (this.blinkOn(blinkDivisor, 2)) {
                        graphics.drawImage(cursorIcon, 60 + 76 * this.pickIndex, screenHeight - 55, 0);
                        break;
                    }
                    graphics.drawImage(cursorIcon, 60 + 76 * this.pickIndex, screenHeight - 54, 0);
                    break;
                }
                for (int i = 0; i < Game.entries.length; ++i) {
                    if (this.blinkOn(blinkDivisor, 2)) {
                        graphics.drawImage(cursorIcon, 60 + i * 76, screenHeight - 55, 0);
                    } else {
                        graphics.drawImage(cursorIcon, 60 + i * 76, screenHeight - 54, 0);
                    }
                }
                break;
            }
            case 12: {
                this.paintSaveSlots(graphics);
                if (!this.drawDialog(graphics, 92, 70, 140, 100)) break;
                graphics.setColor(0);
                graphics.drawString("L\u01b0u", 165, 90, 17);
                // Option 1 is greyed for an empty slot, matching the refusal in mode 12's input.
                if (Game.saveSlots[this.menuIndex][0].equals("Kh\u00f4ng")) {
                    graphics.setColor(8947848);
                }
                graphics.drawString("\u0110\u1ecdc \u0111\u1ebfn", 165, 130, 17);
                if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 130, 95 + 40 * this.rowIndex, 0, Util.SIDEWAYS);
                    break;
                }
                Util.drawTransformed(graphics, cursorIcon, 129, 95 + 40 * this.rowIndex, 0, Util.SIDEWAYS);
                break;
            }
            case 13: {
                this.paintSaveSlots(graphics);
                if (this.drawDialog(graphics, 92, 70, 140, 100)) {
                    graphics.setColor(0);
                    if (this.rowIndex == 0) {
                        graphics.drawString("L\u01b0u tr\u1eef?", 165, 90, 17);
                    } else {
                        graphics.drawString("\u0110\u1ecdc \u0111\u1ebfn ghi ch\u00e9p?", 165, 90, 17);
                    }
                    graphics.drawString("C\u00f3", 135, 130, 17);
                    graphics.drawString("Ko", 195, 130, 17);
                }
                if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 110 + 60 * this.subIndex, 135, 0, Util.SIDEWAYS);
                    break;
                }
                Util.drawTransformed(graphics, cursorIcon, 109 + 60 * this.subIndex, 135, 0, Util.SIDEWAYS);
                break;
            }
            case 14: {
                this.paintSaveSlots(graphics);
                if (!this.drawDialog(graphics, 92, 70, 140, 100)) break;
                graphics.setColor(0);
                graphics.drawString("\u0110ang L\u01b0u", 165, 110, 17);
                break;
            }
            case 15: {
                this.paintItemPage(graphics);
                if (!this.drawDialog(graphics, 90, 100, 140, 60)) break;
                graphics.setColor(0);
                // The message follows pendingEffect: 80 and 81 have their own texts and any other
                // code, in practice 82, gets the third.
                if (this.pendingEffect == 80) {
                    graphics.drawString("Vi\u00eam Ch\u00fa ti\u00ean thu\u1eadt k\u00edch ho\u1ea1t!", 160, 120, 17);
                    break;
                }
                if (this.pendingEffect == 81) {
                    graphics.drawString("L\u00f4i Ch\u00fa ti\u00ean thu\u1eadt k\u00edch ho\u1ea1t!", 160, 120, 17);
                    break;
                }
                graphics.drawString("B\u0103ng Ch\u00fa ti\u00ean thu\u1eadt k\u00edch ho\u1ea1t!", 160, 120, 17);
                break;
            }
            case 99: {
                // Tab bar focused: show the page of the highlighted tab greyed out
                switch (this.topTab) {
                    // Each page painter checks for uiMode 99 and draws its list text grey, so the
                    // previewed page looks inactive.
                    case 0: {
                        this.paintOverview(graphics);
                        return;
                    }
                    case 1: {
                        this.paintItemPage(graphics);
                        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, (byte) -1, true, this.topTab);
                        return;
                    }
                    case 2: {
                        this.paintSkillDetail(graphics);
                        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, (byte) -1, true, this.topTab);
                        return;
                    }
                    case 3: {
                        this.paintTechniqueList(graphics);
                        return;
                    }
                    case 4: {
                        this.paintEquipPage(graphics);
                        return;
                    }
                    case 5: {
                        this.paintQuestLog(graphics);
                        return;
                    }
                    case 6: {
                        this.paintSaveSlots(graphics);
                        return;
                    }
                }
                break;
            }
        }
    }

    // === RENDERING =============================================================

    /**
     * Status page: one panel per party member with element icon and stats.
     */
    private void paintOverview(Graphics graphics) {
        this.paintFrame(graphics);
        int i = 0;
        while (i < Game.entries.length) {
            // Columns are (screenWidth − 4) / 3 px wide from x 4. On a 320-px screen that is 105,
            // so member 1's panel starts at x 109.
            drawTabs(graphics, 4 + (screenWidth - 4) / 3 * i, 45, (screenWidth - 4) / 3 - 3, screenHeight - 100, 0, this.topTab, false, this.topTab);
            graphics.setColor(10975283);
            GameMenu.drawFrame(graphics, 8 + (screenWidth - 4) / 3 * i, 78, (screenWidth - 4) / 3 - 11, screenHeight - 136);
            // The banner row is chosen by role, 11 px per row, not by the member's position in the
            // party.
            Util.drawRegion(0, Game.entries[i].role * 11, 35, 11, 35 + (screenWidth - 4) / 3 * i, 57, graphics, nameBanner, 0, 0);
            if (Game.entries[i].role == 0) {
                graphics.drawImage(fireElemIcon, 12 + (screenWidth - 4) / 3 * i, screenHeight - 160, 0);
            }
            if (Game.entries[i].role == 1) {
                graphics.drawImage(thunderElemIcon, 12 + (screenWidth - 4) / 3 * i, screenHeight - 160, 0);
            }
            if (Game.entries[i].role == 2) {
                graphics.drawImage(waterElemIcon, 12 + (screenWidth - 4) / 3 * i, screenHeight - 160, 0);
            }
            // Each label is an 11-px cell of statLabelStrip taken at a multiple of 11. The two
            // 33-px cells at 99 and 132 sit beside the experience and next-experience values.
            Util.drawRegion(0, 0, 11, 11, 14 + (screenWidth - 4) / 3 * i, screenHeight - 130, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(11, 0, 11, 11, 14 + (screenWidth - 4) / 3 * i, screenHeight - 116, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(22, 0, 11, 11, 41 + (screenWidth - 4) / 3 * i, screenHeight - 160, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(33, 0, 11, 11, 73 + (screenWidth - 4) / 3 * i, screenHeight - 160, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(44, 0, 11, 11, 41 + (screenWidth - 4) / 3 * i, screenHeight - 146, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(55, 0, 11, 11, 73 + (screenWidth - 4) / 3 * i, screenHeight - 146, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(66, 0, 11, 11, 61 + (screenWidth - 4) / 3 * i, screenHeight - 126, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(77, 0, 11, 11, 41 + (screenWidth - 4) / 3 * i, screenHeight - 110, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(88, 0, 11, 11, 77 + (screenWidth - 4) / 3 * i, screenHeight - 110, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(99, 0, 33, 11, 37 + (screenWidth - 4) / 3 * i, screenHeight - 87, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(132, 0, 33, 11, 37 + (screenWidth - 4) / 3 * i, screenHeight - 73, graphics, statLabelStrip, 0, 0);
            // drawNumber writes right to left from x, so x is moved right by 5 px per digit. A
            // level of 12 starts at base + 10 and its last digit is drawn first.
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].level, 12 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].level) * 5, screenHeight - 100);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getPower(), 54 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getPower()) * 5, screenHeight - 158);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getAttack(), 86 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getAttack()) * 5, screenHeight - 158);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getDefense(), 54 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getDefense()) * 5, screenHeight - 144);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getSpeed(), 86 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getSpeed()) * 5, screenHeight - 144);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getLuck(), 74 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getLuck()) * 5, screenHeight - 124);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getEvasion(), 54 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getEvasion()) * 5, screenHeight - 108);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getCritical(), 90 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getCritical()) * 5, screenHeight - 108);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].experience, 73 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].experience) * 5, screenHeight - 85);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getNextExp(), 73 + (screenWidth - 4) / 3 * i + GameMenu.digitCount(Game.entries[i].getNextExp()) * 5, screenHeight - 71);
            ++i;
        }
    }

    /**
     * Loads the equipped-names table and caches the seven stats shown for member menuIndex. Both
     * equipment painters read only these copies.
     */
    private void loadStats() {
        // The equipped-names table holds six rows per role, read as slot + 6 * role by
        // paintEquipPage.
        items = gameData.equippedNames();
        cachedPower = Game.entries[menuIndex].getPower();
        cachedDefense = Game.entries[menuIndex].getDefense();
        cachedAttack = Game.entries[menuIndex].getAttack();
        cachedSpeed = Game.entries[menuIndex].getSpeed();
        cachedCrit = Game.entries[menuIndex].getCritical();
        cachedLuck = Game.entries[menuIndex].getLuck();
        cachedEvade = Game.entries[menuIndex].getEvasion();
    }

    /**
     * Equipment page: the six slots with their equipped items, the selected
     * item's texts and the member's stats.
     */
    private void paintEquipPage(Graphics graphics) {
        this.paintFrame(graphics);
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 0, this.rowIndex, false, this.topTab);
        GameMenu.drawPanel(graphics, 152, 47, 83, 88);
        GameMenu.drawPanel(graphics, 152, 137, 163, 48);
        graphics.setColor(255, 219, 139);
        graphics.drawString(this.categoryNames[this.rowIndex], 75, 55, 17);
        graphics.setColor(10975283);
        GameMenu.drawFrame(graphics, 8, 80, 138, 100);
        // All six images are recreated on every call. Slots 4 and 5 share the itemFrame source.
        this.imageCache[0] = Image.createImage(tabIconH);
        this.imageCache[1] = Image.createImage(clothesFrame);
        this.imageCache[2] = Image.createImage(headBar);
        this.imageCache[3] = Image.createImage(tabIconE);
        this.imageCache[4] = Image.createImage(itemFrame);
        this.imageCache[5] = Image.createImage(itemFrame);
        // The equipment page shows pageSize rows starting at pageScrollOffset out of the six slots.
        // The six cached images are indexed by slot.
        int i = pageScrollOffset;
        while (i < pageSize + pageScrollOffset) {
            graphics.drawImage(this.imageCache[i], 43, 79 + 200 * (i - pageScrollOffset + 1) / 7, 3);
            graphics.setColor(14069604);
            graphics.fillRoundRect(62, 67 + 200 * (i - pageScrollOffset + 1) / 7, 80, 22, 15, 15);
            graphics.setColor(10975288);
            graphics.drawRoundRect(62, 67 + 200 * (i - pageScrollOffset + 1) / 7, 80, 22, 15, 15);
            if (GameMenu.uiMode == 99) {
                graphics.setColor(8947848);
            } else {
                graphics.setColor(0);
            }
            // Equipped names are found at slot + 6 * role, so role 1 in slot 2 reads row 8.
            graphics.drawString(this.items[i + 6 * Game.entries[this.menuIndex].role][0], 70, 69 + 200 * (i - pageScrollOffset + 1) / 7, 0);
            ++i;
        }
        graphics.setClip(9, 82, 10, 90);
        graphics.drawImage(scrollBar, 9, 82, 0);
        graphics.setClip(9, 172, 10, 20);
        graphics.drawImage(scrollBar, 9, 180, 36);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The thumb sits at y 165 when pageScrollOffset equals 6 − visibleRows. Otherwise it moves
        // 58 px over 6 − pageSize steps: offset 1 gives 107 + 19 = 126, and offset 3 gives 107 +
        // 58 = 165.
        if (pageScrollOffset == 6 - this.visibleRows) {
            graphics.drawImage(scrollThumb, 10, 165, 0);
        } else {
            graphics.drawImage(scrollThumb, 10, 107 + pageScrollOffset * 58 / (6 - this.pageSize), 0);
        }
        // Column 2 is wrapped at 75 px for the narrow upper panel and column 1 at 150 px for the
        // wide lower panel.
        String[] lines = GameScene.wrapText(this.items[this.rowIndex + 6 * Game.entries[this.menuIndex].role][2], 75, 0);
        for (int j = 0; j < lines.length; ++j) {
            graphics.drawString(lines[j], 155, 50 + j * lineGap, 0);
        }
        String[] lines2 = GameScene.wrapText(this.items[this.rowIndex + 6 * Game.entries[this.menuIndex].role][1], 150, 0);
        for (int j = 0; j < lines2.length; ++j) {
            graphics.drawString(lines2[j], 155, 140 + j * lineGap, 0);
        }
        // The highlighted slot's equipped name is stored for paintEquipChoice, which draws it as
        // its heading.
        this.selectedName = this.items[this.rowIndex + 6 * Game.entries[this.menuIndex].role][0];
        Util.drawRegion(22, 0, 11, 11, 245, 47, graphics, statIcons, 0, 0);
        Util.drawRegion(33, 0, 11, 11, 245, 60, graphics, statIcons, 0, 0);
        Util.drawRegion(44, 0, 11, 11, 245, 73, graphics, statIcons, 0, 0);
        Util.drawRegion(55, 0, 11, 11, 245, 86, graphics, statIcons, 0, 0);
        Util.drawRegion(66, 0, 11, 11, 265, 99, graphics, statIcons, 0, 0);
        Util.drawRegion(77, 0, 11, 11, 245, 112, graphics, statIcons, 0, 0);
        Util.drawRegion(88, 0, 11, 11, 286, 112, graphics, statIcons, 0, 0);
        graphics.setColor(256);
        graphics.drawLine(GameMenu.screenWidth - 1, 30, GameMenu.screenWidth - 1, 100);
        graphics.drawLine(GameMenu.screenWidth - 3, 30, GameMenu.screenWidth - 3, 100);
        graphics.setColor(16692816);
        graphics.drawLine(GameMenu.screenWidth - 2, 30, GameMenu.screenWidth - 2, 100);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedPower, 270, 49);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedAttack, 270, 62);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedDefense, 270, 75);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedSpeed, 270, 88);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedLuck, 290, 101);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedEvade, 266, 114);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedCrit, 307, 114);
    }

    /**
     * Equipment choice: rows with owned counts, the selected item's texts and
     * the member's stats with the preview delta arrows.
     */
    private void paintEquipChoice(Graphics graphics) {
        this.paintFrame(graphics);
        // With selecting false and count 0, drawTabs draws only the header panel. The selected
        // argument is not read on that path.
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 0, this.subIndex, false, this.topTab);
        GameMenu.drawPanel(graphics, 152, 47, 78, 88);
        GameMenu.drawPanel(graphics, 152, 137, 163, 48);
        graphics.setColor(255, 219, 139);
        graphics.drawString(this.categoryNames[this.rowIndex], 75, 55, 17);
        graphics.setColor(10975283);
        GameMenu.drawFrame(graphics, 8, 80, 138, 20);
        GameMenu.drawFrame(graphics, 8, 105, 138, screenHeight - 163);
        graphics.setColor(7484421);
        graphics.drawString(this.selectedName, 140, 100, 72);
        // Guide lines are drawn 25 px apart for as many rows as fit: (screenHeight − 165) / 25.
        for (int i = 0; i < (screenHeight - 165) / 25; ++i) {
            graphics.drawLine(30, 130 + i * 25, 130, 130 + i * 25);
        }
        Util.drawRegion(0, 12 * digitHeight, digitWidth, digitHeight, 35, 117, graphics, numberFont, 0, 0);
        Util.drawRegion(0, 13 * digitHeight, digitWidth, digitHeight, 105, 117, graphics, numberFont, 0, 0);
        graphics.setColor(7484421);
        int i;
        int j;
        if (this.items.length <= this.visibleRows) {
            for (i = 0; i < this.items.length; ++i) {
                graphics.setColor(0);
                // The mask is taken per row, and items the member cannot wear are drawn grey.
                this.elementMask = (short) (this.gameData.equipTable[this.itemData[i][0]][0] / 10 % 10);
                if ((this.elementMask >> Game.entries[this.menuIndex].role & 1) == 0) {
                    graphics.setColor(8947848);
                }
                graphics.drawString(this.items[i][0], 35, 153 + i * 25, 68);
                graphics.drawString("" + this.itemData[i][1], 130, 153 + i * 25, 72);
            }
        } else {
            for (j = GameMenu.scrollOffset; j < this.visibleRows + GameMenu.scrollOffset; ++j) {
                graphics.setColor(0);
                this.elementMask = (short) (this.gameData.equipTable[this.itemData[j][0]][0] / 10 % 10);
                if ((this.elementMask >> Game.entries[this.menuIndex].role & 1) == 0) {
                    graphics.setColor(8947848);
                }
                graphics.drawString(this.items[j][0], 35, 153 + 25 * (j - GameMenu.scrollOffset), 68);
                graphics.drawString("" + this.itemData[j][1], 130, 153 + 25 * (j - GameMenu.scrollOffset), 72);
            }
            graphics.setClip(9, 106, 10, 56);
            graphics.drawImage(scrollBar, 9, 106, 0);
            graphics.setClip(9, 162, 10, 20);
            graphics.drawImage(scrollBar, 9, 182, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The thumb sits at y 165 at the end of the list. Otherwise it travels 35 px: 6 items
            // in a 2-row window at offset 2 give 130 + 70 / 4 = 147.
            if (GameMenu.scrollOffset == this.items.length - this.visibleRows) {
                graphics.drawImage(scrollThumb, 10, 165, 0);
            } else {
                graphics.drawImage(scrollThumb, 10, 130 + GameMenu.scrollOffset * 35 / (this.items.length - this.visibleRows), 0);
            }
        }
        if (this.items.length > 0) {
            graphics.setColor(0);
            this.elementMask = (short) (this.gameData.equipTable[this.itemData[this.subIndex][0]][0] / 10 % 10);
            if ((this.elementMask >> Game.entries[this.menuIndex].role & 1) == 0) {
                graphics.setColor(8947848);
            }
            String[] lines = GameScene.wrapText(this.items[this.subIndex][2], 75, 0);
            for (i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 50 + i * lineGap, 0);
            }
            lines = GameScene.wrapText(this.items[this.subIndex][1], 150, 0);
            for (i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 140 + i * lineGap, 0);
            }
        }
        Util.drawRegion(22, 0, 11, 11, 237, 47, graphics, statIcons, 0, 0);
        Util.drawRegion(33, 0, 11, 11, 237, 60, graphics, statIcons, 0, 0);
        Util.drawRegion(44, 0, 11, 11, 237, 73, graphics, statIcons, 0, 0);
        Util.drawRegion(55, 0, 11, 11, 237, 86, graphics, statIcons, 0, 0);
        Util.drawRegion(66, 0, 11, 11, 257, 99, graphics, statIcons, 0, 0);
        Util.drawRegion(77, 0, 11, 11, 237, 112, graphics, statIcons, 0, 0);
        Util.drawRegion(88, 0, 11, 11, 278, 112, graphics, statIcons, 0, 0);
        graphics.setColor(256);
        graphics.drawLine(GameMenu.screenWidth - 1, 30, GameMenu.screenWidth - 1, 100);
        graphics.drawLine(GameMenu.screenWidth - 3, 30, GameMenu.screenWidth - 3, 100);
        graphics.setColor(16692816);
        graphics.drawLine(GameMenu.screenWidth - 2, 30, GameMenu.screenWidth - 2, 100);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedPower, 262, 49);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedAttack, 262, 62);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedDefense, 262, 75);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedSpeed, 262, 88);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedLuck, 282, 101);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedEvade, 258, 114);
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedCrit, 299, 114);
        if (this.items.length == 0) {
            return;
        }
        // The preview is drawn only for an item the member can wear. Each stat shows cached +
        // delta, with the up cell for a gain and the down cell for a loss.
        this.elementMask = (short) (this.gameData.equipTable[this.itemData[this.subIndex][0]][0] / 10 % 10);
        if ((this.elementMask >> Game.entries[this.menuIndex].role & 1) != 0) {
            // Power 40 with a delta of −3 draws 37 at x 284 and the x-5 arrow cell at 263.
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedPower + this.previewStats[1], 284, 49);
            if (this.previewStats[1] > 0) {
                Util.drawRegion(0, 0, 5, 7, 263, 49, graphics, equipArrowUp, 0, 0);
            } else if (this.previewStats[1] < 0) {
                Util.drawRegion(5, 0, 5, 7, 263, 49, graphics, equipArrowUp, 0, 0);
            }
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedAttack + this.previewStats[2], 284, 62);
            if (this.previewStats[2] > 0) {
                Util.drawRegion(0, 0, 5, 7, 263, 62, graphics, equipArrowUp, 0, 0);
            } else if (this.previewStats[2] < 0) {
                Util.drawRegion(5, 0, 5, 7, 263, 62, graphics, equipArrowUp, 0, 0);
            }
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedDefense + this.previewStats[4], 284, 75);
            if (this.previewStats[4] > 0) {
                Util.drawRegion(0, 0, 5, 7, 263, 75, graphics, equipArrowUp, 0, 0);
            } else if (this.previewStats[4] < 0) {
                Util.drawRegion(5, 0, 5, 7, 263, 75, graphics, equipArrowUp, 0, 0);
            }
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedSpeed + this.previewStats[3], 284, 88);
            if (this.previewStats[3] > 0) {
                Util.drawRegion(0, 0, 5, 7, 263, 88, graphics, equipArrowUp, 0, 0);
            } else if (this.previewStats[3] < 0) {
                Util.drawRegion(5, 0, 5, 7, 263, 88, graphics, equipArrowUp, 0, 0);
            }
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedLuck + this.previewStats[6], 304, 101);
            if (this.previewStats[6] > 0) {
                Util.drawRegion(0, 0, 5, 7, 283, 101, graphics, equipArrowUp, 0, 0);
            } else if (this.previewStats[6] < 0) {
                Util.drawRegion(5, 0, 5, 7, 283, 101, graphics, equipArrowUp, 0, 0);
            }
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedEvade + this.previewStats[5], 275, 114);
            if (this.previewStats[5] > 0) {
                Util.drawRegion(0, 0, 5, 7, 259, 114, graphics, equipArrowUp, 0, 0);
            } else if (this.previewStats[5] < 0) {
                Util.drawRegion(5, 0, 5, 7, 259, 114, graphics, equipArrowUp, 0, 0);
            }
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.cachedCrit + this.previewStats[7], 316, 114);
            if (this.previewStats[7] > 0) {
                Util.drawRegion(0, 0, 5, 7, 300, 114, graphics, equipArrowUp, 0, 0);
            } else if (this.previewStats[7] < 0) {
                Util.drawRegion(5, 0, 5, 7, 300, 114, graphics, equipArrowUp, 0, 0);
            }
        }
    }

    // === GAME LOGIC ============================================================

    private void loadCategory() {
        // Points items at the names and itemData at the inventory array itself for kind menuIndex,
        // so the counts the item page shows are the live inventory values.
        switch (this.menuIndex) {
            case 0: {
                // Index 0 reads recoveryItems, 1 attackItems and 2 miscItems, in the same order as
                // itemKindNames.
                this.items = this.gameData.namesOf(this.gameData.recoveryItems);
                this.itemData = this.gameData.recoveryItems;
                break;
            }
            case 1: {
                this.items = this.gameData.namesOf(this.gameData.attackItems);
                this.itemData = this.gameData.attackItems;
                break;
            }
            case 2: {
                this.items = this.gameData.namesOf(this.gameData.miscItems);
                this.itemData = this.gameData.miscItems;
                break;
            }
        }
    }

    /**
     * Item page: kind tabs, list with scrollbar and the selected item's texts.
     */
    private void paintItemPage(Graphics graphics) {
        this.paintFrame(graphics);
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.menuIndex, false, this.topTab);
        GameMenu.drawPanel(graphics, 152, 45, 163, 85);
        GameMenu.drawPanel(graphics, 152, 132, 163, 53);
        graphics.setColor(10975283);
        GameMenu.drawFrame(graphics, 8, 80, 138, 20);
        graphics.setColor(7484421);
        // The heading comes from itemKindNames[menuIndex], right-aligned on the baseline (anchor
        // 72) at x 140.
        graphics.drawString(this.itemKindNames[this.menuIndex], 140, 100, 72);
        graphics.setColor(10975283);
        GameMenu.drawFrame(graphics, 8, 105, 138, screenHeight - 165);
        for (int i = 0; i < (screenHeight - 165) / 25; ++i) {
            graphics.drawLine(30, 130 + i * 25, 135, 130 + i * 25);
        }
        // Rows 12 and 13 of numberFont serve as the two column headers above the name and count
        // columns.
        Util.drawRegion(0, 12 * digitHeight, digitWidth, digitHeight, 35, 117, graphics, numberFont, 0, 0);
        Util.drawRegion(0, 13 * digitHeight, digitWidth, digitHeight, 105, 117, graphics, numberFont, 0, 0);
        if (GameMenu.uiMode == 99) {
            graphics.setColor(8947848);
        } else {
            graphics.setColor(0);
        }
        int i;
        // A list that fits is drawn from row 0. A longer list draws visibleRows rows from
        // scrollOffset and adds the scroll bar.
        if (this.items.length <= this.visibleRows) {
            for (i = 0; i < this.items.length; ++i) {
                graphics.drawString(this.items[i][0], 35, 153 + i * 25, 68);
                graphics.drawString("" + this.itemData[i][1], 130, 153 + i * 25, 72);
            }
        } else {
            for (int j = GameMenu.scrollOffset; j < this.visibleRows + GameMenu.scrollOffset; ++j) {
                graphics.drawString(this.items[j][0], 35, 153 + 25 * (j - GameMenu.scrollOffset), 68);
                graphics.drawString("" + this.itemData[j][1], 130, 153 + 25 * (j - GameMenu.scrollOffset), 72);
            }
            graphics.setClip(9, 106, 10, 74);
            graphics.drawImage(scrollBar, 9, 106, 0);
            graphics.setClip(9, 160, 10, 20);
            graphics.drawImage(scrollBar, 9, 180, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The thumb sits at y 164 at the end of the list. Otherwise it travels 34 px over the
            // possible offsets.
            if (GameMenu.scrollOffset == this.items.length - this.visibleRows) {
                graphics.drawImage(scrollThumb, 10, 164, 0);
            } else {
                graphics.drawImage(scrollThumb, 10, 130 + GameMenu.scrollOffset * 34 / (this.items.length - this.visibleRows), 0);
            }
        }
        if (this.items.length > 0) {
            // Column 1 of the highlighted item goes in the upper panel and column 2 in the lower,
            // both wrapped at 150 px.
            String[] lines = GameScene.wrapText(this.items[this.rowIndex][1], 150, 0);
            for (i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 48 + i * lineGap, 0);
            }
            lines = GameScene.wrapText(this.items[this.rowIndex][2], 150, 0);
            for (i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 135 + i * lineGap, 0);
            }
        }
    }

    /**
     * Spells of the selected member whose kind code (id / 100) matches the tab:
     * 0 = 31, 1 = 30, 2 = 32.
     */
    private short[][] listByKind(byte tab) {
        int j;
        // Rows are {spell index, stored value}, copied from the member's spells in their original
        // order. The buffer is trimmed to the match count before it is returned.
        short[][] result = new short[5][2];
        int count = 0;
        for (j = 0; j < Game.entries[this.menuIndex].spells.length; ++j) {
            switch (tab) {
                case 0: {
                    // Dividing the first spellData column by 100 gives the kind: 3105 gives 31,
                    // which tab 0 accepts.
                    if (GameData.spellData[Game.entries[this.menuIndex].spells[j][0]][0] / 100 != 31) break;
                    result[count][0] = Game.entries[this.menuIndex].spells[j][0];
                    result[count][1] = Game.entries[this.menuIndex].spells[j][1];
                    ++count;
                    break;
                }
                case 1: {
                    if (GameData.spellData[Game.entries[this.menuIndex].spells[j][0]][0] / 100 != 30) break;
                    result[count][0] = Game.entries[this.menuIndex].spells[j][0];
                    result[count][1] = Game.entries[this.menuIndex].spells[j][1];
                    ++count;
                    break;
                }
                case 2: {
                    if (GameData.spellData[Game.entries[this.menuIndex].spells[j][0]][0] / 100 != 32) break;
                    result[count][0] = Game.entries[this.menuIndex].spells[j][0];
                    result[count][1] = Game.entries[this.menuIndex].spells[j][1];
                    ++count;
                    break;
                }
            }
        }
        // An exact-length copy, so callers can use length both as the row count and as the wrap
        // limit.
        short[][] trimmed = new short[count][2];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Spell page for member menuIndex and kind rowIndex. It draws the kind tabs, the list with
     * costs, and the chosen spell's level and texts. The scroll logic matches the item page, with
     * spellListRows as the window.
     */
    private void paintSkillDetail(Graphics graphics) {
        this.paintFrame(graphics);
        drawTabs(graphics, 4, 45, 146, screenHeight - 100, 3, this.rowIndex, false, this.topTab);
        GameMenu.drawPanel(graphics, 152, 45, 83, 90);
        GameMenu.drawPanel(graphics, 152, 137, 163, 48);
        // The three element icons and three arrows are drawn at fixed offsets from the right edge.
        graphics.drawImage(fireElemIcon, GameMenu.screenWidth - 50, 50, 0);
        graphics.drawImage(waterElemIcon, GameMenu.screenWidth - 70, 75, 0);
        graphics.drawImage(thunderElemIcon, GameMenu.screenWidth - 30, 75, 0);
        graphics.drawImage(statArrowA, GameMenu.screenWidth - 60, 65, 0);
        graphics.drawImage(statArrowB, GameMenu.screenWidth - 43, 83, 0);
        graphics.drawImage(statArrowC, GameMenu.screenWidth - 27, 65, 0);
        graphics.setColor(10975283);
        GameMenu.drawFrame(graphics, 8, 80, 138, 20);
        GameMenu.drawFrame(graphics, 8, 105, 138, screenHeight - 165);
        graphics.setColor(7484421);
        graphics.drawString(this.spellKindNames[this.rowIndex], 140, 100, 72);
        for (int i = 0; i < (screenHeight - 165) / 25; ++i) {
            graphics.drawLine(30, 125 + i * 25, 135, 125 + i * 25);
        }
        Util.drawRegion(0, 12 * digitHeight, digitWidth, digitHeight, 35, 112, graphics, numberFont, 0, 0);
        Util.drawRegion(0, 11 * digitHeight, digitWidth, digitHeight, 100, 112, graphics, numberFont, 0, 0);
        Util.drawRegion(12, 14 * digitHeight, digitWidth / 2, digitHeight, 124, 112, graphics, numberFont, 0, 0);
        // Text is grey in the tab-bar preview and in mode 2, while focus is on choosing a member.
        if (GameMenu.uiMode == 99 || GameMenu.uiMode == 2) {
            graphics.setColor(8947848);
        } else {
            graphics.setColor(0);
        }
        // Each row shows the spell's name from spellTexts and its cost from spellData column 4.
        if (this.listByKind(this.rowIndex).length <= spellListRows) {
            for (int i = 0; i < this.listByKind(this.rowIndex).length; ++i) {
                graphics.drawString(GameData.spellTexts[this.listByKind(this.rowIndex)[i][0]][0], 35, 148 + i * 25, 68);
                graphics.drawString("" + GameData.spellData[this.listByKind(this.rowIndex)[i][0]][4], 130, 148 + i * 25, 72);
            }
        } else {
            for (int j = GameMenu.scrollOffset; j < spellListRows + GameMenu.scrollOffset; ++j) {
                graphics.drawString(GameData.spellTexts[this.listByKind(this.rowIndex)[j][0]][0], 35, 148 + 25 * (j - GameMenu.scrollOffset), 68);
                graphics.drawString("" + GameData.spellData[this.listByKind(this.rowIndex)[j][0]][4], 130, 148 + 25 * (j - GameMenu.scrollOffset), 72);
            }
            graphics.setClip(9, 106, 10, 74);
            graphics.drawImage(scrollBar, 9, 106, 0);
            graphics.setClip(9, 160, 10, 20);
            graphics.drawImage(scrollBar, 9, 180, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (GameMenu.scrollOffset == this.listByKind(this.rowIndex).length - spellListRows) {
                graphics.drawImage(scrollThumb, 10, 164, 0);
            } else {
                graphics.drawImage(scrollThumb, 10, 130 + GameMenu.scrollOffset * 34 / (this.listByKind(this.rowIndex).length - spellListRows), 0);
            }
        }
        if (this.listByKind(this.rowIndex).length > 0) {
            Util.drawRegion(0, 0, 11, 11, 157, 110, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(11, 0, 11, 11, 190, 110, graphics, statLabelStrip, 0, 0);
            Util.drawRegion(165, 0, 44, 11, 157, 122, graphics, statLabelStrip, 0, 0);
            // The stored value v shows v / 10 + 1 and v % 10, each followed by the separator and
            // 10. A stored 17 shows 2 on the first line and 7 on the second.
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.listByKind(this.rowIndex)[this.subIndex][1] / 10 + 1, 216, 112);
            Util.drawRegion(50, 0, 5, 7, 218, 112, graphics, smallNumberFont, 0, 0);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, 10, 232, 112);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, this.listByKind(this.rowIndex)[this.subIndex][1] % 10, 216, 124);
            Util.drawRegion(50, 0, 5, 7, 218, 124, graphics, smallNumberFont, 0, 0);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, 10, 232, 124);
            // Column 1 is wrapped at 75 px for the narrow upper panel next to the element icons,
            // and column 2 at 150 px for the lower panel.
            String[] lines = GameScene.wrapText(GameData.spellTexts[this.listByKind(this.rowIndex)[this.subIndex][0]][1], 75, 0);
            int k = 0;
            while (k < lines.length) {
                graphics.drawString(lines[k], 155, 47 + k * lineGap, 0);
                ++k;
            }
            lines = GameScene.wrapText(GameData.spellTexts[this.listByKind(this.rowIndex)[this.subIndex][0]][2], 150, 0);
            k = 0;
            while (k < lines.length) {
                if (k > 1) {
                    graphics.drawString(lines[k], 180, 140 + (k - 1) * lineGap, 0);
                } else {
                    graphics.drawString(lines[k], 155, 140 + k * lineGap, 0);
                }
                ++k;
            }
        }
    }

    /**
     * Technique page: the member's techniques with their cost and texts.
     */
    private void paintTechniqueList(Graphics graphics) {
        // Technique page for member menuIndex. It draws the list with costs and the highlighted
        // technique's two texts, scrolling with a window of techniqueListRows.
        this.paintFrame(graphics);
        GameMenu.drawPanel(graphics, 4, 45, 146, screenHeight - 100);
        GameMenu.drawPanel(graphics, 152, 45, 163, 75);
        GameMenu.drawPanel(graphics, 152, 122, 163, 63);
        graphics.setColor(10975283);
        GameMenu.drawFrame(graphics, 8, 50, 138, screenHeight - 110);
        graphics.setColor(7484421);
        for (int i = 0; i < (screenHeight - 110) / 25; ++i) {
            graphics.drawLine(30, 75 + i * 25, 135, 75 + i * 25);
        }
        // The column headers are numberFont rows 12, 11 and half of row 14.
        Util.drawRegion(0, 12 * digitHeight, digitWidth, digitHeight, 35, 62, graphics, numberFont, 0, 0);
        Util.drawRegion(0, 11 * digitHeight, digitWidth, digitHeight, 100, 62, graphics, numberFont, 0, 0);
        Util.drawRegion(0, 14 * digitHeight, digitWidth / 2, digitHeight, 124, 62, graphics, numberFont, 0, 0);
        if (GameMenu.uiMode == 99) {
            graphics.setColor(8947848);
        } else {
            graphics.setColor(0);
        }
        // The list is drawn unscrolled while the member has no more techniques than the window
        // holds.
        if (Game.entries[this.menuIndex].techniques.length <= techniqueListRows) {
            for (int i = 0; i < Game.entries[this.menuIndex].techniques.length; ++i) {
                graphics.drawString(GameData.techniqueTexts[Game.entries[this.menuIndex].techniques[i][0]][0], 35, 98 + i * 25, 68);
                // A cost of -1 means the technique uses the member's whole SP pool
                if (GameData.skillTable[Game.entries[this.menuIndex].techniques[i][0]][3] == -1) {
                    graphics.drawString("" + Game.entries[this.menuIndex].getMaxSp(), 130, 98 + i * 25, 72);
                } else {
                    graphics.drawString("" + GameData.skillTable[Game.entries[this.menuIndex].techniques[i][0]][3], 130, 98 + i * 25, 72);
                }
            }
        } else {
            for (int j = GameMenu.scrollOffset; j < techniqueListRows + GameMenu.scrollOffset; ++j) {
                graphics.drawString(GameData.techniqueTexts[Game.entries[this.menuIndex].techniques[j][0]][0], 35, 98 + 25 * (j - GameMenu.scrollOffset), 68);
                if (GameData.skillTable[Game.entries[this.menuIndex].techniques[j][0]][3] == -1) {
                    graphics.drawString("" + Game.entries[this.menuIndex].getMaxSp(), 130, 98 + 25 * (j - GameMenu.scrollOffset), 72);
                } else {
                    graphics.drawString("" + GameData.skillTable[Game.entries[this.menuIndex].techniques[j][0]][3], 130, 98 + 25 * (j - GameMenu.scrollOffset), 72);
                }
            }
            graphics.setClip(9, 56, 10, 124);
            graphics.drawImage(scrollBar, 9, 56, 0);
            graphics.setClip(9, 160, 10, 20);
            graphics.drawImage(scrollBar, 9, 180, 36);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (GameMenu.scrollOffset == Game.entries[this.menuIndex].techniques.length - techniqueListRows) {
                graphics.drawImage(scrollThumb, 10, 164, 0);
            } else {
                // The thumb sits at y 164 at the end of the list. Otherwise it travels 84 px over
                // the possible offsets.
                graphics.drawImage(scrollThumb, 10, 80 + GameMenu.scrollOffset * 84 / (Game.entries[this.menuIndex].techniques.length - techniqueListRows), 0);
            }
        }
        if (Game.entries[this.menuIndex].techniques.length > 0) {
            // Column 1 of the highlighted technique fills the upper panel and column 2 the lower,
            // both wrapped at 150 px.
            String[] lines = GameScene.wrapText(GameData.techniqueTexts[Game.entries[this.menuIndex].techniques[this.rowIndex][0]][1], 150, 0);
            for (int i = 0; i < lines.length; ++i) {
                graphics.drawString(lines[i], 155, 48 + i * lineGap, 0);
            }
            String[] lines2 = GameScene.wrapText(GameData.techniqueTexts[Game.entries[this.menuIndex].techniques[this.rowIndex][0]][2], 150, 0);
            for (int i = 0; i < lines2.length; ++i) {
                graphics.drawString(lines2[i], 155, 127 + i * lineGap, 0);
            }
        }
    }

    /**
     * Builds the quest log entries that are active, with the row for the
     * stage reached in each.
     */
    private void buildAvailable() {
        int found = 0;
        for (int i = 0; i < questTable.length; ++i) {
            if (i == 1 || i == 2 || i == 3 || i == 4) {
                continue;
            }
            if (i == 5 && Game.world.questSteps[5] < 3) {
                continue;
            }
            if (i == 6) {
                continue;
            }
            // A quest line is active when its stage is non-zero and at most 37.
            if (Game.world.questSteps[i] != 0 && Game.world.questSteps[i] <= 37) {
                ++found;
            }
        }
        // A first pass counts the active lines so the array has exactly that many rows. The second
        // pass repeats the same tests to fill it.
        availableEntries = new short[found][3];
        int entry = 0;
        for (int i = 0; i < questTable.length; ++i) {
            if (i == 1 || i == 2 || i == 3 || i == 4) {
                continue;
            }
            if (i == 5 && Game.world.questSteps[5] < 3) {
                continue;
            }
            if (i == 6) {
                continue;
            }
            if (Game.world.questSteps[i] != 0 && Game.world.questSteps[i] <= 37) {
                availableEntries[entry][0] = (short) i;
                availableEntries[entry][1] = Game.world.questSteps[i];
                // A member at or past the last stage shows the last row. Otherwise the row shown is
                // the one just before the first stage greater than the member's stage. For quest
                // line 0 at stage 6, the first larger stage is "7" at j = 4, so row 3 (stage "5")
                // is shown.
                if (this.availableEntries[entry][1] < Integer.parseInt(questTable[this.availableEntries[entry][0]][questTable[this.availableEntries[entry][0]].length - 1][0])) {
                    for (int j = 0; j < questTable[this.availableEntries[entry][0]].length; ++j) {
                        if (this.availableEntries[entry][1] < Integer.parseInt(questTable[this.availableEntries[entry][0]][j][0])) {
                            availableEntries[entry][2] = (short) (j - 1);
                            break;
                        }
                    }
                } else {
                    availableEntries[entry][2] = (short) (questTable[this.availableEntries[entry][0]].length - 1);
                }
                ++entry;
            }
        }
    }

    /**
     * Quest log page: active quest titles and the selected quest's description.
     */
    private void paintQuestLog(Graphics graphics) {
        this.paintFrame(graphics);
        GameMenu.drawPanel(graphics, 4, 45, 146, screenHeight - 100);
        GameMenu.drawPanel(graphics, 152, 45, 163, screenHeight - 100);
        graphics.setColor(10975283);
        GameMenu.drawFrame(graphics, 8, 50, 138, screenHeight - 110);
        graphics.setColor(7484421);
        for (int i = 0; i < (screenHeight - 110) / 25; ++i) {
            graphics.drawLine(30, 75 + i * 25, 135, 75 + i * 25);
        }
        if (GameMenu.uiMode == 99) {
            graphics.setColor(8947848);
        } else {
            graphics.setColor(0);
        }
        // Rows are not scrolled; each active line sits 25 px below the previous one.
        int entry = 0;
        while (entry < this.availableEntries.length) {
            graphics.drawString(questTable[this.availableEntries[entry][0]][this.availableEntries[entry][2]][1], 35, 73 + entry * 25, 68);
            // Only the selected line's description is drawn, wrapped at textUnit << 3.
            if (this.menuIndex == entry) {
                String[] lines = GameScene.wrapText(questTable[this.availableEntries[entry][0]][this.availableEntries[entry][2]][2], textUnit << 3, 0);
                int j = 0;
                while (j < lines.length) {
                    graphics.drawString(lines[j], 155, 48 + j * lineGap, 0);
                    ++j;
                }
            }
            ++entry;
        }
    }

    /**
     * Save page: two visible slots with the stored info of each.
     */
    private void paintSaveSlots(Graphics graphics) {
        this.paintFrame(graphics);
        GameMenu.drawPanel(graphics, 4, 45, 311, screenHeight - 100);
        graphics.setClip(5, 47, 10, 130);
        graphics.drawImage(scrollBar, 5, 47, 0);
        graphics.setClip(5, 165, 10, 20);
        graphics.drawImage(scrollBar, 5, 183, 36);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The thumb is pinned at the bottom when scrolled to the end. Otherwise it moves 95 px
        // over saveSlotCount − 2 steps: offset 1 of 3 puts it at 71 + 31 = 102.
        if (GameMenu.scrollOffset == GameMenu.saveSlotCount - 2) {
            graphics.drawImage(scrollThumb, 6, 166, 0);
        } else {
            graphics.drawImage(scrollThumb, 6, 71 + GameMenu.scrollOffset * 95 / (GameMenu.saveSlotCount - 2), 0);
        }
        // Draws the two slots from scrollOffset, each panel 71 px below the one before.
        int i = GameMenu.scrollOffset;
        while (i < 2 + GameMenu.scrollOffset) {
            GameMenu.drawPanel(graphics, 19, 50 + 71 * (i - GameMenu.scrollOffset), 291, 60);
            graphics.setColor(10975283);
            GameMenu.drawFrame(graphics, 23, 54 + 71 * (i - GameMenu.scrollOffset), 283, 52);
            if (GameMenu.uiMode == 99) {
                graphics.setColor(8947848);
            } else {
                graphics.setColor(0);
            }
            // An empty slot shows its number (i + 1) and a fixed text. Otherwise field 1 is drawn
            // on the first line and field 0 one Game.lineHeight below it.
            if (Game.saveSlots[i][0].equals("Kh\u00f4ng")) {
                graphics.drawString("L\u01b0u tr\u1eef" + (i + 1) + ": " + "Kh\u00f4ng ghi ch\u00e9p", screenWidth >> 1, 60 + 71 * (i - GameMenu.scrollOffset), 17);
            } else {
                graphics.drawString("L\u01b0u tr\u1eef" + (i + 1) + ": " + Game.saveSlots[i][1], screenWidth >> 1, 60 + 71 * (i - GameMenu.scrollOffset), 17);
                graphics.drawString(Game.saveSlots[i][0], screenWidth >> 1, 60 + 71 * (i - GameMenu.scrollOffset) + Game.lineHeight, 17);
            }
            ++i;
        }
    }

    /**
     * Draws the backdrop, the seven-tab strip and the party bars.
     */
    private void paintFrame(Graphics graphics) {
        drawBackground(graphics);
        paintTopBar(graphics);
        paintPartyBars(graphics);
        int i = 1;
        // Seven tab backgrounds at i * screenWidth / 8 for i from 1 to 7, centred horizontally
        // (anchor 17 is HCENTER | TOP).
        while (i < 8) {
            graphics.drawImage(tabBackground, i * screenWidth / 8 + 1, 4, 17);
            ++i;
        }
        graphics.drawImage(tabIconA, 1 * screenWidth / 8, 4, 17);
        graphics.drawImage(tabIconB, 2 * screenWidth / 8, 4, 17);
        graphics.drawImage(tabIconC, 3 * screenWidth / 8, 4, 17);
        graphics.drawImage(tabIconD, 4 * screenWidth / 8, 4, 17);
        graphics.drawImage(tabIconH, 5 * screenWidth / 8, 4, 17);
        graphics.drawImage(GameMenu.tabIconF, 6 * screenWidth / 8, 4, 17);
        graphics.drawImage(tabIconG, 7 * screenWidth / 8, 4, 17);
        // Outside the tab bar every tab except topTab + 1 is overlaid with selectMark. In mode 99
        // all tabs stay lit and a cursor marks the highlighted one instead.
        if (GameMenu.uiMode != 99) {
            i = 1;
            while (i < 8) {
                if (i != this.topTab + 1) {
                    graphics.drawImage(selectMark, i * screenWidth / 8 + 1, 4, 17);
                }
                ++i;
            }
        }
        // Row topTab of numberFont is drawn centred under the active tab as its label.
        Util.drawRegion(0, topTab * digitHeight, digitWidth, digitHeight, (topTab + 1) * screenWidth / 8 + 1 - digitWidth / 2, 31, graphics, numberFont, 0, 0);
        // The pointer is drawn vertically mirrored so it points at the tab.
        if (GameMenu.uiMode == 99) {
            if (blinkOn(blinkDivisor, 2)) {
                Util.drawTransformed(graphics, cursorIcon, (topTab + 1) * screenWidth / 8 + 1, 17, 17, Util.MIRROR_V);
                return;
            }
            Util.drawTransformed(graphics, cursorIcon, (topTab + 1) * screenWidth / 8 + 1, 18, 17, Util.MIRROR_V);
        }
    }

    /**
     * Draws the header band under the tabs and the bottom bar. The bottom bar is inset by
     * backIcon's width on both sides, leaving room for the two soft-key icons.
     */
    private void paintTopBar(Graphics graphics) {
        graphics.setColor(10975288);
        graphics.drawLine(3, 26, GameMenu.screenWidth - 4, 26);
        graphics.setColor(16767884);
        graphics.drawLine(3, 27, GameMenu.screenWidth - 4, 27);
        graphics.setColor(10975288);
        graphics.drawRect(3, 29, GameMenu.screenWidth - 7, 14);
        graphics.setColor(16768391);
        graphics.fillRect(4, 30, GameMenu.screenWidth - 8, 13);
        graphics.drawLine(GameMenu.screenWidth - 4, 31, GameMenu.screenWidth - 4, 41);
        graphics.drawLine(3, 31, 3, 41);
        graphics.setColor(10975288);
        // The bottom bar is backIcon's width plus 4 px in from the left and is 2 * backIcon width
        // + 9 px narrower than the screen.
        graphics.drawRect(GameMenu.backIcon.getWidth() + 4, GameMenu.screenHeight - 19, GameMenu.screenWidth - (GameMenu.backIcon.getWidth() << 1) - 9, 15);
        graphics.setColor(16768391);
        graphics.fillRect(GameMenu.backIcon.getWidth() + 5, GameMenu.screenHeight - 18, GameMenu.screenWidth - (GameMenu.backIcon.getWidth() << 1) - 10, 14);
        graphics.drawImage(this.goldIcon, GameMenu.backIcon.getWidth() + 7, GameMenu.screenHeight - 18, 0);
        // The gold amount is shifted right 5 px per digit because drawNumber draws leftward from
        // x.
        GameMenu.drawNumber(graphics, BattleScreen.digitImage, GameData.gold, GameMenu.backIcon.getWidth() + 22 + GameMenu.digitCount(GameData.gold) * 5, GameMenu.screenHeight - 14);
    }

    /**
     * Draws three bars per member (hp, energy and mp), each up to 42 px, plus current/max numbers.
     * Member i's block starts at x 6 + i * 230 / 3, which gives 6, 82 and 159.
     */
    private void paintPartyBars(Graphics graphics) {
        int i = 0;
        while (i < Game.entries.length) {
            // barTrack's height anchors the whole block to the bottom of the screen.
            graphics.drawImage(barTrack, 6 + i * 230 / 3, screenHeight - barTrack.getHeight() - 22, 0);
            Util.drawRegion(23 * Game.entries[i].role, 0, 23, 24, 53 + i * 230 / 3, screenHeight - barTrack.getHeight() - 21, graphics, barSprite, 0, 0);
            graphics.setColor(16217385);
            // Bar length is value * 42 / max, rounded down: hp 50 of 120 gives 17 px.
            graphics.drawLine(13 + i * 230 / 3, screenHeight - barTrack.getHeight() - 18, 12 + i * 230 / 3 + Game.entries[i].hp * 42 / Game.entries[i].getMaxHp(), screenHeight - barTrack.getHeight() - 18);
            graphics.setColor(14419470);
            graphics.fillRect(13 + i * 230 / 3, screenHeight - barTrack.getHeight() - 17, Game.entries[i].hp * 42 / Game.entries[i].getMaxHp(), 2);
            Util.drawRegion(50, 0, 5, 7, 36 + i * 230 / 3, screenHeight - barTrack.getHeight() - 23, graphics, smallNumberFont, 0, 0);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].hp, 36 + i * 230 / 3, screenHeight - barTrack.getHeight() - 23);
            // The maximum is drawn after the separator, 4 px per digit of the maximum plus 6 px to
            // the right of x.
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getMaxHp(), 36 + i * 230 / 3 + (GameMenu.digitCount(Game.entries[i].getMaxHp()) << 2) + 6, screenHeight - barTrack.getHeight() - 23);
            graphics.setColor(10874879);
            // The middle bar is energy measured against getMaxSp.
            graphics.drawLine(9 + i * 230 / 3, screenHeight - barTrack.getHeight() - 9, 8 + i * 230 / 3 + Game.entries[i].energy * 42 / Game.entries[i].getMaxSp(), screenHeight - barTrack.getHeight() - 9);
            graphics.setColor(54015);
            graphics.fillRect(9 + i * 230 / 3, screenHeight - barTrack.getHeight() - 8, Game.entries[i].energy * 42 / Game.entries[i].getMaxSp(), 2);
            Util.drawRegion(50, 0, 5, 7, 26 + i * 230 / 3, screenHeight - barTrack.getHeight() - 14, graphics, smallNumberFont, 0, 0);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].energy, 26 + i * 230 / 3, screenHeight - barTrack.getHeight() - 14);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getMaxSp(), 26 + i * 230 / 3 + (GameMenu.digitCount(Game.entries[i].getMaxSp()) << 2) + 6, screenHeight - barTrack.getHeight() - 14);
            graphics.setColor(14902524);
            graphics.drawLine(13 + i * 230 / 3, screenHeight - barTrack.getHeight() - 1, 12 + i * 230 / 3 + Game.entries[i].mp * 42 / Game.entries[i].getMaxMp(), screenHeight - barTrack.getHeight() - 1);
            graphics.setColor(9307358);
            graphics.fillRect(13 + i * 230 / 3, screenHeight - barTrack.getHeight(), Game.entries[i].mp * 42 / Game.entries[i].getMaxMp(), 3);
            Util.drawRegion(50, 0, 5, 7, 36 + i * 230 / 3, screenHeight - barTrack.getHeight() - 5, graphics, smallNumberFont, 0, 0);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].mp, 36 + i * 230 / 3, screenHeight - barTrack.getHeight() - 5);
            GameMenu.drawNumber(graphics, BattleScreen.digitImage, Game.entries[i].getMaxMp(), 36 + i * 230 / 3 + (GameMenu.digitCount(Game.entries[i].getMaxMp()) << 2) + 6, screenHeight - barTrack.getHeight() - 5);
            ++i;
        }
    }

    // === HELPERS ===============================================================

    public static void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // The outer outline leaves 2-px gaps at the corners so they look cut. An inner rectangle
        // sits 1 px in and the fill starts 2 px in.
        graphics.setColor(10975288);
        graphics.drawLine(x, y + 2, x, y + height - 2);
        graphics.drawLine(x + width, y + 2, x + width, y + height - 2);
        graphics.drawLine(x + 2, y, x + width - 2, y);
        graphics.drawLine(x + 2, y + height, x + width - 2, y + height);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(16767884);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
    }

    /**
     * With selecting false it draws the panel, a 27-px header box at y 49 with four corner
     * ornaments, and count icons spaced evenly across the header. With selecting true it only
     * greys every icon position except selected. The y argument is not read; the header is fixed
     * at y 45 to 77.
     */
    private static void drawTabs(Graphics graphics, int x, int y, int width, int height, int count, byte selected, boolean selecting, byte tabKind) {
        int i;
        if (!selecting) {
            GameMenu.drawPanel(graphics, x, 45, width, height);
            graphics.setColor(256);
            graphics.drawRect(x + 4, 49, width - 8, 27);
            graphics.drawRect(x + 6, 51, width - 12, 23);
            graphics.setColor(16692816);
            graphics.drawRect(x + 5, 50, width - 10, 25);
            graphics.setColor(5061169);
            graphics.fillRect(x + 7, 52, width - 13, 22);
            graphics.drawImage(GameMenu.frameCorner, x + 4, 49, 0);
            Util.drawTransformed(graphics, GameMenu.frameCorner, x + 4 + width - 7 - GameMenu.frameCorner.getWidth(), 49, 0, Util.MIRROR_H);
            Util.drawTransformed(graphics, GameMenu.frameCorner, x + 4, 77 - GameMenu.frameCorner.getHeight(), 0, Util.MIRROR_V);
            Util.drawTransformed(graphics, GameMenu.frameCorner, x + 4 + width - 7 - GameMenu.frameCorner.getWidth(), 77 - GameMenu.frameCorner.getHeight(), 0, Util.ROT_180);
            // Callers pass topTab as tabKind, so the icon set follows the page: tab 1 uses three
            // tab icons and tab 2 the element icons. A count of 0 draws no icons.
            Image[] images = new Image[count];
            switch (tabKind) {
                case 1: {
                    images[0] = tabIconA;
                    images[1] = tabIconH;
                    images[2] = GameMenu.tabIconF;
                    break;
                }
                case 2: {
                    images[0] = fireElemIcon;
                    images[1] = thunderElemIcon;
                    images[2] = waterElemIcon;
                    break;
                }
            }
            // Icon i is centred at x + 5 + (width − 10) * (i + 1) / (count + 1). With x 4, width
            // 146 and count 3 that gives 43, 77 and 111.
            i = 0;
            while (i < count) {
                graphics.drawImage(images[i], x + 5 + (width - 10) * (i + 1) / (count + 1), 63, 3);
                ++i;
            }
        } else {
            // Greys out every tab except the selected one
            i = 0;
            while (i < count) {
                if (i != selected) {
                    graphics.drawImage(selectMark, x + 5 + (width - 10) * (i + 1) / (count + 1), 63, 3);
                }
                ++i;
            }
        }
    }

    /**
     * Tiles selectMark in a 4 by 2 grid of 22-px steps inside a 75 by 30 clip at y 268, then
     * restores the full-screen clip. Only x is read among the geometry arguments.
     */
    private static void dimMemberStrip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, 268, 75, 30);
        graphics.drawImage(selectMark, x, 268, 0);
        for (int row = 0; row <= 1; ++row) {
            for (int col = 0; col <= 3; ++col) {
                graphics.drawImage(selectMark, x + col * 22, 268 + row * 22, 0);
            }
        }
        graphics.setClip(0, 0, GameMenu.screenWidth, GameMenu.screenHeight);
    }

    /**
     * Draws {@code value} right to left from {@code x}, 4px per digit; negatives are skipped.
     */
    public static void drawNumber(Graphics graphics, Image image, int value, int x, int y) {
        if (value < 0) {
            return;
        }
        try {
            // Zero has no digits for the loop below, so cell 0 is drawn on its own.
            if (value == 0) {
                Util.drawRegion(0, 0, 5, 7, x - 5, y, graphics, image, 0, 0);
                return;
            }
            // Each digit d is cut from x offset 5 * d of the strip, and x steps left 4 px per
            // digit. 307 draws 7, 0 and 3 at x − 5, x − 9 and x − 13.
            for (; value > 0; value /= 10) {
                Util.drawRegion(5 * (value % 10), 0, 5, 7, x - 5, y, graphics, image, 0, 0);
                x -= 4;
            }
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Number of decimal digits (0 for negatives, 1 beyond five digits).
     */
    public static int digitCount(int value) {
        if (value < 0) {
            return 0;
        }
        if (value < 10) {
            return 1;
        }
        if (value < 100) {
            return 2;
        }
        if (value < 1000) {
            return 3;
        }
        if (value < 10000) {
            return 4;
        }
        if (value < 100000) {
            return 5;
        }
        return 1;
    }

    /**
     * True on even periods of the global tick; drives cursor blinking.
     */
    public final boolean blinkOn(int divisor, int unused) {
        // An int never exceeds Integer.MAX_VALUE, so this check resets only when the tick equals
        // it exactly.
        blinkTick = Game.tick;
        if (blinkTick >= Integer.MAX_VALUE) {
            blinkTick = 0;
        }
        // With divisor 2, ticks 0 and 1 return true, 2 and 3 false, and so on.
        if (blinkTick / divisor % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Shop state machine. Mode 30 is the buy/sell/leave menu, 31 and 34 choose the buy or sell
     * category, 32 and 35 are the lists where sideways keys set the amount for the highlighted
     * row, and 33 and 36 are the confirmation popups.
     */
    public final void handleShopInput() {
        int i;
        switch (uiMode) {
            // The menu row is kept in topTab, cycling 0 to 2 with the vertical keys. paintShopPage
            // later reads it to tell buying from selling.
            case 30: {
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    this.topTab--;
                    if (this.topTab < 0) {
                        this.topTab = 2;
                    }
                }
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    this.topTab++;
                    if (this.topTab > 2) {
                        this.topTab = 0;
                    }
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    this.menuIndex = 0;
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    switch (this.topTab) {
                        case 0: {
                            this.loadBuyList();
                            this.setMode((byte) 31);
                            break;
                        }
                        case 1: {
                            this.loadSellList();
                            this.setMode((byte) 34);
                            break;
                        }
                        // Option 2 closes the shop, like key 18 below.
                        case 2: {
                            Game.shopOpen = false;
                            break;
                        }
                    }
                }
                if (Game.keyPressed(18)) {
                    Game.shopOpen = false;
                    return;
                }
                break;
            }
            // Sideways keys switch between category 0 (items) and 1 (equipment). Each switch
            // rebuilds the buy list, which also clears every chosen amount.
            case 31: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 1;
                    }
                    this.loadBuyList();
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    ++this.menuIndex;
                    if (this.menuIndex > 1) {
                        this.menuIndex = 0;
                    }
                    this.loadBuyList();
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.setMode((byte) 32);
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 30);
                    return;
                }
                break;
            }
            // Buy list with a window of shopVisibleRows (4). Vertical keys keep rowIndex =
            // scrollOffset + cursorRow, using the same rules as the menu lists.
            case 32: {
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte) (this.items.length - 1);
                        if (this.items.length <= this.shopVisibleRows) {
                            cursorRow = (short) (this.items.length - 1);
                            scrollOffset = 0;
                            break;
                        }
                        cursorRow = (short) (this.shopVisibleRows - 1);
                        scrollOffset = (short) (this.items.length - this.shopVisibleRows);
                        break;
                    }
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    this.rowIndex++;
                    if (this.rowIndex >= this.items.length) {
                        this.rowIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        break;
                    }
                    cursorRow++;
                    if (this.items.length <= this.shopVisibleRows) {
                        if (cursorRow >= this.items.length) {
                            cursorRow = (short) (this.items.length - 1);
                        }
                    } else if (cursorRow >= this.shopVisibleRows) {
                        cursorRow = (short) (this.shopVisibleRows - 1);
                        if (++scrollOffset >= this.items.length - this.shopVisibleRows) {
                            scrollOffset = (short) (this.items.length - this.shopVisibleRows);
                        }
                    }
                }
                // The amount to buy for the highlighted row, in itemData column 1, never drops
                // below 0.
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    --this.itemData[this.rowIndex][1];
                    if (this.itemData[this.rowIndex][1] < 0) {
                        this.itemData[this.rowIndex][1] = 0;
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    ++this.itemData[this.rowIndex][1];
                    // Undo when the gold does not cover it or the stack would exceed 99
                    if (GameData.gold < this.totalCost() || this.itemData[this.rowIndex][1] + this.gameData.countOf(shopStock[this.menuIndex][this.rowIndex]) > 99) {
                        --this.itemData[this.rowIndex][1];
                    }
                }
                // Fire opens the confirmation only when at least one row has a non-zero amount.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    for (int j = 0; j < this.items.length; ++j) {
                        if (this.itemData[j][1] == 0) continue;
                        this.subIndex = 0;
                        this.resetDialog();
                        this.setMode((byte) 33);
                    }
                }
                // Backing out clears every chosen amount before returning to the category tabs.
                if (Game.keyPressed(18)) {
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    for (int j = 0; j < this.items.length; ++j) {
                        this.itemData[j][1] = 0;
                    }
                    this.setMode((byte) 31);
                    return;
                }
                break;
            }
            case 33: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    --this.subIndex;
                    if (this.subIndex < 0) {
                        this.subIndex = 1;
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    ++this.subIndex;
                    if (this.subIndex > 1) {
                        this.subIndex = 0;
                    }
                }
                // On yes (subIndex 0) each chosen amount of the matching shopStock id is added to
                // the inventory. Either option returns to the list.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    if (this.subIndex == 0) {
                        for (i = 0; i < this.itemData.length; ++i) {
                            if (this.itemData[i][1] > 0) {
                                this.gameData.addItem(shopStock[this.menuIndex][i], this.itemData[i][1]);
                            }
                        }
                        // totalCost is taken before loadBuyList, which zeroes the amounts it sums;
                        // reversing these two lines would charge nothing. The rebuild also
                        // refreshes the owned column.
                        GameData.gold -= this.totalCost();
                        this.loadBuyList();
                        this.rowIndex = 0;
                        this.subIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                    }
                    this.setMode((byte) 32);
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 32);
                    return;
                }
                break;
            }
            // Sell category tabs. These work like mode 31 but rebuild the sell list from the owned
            // inventories.
            case 34: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    --this.menuIndex;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 1;
                    }
                    this.loadSellList();
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    ++this.menuIndex;
                    if (this.menuIndex > 1) {
                        this.menuIndex = 0;
                    }
                    this.loadSellList();
                }
                if (Game.firePressed() || Game.keyPressed(17)) {
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    this.setMode((byte) 35);
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 30);
                    return;
                }
                break;
            }
            case 35: {
                if (Game.keyPressed(11) || Game.keyPressed(2)) {
                    --this.rowIndex;
                    if (this.rowIndex < 0) {
                        this.rowIndex = (byte) (this.items.length - 1);
                        if (this.items.length <= this.shopVisibleRows) {
                            cursorRow = (short) (this.items.length - 1);
                            scrollOffset = 0;
                            break;
                        }
                        cursorRow = (short) (this.shopVisibleRows - 1);
                        scrollOffset = (short) (this.items.length - this.shopVisibleRows);
                        break;
                    }
                    --cursorRow;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                    }
                }
                if (Game.keyPressed(13) || Game.keyPressed(8)) {
                    this.rowIndex++;
                    if (this.rowIndex >= this.items.length) {
                        this.rowIndex = 0;
                        cursorRow = 0;
                        scrollOffset = 0;
                        break;
                    }
                    cursorRow++;
                    if (this.items.length <= this.shopVisibleRows) {
                        if (cursorRow >= this.items.length) {
                            cursorRow = (short) (this.items.length - 1);
                        }
                    } else if (cursorRow >= this.shopVisibleRows) {
                        cursorRow = (short) (this.shopVisibleRows - 1);
                        if (++scrollOffset >= this.items.length - this.shopVisibleRows) {
                            scrollOffset = (short) (this.items.length - this.shopVisibleRows);
                        }
                    }
                }
                // An empty sell list returns early, because itemData[rowIndex] would not exist.
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    if (this.itemData.length < 1) {
                        return;
                    }
                    --this.itemData[this.rowIndex][1];
                    if (this.itemData[this.rowIndex][1] < 0) {
                        this.itemData[this.rowIndex][1] = 0;
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    if (this.itemData.length < 1) {
                        return;
                    }
                    ++this.itemData[this.rowIndex][1];
                    // The amount to sell cannot exceed the owned count in column 2.
                    if (this.itemData[this.rowIndex][1] > this.itemData[this.rowIndex][2]) {
                        --this.itemData[this.rowIndex][1];
                    }
                }
                // Fire opens the sell confirmation only when some row has a non-zero amount.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    for (i = 0; i < this.items.length; ++i) {
                        if (this.itemData[i][1] == 0) continue;
                        this.subIndex = 0;
                        this.resetDialog();
                        this.setMode((byte) 36);
                    }
                }
                if (Game.keyPressed(18)) {
                    this.rowIndex = 0;
                    this.subIndex = 0;
                    scrollOffset = 0;
                    cursorRow = 0;
                    for (i = 0; i < this.items.length; ++i) {
                        this.itemData[i][1] = 0;
                    }
                    this.setMode((byte) 34);
                    return;
                }
                break;
            }
            case 36: {
                if (Game.keyPressed(10) || Game.keyPressed(4)) {
                    --this.subIndex;
                    if (this.subIndex < 0) {
                        this.subIndex = 1;
                    }
                }
                if (Game.keyPressed(12) || Game.keyPressed(6)) {
                    ++this.subIndex;
                    if (this.subIndex > 1) {
                        this.subIndex = 0;
                    }
                }
                // On yes every chosen amount is removed by the item id in column 3. Either option
                // returns to the sell list.
                if (Game.firePressed() || Game.keyPressed(17)) {
                    if (this.subIndex == 0) {
                        for (i = 0; i < this.itemData.length; ++i) {
                            if (this.itemData[i][1] > 0) {
                                // Column 3 is the item id copied from the tables, unlike inventory
                                // rows, where column 0 is a table index.
                                this.gameData.removeItem(this.itemData[i][3], this.itemData[i][1]);
                            }
                        }
                        // Gold is credited before loadSellList zeroes the amounts, so the total
                        // still includes them.
                        GameData.gold += this.totalCost();
                        this.loadSellList();
                        this.rowIndex = 0;
                        this.subIndex = 0;
                        scrollOffset = 0;
                        cursorRow = 0;
                    }
                    this.setMode((byte) 35);
                }
                if (Game.keyPressed(18)) {
                    this.setMode((byte) 35);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Sums amount × price over rows with a positive amount. Rows of (30, 2), (50, 0) and (12, 3)
     * give 60 + 36 = 96.
     */
    private int totalCost() {
        int total = 0;
        for (int k = 0; k < this.itemData.length; ++k) {
            if (this.itemData[k][1] <= 0) continue;
            // Column 0 is the price in both the buy and the sell list, and column 1 the chosen
            // amount.
            total += this.itemData[k][1] * this.itemData[k][0];
        }
        return total;
    }

    public final void paintShop(Graphics graphics) {
        switch (GameMenu.uiMode) {
            case 30: {
                // The menu is drawn only on frames when the popup animation reports it open.
                if (!BattleScreen.getInstance().animatePopup(graphics, 90, 80, 140, 85, false, false)) break;
                for (int i = 0; i < 3; ++i) {
                    if (this.topTab == i) {
                        graphics.setColor(16767885);
                    } else {
                        graphics.setColor(12228711);
                    }
                    graphics.drawString(this.menuLabels[i], 160, 90 + i * 25, 17);
                }
                if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 106, 95 + 25 * this.topTab, 0, Util.SIDEWAYS);
                    break;
                }
                Util.drawTransformed(graphics, cursorIcon, 105, 95 + 25 * this.topTab, 0, Util.SIDEWAYS);
                break;
            }
            case 31:
            case 34: {
                this.paintShopPage(graphics);
                break;
            }
            case 32:
            case 35: {
                this.paintShopPage(graphics);
                // The highlighted row gets the pointer plus a pair of arrows around the amount
                // box, and its amount is redrawn inside that box.
                if (this.items.length <= this.shopVisibleRows) {
                    if (this.items.length > 0) {
                        if (this.blinkOn(blinkDivisor, 2)) {
                            Util.drawTransformed(graphics, cursorIcon, 22, 83 + 25 * this.rowIndex, 0, Util.SIDEWAYS);
                            graphics.drawImage(editIcon, 141, 79 + 25 * this.rowIndex, 0);
                            Util.drawTransformed(graphics, editIcon, 177, 79 + 25 * this.rowIndex, 0, Util.MIRROR_H);
                        } else {
                            Util.drawTransformed(graphics, cursorIcon, 21, 83 + 25 * this.rowIndex, 0, Util.SIDEWAYS);
                            graphics.drawImage(editIcon, 140, 79 + 25 * this.rowIndex, 0);
                            Util.drawTransformed(graphics, editIcon, 178, 79 + 25 * this.rowIndex, 0, Util.MIRROR_H);
                        }
                        graphics.setColor(8149592);
                        // The box position is computed for visible rows only, so scrolled lists
                        // subtract scrollOffset in the branch below.
                        GameMenu.drawNumberBox(graphics, 153, 78 + 25 * this.rowIndex, 21, 17);
                        graphics.setColor(16767932);
                        graphics.drawString("" + this.itemData[this.rowIndex][1], 163, 93 + 25 * this.rowIndex, 65);
                        break;
                    }
                    break;
                }
                if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 22, 83 + 25 * (this.rowIndex - scrollOffset), 0, Util.SIDEWAYS);
                    graphics.drawImage(editIcon, 141, 79 + 25 * (this.rowIndex - scrollOffset), 0);
                    Util.drawTransformed(graphics, editIcon, 177, 79 + 25 * (this.rowIndex - scrollOffset), 0, Util.MIRROR_H);
                } else {
                    Util.drawTransformed(graphics, cursorIcon, 21, 83 + 25 * (this.rowIndex - scrollOffset), 0, Util.SIDEWAYS);
                    graphics.drawImage(editIcon, 140, 79 + 25 * (this.rowIndex - scrollOffset), 0);
                    Util.drawTransformed(graphics, editIcon, 178, 79 + 25 * (this.rowIndex - scrollOffset), 0, Util.MIRROR_H);
                }
                graphics.setColor(8149592);
                GameMenu.drawNumberBox(graphics, 153, 78 + 25 * (this.rowIndex - scrollOffset), 21, 17);
                graphics.setColor(16767932);
                graphics.drawString("" + this.itemData[this.rowIndex][1], 163, 93 + 25 * (this.rowIndex - scrollOffset), 65);
                break;
            }
            case 33:
            case 36: {
                this.paintShopPage(graphics);
                // The popup texts appear only once drawDialog reports it fully open. The
                // highlighted option is drawn dark and the other grey.
                if (!this.drawDialog(graphics, 90, 70, 140, 90)) break;
                graphics.setColor(0);
                if (GameMenu.uiMode == 33) {
                    graphics.drawString(this.dialogLabels[0], 160, 90, 17);
                } else {
                    graphics.drawString(this.dialogLabels[1], 160, 90, 17);
                }
                if (this.subIndex == 0) {
                    graphics.drawString(this.dialogLabels[2], 135, 130, 17);
                    graphics.setColor(8947848);
                    graphics.drawString(this.dialogLabels[3], 195, 130, 17);
                } else {
                    graphics.setColor(8947848);
                    graphics.drawString(this.dialogLabels[2], 135, 130, 17);
                    graphics.setColor(0);
                    graphics.drawString(this.dialogLabels[3], 195, 130, 17);
                }
                if (this.blinkOn(blinkDivisor, 2)) {
                    Util.drawTransformed(graphics, cursorIcon, 112 + 60 * this.subIndex, 135, 0, Util.SIDEWAYS);
                    break;
                }
                Util.drawTransformed(graphics, cursorIcon, 111 + 60 * this.subIndex, 135, 0, Util.SIDEWAYS);
                break;
            }
        }
    }

    /**
     * Fills the buy list from the open shop's stock: price, amount chosen and
     * amount already owned.
     */
    private void loadBuyList() {
        // Builds one row per stock id of category menuIndex: the item's texts, its price, an
        // amount of 0 and the owned count.
        this.items = new String[shopStock[this.menuIndex].length][3];
        this.itemData = new short[shopStock[this.menuIndex].length][3];
        // Prices come from dataOf column 1 for items and column 10 for equipment; the sell list
        // halves the same columns.
        int priceColumn = 0;
        if (this.menuIndex == 0) {
            priceColumn = 1;
        } else {
            priceColumn = 10;
        }
        for (int k = 0; k < this.items.length; ++k) {
            this.items[k] = this.gameData.getItemInfo(shopStock[this.menuIndex][k]);
            this.itemData[k][0] = this.gameData.dataOf(shopStock[this.menuIndex][k])[priceColumn];
            this.itemData[k][1] = 0;
            // The owned count is shown in the fourth list column and also bounds purchases to a
            // stack of 99.
            short owned = this.gameData.countOf(shopStock[this.menuIndex][k]);
            this.itemData[k][2] = owned;
        }
    }

    /**
     * Fills the sell list from the owned inventories: half price, amount chosen,
     * amount owned and item id.
     */
    private void loadSellList() {
        // Joins several inventories into one sell list. Each len marks the end of one inventory's
        // block, so an item of the second inventory at position k lands at row len1 + k.
        int len1 = 0;
        int len2 = 0;
        int len3 = 0;
        int len4 = 0;
        int len5 = 0;
        int len6 = 0;
        switch (this.menuIndex) {
            case 0:
                // An inventory ends at its first row whose id is −1. While counting, each loop
                // copies its running total into every later len, so an empty later inventory still
                // ends where the previous one did.
                for (int i = 0; i < this.gameData.recoveryItems.length && this.gameData.recoveryItems[i][0] != -1; ++i) {
                    ++len1;
                    len2 = len1;
                }
                for (int i = 0; i < this.gameData.attackItems.length && this.gameData.attackItems[i][0] != -1; ++i) {
                    ++len2;
                }
                this.items = new String[len2][2];
                this.itemData = new short[len2][4];
                for (int i = 0; i < len1; ++i) {
                    this.items[i] = this.gameData.itemNames[this.gameData.recoveryItems[i][0]];
                    this.itemData[i][0] = (short) (this.gameData.itemTable[this.gameData.recoveryItems[i][0]][1] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.recoveryItems[i][1];
                    this.itemData[i][3] = this.gameData.itemTable[this.gameData.recoveryItems[i][0]][0];
                }
                // Rows len1 to len2 − 1 come from the second inventory, offset by len1: with 3
                // recovery items, attack item 0 becomes row 3.
                for (int i = len1; i < len2; ++i) {
                    this.items[i] = this.gameData.itemNames[this.gameData.attackItems[i - len1][0]];
                    this.itemData[i][0] = (short) (this.gameData.itemTable[this.gameData.attackItems[i - len1][0]][1] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.attackItems[i - len1][1];
                    this.itemData[i][3] = this.gameData.itemTable[this.gameData.attackItems[i - len1][0]][0];
                }
                break;
            case 1:
                // The equipment category joins five inventories in slot order; the ornaments list
                // appears once.
                for (int i = 0; i < this.gameData.weapons.length && this.gameData.weapons[i][0] != -1; ++i) {
                    ++len1;
                    len2 = len1;
                    len3 = len1;
                    len4 = len1;
                    len5 = len1;
                    len6 = len1;
                }
                for (int i = 0; i < this.gameData.armors.length && this.gameData.armors[i][0] != -1; ++i) {
                    ++len2;
                    len3 = len2;
                    len4 = len2;
                    len5 = len2;
                    len6 = len2;
                }
                for (int i = 0; i < this.gameData.headwear.length && this.gameData.headwear[i][0] != -1; ++i) {
                    ++len3;
                    len4 = len3;
                    len5 = len3;
                    len6 = len3;
                }
                for (int i = 0; i < this.gameData.boots.length && this.gameData.boots[i][0] != -1; ++i) {
                    ++len4;
                    len5 = len4;
                    len6 = len4;
                }
                for (int i = 0; i < this.gameData.ornaments.length && this.gameData.ornaments[i][0] != -1; ++i) {
                    ++len5;
                    len6 = len5;
                }
                // Rows hold the texts, half price, amount 0, owned count and the equipment id.
                this.items = new String[len6][2];
                this.itemData = new short[len6][4];
                for (int i = 0; i < len1; ++i) {
                    this.items[i] = this.gameData.equipTexts[this.gameData.weapons[i][0]];
                    // The sell price is half of equipTable column 10, rounded down: 151 gives 75.
                    this.itemData[i][0] = (short) (this.gameData.equipTable[this.gameData.weapons[i][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.weapons[i][1];
                    this.itemData[i][3] = this.gameData.equipTable[this.gameData.weapons[i][0]][0];
                }
                for (int i = len1; i < len2; ++i) {
                    this.items[i] = this.gameData.equipTexts[this.gameData.armors[i - len1][0]];
                    this.itemData[i][0] = (short) (this.gameData.equipTable[this.gameData.armors[i - len1][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.armors[i - len1][1];
                    this.itemData[i][3] = this.gameData.equipTable[this.gameData.armors[i - len1][0]][0];
                }
                for (int i = len2; i < len3; ++i) {
                    this.items[i] = this.gameData.equipTexts[this.gameData.headwear[i - len2][0]];
                    this.itemData[i][0] = (short) (this.gameData.equipTable[this.gameData.headwear[i - len2][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.headwear[i - len2][1];
                    this.itemData[i][3] = this.gameData.equipTable[this.gameData.headwear[i - len2][0]][0];
                }
                for (int i = len3; i < len4; ++i) {
                    this.items[i] = this.gameData.equipTexts[this.gameData.boots[i - len3][0]];
                    this.itemData[i][0] = (short) (this.gameData.equipTable[this.gameData.boots[i - len3][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.boots[i - len3][1];
                    this.itemData[i][3] = this.gameData.equipTable[this.gameData.boots[i - len3][0]][0];
                }
                for (int i = len4; i < len5; ++i) {
                    this.items[i] = this.gameData.equipTexts[this.gameData.ornaments[i - len4][0]];
                    this.itemData[i][0] = (short) (this.gameData.equipTable[this.gameData.ornaments[i - len4][0]][10] / 2);
                    this.itemData[i][1] = 0;
                    this.itemData[i][2] = this.gameData.ornaments[i - len4][1];
                    this.itemData[i][3] = this.gameData.equipTable[this.gameData.ornaments[i - len4][0]][0];
                }
                break;
        }
    }

    /**
     * Shop page shared by states 31 to 36: buy/sell tabs, the list with price,
     * amount and owned columns, the item texts and the running total.
     */
    private void paintShopPage(Graphics g) {
        // Shop page shared by modes 31 to 36. It draws the backdrop, the two category tabs, the
        // list with price, amount and owned columns, the item texts, and the running total once an
        // amount can be edited.
        GameMenu.drawBackground(g);
        this.paintTopBar(g);
        this.paintPartyBars(g);
        // Two tabs are centred 20 px either side of the screen's middle: items on the left,
        // equipment on the right.
        g.drawImage(tabBackground, GameMenu.screenWidth / 2 - 20 + 1, 4, 17);
        g.drawImage(this.tabIconB, GameMenu.screenWidth / 2 - 20, 4, 17);
        g.drawImage(tabBackground, GameMenu.screenWidth / 2 + 20 + 1, 4, 17);
        g.drawImage(tabIconH, GameMenu.screenWidth / 2 + 20, 4, 17);
        // Once a category is open, the other category's tab is covered by selectMark.
        if (GameMenu.uiMode != 31 && GameMenu.uiMode != 34) {
            if (this.menuIndex == 0) {
                g.drawImage(selectMark, GameMenu.screenWidth / 2 + 20 + 1, 4, 17);
            } else {
                g.drawImage(selectMark, GameMenu.screenWidth / 2 - 20 + 1, 4, 17);
            }
        }
        // The tab label cell shows row 7 while buying and row 8 while selling, and the second cell
        // row 1 or 4 by category.
        if (this.topTab == 0) {
            Util.drawRegion(0, 7 * digitHeight, digitWidth, digitHeight, GameMenu.screenWidth / 2 - 20 + this.menuIndex * 40 + 1 - digitWidth, 31, g, numberFont, 0, 0);
        } else {
            Util.drawRegion(0, 8 * digitHeight, digitWidth, digitHeight, GameMenu.screenWidth / 2 - 20 + this.menuIndex * 40 + 1 - digitWidth, 31, g, numberFont, 0, 0);
        }
        if (this.menuIndex == 0) {
            Util.drawRegion(0, 1 * digitHeight, digitWidth, digitHeight, GameMenu.screenWidth / 2 - 20 + this.menuIndex * 40 + 25 - digitWidth, 31, g, numberFont, 0, 0);
        } else {
            Util.drawRegion(0, 4 * digitHeight, digitWidth, digitHeight, GameMenu.screenWidth / 2 - 20 + this.menuIndex * 40 + 25 - digitWidth, 31, g, numberFont, 0, 0);
        }
        if (GameMenu.uiMode == 31 || GameMenu.uiMode == 34) {
            if (this.blinkOn(blinkDivisor, 2)) {
                Util.drawTransformed(g, cursorIcon, GameMenu.screenWidth / 2 - 20 + this.menuIndex * 40 + 1, 17, 17, Util.MIRROR_V);
            } else {
                Util.drawTransformed(g, cursorIcon, GameMenu.screenWidth / 2 - 20 + this.menuIndex * 40 + 1, 18, 17, Util.MIRROR_V);
            }
        }
        GameMenu.drawPanel(g, 4, 45, GameMenu.screenWidth - 90, GameMenu.screenHeight - 100);
        GameMenu.drawPanel(g, 236, 45, 79, 108);
        GameMenu.drawPanel(g, 236, 155, 79, 63);
        g.setColor(10975283);
        GameMenu.drawFrame(g, 8, 50, GameMenu.screenWidth - 18 - 80, GameMenu.screenHeight - 110);
        g.setColor(7484421);
        int i = 0;
        while (i < (GameMenu.screenHeight - 100) / 25) {
            g.drawLine(30, 72 + i * 25, 220, 72 + i * 25);
            ++i;
        }
        Util.drawRegion(0, 12 * digitHeight, digitWidth, digitHeight, 45, 59, g, numberFont, 0, 0);
        Util.drawRegion(0, 15 * digitHeight, digitWidth, digitHeight, 110, 59, g, numberFont, 0, 0);
        // The header cell above the amount column is row 7 in the buy modes 31 to 33 and row 8 in
        // the sell modes.
        if (GameMenu.uiMode != 31 && GameMenu.uiMode != 32 && GameMenu.uiMode != 33) {
            Util.drawRegion(0, 8 * digitHeight, digitWidth, digitHeight, 152, 59, g, numberFont, 0, 0);
        } else {
            Util.drawRegion(0, 7 * digitHeight, digitWidth, digitHeight, 152, 59, g, numberFont, 0, 0);
        }
        Util.drawRegion(0, 9 * digitHeight, digitWidth, digitHeight, 195, 59, g, numberFont, 0, 0);
        if (GameMenu.uiMode != 31 && GameMenu.uiMode != 34) {
            g.setColor(0);
        } else {
            g.setColor(8947848);
        }
        // Columns are name (baseline-left at 31), price (right-aligned at 139), amount (centred at
        // 163) and owned (right-aligned at 215).
        if (this.items.length <= this.shopVisibleRows) {
            i = 0;
            while (i < this.items.length) {
                g.drawString(this.items[i][0], 31, 95 + i * 25, 68);
                g.drawString("" + this.itemData[i][0], 139, 95 + i * 25, 72);
                g.drawString("" + this.itemData[i][1], 163, 95 + i * 25, 65);
                g.drawString("" + this.itemData[i][2], 215, 95 + i * 25, 72);
                ++i;
            }
        } else {
            i = GameMenu.scrollOffset;
            while (i < this.shopVisibleRows + GameMenu.scrollOffset) {
                g.drawString(this.items[i][0], 31, 95 + 25 * (i - GameMenu.scrollOffset), 68);
                g.drawString("" + this.itemData[i][0], 139, 95 + 25 * (i - GameMenu.scrollOffset), 72);
                g.drawString("" + this.itemData[i][1], 163, 95 + 25 * (i - GameMenu.scrollOffset), 65);
                g.drawString("" + this.itemData[i][2], 215, 95 + 25 * (i - GameMenu.scrollOffset), 72);
                ++i;
            }
            g.setClip(9, 50, 10, 100);
            g.drawImage(scrollBar, 9, 51, 0);
            g.setClip(9, 137, 10, 80);
            g.drawImage(scrollBar, 9, 181, 36);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (GameMenu.scrollOffset == this.items.length - this.shopVisibleRows) {
                g.drawImage(scrollThumb, 10, 165, 0);
            } else {
                g.drawImage(scrollThumb, 10, 75 + GameMenu.scrollOffset * 90 / (this.items.length - this.shopVisibleRows), 0);
            }
        }
        // Only equipment that is being bought shows wearer markers.
        if (this.topTab == 0 && this.menuIndex == 1) {
            if (this.items.length > 0) {
                int elementMask;
                if (GameMenu.uiMode != 31) {
                    // Mark the members who can wear the selected equipment
                    elementMask = shopStock[this.menuIndex][this.rowIndex] / 10 % 10;
                    int k = 0;
                    while (k < Game.entries.length) {
                        if ((elementMask >> Game.entries[k].role & 1) != 0) {
                            if (this.blinkOn(blinkDivisor, 2)) {
                                g.drawImage(equipArrowDown, 60 + k * 76, GameMenu.screenHeight - 59, 0);
                            } else {
                                g.drawImage(equipArrowDown, 60 + k * 76, GameMenu.screenHeight - 60, 0);
                            }
                        }
                        ++k;
                    }
                }
                // Column 1 is wrapped to textUnit * 3 for the upper side panel and column 2 to
                // textUnit << 2 for the lower one.
                String[] lines = GameScene.wrapText(this.items[this.rowIndex][1], GameMenu.textUnit * 3, 0);
                i = 0;
                while (i < lines.length) {
                    g.drawString(lines[i], 240, 50 + i * lineGap, 0);
                    ++i;
                }
                lines = GameScene.wrapText(this.items[this.rowIndex][2], GameMenu.textUnit << 2, 0);
                i = 0;
                while (i < lines.length) {
                    g.drawString(lines[i], 240, 160 + i * lineGap, 0);
                    ++i;
                }
            }
        } else if (this.items.length > 0) {
            String[] lines = GameScene.wrapText(this.items[this.rowIndex][1], GameMenu.textUnit * 3, 0);
            i = 0;
            while (i < lines.length) {
                g.drawString(lines[i], 240, 50 + i * lineGap, 0);
                ++i;
            }
            lines = GameScene.wrapText(this.items[this.rowIndex][2], GameMenu.textUnit << 2, 0);
            i = 0;
            while (i < lines.length) {
                g.drawString(lines[i], 240, 160 + i * lineGap, 0);
                ++i;
            }
        }
        // In list and confirmation modes, underscoreIcon is drawn before the total while buying
        // and plusIcon while selling. The total is shifted right per digit because drawNumber
        // draws leftward.
        if (GameMenu.uiMode != 31 && GameMenu.uiMode != 34) {
            if (this.topTab == 0) {
                g.drawImage(this.underscoreIcon, 95, GameMenu.screenHeight - 12, 24);
            } else {
                g.drawImage(this.plusIcon, 95, GameMenu.screenHeight - 14, 24);
            }
            GameMenu.drawNumber(g, GameMenu.smallNumberFont, this.totalCost(), 100 + GameMenu.digitCount(this.totalCost()) * 5, GameMenu.screenHeight - 14);
        }
    }

    /**
     * Draws a 21 by 17 box with trimmed corners. Only y is read among the geometry arguments; the
     * box always spans x 153 to 174.
     */
    private static void drawNumberBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawLine(153, y + 1, 153, y + 17 - 1);
        graphics.drawLine(174, y + 1, 174, y + 17 - 1);
        graphics.drawLine(154, y, 173, y);
        graphics.drawLine(154, y + 17, 173, y + 17);
        graphics.fillRect(154, y + 1, 20, 16);
    }

    /**
     * Draws a rectangle outline without its four corner pixels, in the colour currently set on
     * graphics.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawLine(x, y + 1, x, y + height - 1);
        graphics.drawLine(x + width, y + 1, x + width, y + height - 1);
        graphics.drawLine(x + 1, y, x + width - 1, y);
        graphics.drawLine(x + 1, y + height, x + width - 1, y + height);
    }

    /**
     * Full-screen backdrop: filled screen, border lines, the four corner pieces
     * and both soft-key icons unless the game is in state 33 or 34.
     */
    public static void drawBackground(Graphics graphics) {
        graphics.setColor(5061169);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(256);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        graphics.setColor(16692816);
        graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        graphics.setColor(256);
        graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        if (Game.getState() != 33 && Game.getState() != 34) {
            graphics.drawImage(GameMenu.backIcon, 3, screenHeight - 2, 36);
            graphics.drawImage(GameMenu.exitIcon, screenWidth - 3, screenHeight - 2, 40);
        }
        // The single corner image is placed as is at top-left, mirrored horizontally at top-right,
        // mirrored vertically at bottom-left and rotated 180° at bottom-right.
        graphics.drawImage(frameCorner, 0, 0, 0);
        Util.drawTransformed(graphics, GameMenu.frameCorner, screenWidth - GameMenu.frameCorner.getWidth(), 0, 0, Util.MIRROR_H);
        Util.drawTransformed(graphics, GameMenu.frameCorner, 0, screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.MIRROR_V);
        Util.drawTransformed(graphics, GameMenu.frameCorner, screenWidth - GameMenu.frameCorner.getWidth(), screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.ROT_180);
    }

    /**
     * The same backdrop as drawBackground, but only the exit icon is drawn bottom-right.
     */
    public static void drawBackgroundPlain(Graphics graphics) {
        graphics.setColor(5061169);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(256);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        graphics.setColor(16692816);
        graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        graphics.setColor(256);
        graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        if (Game.getState() != 33 && Game.getState() != 34) {
            graphics.drawImage(GameMenu.exitIcon, screenWidth - 3, screenHeight - 2, 40);
        }
        graphics.drawImage(frameCorner, 0, 0, 0);
        Util.drawTransformed(graphics, GameMenu.frameCorner, screenWidth - GameMenu.frameCorner.getWidth(), 0, 0, Util.MIRROR_H);
        Util.drawTransformed(graphics, GameMenu.frameCorner, 0, screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.MIRROR_V);
        Util.drawTransformed(graphics, GameMenu.frameCorner, screenWidth - GameMenu.frameCorner.getWidth(), screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.ROT_180);
    }

    /**
     * Variant with the /fou.png icon at the bottom right.
     */
    public static void drawBackgroundWithStats(Graphics graphics) {
        graphics.setColor(5061169);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(256);
        graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        graphics.setColor(16692816);
        graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        graphics.setColor(256);
        graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
        if (Game.getState() != 33 && Game.getState() != 34) {
            // backIcon goes bottom-left as in drawBackground, and fouImage takes the bottom-right
            // place of exitIcon.
            graphics.drawImage(GameMenu.backIcon, 3, screenHeight - 2, 36);
            graphics.drawImage(GameMenu.fouImage, screenWidth - 3, screenHeight - 2, 40);
        }
        graphics.drawImage(frameCorner, 0, 0, 0);
        Util.drawTransformed(graphics, GameMenu.frameCorner, screenWidth - GameMenu.frameCorner.getWidth(), 0, 0, Util.MIRROR_H);
        Util.drawTransformed(graphics, GameMenu.frameCorner, 0, screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.MIRROR_V);
        Util.drawTransformed(graphics, GameMenu.frameCorner, screenWidth - GameMenu.frameCorner.getWidth(), screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.ROT_180);
    }

    /**
     * Must run before a popup's first drawDialog call. Without it the sizes stay at their earlier
     * maximum and the tripled scale, so the popup appears fully open at once.
     */
    public final void resetDialog() {
        this.dialogAnimX = 0;
        this.dialogAnimY = 0;
        this.dialogScale = 1;
    }

    /**
     * Grows a centred dialog outward from (x+w/2, y+h/2); true once fully open.
     */
    public final boolean drawDialog(Graphics g, int x, int y, int width, int height) {
        // Each call sets the half-width to width * dialogScale / 40, capped at width / 2, and does
        // the same for the height. For 140 by 100 the half-sizes go (3, 2), (10, 7), (31, 22) and
        // then (70, 50), so the fourth call returns true.
        if (this.dialogAnimX < width / 2) {
            this.dialogAnimX = width * this.dialogScale / 40;
            if (this.dialogAnimX > width / 2) {
                this.dialogAnimX = width / 2;
            }
        }
        if (this.dialogAnimY < height / 2) {
            this.dialogAnimY = height * this.dialogScale / 40;
            if (this.dialogAnimY > height / 2) {
                this.dialogAnimY = height / 2;
            }
        }
        // The factor is tripled on every call, even after the popup is fully open, since the
        // half-sizes no longer change then.
        this.dialogScale *= 3;
        // The panel is centred on (x + width / 2, y + height / 2) at twice the current half-sizes.
        GameMenu.drawPanel(g, x + width / 2 - this.dialogAnimX, y + height / 2 - this.dialogAnimY, this.dialogAnimX << 1, this.dialogAnimY << 1);
        g.setColor(10975283);
        GameMenu.drawFrame(g, x + 4 + width / 2 - this.dialogAnimX, y + 4 + height / 2 - this.dialogAnimY, (this.dialogAnimX << 1) - 8, (this.dialogAnimY << 1) - 8);
        g.setColor(15120485);
        g.fillRect(x + 5 + width / 2 - this.dialogAnimX, y + 5 + height / 2 - this.dialogAnimY, (this.dialogAnimX << 1) - 9, (this.dialogAnimY << 1) - 9);
        // True only when both half-sizes have reached their caps. Callers draw their text only
        // then.
        if (this.dialogAnimX >= width / 2 && this.dialogAnimY >= height / 2) {
            return true;
        }
        return false;
    }
}
