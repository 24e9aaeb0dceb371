/*
 * Keeps the battle screen's images and battle state, mostly in static fields that every part of
 * the game reads and writes directly. The images start as null and are filled by loadImages, which
 * loads each resource only if its field is still empty, so calling it again reuses what is already
 * loaded. A single BattleScreen object is created lazily by getInstance; its instance fields, such
 * as the step, cursor and counter values, live only in that object, while the static fields are
 * shared no matter how it is reached. drawFrame paints the fixed side and bottom decorations using
 * images passed in by the caller, and for some command values also tiles a background over the
 * upper screen area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images and most counters are static, so they stay loaded and keep their values between battles
 * unless some other code resets them; the instance fields begin again only when a new object is
 * built, which getInstance does just once.
 */
public final class BattleScreen {
   
    private static Image selectedAttackIcon = null;
    private static Image effectImage = null;
    private static Image enabledWaitIcon = null;
    private static Image enabledEndIcon = null;
    private static Image enabledMagicIcon = null;
    private static Image disabledMagicIcon = null;
    private static Image disabledAttackIcon = null;
    private static Image bossImage = null;
    private static Image charImage = null;
    private static Image enabledWaitSlotIcon = null;
    private static Image enabledDefendIcon = null;
    private static Image bgImage = null;
    private static Image disabledDefendIcon = null;
    private static Image selectedDefendIcon = null;
    private static Image disabledEndIcon = null;
    private static Image selectedEndIcon = null;
    private static Image uiPanel9c = null;
    private static Image bowImage = null;
    public static Image ringImage = null;
    public static Image cursorImage2 = null;
    private static Image fightHpBar = null;
    private static Image disabledSkillIcon = null;
    private static Image selectedSkillIcon = null;
    private static Image disabledItemIcon = null;
    private static Image bannerImage2 = null;
    private static Image frameImage = null;
    private static Image iconAttack = null;
    private static Image effectImage2 = null;
    private static Image dialogImage = null;
    private static Image iconWait = null;
    private static Image barImage = null;
    private static Image iconItem = null;
    public static Image buffIcon = null;
    private static Image arrowImage = null;
    private static Image borderImage = null;
    private static Image selectedMoveIconAlt = null;
    public static Image bannerImage = null;
    public static Image panelImage = null;
    public static Image menuImage = null;
    public static Image cellImage = null;
    public static Image coinImage2 = null;
    public static Image digitImage = null;
    public static Image cursorImage = null;
    public static Image titleImage = null;
    public static Image labelImage = null;
    public static Image numberImage = null;
    public static Image markerImage = null;
    public static Image statusImage = null;
    public static Image frameImage2 = null;
    public static Image windowImage = null;
    public static Image tabImage = null;
    public static Image boxImage = null;
    public static Image effectImageLate = null;
    public static Image effectImageEarly = null;
    public static Image barImage2 = null;
    public static Image huayaoHeadImage = null;
    public static Image hamaHeadImage = null;
    public static Image feifeiHeadImage = null;
    public static Image portraitImage = null;
    public static Image portraitFrameImage = null;
    public static Image resultImage = null;
    public static Image elementIcon0 = null;
    public static Image elementIcon1 = null;
    public static Image elementIcon2 = null;
    public static Image footerImage = null;
    public static Image buttonImage = null;
    public static Image buffImage = null;
    public static Image healthImage = null;
    public static Image coinImage = null;
    public static Image bubbleImage = null;
    public static Image actionBadge = null;
    /**
     * Array of battle participants; its length and contents are set elsewhere, so this stays null
     * until then.
     */
    public static BattleUnit[] units;
    private static BattleScreen instance = null;
    private static byte commandType = 0;
    private short caseStep = 0;
    private boolean busy = false;
    public static BattleTarget[] currentTargets = null;
    /**
     * These single effects are built when the class is first loaded, so they exist before any
     * image has been loaded.
     */
    private static Effect attackEffect = new Effect();
    private static Effect hitEffect = new Effect();
    private static Effect flashEffect = new Effect();
    private static Effect castEffect = new Effect();
    private static Effect buffEffect = new Effect();
    private static Effect actionEffect = new Effect();
    /**
     * The effect arrays below are created with empty (null) slots, so every element has to be
     * assigned before it is used; their sizes are 4, 5, 4 and 4.
     */
    private static Effect[] hitEffects = new Effect[4];
    private static Effect[] areaEffects = new Effect[5];
    private static Effect[] castEffects = new Effect[4];
    private static Effect trailEffect = new Effect();
    private static Effect[] buffEffects = new Effect[4];
    private int targetX = 0;
    private int targetY = 0;
    /**
     * Starts at -1, which lies outside every array index, until a unit is chosen.
     */
    public static int selectedUnit = -1;
    public static boolean ready = true;
    public static boolean visible = true;
    public static boolean canMove = true;
    public static boolean extraEnabled = true;
    public static boolean attackHintPending = true;
    private short animFrame = 0;
    public static boolean comboFlag = false;
    public static Image overlayImage = null;
    public static Image shadowImage = null;
    public static Image barMpImage = null;
    public static Image frameLogo = null;
    /**
     * Three ascending values; with the shown starting values they increase by 78 from one to the
     * next (32, 110, 188).
     */
    private int[] levelThresholds = { 32, 110, 188 };
    private byte blinkTimer = 0;
    private static Image arrowImage2 = null;
    public short[][] dropList;
    /**
     * Layout sizes in pixels shared by the battle drawing code; being public and static, any
     * change here moves every screen that reads them.
     */
    public static int verticalOffset = 0;
    public static int menuHeight = 116;
    public static int menuRowHeight = 26;
    public static int listHeight = 118;
    public static int cellSize = 36;
    public static int infoHeight = 130;
    public static int baseValue = 42;
    public static boolean statusFlag = false;
    /**
     * Fixed text built by string concatenation when the instance is created; the Unicode escapes
     * keep the accented letters intact whatever the source file encoding is.
     */
    private String descLeTanCong = "L\u00fac t\u1ea5n c\u00f4ng xu\u1ea5t hi\u1ec7n bi\u1ec3u t\u01b0\u1ee3ng tr\u00ean \u0111\u1ea7u," +
            "nh\u1ea5n 5 l\u00e0m t\u0103ng s\u00e1t th\u01b0\u01a1ng";
    private String descQuaiVatTanCong = "L\u00fac qu\u00e1i v\u1eadt t\u1ea5n c\u00f4ng xu\u1ea5t hi\u1ec7n bi\u1ec3u t\u01b0\u1ee3ng tr\u00ean \u0111\u1ea7u," +
            "nh\u1ea5n 5 l\u00e0m gi\u1ea3m s\u00e1t th\u01b0\u01a1ng";
    private String descPhapThuat = "Ph\u00e1p thu\u1eadt s\u1ebd c\u0103n c\u1ee9 v\u00e0o nh\u00e2n v\u1eadt c\u00f9ng qu\u00e1i v\u1eadt \u1edf " +
            "thu\u1ed9c t\u00ednh t\u01b0\u01a1ng kh\u1eafc";
    private String descDaoCu = "\u0110\u1ea1o c\u1ee5 c\u00f3 th\u1ec3 kh\u00f4i ph\u1ee5c l\u01b0\u1ee3ng \"Tinh\" " +
            "\"Th\u1ea7n\", ho\u1eb7c t\u1ea1m th\u1eddi gia t\u0103ng thu\u1ed9c t\u00ednh.";
    private String descKyNang = "K\u1ef9 n\u0103ng c\u00f3 th\u1ec3 g\u00e2y s\u00e1t th\u01b0\u01a1ng cao t\u1edbi qu\u00e1i v\u1eadt";
    /**
     * These string arrays stay null until something assigns them, so a reader must check for null
     * first.
     */
    private String[] messagesA = null;
    private String[] menuLabels = null;
    private String[] messages = null;
    private String[] commandKeys = null;
    private String[] commandTexts = null;
    public static int phase = 0;
    private int startX = 0;
    private int startY = 0;
    private int cursorCounter = 0;
    private int counter2 = 0;
    /**
     * The index fields below start at -1 rather than 0, so index 0 can still be a real choice.
     */
    private short activeSlot = -1;
    private short actorIndex = -1;
    private static short playerIndex = -1;
    private static short targetIndex = -1;
    private int attackChoice = 0;
    private int stepCounter = 0;
    private byte effectType = -1;
    private int level = 1;
    private static int attackCounter = -1;
    private int gridIndex = -1;
    private int countdown2 = -1;
    private int mode = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private int moveFromX = 0;
    private int counter = 0;
    private int idleCounter = 0;
    public static byte skillType = 0;
    byte actionFlag = 0;
    byte actionStep = 0;
    public static int turnCounter = 0;
    private static int animationTimer = 0;
    /**
     * Starts at 12 and, being static, holds whatever value it was last given rather than returning
     * to 12 for each battle.
     */
    private static int cooldown = 12;
    private static int battleState = 0;
    private int currentIndex = 0;
    private static int baseX = 0;
    public static int displayValue = 0;
    public static int mode2 = 0;
    private static int dialogState = 0;
    private int dialogTimer = 0;
    public static byte mode3 = 0;
    private byte autoBattle = -1;
    private short skillId = 0;
    private int countdown = 6;
    private boolean confirmFlag = false;
    private boolean active = true;
    private short damageTotal = 0;
    private int idleTicks = 0;
    private boolean actionTaken = false;
    private byte rewardTier = 0;
    /**
     * Three bytes, zero-filled by the language when the instance is built.
     */
    private byte[] rewardBuffer = new byte[3];
    public static boolean allPlayersDown = false;
    private static boolean allMembersDown = false;
    private static short pendingCount = 0;
    private static byte menuIndex = 0;
    public static byte actionType = 0;
    public static byte battleMode = 0;
    private static byte cursorRow = 0;
    /**
     * Instance value of 4, while firstVisibleRow and cursorRow around it are static and therefore
     * shared.
     */
    private byte maxRows = 4;
    private static byte firstVisibleRow = 0;
    private static byte lastMenuIndex = 0;
    static Image cachedImage = null;
    public short characterIndex = -1;
    public static int lastTarget = -1;
    private static int previousTarget = -1;
    private int anchorX = 0;
    private int anchorY = 0;
    private short slideX = 0;
    private short slideY = 0;
    private int cursorX = 0;
    private int cursorY = 0;
    private byte stepLevel = 1;
    private byte areaIndex = 0;
    private byte areaStep = 0;
    private byte areaCounter = 0;
    public static short[][] spriteFrames;
    public static short[][] unitStats;
    private boolean animating = false;
    private static byte stateFlag = 0;
    private int scrollOffset = 0;
    private int menuOffsetY = 10;
    private int hpStep = 30;
    /**
     * Declared without a value, so it starts at 0, the Java default for int.
     */
    private static int angleStep;
    private static int angleA = 90;
    private static int angleB = 360;
    public static short[][] dropTable;
    /**
     * Starts at -300, a value to the left of the screen's origin.
     */
    int slideOffset = -300;
    /**
     * Zero-filled tables of 3 by 5 and 3 by 6 entries, allocated once per instance.
     */
    private int[][] hitCounts = new int[3][5];
    private int[][] damageRows = new int[3][6];
    private static boolean active2 = false;
    public int pendingIndex = -1;
    private int popupWidth = 10;
    private int popupHeight = 10;
    private boolean popupShown = false;
    public static byte moveCount = 0;
    private static byte skillStep = 0;
    /**
     * Fetched once when the BattleScreen is built, so it refers to whatever Constants.getInstance
     * returned at that moment.
     */
    private Constants skillData = Constants.getInstance();
    private String[][] effectNames = null;
    private static Image huohuHeadImage = null;
    private static Image huohuBigHeadImage = null;
    private static Image iconImage = null;
    private static Image iconMagic = null;
    private static Image iconSummon = null;
    private static Image iconGuard = null;
    private static Image battleIcon = null;
    private static Image iconIce = null;
    private static Image iconBolt = null;
    private static Image iconCache = null;
    private static Image iconHeal = null;
    private static Image bonusIcon = null;
    private static Image iconDark = null;
    private static Image boluodawangHeadImage = null;
    /**
     * Five x,y pairs, the same count as the slots in areaEffects.
     */
    private int[][] areaPositions = new int[5][2];
    public static String lastMessage = "";
    private boolean areaFlag = false;
	/**
	 * Each resource is loaded only when its field is still null, so the method can be called on
	 * every battle start without loading twice; any image it leaves null stays null until the next
	 * call.
	 */
	public static void loadImages() {
        // The first two paths come from different folders than the rest; each check is
        // independent, so the order of these blocks does not matter.
        if (arrowImage == null) {
            arrowImage = ImageLoader.loadImage("/wenzi_2_1.mpng");
        }
        if (arrowImage2 == null) {
            arrowImage2 = ImageLoader.loadImage("/fire/jiantou_1.mpng");
        }
        if (buffIcon == null) {
            buffIcon = ImageLoader.loadImage("/fire/buff_1.mpng");
        }
        
        // The UI002 set is loaded before the UI001 set, though no later load here depends on an
        // earlier one.
        if (frameImage == null) {
            frameImage = ImageLoader.loadImage("/fire/UI002-1_1.mpng");
        }
        if (iconAttack == null) {
            iconAttack = ImageLoader.loadImage("/fire/UI002-2_1.mpng");
        }
        if (effectImage2 == null) {
            effectImage2 = ImageLoader.loadImage("/fire/UI002-4_1.mpng");
        }
        if (dialogImage == null) {
            dialogImage = ImageLoader.loadImage("/fire/UI002-5_1.mpng");
        }
        if (iconWait == null) {
            iconWait = ImageLoader.loadImage("/fire/UI002-3_1.mpng");
        }
        if (barImage == null) {
            barImage = ImageLoader.loadImage("/fire/UI002-6_1.mpng");
        }
        if (iconItem == null) {
            iconItem = ImageLoader.loadImage("/fire/UI002-7_1.mpng");
        }
        if (fightHpBar == null) {
            fightHpBar = ImageLoader.loadImage("/fire/fight_xinxi-xuetiao_1.mpng");
        }
        
        // The UI001 variants differ by suffix letter (B, c, d), and each is stored in its own
        // field that the drawing code picks from.
        if (selectedAttackIcon == null) {
            selectedAttackIcon = ImageLoader.loadImage("/fire/UI001_8_1.mpng");
        }
        if (enabledWaitIcon == null) {
            enabledWaitIcon = ImageLoader.loadImage("/fire/UI001_4_1.mpng");
        }
        if (effectImage == null) {
            effectImage = ImageLoader.loadImage("/fire/UI001_3_1.mpng");
        }
        if (enabledEndIcon == null) {
            enabledEndIcon = ImageLoader.loadImage("/fire/UI001_2_1.mpng");
        }
        if (enabledMagicIcon == null) {
            enabledMagicIcon = ImageLoader.loadImage("/fire/UI001_10_1.mpng");
        }
        if (disabledMagicIcon == null) {
            disabledMagicIcon = ImageLoader.loadImage("/fire/UI001_9_1.mpng");
        }
       
        
        if (disabledAttackIcon == null) {
            disabledAttackIcon = ImageLoader.loadImage("/fire/UI001_8B_1.mpng");
        }
        if (charImage == null) {
            charImage = ImageLoader.loadImage("/fire/UI001_4B_1.mpng");
        }
       
        if (bannerImage2 == null) {
            bannerImage2 = ImageLoader.loadImage("/fire/UI001_3d_1.mpng");
        }
       
        if (disabledItemIcon == null) {
            disabledItemIcon = ImageLoader.loadImage("/fire/UI001_3c_1.mpng");
        }
        if (disabledSkillIcon == null) {
            disabledSkillIcon = ImageLoader.loadImage("/fire/UI001_4c_1.mpng");
        }
        
        if (selectedSkillIcon == null) {
            selectedSkillIcon = ImageLoader.loadImage("/fire/UI001_4d_1.mpng");
        }
        if (bossImage == null) {
            bossImage = ImageLoader.loadImage("/fire/UI001_3B_1.mpng");
        }
        if (enabledWaitSlotIcon == null) {
            enabledWaitSlotIcon = ImageLoader.loadImage("/fire/UI001_2B_1.mpng");
        }
       
        if (disabledEndIcon == null) {
            disabledEndIcon = ImageLoader.loadImage("/fire/UI001_2c_1.mpng");
        }
        if (selectedEndIcon == null) {
            selectedEndIcon = ImageLoader.loadImage("/fire/UI001_2d_1.mpng");
        }
     
        if (uiPanel9c == null) {
            uiPanel9c = ImageLoader.loadImage("/fire/UI001_9c_1.mpng");
        }
        if (bowImage == null) {
            bowImage = ImageLoader.loadImage("/fire/UI001_9d_1.mpng");
        }
       
        if (enabledDefendIcon == null) {
            enabledDefendIcon = ImageLoader.loadImage("/fire/UI001_10B_1.mpng");
        }
        
        if (bgImage == null) {
            bgImage = ImageLoader.loadImage("/fire/UI001_9B_1.mpng");
        }
       
        if (disabledDefendIcon == null) {
            disabledDefendIcon = ImageLoader.loadImage("/fire/UI001_10C_1.mpng");
        }
        
        if (selectedDefendIcon == null) {
            selectedDefendIcon = ImageLoader.loadImage("/fire/UI001_10D_1.mpng");
        }
        // These two files use a lower-case ui001 prefix, which matters on platforms that treat
        // resource names as case-sensitive.
        if (borderImage == null) {
                borderImage = ImageLoader.loadImage("/fire/ui001_8c_1.mpng");
            }
            
            if (selectedMoveIconAlt == null) {
                selectedMoveIconAlt = ImageLoader.loadImage("/fire/ui001_8d_1.mpng");
            }
    }
	 /**
	  * Builds the object on the first call and hands back the same one afterwards, so all instance
	  * state is shared by every caller.
	  */
	 public static BattleScreen getInstance() {
	        // The check and the assignment are not guarded by a lock, so the first call should
	        // come from a single thread.
	        if(instance == null) {
	            instance = new BattleScreen();
	        }
	        
	        return instance;
	    }
	
