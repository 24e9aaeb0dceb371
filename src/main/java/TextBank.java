import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The texts and events of the current map's scripts, and the script interpreter that runs them.
 *
 * An event is a list of commands; each command is a short[] row: args[0] the command id, args[1]
 * the row's length (header included), parameters from args[2]. One event runs at a time, one
 * command after another. Each command gets the context afresh (ScriptContext.reset) and runs
 * through its GameScene handlers: its start handler once, its frame handler every frame until
 * the context is finished, and its paint handler every painted frame while it is active (the
 * zoom boxes count their zoom on the paints). After a command ends, the script goes on at the
 * next command, or at the command ctx.jump away from it (relative to the command itself) when
 * the command set a jump; a jump out of the event, or command END, ends the event.
 *
 * The events of map N come from the resource /eventsN.txt (UTF-8 text, read when MenuStore.loadMap
 * loads the map). Its lines, '#' starting a comment line:
 *
 *   text ID STRING         script string ID; in STRING '\n' is a line break, '\\' a backslash;
 *                          markup '@n^' icon n, '&n^' colour n for the next character
 *   event ID               the command rows that follow, up to the next 'event', are event ID
 *   CMD LEN P2 P3 ...      one command row: the numbers of args (LEN = count of the numbers);
 *                          '#' after the numbers starts a comment
 *   talk SPRITE ID         talking to the map sprite with spriteId SPRITE runs event ID
 *
 * Event 0 of the first map is the opening of a new game.
 */
public final class TextBank {
    /** Script strings by id; markup: '@n^' icon n, '&n^' colour n, '\n' line break. */
    public String[] texts = null;
    /** Event id asked for by runEvent, -1 while none waits; the script interpreter takes it. */
    public int pendingEvent = -1;

    // Command ids (args[0]) and their GameScene handlers (start / frame / paint); rows by parameter.
    /** End of the event (finishEvent). {0, 2} */
    public static final short END = 0;
    /** Spoken line (startSpokenLine / advanceCursorIfReady / drawBottomBar). {1, 7, group (-1 party member by role, else map sprite), id (role or spriteId), portrait (0..20, 99 or 98 by the speaker's role), name text (+ role for a party member), line text (+ the player's role)} */
    public static final short DIALOG = 1;
    /** Plain text in the dialog bar (loadTextLines / advanceCursorIfReady / drawBottomBar). {2, 7, 0, 0, -1, name text or -1 (none), text} */
    public static final short TEXT = 2;
    /** Caption: a centred box, 8 characters a line, for 24 frames after its zoom (splitTextLines / tickSceneTimer / drawCenterBox). {3, 3, text} */
    public static final short CAPTION = 3;
    /** Strobe: red and black flashing over the screen (initTransition / updateTransition / paintTransition). {4, 3, frames} */
    public static final short STROBE = 4;
    /** Blur: the screen captured and smeared; the picture stays behind the rest of the event (startFade / blurBuffer / paintBackground). {5, 3, frames} */
    public static final short BLUR = 5;
    /** The player to one of n spots at random (placePlayer). {6, 3 + 3n, n, then n x (tile row, tile column, facing)} */
    public static final short PLACE = 6;
    /** Party join or leave (changeParty). {7, 5, role 1 or 2, 0, 0 join / 1 leave} */
    public static final short PARTY = 7;
    /** An actor to a map point, the camera on it if asked (setObjectPosition). {8, 8, group, id, 0, x, y, 1 camera on it / 0} */
    public static final short ACTOR = 8;
    /** The player becomes another party member (switchCharacter). {9, 3, role} */
    public static final short SWITCH = 9;
    /** The listed map sprites walk to the player (walkActorsToPlayer). {10, 2 + k, k spriteIds} */
    public static final short WALK = 10;
    /** Wait 24 frames (tickWaitTimer). {11, 2} */
    public static final short WAIT = 11;
    /** Adds to a script variable (addStat). {12, 4, variable id (from 1), delta} */
    public static final short VARIABLE = 12;
    /** Map-store mode: 1 for argument 0, else 0 (setFlag). {13, 3, value} */
    public static final short MODE = 13;
    /** Skills learned, shown in a panel for 24 frames (learnSkills / tickSceneTimer / paintSkillsLearned). {14, 2 + 2k, k x (role, spell id)}, k at most 3 */
    public static final short SKILL = 14;
    /** Items and gold lost, shown in a panel for 24 frames (loseItems / tickSceneTimerUntilFree / paintItemList). {15, 8, 0, 0 item / 1 gold, item id or gold, item, item, item (0 none)} */
    public static final short ITEMS = 15;
    /** Does nothing (endWait). {16, 2} */
    public static final short NOP = 16;
    /** Save point: the save list; fire saves, back jumps -6 (resetSaveSlots / navigateSaveMenu / paintSaveMenu). {17, 2} */
    public static final short SAVE = 17;
    /** Opens the shop of the map (openShop); the next command runs once the shop is closed. {18, 2} */
    public static final short SHOP = 18;
    /** Scripted battle (setupBattle); ends when the map runs again after the battle. {19, 3 + k, background, k party roles (0..2) or enemy types (3..49)} */
    public static final short BATTLE = 19;
    /** Loads and resets the trigram puzzle (resetPuzzle) and opens it; the next command runs once it is closed (solved or left). {20, 2} */
    public static final short PUZZLE = 20;
    /** Runs one of two events by the puzzle's result (useItem); the event runs after this one. {21, 4, event if solved, event else} */
    public static final short PUZZLE_RESULT = 21;

