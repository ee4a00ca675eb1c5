/*
 * Loads and caches PNG images from the /images/ resources, and queues draw commands for a 176x220
 * screen in parallel arrays used as a ring of RING_SIZE slots. Each add method first tests the
 * shape against the screen with isInView, shifted by Camera.cameraX and cameraY. It then writes
 * the fields of the slot at ringIndex and calls pushRingIndex, which logs that slot in eventRing
 * and advances ringIndex with wraparound. drawEntry later replays a slot by number, subtracting
 * the camera position read at draw time and dispatching on its kind. Images come from three caches
 * chosen by id: imageCache for imageNames entries, mapImages pages of PAGE_SIZE ids, and
 * extraImages for recolored copies.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer {

	/**
	 * Splits map image ids into a page (id / 140) and a slot within it (id % 140), as getMapImage
	 * does; drawImageRegion also treats ids below 140 as imageNames indexes.
	 */
	public static final int PAGE_SIZE = 140;
	/**
	 *所有图片资源名
	 */
	public static final String[] imageNames = { "bignumber", "bra1",
			"bra2", "bra3", "bra4", "bra5", "bra6", "bra7", "bra8", "camera",
			"camera2", "camera3", "camera4", "capitulum", "changenumber",
			"circular_orbit", "clock", "course", "cp", "drawers1", "drawers2",
			"drawers3", "drawers4", "drawers5", "drawers6", "drawers7", "drip",
			"girl1", "gril10", "gril11", "gril12", "gril2", "gril3", "gril4",
			"gril5", "gril6", "gril7", "gril8", "gril9", "gutter", "head1",
			"head2", "head3", "load", "load1", "load2", "load3", "menu",
			"menupointer", "menustring", "monternet", "number", "number2",
			"number3", "numeric", "nv1", "nv2", "nv3", "path", "pointer1",
			"role", "role1", "slipcloth1", "slipcloth2", "slipcloth3",
			"slipcloth4", "slipcloth5", "slipcloth6", "slipcloth7", "sp",
			"squirt_gun", "standcloth1", "standcloth2", "standcloth3",
			"standcloth4", "standcloth5", "start", "start2", "string",
			"string1", "water", "water2", "water4", "water_wave",
			"watereffect", "wetbar8", "wetbra1", "wetbra2", "wetbra3",
			"wetbra4", "wetbra5", "wetbra6", "wetbra7", "wetdrawers1",
			"wetdrawers2", "wetdrawers3", "wetdrawers4", "wetdrawers5",
			"wetdrawers6", "wetdrawers7", "winwater", "zhuangshi1",
			"zhuangshi10", "zhuangshi2", "zhuangshi3", "zhuangshi4",
			"zhuangshi5", "zhuangshi6", "zhuangshi7", "zhuangshi8",
			"zhuangshi9", "water3", "hear2", "hear3", "standhear2",
			"standhear3", "pointer", "pointer2", "littlegame11",
			"littlegamerole", "littlegame1effect", "pointer3", "logo",
			"kuang", "choice", "choice1", "yesorno", "saloon1", "saloon2",
			"saloon3", "saloon4", "coco", "littlegame", "littlegame1",
			"ship", "tree", "shop", "img1", "img2", "start3" };

	/**
	 * One row per imageNames entry; getImage fills column 0, while columns 1 to 3 are only read,
	 * by getSpriteFrame.
	 */
	private static Image[][] imageCache = new Image[imageNames.length][4];
	
	/**
	 * Recolored copies built by loadImage, indexed by imageId % 2000 in drawImageRegion.
	 */
	private static Image[] extraImages = new Image[imageNames.length];
	
	/**
	 * Five pages of map images; a page stays null until loadMapImages allocates it with one slot
	 * per name.
	 */
	private static Image[][] mapImages = new Image[5][];
	
	/**
	 * @param code
	 *            为0时把调色板中的特定颜色替换为白色
	 */
	private static Image loadImage(byte imageIndex, byte code) throws Exception {
		// The whole PNG is read into memory because recolorTransparent must edit the raw palette
		// bytes before Image.createImage decodes them.
		InputStream in = "".getClass().getResourceAsStream(
				"/images/" + imageNames[imageIndex] + ".png");
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		int b = 0;
		while ((b = in.read()) != -1) {
			outStream.write((byte) b);
		}
		in.close();
		byte[] imgbytes = outStream.toByteArray();
		// Edits imgbytes in place; with any code other than 0 no color matches, and the bytes pass
		// through unchanged.
		recolorTransparent(imgbytes, code);
		return Image.createImage(imgbytes, 0, imgbytes.length);
	}

	/**
	 * Assumes the PLTE chunk directly follows IHDR: the 8-byte PNG signature plus the 25-byte IHDR
	 * chunk end at offset 33, where the palette chunk's 4-byte length is read. Any exception, such
	 * as a file too short for these offsets, is swallowed, keeping whatever edits were already
	 * made.
	 */
	private static void recolorTransparent(byte[] imgbytes, int mode) {
		try {
			int a = 33;
			// IHDR块之后紧接的调色板块长度
			int rgb = (((imgbytes[a] & 0xff) << 24)
					+ ((imgbytes[a + 1] & 0xff) << 16) + ((imgbytes[a + 2] & 0xff) << 8)
					+ (imgbytes[a + 3] & 0xff))
					& ~0;
			// Skips the 4-byte length and the 4-byte chunk type to reach the first palette entry.
			int PLTE = 33 + 8;
			// rgb is the chunk length in bytes, so a 6-byte palette visits offsets 41 and 44, one
			// 3-byte RGB entry each.
			for (int i = PLTE; i < PLTE + rgb; i += 3) {
				int color = ((imgbytes[i] & 0xff) << 16)
						+ ((imgbytes[i + 1] & 0xff) << 8)
						+ (imgbytes[i + 2] & 0xff);
				color = 0x00ffffff & color;
				switch (mode) {
				// Mode 0 turns the two listed palette colors into white; no other mode changes any
				// color.
				case 0:
					if (color == 0x00aeeeff
							|| color == 0x0083d3ff)
						color = 0x00ffffff/* 白色 */;
					break;
				}
				// Writes back only when the color changed, splitting it into its red, green and
				// blue bytes.
				if (color != (0x00ffffff & ((imgbytes[i] & 0xff) << 16)
						+ ((imgbytes[i + 1] & 0xff) << 8)
						+ (imgbytes[i + 2] & 0xff))) {
					imgbytes[i] = (byte) (color >> 16 & 0xff);
					// Shifting left by 8 and then right by 16 keeps the middle byte: 0xAABBCC
					// becomes 0xAABBCC00, then 0x...AABB, and masking leaves 0xBB, the green
					// value.
					imgbytes[i + 1] = (byte) (color << 8 >> 16 & 0xff);
					// Shifting left by 16 drops the red byte, and shifting right by 16 then leaves
					// green and blue, so masking keeps blue: 0xAABBCC gives 0xCC.
					imgbytes[i + 2] = (byte) (color << 16 >> 16 & 0xff);
				}
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Loads an imageNames entry into column 0 on first request; a failed load stores null, so the
	 * next call tries again.
	 */
	public static Image getImage(int id) {
		Image img = imageCache[id][0];
		int spriteIndex = 0;
		if (img == null) {
			imageCache[id][spriteIndex] = loadImageByName(imageNames[id]);
			img = imageCache[id][spriteIndex];
		}
		return img;
	}

	public static Image mirror(Image a) {
		return Image.createImage(a, 0, 0, a.getWidth(), a.getHeight(),
				Sprite.TRANS_MIRROR);
	}

	/**
	 * TRANS_MIRROR_ROT180 is a mirror followed by a half turn, which flips the image vertically.
	 */
	public static Image mirrorRotate180(Image a) {
		return Image.createImage(a, 0, 0, a.getWidth(), a.getHeight(),
				Sprite.TRANS_MIRROR_ROT180);
	}

	public static Image rotate180(Image a) {
		return Image.createImage(a, 0, 0, a.getWidth(), a.getHeight(),
				Sprite.TRANS_ROT180);
	}

	/**
	 * Column 0 is always loaded first through getImage; frame 0 returns that image, and any other
	 * frame returns its stored column, which is null if never set.
	 */
	public static Image getSpriteFrame(int id, int spriteIndex) {
		Image a = getImage(id);
		if (imageCache[id][spriteIndex] == null) {
			switch (spriteIndex) {
			case 0:
				return a;
			}
		}
		return imageCache[id][spriteIndex];
	}
	
	/**
	 * Example: id 290 reads page 2, slot 10 (290 / 140 and 290 % 140); that page must already have
	 * been filled by loadMapImages.
	 */
	public static Image getMapImage(int id) {
		int index1 = id/PAGE_SIZE;
		int index2 = id%PAGE_SIZE;
		return mapImages[index1][index2];
	}	
	
	/**
	 * Replaces page index with a new array sized to spriteNames and loads each
	 * /images/map/<name>.png into it; a name whose load throws IOException leaves a null slot. The
	 * return value is always null, so results are read through getMapImage.
	 */
	public static Image[] loadMapImages(String[] spriteNames, int index) {
		mapImages[index] = null;
		mapImages[index] = new Image[spriteNames.length];
		for (int i = 0; i < spriteNames.length; i++)
			try {
				mapImages[index][i] = Image.createImage("/images/map/"
						+ spriteNames[i] + ".png");
			} catch (IOException e) {
			}
		return null;
	}

	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}
	
	/**
	 * Prints the stack trace and returns null when the resource is missing or cannot be decoded.
	 */
	public static Image loadImageByName(String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 *最临近放大法
	 */
	public static Image scaleImage(Image img, int proportion) {
		int iw = img.getWidth();
		int ih = img.getHeight();
		// proportion is a percentage of the width, and the height keeps the source aspect ratio: a
		// 40x30 image at 150 gives w 60 and h 60 * 30 / 40 = 45.
		int w = iw * proportion / 100;
		int h = w * ih / iw;
		Image scale = Image.createImage(w, h);
		Graphics imgGra = scale.getGraphics();
		for (int i = 0; i < h; i++) {
			for (int j = 0; j < w; j++) {
				// Each target pixel is clipped alone, and the whole source is drawn offset so that
				// source pixel (j * iw / w, i * ih / h) lands on it. With iw 40 and w 60, j 3 maps
				// to source x 2, drawn at 3 - 2 = 1.
				imgGra.setClip(j, i, 1, 1);
				imgGra.drawImage(img, j - j * iw / w, i - i * ih / h, 20);
			}
		}
		return scale;
	}

	/**
	 * 删除指定ID的图片集
	 *@param imageId
	 */
	public static void clearImageSlot(int imageId) {
		// A fresh row of four empty slots makes the next getImage reload the image; System.gc only
		// requests a collection.
		imageCache[imageId] = null;
		imageCache[imageId] = new Image[4];
		System.gc();
	}

	/**
	 * 删除所有图片集
	 */
	public static void clearAll() {
		// Empties all three caches, so every map page is null again and isMapMissing reports true
		// until loadMapImages runs.
		imageCache = null;
		imageCache = new Image[imageNames.length][4];
		extraImages = null;
		extraImages = new Image[imageNames.length];
		mapImages = null;
		mapImages = new Image[5][];
		System.gc();
	}

	/**
	 * Entry kinds stored in kinds; drawEntry handles only ROUND_RECT through SPRITE, so an entry
	 * of any other kind draws nothing.
	 */
	public static final byte ROUND_RECT = 0;
	public static final byte RECT = 1;
	public static final byte ARC = 2;
	public static final byte LINE = 3;
	public static final byte TEXT = 4;
	public static final byte SPRITE = 5;
	public static final byte KIND_6 = 6;
	public static final byte KIND_7 = 7;
	public static final byte KIND_8 = 8;
	public static final byte KIND_9 = 9;
	public static final byte KIND_10 = 10;
	public static final byte KIND_13 = 13;
	public static final byte KIND_14 = 14;
	public static final byte KIND_15 = 15;
	public static final byte KIND_16 = 16;
	public static final byte KIND_17 = 17;
	public static final byte KIND_18 = 18;
	public static final byte KIND_19 = 19;
	public static final byte KIND_20 = 20;
	public static final byte KIND_21 = 21;
	public static final byte KIND_22 = 22;
	public static final byte KIND_23 = 23;
	public static final byte KIND_24 = 24;
	public static final byte KIND_25 = 25;
	public static final byte KIND_26 = 26;
	public static final byte KIND_27 = 27;
	public static final byte KIND_31 = 31;
	public static final byte KIND_32 = 32;
	public static final byte KIND_33 = 33;
	public static final byte KIND_34 = 34;
	public static final byte KIND_35 = 35;
	public static final byte KIND_36 = 36;
	public static final byte KIND_37 = 37;
	public static final byte KIND_38 = 38;
	public static final byte KIND_39 = 39;
	public static final byte KIND_40 = 40;
	public static final byte KIND_41 = 41;
	public static final byte KIND_42 = 42;
	public static final byte KIND_44 = 44;
	public static final byte KIND_45 = 45;
	public static final byte KIND_47 = 47;
	public static final byte KIND_49 = 49;
	public static final byte KIND_50 = 50;
	public static final byte KIND_51 = 51;
	public static final byte KIND_52 = 52;
	public static final byte KIND_53 = 53;
	public static final byte KIND_54 = 54;
	public static final byte KIND_55 = 55;
	public static final byte KIND_56 = 56;
	public static final byte KIND_57 = 57;
	public static final byte KIND_58 = 58;
	public static final byte KIND_59 = 59;
	public static final byte KIND_61 = 61;
	public static final byte KIND_62 = 62;
	public static final byte KIND_63 = 63;
	public static final byte KIND_64 = 64;
	public static final byte KIND_65 = 65;
	public static final byte KIND_66 = 66;
	public static final byte KIND_67 = 67;
	public static final byte KIND_68 = 68;
	public static final byte KIND_69 = 69;
	public static final byte KIND_70 = 70;
	public static final byte KIND_71 = 71;
	public static final byte KIND_72 = 72;
	public static final byte KIND_73 = 73;
	public static final byte KIND_74 = 74;
	public static final byte KIND_75 = 75;
	public static final byte KIND_76 = 76;
	public static final byte KIND_77 = 77;
	public static final byte KIND_78 = 78;
	public static final byte KIND_79 = 79;
	public static final byte KIND_80 = 80;
	public static final byte KIND_81 = 81;
	public static final byte KIND_82 = 82;
	public static final byte KIND_83 = 83;
	public static final byte KIND_84 = 84;
	public static final byte KIND_100 = 100;
	public static final byte KIND_102 = 102;
	public static final byte KIND_106 = 106;
	public static final byte KIND_107 = 107;
	public static final byte KIND_108 = 108;
	public static final byte KIND_111 = 111;
	public static final byte KIND_112 = 112;
	public static final byte KIND_113 = 113;
	public static final byte KIND_114 = 114;
	public static final byte KIND_115 = 115;
	public static final byte KIND_116 = 116;
	public static final byte KIND_117 = 117;
	public static final byte KIND_118 = 118;
	public static final byte KIND_119 = 119;
	public static final byte KIND_120 = 120;
	public static final byte KIND_121 = 121;
	public static final byte KIND_122 = 122;
	public static final byte KIND_123 = 123;
	public static final byte KIND_124 = 124;
	public static final byte KIND_125 = 125;
	public static final byte KIND_126 = 126;
	public static final byte KIND_127 = 127;

	/**
	 * Declared as short because 128 and above exceed the byte range.
	 */
	public static final short CODE_128 = 128;
	public static final short CODE_129 = 129;
	public static final short CODE_130 = 130;
	public static final short CODE_131 = 131;
	public static final short CODE_132 = 132;
	public static final short CODE_133 = 133;
	public static final short CODE_134 = 134;
	public static final short CODE_135 = 135;
	public static final short CODE_136 = 136;
	public static final short CODE_137 = 137;
	public static final short CODE_138 = 138;
	public static final short CODE_139 = 139;

	/**
	 * 常用锚点组合值
	 */
	public static final int ANCHOR_TOP_LEFT = 20;
	/**
	 * ANCHOR_BOTTOM_LEFT is Graphics.BOTTOM | Graphics.LEFT (32 + 4), and ANCHOR_TOP_LEFT is
	 * TOP | LEFT (16 + 4).
	 */
	public static final int ANCHOR_BOTTOM_LEFT = 36;

	public static final byte PHASE_0 = 0;
	public static final byte PHASE_1 = 1;
	public static final byte PHASE_2 = 2;
	public static final byte PHASE_3 = 3;

	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = 1;
	public static final byte MODE_2 = 2;
	public static final byte MODE_3 = 3;
	public static final byte MODE_4 = 4;
	public static final byte MODE_5 = 5;

	/**
	 * 绘制缓存队列大小
	 */
	public static final int RING_SIZE = 120;

	/**
	 * 缓存队列中的数据
	 */
	static int ringIndex = 0;
	/**
	 * ringHead is the count of entries in eventRing; pushRingIndex increments it but never wraps
	 * or resets it.
	 */
	public static int[] eventRing = new int[RING_SIZE];
	public static short ringHead = 0;
	/**
	 * Source region of a SPRITE entry within its image, passed to drawImageRegion.
	 */
	static short[] srcX = new short[RING_SIZE];
	static short[] srcY = new short[RING_SIZE];
	static short[] srcW = new short[RING_SIZE];
	static short[] srcH = new short[RING_SIZE];
	/**
	 * World coordinates; drawEntry subtracts the camera position when it draws.
	 */
	static short[] xs = new short[RING_SIZE];
	static short[] ys = new short[RING_SIZE];
	
	/**
	 *矩形、圆弧的尺寸及圆角大小
	 */
	static short[] widths = new short[RING_SIZE];
	/**
	 * For LINE entries, widths and heights hold the end point in world coordinates rather than a
	 * size.
	 */
	static short[] heights = new short[RING_SIZE];
	/**
	 * For ROUND_RECT these are the corner arc size; for ARC they are the start angle and arc angle
	 * passed to fillArc or drawArc.
	 */
	static short[] arcWidths = new short[RING_SIZE];
	static short[] arcHeights = new short[RING_SIZE];
	
	/**
	 * Draw layer of each entry; MainCanvas draws lower layers first.
	 */
	static short[] layers = new short[RING_SIZE];
	static short[] imageIds = new short[RING_SIZE];
	/**
	 *绘制锚点
	 */
	static int[] anchors = new int[RING_SIZE];
	
	/**
	 * 图像变换类型
	 */
	static byte[] transforms = new byte[RING_SIZE];
	
	/**
	 * Chooses fill or outline for ROUND_RECT, RECT and ARC entries.
	 */
	static boolean[] filled = new boolean[RING_SIZE];
	static int[] colors = new int[RING_SIZE];
	static String[] texts = new String[RING_SIZE];
	static byte[] kinds = new byte[RING_SIZE];

	/**
	 *位序号常量
	 */
	public static final byte SLOT_15 = 15;
	/**
	 * Together with SLOT_15, these are bit positions 0 to 15 within a short, as read by bitSet.
	 */
	public static final byte SLOT_14 = 14;
	public static final byte SLOT_13 = 13;
	public static final byte SLOT_12 = 12;
	public static final byte SLOT_11 = 11;
	public static final byte SLOT_10 = 10;
	public static final byte SLOT_9 = 9;
	public static final byte SLOT_8 = 8;
	public static final byte SLOT_7 = 7;
	public static final byte SLOT_6 = 6;
	public static final byte SLOT_5 = 5;
	public static final byte SLOT_4 = 4;
	public static final byte SLOT_3 = 3;
	public static final byte SLOT_2 = 2;
	public static final byte SLOT_1 = 1;
	public static final byte SLOT_0 = 0;

	/**
	 * 判断绘制区域是否在屏幕视野内，在视野内才会加入绘制队列
	 */
	public static final boolean isInView(int x, int y, int width, int height,
			int mode) {
		// Compares the rectangle, shifted by the camera, with the 176x220 screen; the anchor
		// decides where (x, y) sits in the rectangle, and any anchor not listed returns false, so
		// its entry is never queued.
		switch (mode) {
		// Anchor 3 is HCENTER | VCENTER: a 40-wide shape centered at screen x -19 is kept, while
		// at -20 it is dropped.
		case 3:
			if (x - Camera.cameraX > -width / 2
					&& x - Camera.cameraX < 176 + width / 2
					&& y - Camera.cameraY > -height / 2
					&& y - Camera.cameraY < 220 + height / 2) {
				return true;
			}
			break;
		// 17 is TOP | HCENTER, so y is the top edge and x the horizontal center.
		case 17:
			// 使用锚点绘制时，偏移量是基于图像的宽度和高度。
			if (x - Camera.cameraX > -width / 2
					&& x - Camera.cameraX < 176 + width / 2
					&& y - Camera.cameraY > -height
					&& y - Camera.cameraY < 220) {
				return true;
			}
			break;
		case ANCHOR_TOP_LEFT:
			if (x - Camera.cameraX > -width
					&& x - Camera.cameraX < 176
					&& y - Camera.cameraY > -height
					&& y - Camera.cameraY < 220) {
				return true;
			}
			break;
		case ANCHOR_BOTTOM_LEFT:
			if (x - Camera.cameraX > -width
					&& x - Camera.cameraX < 176
					&& y - Camera.cameraY > 0
					&& y - Camera.cameraY < 220 + height) {
				return true;
			}
			break;
		// 40 is BOTTOM | RIGHT, so (x, y) is the bottom-right corner and the shape extends left
		// and up from it.
		case 40:
			if (x - Camera.cameraX > 0
					&& x - Camera.cameraX < 176 + width
					&& y - Camera.cameraY > 0
					&& y - Camera.cameraY < 220 + height) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Each y is read as the bottom edge, with the rectangle extending up by its height; edges that
	 * only touch count as overlapping, because the tests use strict greater-than. For example, x1
	 * 0 with w1 10 and x2 10 overlap.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// 计算矩形的上边界
		int y1Top = y1 - h1;
		int y2Top = y2 - h2;
		// 判断不相交的情况
		if (x1 > x2 + w2 || // 矩形1 在矩形2的右侧
				x2 > x1 + w1 || // 矩形2 在矩形1的右侧
				y1Top > y2Top + h2 || // 矩形1 在矩形2的下方
				y2Top > y1Top + h1 // 矩形2 在矩形1的下方
		) {
			return false;
		}
		return true;
	}

	/**
	 * Passes each Token's x, y, width and height, so its y is taken as the bottom edge, as in
	 * rectsOverlap.
	 */
	public static boolean collides(Token token1, Token token2) {
		// y1 - h1即为矩形的上
		if (rectsOverlap(token1.x, token1.y, token1.width,
				token1.height, token2.x, token2.y,
				token2.width, token2.height)) {
			return true;
		}
		return false;
	}

	/**
	 * 绘制文字
	 *@param string
	 *@param x
	 *@param y
	 *@param modeX
	 *@param color
	 */
	public static void drawText(Graphics g, String string, int x, int y,
			int modeX, int color) {
		// The clip is reset to the full screen so that an earlier clip left on g does not cut the
		// text.
		g.setFont(MainCanvas.smallFont);
		g.setClip(0, 0, 176, 220);
		g.setColor(color);
		g.drawString(string, x, y, modeX);
	}

	/**
	 * Call once after every field of the slot at ringIndex is written, since it moves ringIndex on
	 * and later writes go to the next slot.
	 */
	private static void pushRingIndex() {
		/**
		 * 添加之后，索引向前移动一位
		 */
		eventRing[ringHead++] = ringIndex;
		/**
		 * 缓存队列环形化处理
		 * 队列有限，数据被掩盖
		 */
		if (++ringIndex == RING_SIZE)
			ringIndex = 0;
	}

	/**
	 * id is a ring slot number, like those logged in eventRing. The camera offset is read at draw
	 * time, not at queue time.
	 */
	public static void drawEntry(Graphics g, int id) {
		int drawX = xs[id] - Camera.cameraX;
		int drawY = ys[id] - Camera.cameraY;
		// 根据kinds判断绘制
		switch (kinds[id]) {
		case ROUND_RECT:
			g.setClip(0, 0, 176, 220);
			// By default y is the bottom edge and the shape is drawn height pixels higher; only
			// the exact TOP | LEFT anchor (20) draws from y itself. Height 30 at drawY 100 covers
			// 70 to 100.
			int offsetY = heights[id];
			switch (anchors[id]) {
			// 上左
			case (Graphics.TOP | Graphics.LEFT):
				offsetY = 0;
				break;
			}
			g.setColor(colors[id]);
			if (filled[id]) {
				g.fillRoundRect(drawX, drawY - offsetY, widths[id],
						heights[id], arcWidths[id],
						arcHeights[id]);
			} else {
				g.drawRoundRect(drawX, drawY - offsetY, widths[id],
						heights[id], arcWidths[id],
						arcHeights[id]);
			}
			break;
		case RECT:
			g.setClip(0, 0, 176, 220);
			// offsetY is declared in the ROUND_RECT case but shares the switch scope, so each later
			// case must assign it before use.
			switch (anchors[id]) {
			// 上左
			case (Graphics.TOP | Graphics.LEFT):
				offsetY = 0;
				break;
			default:
				offsetY = heights[id];
				break;
			}
			g.setColor(colors[id]);
			if (filled[id]) {
				g.fillRect(drawX, drawY - offsetY, widths[id],
							heights[id]);
			} else {
				g.drawRect(drawX, drawY - offsetY, widths[id],
							heights[id]);
			}
			break;
		case ARC:
			g.setClip(0, 0, 176, 220);
			offsetY = heights[id];
			switch (anchors[id]) {
			// 上左
			case (Graphics.TOP | Graphics.LEFT):
				offsetY = 0;
				break;
			}
			g.setColor(colors[id]);
			if (filled[id]) {
				g.fillArc(drawX, drawY - offsetY, widths[id],
				heights[id], arcWidths[id], arcHeights[id]);
			} else {
				g.drawArc(drawX, drawY - offsetY, widths[id],
					heights[id], arcWidths[id], arcHeights[id]);
			}
			break;
		// 直线，终点保存在widths/heights中
		case LINE:
			// No clip is set here, so the line uses whatever clip g already has; both end points
			// are shifted by the camera.
			g.setColor(colors[id]);
			g.drawLine(drawX, drawY, widths[id] - Camera.cameraX,
					heights[id] - Camera.cameraY);
			break;
		// 文字
		case TEXT:
			drawText(g, texts[id], drawX, drawY, anchors[id], colors[id]);
			// Drops the string reference once it has been drawn.
			texts[id] = null;
			break;
		// 精灵
		case SPRITE:
			// The screen position and stored source region go to drawImageRegion, which picks the
			// image cache from the id.
			drawImageRegion(g, imageIds[id], drawX, drawY, srcX[id], srcY[id],
					srcW[id], srcH[id], anchors[id], transforms[id]);
			break;
		}
	}

	/**
	 * 判断group的第index位是否为1
	 * @param group
	 * @param index
	 */
	public static boolean  bitSet(short group, byte index) {
		// Example: group 4 (binary 100) with index 2 gives 4 >> 2 = 1, so the result is true.
		return (group >> index & 0x01) == 1;
	}
 	
	/**
	 * 按指定区域绘制图片
	 *@param imageId
	 *@param dstX
	 *@param dstY
	 *@param srcX
	 *@param srcY
	 *@param regionW
	 *@param regionH
	 *@param anchor
	 *@param transform
	 */
	public static void drawImageRegion(Graphics g, int imageId, int dstX,
			int dstY, int srcX, int srcY, int regionW, int regionH, int anchor,
			int transform) {
		Image img = null;
		// Ids below PAGE_SIZE are images from imageNames, 140 to 1999 are map images, and 2000 and
		// up index extraImages by id % 2000, so 2005 reads extraImages[5], which loadImage fills
		// on first use from image 5 with code 0. Map page 0 is never reached from here.
		if (imageId >= PAGE_SIZE)
			if(imageId < 2000)
				img = getMapImage(imageId);
			else {
				if (extraImages[imageId % 2000] == null)
					try {
						extraImages[imageId % 2000] = loadImage((byte) (imageId % 2000), (byte) 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				img = extraImages[imageId % 2000];
			}
		else
			img = getImage(imageId);
		int realTransform = 0;
		// Maps the caller's codes to Sprite constants: 1 becomes TRANS_MIRROR (2, horizontal
		// flip), 2 becomes TRANS_MIRROR_ROT180 (1, vertical flip), 3 stays TRANS_ROT180, and any
		// other code draws untransformed.
		switch (transform) {
		case 1:
			realTransform = 2;
			break;
		case 2:
			realTransform = 1;
			break;
		case 3:
			realTransform = 3;
			break;
		}
		// A region with zero or negative size, or a negative origin, is skipped. An oversized
		// region is trimmed at the image edge: srcX 50 with width 30 on a 64-wide image becomes
		// width 14.
		if (regionW > 0 && regionH > 0 && srcX >= 0 && srcY >= 0) {
			if (srcX + regionW > img.getWidth()) {
				// 计算适合剪裁的值
				regionW = img.getWidth() - srcX;
			}
			if (srcY + regionH > img.getHeight()) {
				// 计算适合剪裁的值
				regionH = img.getHeight() - srcY;
			}

			g.drawRegion(img, srcX, srcY, regionW, regionH, realTransform,
					dstX, dstY, anchor);
		}
	}

	/**
	 * 将所有坐标信息保存在ring中 
	 *@param posx
	 *@param posy
	 *@param width
	 *@param height
	 *@param anchor
	 *@param layer
	 */
	public static void addSpriteRegion(int id, int posx, int posy, int srcx, int srcy,
			int width, int height, int anchor, byte transform, int layer) {
		// width and height serve both as the visibility size and as the source region size.
		if (isInView(posx, posy, width, height, anchor)) {
			imageIds[ringIndex] = (short) id;
			xs[ringIndex] = (short) posx;
			ys[ringIndex] = (short) posy;
			srcX[ringIndex] = (short) srcx;
			srcY[ringIndex] = (short) srcy;
			srcW[ringIndex] = (short) width;
			srcH[ringIndex] = (short) height;
			anchors[ringIndex] = anchor;
			transforms[ringIndex] = transform;
			layers[ringIndex] = (short) layer;
			// The layer is stored in layers, and the entry kind is always SPRITE.
			kinds[ringIndex] = SPRITE;
			pushRingIndex();
		}
	}

	public static void addSprite(int id, int posx, int posy, int anchor,
			byte transform, int layer) {
		// Uses the whole image as the region; after the first successful load, each getImage call
		// is a cache lookup.
		if (isInView(posx, posy, getImage(id).getWidth(),
				getImage(id).getHeight(), anchor)) {
			imageIds[ringIndex] = (short) id;
			xs[ringIndex] = (short) posx;
			ys[ringIndex] = (short) posy;
			srcX[ringIndex] = 0;
			srcY[ringIndex] = 0;
			srcW[ringIndex] = (short) getImage(id).getWidth();
			srcH[ringIndex] = (short) getImage(id).getHeight();
			anchors[ringIndex] = anchor;
			transforms[ringIndex] = transform;
			layers[ringIndex] = (short) layer;
			kinds[ringIndex] = SPRITE;
			pushRingIndex();
		}
	}
	
	/**
	 *将Bytes类型的坐标信息，加入缓存队列以待绘制
	 *@param imgId
	 *@param x
	 *@param y
	 *@param regionBytes
	 *@param anchor
	 *@param trans
	 *@param layer
	 */
	public static void addSpriteBytes(int imgId, int x, int y, byte[] regionBytes, int anchor,
			byte trans, int layer) {
		// regionBytes holds the source x, y, width and height, so each value is limited to -128 to
		// 127.
		if (isInView(x, y, regionBytes[2], regionBytes[3], anchor)) {
			imageIds[ringIndex] = (short) imgId;
			xs[ringIndex] = (short) x;
			ys[ringIndex] = (short) y;
			srcX[ringIndex] = regionBytes[0];
			srcY[ringIndex] = regionBytes[1];
			srcW[ringIndex] = regionBytes[2];
			srcH[ringIndex] = regionBytes[3];
			anchors[ringIndex] = anchor;
			transforms[ringIndex] = trans;
			layers[ringIndex] = (short) layer;
			kinds[ringIndex] = SPRITE;
			pushRingIndex();
		}
	}
	
	/**
	 *添加Shorts类型的坐标信息到缓存，以待绘制
	 *@param imgId
	 *@param x
	 *@param y
	 *@param regionShorts
	 *@param anchor
	 *@param trans
	 *@param layer
	 */
	public static void addSpriteShorts(int imgId, int x, int y, short[] regionShorts, int anchor,
			byte trans, int layer) {
		// Same x, y, width, height layout as addSpriteBytes, with short range.
		if (isInView(x, y, regionShorts[2], regionShorts[3], anchor)) {
			imageIds[ringIndex] = (short) imgId;
			xs[ringIndex] = (short) x;
			ys[ringIndex] = (short) y;
			srcX[ringIndex] = regionShorts[0];
			srcY[ringIndex] = regionShorts[1];
			srcW[ringIndex] = regionShorts[2];
			srcH[ringIndex] = regionShorts[3];
			anchors[ringIndex] = anchor;
			transforms[ringIndex] = trans;
			layers[ringIndex] = (short) layer;
			kinds[ringIndex] = SPRITE;
			pushRingIndex();
		}
	}
	
	public static void addSpriteInts(int id, int posx, int posy,
			int[] coorInts, int anchor, byte transform, int layer) {
		// The int values are cast to short when stored, like the positions.
		if (isInView(posx, posy, coorInts[2], coorInts[3], anchor)) {
			imageIds[ringIndex] = (short) id;
			xs[ringIndex] = (short) posx;
			ys[ringIndex] = (short) posy;
			srcX[ringIndex] = (short) coorInts[0];
			srcY[ringIndex] = (short) coorInts[1];
			srcW[ringIndex] = (short) coorInts[2];
			srcH[ringIndex] = (short) coorInts[3];
			anchors[ringIndex] = anchor;
			transforms[ringIndex] = transform;
			layers[ringIndex] = (short) layer;
			kinds[ringIndex] = SPRITE;
			pushRingIndex();
		}
	}

	public static void addRect(byte kind, int x, int y, int width, int height,
			int anchor, int lineColor, int layer) {
		/**
		 *注意，需要判断这个矩形是否在视野内
		 */
		if (isInView(x, y, width, height, anchor)) {
			kinds[ringIndex] = kind;
			xs[ringIndex] = (short) x;
			ys[ringIndex] = (short) y;
			widths[ringIndex] = (short) width;
			heights[ringIndex] = (short) height;
			anchors[ringIndex] = anchor;
			colors[ringIndex] = lineColor;
			// Always queued as an outline; addBox takes the fill choice as a parameter.
			filled[ringIndex] = false;
			layers[ringIndex] = (short) layer;
			pushRingIndex();
		}
	}

	public static void addBox(byte kind, int x, int y, int width, int height,
			boolean isFill, int anchor, int lineColor, int layer) {
		if (isInView(x, y, width, height, anchor)) {
			kinds[ringIndex] = kind;
			xs[ringIndex] = (short) x;
			ys[ringIndex] = (short) y;
			widths[ringIndex] = (short) width;
			heights[ringIndex] = (short) height;
			anchors[ringIndex] = anchor;
			colors[ringIndex] = lineColor;
			filled[ringIndex] = isFill;
			layers[ringIndex] = (short) layer;
			pushRingIndex();
		}
	}
	
	public static void addText(byte kind, String text, int x, int y,
			int anchor, int textColor, int layer) {
		// Unlike the other add methods, this skips isInView, so text is queued wherever it is
		// placed.
		texts[ringIndex] = text;
		kinds[ringIndex] = kind;
		xs[ringIndex] = (short) x;
		ys[ringIndex] = (short) y;
		anchors[ringIndex] = anchor;
		colors[ringIndex] = textColor;
		layers[ringIndex] = (short) layer;
		pushRingIndex();
	}
	
	/**
	 *添加圆角矩形到缓存，以待绘制
	 *@param kind 矩形种类
	 *@param x x坐标
	 *@param y y坐标
	 *@param width 宽
	 *@param height 高
	 *@param arcWidth 圆角宽度
	 *@param arcHeight 圆角高度
	 *@param isFill 是否填充
	 *@param anchor 锚点
	 *@param lineColor 线色
	 *@param layer 
	 */
	public static void addRoundBox(byte kind, int x, int y, int width,
			int height, int arcWidth, int arcHeight, boolean isFill,
			int anchor, int lineColor, int layer) {
		// arcWidth and arcHeight are the corner size for ROUND_RECT, and the start angle and arc
		// angle when kind is ARC.
		if (isInView(x, y, width, height, anchor)) {
			kinds[ringIndex] = kind;
			xs[ringIndex] = (short) x;
			ys[ringIndex] = (short) y;
			widths[ringIndex] = (short) width;
			heights[ringIndex] = (short) height;
			arcWidths[ringIndex] = (short) arcWidth;
			arcHeights[ringIndex] = (short) arcHeight;
			filled[ringIndex] = isFill;
			anchors[ringIndex] = anchor;
			colors[ringIndex] = lineColor;
			layers[ringIndex] = (short) layer;
			pushRingIndex();
		}
	}

	public static boolean isMapMissing(byte a) {
		// True until loadMapImages fills page a, and again after clearAll.
		return mapImages[a] == null;
	}
}
