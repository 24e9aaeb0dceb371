import javax.microedition.lcdui.Graphics;

/**
 * Shared battle flags and status indices, and the base of every actor: the map sprite
 * (SpriteActor), the party member (Fighter) and the enemy unit (BattleUnit). The turn queue and
 * the map hold actors through this type.
 */
public class Constants {
    /** State 6: the attack press was timed. */
    public static boolean attackTimed = false;
    /** State 7: the guard press was timed. */
    public static boolean guardTimed = false;
    /** States 10 and 51: the finishing press was timed. */
    public static boolean skillTimed = false;
    /** The last hit was critical; states 6 and 7 clear it when they end. */
    public static boolean criticalHit = false;
    /** 1 draws the bar marker on the marked head of the turn column. */
    public static int selectMode = 0;

    // Status indices into statuses. Status 0 (attack up) has no name: the battle code writes
    // statuses[0] itself. Buffs and the debuffs that cancel them share an icon (BattleScreen's
    // icon map): 0/16, 1/17/25, 2/18, 3/19.
    public static final int STATUS_CHARM = 1;
    public static final int STATUS_POWER = 2;
    public static final int STATUS_LUCK_UP = 3;
    public static final int STATUS_SHIELD = 4;
    public static final int STATUS_PROTECT = 5;
    public static final int STATUS_BUFF = 6;
    /** Skips the turn while above 0 (unit column 23 code 7). */
    public static final int STATUS_SLEEP = 7;
    /** An hp/10 tick at the start of the turn (unit column 23 code 8). */
    public static final int STATUS_POISON = 8;
    /** Blocks enemy skills and ring slot 1 (unit column 23 code 9). */
    public static final int silence = 9;
    public static final int STATUS_CONFUSE = 10;
    public static final int STATUS_WEAKEN = 11;
    public static final int STATUS_RAGE = 12;
    /** Lowers the attack of the one who has it (party items and techniques put it on enemies). */
    public static final int STATUS_ATK_DOWN = 13;
    /** A hit on the holder bounces to the attacker. */
    public static final int STATUS_REFLECT = 14;
    /** Broken by the next hit. */
    public static final int STATUS_HOLD = 15;
    public static final int STATUS_GUARD = 16;
    public static final int STATUS_ARMOR = 17;
    public static final int STATUS_MAGIC_DEF = 18;
    public static final int STATUS_LUCK_DOWN = 19;
    public static final int STATUS_SPEED_UP = 20;
    public static final int STATUS_DEF_UP = 21;
    public static final int STATUS_HP_UP = 22;
    public static final int STATUS_MP_UP = 23;
    /** Sends the turn to the automatic bound turn (state 29). */
    public static final int STATUS_BIND = 24;
    public static final int STATUS_FURY = 25;
    public static final int STATUS_MAGIC_UP = 26;
    public static final int STATUS_FREEZE = 27;
    /** A sealed actor takes no new status and no poison tick. */
    public static final int STATUS_SEAL = 28;
    public static final int STATUS_STUN = 29;
    public static final int STATUS_BERSERK = 30;
    public static final int invincible = 31;
    /** Blocks ring slots 1, 2 and 5. */
    public static final int statusLock = 32;
    public static final int sureHit = 33;
    public static final int immune = 34;
    public static final int paralysis = 35;
    public static final int sleepResist = 36;
    public static final int slow = 37;
    public static final int statusBarrier = 38;
    public static final int statusImmune = 39;
    public static final int statusAttackUp = 40;
    public static final int statusFocusDown = 41;
    public static final int statusSkillLock = 42;
    /** Length of statuses. */
    public static final int STATUS_COUNT = 43;

    /** [kind][0]: pixels a map actor of that kind walks per frame. */
    public static short[][] moveSpeeds = {{2}, {3}, {4}};