    /** Greatest distance (px, feet to feet) along the player's facing at which a sprite can be talked to, and across it. */
    private static final int TALK_REACH = 36;
    private static final int TALK_SIDE = 20;

    /** Handler exceptions caught (the command was skipped); 0 in a healthy game. */
    public int errors = 0;

    /** Events of the loaded map by id: [event][command] -> args row; null rows for missing ids. */
    private short[][][] events = new short[0][][];
    /** Talk triggers of the loaded map: spriteId -> event id. */
    private short[] talkSprites = new short[0];
    private short[] talkEvents = new short[0];

    /** The running event (-1 none), the index of its current command, whether that command has started. */
    private int event = -1;
    private int pc = 0;
    private boolean started = false;
    /** A command of the running event put the camera on an actor: Game leaves the camera alone until the event ends. */
    private boolean cameraHeld = false;

    private final ScriptContext ctx = new ScriptContext();
    private final GameScene scene = new GameScene();

    /** Asks for event id to run next. */
    public void runEvent(int id) {
        this.pendingEvent = id;
    }

    /** Ends the running event and drops the one asked for (the game left the map for the title). */
    public void stop() {
        this.pendingEvent = -1;
        this.endEvent();
    }

    /** True while an event runs. */
    public boolean running() {
        return this.event >= 0;
    }

    /** The running event, -1 for none. */
    public int currentEvent() {
        return this.event;
    }

    /** Index of the current command in the running event. */
    public int commandIndex() {
        return this.pc;
    }

    /** Id of the current command (args[0]), -1 while no event runs. */
    public int currentCommand() {
        if (this.event < 0) {
            return -1;
        }
        return this.events[this.event][this.pc][0];
    }

    /** The context of the current command. */
    public ScriptContext context() {
        return this.ctx;
    }

    /** True while the running event holds the camera where a command put it. */
    public boolean cameraHeld() {
        return this.cameraHeld;
    }

    /** The event that talking to this map sprite runs, -1 for none. */
    public int talkEvent(int spriteId) {
        for (int i = 0; i < this.talkSprites.length; i++) {
            if (this.talkSprites[i] == spriteId) {
                return this.talkEvents[i];
            }
        }
        return -1;
    }

    /** The commands of event id, null when the loaded map has none. */
    public short[][] eventRows(int id) {
        if (id < 0 || id >= this.events.length) {
            return null;
        }
        return this.events[id];
    }

    // ---- loading ------------------------------------------------------------------------------

