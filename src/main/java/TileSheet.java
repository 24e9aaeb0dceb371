import javax.microedition.lcdui.Image;

/**
 * Cuts sheet images into equal tiles laid out row by row, left to right.
 */
public final class TileSheet {
    public byte mode = 0;
    public int count = 0;
    public byte kind = 0;
    public short sheetCount = 0;
    public short[] sheetTileCounts = null;
    public short rowCount = 0;
    public short columnCount = 0;
    public short tileWidth = 0;
    public short tileHeight = 0;
    public byte[][] tileIndexes = (byte[][])null;
    public short[][] tileData = (short[][])null;
    public static Image[] tiles = null;

	/**
	 * Mode 2 uses the image whole as the only tile.
	 */
	public final void splitSheet(Image image) {
        if (this.mode == 2) {
            MenuStore.tileImages = new Image[1];
            MenuStore.tileImages[0] = image;
            return;
        }
        int iRowCount = image.getHeight() / this.tileHeight;
        int iColCount = image.getWidth() / this.tileWidth;
        // A sheet whose grid does not hold exactly sheetTileCounts[0] tiles is ignored and the existing
        // tile images stay as they were.
        if (iRowCount * iColCount != this.sheetTileCounts[0]) {
            return;
        }
        MenuStore.tileImages = new Image[this.sheetTileCounts[0]];
        for (int i = 0; i < iRowCount; ++i) {
            for (int j = 0; j < iColCount; ++j) {
            	// Tile index is row * columns + column, e.g. row 1, column 2 on a 4-wide sheet is
            	// tile 6.
            	MenuStore.tileImages[i * iColCount + j] = Image.createImage(image, this.tileWidth * j, this.tileHeight * i, this.tileWidth, this.tileHeight, 0);
            }
        }
        return;
	}

    /**
     * Joins several sheets into one static tile list in order; sheetTileCounts gives how many tiles
     * each sheet adds.
     */
    public final void loadTiles(Image[] sheets) {
        if (this.mode == 2) {
            tiles = new Image[sheets.length];
            for (int i = 0; i < tiles.length; ++i) {
                tiles[i] = sheets[i];
            }
            return;
        }
        // The image count must equal sheetCount, otherwise nothing is loaded.
        if (sheets.length != this.sheetCount) {
            return;
        }
        int tileTotal = 0;
        int tileIndex = 0;
        for (int i = 0; i < this.sheetCount; ++i) {
            tileTotal += this.sheetTileCounts[i];
        }
        tiles = new Image[tileTotal];
        for (int i = 0; i < this.sheetCount; ++i) {
            int iRowCount = sheets[i].getHeight() / this.tileHeight;
            int iColCount = sheets[i].getWidth() / this.tileWidth;
            // A sheet smaller than its declared size stops loading, leaving later slots null.
            if (iRowCount * iColCount < this.sheetTileCounts[i]) {
                return;
            }
            // Only the sheet's first sheetTileCounts[i] cells are cut, so a partly filled last row adds no
            // tiles of its own.
            for (int row = 0; row < iRowCount; ++row) {
                for (int j = 0; j < iColCount && row * iColCount + j < this.sheetTileCounts[i]; ++j) {
                    tiles[tileIndex] = Image.createImage(sheets[i], this.tileWidth * j, this.tileHeight * row, this.tileWidth, this.tileHeight, 0);
                    ++tileIndex;
                }
            }
        }
    }
}
