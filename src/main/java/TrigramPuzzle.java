/*
 * Runs an eight-slot trigram puzzle screen through one lazily created shared instance. load
 * fetches the animation sheet, and paint, called once per frame, draws the screen, advances the
 * current animation, reads keys and drives the state machine. The state is a resting position 1–8,
 * and key presses call update to arm a rotation animation; when that animation wraps, paint
 * settles on the neighbouring position. Confirm keys toggle three of eight trigram flags chosen by
 * the position, and once all are lit, state 25 plays its sequence and closes the puzzle. load must
 * run before paint, since paint reads sheet and frames.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrigramPuzzle
{
    /**
     * Animation sheet whose frameSets and durations are indexed by sequence; null until load and
     * again after unload, and paint dereferences it without a check.
     */
    private Animation sheet = null;
    private Image[] frames = null;

    /**
     * Shared instance created on the first getInstance call; public, so it can also be read or
     * replaced directly.
     */
    public static TrigramPuzzle instance = null;
    /**
     * Paints spent on the current frame, compared against sheet.durations in paint.
     */
    private short tick = 0;
    /**
     * Sequence being shown; update and paint always set it to the same number as the state they
     * move to, so states 1–16 and 25 each name a sequence of the sheet.
     */
    private short sequence = 0;
    private short frame = 0;
    /**
     * True only during the paint in which the running sequence wrapped back to frame 0; the state
     * switch at the end of paint reads it in that same call.
     */
    private boolean animEnded = false;
    public boolean animating = false;
    /**
     * 0 asks update for the forward rotation and 1 for the backward one; -1 is the start value,
     * set again when update leaves state 0.
     */
    private byte direction = -1;
    /**
     * 0 is not started, 1–8 a resting position, 9–16 a backward rotation in progress and 25 the
     * solved sequence; during a forward rotation the state keeps its position number.
     */
    private byte state = -1;
    /**
     * One flag per trigram, 1 when lit; index i is overlaid as sheet frame i+16.
     */
    private byte[] trigrams = new byte[8];
    /**
     * Shared by all instances and loaded on the first paint; unload does not release these two
     * images.
     */
    private static Image yinYangImage = null;
    private static Image textImage = null;

    /**
     * Loads only while sheet is null, so repeated calls reuse the loaded sheet and frames.
     */
    public final void load()
    {
        if(sheet == null)
        {
            sheet = Animation.load("/bagua.ct");
            frames = Animation.loadFrames(sheet,"/bagua_1.mpng",0);
        }
    }

    /**
     * After this, paint throws until load runs again, because it reads sheet.frameSets without a
     * null check.
     */
    public final void unload()
    {
        sheet = null;
        frames = null;
    }

    public static TrigramPuzzle getInstance()
    {
        if(instance == null)
            instance = new TrigramPuzzle();

        return instance;
    }

    /**
     * Starts a sequence at frame 0 with a cleared tick and end flag, so the next paint shows its
     * first frame.
     */
    private void resetSequence(short sequence)
    {
        this.sequence = sequence;
        frame = 0;
        tick = 0;
        animEnded = false;
    }

    /**
     * Arms the transition chosen by state and direction without advancing it. For a position s in
     * 1–8, direction 0 replays sequence s while the state stays s, and direction 1 jumps to a
     * backward state (1→9, 2→16, 3→15 … 8→10). The switch at the end of paint later turns both
     * into the neighbouring position.
     */
    public final void update()
    {
        switch(state)
        {
            // Entry after setState(0): settles on position 1 without animating and drops any
            // earlier direction.
            case 0:
            {
                state = 1;
                direction = -1;
                animating = false;
                resetSequence((short)1);
                break;
            }
            case 1:
                // Forward from 1: the state stays 1 while sequence 1 plays, and paint then moves
                // it to position 2.
                if(direction == 0)
                {
                    state = 1;
                    resetSequence((short)1);
                    animating = true;
                }
                if(direction == 1)
                {
                    // Backward from 1: state 9 ends at position 8 in paint, so position 1 wraps
                    // around to 8.
                    state = 9;
                    resetSequence((short)9);
                    animating = true;
                }
                if(direction == -1)
                {
                    state = 1;
                    resetSequence((short)1);
                }
            break;
            case 2:
                if(direction == 0)
                {
                    state = 2;
                    resetSequence((short)2);
                    animating = true;
                }
                if(direction == 1)
                {
                    // Backward from 2 uses state 16, which paint maps to position 1.
                    state = 16;
                    resetSequence((short)16);
                    animating = true;
                }
                if(direction == -1)
                {
                    state = 2;
                    resetSequence((short)2);
                }
                break;
            case 3:
                if(direction == 0)
                {
                    state = 3;
                    resetSequence((short)3);
                    animating = true;
                }
                if(direction == 1)
                {
                    state = 15;
                    resetSequence((short)15);
                    animating = true;
                }
                break;

            case 4:
                if(direction == 0)
                {
                    state = 4;
                    resetSequence((short)4);
                    animating = true;
                }
                if(direction == 1)
                {
                    state = 14;
                    resetSequence((short)14);
                    animating = true;
                }
                break;
            case 5:
                if(direction == 0)
                {
                    state = 5;
                    resetSequence((short)5);
                    animating = true;
                }
                if(direction == 1)
                {
                    state = 13;
                    resetSequence((short)13);
                    animating = true;
                }
                break;
            case 6:
                if(direction == 0)
                {
                    state = 6;
                    resetSequence((short)6);
                    animating = true;
                }
                if(direction == 1)
                {
                    state = 12;
                    resetSequence((short)12);
                    animating = true;
                }
                break;

            case 7:
                if(direction == 0)
                {
                    state = 7;
                    resetSequence((short)7);
                    animating = true;
                }
                if(direction == 1)
                {
                    state = 11;
                    resetSequence((short)11);
                    animating = true;
                }
                break;

            case 8:
                if(direction == 0)
                {
                    state = 8;
                    resetSequence((short)8);
                    animating = true;
                }
                if(direction == 1)
                {
                    state = 10;
                    resetSequence((short)10);
                    animating = true;
                }

            break;
            // Solved: plays sequence 25 while the state stays 25; paint closes the puzzle when
            // that sequence wraps.
            case 25:
                resetSequence((short)25);
                animating = true;
            break;
        }
    }

    /**
     * Only stores the value; update must follow for a sequence to be chosen, e.g. setState(0) then
     * update() leaves the puzzle at position 1.
     */
    public final void setState(byte state)
    {
        this.state = state;
    }

    /**
     * Turns every trigram off; the world's puzzleSolved flag is not changed here.
     */
    public final void clearTrigrams()
    {
        byte i = 0;

        while(i < trigrams.length)
            trigrams[i++] = 0;
    }

    /**
     * Order matters here. Background and the current frame are drawn first, then the animation
     * advances and lit trigrams are overlaid. Next, a solve found on an earlier press starts state
     * 25, and input is read only when no animation runs. Last, the end switch turns a finished
     * animation into the next resting position.
     */
    public final void paint(Graphics g)
    {
        g.setClip(0,0, Game.screenWidth, Game.screenHeight);
        if(yinYangImage == null)
            yinYangImage = ImageLoader.loadImage("/LR_1.mpng");

        if(textImage == null)
            textImage = ImageLoader.loadImage("/wenzi_2_1.mpng");

        // A filled background, then three nested one-pixel rectangles inset by 0, 1 and 2 pixels
        // form the border.
        g.setColor(27,5,50);
        g.fillRect(0,0, Game.screenWidth, Game.screenHeight);
        g.setColor(256);
        g.drawRect(0,0, Game.screenWidth - 1, Game.screenHeight - 1);
        g.setColor(16692816);
        g.drawRect(1,1, Game.screenWidth - 3, Game.screenHeight - 3);
        g.setColor(256);
        g.drawRect(2,2, Game.screenWidth - 5, Game.screenHeight - 5);
        // In MIDP, anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, so the icons sit in the
        // lower corners 2 pixels above the bottom edge.
        g.drawImage(GameMenu.backIcon, 3, Game.screenHeight - 2, 36);
        g.drawImage(GameMenu.exitIcon, Game.screenWidth - 3, Game.screenHeight - 2, 40);
        // The same corner image is mirrored or rotated for the other three corners, offset by its
        // own size so it stays on screen.
        g.drawImage(GameMenu.frameCorner, 0, 0, 0);
        Util.drawTransformed(g, GameMenu.frameCorner, Game.screenWidth - GameMenu.frameCorner.getWidth(), 0, 0, Util.MIRROR_H);
        Util.drawTransformed(g, GameMenu.frameCorner, 0, Game.screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.MIRROR_V);
        Util.drawTransformed(g, GameMenu.frameCorner, Game.screenWidth - GameMenu.frameCorner.getWidth(), Game.screenHeight - GameMenu.frameCorner.getHeight(), 0, Util.ROT_180);
        g.setColor(10975288);
        // Bar between the two icons. With a 176-pixel screen and a 20-pixel back icon, the outline
        // starts at x 24 and is 176-40-9 = 127 wide. The fill starts one pixel further in and is
        // one narrower, so it sits inside the outline.
        g.drawRect(GameMenu.backIcon.getWidth() + 4, Game.screenHeight - 19, Game.screenWidth - (GameMenu.backIcon.getWidth() << 1) - 9, 15);
        g.setColor(16768391);
        g.fillRect(GameMenu.backIcon.getWidth() + 5, Game.screenHeight - 18, Game.screenWidth - (GameMenu.backIcon.getWidth() << 1) - 10, 14);
        g.setClip(0,0, Game.screenWidth, Game.screenHeight);
        // Two adjacent 7×9 regions of the yin-yang image are each followed by a number in the
        // battle digits, then come the text image and a third number, all placed relative to the
        // screen centre.
        Util.drawRegion(g, yinYangImage, 0, 0, 7, 9, (Game.screenWidth >> 1) - 45, Game.screenHeight - 15, 0);
        GameMenu.drawNumber(g, BattleScreen.digitImage, 4, (Game.screenWidth >> 1) - 31, Game.screenHeight - 13);
        Util.drawRegion(g, yinYangImage, 7, 0, 7, 9, Game.screenWidth >> 1, Game.screenHeight - 15, 0);
        GameMenu.drawNumber(g, BattleScreen.digitImage, 6, (Game.screenWidth >> 1) + 13, Game.screenHeight - 13);
        g.drawImage(textImage, (Game.screenWidth >> 1) + 35, Game.screenHeight - 16, 0);
        GameMenu.drawNumber(g, BattleScreen.digitImage, 5, (Game.screenWidth >> 1) + 35 + 25 + 6, Game.screenHeight - 13);
        // The current frame is drawn centred before it is advanced, so a fresh sequence shows
        // frame 0 first.
        Animation.drawFrame(g, frames, sheet, sheet.frameSets[sequence][frame], Game.screenWidth / 2, Game.screenHeight / 2, false, false);
        if(animating)
        {
            // advance the current sequence; animEnded is set once it wraps around
            ++tick;
            boolean wrapped = false;
            // Each frame stays for duration+1 paints. After a reset, tick is 1 on the first paint,
            // and with a duration of 2 the frame changes on the third paint, when tick reaches 3.
            if(tick > sheet.durations[sequence][frame])
            {
                frame++;
                tick = 0;
                if(frame >= sheet.frameSets[sequence].length)
                {
                    frame = 0;
                    wrapped = true;
                }
            }

            // Assigned on every animating paint, so the flag is true only on the wrapping paint;
            // while not animating it keeps its last value.
            animEnded = wrapped;
        }

        // lit trigrams are drawn with frames 16..23
        for(byte i = 0; i < trigrams.length; ++i)
        {
            // Overlays are hidden while the solved sequence plays.
            if(trigrams[i] == 1 && (state != 25))
            {
                int centerX = Game.screenWidth / 2;
                int centerY = Game.screenHeight / 2;

                Animation.drawFrame(g, frames, sheet, i + 16, centerX, centerY, false, false);
            }
        }

        // A solve set by a confirm press is acted on in the next paint, because this check comes
        // before input; it enters state 25 once and arms its sequence through update.
        if(Game.world.puzzleSolved && (state != 25))
        {
            state = 25;
            update();
        }

        if(!animating)
        {
            // Keys 10 and 4 arm the backward rotation and 12 and 6 the forward one; input is read
            // only between rotations.
            if(Game.keyPressed(10) || Game.keyPressed(4))
            {
                direction = 1;
                update();
                Game.clearKeys();
            }
            if(Game.keyPressed(12) || Game.keyPressed(6))
            {
                direction = 0;
                update();
                Game.clearKeys();
            }
            // Confirm toggles three trigrams chosen by position s: indices (s-3)&7, (s-1)&7 and
            // (s+1)&7. From all off, confirming at position 1 lights 6, 0 and 2, and confirming
            // there again turns them off. Odd positions touch only even indices and even positions
            // only odd ones.
            if(Game.keyPressed(14) || Game.keyPressed(5) || Game.keyPressed(17))
            {
                switch(state)
                {
                case 1:
                    if(trigrams[6] == 0)
                        trigrams[6] = 1;
                    else
                        trigrams[6] = 0;
                    if(trigrams[0] == 0)
                        trigrams[0] = 1;
                    else
                        trigrams[0] = 0;
                    if(trigrams[2] == 0)
                        trigrams[2] = 1;
                    else
                        trigrams[2] = 0;
                    break;

                case 2:
                    if(trigrams[7] == 0)
                        trigrams[7] = 1;
                    else
                        trigrams[7] = 0;
                    if(trigrams[1] == 0)
                        trigrams[1] = 1;
                    else
                        trigrams[1] = 0;
                    if(trigrams[3] == 0)
                        trigrams[3] = 1;
                    else
                        trigrams[3] = 0;
                    break;

                case 3:
                    if(trigrams[0] == 0)
                        trigrams[0] = 1;
                    else
                        trigrams[0] = 0;
                    if(trigrams[2] == 0)
                        trigrams[2] = 1;
                    else
                        trigrams[2] = 0;
                    if(trigrams[4] == 0)
                        trigrams[4] = 1;
                    else
                        trigrams[4] = 0;
                    break;
                case 4:
                    if(trigrams[1] == 0)
                        trigrams[1] = 1;
                    else
                        trigrams[1] = 0;
                    if(trigrams[3] == 0)
                        trigrams[3] = 1;
                    else
                        trigrams[3] = 0;
                    if(trigrams[5] == 0)
                        trigrams[5] = 1;
                    else
                        trigrams[5] = 0;
                    break;
                case 5:
                    if(trigrams[2] == 0)
                        trigrams[2] = 1;
                    else
                        trigrams[2] = 0;
                    if(trigrams[4] == 0)
                        trigrams[4] = 1;
                    else
                        trigrams[4] = 0;
                    if(trigrams[6] == 0)
                        trigrams[6] = 1;
                    else
                        trigrams[6] = 0;
                    break;

                case 6:
                    if(trigrams[3] == 0)
                        trigrams[3] = 1;
                    else
                        trigrams[3] = 0;
                    if(trigrams[5] == 0)
                        trigrams[5] = 1;
                    else
                        trigrams[5] = 0;
                    if(trigrams[7] == 0)
                        trigrams[7] = 1;
                    else
                        trigrams[7] = 0;
                    break;

                case 7:
                    if(trigrams[4] == 0)
                        trigrams[4] = 1;
                    else
                        trigrams[4] = 0;
                    if(trigrams[6] == 0)
                        trigrams[6] = 1;
                    else
                        trigrams[6] = 0;
                    if(trigrams[0] == 0)
                        trigrams[0] = 1;
                    else
                        trigrams[0] = 0;
                    break;

                case 8:
                    if(trigrams[5] == 0)
                        trigrams[5] = 1;
                    else
                        trigrams[5] = 0;
                    if(trigrams[7] == 0)
                        trigrams[7] = 1;
                    else
                        trigrams[7] = 0;
                    if(trigrams[1] == 0)
                        trigrams[1] = 1;
                    else
                        trigrams[1] = 0;
                    break;
                }
                // solved once every trigram is lit
                Game.world.puzzleSolved = true;
                // Rechecked after every confirm press, even when no case matched; a single unlit
                // trigram clears the flag.
                for(byte i = 0; i < trigrams.length; ++i)
                    if(trigrams[i] == 0)
                    {
                        Game.world.puzzleSolved = false;
                        break;
                    }

                Game.clearKeys();
            }
            // Key 18 leaves the puzzle: it stops animation and clears both world flags, but keeps
            // state, direction and trigrams as they are.
            if(Game.keyPressed(18))
            {
                getInstance().animating = false;
                Game.world.puzzleSolved = false;
                Game.world.puzzleOpen = false;
            }
        }
        // Settles a finished rotation. A forward state s ends at s+1 and a backward state ends one
        // below where it started, e.g. 1 or 15 → 2 and 8 or 16 → 1. The new position's sequence is
        // loaded but not played until the next key.
        switch(state)
        {
        case 1:
        case 15:
            if(animEnded)
            {
                state = 2;
                resetSequence((short)2);
                animEnded = false;
                animating = false;
            }
            break;
        case 2:
        case 14:
            if(animEnded)
            {
                state = 3;
                resetSequence((short)3);
                animEnded = false;
                animating = false;
            }
            break;
        case 3:
        case 13:
            if(animEnded)
            {
                state = 4;
                resetSequence((short)4);
                animEnded = false;
                animating = false;
            }
            break;
        case 4:
        case 12:
            if(animEnded)
            {
                state = 5;
                resetSequence((short)5);
                animEnded = false;
                animating = false;
            }
            break;
        case 5:
        case 11:
            if(animEnded)
            {
                state = 6;
                resetSequence((short)6);
                animEnded = false;
                animating = false;
            }
            break;

        case 6:
        case 10:
            if(animEnded)
            {
                state = 7;
                resetSequence((short)7);
                animEnded = false;
                animating = false;
            }
            break;

        case 7:
        case 9:
            if(animEnded)
            {
                state = 8;
                resetSequence((short)8);
                animEnded = false;
                animating = false;
            }
            break;

        case 8:
        case 16:
            if(animEnded)
            {
                state = 1;
                resetSequence((short)1);
                animEnded = false;
                animating = false;
            }
            break;

        // When the solved sequence wraps, the puzzle closes. The state stays 25, so overlays
        // remain hidden and the solve check above does not rerun.
        case 25:
            if(animEnded)
            {
                animating = false;
                Game.world.puzzleOpen = false;
            }
            break;
        default: break;
        }
    }
}
