/*
 * Sets up and draws one map actor. setup reads a short record in which a type id picks an
 * Animation and frame images from static Game fields. Several of these are loaded on first use and
 * then shared by every actor of that type. Placement comes either from fixed fields or from the
 * first stage-ranged record that matches Game.instance.storyStage[0]. render skips hidden or
 * off-screen actors, and drawFrame paints the shadow and the current frame, then advances frame
 * timing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteActor extends Constants {
    private Image[] frames = null;
    private Animation animation = null;
    /**
     * Set only for type ids 190 and above. [0] is the placed position and [1] is the centre of a
     * 24-pixel grid cell taken from the placement record.
     */
    public int[][] anchorPoints = new int[2][2];
    public byte facing = 0;

    /**
     * Record layout is [0] sprite id and [1] type id, followed by a fixed placement or
     * stage-ranged placements starting at [2]. A half size of 10 by 5 and drawing layer 2 apply
     * unless a placement changes them.
     */
    public final void setup(short[] setupData) {
        this.spriteId = setupData[0];
        this.typeId = setupData[1];
        this.mirrored = false;
        this.halfWidth = 10;
        this.halfHeight = 5;
        // Each case sets height 43 and one Animation and frame pair. Any other type id gets
        // neither.
        switch (this.typeId) {
        case 103:
        case 104:
        case 105:
        case 106:
        case 108:
        case 110:
        case 112:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 120:
        case 121:
        case 124:
        case 125:
        case 126:
        case 127:
        case 128:
        case 129:
        case 131:
        case 133:
        case 134:
        case 136:
        case 137:
        case 138:
        case 141:
        case 142:
        case 190:
        case 191:
            this.height = 43;
            this.animation = Game.genericAnim;
            this.frames = Game.genericFrames;
            this.initAnimation();
            break;
        case 109:
            this.height = 43;
            this.animation = Game.soulAnim;
            this.frames = Game.soulFrames;
            this.initAnimation();
            break;
        case 111:
        	// Type 111 shares its graphics with type 119 but also sets loopAction.
        	this.loopAction = true;
        	this.height = 43;
            this.animation = Game.ghostAnim;
            this.frames = Game.ghostFrames;
            this.initAnimation();
            break;
        case 118:
            this.height = 43;
            // Loaded once into the Game fields. Later actors of this type reuse the same objects,
            // so a change to them affects all of those actors.
            if (Game.boluoAnim == null) {
                Game.boluoAnim = Animation.load("/boluodawang.ct");
                Game.boluoFrames = Animation.loadFrames(Game.boluoAnim, "/boluodawang_0_1.mpng", 0);
            }
            this.animation = Game.boluoAnim;
            this.frames = Game.boluoFrames;
            this.initAnimation();
            break;
        case 119:
            this.height = 43;
            this.animation = Game.ghostAnim;
            this.frames = Game.ghostFrames;
            this.initAnimation();
            break;
        case 122:
            this.halfWidth = 10;
            this.halfHeight = 5;
            this.height = 43;
            if (Game.hamaAnim == null) {
                Game.hamaAnim = Animation.load("/hama.ct");
                Game.hamaFrames = Animation.loadFrames(Game.hamaAnim, "/hama_0_1.mpng", 0);
            }
            this.animation = Game.hamaAnim;
            this.frames = Game.hamaFrames;
            this.initAnimation();
            break;
        case 123:
            this.height = 43;
            if (Game.kuiyaoAnim == null) {
                Game.kuiyaoAnim = Animation.load("/kuiyao.ct");
                Game.kuiyaoFrames = Animation.loadFrames(Game.kuiyaoAnim, "/kuiyao_0_1.mpng", 0);
            }
            this.animation = Game.kuiyaoAnim;
            this.frames = Game.kuiyaoFrames;
            this.initAnimation();
            break;
        case 130:
        case 143:
            this.height = 43;
            if (Game.huohuAnim == null) {
                Game.huohuAnim = Animation.load("/huohu.ct");
                Game.huohuFrames = Animation.loadFrames(Game.huohuAnim, "/huohu_0_1.mpng", 0);
            }
            this.animation = Game.huohuAnim;
            this.frames = Game.huohuFrames;
            this.initAnimation();
            break;
        case 132:
            this.height = 43;
            if (Game.xuehunjiAnim == null) {
                Game.xuehunjiAnim = Animation.load("/xuehunji.ct");
                Game.xuehunjiFrames = Animation.loadFrames(Game.xuehunjiAnim, "/xuehunji_0_1.mpng", 0);
            }
            this.animation = Game.xuehunjiAnim;
            this.frames = Game.xuehunjiFrames;
            this.initAnimation();
            break;
        case 135:
            this.height = 43;
            if (Game.liaoriAnim == null) {
                Game.liaoriAnim = Animation.load("/liaori.ct");
                Game.liaoriFrames = Animation.loadFrames(Game.liaoriAnim, "/liaori_0_1.mpng", 0);
            }
            this.animation = Game.liaoriAnim;
            this.frames = Game.liaoriFrames;
            this.initAnimation();
            break;
        case 139:
            this.height = 43;
            if (Game.feifeiAnim == null) {
                Game.feifeiAnim = Animation.load("/feifei.ct");
                Game.feifeiFrames = Animation.loadFrames(Game.feifeiAnim, "/feifei_0_1.mpng", 0);
            }
            this.animation = Game.feifeiAnim;
            this.frames = Game.feifeiFrames;
            this.initAnimation();
            break;
        case 140:
            this.height = 43;
            if (Game.shenvAnim == null) {
            	Game.shenvAnim = Animation.load("/shenv.ct");
            	Game.shenvFrames = Animation.loadFrames(Game.shenvAnim, "/shenv_0_1.mpng", 0);
            }
            this.animation = Game.shenvAnim;
            this.frames = Game.shenvFrames;
            this.initAnimation();
            break;
        case 144:
        case 146:
            this.height = 43;
            if (Game.jiangshiAnim == null) {
                Game.jiangshiAnim = Animation.load("/jiangshi.ct");
                Game.jiangshiFrames = Animation.loadFrames(Game.jiangshiAnim, "/jiangshi_0_1.mpng", 0);
            }
            this.animation = Game.jiangshiAnim;
            this.frames = Game.jiangshiFrames;
            this.initAnimation();
            break;
        case 145:
            this.height = 43;
            if (Game.niaorenAnim == null) {
                Game.niaorenAnim = Animation.load("/niaoren.ct");
                Game.niaorenFrames = Animation.loadFrames(Game.niaorenAnim, "/niaoren_0_1.mpng", 0);
            }
            this.animation = Game.niaorenAnim;
            this.frames = Game.niaorenFrames;
            this.initAnimation();
            break;
        case 147:
            this.height = 43;
            if (Game.maoqiuAnim == null) {
            	Game.maoqiuAnim = Animation.load("/maoqiu.ct");
            	Game.maoqiuFrames = Animation.loadFrames(Game.maoqiuAnim, "/maoqiu_0_1.mpng", 0);
            }
            this.animation = Game.maoqiuAnim;
            this.frames = Game.maoqiuFrames;
            this.initAnimation();
            break;
        case 150:
            this.height = 43;
            this.animation = Game.miscAnim;
            this.frames = Game.miscFrames;
            this.initAnimation();
            break;
        default:
            break;
        }
        this.drawLayer = 2;
        // When [2] and [3] both equal -1, the fixed form applies, with x, y, direction and action
        // in [4] to [7]. Otherwise the actor stays hidden unless a record matches.
        if (setupData[2] != -1 || setupData[3] != -1) {
            this.visible = false;
            // placement records of six values, picked by the current map position
            for (int i = 2; i < setupData.length; i += 6) {
                if (Game.instance.storyStage[0] <= setupData[i+1] && Game.instance.storyStage[0] >= setupData[i]) {
                    this.setPosition(setupData[i + 2], setupData[i + 3]);
                    if (this.typeId < 190) {
                        this.setDirection((byte) setupData[i + 4]);
                        this.setAction((byte) setupData[i + 5]);
                    } else {
                        this.drawLayer = 3;
                        this.anchorPoints[0][0] = this.x;
                        this.anchorPoints[0][1] = this.y;
                        this.anchorPoints[1][0] = 12+24*setupData[i + 5];
                        this.anchorPoints[1][1] = 12+24* setupData[i + 4];
                        this.effectType = 2;
                        this.setDirection((byte) 1);
                        this.setAction((byte) 2);
                    }
                    this.visible = true;
                    break;
                }
            }
        } else {
            this.visible = true;
            this.setPosition(setupData[4], setupData[5]);
            this.setDirection((byte) setupData[6]);
            this.setAction((byte) setupData[7]);
        }
        this.updatePosition();
    }

    public final void render(Graphics g) {
        if (!this.visible) {
            return;
        }
        // The box spans halfWidth either side of x, and vertically from height above y to twice
        // halfHeight below it. Example: x 120, y 200, camera at 0 and the defaults give a 20 by 53
        // box at (110, 157).
        if (!Util.rectsOverlap(x - MenuStore.cameraX - halfWidth, y - MenuStore.cameraY-height,
        		halfWidth<<1, height+(halfHeight<<1), 0, 0, Game.screenWidth, Game.screenHeight)) {
            return;
        }
        // Every listed state draws the same frame. A state that is not listed draws nothing but
        // still gets the marker.
        switch (this.getAnimState()) {
        case 0:
            this.drawFrame(g);
            break;
        case 2:
        case 1:
        case 6:
        case 7:
            this.drawFrame(g);
            break;
        case 8:
        case 20:
        case 21:
            this.drawFrame(g);
            break;
        case 29:
        case 28:
            this.drawFrame(g);
            break;
        case 27:
            this.drawFrame(g);
            break;
        case 3:
        case 4:
        case 22:
            this.drawFrame(g);
            break;
        }
        this.drawHighlightMarker(g);
    }

    /**
     * Positions are relative to MenuStore's camera. The shadow uses anchor 3, HCENTER | VCENTER,
     * so it is centred on the actor's point.
     */
    private void drawFrame(Graphics g) {
        int screenX = 0;
        int screenY = 0;
        screenX = this.x - MenuStore.cameraX;
        screenY = this.y - MenuStore.cameraY;
        // While Game.effectTimer is positive, type 135 with variant 2 gets the game effect drawn
        // under its shadow.
        if (Game.effectTimer > 0 && this.typeId == 135 && this.variant == 2) {
            Game.drawEffect(g, screenX, screenY);
        }
        if (this.typeId == 139) {
        	g.drawImage(BattleScreen.shadowImage, screenX - 1, screenY - 4, 3);
        } else {
        	g.drawImage(BattleScreen.shadowImage, screenX, screenY, 3);
        }
        // Both flags are reset on each draw, so only variant 1 is mirrored.
        this.flipped = false;
        this.highlighted = false;
        if (this.variant == 1) {
            this.flipped = true;
        }
        Animation.drawFrame(g, this.frames, this.animation, this.animation.frameSets[this.action][this.frameIndex],
        		screenX, screenY, this.flipped, false);
        // The frame moves on once the timer exceeds its duration, so a duration d shows a frame
        // for d + 1 draws. Example: with d 2 the timer reads 1, 2 and then 3, and the step happens
        // on the third draw.
        this.frameTimer++;
        if (this.frameTimer > this.animation.durations[this.action][this.frameIndex]) {
            this.frameIndex++;
            this.frameTimer = 0;
            // animationDone is true only on the draw that wraps back to frame 0, and false on
            // every other draw.
            if (this.frameIndex >= this.animation.frameSets[this.action].length) {
                this.frameIndex = 0;
                this.animationDone = true;
            } else {
                this.animationDone = false;
            }
        } else {
            this.animationDone = false;
        }
    }
}
