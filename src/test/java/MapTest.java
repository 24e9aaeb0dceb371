import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map: a new game walks the player with the arrow keys; walls stop it; the camera follows. */
public class MapTest {
    private static int right;
    private static int left;

    @BeforeClass
    public static void newGame() {
        Phone.newGame();
        right = Game.canvas.getKeyCode(Canvas.RIGHT);
        left = Game.canvas.getKeyCode(Canvas.LEFT);
    }

    @Test
    public void arrowKeysWalkThePlayerAndTheCameraFollows() {
        assertEquals(2, Game.getState());
        assertEquals(21, Game.currentMap);
        assertTrue(Game.actors.length >= 3);
        Game.player.setPosition(84, 252);
        Phone.frames(2);
        int camera = MenuStore.cameraX;
        Phone.hold(right, 60);
        assertTrue(Game.player.x > 84 + 100);
        assertEquals(1, Game.player.direction);
        assertTrue(MenuStore.cameraX > camera);
        assertEquals(Game.player.x - Game.screenWidth / 2, MenuStore.cameraX);
        int y = Game.player.y;
        Phone.hold(Game.canvas.getKeyCode(Canvas.DOWN), 5);
        assertTrue(Game.player.y > y);
    }

    @Test
    public void aWallStopsThePlayerAtTheEdgeOfItsTile() {
        // column 0 is wall: walking left from column 1 ends one pixel inside column 1
        Game.player.setPosition(40, 252);
        Phone.hold(left, 20);
        assertEquals(24 + Game.player.halfWidth + 1, Game.player.x);
        assertEquals(3, Game.player.direction);
    }

    @Test
    public void aMapSpriteStopsThePlayer() {
        // sprite 1 stands at (240, 204) with a 20 x 10 footprint
        Game.player.setPosition(190, 204);
        Phone.hold(right, 40);
        assertEquals(240 - 10 - Game.player.halfWidth, Game.player.x);
    }

    @Test
    public void aMoveNeedsAllThreeProbesOnWalkableTiles() {
        MenuStore world = MenuStore.getInstance();
        assertTrue(world.isWalkable(84, 252));
        assertFalse(world.isWalkable(5, 252));
        assertFalse(world.isWalkable(-1, 252));
        Fighter f = new Fighter(1);
        f.halfWidth = 10;
        f.halfHeight = 5;
        // column 14 is wall in rows 3 to 7; a step up from row 8 into row 7
        f.setPosition(15 * 24 + 12, 8 * 24 + 8);
        f.tryMove((short) 4, (byte) 0);
        assertEquals(8 * 24 + 4, f.y);
        // the same step with only the left probe over the wall: no move, feet one pixel inside the tile
        f.setPosition(14 * 24 + 30, 8 * 24 + 8);
        f.tryMove((short) 4, (byte) 0);
        assertEquals(8 * 24 + f.halfHeight + 1, f.y);
    }
}