	 /**
	  * Places the two images at fixed pixel positions; the x values -6 and -84 start partly off
	  * the left edge, so only part of each copy shows.
	  */
	 private void drawFrame(Graphics graphics, Image bottomImage, Image sideImage) {
	        // The side image is drawn at the right (x 234) and left (x -6) with anchor 0, which
	        // MIDP treats as top-left, so both copies start at the top of the screen.
	        graphics.drawImage(sideImage, 234, 0, 0);
	        graphics.drawImage(sideImage, -6, 0, 0);
	        // Anchor 36 is Graphics.BOTTOM plus Graphics.LEFT, so the given y is the image's
	        // bottom edge; on a 320-pixel-tall screen the bottom sits at 320 - 65 = 255.
	        graphics.drawImage(bottomImage, 156, Game.screenHeight - 65, 36);
	        graphics.drawImage(bottomImage, -84, Game.screenHeight - 65, 36);
	        // Only the four listed command values get the tiled background; every other value
	        // returns after the frame images.
	        if(commandType == 46 || commandType == 45 || commandType == 33 || commandType == 66) {
	            // The clip covers the full width and the top 255 pixels and is left set when the
	            // method returns, so later drawing by the caller is also limited to that area.
	            graphics.setClip(0, 0, Game.screenWidth , 255);

	            // tile the image down the screen for these commands
	            for(short row = 0; row < 8; ++row) {
	                // Each row starts one image height lower, so with a 32-pixel-tall image the
	                // eight rows would cover y 0 to 256, and the clip cuts the last pixel row.
	                graphics.drawImage(Game.gemImage, 0, row * Game.gemImage.getHeight(), 0);
	            }
	        }

	    }
}