    /** Position: the feet on the map, the anchor in battle. */
    public int x;
    public int y;
    /** Unique id in the turn queue; breaks turnMeter ties. */
    public int id;
    /** Turn order key: the lowest acts first, 999 is out. */
    public short turnMeter;
    /** Head in the turn column: 0..2 a party member (its role), 3 and above an enemy type. */
    public int iconId;
    /** Head variant in the turn column (0 normal). */
    public int headVariant;
    public int hp;
    /** Maximum hp; set by the subclass from its stats. */
    public int hpMax = 1;
    /** Turns left per status index. */
    public short[] statuses = new short[STATUS_COUNT];
    /** Status ids shown as icons, -1 for an empty slot. */
    public short[] statusIds = new short[8];
    /** The current battle pose (setAnim). */
    public byte anim;
    /** Ticks spent in the current battle pose. */
    public int poseTimer;
    /** Game tick of the last updatePose. */
    protected int poseTick = -1;
    /** The current battle pose has played to its end. */
    public boolean animDone;
    /** Hit timer in frames, counted down by the actor's own update. */
    public int actionCountdown;
    /** Taking a turn. */
    public boolean acting;
    /** Highlighted as a target. */
    public boolean selected;
    public boolean visible;
    /** Facing: 0 up, 1 right, 2 down, 3 left. */
    public byte direction;
    /** Party character: 0 Hoàng Phủ Lân, 1 Ôn Nhã, 2 Liễu Phỉ Yên. */
    public int role;

    /** Placement record ids of a map actor. */
    public short spriteId;
    public short typeId;
    public boolean mirrored;
    public boolean flipped;
    public boolean highlighted;
    /** The map action repeats instead of returning to idle. */
    public boolean loopAction;
    /** Footprint half sizes and the height used for culling. */
    public int halfWidth;
    public int halfHeight;
    public int height;
    /** Map draw layer (2 normal, 3 for type 190 and above) and effect kind. */
    public int drawLayer;
    public int effectType;
    /** 1 draws mirrored; 2 shows the map effect (type 135). */
    public int variant;
    /** Map animation: sequence (animState * 4 + direction), step, ticks in the step. */
    public int action;
    public int frameIndex;
    public int frameTimer;
    /** True on the tick the map sequence wraps to its first step. */
    public boolean animationDone;
    /** Map action set by setAction (0 idle). */
    public byte animState;
    /** The 24-px tile the feet stand on. */
    public int tileRow;
    public int tileCol;
    /** Map walking: the player steers it; it is walking a scripted path. */
    public boolean controlled;
    public boolean active;
    public int walkState;
    public int walkFrame;
    /** Map logic state and its frame counter; kind is the moveSpeeds row. */
    public int state;
    public int frame;
    public int kind;
    /** Speed; set by the subclass from its stats. */
    public int speed;

    public Constants() {
        for (int i = 0; i < this.statusIds.length; i++) {
            this.statusIds[i] = -1;
        }
    }

    public int getMaxHp() {
        return this.hpMax;
    }

    /** Speed; each action adds 100 - speed to turnMeter. */
    public int getSpeed() {
        return this.speed;
    }

    /** Puts status BattleScreen.pendingStatus into a free icon slot. */
    public void applyStatus() {
        int id = BattleScreen.pendingStatus;
        int free = -1;
        for (int i = this.statusIds.length - 1; i >= 0; i--) {
            if (this.statusIds[i] == id) {
                return;
            }
            if (this.statusIds[i] == -1) {
                free = i;
            }
        }
        if (free >= 0) {
            this.statusIds[free] = (short) id;
        }
    }

    /** Undoes status id, whose count has just been zeroed: its icon goes. */
    public void clearStatus(int id) {
        for (int i = 0; i < this.statusIds.length; i++) {
            if (this.statusIds[i] == id) {
                this.statusIds[i] = -1;
            }
        }
    }

    /** Start of the actor's turn: every status counts one turn down, and those ending are cleared. */
    public void beginTurn() {
        for (int i = 0; i < this.statuses.length; i++) {
            if (this.statuses[i] > 0) {
                this.statuses[i]--;
                if (this.statuses[i] == 0) {
                    this.clearStatus(i);
                }
            }
        }
    }

    /** The current battle pose. */
    public int getAnim() {
        return this.anim;
    }