    /** Loads the texts, events and talk triggers of map mapId from /events<mapId>.txt (none when it is missing); a running event stops. */
    public void load(int mapId) {
        this.endEvent();
        this.texts = new String[0];
        this.events = new short[0][][];
        this.talkSprites = new short[0];
        this.talkEvents = new short[0];
        String path = "/events" + mapId + ".txt";
        InputStream in = TextBank.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        String data;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            data = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(path + ": " + e.getMessage());
        }
        Vector textIds = new Vector();
        Vector textValues = new Vector();
        Vector eventIds = new Vector();
        Vector eventRows = new Vector();
        Vector talks = new Vector();
        Vector rows = null;
        int lineNo = 0;
        int start = 0;
        while (start < data.length()) {
            int end = data.indexOf('\n', start);
            if (end < 0) {
                end = data.length();
            }
            String line = data.substring(start, end).trim();
            start = end + 1;
            lineNo++;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            try {
                if (line.startsWith("text ")) {
                    String rest = line.substring(5).trim();
                    int space = rest.indexOf(' ');
                    textIds.addElement(new Integer(Integer.parseInt(space < 0 ? rest : rest.substring(0, space))));
                    textValues.addElement(space < 0 ? "" : unescape(rest.substring(space + 1).trim()));
                } else if (line.startsWith("event ")) {
                    rows = new Vector();
                    eventIds.addElement(new Integer(Integer.parseInt(line.substring(6).trim())));
                    eventRows.addElement(rows);
                } else if (line.startsWith("talk ")) {
                    short[] t = numbers(line.substring(5));
                    if (t.length != 2) {
                        throw new IllegalArgumentException("talk needs a sprite and an event");
                    }
                    talks.addElement(t);
                } else {
                    short[] row = numbers(line);
                    if (rows == null) {
                        throw new IllegalArgumentException("command outside an event");
                    }
                    if (row.length < 2 || row[1] != row.length) {
                        throw new IllegalArgumentException("length " + (row.length < 2 ? -1 : row[1]) + " of a row of " + row.length);
                    }
                    rows.addElement(row);
                }
            } catch (RuntimeException e) {
                throw new RuntimeException(path + " line " + lineNo + ": " + e.getMessage());
            }
        }
        int count = 0;
        for (int i = 0; i < textIds.size(); i++) {
            count = Math.max(count, ((Integer) textIds.elementAt(i)).intValue() + 1);
        }
        this.texts = new String[count];
        for (int i = 0; i < textIds.size(); i++) {
            this.texts[((Integer) textIds.elementAt(i)).intValue()] = (String) textValues.elementAt(i);
        }
        count = 0;
        for (int i = 0; i < eventIds.size(); i++) {
            count = Math.max(count, ((Integer) eventIds.elementAt(i)).intValue() + 1);
        }
        this.events = new short[count][][];
        for (int i = 0; i < eventIds.size(); i++) {
            Vector r = (Vector) eventRows.elementAt(i);
            short[][] cmds = new short[r.size()][];
            r.copyInto(cmds);
            this.events[((Integer) eventIds.elementAt(i)).intValue()] = cmds;
        }
        this.talkSprites = new short[talks.size()];
        this.talkEvents = new short[talks.size()];
        for (int i = 0; i < talks.size(); i++) {
            short[] t = (short[]) talks.elementAt(i);
            this.talkSprites[i] = t[0];
            this.talkEvents[i] = t[1];
        }
    }

    /** The blank-separated integers of a line, up to a '#'. */
    private static short[] numbers(String line) {
        int hash = line.indexOf('#');
        if (hash >= 0) {
            line = line.substring(0, hash);
        }
        Vector v = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
                i++;
            }
            int j = i;
            while (j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != '\t') {
                j++;
            }
            if (j > i) {
                v.addElement(new Integer(Integer.parseInt(line.substring(i, j))));
            }
            i = j;
        }
        short[] out = new short[v.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = (short) ((Integer) v.elementAt(k)).intValue();
        }
        return out;
    }

    /** '\n' to a line break, '\\' to a backslash. */
    private static String unescape(String s) {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char d = s.charAt(i + 1);
                if (d == 'n') {
                    b.append('\n');
                    i++;
                    continue;
                }
                if (d == '\\') {
                    b.append('\\');
                    i++;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    // ---- running ------------------------------------------------------------------------------

    /**
     * One map frame of the scripts: starts the event asked for when none runs, then runs the
     * current command (and every command after it that ends at once). True while an event runs
     * this frame: the player does not walk.
     */
    public boolean update() {
        if (this.event < 0) {
            if (this.pendingEvent < 0) {
                return false;
            }
            int id = this.pendingEvent;
            this.pendingEvent = -1;
            if (this.eventRows(id) == null || this.events[id].length == 0) {
                return false;
            }
            this.event = id;
            this.pc = 0;
            this.started = false;
        }
        // Commands that end at once follow each other in the same frame; the guard only stops a
        // script that jumps in a circle without waiting.
        for (int guard = 0; this.event >= 0 && guard < 256; guard++) {
            short[] row = this.events[this.event][this.pc];
            // predicted: the command started in this frame; the frame handlers that take the flag
            // (text reveal, timers, walking) begin on the next frame, after its first paint.
            boolean predicted = false;
            try {
                if (!this.started) {
                    this.ctx.reset();
                    this.ctx.args = row;
                    this.started = true;
                    predicted = true;
                    this.begin(row[0]);
                }
                if (!this.ctx.finished) {
                    this.step(row[0], predicted);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                this.errors++;
                this.ctx.jump = 0;
                this.ctx.finished = true;
            }
            if (!this.ctx.finished) {
                break;
            }
            this.next(row[0]);
            if (row[0] == SHOP || row[0] == PUZZLE) {
                break; // the screen it opened takes the next frames; the script goes on after it
            }
        }
        return true;
    }

    /** Paints the current command over the map (and the blurred picture behind it, once a blur ran in this event). */
    public void paint(Graphics g) {
        if (this.event < 0 || !this.started) {
            return;
        }
        try {
            GameScene.paintBackground(g);
            if (!this.ctx.finished) {
                switch (this.ctx.args[0]) {
                case DIALOG:
                case TEXT:
                    this.scene.drawBottomBar(this.ctx, g);
                    break;
                case CAPTION:
                    this.scene.drawCenterBox(this.ctx, g);
                    break;
                case STROBE:
                    if (Game.world.transitionPixels != null) {
                        GameScene.paintTransition(g);
                    }
                    break;
                case SKILL:
                    this.scene.paintSkillsLearned(this.ctx, g);
                    break;
                case ITEMS:
                    this.scene.paintItemList(this.ctx, g);
                    break;
                case SAVE:
                    GameScene.paintSaveMenu(g);
                    break;
                default:
                    break;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            this.errors++;
            this.ctx.finished = true;
        }
        g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /**
     * Talking: when no event runs and fire is pressed (the press is used up), the map sprite that
     * the player faces and stands next to turns to the player and its event is asked for. True
     * when an event was asked for.
     */
    public boolean talk() {
        if (this.event >= 0 || this.pendingEvent >= 0 || Game.player == null) {
            return false;
        }
        if (!Game.firePressed()) {
            return false;
        }
        Fighter p = Game.player;
        SpriteActor nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < Game.actors.length; i++) {
            if (!(Game.actors[i] instanceof SpriteActor) || !Game.actors[i].visible) {
                continue;
            }
            SpriteActor a = (SpriteActor) Game.actors[i];
            if (this.talkEvent(a.spriteId) < 0) {
                continue;
            }
            int along;
            int across;
            switch (p.direction) {
            case 0:
                along = p.y - a.y;
                across = a.x - p.x;
                break;
            case 1:
                along = a.x - p.x;
                across = a.y - p.y;
                break;
            case 2:
                along = a.y - p.y;
                across = a.x - p.x;
                break;
            default:
                along = p.x - a.x;
                across = a.y - p.y;
                break;
            }
            if (along >= 0 && along <= TALK_REACH && Math.abs(across) <= TALK_SIDE && along < best) {
                best = along;
                nearest = a;
            }
        }
        if (nearest == null) {
            return false;
        }
        nearest.faceTowards(p.x - nearest.x, p.y - nearest.y);
        nearest.initAnimation();
        this.runEvent(this.talkEvent(nearest.spriteId));
        return true;
    }

    /** The start handler of a command, with the checks that keep a handler from failing on the party or texts at hand. */
    private void begin(short cmd) {
        ScriptContext c = this.ctx;
        short[] a = c.args;
        switch (cmd) {
        case END:
            GameScene.finishEvent(c);
            break;
        case DIALOG:
            if (a[2] == -1 && Game.findActor(-1, a[3]) == null) {
                c.finished = true; // the speaker is not in the party
                break;
            }
            GameScene.startSpokenLine(c);
            this.skipEmpty();
            break;
        case TEXT:
            GameScene.loadTextLines(c);
            c.title = a[5] >= 0 ? this.texts[a[5]] : "";
            this.skipEmpty();
            break;
        case CAPTION:
            GameScene.splitTextLines(c, a[2]);
            this.skipEmpty();
            break;
        case STROBE:
            GameScene.initTransition(c);
            break;
        case BLUR:
            this.scene.startFade(c);
            break;
        case PLACE:
            // placePlayer never finishes: the move is done at once, and the camera goes back to the player.
            GameScene.placePlayer(c);
            this.cameraHeld = false;
            c.finished = true;
            break;
        case PARTY:
            GameScene.changeParty(c);
            break;
        case ACTOR:
            GameScene.setObjectPosition(c);
            if (a[7] == 1 && c.actor != null) {
                this.cameraHeld = true;
            }
            break;
        case SWITCH: {
            if (Game.findActor(-1, a[2]) == null) {
                c.finished = true;
                break;
            }
            Fighter old = Game.player;
            GameScene.switchCharacter(c);
            // The new member takes the old one's place among the map's actors.
            Fighter now = Game.player;
            if (now != old) {
                for (int i = 0; i < Game.actors.length; i++) {
                    if (Game.actors[i] == old) {
                        Game.actors[i] = now;
                    }
                }
                now.updatePosition();
            }
            break;
        }
        case WALK:
            // The listed sprites walk; walkActorsToPlayer moves the actors that are active and not controlled.
            for (int i = 2; i < a.length; i++) {
                Constants actor = Game.findActor(0, a[i]);
                if (actor != null) {
                    actor.active = true;
                    actor.controlled = false;
                }
            }
            break;
        case WAIT:
            break;
        case VARIABLE:
            GameScene.addStat(c);
            break;
        case MODE:
            GameScene.setFlag(c);
            break;
        case SKILL:
            for (int i = 2; i + 1 < a.length; i += 2) {
                if (Game.findActor(-1, a[i]) == null) {
                    c.finished = true; // a learner is not in the party
                    return;
                }
            }
            GameScene.learnSkills(c);
            break;
        case ITEMS:
            GameScene.loseItems(c);
            break;
        case NOP:
            GameScene.endWait(c);
            break;
        case SAVE:
            GameScene.resetSaveSlots();
            break;
        case SHOP:
            GameScene.openShop(c);
            break;
        case BATTLE:
            GameScene.setupBattle(c);
            break;
        case PUZZLE:
            // prepared, then opened: Game runs the puzzle instead of the map until it closes
            GameScene.resetPuzzle(c);
            Game.world.puzzleOpen = true;
            break;
        case PUZZLE_RESULT:
            GameScene.runPuzzleResult(c);
            break;
        default:
            c.finished = true;
            break;
        }
    }

    /** A text command whose text gave no line has nothing to show. */
    private void skipEmpty() {
        if (this.ctx.lines == null || this.ctx.lines.length == 0) {
            this.ctx.finished = true;
        }
    }

    /** The frame handler of a command; predicted (the command started this frame) holds the handlers that take the flag. */
    private void step(short cmd, boolean predicted) {
        ScriptContext c = this.ctx;
        switch (cmd) {
        case DIALOG:
        case TEXT:
            this.scene.advanceCursorIfReady(c, predicted);
            break;
        case CAPTION:
        case SKILL:
            GameScene.tickSceneTimer(c, predicted);
            break;
        case ITEMS:
            GameScene.tickSceneTimerUntilFree(c, predicted);
            break;
        case STROBE:
            GameScene.updateTransition(c);
            break;
        case BLUR:
            this.scene.blurBuffer(c);
            break;
        case WALK:
            GameScene.walkActorsToPlayer(c, predicted);
            break;
        case WAIT:
            GameScene.tickWaitTimer(c, predicted);
            break;
        case SAVE:
            GameScene.navigateSaveMenu(c);
            break;
        case BATTLE:
            // setupBattle never finishes: it hands over to the battle (state 1); the interpreter
            // runs again only once the battle is over and the map is back.
            c.finished = Game.state != 1;
            break;
        default:
            c.finished = true;
            break;
        }
    }

    /** After a command ended: the next command, the jump, or the end of the event. */
    private void next(short cmd) {
        int target = this.pc + (this.ctx.jump != 0 ? this.ctx.jump : 1);
        if (cmd == END || target < 0 || target >= this.events[this.event].length) {
            this.endEvent();
            return;
        }
        this.pc = target;
        this.started = false;
    }

    /** The event is over: what it left on the screen goes. */
    private void endEvent() {
        this.event = -1;
        this.pc = 0;
        this.started = false;
        this.cameraHeld = false;
        Game.world.screenPixels = null;
        Game.world.transitionPixels = null;
        ScriptContext.zoomStep = 4;
        Game.saveMenuActive = false;
    }
}
