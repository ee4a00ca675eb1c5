/*
 * Controls one player character during a stage and on a walk screen. Each gameplay tick, update
 * moves the character along Camera's node path, or along the loop tables, by moveSpeed pixels. It
 * then turns the state code into a body frame, a facing and a screen position, and draw
 * draws that body with hero-specific overlays. State changes go through changeState into the
 * static nextState and only take effect at the start of the next tick, so a state requested
 * mid-tick never alters the frame already chosen. Key presses arrive through handleKey, are graded
 * in onKeyAction against the selected target's timing, and feed moveSpeed, combo counters, scores
 * and captions on the shared engine. The remaining methods animate results (energy gauge, end
 * burst, score panel) and run the walk mode through initGame, updateWalk and drawFrame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameView extends Token {
   /**
    * Pixels covered per path update in advanceAlongPath, measured as straight-line distance from
    * the tick's start point. Timed hits raise it to 9 or 10 and misses drop it back to 5. At 8 or
    * more, update adds trail puffs and the loop exit turns on speedTrail. It is static and
    * setupStage does not reset it.
    */
   public static short moveSpeed = 5;		//移动速度
   boolean movingLeft = false;		//是否向左移动
   byte heroType = 0;		//人物模式
   /**
    * Draw depth for the body in draw and drawFrameSprites. setupStage and the loop exit restore
    * 30; advanceAlongPath drops it to 7 at loopStep 100, when effectLayer also goes from 29 to 2.
    */
   static short drawLayer = 30;
   byte effectLayer = 29;
   /**
    * One screen shared by every instance; each constructor call replaces it, so the last GameView
    * built decides which engine all of them read.
    */
   public static GameScreen engine;
   /**
    * One x, y, width, height row per body frame, indexed by currentFrame in draw and rebuilt by
    * setupStage. Rows 10 and 11 are the two frames state 23 alternates between.
    */
   static short[][] bodyRects;		//人物各帧在图片中的矩形
   /**
    * Source rectangles for the walk-mode body, indexed by the first byte of each five-byte group
    * in drawFrameSprites; filled only by initGame, so initGame must run before drawFrameSprites.
    */
   static short[][] walkerRects;		//身体的矩形框位置和大小
   /**
    * changeState writes the state being left here and the requested one into nextState; the switch
    * only happens when update or updateWalk copies nextState into state and zeroes index at the
    * start of the next tick.
    */
   public static byte prevState;	//过去状态
   public static byte nextState;	//现在状态
   /**
    * Recomputed every tick: update zeroes it, the state branch adds x, and the pose offset
    * is subtracted last. setupStage parks it at -1000 until the first tick.
    */
   int screenX;	//内部动作过程x坐标
   int screenY;	//内部动作过程y坐标
   static boolean paused = false;
   byte frameId = 0;
   byte facing = 0;
   byte markerType0;
   /**
    * markerType1 and markerType2 choose the drawMarker image for hero types 1 and 2; values 0 to 4
    * map to an image, any other value leaves the image id at 0.
    */
   byte markerType1;
   byte markerType2;
   /**
    * Set when state 43 finishes and cleared at the loop exit in advanceAlongPath. While set,
    * onKeyAction grades engine.sprites instead of engine.enemies and advanceAlongPath reads the
    * loop and end tables.
    */
   boolean onLoopPath = false;
   /**
    * Segment counter on the loop. 1 leaves the entry node, 2 to 95 walk loopPath cyclically, 96
    * and 97 bridge into endPath, and 98 to 101 rejoin the main path. A value above 101 triggers
    * the exit bookkeeping and resets it to 0.
    */
   int loopStep = 0;
   /**
    * Guards engine.animStart so it rises once per loop, at loopStep 98; cleared at the loop exit.
    */
   boolean lapCounted;
   boolean deathEffectShown = false;
   boolean speedTrail;
   byte trailTicks;
   boolean jumpDustShown = false;
   boolean extraFlag = false;
   byte riseOffset;
   /**
    * gaugeActive through gaugeReached drive drawResultPanel. gaugeFrame counts up from -1 to 5,
    * gaugeRising lets riseOffset climb 15 per call, and gaugeReached stops the climb and starts
    * flashFrame. flashFrame 6 returns all of them to their idle values.
    */
   boolean gaugeActive;
   byte gaugeFrame = -1;
   boolean gaugeRising = false;
   byte flashFrame = -1;
   boolean gaugeReached = false;
   /**
    * After a loop, bonusCount is how many extra gauge runs follow the first. Each time a run ends
    * with bonusPending set and bonusIndex below bonusCount, the index rises and gaugeActive is set
    * again. With bonusCount 5 that is six runs, each adding one energy while energy is below 20.
    */
   boolean bonusPending;
   byte bonusCount;
   byte bonusIndex;
   /**
    * Grade thresholds on the target's index: up to 3 is the top grade, up to 7 the second, up to
    * 11 the third, and above 11 a late miss.
    */
   byte timingWindow = 3;
   /**
    * Spark positions for the end burst, grouped by direction: 5 left, 6 up-left, 6 up, 6 up-right
    * and 6 right. updateParticles rewrites and draws all of them each frame.
    */
   static int[][] sparksLeft = new int[5][2];
   static int[][] sparksUpLeft = new int[6][2];
   static int[][] sparksUp = new int[6][2];
   static int[][] sparksUpRight = new int[6][2];
   static int[][] sparksRight = new int[6][2];
   /**
    * Spark width and height, shrinking from 10 to 1 across the burst.
    */
   static byte sparkSize = 10;
   /**
    * Accumulated burst spread: offsetRight grows 6 per frame, while offsetLeft and offsetUp fall 4
    * per frame. Diagonal and sideways groups use half of one axis.
    */
   static short offsetRight;
   static short offsetLeft;
   static short offsetUp;
   byte burstFrame = 0;
   int burstColor = 15658734;
   boolean finished = false;
   /**
    * Tally shown on the score panel; climbs toward engine.roundScore in paintScore.
    */
   int score = 0;
   static byte totalWins = 0;
   /**
    * These flags make MainCanvas.passCount rise at most once per level 0 to 5 for this instance.
    * setupStage never resets them.
    */
   boolean countedLevel0 = false;
   boolean countedLevel1 = false;
   boolean countedLevel2 = false;
   boolean countedLevel3 = false;
   boolean countedLevel4 = false;
   boolean countedLevel5 = false;
   /**
    * Caption animation state. dialogTicks counts draws since beginDialog, dialogSpeed becomes 10
    * at tick 10, dialogIndex picks the caption in drawDialog, and dialogVisible is cleared once
    * the caption has slid away.
    */
   byte dialogSpeed;
   boolean dialogVisible;
   byte dialogTicks;
   byte dialogIndex;
   /**
    * Holds the grade code while it is passed to onKeyAction and is set back to -1 right after, so
    * it only has a meaning during handleKey.
    */
   byte pressedKey = -1;

   /**
    * Every other method reads the static engine, so an instance must be constructed before any
    * call.
    */
   public GameView(GameScreen screen) {
      engine = screen;
   }

   /**
    * Resets per-run state before a stage and sets the start point. Stages 0 to 8 pick a start; any
    * other value keeps x and y from the previous run and still adds 500. Example:
    * stage 3 gives x 1210 and y 790 + 500 = 1290, while stage 0 gives 720 and
    * 500. The character starts in state 0, whose update branch cycles the idle frames while growing
    * y by moveSpeed each tick.
    */
   public void setupStage(int stage) {
      // -1000 keeps the sprite off screen until update computes a real position.
      this.screenY = -1000;
      this.screenX = -1000;
      drawLayer = 30;
      this.resetParticles();
      this.effectLayer = 29;
      state = 0;
      prevState = nextState = 0;
      this.facing = 0;
      currentFrame = 0;
      this.finished = false;
      this.dialogVisible = false;
      this.trailTicks = 0;
      this.movingLeft = false;
      this.bonusCount = 0;
      this.bonusIndex = 0;
      this.bonusPending = false;
      this.riseOffset = 0;
      this.score = 0;
      this.gaugeFrame = -1;
      this.gaugeReached = false;
      this.gaugeRising = false;
      this.speedTrail = false;
      this.dialogSpeed = 0;
      this.gaugeActive = false;
      this.dialogTicks = 0;
      this.loopStep = 0;
      this.deathEffectShown = false;
      this.flashFrame = -1;
      this.jumpDustShown = false;
      this.lapCounted = false;
      this.onLoopPath = false;
      this.deathEffectShown = false;
      this.extraFlag = false;
      this.speedTrail = false;

      // A fresh array each call, indexed by currentFrame 0 to 11 in draw.
      bodyRects = new short[][]{{1, 0, 61, 28}, {3, 29, 59, 27}, {3, 57, 60, 27}, {62, 0, 56, 28}, {62, 29, 50, 35},
            {63, 64, 42, 46}, {118, 0, 36, 51}, {118, 52, 27, 57}, {154, 0, 26, 60}, {154, 60, 27, 61},
            {7, 85, 21, 28}, {34, 86, 18, 27}};
      index = 0;
      paused = false;
      switch (stage) {	//每关的起始坐标
         case 0:
            x = 720;
            y = 0;
            break;
         case 1:
            x = 71;
            y = 0;
            break;
         case 2:
            x = 516;
            y = 0;
            break;
         case 3:
            x = 1210;
            y = 790;
            break;
         case 4:
            x = 589;
            y = 0;
            break;
         case 5:
            x = 71;
            y = 413;
            break;
         case 6:
            x = 538;
            y = 0;
            break;
         case 7:
            x = 779;
            y = 0;
            break;
         case 8:
            x = 587;
            y = 0;
            break;
      }
      // Every start y is shifted by the same 500, so the switch values are relative to that
      // baseline.
      y += 500;
      shortOne = shortThree;
   }
   /**
    * Draws the character for the current tick: overlays chosen by heroType, then the body frame
    * bodyRects[currentFrame] at screenX, screenY on drawLayer. Overlays are only drawn in moving
    * states. In states 0 and 24, hero types 1 and 2 get the marker and hint icon instead, and hero
    * type 0 gets nothing extra. Relies on update having set currentFrame, facing and the screen
    * coordinates this tick.
    */
   public void draw() {
      // Image id for the body, the same for every hero type.
      frameId = 61;
      switch(facing) {
         case 0:
            facing = 0;
            break;
         case 1:
            facing = 1;
            break;
         case 2:
            facing = 2;
            break;
         case 3:
            facing = 3;
      }
      // heroType 0 reads Camera.variantA, 1 reads variantB and 2 reads variantC. Each pose
      // maps to a drawPip kind: 0 to 1, 1 and 2 to 2, 3 to 4, 4 to 7, 5 to 3, 6 to 5, 7 to 6. A
      // pose outside 0 to 7 draws no pip.
      switch(heroType) {
         case 0:
            if (state != 0 && state != 24) {
               switch(Camera.variantA) {
                  case 0:
                     this.drawPip((byte)1);
                     break;
                  case 1:
                  case 2:
                     this.drawPip((byte)2);
                     break;
                  case 3:
                     this.drawPip((byte)4);
                     break;
                  case 4:
                     this.drawPip((byte)7);
                     break;
                  case 5:
                     this.drawPip((byte)3);
                     break;
                  case 6:
                     this.drawPip((byte)5);
                     break;
                  case 7:
                     this.drawPip((byte)6);
               }
            }
            break;
         case 1:
            // drawMarker only draws when state is 0 or 24, so in moving states this call draws
            // nothing and the selector takes over.
            this.drawMarker(this.markerType1);
            if (state != 0 && state != 24) {
               this.drawSelector(heroType);
               switch(Camera.variantB) {
                  case 0:
                     this.drawPip((byte)1);
                     break;
                  case 1:
                  case 2:
                     this.drawPip((byte)2);
                     break;
                  case 3:
                     this.drawPip((byte)4);
                     break;
                  case 4:
                     this.drawPip((byte)7);
                     break;
                  case 5:
                     this.drawPip((byte)3);
                     break;
                  case 6:
                     this.drawPip((byte)5);
                     break;
                  case 7:
                     this.drawPip((byte)6);
               }
            } else {
               this.drawHintIcon(heroType);
            }
            break;
         case 2:
            this.drawMarker(this.markerType2);
            if (state != 0 && state != 24) {
               this.drawSelector(heroType);
               switch(Camera.variantC) {
                  case 0:
                     this.drawPip((byte)1);
                     break;
                  case 1:
                  case 2:
                     this.drawPip((byte)2);
                     break;
                  case 3:
                     this.drawPip((byte)4);
                     break;
                  case 4:
                     this.drawPip((byte)7);
                     break;
                  case 5:
                     this.drawPip((byte)3);
                     break;
                  case 6:
                     this.drawPip((byte)5);
                     break;
                  case 7:
                     this.drawPip((byte)6);
               }
            } else {
               this.drawHintIcon(heroType);
            }
      }
      SpriteRenderer.addSpriteShorts(frameId, screenX, screenY, bodyRects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, drawLayer);
   }
   /**
    * Draws the hero-1 or hero-2 overlay for the current body frame. kind 1 or 2 picks the image;
    * any other kind leaves it at 0. The offsets track the body frame and facing, so a new body
    * frame in bodyRects needs a matching case here and in drawPip.
    */
   public void drawSelector(byte kind) {
      int image = 0;
      switch(kind) {
         case 1:
            image = 112;
            break;
         case 2:
            image = 113;
      }
      byte[][] rects = new byte[][]{{0, 0, 14, 10}, {0, 11, 13, 8}, {0, 20, 14, 9}, {15, 0, 12, 9}, {14, 9, 10, 9}, {14, 18, 11, 11}, {27, 0, 10, 13}, {27, 13, 9, 11}, {38, 0, 9, 12}, {38, 12, 9, 13}, {38, 25, 9, 9}};
      // Frames 0 to 2 shift x only when facing is not 0. Frames 3 to 8 shift x when facing is 1 or
      // 3 and raise y when facing is 0 or 1. Example: currentFrame 5 with facing 1 draws at screenX +
      // 31, screenY - 35; with facing 2 it draws at screenX, screenY.
      switch(currentFrame) {
         case 0:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 0 : 47), screenY - 10, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 1:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 0 : 46), screenY - 14, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 2:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 1 : 46), screenY - 6, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 3:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 44 : 0), screenY + (facing != 0 && facing != 1 ? 0 : -19), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 4:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 40 : 0), screenY + (facing != 0 && facing != 1 ? 0 : -26), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 5:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 31 : 0), screenY + (facing != 0 && facing != 1 ? 0 : -35), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 6:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 26 : 0), screenY + (facing != 0 && facing != 1 ? 0 : -38), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 7:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 18 : 0), screenY + (facing != 0 && facing != 1 ? -1 : -45), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 8:
            SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 13 : 4), screenY + (facing != 0 && facing != 1 ? 0 : -48), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 9:
            SpriteRenderer.addSpriteBytes(image, screenX + 8, screenY + (facing == 0 ? -48 : 0), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            break;
         case 10:
            // Frames 10 and 11 both use rects[10] and are never mirrored.
            SpriteRenderer.addSpriteBytes(image, screenX + 5, screenY - 14, rects[10], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
            break;
         case 11:
            SpriteRenderer.addSpriteBytes(image, screenX + 3, screenY - 13, rects[10], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
      }
   }

   /**
    * Draws one of five marker images, for kind 0 to 4, above the body. It only draws in states 0
    * and 24 and for body frames 0 to 8, always unmirrored.
    */
   public void drawMarker(byte kind) {
      int image = 0;
      switch(kind) {
         case 0:
            image = 71;
            break;
         case 1:
            image = 72;
            break;
         case 2:
            image = 73;
            break;
         case 3:
            image = 74;
            break;
         case 4:
            image = 75;
      }

      byte[][] rects = new byte[][]{{0, 0, 10, 4}, {0, 5, 9, 3}, {0, 8, 12, 4}, {0, 13, 9, 3}, {12, 0, 9, 3}, {13, 4, 12, 6}, {13, 11, 10, 5}, {26, 0, 10, 5}, {26, 6, 10, 5}};
      if (state == 0 || state == 24) {
         switch(currentFrame) {
            case 0:
               SpriteRenderer.addSpriteBytes(image, screenX + 8, screenY - 15, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 1:
               SpriteRenderer.addSpriteBytes(image, screenX + 8, screenY - 10, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 2:
               SpriteRenderer.addSpriteBytes(image, screenX + 3, screenY - 14, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 3:
               SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 10, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 4:
               SpriteRenderer.addSpriteBytes(image, screenX + 6, screenY - 6, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 5:
               SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 7, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 6:
               SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 2, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 7:
               SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 2, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
               break;
            case 8:
               SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 2, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
         }
      }

   }

   /**
    * Moves an anchor point moveSpeed pixels along the path starting at node step, then writes it
    * back to x and y. Nodes are rows of x, y and a state code, and reaching a
    * node queues that code through changeState. While onLoopPath is set, loopStep picks nodes from
    * Camera.loopPath and Camera.endPath instead, shifted by columns 1 and 2 of the marker node at
    * step + 2. Callers pass Camera.pathIndex, which this method advances.
    */
   public void advanceAlongPath(int step) {
      // Exit after the last loop segment: skip the five main-path nodes the loop replaced, pay the
      // loop bonus, queue extra gauge runs and restore the normal layers. The local step also
      // moves on by 5, so this same call already walks from the new Camera.pathIndex.
      if (this.loopStep > 101) {
         this.loopStep = 0;
         step += 5;
         // Bonus gauge runs depend on hero and level. Hero 0 on levels 0, 1 and 2 gets 5, 4 and 3;
         // hero 1 the same on levels 3, 4 and 5; hero 2 on levels 6, 7 and 8. Any other pairing
         // keeps the previous bonusCount.
         switch(this.heroType) {
            case 0:
               switch(engine.level) {
                  case 0:
                     this.bonusCount = 5;
                     break;
                  case 1:
                     this.bonusCount = 4;
                     break;
                  case 2:
                     this.bonusCount = 3;
               }
               break;
            case 1:
               switch(engine.level) {
                  case 3:
                     this.bonusCount = 5;
                     break;
                  case 4:
                     this.bonusCount = 4;
                     break;
                  case 5:
                     this.bonusCount = 3;
               }
               break;
            case 2:
               switch(engine.level) {
                  case 6:
                     this.bonusCount = 5;
                     break;
                  case 7:
                     this.bonusCount = 4;
                     break;
                  case 8:
                     this.bonusCount = 3;
               }
         }

         this.gaugeActive = true;
         this.bonusPending = true;
         this.lapCounted = false;
         if (moveSpeed >= 8) {
            this.speedTrail = true;
         }

         Camera.scrollPos += 5;
         this.onLoopPath = false;
         drawLayer = 30;
         this.effectLayer = 29;
         engine.activeIndex = 0;
         // Loop payout: 1000 per top-grade loop hit, counted in comboTimer, plus the 650 and 400
         // amounts collected in engine.bonus. Example: comboTimer 3 and bonus 1050 give 4050
         // points. The counters are cleared right after, so the next loop starts from zero.
         this.addScore(1, 0, engine.comboTimer * 1000 + engine.bonus, 1000);
         engine.bonus = 0;
         engine.comboCount = 0;
         engine.comboTimer = 0;
      }

      // Anchor point used for all path math; the same +30 and -14 are undone when the position is
      // written back.
      int startX = x + 30;
      int startY = y - 14;
      short segment = Camera.pathNodes[step + 1][2];
      int fromX = Camera.pathNodes[step][0];
      int fromY = Camera.pathNodes[step][1];
      int midX = Camera.pathNodes[step + 1][0];
      int midY = Camera.pathNodes[step + 1][1];
      int toX = Camera.pathNodes[step + 2][0];
      int toY = Camera.pathNodes[step + 2][1];
      // A node whose x is -1 marks a loop entrance, and its y and state columns become the offset
      // for the loop tables. Only the target is set here and state 44 is queued. The walking code
      // below is skipped, so the character does not move on this tick.
      if (!this.onLoopPath && Camera.pathNodes[step + 2][0] == -1) {
         toX = Camera.loopPath[0][0] + Camera.pathNodes[step + 2][1];
         toY = Camera.loopPath[0][1] + Camera.pathNodes[step + 2][2];
         changeState((byte)44);
      } else {
         if (this.onLoopPath) {
            if (this.loopStep == 1) {
               midX = Camera.loopPath[0][0] + Camera.pathNodes[step + 2][1];
               midY = Camera.loopPath[0][1] + Camera.pathNodes[step + 2][2];
               toX = Camera.loopPath[1][0] + Camera.pathNodes[step + 2][1];
               toY = Camera.loopPath[1][1] + Camera.pathNodes[step + 2][2];
               segment = Camera.loopPath[0][2];
            }

            // loopStep 2 to 95 index loopPath modulo 32, so the 32 rows are walked almost three
            // times. Example: loopStep 34 uses loopPath rows 0, 1 and 2.
            if (this.loopStep > 1 && this.loopStep < 96) {
               fromX = Camera.loopPath[(this.loopStep - 2) % 32][0] + Camera.pathNodes[step + 2][1];
               fromY = Camera.loopPath[(this.loopStep - 2) % 32][1] + Camera.pathNodes[step + 2][2];
               midX = Camera.loopPath[(this.loopStep - 1) % 32][0] + Camera.pathNodes[step + 2][1];
               midY = Camera.loopPath[(this.loopStep - 1) % 32][1] + Camera.pathNodes[step + 2][2];
               toX = Camera.loopPath[this.loopStep % 32][0] + Camera.pathNodes[step + 2][1];
               toY = Camera.loopPath[this.loopStep % 32][1] + Camera.pathNodes[step + 2][2];
               segment = Camera.loopPath[(this.loopStep - 1) % 32][2];
            }

            if (this.loopStep == 96) {
               fromX = Camera.loopPath[30][0] + Camera.pathNodes[step + 2][1];
               fromY = Camera.loopPath[30][1] + Camera.pathNodes[step + 2][2];
               midX = Camera.loopPath[31][0] + Camera.pathNodes[step + 2][1];
               midY = Camera.loopPath[31][1] + Camera.pathNodes[step + 2][2];
               segment = Camera.loopPath[this.loopStep % 32 + 1][2];
               toX = Camera.endPath[0][0] + Camera.pathNodes[step + 2][1];
               toY = Camera.endPath[0][1] + Camera.pathNodes[step + 2][2];
            }

            if (this.loopStep == 97) {
               fromX = Camera.loopPath[31][0] + Camera.pathNodes[step + 2][1];
               fromY = Camera.loopPath[31][1] + Camera.pathNodes[step + 2][2];
               midX = Camera.endPath[0][0] + Camera.pathNodes[step + 2][1];
               midY = Camera.endPath[0][1] + Camera.pathNodes[step + 2][2];
               segment = Camera.endPath[0][2];
               toX = Camera.endPath[1][0] + Camera.pathNodes[step + 2][1];
               toY = Camera.endPath[1][1] + Camera.pathNodes[step + 2][2];
            }

            // loopStep 98 and 99 take consecutive endPath rows. At 98, engine.animStart counts one
            // finished loop, guarded by lapCounted.
            if (this.loopStep > 97 && this.loopStep < 100) {
               fromX = Camera.endPath[this.loopStep - 98][0] + Camera.pathNodes[step + 2][1];
               fromY = Camera.endPath[this.loopStep - 98][1] + Camera.pathNodes[step + 2][2];
               midX = Camera.endPath[this.loopStep - 97][0] + Camera.pathNodes[step + 2][1];
               midY = Camera.endPath[this.loopStep - 97][1] + Camera.pathNodes[step + 2][2];
               segment = Camera.endPath[this.loopStep - 97][2];
               toX = Camera.endPath[this.loopStep - 96][0] + Camera.pathNodes[step + 2][1];
               toY = Camera.endPath[this.loopStep - 96][1] + Camera.pathNodes[step + 2][2];
               if (!this.lapCounted && this.loopStep == 98) {
                  this.lapCounted = true;
                  engine.animStart++;
               }
            }

            // At 100 the target jumps back to the main path five nodes ahead; the body moves to
            // layer 7 and effects to layer 2.
            if (this.loopStep == 100) {
               fromX = Camera.endPath[this.loopStep - 98][0] + Camera.pathNodes[step + 2][1];
               fromY = Camera.endPath[this.loopStep - 98][1] + Camera.pathNodes[step + 2][2];
               midX = Camera.endPath[this.loopStep - 97][0] + Camera.pathNodes[step + 2][1];
               midY = Camera.endPath[this.loopStep - 97][1] + Camera.pathNodes[step + 2][2];
               segment = Camera.endPath[this.loopStep - 97][2];
               toX = Camera.pathNodes[step + 5][0];
               toY = Camera.pathNodes[step + 5][1];
               drawLayer = 7;
               if (moveSpeed >= 8) {
                  engine.addEffect(startX - 20, startY - 5, 4, 0, 0, 0, 8);
               }

               this.effectLayer = 2;
            }

            if (this.loopStep == 101) {
               fromX = Camera.endPath[this.loopStep - 98][0] + Camera.pathNodes[step + 2][1];
               fromY = Camera.endPath[this.loopStep - 98][1] + Camera.pathNodes[step + 2][2];
               midX = Camera.pathNodes[step + 5][0];
               midY = Camera.pathNodes[step + 5][1];
               segment = Camera.pathNodes[step + 5][2];
               toX = Camera.pathNodes[step + 6][0];
               toY = Camera.pathNodes[step + 6][1];
               engine.addEffect(startX + 13, startY - 5, 4, 0, 0, 0, 4);
            }
         }

         // Leg lengths per axis, cast to byte, so each leg must stay within 127 pixels per axis.
         // Consecutive nodes must differ, since a zero-length leg leaves a zero divisor in the
         // interpolation below.
         byte dyFirst = (byte)Math.abs(fromY - midY);
         byte dySecond = (byte)Math.abs(midY - toY);
         byte dxFirst = (byte)Math.abs(fromX - midX);
         byte dxSecond = (byte)Math.abs(midX - toX);
         int x = startX;
         int y = startY;
         // The longer axis is stepped one pixel at a time and the other is interpolated, so both
         // steep and shallow legs advance without gaps.
         boolean horizontalFirst = (dxFirst > dyFirst);
         boolean horizontalSecond = (dxSecond > dySecond);
         int walked = 0;        //本帧已走过的像素
         int walkedNext = 0;
         boolean moving = true;
         while(walked < moveSpeed && moving) {
            if (horizontalFirst) {
               if (fromX < midX) {
                  ++x;
               } else {
                  --x;
               }

               // Integer interpolation on the first leg. Example: from (0,0) to mid (10,5), x = 1
               // gives y = 5*1/10 = 0, x = 2 gives y = 1, and x = 10 gives y = 5, where moving
               // turns false.
               y = Math.abs(dyFirst * (x - fromX) / dxFirst) * (fromY < midY ? 1 : -1) + fromY;
               moving = midX > fromX ? x < midX : x > midX;
            } else {
               if (midY > fromY) {
                  ++y;
               } else {
                  --y;
               }

               x = Math.abs(dxFirst * (y - fromY) / dyFirst) * (midX > fromX ? 1 : -1) + fromX;
               moving = midY > fromY ? y < midY : y > midY;
            }

            // Progress is the straight-line distance from the anchor at the start of the tick, via
            // engine.isqrt, so moveSpeed caps displacement rather than path length.
            walked = engine.isqrt((y - startY) * (y - startY) + (x - startX) * (x - startX));

            // Reaching mid advances the matching counter (loopStep on the loop, Camera.pathIndex
            // elsewhere) and queues that node's state, which update applies next tick to pick the
            // pose for the new leg.
            if (!moving) {
               if (this.onLoopPath) {
                  ++this.loopStep;
               } else {
                  ++Camera.scrollPos;
               }

               changeState((byte)segment);
            }
         }

         //到达下一个节点后在下一段上走完剩余的距离
         if (walked < moveSpeed) {
            // Leftover motion continues along the mid-to-to leg while walked plus the distance
            // from the tick's anchor stays below moveSpeed. No node counter advances here; the
            // next call starts from the following step.
            while(walkedNext + walked < moveSpeed) {
               if (horizontalSecond) {
                  if (toX > midX) {
                     ++x;
                  } else {
                     --x;
                  }

                  y = Math.abs(dySecond * (x - midX) / dxSecond) * (toY > midY ? 1 : -1) + midY;
               } else {
                  if (toY > midY) {
                     ++y;
                  } else {
                     --y;
                  }

                  x = Math.abs(dxSecond * (y - midY) / dySecond) * (toX > midX ? 1 : -1) + midX;
               }

               walkedNext = engine.isqrt((y - startY) * (y - startY) + (x - startX) * (x - startX));
            }
         }

         // Converts the anchor back to the stored position.
         this.x = x - 30;
         this.y = y + 14;
      }
   }
   /**
    * Moves the character along the path only in the running pose states listed. States 0, 8, 16,
    * 23 and 24, and everything from 37 up (including the loop-entry states 42, 43 and 44), hold
    * position here.
    */
   public void updateByState() {
      switch(state) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
            this.advanceAlongPath(Camera.scrollPos);
         default:
            break;
      }

   }

   /**
    * One gameplay tick, in a fixed order: path movement using last tick's state, then trail
    * effects, then the queued nextState becomes state. The state branch then picks currentFrame,
    * facing and screen position, and the pose offset is applied to screenX last. draw must run
    * after this so it draws the frame chosen here. While paused, nothing moves or animates.
    */
   public void update() {
      if (paused) {
         return;
      }

      // Zeroed so the branches below can add x and y; branches that assign them
      // directly reach the same values.
      this.screenX = 0;
      this.screenY = 0;
      if(state!=23){
         this.updateByState();
      }

      // At speed 8 or more, trail puffs are placed using the pose offsets of last tick's currentFrame.
      // applyPose sets poseOffsetX, mirroredPoseOffsetX and poseOffsetY here before the state branch recomputes
      // them.
      if (moveSpeed >= 8) {
         this.applyPose(currentFrame);
         switch(state) {
            case 3:
               engine.addEffect(x + 7 + (movingLeft ? -mirroredPoseOffsetX : -poseOffsetX), y, 5, 0, 0, 0, this.effectLayer);
               break;
            case 9:
               engine.addEffect(x + 28 + (movingLeft ? -mirroredPoseOffsetX : -poseOffsetX), y - poseOffsetY / 2, 5, 0, 0, 0, this.effectLayer);
               break;
            case 10:
               engine.addEffect(x + 17 + (movingLeft ? -mirroredPoseOffsetX : -poseOffsetX), y - poseOffsetY / 2, 5, 0, 0, 0, this.effectLayer);
               break;
            case 11:
               engine.addEffect(x + 11 + (movingLeft ? -mirroredPoseOffsetX : -poseOffsetX), y - poseOffsetY / 2, 5, 0, 0, 0, this.effectLayer);
               break;
            case 18:
               engine.addEffect(x - 5 + (movingLeft ? -mirroredPoseOffsetX : -poseOffsetX), y - poseOffsetY / 2, 5, 0, 0, 0, this.effectLayer);
               break;
            case 19:
               engine.addEffect(x - 2 + (movingLeft ? -mirroredPoseOffsetX : -poseOffsetX), y - poseOffsetY / 2, 5, 0, 0, 0, this.effectLayer);
               break;
            default:
               break;
         }
      }

      // Applies the state queued by changeState; index restarts so the new state's frame list
      // begins at its first entry.
      if (nextState != state) {
         index = 0;
         state = nextState;
      }

      // The speed trail lasts 10 ticks once switched on, and it pauses while on the loop because
      // the counter only rises off it.
      if (state != 0 && this.speedTrail && !this.onLoopPath) {
         engine.addEffect(x + 13, y, 4, 0, 0, 0, 29);
         ++this.trailTicks;
         if (this.trailTicks >= 10) {
            this.trailTicks = 0;
            this.speedTrail = false;
         }
      }

      switch(state) {
         // Idle state: an 11-frame sequence played forward then back, using applyOffsets instead
         // of applyPose, while y grows by moveSpeed each tick.
         case 0:
            frameSequence = new byte[]{0, 1, 4, 5, 3, 2, 3, 5, 4, 1, 0};
            currentFrame = frameSequence[index];
            this.applyOffsets(currentFrame);
            y += moveSpeed;
            screenX += x;
            screenY += y;
            ++index;
            if (index >= frameSequence.length) {
               index = 0;
            }
            break;
         // Pose states set currentFrame and, in most cases, facing: 4 to 12 use facing 0, 13 to 21
         // facing 1, 25 to 30 facing 3, and 2 and 31 to 36 facing 2. States 1 and 22 keep the
         // previous facing.
         case 1:
            currentFrame = 0;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 2:
            currentFrame = 9;
            facing = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         // Jump shared by states 3, 42 and 44. Dust puffs appear at index 0 and 1 of the first
         // jump only, since jumpDustShown stays set until setupStage. State 42 sinks 6 pixels per
         // tick with a puff and, after 8 ticks, frees two image slots and queues state 23. State
         // 44 sinks 7 per tick and queues state 43 after 8 ticks.
         case 3:
         case 42:
         case 44:
            currentFrame = 9;
            this.applyPose(currentFrame);
            if (!this.jumpDustShown) {
               if (index == 0 || index == 1) {
                  engine.addEffect(x + 13, y - 5, 4, 0, 0, 0, 29);
               }

               if (index == 1) {
                  this.jumpDustShown = true;
               }
            }

            if (state == 42) {
               engine.addEffect(x + 13 + (index % 2 == 0 ? -2 : 2), y + 15, 4, 0, 0, 0, 300);
               y += 6;
            } else if (state == 44) {
               y += 7;
            }

            facing = 0;
            screenX += x;
            screenY += y;
            ++index;
            if (index >= 8) {
               if (state == 42) {
                  SpriteRenderer.clearImageSlot(59);
                  SpriteRenderer.clearImageSlot(14);
                  changeState((byte)23);
               } else if (state == 44) {
                  changeState((byte)43);
               }
            }
            break;
         case 4:
            currentFrame = 1;
            this.applyPose(currentFrame);
            screenX = x + 0;
            screenY = y + 0;
            facing = 0;
            ++index;
            break;
         case 5:
            currentFrame = 3;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 0;
            ++index;
            break;
         case 6:
            currentFrame = 4;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 0;
            ++index;
            break;
         case 7:
            currentFrame = 5;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 0;
            ++index;
            break;
         case 9:
            currentFrame = 6;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 0;
            ++index;
            break;
         case 10:
            currentFrame = 7;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 0;
            ++index;
            break;
         case 11:
            currentFrame = 8;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 0;
            ++index;
            break;
         case 12:
            currentFrame = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 0;
            ++index;
            break;
         case 13:
            currentFrame = 1;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 1;
            ++index;
            break;
         case 14:
            currentFrame = 3;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 1;
            ++index;
            break;
         case 15:
            currentFrame = 4;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            facing = 1;
            ++index;
            break;
         case 17:
            currentFrame = 5;
            this.applyPose(currentFrame);
            facing = 1;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 18:
            currentFrame = 6;
            this.applyPose(currentFrame);
            facing = 1;
            screenX = x + 0;
            screenY = y + 0;
            ++index;
            break;
         case 19:
            currentFrame = 7;
            this.applyPose(currentFrame);
            facing = 1;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 20:
            currentFrame = 8;
            this.applyPose(currentFrame);
            facing = 1;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 21:
            currentFrame = 2;
            this.applyPose(currentFrame);
            facing = 1;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 22:
            currentFrame = 0;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         // Ending state: GameMIDlet.iUpdateTime is set to 100 and frames 10 and 11 alternate in pairs over 24
         // ticks, repeating. roundScore is pinned to baseScore every tick. The burst effect fires
         // at index 10 and 20 of the first pass only.
         case 23:
            GameMIDlet.iUpdateTime = 100;
            frameSequence = new byte[]{10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11, 10, 10, 11, 11};
            currentFrame = frameSequence[index];
            facing = 0;
            this.applyPose(currentFrame);
            this.screenX += x;
            this.screenY += y;
            engine.roundScore = engine.baseScore;
            if(!this.deathEffectShown){
               if(index == 10 || index == 20){
                  engine.addEffect(this.screenX + 3, this.screenY + 10, 1, 0, 20, 5, 29);
                  if(index == 20){
                     this.deathEffectShown = true;
                  }
               }
            }
            ++index;
            if (index >= frameSequence.length) {
               index = 0;
            }
            break;
         case 25:
            currentFrame = 8;
            this.applyPose(currentFrame);
            facing = 3;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 26:
            currentFrame = 3;
            this.applyPose(currentFrame);
            facing = 3;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 27:
            currentFrame = 4;
            this.applyPose(currentFrame);
            facing = 3;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 28:
            currentFrame = 5;
            this.applyPose(currentFrame);
            facing = 3;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 29:
            currentFrame = 6;
            this.applyPose(currentFrame);
            facing = 3;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 30:
            currentFrame = 7;
            this.applyPose(currentFrame);
            facing = 3;
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 31:
            currentFrame = 3;
            facing = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 32:
            currentFrame = 4;
            facing = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 33:
            currentFrame = 5;
            facing = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 34:
            currentFrame = 6;
            facing = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 35:
            currentFrame = 7;
            facing = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         case 36:
            currentFrame = 8;
            facing = 2;
            this.applyPose(currentFrame);
            screenX += x;
            screenY += y;
            ++index;
            break;
         // After the entrance jump, frames 8, 6 and 4 play over three ticks. Then the character
         // switches onto the loop: loopStep becomes 1, the combo resets and the level is prepared.
         // advanceAlongPath runs at once, so no idle tick passes at the entrance.
         case 43:
            if (this.onLoopPath) {
               frameSequence = new byte[]{0};
            } else {
               frameSequence = new byte[]{8, 6, 4};
            }

            currentFrame = frameSequence[index];
            if (!this.onLoopPath) {
            }

            facing = 1;
            screenX += x;
            screenY += y;
            ++index;
            if (index >= frameSequence.length) {
               //动画结束后进入环形路径
               this.onLoopPath = true;
               index = 0;
               ++this.loopStep;
               engine.comboCount = 0;
               engine.loadSprites(engine.level);
               this.advanceAlongPath(Camera.scrollPos);
            }
      }
      // The pose offset is poseOffsetX normally and mirroredPoseOffsetX when flipped, both set by whichever
      // apply method the state branch used.
      screenX += movingLeft ? -mirroredPoseOffsetX : -poseOffsetX;
   }
   /**
    * Draws one step of the energy gauge animation at panel origin x, y: a short opening sequence,
    * a marker climbing 15 pixels per call, and a three-phase flash where it meets the bar. Each
    * run adds one energy while energy is below 20, and bonus runs are chained at the end through
    * bonusPending.
    */
   public void drawResultPanel(int x, int y) {
      if (this.gaugeFrame < 5) {
         ++this.gaugeFrame;
      }

      // gaugeFrame 3 starts the climb; gaugeFrame stops advancing at 5.
      if (this.gaugeFrame == 3) {
         this.gaugeRising = true;
      }

      if (this.gaugeFrame == 0) {
         SpriteRenderer.addSpriteRegion(26, x + 162, y + 72, 0, 0, 9, 3, SpriteRenderer.ANCHOR_TOP_LEFT, (byte)0, 1000);
      }

      if (this.gaugeFrame == 1) {
         SpriteRenderer.addSpriteRegion(26, x + 162, y + 72, 1, 13, 9, 13, SpriteRenderer.ANCHOR_TOP_LEFT, (byte)0, 1000);
      }

      if (this.gaugeFrame == 2) {
         SpriteRenderer.addSpriteRegion(26, x + 162, y + 72, 1, 13, 9, 13, SpriteRenderer.ANCHOR_TOP_LEFT, (byte)0, 1000);
      }

      if (this.gaugeFrame == 3) {
         SpriteRenderer.addSpriteRegion(26, x + 162, y + 72, 1, 6, 9, 4, SpriteRenderer.ANCHOR_TOP_LEFT, (byte)0, 1000);
      }

      if (this.gaugeFrame == 4) {
         SpriteRenderer.addSpriteRegion(26, x + 162, y + 72, 1, 6, 9, 4, SpriteRenderer.ANCHOR_TOP_LEFT, (byte)0, 1000);
      }

      // The bar top sits at y + 193 minus energy scaled to 121 pixels. Example: energy 10 of
      // maxEnergy 20 puts it at y + 133, reached when 78 + riseOffset is at least 133, so after
      // four steps (riseOffset 60). With energy 0 the target is y + 193, reached at riseOffset
      // 120, which still fits riseOffset's byte range.
      if (!this.gaugeReached && this.gaugeRising) {
         this.riseOffset += 15;
      }

      //上升到能量条顶端时能量加一
      if (!this.gaugeReached && y + 78 + this.riseOffset >= y + 193 - engine.energy * 121 / engine.maxEnergy) {
         // Energy is raised before the flash is drawn, so the flash appears at the new bar top.
         this.gaugeReached = true;
         if (engine.energy < 20) {
            ++engine.energy;
         }

         this.gaugeRising = false;
      }

      if (this.gaugeReached) {
         ++this.flashFrame;
      }

      if (this.flashFrame == 0 || this.flashFrame == 1 || this.flashFrame == 2) {
         SpriteRenderer.addSpriteRegion(83, x + 162, y + 193 - engine.energy * 121 / engine.maxEnergy, 15, 0, 9, 2, SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 1000);
      }

      if (this.flashFrame == 3 || this.flashFrame == 4 || this.flashFrame == 5) {
         SpriteRenderer.addSpriteRegion(83, x + 162, y + 193 - engine.energy * 121 / engine.maxEnergy, 28, 0, 9, 2, SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 1000);
      }

      if (this.flashFrame == 6 || this.flashFrame == 7 || this.flashFrame == 8) {
         SpriteRenderer.addSpriteRegion(83, x + 162, y + 193 - engine.energy * 121 / engine.maxEnergy, 2, 0, 9, 2, SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 1000);
      }

      // At flashFrame 6 the run finishes: every gauge field returns to idle, and gaugeActive is
      // set again if a bonus run remains.
      if (this.flashFrame == 6) {
         this.gaugeReached = false;
         this.flashFrame = -1;
         this.gaugeActive = false;
         this.riseOffset = 0;
         this.gaugeFrame = -1;
         this.flashFrame = -1;

         if(this.bonusPending){
            if(this.bonusIndex < this.bonusCount){
               ++this.bonusIndex;
               this.gaugeActive = true;
            }
            else{
               this.bonusCount = 0;
               this.bonusIndex = 0;
               this.bonusPending = false;
               this.gaugeActive = false;
            }
         }

      } else {
         // The climbing caption only draws while rising and only when maxEnergy is 20 or less.
         if (this.gaugeRising) {
            if (engine.maxEnergy <= 20) {
               this.drawCaption(x + 163, y + 77 + this.riseOffset);
            }
         }

      }
   }

   /**
    * Fixed small region drawn at x, y on layer 299.
    */
   public void drawCaption(int x, int y) {
      SpriteRenderer.addSpriteRegion(26, x, y, 1, 27, 7, 12, SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 299);
   }

   /**
    * Grades one key press against the current target, and ignores the press when that target is
    * not waiting. Off the loop the target is engine.enemies[selectedIndex] and must be in state 0
    * or 41. On the loop it is engine.sprites[activeIndex] and must be in state 0. The target's
    * index, compared with timingWindow, picks the grade; each grade sets moveSpeed, a caption,
    * points, the combo and the target's next mode, and the selection then moves on.
    */
   public void onKeyAction(byte key) {
      //当前目标不可操作时直接返回
      if (!this.onLoopPath && engine.enemies[engine.selectedIndex].state != 0 && engine.enemies[engine.selectedIndex].state != 41 || this.onLoopPath && engine.sprites[engine.activeIndex].state != 0) {
         return;
      }

      if (!this.onLoopPath) {
         // A target in state 41, set by a kind-5 hit on the one before it, shows caption 5 and is
         // put into mode 39 before the key is compared.
         if (engine.enemies[engine.selectedIndex].state == 41) {
            this.beginDialog();
            this.dialogIndex = 5;
            engine.enemies[engine.selectedIndex].setMode((byte)39);
         }

         if (key == engine.enemies[engine.selectedIndex].kind) {
            if (engine.enemies[engine.selectedIndex].state == 0) {
               // Top grade, index 0 to 3. Points are 1000 times the combo once the combo is above
               // 1, otherwise 1000, and the combo grows. A kind-5 target does not change speed. It
               // puts the following enemy in mode 41 and starts a gauge run, as long as that enemy
               // is not the last.
               if (engine.enemies[engine.selectedIndex].index <= this.timingWindow) {
                  if (engine.enemies[engine.selectedIndex].kind != 5) {
                     moveSpeed = 10;
                     this.speedTrail = true;
                  } else if (engine.selectedIndex + 1 < engine.enemies.length - 1) {
                     engine.enemies[engine.selectedIndex + 1].setMode((byte)41);
                     this.gaugeActive = true;
                  }

                  this.beginDialog();
                  this.dialogIndex = 3;
                  if (engine.comboCount > 1) {
                     this.addScore(1, 0, 1000 * engine.comboCount, 1000);
                  } else {
                     this.addScore(1, 0, 1000, 1000);
                  }
                  ++engine.comboCount;
                  engine.enemies[engine.selectedIndex].setMode((byte)40);
                  engine.addEffect(engine.enemies[engine.selectedIndex].x - 7, engine.enemies[engine.selectedIndex].y + 8, 3, 0, 0, 0, 310);
               } else if (engine.enemies[engine.selectedIndex].index <= this.timingWindow + 4) {
                  if (engine.enemies[engine.selectedIndex].kind != 5) {
                     moveSpeed = 10;
                     this.speedTrail = true;
                  } else if (engine.selectedIndex + 1 < engine.enemies.length - 1) {
                     engine.enemies[engine.selectedIndex + 1].setMode((byte)41);
                     this.gaugeActive = true;
                  }

                  this.beginDialog();
                  this.dialogIndex = 2;
                  this.addScore(1, 0, 650, 1000);
                  engine.roundScore += 650;
                  engine.comboCount = 0;
                  engine.enemies[engine.selectedIndex].setMode((byte)40);
                  engine.addEffect(engine.enemies[engine.selectedIndex].x - 7, engine.enemies[engine.selectedIndex].y + 8, 3, 0, 0, 0, 310);
               } else if (engine.enemies[engine.selectedIndex].index <= this.timingWindow + 8) {
                  if (engine.enemies[engine.selectedIndex].kind != 5) {
                     moveSpeed = 9;
                     this.speedTrail = true;
                  } else if (engine.selectedIndex + 1 < engine.enemies.length - 1) {
                     engine.enemies[engine.selectedIndex + 1].setMode((byte)41);
                     this.gaugeActive = true;
                  }

                  this.beginDialog();
                  this.dialogIndex = 1;
                  this.addScore(1, 0, 400, 1000);
                  engine.comboCount = 0;
                  engine.enemies[engine.selectedIndex].setMode((byte)40);
                  engine.addEffect(engine.enemies[engine.selectedIndex].x - 7, engine.enemies[engine.selectedIndex].y + 8, 3, 0, 0, 0, 310);
               }

               // Too late: speed goes back to 5, the combo clears, caption 6 shows and the target
               // goes to mode 39.
               if (engine.enemies[engine.selectedIndex].index > this.timingWindow + 8) {
                  moveSpeed = 5;
                  engine.comboCount = 0;
                  this.beginDialog();
                  this.dialogIndex = 6;
                  engine.enemies[engine.selectedIndex].setMode((byte)39);
               }
            }
         } else if (engine.enemies[engine.selectedIndex].state == 0) {
            if (engine.enemies[engine.selectedIndex].kind != 5) {
               moveSpeed = 5;
            }

            engine.comboCount = 0;
            this.beginDialog();
            this.dialogIndex = 4;
            engine.enemies[engine.selectedIndex].setMode((byte)39);
         }

         // Selection advances after every press that passes the first check, and only while
         // selectedIndex is below the last index. It moves by two past a kind-5 target, whose
         // partner at selectedIndex + 1 was handled through mode 41.
         if (engine.selectedIndex < engine.enemies.length - 1) {
            if (engine.enemies[engine.selectedIndex].kind != 5) {
               ++engine.selectedIndex;
            } else {
               engine.selectedIndex += 2;
            }
         }
      } else {
         // Loop grading uses the same windows but collects points differently. The top grade shows
         // 100 times the combo (or 100) and bumps engine.comboTimer, while the 650 and 400 grades
         // add to engine.bonus. Both totals are paid out when advanceAlongPath leaves the loop.
         if (key == engine.sprites[engine.activeIndex].kind) {
            if (engine.sprites[engine.activeIndex].state == 0) {
               if (engine.sprites[engine.activeIndex].index <= this.timingWindow) {
                  moveSpeed = 10;
                  this.speedTrail = true;
                  if(engine.comboCount > 1){
                     this.addScore(1, 0, 100 * engine.comboCount, 1000);
                  }
                  else{
                     this.addScore(1, 0, 100, 1000);
                  }
                  this.beginDialog();
                  this.dialogIndex = 3;
                  ++engine.comboCount;
                  ++engine.comboTimer;
                  engine.sprites[engine.activeIndex].setMode((byte)40);
                  engine.addEffect(engine.sprites[engine.activeIndex].x - 7, engine.sprites[engine.activeIndex].y + 8, 3, 0, 0, 0, 310);
               } else if (engine.sprites[engine.activeIndex].index <= this.timingWindow + 4) {
                  moveSpeed = 10;
                  this.speedTrail = true;
                  this.beginDialog();
                  this.dialogIndex = 2;
                  engine.bonus += 650;
                  engine.comboCount = 0;
                  engine.sprites[engine.activeIndex].setMode((byte)40);
                  engine.addEffect(engine.sprites[engine.activeIndex].x - 7, engine.sprites[engine.activeIndex].y + 8, 3, 0, 0, 0, 310);
               } else if (engine.sprites[engine.activeIndex].index <= this.timingWindow + 8) {
                  moveSpeed = 9;
                  this.speedTrail = true;
                  this.beginDialog();
                  this.dialogIndex = 1;
                  engine.bonus += 400;
                  engine.comboCount = 0;
                  engine.sprites[engine.activeIndex].setMode((byte)40);
                  engine.addEffect(engine.sprites[engine.activeIndex].x - 7, engine.sprites[engine.activeIndex].y + 8, 3, 0, 0, 0, 310);
               }

               if (engine.sprites[engine.activeIndex].index > this.timingWindow + 8) {
                  moveSpeed = 5;
                  engine.comboCount = 0;
                  this.beginDialog();
                  this.dialogIndex = 6;
                  engine.sprites[engine.activeIndex].setMode((byte)39);
               }
            }
         } else if (engine.sprites[engine.activeIndex].state == 0) {
            this.beginDialog();
            this.dialogIndex = 4;
            if (engine.sprites[engine.activeIndex].kind != 5) {
               moveSpeed = 5;
            }

            engine.comboCount = 0;
            engine.sprites[engine.activeIndex].setMode((byte)39);
         }

         // Unless the target is now in state 38, activeIndex advances while at least two sprites
         // remain after it. Up to two upcoming sprites waiting in state 37 are then switched to
         // 38.
         if (engine.sprites[engine.activeIndex].state != 38) {
            if (engine.activeIndex + 2 < engine.sprites.length) {
               ++engine.activeIndex;
            }

            if (engine.activeIndex + 1 < engine.sprites.length && engine.sprites[engine.activeIndex + 1].state == 37) {
               engine.sprites[engine.activeIndex + 1].setMode((byte)38);
            }

            if (engine.activeIndex + 2 < engine.sprites.length && engine.sprites[engine.activeIndex + 2].state == 37) {
               engine.sprites[engine.activeIndex + 2].setMode((byte)38);
            }
         }
      }

   }

   /**
    * Draws the hero's pip overlay for the current body frame. Kinds 1 and 4 share one rectangle
    * table, kinds 2, 3, 5 and 7 another, and kind 6 has its own; the kind also picks the image.
    * Offsets follow the same facing rules as drawSelector, and frames above 9 draw nothing.
    */
   public void drawPip(byte kind) {
      int image = 0;
      switch(kind) {
         case 1:
         case 4: {
            // x y 宽 高
            byte[][] rects = new byte[][]{{0, 0, 12, 9}, {0, 10, 13, 9}, {0, 20, 12, 9}, {13, 0, 14, 10}, {13, 10, 13, 11}, {13, 22, 12, 12}, {27, 2, 11, 12}, {27, 16, 11, 13}, {38, 2, 9, 13}, {38, 19, 9, 12}};
            switch(kind) {
               case 1:
                  image = 62;
                  break;
               case 4:
                  image = 65;
            }
            // Example: currentFrame 4 with facing 3 draws at screenX + 23, screenY - 8; with facing 0
            // it draws at screenX + 13, screenY - 16.
            switch(currentFrame) {
               case 0:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 19 : 27), screenY - 11, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 1:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 16 : 28), screenY - 12, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 2:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 16 : 29), screenY - 8, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 3:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 27 : 14), screenY + (facing != 0 && facing != 1 ? -5 : -13), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 4:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 23 : 13), screenY + (facing != 0 && facing != 1 ? -8 : -16), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 5:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 20 : 10), screenY + (facing != 0 && facing != 1 ? -11 : -23), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 6:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 17 : 8), screenY + (facing != 0 && facing != 1 ? -14 : -25), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 7:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 11 : 5), screenY + (facing != 0 && facing != 1 ? -17 : -27), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 8:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 11 : 6), screenY + (facing != 0 && facing != 1 ? -19 : -28), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 9:
                  SpriteRenderer.addSpriteBytes(image, screenX + 8, screenY + (facing == 0 ? -28 : -21), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            }
            break;
         }
         case 2:
         case 3:
         case 5:
         case 7: {
            switch(kind) {
               case 2:
                  image = 63;
                  break;
               case 3:
                  image = 64;
                  break;
               case 5:
                  image = 66;
                  break;
               case 7:
                  image = 68;
            }
            byte[][] rects = new byte[][]{{0, 0, 15, 9}, {0, 10, 15, 9}, {0, 20, 15, 9}, {15, 0, 15, 10}, {15, 10, 14, 11}, {15, 21, 13, 13}, {30, 0, 11, 14}, {30, 14, 11, 15}, {41, 0, 9, 15}, {41, 16, 9, 15}};
            switch(currentFrame) {
               case 0:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 19 : 30), screenY - 11, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 1:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 18 : 28), screenY - 12, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 2:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing == 0 ? 17 : 31), screenY - 8, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 3:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 27 : 15), screenY + (facing != 0 && facing != 1 ? -4 : -14), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 4:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 23 : 14), screenY + (facing != 0 && facing != 1 ? -7 : -17), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 5:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 20 : 10), screenY + (facing != 0 && facing != 1 ? -10 : -24), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 6:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 17 : 8), screenY + (facing != 0 && facing != 1 ? -13 : -26), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 7:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 11 : 5), screenY + (facing != 0 && facing != 1 ? -16 : -28), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 8:
                  SpriteRenderer.addSpriteBytes(image, screenX + (facing != 0 && facing != 2 ? 11 : 6), screenY + (facing != 0 && facing != 1 ? -19 : -28), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 9:
                  SpriteRenderer.addSpriteBytes(image, screenX + 8, screenY + (facing == 0 ? -28 : -21), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            }
            break;
         }
         case 6: {
            byte[][] rects = new byte[][]{{0, 0, 15, 9}, {0, 10, 15, 9}, {0, 20, 15, 9}, {16, 0, 15, 10}, {16, 10, 14, 11}, {16, 21, 11, 14}, {31, 0, 13, 13}, {32, 13, 11, 15}, {29, 28, 9, 15}, {1, 29, 9, 15}};
            int pipImage = 67;
            switch(currentFrame) {
               case 0:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing == 0 ? 16 : 30), screenY - 11, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 1:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing == 0 ? 16 : 28), screenY - 12, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 2:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing == 0 ? 18 : 27), screenY - 8, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 3:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing != 0 && facing != 2 ? 26 : 18), screenY + (facing != 0 && facing != 1 ? -5 : -13), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 4:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing != 0 && facing != 2 ? 24 : 12), screenY + (facing != 0 && facing != 1 ? -7 : -17), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 5:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing != 0 && facing != 2 ? 19 : 12), screenY + (facing != 0 && facing != 1 ? -10 : -22), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 6:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing != 0 && facing != 2 ? 16 : 7), screenY + (facing != 0 && facing != 1 ? -13 : -25), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 7:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing != 0 && facing != 2 ? 11 : 5), screenY + (facing != 0 && facing != 1 ? -15 : -27), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 8:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + (facing != 0 && facing != 2 ? 11 : 6), screenY + (facing != 0 && facing != 1 ? -17 : -28), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
                  break;
               case 9:
                  SpriteRenderer.addSpriteBytes(pipImage, screenX + 8, screenY + (facing == 0 ? -28 : -18), rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, facing, 32);
            }
            break;
         }
      }

   }
   //加分并显示得分
   public void addScore(int step, int rate, int points, int duration) {
      // Adds points and shows a popup. If roundScore has fallen behind baseScore, it is first
      // brought level and the newest popup, at engine.lastPopupIndex, is removed when that index
      // is not negative. baseScore grows by points on every call, so roundScore only catches up on
      // a later call or where it is pinned, as in state 23.
      if (engine.roundScore < engine.baseScore) {
         engine.roundScore = engine.baseScore;
         engine.popups.size();
         if(engine.lastPopupIndex >= 0){
            engine.popups.removeElementAt(engine.lastPopupIndex);
         }
      }
      // The popup is anchored at the camera's x plus Camera.offsetWindX and at the camera's y.
      engine.addPopup(Camera.cameraX + Camera.offsetWindX, Camera.cameraY, points, step, rate, points, duration);
      engine.baseScore += points;
   }

   /**
    * Puts the end burst back to its first frame; setupStage calls it so each stage begins with a
    * fresh burst.
    */
   public void resetParticles() {
      offsetRight = 0;
      offsetLeft = 0;
      offsetUp = 0;
      burstFrame = 0;
      burstColor = 15658734;
      sparkSize = 10;
   }

   /**
    * Advances and draws the end burst by one frame. After 15 frames it sets finished and switches
    * MainCanvas to state 30 without drawing. Otherwise sparkSize follows 11 minus the frame until
    * it reaches 1 and stays there: frame 1 gives 10, frame 10 gives 1. Sparks sit around
    * (x + 20, y - 14) with randomInt(20) - 10 jitter per axis; at frame 5 the
    * right group is 30 pixels right of that centre and 10 up.
    */
   public void updateParticles(Graphics graphics) {
      offsetRight = (short)(offsetRight + 6);
      offsetLeft = (short)(offsetLeft - 4);
      offsetUp = (short)(offsetUp - 4);
      ++this.burstFrame;
      if (this.burstFrame >= 15) {
         this.finished = true;
         MainCanvas.setState((byte)30);
      } else {
         if (sparkSize != 1) {
            sparkSize = (byte)(11 - this.burstFrame);
         } else {
            sparkSize = 1;
         }

         int i;
         for(i = 0; i < sparksLeft.length; ++i) {
            sparksLeft[i][0] = x + 20 + offsetLeft + engine.randomInt(20) - 10;
            sparksLeft[i][1] = y - 14 + offsetUp / 2 + engine.randomInt(20) - 10;
            SpriteRenderer.addBox(SpriteRenderer.RECT, sparksLeft[i][0], sparksLeft[i][1], sparkSize, sparkSize, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 16777215, 1000);
         }

         for(i = 0; i < sparksUpLeft.length; ++i) {
            sparksUpLeft[i][0] = x + 20 + offsetLeft / 2 + engine.randomInt(20) - 10;
            sparksUpLeft[i][1] = y - 14 + offsetUp + engine.randomInt(20) - 10;
            SpriteRenderer.addBox(SpriteRenderer.RECT, sparksUpLeft[i][0], sparksUpLeft[i][1], sparkSize, sparkSize, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 16777215, 1000);
         }

         for(i = 0; i < sparksUp.length; ++i) {
            sparksUp[i][0] = x + 20 + engine.randomInt(20) - 10;
            sparksUp[i][1] = y - 14 + offsetUp + engine.randomInt(20) - 10;
            SpriteRenderer.addBox(SpriteRenderer.RECT, sparksUp[i][0], sparksUp[i][1], sparkSize, sparkSize, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 16777215, 1000);
         }

         for(i = 0; i < sparksUpRight.length; ++i) {
            sparksUpRight[i][0] = x + 20 + offsetRight / 2 + engine.randomInt(20) - 10;
            sparksUpRight[i][1] = y - 14 + offsetUp + engine.randomInt(20) - 10;
            SpriteRenderer.addBox(SpriteRenderer.RECT, sparksUpRight[i][0], sparksUpRight[i][1], sparkSize, sparkSize, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 16777215, 1000);
         }

         for(i = 0; i < sparksRight.length; ++i) {
            sparksRight[i][0] = x + 20 + offsetRight + engine.randomInt(20) - 10;
            sparksRight[i][1] = y - 14 + offsetUp / 2 + engine.randomInt(20) - 10;
            SpriteRenderer.addBox(SpriteRenderer.RECT, sparksRight[i][0], sparksRight[i][1], sparkSize, sparkSize, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 16777215, 1000);
         }

      }
   }

   /**
    * Animates the end-of-stage panel by MainCanvas.frameCounter, one step per call. Frames 0 to 9
    * grow the frame, frames 10 to 17 grow two inner strips by 2 pixels per step, and from 18 the
    * total label and the counting tally appear. Past 100 the round score is added to the hero's
    * total and MainCanvas moves to state 15.
    */
   public void paintScore(Graphics graphics) {
      if (MainCanvas.frameCounter < 10) {
         // Example: frameCounter 4 draws at cameraY + 126 with height 40. At 9 it reaches cameraY
         // + 146 with height 80, the same height as the fixed panel used from 10 on.
         SpriteRenderer.addRoundBox(SpriteRenderer.ROUND_RECT, Camera.cameraX + 18, Camera.cameraY + 110 + MainCanvas.frameCounter * 4, 140, (MainCanvas.frameCounter + 1) * 8, 10, 10, false, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 16776960, 300);
         SpriteRenderer.addRoundBox(SpriteRenderer.ROUND_RECT, Camera.cameraX + 19, Camera.cameraY + 110 + MainCanvas.frameCounter * 4, 138, (MainCanvas.frameCounter + 1) * 8 - 2, 15, 15, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 9707643, 3000);
      } else {
         SpriteRenderer.addRoundBox(SpriteRenderer.ROUND_RECT, Camera.cameraX + 18, Camera.cameraY + 110 + 40, 140, 80, 10, 10, false, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 16776960, 3000);//黄背景
         SpriteRenderer.addRoundBox(SpriteRenderer.ROUND_RECT, Camera.cameraX + 19, Camera.cameraY + 110 + 40, 138, 79, 15, 15, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 9707643, 3000);//蓝背景
         if (MainCanvas.frameCounter < 18) {
            SpriteRenderer.addRoundBox(SpriteRenderer.RECT, Camera.cameraX + 20, Camera.cameraY + 82, 136, (MainCanvas.frameCounter - 9) * 2, 15, 15, true, SpriteRenderer.ANCHOR_TOP_LEFT, 16777215, 3001);
            SpriteRenderer.addRoundBox(SpriteRenderer.RECT, Camera.cameraX + 20, Camera.cameraY + 123, 136, (MainCanvas.frameCounter - 9) * 2, 15, 15, true, SpriteRenderer.ANCHOR_TOP_LEFT, 16777215, 3001);
         } else {
            SpriteRenderer.addRoundBox(SpriteRenderer.RECT, Camera.cameraX + 20, Camera.cameraY + 82, 136, 18, 15, 15, true, SpriteRenderer.ANCHOR_TOP_LEFT, 16777215, 3001);
            SpriteRenderer.addRoundBox(SpriteRenderer.RECT, Camera.cameraX + 20, Camera.cameraY + 123, 136, 18, 15, 15, true, SpriteRenderer.ANCHOR_TOP_LEFT, 16777215, 3001);
            byte[][] digits = new byte[][]{{0, 7, 8, 7}, {8, 7, 8, 7}, {17, 7, 8, 7}, {26, 7, 8, 7}, {35, 7, 8, 7}, {44, 7, 8, 7}, {53, 7, 8, 7}, {62, 7, 8, 7}, {71, 7, 8, 7}, {80, 7, 8, 7}};
            SpriteRenderer.addText(SpriteRenderer.TEXT, "总分：", Camera.cameraX + 25, Camera.cameraY + 83, SpriteRenderer.ANCHOR_TOP_LEFT, 0, 3002);
            // The tally climbs 10000 per call and is then set to roundScore, so one drawn frame
            // can read above the real score before the result label shows.
            if (this.score < engine.roundScore) {
               //显示的分数逐步增加到本局得分
               this.score += 10000;
            } else {
               if (!this.countedLevel0 && engine.level == 0) {
                  ++MainCanvas.passCount;
                  this.countedLevel0 = true;
               }
               if (!this.countedLevel1 && engine.level == 1) {
                  ++MainCanvas.passCount;
                  this.countedLevel1 = true;
               }
               if (!this.countedLevel2 && engine.level == 2) {
                  ++MainCanvas.passCount;
                  this.countedLevel2 = true;
               }
               if (!this.countedLevel3 && engine.level == 3) {
                  ++MainCanvas.passCount;
                  this.countedLevel3 = true;
               }
               if (!this.countedLevel4 && engine.level == 4) {
                  ++MainCanvas.passCount;
                  this.countedLevel4 = true;
               }
               if (!this.countedLevel5 && engine.level == 5) {
                  ++MainCanvas.passCount;
                  this.countedLevel5 = true;
               }

               // Pass or fail is decided by MainCanvas.threshold against roundScore.
               SpriteRenderer.addText(SpriteRenderer.TEXT, MainCanvas.threshold <= engine.roundScore ? "恭喜顺利过关" : "请再接再厉", Camera.cameraX + 58, Camera.cameraY + 125, SpriteRenderer.ANCHOR_TOP_LEFT, 0, 3002);
               this.score = engine.roundScore;
               if(MainCanvas.threshold <= engine.roundScore && MainCanvas.frameCounter == 100){
                  ++totalWins;
               }
            }
            engine.drawNumber(this.score, Camera.cameraX + 120, Camera.cameraY + 95, 54, 10, digits, 0, 0, 3003, false);
         }
      }

      // Adds roundScore to totalScoreA for hero 0, totalScoreB for hero 1 and totalScoreC for any
      // other hero type.
      if (MainCanvas.frameCounter > 100) {
         switch(this.heroType) {
            case 0:
               engine.totalScoreA += engine.roundScore;
               break;
            case 1:
               engine.totalScoreB += engine.roundScore;
               break;
            default:
               engine.totalScoreC += engine.roundScore;
         }

         MainCanvas.setState((byte)15);
      } else {
         ++MainCanvas.frameCounter;
      }

   }
   //开始显示评价语句
   public void beginDialog() {
      // Restarts the caption animation; callers set dialogIndex right after.
      this.dialogVisible = true;
      this.dialogSpeed = 0;
      this.dialogTicks = 0;
   }

   /**
    * Draws the current caption. It stays put through tick 10, then moves 10 pixels lower per tick;
    * at tick 13 it sits 30 pixels below y. Once it reaches cameraY + 220, the caption is hidden
    * and the counters reset. For caption 3 with a combo above 1, an X and the combo number are
    * drawn beside it.
    */
   public void drawDialog(int x, int y) {
      byte[][] digits = new byte[][]{{14, 0, 14, 16}, {31, 0, 9, 16}, {42, 0, 14, 17}, {56, 0, 14, 16}, {70, 0, 13, 16}, {84, 0, 14, 16}, {98, 0, 14, 16}, {0, 18, 13, 16}, {13, 18, 14, 16}, {27, 18, 14, 16}, {2, 1, 10, 15}};
      String[] captions = new String[]{"太慢了", "很好", "太精彩了", "完美", "错误", "太早了", "错过", "好的开始", "坏的开始"};
      ++this.dialogTicks;
      if (this.dialogTicks >= 10) {
         this.dialogSpeed = 10;
      }

      y += this.dialogTicks >= 10 ? (this.dialogTicks - 10) * this.dialogSpeed : 0;			//语录字符上下移动
      SpriteRenderer.addText(SpriteRenderer.TEXT, captions[this.dialogIndex], x, y, 17, 0, 100);
      if (engine.comboCount > 1 && this.dialogIndex == 3) {
         SpriteRenderer.addText(SpriteRenderer.TEXT, "X", x + 35, y + 3, 17, 0, 100);
         engine.drawNumber(engine.comboCount, x + 50, y + 20, 53, 10, digits, 8, 11, 100, false);
      }

      if (y >= Camera.cameraY + 220) {
         this.dialogVisible = false;
         this.dialogSpeed = 0;
         this.dialogTicks = 0;
      }

   }

   /**
    * Maps keys to the grade codes compared with each target's kind. -5 and Canvas.KEY_NUM5
    * give 4 or 5, -4 and KEY_NUM6 give 3, -3 and KEY_NUM4 give 2, -2 and KEY_NUM8 give 1, and -1
    * and KEY_NUM2 give 0. Ignored while paused; otherwise engine.finished is cleared on every
    * press.
    */
   public void handleKey(int keyCode) {
      if (paused) {
         return;
      }

      engine.finished = false;
      switch(keyCode) {
         case -5:
         case Canvas.KEY_NUM5:
            // Off the loop, the centre key sends 4 for a kind-4 target and 5 otherwise, so it
            // matches targets of either kind. On the loop it always sends 4.
            if (!this.onLoopPath) {
               this.pressedKey = (byte)(engine.enemies[engine.selectedIndex].kind == 4 ? 4 : 5);
            } else {
               this.pressedKey = 4;
            }
            this.onKeyAction(this.pressedKey);
            this.pressedKey = -1;
            break;
         case -4:
         case Canvas.KEY_NUM6:
            this.pressedKey = 3;
            this.onKeyAction(this.pressedKey);
            this.pressedKey = -1;
            break;
         case -3:
         case Canvas.KEY_NUM4:
            this.pressedKey = 2;
            this.onKeyAction(this.pressedKey);
            this.pressedKey = -1;
            break;
         case -2:
         case Canvas.KEY_NUM8:
            this.pressedKey = 1;
            this.onKeyAction(this.pressedKey);
            this.pressedKey = -1;
            break;
         case -1:
         case Canvas.KEY_NUM2:
            this.pressedKey = 0;
            this.onKeyAction(this.pressedKey);
            this.pressedKey = -1;
      }

   }
   /**
    * Acts only from idle state 0, queuing state 38 for the next tick.
    */
   public void onRetry() {
      if (state == 0) {
         changeState((byte)38);
      }

   }

   /**
    * Sets idle-frame offsets: width 22, height 37, and the first three columns of the
    * frame's row into poseOffsetX, mirroredPoseOffsetX and poseOffsetY. frame must be 0 to 8. Example: frame 4
    * gives poseOffsetX -2 and mirroredPoseOffsetX 2, so screenX moves 2 right unflipped and 2 left flipped.
    */
   public void applyOffsets(byte frame) {
      width = 22;
      height = 37;
      poseOffsetX = mirroredPoseOffsetX = 0;
      byte[][] offsets = new byte[][]{{0, 0, 0, 3}, {0, 4, -2, -2}, {-4, 2, 0, 3}, {-3, 2, -3, 0}, {-2, 2, -5, -6}, {-3, 2, -5, -5}, {-3, 3, -9, -11}, {-3, 3, -9, -11}, {-3, 3, -9, -11}};
      this.poseOffsetX = offsets[frame][0];
      this.mirroredPoseOffsetX = offsets[frame][1];
      this.poseOffsetY = offsets[frame][2];
   }

   /**
    * Hint icon for hero types 1 and 2 in states 0 and 24. Frames 6 to 8 share one rectangle, and
    * frames above 8 draw nothing.
    */
   public void drawHintIcon(byte kind) {
      int image = 0;
      switch(kind) {
         case 1:
            image = 114;
            break;
         case 2:
            image = 115;
      }

      byte[][] rects = new byte[][]{{0, 0, 10, 16}, {11, 0, 10, 15}, {22, 0, 9, 15}, {0, 16, 9, 18}, {10, 16, 11, 17}, {22, 17, 10, 15}, {31, 0, 10, 9}};
      switch(currentFrame) {
         case 0:
            SpriteRenderer.addSpriteBytes(image, screenX + 8, screenY - 20, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
            break;
         case 1:
            SpriteRenderer.addSpriteBytes(image, screenX + 7, screenY - 14, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
            break;
         case 2:
            SpriteRenderer.addSpriteBytes(image, screenX + 3, screenY - 20, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
            break;
         case 3:
            SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 15, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
            break;
         case 4:
            SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 11, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
            break;
         case 5:
            SpriteRenderer.addSpriteBytes(image, screenX + 4, screenY - 12, rects[currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
            break;
         case 6:
         case 7:
         case 8:
            SpriteRenderer.addSpriteBytes(image, screenX + 5, screenY - 8, rects[6], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte)0, 32);
      }

   }

   /**
    * Running-pose offsets for frames 0 to 11, with width 61 and height 28. Half of
    * poseOffsetY sets the trail height in update: frame 7, with poseOffsetY 14, puts the puff 7 pixels
    * above y.
    */
   public void applyPose(byte frame) {
      width = 61;
      height = 28;
      poseOffsetX = mirroredPoseOffsetX = 0;
      byte[][] offsets = new byte[][]{{0, 0, 0, 0}, {0, -2, -2, 1}, {0, -1, 0, -1}, {-2, -3, -1, 1}, {-4, -7, 3, 4}, {-8, -11, 8, 10}, {-11, -14, 11, 12}, {-16, -18, 14, 15}, {-16, -19, 16, 16}, {-15, -19, 16, 17}, {-18, -22, -17, 17}, {-20, -23, -18, 17}};
      this.poseOffsetX = offsets[frame][0];
      this.mirroredPoseOffsetX = offsets[frame][1];
      this.poseOffsetY = offsets[frame][2];
   }

   /**
    * Walk-mode offsets for frames 0 to 4. width 79 also sets the right clamp in updateWalk to
    * 352 - 79 = 273.
    */
   public void applyMotion(byte frame) {
      width = 79;
      height = 40;
      poseOffsetX = mirroredPoseOffsetX = 0;
      byte[][] offsets = new byte[][]{{2, -1, 0, 0}, {4, 0, 0, 0}, {0, -2, 0, 1}, {1, -2, 0, 2}, {4, 0, 1, 0}};
      this.poseOffsetX = offsets[frame][0];
      this.mirroredPoseOffsetX = offsets[frame][1];
      this.poseOffsetY = offsets[frame][2];
   }

   /**
    * Queues a state rather than switching; state keeps its value until the next update or
    * updateWalk, and index is cleared now and again when the state is applied.
    */
   public void changeState(byte state) {
      index = 0;
      prevState = this.state;
      nextState = state;
   }

   /**
    * Enters walk mode: standing state 38 at (50, 300), with the camera at (0, 100) and walkerRects
    * filled for drawFrameSprites.
    */
   public void initGame() {
      walkerRects = new short[][]{{0, 0, 19, 40}, {19, 0, 23, 40}, {42, 0, 16, 41}, {58, 0, 14, 41}, {0, 40, 24, 40}, {73, 0, 24, 40}, {29, 58, 35, 9}, {25, 73, 61, 8}};
      state = 38;
      nextState = 38;
      x = 50;
      screenX = 50;
      y = 300;
      screenY = 300;
      currentFrame = 0;
      index = 0;
      Camera.cameraX = 0;
      Camera.cameraY = 100;
   }

   //人物走动
   public void updateWalk() {
      // One walk-mode tick. It applies any queued state, then plays the 8-frame cycle in states 0
      // and 38, moving 8 pixels left or right per tick only in state 0 and clamping to 0 through
      // 352 - width. State 45 holds frame 4 for five ticks and then queues 38.
      if (nextState != state) {
         index = 0;
         state = nextState;
      }
      switch(state) {
         case 0:
         case 38:
            frameSequence = new byte[]{3, 3, 0, 0, 2, 2, 1, 1};
            currentFrame = frameSequence[index];
            this.applyMotion(currentFrame);
            if (state == 0) {
               x += this.movingLeft ? -8 : 8;
            }
            if (x <= 0) {
               x = 0;
            }

            if (x > 352 - width) {
               x = 352 - width;
            }

            screenX = x;
            screenY = y;
            ++index;
            if (index >= frameSequence.length) {
               index = 0;
            }
            break;
         case 45:
            frameSequence = new byte[]{4, 4, 4, 4, 4};
            currentFrame = frameSequence[index];
            this.applyMotion(currentFrame);
            screenX = x;
            screenY = y;
            ++index;
            if (index >= frameSequence.length) {
               changeState((byte)38);
            }
      }

      screenX += movingLeft ? -mirroredPoseOffsetX : -poseOffsetX;

   }
   /**
    * Static drawer for the walk body; frame must be 0 to 4, or parts stays null. Example: group
    * two of frame 0, {7, 8, -18, 11, 0}, draws rect 7 at x + 8, y - 18 with flip 0. When mirrored
    * it uses x + 11 with flip 1. Uses the static drawLayer.
    */
   public static void drawFrameSprites(int x, int y, int frame, boolean mirrored){
      byte[] parts = null;
      switch(frame) {
         case 0:
            parts = new byte[]{0, 0, 0, 61, 0, 7, 8, -18, 11, 0, 1, 57, 0, 0, 1};
            break;
         case 1:
            parts = new byte[]{1, 0, 0, 60, 0, 7, 11, -18, 11, 0, 1, 60, 0, 0, 1};
            break;
         case 2:
            parts = new byte[]{2, 0, 0, 61, 0, 7, 9, -19, 7, 0, 2, 61, 0, 0, 1};
            break;
         case 3:
            parts = new byte[]{3, 0, -1, 64, 0, 7, 9, -20, 8, 0, 3, 64, 0, 0, 1};
            break;
         case 4:
            parts = new byte[]{4, 0, 0, 59, 0, 6, 24, -16, 24, 0, 5, 59, -1, 0, 0};
      }
      //每5个字节一组：矩形序号、x、y、镜像x、翻转标志
      int i = 0;
      for(; i < parts.length; i += 5) {
         SpriteRenderer.addSpriteRegion(118, x + parts[i + (!mirrored ? 1 : 3)], y + parts[i + 2], walkerRects[parts[i]][0], walkerRects[parts[i]][1], walkerRects[parts[i]][2], walkerRects[parts[i]][3], SpriteRenderer.ANCHOR_BOTTOM_LEFT, !mirrored ? (parts[i + 4] == 0 ? (byte)0 : (byte)1) : (parts[i + 4] == 0 ? (byte)1 : (byte)0), drawLayer);
      }
   }
   /**
    * Walk-mode key handling. -7 saves index in MainCanvas.savedCursor and opens state 9, -6 saves
    * frameCounter and opens state 47, and both set returnState 39. -4 or KEY_NUM6 and -3 or
    * KEY_NUM4 start walking right or left, but only from standing state 38; any other state
    * ignores them.
    */
   public void onMenuKey(int keyCode) {
      switch(keyCode) {
         case -7:
            MainCanvas.savedCursor = index;
            MainCanvas.setState((byte)9);
            MainCanvas.returnState = 39;
            break;
         case -6:
            MainCanvas.savedCursor = MainCanvas.frameCounter;
            MainCanvas.returnState = 39;
            MainCanvas.setState((byte)47);
            break;
         default:
            break;
         case -4:
         case Canvas.KEY_NUM6:
            switch(state) {
               case 38:
                  movingLeft = false;
                  changeState((byte)0);
               default:
                  return;
            }
         case -3:
         case Canvas.KEY_NUM4:
            switch(state) {
               case 38:
                  movingLeft = true;
                  changeState((byte)0);
               default:
                  return;
            }
      }

   }

   /**
    * Draws the walk body for currentFrame at screenX, screenY, mirrored when flipped; updateWalk must
    * have set these first.
    */
   public void drawFrame() {
      drawFrameSprites(screenX, screenY, currentFrame, movingLeft);
   }
}
