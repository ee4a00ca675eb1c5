/*
 * Loads the tables for a level and queues the sprites for a scrolling world: track parts,
 * decorations, path trigger points, an animated counter, and the intro and countdown overlays. It
 * also moves the camera origin after the player. Most state is static, so all Camera instances
 * share it. The constructor fixes the view size, and setLevel resets the state, loads the rank,
 * decoration, path-point and map data, and sets the start position. Each frame, computeRange
 * selects the visible window and drawRange queues it, while updateCamera moves the origin. screen
 * must refer to a GameScreen before setLevel or computePartPoints runs, because both read it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera {
	static byte mapFlag;
	static int viewWidth; //View width
	static int viewHeight; //View height
	static byte tileW; //Width of a Tile
	static byte tileH; //Height of a Tile
	int posX;
	int posY;
	static short baseValue;
	static short[][] rankData; //Rank data
	static short[][] pathPoints; //Trigger points along the path
	static short[][] decoSprites; //Decoration data
	static short[][] pathNodes; //Three points per rank entry
	/**
	 * Rows of three small values set by initPointTables. Every value must fit in a signed byte,
	 * and the largest used is 122.
	 */
	static byte[][] loopPath;
	static short[][] extraTable;
	static byte[][] endPath;
	/**
	 * Scroll index. computeRange divides it by 3 to find the first visible rank entry, and
	 * updateCamera reads pathNodes row scrollPos+2.
	 */
	static short scrollPos = 0;
	
	static short drawLayer; //Draw layer
	static byte rotation; //The angle of rotation
	static byte anchor;
	static GameScreen screen;

	/**
	 * Builds the two fixed point tables, loopPath with 32 rows and endPath with 4, each row
	 * holding three values. Nothing here depends on the level.
	 */
	public static void initPointTables() {
		loopPath = new byte[][] {{70, 20, 22}, {63, 23, 13}, {54, 28, 14}, {50, 33, 15}, {46, 37, 17}, {42, 46, 18},
				{38, 49, 19}, {32, 60, 20}, {23, 71, 3}, {25, 82, 11}, {27, 91, 10}, {32, 99, 9}, {38, 106, 7},
				{47, 112, 6}, {57, 117, 5}, {66, 120, 4}, {69, 122, 1}, {74, 120, 12}, {84, 117, 31}, {94, 112, 32},
				{103, 106, 33}, {109, 99, 34}, {112, 91, 35}, {114, 82, 36}, {117, 71, 2}, {114, 61, 25}, {112, 52, 30},
				{104, 43, 29}, {97, 36, 28}, {88, 30, 27}, {75, 20, 26}, {72, 18, 21}};
		endPath = new byte[][] {{70, 32, 18}, {70, 56, 20}, {70, 87, 3}, {70, 110, 3}};
	}

	/**
	 * Fills three points (x, y, frame) per rank entry, mirrored when rank[5] is not 0.
	 */
	public static void computePartPoints() {
		// Entry i owns pathNodes rows 3i to 3i+2, so pathNodes needs at least three rows per
		// rankData entry, each with at least three columns. Entry 4 fills rows 12, 13 and 14.
		// Kinds not listed leave their rows as they were.
		for (int i = 0; i < rankData.length; i++) {
			// Each rank entry holds x at 0, y at 1, kind at 2 and, at 5, the flag read here as
			// mirroring. drawPart reads index 3 as layer, 4 as rotation and 5 as anchor.
			short[] rank = rankData[i];
			int base = i * 3;
			boolean unmirrored = rank[5] == 0;
			// Mirroring mostly swaps the first and third points, so the path runs the other way,
			// and it picks a different frame set. Kind 0 at (100, 200) with offsetY 0, unmirrored,
			// gives (124, 210), (124, 226), (124, 232), all with frame 3. Mirrored gives the same
			// points with 210 and 232 swapped and frame 2.
			switch (rank[2]) {
			case 0:
			case 10: {
				setPoints(base, rank, 24, unmirrored ? 10 : 32, 24, 26, 24, unmirrored ? 32 : 10);
				short frame = (short) (unmirrored ? 3 : 2);
				setFrames(base, frame, frame, frame);
				break;
			}
			case 1:
				setPoints(base, rank, unmirrored ? 38 : 24, unmirrored ? 26 : 58, 28, 41,
						unmirrored ? 24 : 38, unmirrored ? 58 : 26);
				if (unmirrored) {
					setFrames(base, 18, 19, 20);
				} else {
					setFrames(base, 36, 35, 34);
				}
				break;
			case 2:
				setPoints(base, rank, unmirrored ? 38 : 24, unmirrored ? 44 : 11, 28, 29,
						unmirrored ? 24 : 38, unmirrored ? 11 : 44);
				if (unmirrored) {
					setFrames(base, 29, 30, 25);
				} else {
					setFrames(base, 11, 10, 9);
				}
				break;
			case 3:
				setPoints(base, rank, unmirrored ? 39 : 25, unmirrored ? 58 : 26, 35, 41,
						unmirrored ? 25 : 39, unmirrored ? 26 : 58);
				if (unmirrored) {
					setFrames(base, 25, 30, 29);
				} else {
					setFrames(base, 9, 10, 11);
				}
				break;
			case 4:
				setPoints(base, rank, unmirrored ? 39 : 25, unmirrored ? 11 : 44, 35, 28,
						unmirrored ? 25 : 39, unmirrored ? 44 : 11);
				if (unmirrored) {
					setFrames(base, 19, 18, 17);
				} else {
					setFrames(base, 34, 35, 36);
				}
				break;
			case 5:
				setPoints(base, rank, unmirrored ? 58 : 24, unmirrored ? 24 : 39, 41, 30,
						unmirrored ? 24 : 58, unmirrored ? 39 : 24);
				if (unmirrored) {
					setFrames(base, 13, 14, 15);
				} else {
					setFrames(base, 32, 31, 12);
				}
				break;
			case 6:
				setPoints(base, rank, unmirrored ? 58 : 24, unmirrored ? 39 : 23, 41, 33,
						unmirrored ? 24 : 58, unmirrored ? 23 : 39);
				if (unmirrored) {
					setFrames(base, 21, 26, 27);
				} else {
					setFrames(base, 6, 5, 4);
				}
				break;
			case 7:
				setPoints(base, rank, unmirrored ? 45 : 11, unmirrored ? 39 : 24, 28, 30,
						unmirrored ? 11 : 45, unmirrored ? 24 : 39);
				if (unmirrored) {
					setFrames(base, 27, 26, 21);
				} else {
					setFrames(base, 4, 5, 6);
				}
				break;
			case 8:
				setPoints(base, rank, unmirrored ? 45 : 11, unmirrored ? 23 : 39, 28, 33,
						unmirrored ? 11 : 45, unmirrored ? 39 : 23);
				if (unmirrored) {
					setFrames(base, 15, 14, 13);
				} else {
					setFrames(base, 12, 31, 32);
				}
				break;
			case 9:
				setPoints(base, rank, unmirrored ? 41 : 7, 25, 24, 25, unmirrored ? 7 : 41, 25);
				if (unmirrored) {
					setFrames(base, 22, 22, 22);
				} else {
					setFrames(base, 1, 1, 1);
				}
				break;
			case 11:
				setPoints(base, rank, unmirrored ? 42 : 22, unmirrored ? 24 : 44, 31, 32,
						unmirrored ? 22 : 42, unmirrored ? 44 : 24);
				if (unmirrored) {
					setFrames(base, 17, 17, 17);
				} else {
					setFrames(base, 33, 33, 33);
				}
				break;
			case 12:
				setPoints(base, rank, unmirrored ? 42 : 22, unmirrored ? 44 : 24, 31, 32,
						unmirrored ? 22 : 42, unmirrored ? 24 : 44);
				if (unmirrored) {
					setFrames(base, 28, 28, 28);
				} else {
					setFrames(base, 7, 7, 7);
				}
				break;
			case 13:
				// Kind 13 uses another layout, with -1 in column 0 and x and y in columns 1 and 2.
				// Only the first of its three rows is written.
				pathNodes[base][0] = -1;
				pathNodes[base][1] = rank[0];
				pathNodes[base][2] = (short) (rank[1] + screen.offsetY);
				break;
			case 14: {
				// Kind 14 does not add screen.offsetY and uses a fixed 300 instead. Rank (10, 20)
				// gives x 72 and y values 370, 375 and 390.
				short x = (short) (rank[0] + 62);
				pathNodes[base][0] = x;
				pathNodes[base + 1][0] = x;
				pathNodes[base + 2][0] = x;
				pathNodes[base][1] = (short) (rank[1] + 300 + 50);
				pathNodes[base + 1][1] = (short) (rank[1] + 300 + 55);
				pathNodes[base + 2][1] = (short) (rank[1] + 300 + 70);
				setFrames(base, 42, 42, 23);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Adds the rank origin to each offset, and screen.offsetY to y only. The results are cast to
	 * short, so a sum above 32767 wraps to a negative value.
	 */
	private static void setPoints(int base, short[] rank, int x0, int y0, int x1, int y1, int x2, int y2) {
		pathNodes[base][0] = (short) (rank[0] + x0);
		pathNodes[base][1] = (short) (rank[1] + y0 + screen.offsetY);
		pathNodes[base + 1][0] = (short) (rank[0] + x1);
		pathNodes[base + 1][1] = (short) (rank[1] + y1 + screen.offsetY);
		pathNodes[base + 2][0] = (short) (rank[0] + x2);
		pathNodes[base + 2][1] = (short) (rank[1] + y2 + screen.offsetY);
	}

	private static void setFrames(int base, int frame0, int frame1, int frame2) {
		pathNodes[base][2] = (short) frame0;
		pathNodes[base + 1][2] = (short) frame1;
		pathNodes[base + 2][2] = (short) frame2;
	}
		
		/**
		 * Reads a big-endian short row count, then for each row a short column count followed by
		 * that many shorts. The lookup goes through the String class, so fileName must be an
		 * absolute resource path with a leading slash. On an IOException, the method returns
		 * whatever was filled, and rows never reached stay null.
		 */
		public static short[][] loadShortTable(String fileName){
			DataInputStream d = new DataInputStream("".getClass().getResourceAsStream(fileName));
			int count = 0;
			short[][] data = null;
			int rows;
			int cols;
			try {
				rows = d.readShort();
				data = new short[rows][];
				for (int i = 0; i < rows; i++) {
					cols = d.readShort();
					data[i] = new short[cols];
					for (int j = 0; j < cols; j++) {
						data[i][j] = d.readShort();
					}
					byte[] rgba = new byte[10];
				}

				d.close();
				return data;

			} catch (IOException e) {
				e.printStackTrace();
			}
			return data;

		}
	/**
	 * The adjustments depend on GameScreen.level, not on nLevel. Levels 1 and 5 shift every x
	 * right by 59. Level 7 raises entries from index 101 onward by 17 (120 - 103).
	 */
	public static final void loadRankTable(int nLevel){
		rankData = null;
		rankData = loadShortTable("/decorategamerank" + nLevel + ".dat");
		if (rankData!=null)
			for (int i = 0; i < rankData.length; i++) {
				if (GameScreen.level == 1 || GameScreen.level == 5) {
					rankData[i][0] += 59;
				}
				if(GameScreen.level==7){
					
					if (i>100) {
						rankData[i][1] -= 120-103;
					}
				}
					
			}

	}
	 /**
	  * Half-open window [startIdx, endIdx) of rankData entries that drawRange queues.
	  */
	 short startIdx;
	 short endIdx;
	 /**
	  * Starts five entries before scrollPos/3, clamped at 0, and spans 30 entries, clipped to the
	  * table length. scrollPos 60 gives 20, so the window is 15 to 45. scrollPos 9 gives 3, which
	  * becomes 0, so the window is 0 to 30. rankData must not be null here.
	  */
	 public void computeRange(){
		 startIdx = (short)(scrollPos/3);
			if (startIdx-5<0) {
				startIdx = 0;
			}else{
				startIdx = (short)(startIdx-5);
			}	
			endIdx= (short)(startIdx+30);
			if (endIdx>=rankData.length) {
				endIdx=(short)rankData.length;
			}
	 }
	 /**
	  * Relies on a computeRange call made after rankData was last loaded. Otherwise endIdx may
	  * belong to an older, longer table.
	  */
	 public void drawRange(){
		 if(rankData!=null){
			 for (int i = this.startIdx; i <this.endIdx; i++) {
			      drawPart(rankData[i]);
			 }
		 }
	 }
	/**
	 * Scratch value that drawPart and drawDecoration overwrite on every call.
	 */
	static byte kind = 0;
	static int[] mapSize = new int[2]; //Width and height of the map (tile)
	static byte[] mapData; //Tile information
	static short[] mapWeights;
	static int cameraX; // The coordinates of the upper left camera
	static int cameraY; // The coordinates of the upper left camera
	static byte level;
	static byte pathIndex;
	static byte selected = -1;
	static boolean finished;
	
	
	
	
	/**
	 * The view size is static, so the last Camera constructed sets it for all instances.
	 */
	public Camera(int w, int h) {
		viewWidth = w;
		viewHeight = h;
		setOffset(0, 0);
	}

	
	public static final void setOffset(int x, int y) {

		cameraX = x;
		cameraY = y;

	}

	/**
	 * reset runs first because it clears mapData and pathPoints, and loadPathPoints then refills
	 * the points. Level 0 loads no map, so mapData stays null, while levels 2 to 8 all read
	 * map2.dat. loadMap must run before loadMapImages because it fills mapNames. The final +500
	 * applies to every level, so level 3 starts at (1140, 1290).
	 */
	public void setLevel(int l) {
		level = (byte) l;
		reset();
		
		loadRankTable(level);
		loadDecor(level);
		loadPathPoints(level);
		switch (level) {
		
		case 0:
			
			cameraX = 649;
			cameraY = 0;
			break;
		case 1:
			cameraX = 0;
			cameraY = 0;
			
			loadMap("map1.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		case 2:
			cameraX = 445;
			cameraY = 0;
			
			loadMap("map2.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		case 3:

			cameraX = 1140;
			cameraY = 790;
			
			loadMap("map2.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		case 4:

			cameraX = 519;
			cameraY = 0;
			
			loadMap("map2.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		case 5:
			cameraX = 0;
			cameraY = 413;
			
			loadMap("map2.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		case 6:

			cameraX = 468;
			cameraY = 0;
			
			loadMap("map2.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		case 7:
			
			cameraX = 709;
			cameraY = 0;

			loadMap("map2.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		case 8:

			cameraX = 516;
			cameraY = 0;

			loadMap("map2.dat");
			SpriteRenderer.loadMapImages(mapNames,1);
			break;
		default:
			break;
		}
		cameraY += 500;
	}

	/**
	 * Sets two trigger points for each level from 0 to 8. Any other level leaves pathPoints null,
	 * and advancePath would then fail.
	 */
	public  static final void loadPathPoints(int nLevel) {
		pathPoints = null;
		switch (nLevel) {
		case 0: {
			pathPoints = new short[][] { { 47, 793 },
			 { 767, 1690 } };
			break;
		}
		case 1: {
			pathPoints = new short[][] { { 877, 825 }, { 1069, 2075 } };
			break;
		}
		case 2: {
			pathPoints = new short[][] { { 696, 1147 },
			 { 71, 1945 } };
			break;
		}
		case 3: {
			pathPoints = new short[][] { { 335, 724 }, { 1198, 1696 } };
			break;
		}
		case 4: {
			pathPoints = new short[][] { { 962, 1069 },
			     { 1249, 1389 } };
			break;
		}
		case 5: {
			pathPoints = new short[][] {  { 1019, 963 },
			    { 1164, 1490 } };
			break;
		}
		case 6: {
			pathPoints = new short[][] { { 768, 1150 }, { 1152, 1719 } };
			break;
		}
		case 7: {
			pathPoints = new short[][] { { 911, 1655 },
			     { 1105, 2577 } };
			break;
		}
		case 8: {
			pathPoints = new short[][] { { 1248, 1725 }, { 47, 1833 }, };
			break;
		}
		default:
			break;
		}
	}
	
	 /**
	  * Queues sprite image 9 at every trigger point, anchored bottom-left, on layer 100.
	  */
	 public static final void drawPath() {
			if (pathPoints != null) {
				for (int i = 0; i < pathPoints.length; i++) {
					SpriteRenderer.addSprite(9,pathPoints[i][0],pathPoints[i][1], SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,100);	
				}
			}
		}

	
	 /**
	  * Each decoration row holds x, y, kind and layer. The shifts below change the loaded rows in
	  * place. Level 2 moves every x right by 30 and rows from index 82 down by 1500. Levels 3, 4
	  * to 6, 7 and 8 move rows from index 82, 100, 76 and 148 down by 1500. Level 9 moves every
	  * row down by 112.
	  */
	 public static final void loadDecor(int nLevel) {
			decoSprites = null;
			if (nLevel != 9) {
				decoSprites = screen.loadData("/zhuangshi.dat")[nLevel];
			}else {
				decoSprites = new short[][]{{73,171,13,11},{129,208,13,11},{39,204,13,11},{33,155,13,11},
					{340,158,13,11},{118,161,13,11},{177,167,14,11},{314,178,14,11},{118,197,14,11},
					{230,185,14,11},{285,156,14,11},{16,175,15,11},{240,203,15,11},{126,150,15,11},
					{337,199,15,11},{169,182,15,11},{76,190,15,11}};
			}
			if (decoSprites != null){
				for (int i = 0; i < decoSprites.length; i++) {
					if(nLevel == 2 ){
						
						decoSprites[i][0] = ((short) (decoSprites[i][0]+30));
						
						if(i>81){
							
							decoSprites[i][1] = ((short) (decoSprites[i][1]+1500));
						} 

					}
					
					if(nLevel == 3) {
						if(i>81)
							decoSprites[i][1] = ((short) (decoSprites[i][1]+1500));

					}
					if(nLevel == 4 || nLevel == 5 || nLevel == 6) {
						if(i>99)
							decoSprites[i][1] = ((short) (decoSprites[i][1]+1500));

					}
					if(nLevel == 7) {
						if(i>75)
							decoSprites[i][1] = ((short) (decoSprites[i][1]+1500));

					}
					if(nLevel == 8) {
						if(i>147)
							decoSprites[i][1] = ((short) (decoSprites[i][1]+1500));

					}

					if(nLevel == 9) {
						decoSprites[i][1] = ((short) (decoSprites[i][1]+112));
					}
					
				}
			}

		}
		/**
		 * Draw objects of scenes (measurement for specific scenes)
		 */
		public static void drawDecorations() {

			if (decoSprites != null) {
				for (int i = 0; i < decoSprites.length; i++) {

					drawDecoration(decoSprites[i]);

				}
			}
		}
		static byte imageId;
		/**
		 * Source rectangle as x, y, width, height inside the image. Each case assigns a new array.
		 */
		static short[] regionOfMap = new short[20];//Map area (to separate the image map)
		/**
		 * Picks a region and an image id for each kind. Kinds 5 and 6 are the two 26-pixel-wide
		 * halves of image 107, and kinds 7 to 10 are adjacent cuts of image 108.
		 */
		public static final void drawDecoration(short[] aDecoration) {
			kind = (byte) aDecoration[2];
			drawLayer = aDecoration[3];

			switch (kind) {

			case 4:
				
				regionOfMap = new short[] {0,0,49,33};
				imageId = 106;
				
				break;
			case 5:
				
				regionOfMap = new short[] {0,0,26,25};
				imageId = 107;
				break;
			case 6:
				
				regionOfMap = new short[] {26,0,26,25};
				imageId = 107;
				
				break;
			case 7:
					
				regionOfMap = new short[] {0,3,55,52};
				imageId = 108;
				break;
			case 8:
				
				regionOfMap = new short[] {55,0,25,55};
				imageId = 108;
				
				break;
			case 9:
				
				regionOfMap = new short[] {80,0,26,55};

				imageId = 108;
				
				break;
			case 10:
				
				regionOfMap = new short[] {106,3,54,52};

				imageId = 108;
				break;
			
				
			case 15:
			regionOfMap = new short[] { 20,6,9,5 };
				imageId = 102;
				break;

			default:
				break;
			}
			// Only these kinds draw, but other kinds still overwrite kind and drawLayer.
			if (kind == 4 || kind == 5 || kind == 6
					|| kind == 7 || kind == 8
					|| kind == 9 || kind==10
					|| kind==15) {
				SpriteRenderer.addSpriteShorts(imageId,aDecoration[0],aDecoration[1],
						regionOfMap,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,drawLayer);
			}
		}
	/**
	 * Fires for the next trigger point when the player is within 30 horizontally and no more than
	 * 50 above it, or anywhere below it. Point (877, 825) with the player at (900, 800) gives 23
	 * <= 30 and 25 <= 50, so it fires. Each call advances at most one point.
	 */
	public static final void advancePath(){
		if (pathIndex < pathPoints.length
				&&Math.abs(pathPoints[pathIndex][0] - screen.player.x) <= 30
				&& pathPoints[pathIndex][1] - screen.player.y <= 50){

			finished = false;
			MainCanvas.setState((byte)23);
			pathIndex++;		

		}
	}
	
	/**
	 * Kinds 0 to 12 and 15 draw one region of image 58. Kind 13 draws image 15 twice, 70 apart,
	 * with the second using transform 1. Kind 14 draws the counter. Any other kind reuses the
	 * region and image id left by the previous call.
	 */
	public static final void drawPart(short[] part) {
		kind = (byte) part[2];
		drawLayer = part[3];
		rotation = (byte) part[4];
		
		anchor = (byte) part[5];
		switch (rotation) {
		case 0:
			rotation = 0;
			break;
		case 1:
			rotation = 1;
			break;
		case 2:
			
			rotation = 2;
			break;
		case 3:
			
			rotation = 3;
			break;
		default:
			break;
		}

		switch (kind) {
		
		case 0:
			regionOfMap = new short[] {137,5,48,48};
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			
			regionOfMap = new short[] {0,0,62,69};
			break;
		case 5:
		case 6:
		case 7:
		case 8:
		
			regionOfMap = new short[] {62,0,68,62};

			break;

		case 9:
			regionOfMap = new short[] {50,73,48,47};
			break;
		case 10:

			regionOfMap = new short[] {165,69,48,52};
			break;
		case 11:
		case 12:
			regionOfMap = new short[] {99,64,63,63};
			break;
			
		case 13:
			regionOfMap = new short[] {0,0,70,140};
			imageId = 15;
			break;
		case 14:

			regionOfMap = new short[] {0,0,120,72};	
			imageId = 100;
			break;
		case 15:
			regionOfMap = new short[] {0,73,48,16};
			break;
		default:
			break;
		}
		// This test also catches negative kinds, which then use image 58.
		if (kind<=12||kind == 15)
			imageId = 58;

		if (kind == 14 || kind == 13 ) {
			
		 if (kind == 13) {
			SpriteRenderer.addSpriteShorts(imageId,part[0],part[1] + screen.offsetY,
					regionOfMap,SpriteRenderer.ANCHOR_TOP_LEFT,rotation,drawLayer);
			SpriteRenderer.addSpriteShorts(imageId,part[0]+70,part[1] + screen.offsetY,
			regionOfMap,SpriteRenderer.ANCHOR_TOP_LEFT,(byte)1,drawLayer);

			// The lower pair is drawn only when the player's loopStep is 0 or at least 99.
			if (screen.player.loopStep<99&&screen.player.loopStep!=0) {
				return;
			}
				// Lower pair taken from region (46, 70, 24, 70) of image 15, drawn 24 apart on
				// layer 100, the second with transform 1.
				SpriteRenderer.addSpriteRegion(15,part[0]+46,part[1]+screen.offsetY+70,
						46,70,24,70,SpriteRenderer.ANCHOR_TOP_LEFT,(byte)0,100);
				SpriteRenderer.addSpriteRegion(15,part[0]+46+24,part[1]+screen.offsetY+70,
						46,70,24,70,SpriteRenderer.ANCHOR_TOP_LEFT,(byte)1,100);
			
		}else {
			
			drawCounter(part[0], part[1] + screen.offsetY);
		}
		} else{
			SpriteRenderer.addSpriteShorts(imageId,part[0],part[1] + screen.offsetY,
					regionOfMap,SpriteRenderer.ANCHOR_TOP_LEFT,rotation,drawLayer);
		}
	}

	/**
	 * Picks kept between calls, so each pair holds its position for 15 ticks.
	 */
	static byte frameA = 0;
	static byte frameC = 0;
	static byte frameB = 0;
	static byte frameD = 0;
	/**
	 * rectTable lists 24x24 cells of image 100 in a five-by-three grid. Each five-short record in
	 * base holds a cell index, x and y offsets from the anchor point and, at index 4, a flag that
	 * selects transform 0 when it is 0 and transform 1 otherwise. With bottom-left anchoring and y
	 * offsets from -120 to 0, the cells build upward from y on layer 9.
	 */
	public static void drawCounter(int x, int y) {
		byte[][] rectTable = { 
		{0, 0, 24, 24},
		{24, 0, 24, 24}, 
		{48, 0, 24, 24},
		{72, 0, 24, 24}, 
		{96, 0, 24, 24}, 
		{0, 24, 24, 24}, 
		{24, 24, 24, 24},
		{48, 24, 24, 24},
		{72, 24, 24, 24}, 
		{96, 24, 24, 24}, 
		{0, 48, 24, 24}, 
		{24, 48, 24, 24}, 
		{48, 48, 24, 24}, 
		{72, 48, 24, 24}, 
		{96, 48, 24, 24}};
		short[] base = {
				 0, 0, -120, 96,0, 
				
				1, 24, -120, 72,0,  
				2, 48, -120, 48,0, 
				3, 72, -120, 24,0, 
				4, 96, -120, 0,0,
				5, 96, -96, 0,0, 
				5, 96, -72, 0,0, 
				5, 96, -48, 0,0, 
				5, 96, -24, 0,0, 
				5, 0, -96, 96,0, 
				5, 0, -72, 96,0, 
				5, 0, -48, 96,0,
				5, 0, -24, 96,0,   
				14, 96, 0,0 ,0,
				10, 0, 0,96 ,0,
				11, 24, 0, 72,0,
				12, 48, 0, 48,0,
				13, 72, 0, 24,0, 
				8,  72, -96, 24,0, 
				8, 72, -72, 24,0, 
				8,  72, -48, 24,0, 
				8,  72, -24, 24,0, 
				6, 24, -96, 72,0, 
				6,  24, -72, 72,0, 
				6, 24, -48, 72,0,
				6,  24, -24, 72,0, 
				6,  48, -96, 48,0, 
				6,  48, -72, 48,0, 
				6,  48, -48, 48,0, 
				6,  48, -24, 48,0,};

		for (int i = 0; i < base.length; i+=5) {
			
			
			SpriteRenderer.addSpriteRegion(100,x + base[i + 1],
					y + base[i + 2],rectTable[base[i]][0],
					rectTable[base[i]][1],rectTable[base[i]][2],
					rectTable[base[i]][3],SpriteRenderer.ANCHOR_BOTTOM_LEFT,base[i+4]==0 ?
							(byte)0:(byte)1,
							9);
		}

		// On ticks divisible by 15, each pick is re-rolled: a roll below 10 gives 0, below 20
		// gives 1, and anything else gives 2.
		if (MainCanvas.tickCounter % 15 == 0) {
			
			byte roll1 = (byte) screen.randomInt(30);
			byte roll2 = (byte) screen.randomInt(30);
			if(roll1<10)
				frameA = 0;
			else if(roll1<20)
				frameA = 1;
			else 
				frameA = 2;
			if(roll2<10)
				frameB =0;
			else if(roll2<20)
				frameB = 1;
			else 
				frameB = 2;


			roll1 = (byte) screen.randomInt(30);
			roll2 = (byte) screen.randomInt(30);

			if(roll1<10)
				frameC= 0;
			else if(roll1<20)
				frameC = 1;
			else 
				frameC = 2;
			if(roll2<10)
				frameD = 0;
			else if(roll2<20)
				frameD= 1;
			else 
				frameD = 2;


		}
		// The picks place two 20x20 regions at 24, 48 or 72 right of x and above y, on layer 10.
		// frameA 1 with frameB 2 gives (x+48, y-72).
		SpriteRenderer.addSpriteRegion(100,x+ 24 * (frameA+1), y- 24* (frameB+1) , 
				48,24,20,20,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,10);
		SpriteRenderer.addSpriteRegion(100,x+ 24 * (frameC+1), y- 24* (frameD+1), 
				48,24,20,20,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,10);

	}

			
			
	/**
	 * Clears the map, the selection and the trigger points, and starts again at the first point.
	 */
	public void reset() {
		mapData = null;
		selected = -1;
		pathIndex = 0;
		pathPoints = null;
	}
	
	static byte mapID = -1;
	static byte savedMapID = -1;
	static Image backgroundImage;
	static int camMinX;
	static int camMaxX;
	static boolean cameraLocked;
	static int camMinY;
	static int camMaxY;
	static int offsetWindX;
	static int offsetFallX;


	/**
	 * Queues one filled box over the whole view on layer 0.
	 */
	public static void drawFrame(Graphics g) {
		SpriteRenderer.addBox(SpriteRenderer.RECT,cameraX,
				cameraY,viewWidth,viewHeight,true,SpriteRenderer.ANCHOR_TOP_LEFT,
				15718590,0);
		
	}
	/**
	 * Variant numbers that the hero types 0, 1 and 2 select for drawSlot.
	 */
	static byte variantA = 0;
	static byte variantB = 1;
	static byte variantC = 2;
	
	/**
	 * Pre-increments frameCounter. Frames 1 to 4 queue a full-view box on layer 1, and frames 5 to
	 * 19 draw the slot at the fixed step lastTrack. From frame 20 on, the method sets finished,
	 * switches to state 23 and rewinds frameCounter to lastTrack, so the next phase counts on from
	 * there.
	 */
	public void runIntro(){
		if(++MainCanvas.frameCounter<20){
			
		if (MainCanvas.frameCounter<5) {
			SpriteRenderer.addBox(SpriteRenderer.RECT,cameraX,cameraY,viewWidth,viewHeight,true,SpriteRenderer.ANCHOR_TOP_LEFT, 
					16777215,1);
		}else  {
			
	        switch (screen.player.heroType) {
	        
            case 0:
	          drawSlot(variantA,MainCanvas.lastTrack );

	            break;
            case 1:
	          drawSlot(variantB,MainCanvas.lastTrack);
	            break;
            case 2:
	          drawSlot(variantC,MainCanvas.lastTrack); 
	            break;
            default:
	            break;
			}
     
			}
		}else {
			
			finished = true;
			MainCanvas.setState((byte)23);
			MainCanvas.frameCounter = MainCanvas.lastTrack;
		}
	}
	/**
	 * The variant picks sprite 1 to 8, and the hero type picks the three ids below, which stay 0
	 * for any other type. A full-view box goes on layer 2 and four 20-pixel border strips go on
	 * layer 8.
	 */
	public static void drawSlot(int variant, int step) {
		switch (variant) {
		
		
		case 0:
			// Each step moves the sprites down 60, so step 2 with variant 0 draws at
			// cameraY - 86.
			SpriteRenderer.addSprite(1,cameraX+62,cameraY-206+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		case 1:
			SpriteRenderer.addSprite(2,cameraX+60,cameraY-205+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		case 2:
			SpriteRenderer.addSprite(3,cameraX+60,cameraY-206+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		case 3:
			SpriteRenderer.addSprite(4,cameraX+60,cameraY-206+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		case 4:
			SpriteRenderer.addSprite(5,cameraX+60,cameraY-206+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		case 5:
			SpriteRenderer.addSprite(6,cameraX+60,cameraY-206+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		case 6:
			SpriteRenderer.addSprite(7,cameraX+60,cameraY-206+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		case 7:
			SpriteRenderer.addSprite(8,cameraX+62,cameraY+step*60-206,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,5);
			break;
		default:
			break;
		}
		int id1=0;
		int id2=0;
		int id3=0;
		switch (screen.player.heroType) {
		case 1:{
			id1 = 33;
			id2 = 36;
			id3 = 27;
		
		break;
		}
		case 0:{
			id1 = 35;
			id2 = 38;
			id3 = 32;
			
			break;
		}
		case 2:{
			id1 = 34;
			id2 = 37;
			id3 = 31;
			break;
		}
		default:
			break;
		}
		// The three sprites move with the same step as the variant sprite, at fixed vertical
		// offsets of -142, 0 and -308.
		SpriteRenderer.addSprite(id1,cameraX+57,cameraY-142+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,4);
		SpriteRenderer.addSprite(id2,cameraX+69,cameraY+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,4);
		SpriteRenderer.addSprite(id3,cameraX+41,cameraY-308+step*60,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,4);
		
		SpriteRenderer.addBox(SpriteRenderer.RECT,cameraX,cameraY,viewWidth,viewHeight,true,SpriteRenderer.ANCHOR_TOP_LEFT, 
				514047,2);
		SpriteRenderer.addBox(SpriteRenderer.RECT,cameraX,cameraY,20, 
				viewHeight,true,SpriteRenderer.ANCHOR_TOP_LEFT,
				0,8);
		SpriteRenderer.addBox(SpriteRenderer.RECT,cameraX+viewWidth-20,cameraY,20, 
				viewHeight,true,SpriteRenderer.ANCHOR_TOP_LEFT,
				0,8);
		SpriteRenderer.addBox(SpriteRenderer.RECT,cameraX,cameraY,viewWidth, 
				20,true,SpriteRenderer.ANCHOR_TOP_LEFT,
				0,8);
		SpriteRenderer.addBox(SpriteRenderer.RECT,cameraX,cameraY+viewHeight-20,viewWidth, 
				20,true,SpriteRenderer.ANCHOR_TOP_LEFT,
				0,8);
		
	}
	/**
	 * Runs until frameCounter reaches 25 after the increment. If runIntro left it at 3, the
	 * overlay draws for 21 frames, and because the step is frameCounter, the slot sprites move
	 * down 60 each frame. Sprite 10 uses anchor value 3 on layer 1000. Once the count ends, state
	 * 7 is set.
	 */
	public static void runCountdown() {
		if(++MainCanvas.frameCounter<25){
			SpriteRenderer.addSprite(10,cameraX+88,cameraY+ 104, 
					3,(byte)0,1000);
			
			SpriteRenderer.addText(SpriteRenderer.TEXT,"按数字5拍照",cameraX+5,
					cameraY+5,SpriteRenderer.ANCHOR_TOP_LEFT,16776960,
					100);
	        switch (screen.player.heroType) {
	        
            case 0:
	            drawSlot(variantA,MainCanvas.frameCounter );

	            break;
            case 1:
	          drawSlot(variantB,MainCanvas.frameCounter);
	            break;
            case 2:
	          drawSlot(variantC,MainCanvas.frameCounter); 
	            break;
            default:
	            break;
			}
			
			}else    {
			
	        // Slots are freed only after the second path point. Any heroType other than 0 or 1 is
	        // treated as variantC.
	        if (pathIndex == 2) {
	        	SpriteRenderer.clearImageSlot(10);
				SpriteRenderer.clearImageSlot(9);
				byte variant;
				switch (screen.player.heroType) {
		        
	            case 0:
					variant = variantA;
					
					SpriteRenderer.clearImageSlot(32);
					SpriteRenderer.clearImageSlot(35);
					SpriteRenderer.clearImageSlot(38);
				
		            	break;
	            case 1:
					variant =variantB;
					SpriteRenderer.clearImageSlot(27);
					SpriteRenderer.clearImageSlot(33);
					SpriteRenderer.clearImageSlot(36);
		            break;
	            default:
					variant = variantC;
					SpriteRenderer.clearImageSlot(31);
					SpriteRenderer.clearImageSlot(37);
					SpriteRenderer.clearImageSlot(34);
		            break;
	            
				}
	        	switch ( variant) {
				case 0:
					
					SpriteRenderer.clearImageSlot(1);
					SpriteRenderer.clearImageSlot(19);
				break;
				case 1:
					SpriteRenderer.clearImageSlot(2);
					SpriteRenderer.clearImageSlot(20);
				break;
				case 2:
					SpriteRenderer.clearImageSlot(3);
					SpriteRenderer.clearImageSlot(21);
				break;
				case 3:
					SpriteRenderer.clearImageSlot(4);
					SpriteRenderer.clearImageSlot(22);
				break;
				case 4:
					SpriteRenderer.clearImageSlot(5);
					SpriteRenderer.clearImageSlot(23);
				break;
				case 5:
					SpriteRenderer.clearImageSlot(6);
					SpriteRenderer.clearImageSlot(24);
				break;
				case 6:
					SpriteRenderer.clearImageSlot(7);
					SpriteRenderer.clearImageSlot(25);
				break;
				case 7:
					SpriteRenderer.clearImageSlot(8);
				break;
				default:
				break;
				}
	        }	
			
			MainCanvas.setState((byte)7);
		}
	}
	
	/**
	 * Returns at once, without moving or drawing, when the player is more than 116 above cameraY.
	 */
	public void updateCamera(int x, int y) {
		if(screen.player.y<cameraY-116){
			return;
		 }
		        
                // The loop branch applies while loopStep is 2 through 99. It reads columns 1 and 2
                // as x and y, which is the layout kind 13 writes.
                if (screen.player.onLoopPath&&screen.player.loopStep>1&&
                        			screen.player.loopStep<=99) {
					
                    
                	// Pans at most 3 right and 5 down per call toward values in pathNodes row
                	// scrollPos+2, which must exist. It then returns without recentering.
                	if (cameraX<pathNodes[scrollPos+2][1]-17) {
						cameraX+=3;
					}
                    if (cameraY<pathNodes[scrollPos+2][2]-38) {
						cameraY+=5;
					}
	
                  if(screen.player.dialogVisible)
						screen.player.drawDialog(88+cameraX,cameraY+170);
              
                  return;

				}  
               // Outside the loop, the camera is centred on (x, y) with these offsets and clamped
               // at 0 from below only. Player (300, 100) gives cameraX 218 and cameraY -16, which
               // is clamped to 0.
               int MID_VIEW_WIDTH = 82;
              int MID_VIEW_HEIGHT = 116;
               
                 cameraX = (short) (x - MID_VIEW_WIDTH);
                 cameraY=  (short) (y - MID_VIEW_HEIGHT);
                 
                if (cameraY <= 0)
                {
                	cameraY = 0;
                }  
               if (cameraX <= 0)
                {
                	cameraX= 0;
                }
                                  
				if(screen.player.dialogVisible)
					screen.player.drawDialog(88+cameraX,cameraY+170);
				
				if(MainCanvas.currentState==7){
					// Shows countdown/10, so 57 draws 5. Each digitParams row is a glyph rectangle
					// given as x, y, width, height.
					if(screen.countdown<=100){
						byte[][] digitParams = {{14, 0, 14, 16}, {31, 0, 9, 16}, {42, 0, 14, 17}, {56, 0, 14, 16}, {70, 0, 13, 16}, {84, 0, 14, 16}, {98, 0, 14, 16}, {0, 18, 13, 16}, {13, 18, 14, 16}, {27, 18, 14, 16}, {2, 1, 10, 15}};
					  screen.drawNumber(screen.countdown/10,cameraX+88,
							   cameraY+110, 53,10,digitParams,0,0,1000,false);
					}
				}
				if (screen.player.gaugeActive){
					screen.player.drawResultPanel(cameraX,cameraY);
				}
		}
	
	/**
	 * Keeps the low six bits, giving 0 to 63. 70 gives 6, and -1 gives 63.
	 */
	public static int frame(int x) {
		return x & 0x3f;
	}

	/**
	 * Reads a byte as 0 to 255. -1 gives 255, and 5 stays 5.
	 */
	static final int unsigned(byte i) {
		int value = i;
		if (i < 0) {
			value += 256;
		}
		return value;
	}

	public static final void drawScrolling(int imageId,int y, int parallax, int layer) {
		int w = SpriteRenderer.getImage(imageId).getWidth();
		int h = SpriteRenderer.getImage(imageId).getHeight();
		int newX = 0;

		// Draws viewWidth / w + 100 copies of the full image side by side at the same y.
		int n = viewWidth / w + 100;

	
			// Parallax: the layer moves at parallax percent of the camera. Camera 500 with parallax 40
			// gives 200. With w 100 the loop below then steps it to 500, so the first copy starts
			// less than one width left of the camera. When parallax is above 100, newX can exceed the
			// camera and the loop does nothing.
			newX = (cameraX * parallax * 10) / 1000;

		
		while (cameraX - newX >= w) {
			newX += w;
		}
		for (int i = 0; i < n; i++) {
			SpriteRenderer.addSpriteRegion(imageId,newX + i * w,y,0,0,w,h,SpriteRenderer.ANCHOR_TOP_LEFT,(byte)0,layer);
		}
		// State 39 adds three parts of image 134 that move with tickCounter at different rates
		// (mod 352, mod 888 times 3, and mod 352 times 10), each shifted by the same parallax
		// term.
		if(MainCanvas.currentState == 39){
				SpriteRenderer.addSpriteRegion(134,((cameraX+8)*parallax*10)/1000+MainCanvas
						.tickCounter%352-viewWidth,
						241, 0, 0,
						30,32, SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,1);
				SpriteRenderer.addSpriteRegion(134,((cameraX-70)*parallax*10)/1000+
						MainCanvas.tickCounter%888*3-viewWidth,
						246, 30, 0,
						 27, 32,SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,1);
				SpriteRenderer.addSpriteRegion(134,((cameraX+133)*parallax*10)/1000+MainCanvas
						.tickCounter%352*10-viewWidth,
						242, 0, 0,
						30,32, SpriteRenderer.ANCHOR_BOTTOM_LEFT,(byte)0,1);
		}
	}

    
	/**
	 * Names read by loadMap, which setLevel passes to SpriteRenderer.loadMapImages.
	 */
	String[] mapNames;
	
	/**
	 * Format: an unsigned width byte and height byte, signed tile width and height bytes,
	 * width*height tile bytes, a short count n, then n records each made of a length byte, that
	 * many name bytes decoded with the default charset, and a short weight. A width byte of 0xC8
	 * reads as 200. On an IOException, mapData, mapNames and mapWeights may be partly filled, and
	 * the finally block still closes the stream.
	 */
	public void loadMap(String fileName) {
		mapData = null;
		mapWeights = null;
		
		DataInputStream s = new DataInputStream(this.getClass()
				.getResourceAsStream(fileName));
		try {
			mapSize[0] = unsigned(s.readByte());
			mapSize[1] = unsigned(s.readByte());
			
			tileW = s.readByte();
			tileH = s.readByte();
			
			mapData = new byte[mapSize[0] * mapSize[1]];
			
			s.readFully(mapData);
			int n = s.readShort();
			mapNames = new String[n];
			mapWeights = new short[n];
			
			for (int i = 0; i < n; i++) {
				byte[] nameData = new byte[s.readByte()];
				s.readFully(nameData);
				mapNames[i] = new String(nameData);
				mapWeights[i] = s.readShort();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
	
/**
 * Same masking as frame, keeping the low six bits, so 64 gives 0.
 */
public static int frame63(int x) {
		return x & 0x3f;
	}
}