    /** Starts battle pose p from its first tick. */
    public void setAnim(byte p) {
        this.anim = p;
        this.poseTimer = 0;
        this.animDone = false;
    }

    /** Ticks battle pose p lasts. */
    protected int poseLength(int p) {
        switch (p) {
        case 5:
        case 14:
            return 12;
        case 6:
        case 9:
            return 10;
        case 13:
            return 16;
        default:
            return 8;
        }
    }

    /** Tick of battle pose p that carries hit mark n, -1 for none: the strikes hit halfway. */
    protected int hitTick(int p, int n) {
        return n == 0 && (p == 5 || p == 14) ? 6 : -1;
    }

    /** One frame of the battle pose and of the hit timer, at most once per game tick. */
    public void updatePose() {
        if (this.poseTick == Game.tick) {
            return;
        }
        this.poseTick = Game.tick;
        if (this.actionCountdown > 0) {
            this.actionCountdown--;
        }
        this.poseTimer++;
        if (this.poseTimer >= this.poseLength(this.anim)) {
            this.poseTimer = 0;
            this.animDone = true;
        }
    }

    /** Above 0 on the tick of the current pose that carries hit mark n. */
    public int hitCount(int n) {
        return this.poseTimer == this.hitTick(this.anim, n) ? 1 : 0;
    }

    /** One share of a scene slide (BattleScreen.advanceTick). */
    public void slideBy(int share) {
        this.x += share;
    }

    public void setActing(boolean on) {
        this.acting = on;
    }

    /** Marks or unmarks the actor as the highlighted target. */
    public void setSelected(boolean on) {
        this.selected = on;
    }

    public void setDirection(byte d) {
        this.direction = d;
        this.action = this.animState * 4 + this.direction;
    }

    /** Sets the map action (0 idle). */
    public void setAction(byte a) {
        this.animState = a;
        this.action = this.animState * 4 + this.direction;
    }

    /** The map action set by setAction. */
    public int getAnimState() {
        return this.animState;
    }

    /** Restarts the map animation sequence. */
    public void initAnimation() {
        this.frameIndex = 0;
        this.frameTimer = 0;
        this.animationDone = false;
    }

    public void setPosition(int px, int py) {
        this.x = px;
        this.y = py;
        this.updatePosition();
    }

    /** After a move: the tile under the feet and the animation sequence. */
    public void updatePosition() {
        this.tileRow = this.y / 24;
        this.tileCol = this.x / 24;
        this.action = this.animState * 4 + this.direction;
    }

    /** Faces along the larger part of a step (dx, dy). */
    public void faceTowards(int dx, int dy) {
        if (Math.abs(dx) > Math.abs(dy)) {
            this.setDirection((byte) (dx > 0 ? 1 : 3));
        } else {
            this.setDirection((byte) (dy > 0 ? 2 : 0));
        }
    }

    /** A speaker in the left half of the view has its dialog portrait on the left. */
    public boolean portraitOnLeft() {
        return this.x - MenuStore.cameraX < Game.screenWidth / 2;
    }

    /** Marks a highlighted map actor with a small triangle above its head. */
    public void drawHighlightMarker(Graphics g) {
        if (!this.highlighted) {
            return;
        }
        int sx = this.x - MenuStore.cameraX;
        int sy = this.y - MenuStore.cameraY - this.height - 4;
        g.setColor(0xFFFF00);
        g.fillTriangle(sx - 4, sy - 6, sx + 4, sy - 6, sx, sy);
    }

    /**
     * Steps from searchRadius down and returns the first distance whose shifted footprint does not
     * overlap the target; returns 0 if every step overlaps. Direction 0 is up, 1 right, 2 down, 3
     * left.
     */
    short findFreeDistance(short searchRadius, byte direction) {
        int checkX = 0;
        int checkY = 0;
        boolean positionFree = true;
        int boxWidth = 0;
        int boxHeight = 0;
        int targetLeft = 0;
        int targetTop = 0;
        short distance;
        for (distance = searchRadius; distance > 0; --distance) {
            positionFree = true;
            switch (direction) {
            case 0:
                checkX = this.x - this.halfWidth;
                checkY = this.y - distance - this.halfHeight;
                break;
            case 1:
                checkX = this.x + distance - this.halfWidth;
                checkY = this.y - this.halfHeight;
                break;
            case 2:
                checkX = this.x - this.halfWidth;
                checkY = this.y + distance - this.halfHeight;
                break;
            case 3:
                checkX = this.x - distance - this.halfWidth;
                checkY = this.y - this.halfHeight;
            }
            boxWidth = this.halfWidth << 1;
            boxHeight = this.halfHeight << 1;
            targetLeft = Game.target.x - Game.target.halfWidth;
            targetTop = Game.target.y - Game.target.halfHeight;
            int targetWidth = Game.target.halfWidth << 1;
            int targetHeight = Game.target.halfHeight << 1;
            if (MenuStore.getInstance().overlaps(checkX, checkY, boxWidth, boxHeight, targetLeft, targetTop, targetWidth, targetHeight)) {
                positionFree = false;
            }
            if (positionFree) {
                break;
            }
        }
        return distance;
    }

    /**
     * Moves only when all three probe points along the leading edge report true from isWalkable.
     * Otherwise the sprite snaps one pixel inside its current 24-pixel tile on that side.
     */
    void tryMove(short distance, byte direction) {
        boolean firstWalkable = false;
        boolean middleWalkable = false;
        boolean lastWalkable = false;
        switch (direction) {
        case 0:
            firstWalkable = MenuStore.getInstance().isWalkable(this.x - this.halfWidth, this.y - distance - this.halfHeight);
            middleWalkable = MenuStore.getInstance().isWalkable(this.x, this.y - distance - this.halfHeight);
            lastWalkable = MenuStore.getInstance().isWalkable(this.x + this.halfWidth, this.y - distance - this.halfHeight);
            if (firstWalkable && middleWalkable && lastWalkable) {
                this.y -= distance;
                break;
            } else {
            	// e.g. tileRow 3 with halfHeight 5 puts y at 72 + 5 + 1 = 78.
            	this.y = this.tileRow * 24 + this.halfHeight + 1;
            }
            break;
        case 1:
            firstWalkable = MenuStore.getInstance().isWalkable(this.x + distance + this.halfWidth, this.y - this.halfHeight);
            middleWalkable = MenuStore.getInstance().isWalkable(this.x + distance + this.halfWidth, this.y);
            lastWalkable = MenuStore.getInstance().isWalkable(this.x + distance + this.halfWidth, this.y + this.halfHeight);
            if (firstWalkable && middleWalkable && lastWalkable) {
                this.x += distance;
                break;
            } else {
            	this.x = (this.tileCol + 1) * 24 - this.halfWidth - 1;
            }
            break;
        case 2:
            firstWalkable = MenuStore.getInstance().isWalkable(this.x - this.halfWidth, this.y + distance + this.halfHeight);
            middleWalkable = MenuStore.getInstance().isWalkable(this.x, this.y + distance + this.halfHeight);
            lastWalkable = MenuStore.getInstance().isWalkable(this.x + this.halfWidth, this.y + distance + this.halfHeight);
            if (firstWalkable && middleWalkable && lastWalkable) {
                this.y += distance;
                break;
            } else {
            	this.y = (this.tileRow + 1) * 24 - this.halfHeight - 1;
            }
            break;
        case 3:
            firstWalkable = MenuStore.getInstance().isWalkable(this.x - distance - this.halfWidth, this.y - this.halfHeight);
            middleWalkable = MenuStore.getInstance().isWalkable(this.x - distance - this.halfWidth, this.y);
            lastWalkable = MenuStore.getInstance().isWalkable(this.x - distance - this.halfWidth, this.y + this.halfHeight);
            if (firstWalkable && middleWalkable && lastWalkable) {
                this.x -= distance;
                break;
            } else {
            	this.x = this.tileCol * 24 + this.halfWidth + 1;
            }
            break;
        }
    }
}
