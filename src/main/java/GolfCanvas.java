/*
 * Runs one golf hole on a 128-pixel-wide screen. It parses the hole's polygon outlines and packed
 * height grid, paints two overhead map images and a ray-cast first-person view into off-screen
 * images, simulates the ball, and combines those images with text and soft-key labels.
 * loadResources must run first because it allocates the scratch grids and images the renderers
 * reuse. loadHole then fills holePolygons, heightMap and shadeMap, and renderViews, which ends by
 * calling renderView, must follow it before drawScene shows anything. Per-player state lives in
 * small arrays indexed by curPlayer, while cellTypes, edgeTemp and crossingXs are scratch space
 * shared by both rasterisers. A shot is startShot, which sets velX/velY/velZ through setVelocity,
 * followed by repeated updateBall calls until it returns false.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions use three scales. The hole data uses raw units, holePolygons uses polygon units equal
 * to raw times 16, and ball units (ballX, holeX, teeX, pin points after <<8) equal raw times 256.
 * One heightMap cell spans 8 raw units, because heightAt divides ball units by 8 and then by 256
 * per cell.
 */
public class GolfCanvas extends FullCanvas
{
   /**
    * One generator serves all noise, spin and wind rolls. renderView reseeds it from the camera
    * position, so the numbers drawn after a render depend on where the ball sits.
    */
   public Random random = new Random();
   public JavaGolfMIDlet midlet;
   public Image infoImage;
   public Image[] viewImages;
   /**
    * Screen-space copy of one polygon, built by renderView. Slot 0 holds the polygon type, and
    * from slot 5 on it holds x in pixels and y as screen row times 256 for each outline point.
    */
   public int[] projectedEdges;
   /**
    * Scratch grid of polygon type numbers, one byte per pixel; 0 means no polygon covered the
    * cell. renderView uses all 128×53 = 6784 cells, and renderViews uses at most 124×36 = 4464.
    */
   public byte[] cellTypes;
   /**
    * Doubled x offsets, measured from the span's left column, where polygon edges cross the
    * current scanline; both rasterisers refill it for each row.
    */
   public int[] crossingXs;
   /**
    * Working copy of one outline in doubled, offset coordinates: x is stored as 2·(x − left) − 1
    * and y as 2·(y − top) + 1. Before each scanline every y is lowered by one row, so no vertex
    * ever sits exactly on the line and the sign tests need no equality case.
    */
   public int[] edgeTemp;
   /**
    * For each screen column, the screen row (row − lift) of the previous terrain sample in
    * renderView; a new sample is drawn only if it lies below this.
    */
   public int[] columnDepth;
   /**
    * One array per outline from the hole data. Order matters: locateTerrain scans from last to
    * first, so later polygons win where they overlap.
    */
   public short[][] holePolygons;
   public byte pinCount;
   /**
    * Two shorts (x, y in raw units) per extra aim point read after the polygons; pinCount says how
    * many are filled, and autoAim shifts them into ball units.
    */
   public short[] pinPositions = new short[4];
   public int mapWidth;
   public int mapHeight;
   /**
    * mapWidth×mapHeight heights decoded from 4-bit samples, ranging from −94 to 93; heightAt and
    * renderView interpolate it bilinearly.
    */
   public byte[] heightMap;
   /**
    * Per-cell brightness from 0 to 64, produced by a directional 3×3 filter over heightMap, with
    * the one-cell border fixed at 32; both renderers scale colours by it.
    */
   public byte[] shadeMap;
   /**
    * Five bytes per terrain type, indexed terrain*5. Byte 0 scales speed on ground contact, byte 3
    * divides the vertical rebound, and bytes 1 and 2 are the two ends of the accuracy range set
    * after the ball stops.
    */
   public byte[] clubData;
   public int[] colors;
   public int holeX;
   public int holeY;
   public int teeX;
   public int teeY;
   /**
    * Ball altitude in half heightMap units: comparisons use ballHeight >> 1 against heightAt, and
    * landing sets it to ground << 1.
    */
   public int ballHeight;
   public int boundLeft;
   public int boundTop;
   public int boundRight;
   public int boundBottom;
   public int viewOffX;
   public int viewOffY;
   /**
    * Pixels per 4096 polygon units for the 64×36 zoomed map. loadHole fits it to the type-8
    * polygon's box, or leaves it at 256 when there is none.
    */
   public int viewScale;
   /**
    * Pixels per 256 raw units for the whole-hole map image. It is capped at 1024 and lowered until
    * the bounds fit 124×36.
    */
   public int mapScale;
   public Image spinnerImage;
   public Image[] clubIcons;
   public byte curPlayer;
   public int accuracyWindow;
   public int spinSpeed;
   public int previousPower;
   public int powerScale;
   public int previousCurve;
   public int curve;
   public int powerArc;
   public int idleFrames;
   /**
    * 64 particles of three shorts each (x, height, depth), drawn by drawScene while hazardTimer is
    * positive. A height of −64, set by renderView, makes a particle respawn at a random height
    * from 0 to 255 instead of near the top.
    */
   public short[] particles = new short[192];
   /**
    * Seven ratings read by the physics. Slot 0 adds power; 1 cuts aim scatter; 2 and 3 raise
    * accuracy skill; 4 or 5, chosen by club group, add power and skill; 6 adds power and weakens
    * wind. Slots 1, 2 and 6 together drive curve decay and backspin. The shop screen in
    * updateFrame offers a level only while a slot is below 9.
    */
   public byte[] stats = new byte[7];
   public byte playerNo;
   public short[] aimAngle = new short[3];
   public byte[] clubIndex = new byte[3];
   public byte[] lieState = new byte[3];
   public byte[] windData = new byte[6];
   /**
    * Per-player count of holes. While positive it selects the second background colour and colour
    * tables, draws drifting particles, lowers friction and accuracy, and strengthens wind.
    * loadHole moves it one step toward zero per new hole and rolls a new value once it reaches
    * zero.
    */
   public byte[] hazardTimer = new byte[3];
   /**
    * Per-slot lie quality in percent, set to 100 on the tee. updateBall rerolls it from clubData
    * when the ball stops, and computeAccuracy blends it with club skill.
    */
   public byte[] accuracy = new byte[4];
   public int[] ballX = new int[4];
   public int[] ballY = new int[4];
   /**
    * Last position in the current shot that was not on type-3 terrain, updated on each in-bounds
    * step; startShot seeds it with the starting spot.
    */
   public int[] lastGoodX = new int[4];
   public int[] lastGoodY = new int[4];
   public int[] startX = new int[4];
   public int[] startY = new int[4];
   /**
    * For each screen column, the colour of the vertical run renderView is growing (lineColors) and
    * the row where that run started (lineTops); 999 marks no open run.
    */
   public int[] lineColors = new int[128];
   public int[] lineTops = new int[128];
   /**
    * Aim angle the first-person view was last rendered for. −100000 means no valid render yet,
    * which makes handleInput re-render and drawScene skip on screen 9.
    */
   public int lastAim;
   public int groundLevel;
   public int camX;
   public int camY;
   public int spinnerPhase;
   public int lastTerrain;
   public int velX;
   public int velY;
   public int velZ;
   public int hitVelX;
   public int hitVelY;
   /**
    * Polygon type under the ball, set by locateTerrain: 0 when inside the bounds but on no
    * polygon, −2 when outside the bounds.
    */
   public int terrain;
   public boolean landed;
   public boolean hitWall;
   /**
    * Twelve-entry key latches written by handleKey and turned into midlet.keyPressed flags by
    * updateFrame.
    */
   public boolean[] keyUp;
   public boolean[] keyDown;
   /**
    * Soft-key labels built by setMenus; paint centres menuRight in the left half of the bar and
    * menuLeft in the right half.
    */
   public ScoreBoard menuLeft;
   public ScoreBoard menuRight;
   public int leftMenuId;
   public int rightMenuId;
   public boolean leftClicked;
   public boolean rightClicked;

   /**
    * Only stores the midlet and allocates the 12 key latches; images and buffers wait for
    * loadResources.
    */
   public GolfCanvas(final JavaGolfMIDlet midlet)
   {
      this.midlet = midlet;
      this.keyUp = new boolean[12];
      this.keyDown = new boolean[12];
   }

   /**
    * Reads the terrain parameter bytes and eight background colours from the midlet's data, then
    * allocates the scratch grids and three off-screen images: 124×36 and 64×36 map images and a
    * 128×69 first-person view. The System.gc calls between groups give the collector a chance to
    * run before the next large allocation.
    */
   public final void loadResources()
   {
      this.clubData = this.midlet.readBytes(7737, 60);
      this.colors = this.midlet.readInts(21156, 8);
      System.gc();
      // 6784 bytes is exactly the 128×53 grid renderView fills; renderViews reuses its first 4464.
      this.cellTypes = new byte[3392 * 2];
      this.columnDepth = new int[128];
      this.viewImages = new Image[2];
      this.viewImages[0] = JavaGolfMIDlet.createBlankImage(124, 36);
      this.viewImages[1] = JavaGolfMIDlet.createBlankImage(64, 36);
      this.infoImage = JavaGolfMIDlet.createBlankImage(128, 69);
      System.gc();
      this.edgeTemp = new int[512 * 2];
      this.crossingXs = new int[64];
      final int[] ints = this.midlet.readInts(7814, 24);
      // The table holds two ints per icon, passed in order to createImageAt, so there are
      // ints.length / 2 icons; drawScene picks icons 0 to 2.
      this.clubIcons = new Image[ints.length >> 1];

      for (int i = 0; i < this.clubIcons.length; ++i)
      {
         this.clubIcons[i] = this.midlet.createImageAt(ints[i << 1], ints[(i << 1) + 1]);
      }

      this.spinnerImage = this.midlet.createImageAt(6741, 319);
   }

   /**
    * Parses the current player's hole from two data blocks, whose readBytes argument pairs sit at
    * levelData[index*4 .. index*4+3]. It smooths the outlines, derives the map scales and the tee
    * and hole points, and builds heightMap and shadeMap. With newHole set it also places the ball
    * on the tee, auto-aims, rolls the wind and advances hazardTimer.
    */
   public final void loadHole(final boolean newHole)
   {
      final byte[] data = this.midlet.readBytes(this.midlet.levelData[this.midlet.currentHoleIndex[this.curPlayer] << 2], this.midlet.levelData[(this.midlet.currentHoleIndex[this.curPlayer] << 2) + 1]);
      int pos = 0;
      int length = data.length;
      // The block's last byte is the polygon count, and the pin loop below stops one byte short of
      // it.
      this.holePolygons = new short[data[length - 1]][];
      int maxLength = 0;
      this.pinCount = 0;
      // Each bound is a little-endian 16-bit raw coordinate: the low byte comes first and the high
      // byte is shifted left 8.
      this.boundLeft = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      this.boundTop = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      this.boundRight = (data[pos++] & 255) + ((data[pos++] & 255) << 8);
      this.boundBottom = (data[pos++] & 255) + ((data[pos++] & 255) << 8);

      // Polygon layout: type, minX, minY, maxX, maxY, then the closed outline as x/y pairs
      for (int p = 0; p < this.holePolygons.length; ++p)
      {
         // A count byte n gives 7 + 2n shorts: the type, four bounding-box slots, n points, and
         // one closing copy of the first point.
         this.holePolygons[p] = new short[7 + ((data[pos++] & 255) << 1)];
         if (this.holePolygons[p].length > maxLength)
         {
            maxLength = this.holePolygons[p].length;
         }

         this.holePolygons[p][0] = (short) (data[pos++] & 255);

         for (int k = 5; k < 7; ++k)
         {
            // The first point is stored as an absolute value and multiplied by 16 into polygon
            // units.
            this.holePolygons[p][k] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8) << 4);
         }

         for (int k = 7; k < this.holePolygons[p].length - 2; k += 2)
         {
            int delta = data[pos++] & 255;
            // 136 is the byte whose two nibbles are both 8, which would encode a zero step, so it
            // serves as the escape for an absolute 16-bit point.
            if (delta == 136)
            {
               this.holePolygons[p][k] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8) << 4);
               this.holePolygons[p][k + 1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8) << 4);
            }
            else
            {
               // Otherwise the high nibble is the x step and the low nibble the y step, each minus
               // 8 and times 16, so one byte moves −8..7 raw units. Example: 154 has nibbles 9 and
               // 10, giving +1 raw unit in x and +2 in y.
               this.holePolygons[p][k] = (short) (this.holePolygons[p][k - 2] + ((delta >> 4) - 8 << 4));
               this.holePolygons[p][k + 1] = (short) (this.holePolygons[p][k - 1] + ((delta & 15) - 8 << 4));
            }
         }

         // Repeating the first point at the end lets every edge loop treat the last pair as an
         // ordinary segment end.
         this.holePolygons[p][this.holePolygons[p].length - 2] = this.holePolygons[p][5];
         this.holePolygons[p][this.holePolygons[p].length - 1] = this.holePolygons[p][6];
      }

      // Sized 7 + 4n from the longest raw outline of 7 + 2n, because smoothing turns n points into
      // 2n.
      this.projectedEdges = new int[7 + (maxLength - 7 >> 1 << 2)];

      // The remaining bytes up to the count byte are 4-byte aim points; their number is not
      // stored, so the loop reads until pos reaches that byte.
      while (pos != length - 1)
      {
         this.pinPositions[this.pinCount << 1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         this.pinPositions[(this.pinCount << 1) + 1] = (short) ((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         ++this.pinCount;
      }

      // The −1000 placeholders remain if no type-8 or type-7 polygon appears, and viewScale then
      // stays at 256.
      this.viewOffX = -1000;
      this.teeX = -1000;
      this.viewScale = 256;

      for (int p = 0; p < this.holePolygons.length; ++p)
      {
         int end = this.holePolygons[p].length - 2;
         // An outline with a single point besides its closing copy has end == 7 and is left
         // unsmoothed.
         if (end > 7)
         {
            // Smooth the outline with two extra points per segment on a cubic curve
            short[] smooth = new short[7 + (end - 5 >> 1 << 2)];

            for (int k = 0; k < 7; ++k)
            {
               smooth[k] = this.holePolygons[p][k];
            }

            for (int k = 7; k <= end; k += 2)
            {
               int prev = k - 2;
               int cur = k;
               // before and after wrap around the ring of points. For the first segment (k = 7),
               // before is end − 2, the last stored point; for the closing segment (k = end),
               // after is 7, the second point.
               int before = 7 + (k + end - 16) % (end - 5);
               int after = 7 + (k - 5) % (end - 5);
               short x0 = this.holePolygons[p][prev];
               short x1 = this.holePolygons[p][cur];
               short xb = this.holePolygons[p][before];
               short xn = this.holePolygons[p][after];
               short y0 = this.holePolygons[p][prev + 1];
               short y1 = this.holePolygons[p][cur + 1];
               short yb = this.holePolygons[p][before + 1];
               short yn = this.holePolygons[p][after + 1];
               // The tangent at x0 runs parallel to xb→x1, and its length is half the shorter of
               // the previous edge and this segment. f is that length over lenA in 1/256 units,
               // and the >> 9 supplies the halving.
               int lenA = sqrt((x1 - xb) * (x1 - xb) + (y1 - yb) * (y1 - yb));
               int lenB = sqrt((x0 - xn) * (x0 - xn) + (y0 - yn) * (y0 - yn));
               int segLen = sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));

               int c0x;
               int c0y;
               // A zero-length chord would divide by zero, so the control point then collapses
               // onto x0; the lenB branch does the same at x1.
               if (lenA != 0)
               {
                  int d = sqrt((xb - x0) * (xb - x0) + (yb - y0) * (yb - y0));
                  int f = ((d < segLen ? d : segLen) << 8) / lenA;
                  c0x = x0 + ((x1 - xb) * f >> 9);
                  c0y = y0 + ((y1 - yb) * f >> 9);
               }
               else
               {
                  c0x = x0;
                  c0y = y0;
               }

               int c1x;
               int c1y;
               if (lenB != 0)
               {
                  int d = sqrt((x1 - xn) * (x1 - xn) + (y1 - yn) * (y1 - yn));
                  int f = ((d < segLen ? d : segLen) << 8) / lenB;
                  c1x = x1 + ((x0 - xn) * f >> 9);
                  c1y = y1 + ((y0 - yn) * f >> 9);
               }
               else
               {
                  c1x = x1;
                  c1y = y1;
               }

               // These are the power-form coefficients of the cubic Bézier x0, c0, c1, x1, so x(u)
               // = x0 + dx1·u + dx2·u² + dx3·u³; dx3 is chosen so that u = 1 lands exactly on x1.
               int dx1 = 3 * (c0x - x0);
               int dx2 = 3 * (c1x - c0x) - dx1;
               int dx3 = x1 - x0 - dx1 - dx2;
               int dy1 = 3 * (c0y - y0);
               int dy2 = 3 * (c1y - c0y) - dy1;
               int dy3 = y1 - y0 - dy1 - dy2;

               for (int t = 1; t < 3; ++t)
               {
                  // u = t/2 is folded into the Horner evaluation by the >> 1 at each level. For
                  // segment j = (k − 7)/2, t = 1 writes the curve midpoint to slot 7 + 4j, and t =
                  // 2 writes x0 + dx1 + dx2 + dx3 = x1 to slot 9 + 4j.
                  smooth[5 + (k - 7 >> 1 << 2) + (t << 1)] = (short) (x0 + (t * (dx1 + (t * (dx2 + (t * dx3 >> 1)) >> 1)) >> 1));
                  smooth[6 + (k - 7 >> 1 << 2) + (t << 1)] = (short) (y0 + (t * (dy1 + (t * (dy2 + (t * dy3 >> 1)) >> 1)) >> 1));
               }
            }

            // The smoothed ring still starts at slot 5 and still ends with a copy of its first
            // point, because the last segment's t = 2 sample is that closing point.
            this.holePolygons[p] = smooth;
            end = this.holePolygons[p].length - 2;
         }

         // Box slots 1..4 start at the first point and widen over the rest; the closing copy at
         // end is skipped because it equals slot 5.
         this.holePolygons[p][1] = this.holePolygons[p][3] = this.holePolygons[p][5];
         this.holePolygons[p][2] = this.holePolygons[p][4] = this.holePolygons[p][6];

         for (int k = 7; k < end; k += 2)
         {
            if (this.holePolygons[p][k] < this.holePolygons[p][1])
            {
               this.holePolygons[p][1] = this.holePolygons[p][k];
            }
            else if (this.holePolygons[p][k] > this.holePolygons[p][3])
            {
               this.holePolygons[p][3] = this.holePolygons[p][k];
            }

            if (this.holePolygons[p][k + 1] < this.holePolygons[p][2])
            {
               this.holePolygons[p][2] = this.holePolygons[p][k + 1];
            }
            else if (this.holePolygons[p][k + 1] > this.holePolygons[p][4])
            {
               this.holePolygons[p][4] = this.holePolygons[p][k + 1];
            }
         }

         if (this.holePolygons[p][0] == 8)
         {
            // Type 8 frames the zoomed map. The box plus 64 polygon units is fitted into 64×36
            // pixels along whichever axis is the tighter fit.
            if ((this.holePolygons[p][3] - this.holePolygons[p][1] + 64) * 36 > (this.holePolygons[p][4] - this.holePolygons[p][2] + 64) * 64)
            {
               // 262144 / 4096 = 64, so (width + 64)·viewScale >> 12 comes to 64 pixels; the
               // height branch uses 147456 / 4096 = 36.
               this.viewScale = 262144 / (this.holePolygons[p][3] - this.holePolygons[p][1] + 64);
            }
            else
            {
               this.viewScale = 147456 / (this.holePolygons[p][4] - this.holePolygons[p][2] + 64);
            }

            // viewOffX/viewOffY are the zoom window's top-left corner in raw units. The form is
            // the box centre times 16 minus half the window (2097152 / viewScale is 32 pixels at
            // this scale), shifted right 8. The y form adds 256 first, which moves the window one
            // raw unit further along y.
            this.viewOffX = (this.holePolygons[p][3] + this.holePolygons[p][1] << 3) - 2097152 / this.viewScale >> 8;
            this.viewOffY = (this.holePolygons[p][4] + this.holePolygons[p][2] << 3) - 1179648 / this.viewScale + 256 >> 8;
         }
         else if (this.holePolygons[p][0] == 7)
         {
            // Type 7 sets the tee and type 6 the hole, from the box's maximum corner shifted from
            // polygon units into ball units.
            this.teeX = this.holePolygons[p][3] << 4;
            this.teeY = this.holePolygons[p][4] << 4;
         }
         else if (this.holePolygons[p][0] == 6)
         {
            this.holeX = this.holePolygons[p][3] << 4;
            this.holeY = this.holePolygons[p][4] << 4;
         }
      }

      // mapScale starts at 4 pixels per raw unit and shrinks to fit, since 31744 = 124·256 and
      // 9216 = 36·256. Example: bounds 100 raw units wide give 31744/100 = 317, and 100·317 >> 8 =
      // 123 pixels.
      this.mapScale = 1024;
      if ((this.boundRight - this.boundLeft) * this.mapScale > 31744)
      {
         this.mapScale = 31744 / (this.boundRight - this.boundLeft);
      }

      if ((this.boundBottom - this.boundTop) * this.mapScale > 9216)
      {
         this.mapScale = 9216 / (this.boundBottom - this.boundTop);
      }

      byte[] mapData = this.midlet.readBytes(this.midlet.levelData[(this.midlet.currentHoleIndex[this.curPlayer] << 2) + 2], this.midlet.levelData[(this.midlet.currentHoleIndex[this.curPlayer] << 2) + 3]);
      // The first two bytes give the grid size, and the heights follow at two per byte.
      this.mapWidth = mapData[0];
      this.mapHeight = mapData[1];
      this.heightMap = new byte[this.mapWidth * this.mapHeight];
      this.shadeMap = new byte[this.mapWidth * this.mapHeight];
      int index = 0;

      // Heights are packed as nibbles
      for (int row = 0; row < this.mapHeight; ++row)
      {
         for (int col = 0; col < this.mapWidth; ++col)
         {
            // Even cells take the low nibble and odd cells the high nibble of byte index/2 + 2. A
            // nibble v maps to v·25/2 − 94, so 0 → −94, 8 → 6 and 15 → 93.
            this.heightMap[index] = (byte) ((((index & 1) == 0 ? mapData[(index >> 1) + 2] & 15 : (mapData[(index >> 1) + 2] & 240) >> 4) * 25 >> 1) - 94);
            ++index;
         }
      }

      int[] weights = new int[9];
      // Weights for the 3×3 neighbourhood in row-major order. Each is sinDeg of its listed angle
      // plus the hole's parValues entry, and sinDeg returns 1024 times the cosine.
      int[] directions = new int[] {-135, -90, -45, 180, 0, 0, 135, 90, 45};
      short light = this.midlet.parValues[this.midlet.currentHoleIndex[this.curPlayer]];

      for (int k = 0; k < 9; ++k)
      {
         weights[k] = sinDeg(directions[k] + light);
      }

      int cell = 0;

      for (int row = 0; row < this.mapHeight; ++row)
      {
         for (int col = 0; col < this.mapWidth; ++col)
         {
            // Border cells lack a full neighbourhood and get the neutral value 32.
            if (row != 0 && col != 0 && row != this.mapHeight - 1 && col != this.mapWidth - 1)
            {
               // The centre height is subtracted once on top of its weighted term, and >> 12 turns
               // the 1024-scaled sum into an offset around 32.
               int sum = -this.heightMap[cell];

               for (int k = 0; k < 9; ++k)
               {
                  sum += weights[k] * this.heightMap[cell + (k % 3 - 1) + (k / 3 - 1) * this.mapWidth];
               }

               this.shadeMap[cell] = (byte) (32 + (sum >> 12));
               if (this.shadeMap[cell] < 0)
               {
                  this.shadeMap[cell] = 0;
               }
               else if (this.shadeMap[cell] > 64)
               {
                  this.shadeMap[cell] = 64;
               }

               // After clamping to 0..64, the mapping 64 − (64 − s)²/64 lifts the middle values:
               // 32 becomes 48, while 0 and 64 stay put.
               this.shadeMap[cell] = (byte) (64 - ((64 - this.shadeMap[cell]) * (64 - this.shadeMap[cell]) >> 6));
            }
            else
            {
               this.shadeMap[cell] = 32;
            }

            ++cell;
         }
      }

      if (newHole)
      {
         this.ballX[this.curPlayer] = this.teeX;
         this.ballY[this.curPlayer] = this.teeY;
         this.accuracy[this.curPlayer] = 100;
         // Player slot 2 also resets slot 3, whose stroke row drawScene uses when playerNo is 1.
         if (this.curPlayer == 2)
         {
            this.ballX[3] = this.teeX;
            this.ballY[3] = this.teeY;
            this.accuracy[3] = 100;
         }

         // autoAim reads ballX/ballY, so it must come after the ball is placed on the tee.
         this.autoAim();
         // The first byte of the player's windData pair is the wind strength, 1..16. The second
         // is the wind direction in 4-degree steps, 0..89, so 0..356 degrees.
         this.windData[this.curPlayer << 1] = (byte) (this.randomMask(16) + 1);
         this.windData[(this.curPlayer << 1) + 1] = (byte) this.randomBelow(90);
         // hazardTimer moves one step toward zero per new hole, so a positive value lasts that
         // many holes and a negative value is a waiting period.
         if (this.hazardTimer[this.curPlayer] > 0)
         {
            --this.hazardTimer[this.curPlayer];
         }
         else if (this.hazardTimer[this.curPlayer] < 0)
         {
            ++this.hazardTimer[this.curPlayer];
         }

         // A timer that has reached zero rolls again. With a chance c per 5000 it starts a run of
         // randomMask(2) + 3c/2048 holes, otherwise a wait of 1 to 8 holes. With c = 1536 the run
         // lasts 2 or 3 holes; at c = 512 it can be 0, which rolls again on the next hole.
         if (this.hazardTimer[this.curPlayer] == 0)
         {
            int chance = 1536;
            Calendar calendar = Calendar.getInstance();
            if (calendar != null)
            {
               // Calendar.MONTH is 0-based. The chance per 5000 becomes 1536 plus a
               // sinDeg seasonal swing of up to ±1024, which peaks when month*30 - 60 is near 0,
               // that is in the third month.
               chance += sinDeg(calendar.get(Calendar.MONTH) * 30 - 60);
            }

            if (this.randomBelow(5000) < chance)
            {
               this.hazardTimer[this.curPlayer] = (byte) (this.randomMask(2) + (chance * 3 >> 11));
            }
            else
            {
               this.hazardTimer[this.curPlayer] = (byte) -(this.randomMask(8) + 1);
            }
         }

         // During a run, winds below 12 get 0..3 added, so they top out at 14.
         if (this.hazardTimer[this.curPlayer] > 0 && this.windData[this.curPlayer << 1] < 12)
         {
            this.windData[this.curPlayer << 1] += this.randomMask(4);
         }
      }

      // Both paths end here so that terrain matches the ball's spot; lastAim = −100000 makes
      // handleInput's aim check see a large change and re-render.
      this.locateTerrain();
      this.lastAim = -100000;
   }

   /**
    * Releases the outline arrays and the projection buffer; the null check makes a second call
    * harmless.
    */
   public final void unloadHole()
   {
      if (this.holePolygons != null)
      {
         for (int i = 0; i < this.holePolygons.length; ++i)
         {
            if (this.holePolygons[i] != null)
            {
               this.holePolygons[i] = null;
            }
         }

         this.holePolygons = null;
         this.projectedEdges = null;
      }
   }

   /**
    * Paints both overhead images: view 0 is the whole bounds at mapScale (up to 124×36), and view
    * 1 is the 64×36 zoom window at viewScale. For each view it fills cellTypes by scanline from
    * every polygon, then colours each pixel from its cell type, shadeMap and noise, drawing runs
    * of equal colour as single lines. It finishes by rendering the first-person view, so loadHole
    * must already have run.
    */
   public final void renderViews()
   {
      for (int view = 0; view < 2; view++)
      {
         // 4464 = 124×36, the largest grid either view uses.
         for (int k = 0; k < 4464; k++)
         {
            this.cellTypes[k] = 0;
         }

         int width;
         int scale;
         int originX;
         int originY;
         // Origins are in polygon units; a polygon point p maps to pixel (p − origin)·scale >> 12.
         if (view == 1)
         {
            width = 64;
            scale = this.viewScale;
            originX = this.viewOffX << 4;
            originY = this.viewOffY << 4;
         }
         else
         {
            width = (this.boundRight - this.boundLeft) * this.mapScale >> 8;
            scale = this.mapScale;
            originX = this.boundLeft << 4;
            originY = this.boundTop << 4;
         }

         // Rasterize every polygon into the cell grid with an even-odd scanline fill
         for (int p = 0; p < this.holePolygons.length; ++p)
         {
            int left = (this.holePolygons[p][1] - originX) * scale >> 12;
            int top = (this.holePolygons[p][2] - originY) * scale >> 12;
            int right = (this.holePolygons[p][3] - originX) * scale >> 12;
            int bottom = (this.holePolygons[p][4] - originY) * scale >> 12;

            // A type-6 polygon is reduced to one cell at its box's top-left corner, where the
            // painting loop draws the flag.
            if (this.holePolygons[p][0] == 6)
            {
               this.cellTypes[top * width + left] = 6;
            }
            else if (left < width && top < 36 && right >= 0 && bottom >= 0)
            {
               // Boxes partly off the image are clamped so the fill stays inside the width×36
               // grid.
               if (left < 0)
               {
                  left = 0;
               }

               if (top < 0)
               {
                  top = 0;
               }

               if (right >= width)
               {
                  right = width - 1;
               }

               if (bottom >= 36)
               {
                  bottom = 35;
               }

               int end = this.holePolygons[p].length - 2;

               for (int k = 3; k < end; k += 2)
               {
                  // Outline points from slot 5 on are copied to edgeTemp starting at index 2. They
                  // use doubled pixel coordinates relative to left/top, with x made odd by −1 and
                  // y by +1, so no vertex falls exactly on a scanline.
                  this.edgeTemp[k - 1] = (((this.holePolygons[p][k + 2] - originX) * scale >> 12) - left << 1) - 1;
                  this.edgeTemp[k] = (((this.holePolygons[p][k + 3] - originY) * scale >> 12) - top << 1) + 1;
               }

               for (int row = top; row <= bottom; ++row)
               {
                  int gap = 999;
                  int crossings = 0;
                  // Every y drops by 2 per row, which moves the scanline down one pixel.
                  // edgeTemp[3], the first point's y, is lowered before the loop so the first edge
                  // compares two values that have both moved.
                  this.edgeTemp[3] -= 2;

                  for (int k = 5; k < end; k += 2)
                  {
                     this.edgeTemp[k] -= 2;
                     // An edge crosses the scanline when its ends have opposite signs. Edges with
                     // both x values at or left of the span start are skipped, because only
                     // crossings to the right count.
                     if (this.edgeTemp[k - 2] * this.edgeTemp[k] < 0 && (this.edgeTemp[k - 3] > 0 || this.edgeTemp[k - 1] > 0))
                     {
                        // Linear interpolation of the edge's x where its y is zero, still in
                        // doubled units.
                        int cross = this.edgeTemp[k - 3] - (this.edgeTemp[k - 1] - this.edgeTemp[k - 3]) * this.edgeTemp[k - 2] / (this.edgeTemp[k] - this.edgeTemp[k - 2]);
                        if (cross > 0)
                        {
                           this.crossingXs[crossings] = cross;
                           ++crossings;
                           if (cross < gap)
                           {
                              gap = cross;
                           }
                        }
                     }
                  }

                  if (crossings != 0)
                  {
                     int total = crossings;

                     for (int col = left; col <= right; ++col)
                     {
                        int lastGap = gap;
                        int lastCol = col;

                        // An odd number of crossings to the right means the current column is
                        // inside, so cells are filled up to the nearest crossing, two doubled
                        // units per column.
                        if ((crossings & 1) == 1)
                        {
                           for (; gap >= 0 && col <= right; col++, gap -= 2)
                           {
                              this.cellTypes[row * width + col] = (byte) this.holePolygons[p][0];
                           }
                        }

                        // After an outside stretch this jumps half the gap to the next crossing;
                        // the for-loop increment then adds one more column.
                        col += gap + 1 >> 1;
                        if (crossings != 1)
                        {
                           gap = 999;

                           // The nearest crossing right of the new column becomes the next gap,
                           // and crossings just passed are removed from the count, which flips
                           // inside/outside parity. With only one crossing left nothing follows
                           // it, so the row ends.
                           for (int c = 0; c < total; ++c)
                           {
                              int d = this.crossingXs[c] - (col + 1 - left << 1);
                              if (d > 0 && d < gap)
                              {
                                 gap = d;
                              }
                              else if (d <= 0 && d >= lastGap + (lastCol - col - 1 << 1))
                              {
                                 --crossings;
                              }
                           }
                        }
                        else
                        {
                           col = right;
                        }
                     }
                  }
               }
            }
         }

         Graphics g = this.viewImages[view].getGraphics();
         int row = 0;
         int cell = 0;
         // mapY and mapX advance in ball units, 65536/scale per pixel; >> 3 gives heightMap units,
         // where one cell is 256.
         int mapY = originY << 4;

         while (row < 36)
         {
            // Clamping to mapHeight·256 − 257 keeps the cell index and its +1 neighbour inside the
            // grid.
            int hy = mapY >> 3;
            if (hy > (this.mapHeight << 8) - 257)
            {
               hy = (this.mapHeight << 8) - 257;
            }

            int stripes = 0;

            // Sixteen samples across one pixel height test which half of a 1024-unit band each
            // falls in. stripes counts those in the lower half, and the type-1 colour brightens
            // with it, giving smooth-edged stripes 2 raw units wide.
            for (int k = 0; k < 16; ++k)
            {
               if ((mapY + k * 4096 / scale & 1023) < 512)
               {
                  ++stripes;
               }
            }

            int fairwayColor = 10083669 + stripes * 131586;
            int runColor = -1;
            int runLength = 0;
            int col = 0;
            int mapX = originX << 4;

            while (col < width)
            {
               if (this.cellTypes[cell] == 6)
               {
                  // Flag height grows with the zoom but never drops below 8 pixels; the flag
                  // widens up to its middle row and narrows after it.
                  int flagHeight = scale * 3 >> 8;
                  if (flagHeight < 8)
                  {
                     flagHeight = 8;
                  }

                  g.setColor(16777215);
                  g.drawLine(col, row, col, row - flagHeight);
                  int flagSize = flagHeight >> 2;
                  g.setColor(16711680);

                  for (int k = 0; k < flagSize; ++k)
                  {
                     if (k <= flagSize >> 1)
                     {
                        g.drawLine(col, row - flagHeight + k, col + (k * 5 >> 1) + 1, row - flagHeight + k);
                     }
                     else
                     {
                        g.drawLine(col, row - flagHeight + k, col + ((flagSize - 1 - k) * 5 >> 1) + 1, row - flagHeight + k);
                     }
                  }
               }
               else
               {
                  int color = 0;
                  int base = -1;
                  switch (this.cellTypes[cell])
                  {
                     case 0:
                        base = 7842406;
                        // Type 0 takes another base when the cell up and to the left is type 5,
                        // and types 2 and 3 change where that neighbour differs from them. The row
                        // and col guards keep cell − width − 1 inside the grid.
                        if (row > 0 && col > 0 && this.cellTypes[cell - width - 1] == 5)
                        {
                           base = 5733963;
                        }
                        break;
                     case 1:
                        base = fairwayColor;
                        break;
                     case 2:
                        base = 16777198;
                        if (row != 0 && col != 0 && this.cellTypes[cell - width - 1] == 2)
                        {
                           break;
                        }

                        base = 14277067;
                        break;
                     case 3:
                     {
                        int water;
                        // One type-3 pixel in eight gets a random colour between two ends instead
                        // of the fixed one.
                        if (this.randomMask(8) == 6)
                        {
                           int shimmer = this.randomMask(256);
                           water = 41 + (87 * shimmer >> 8) << 16 | 137 + (55 * shimmer >> 8) << 8 | 255;
                        }
                        else
                        {
                           water = 2722303;
                        }

                        if (row > 0 && col > 0 && this.cellTypes[cell - width - 1] != 3)
                        {
                           // The mask clears the low two bits of each channel, so multiplying the
                           // whole int by 3 and shifting right 2 scales every channel by exactly
                           // 3/4 without disturbing its neighbour.
                           water = (water & 16579836) * 3 >> 2;
                        }

                        color = water;
                        base = -1;
                        break;
                     }
                     case 4:
                        if (this.randomMask(4) == 3)
                        {
                           base = 8947848 + 1118481 * (this.randomMask(256) >> 3 & 3);
                           break;
                        }

                        base = 13421772;
                        break;
                     case 5:
                     {
                        int shade = this.randomMask(256);
                        color = 29 + (50 * shade >> 8) << 16 | 51 + (39 * shade >> 8) << 8 | 20 + (37 * shade >> 8);
                        break;
                     }
                     case 8:
                        base = 13434675;
                        break;
                     case 9:
                        // Type 9 is a pixel checkerboard of two colours chosen by the parity of
                        // row + col.
                        color = (row + col & 1) == 0 ? 3368448 : 7824964;
                        break;
                     case 10:
                        base = 5605427;
                        break;
                     default:
                        break;
                  }

                  // Types with a base colour are lit from shadeMap, interpolated bilinearly at the
                  // pixel's map point; types 3, 5 and 9 set a finished colour and skip this step.
                  if (base != -1)
                  {
                     int hx = mapX >> 3;
                     if (hx > (this.mapWidth << 8) - 257)
                     {
                        hx = (this.mapWidth << 8) - 257;
                     }

                     int idx = (hy >> 8) * this.mapWidth + (hx >> 8);
                     int shade = this.shadeMap[idx] + ((this.shadeMap[idx + 1] - this.shadeMap[idx]) * (hx & 255) >> 8);
                     // The mask keeps each channel's top four bits, so after >> 4 a channel is at
                     // most 15. The multiplier 12 + (shade + 8 + noise)/16 stays at or below 16,
                     // so no channel carries into the next, giving roughly 75% to 100% brightness.
                     color = ((base & 15790320) >> 4) * (12 + (shade + ((this.shadeMap[idx + this.mapWidth] + ((this.shadeMap[idx + this.mapWidth + 1] - this.shadeMap[idx + this.mapWidth]) * (hx & 255) >> 8) - shade) * (hy & 255) >> 8) + 8 + this.randomMask(8) >> 4));
                  }

                  // Equal neighbouring colours extend the current run; a change draws the finished
                  // run as one horizontal line, which keeps drawLine calls down.
                  if (color != runColor)
                  {
                     if (runLength != 0)
                     {
                        g.setColor(runColor);
                        g.drawLine(col - runLength, row, col - 1, row);
                     }

                     runColor = color;
                     runLength = 1;
                  }
                  else
                  {
                     ++runLength;
                  }
               }

               ++col;
               ++cell;
               mapX += 65536 / scale;
            }

            // The row's last run is drawn here, since no colour change follows it.
            g.setColor(runColor);
            g.drawLine(col - runLength, row, col - 1, row);
            if ((row & 3) == 0)
            {
               // Every fourth row reports 10 + row·90/35 percent, which reaches 100 at row 35.
               this.midlet.showProgress(10 + row * 90 / 35);
            }

            ++row;
            mapY += 65536 / scale;
         }
      }

      this.renderView();
   }

   /**
    * Draws the first-person view into infoImage. Polygons are projected relative to the ball along
    * the aim and filled into the 128×53 cellTypes grid with ragged edges. Rows are then ray-cast
    * over heightMap from row 0 (distance 409600) down to row 52, building vertical colour runs per
    * column plus flags and tree sprites. random is seeded from the camera spot, so renders at one
    * spot produce the same noise.
    */
   public final void renderView()
   {
      System.gc();
      this.idleFrames = 0;
      short par = this.midlet.parValues[this.midlet.currentHoleIndex[this.curPlayer]];
      Graphics g = this.infoImage.getGraphics();
      int dirX = cosDeg(this.aimAngle[this.curPlayer]);
      int dirY = -sinDeg(this.aimAngle[this.curPlayer]);
      // The 28-pixel band above the terrain is filled with colors[1] during a hazard run and with
      // colors[0] otherwise.
      g.setColor(this.colors[this.hazardTimer[this.curPlayer] > 0 ? 1 : 0]);
      g.fillRect(0, 0, 128, 28);

      for (int k = 0; k < 6784; ++k)
      {
         this.cellTypes[k] = 0;
      }

      // ballHeight is reset to ground level in doubled units, and groundLevel, the height all
      // lifts are measured from, is the ground under the ball.
      this.ballHeight = this.heightAt(this.ballX[this.curPlayer], this.ballY[this.curPlayer]) << 1;
      this.groundLevel = this.ballHeight >> 1;
      this.camX = this.ballX[this.curPlayer];
      this.camY = this.ballY[this.curPlayer];
      this.random.setSeed(this.camX * 7 + this.camY * 12299);
      int holeCell = -1;

      // Project every polygon into screen space and fill it into the 128x53 cell grid
      for (int p = 0; p < this.holePolygons.length; ++p)
      {
         this.projectedEdges[0] = this.holePolygons[p][0];
         int length = this.holePolygons[p].length;

         for (int k = 5; k < length; k += 2)
         {
            // dx/dy are in ball units. dirX and dirY are the aim's sine and minus its cosine, so
            // depth counts quarter ball units along the aim, and the camera sits 5120 of them (5
            // raw units) behind the ball.
            int dx = (this.holePolygons[p][k] << 4) - this.camX;
            int dy = (this.holePolygons[p][k + 1] << 4) - this.camY;
            int side = -dx * dirY + dy * dirX >> 8;
            int depth = (dx * dirX + dy * dirY >> 8) + 5120;
            // Points behind the camera are pushed to depth 64 so the divisions below stay
            // positive.
            if (depth <= 0)
            {
               depth = 64;
            }

            // x = 64 + side·100/depth centres the view on column 64. y = 52428800/depth is the
            // screen row times 256, so a point at the ball (depth 5120) lands on row 40.
            this.projectedEdges[k] = 64 + (side * 1 >> 16) + side * 100 / depth;
            this.projectedEdges[k + 1] = 52428800 / depth;
         }

         int left = this.projectedEdges[5];
         int right = left;
         int top = this.projectedEdges[6] >> 8;
         int bottom = top;
         length -= 2;

         for (int k = 7; k < length; k += 2)
         {
            if (this.projectedEdges[k] < left)
            {
               left = this.projectedEdges[k];
            }
            else if (this.projectedEdges[k] > right)
            {
               right = this.projectedEdges[k];
            }

            if (this.projectedEdges[k + 1] >> 8 < top)
            {
               top = this.projectedEdges[k + 1] >> 8;
            }
            else if (this.projectedEdges[k + 1] >> 8 > bottom)
            {
               bottom = this.projectedEdges[k + 1] >> 8;
            }
         }

         // A type-6 polygon records only one cell, which is written after all fills; type 7 is
         // never filled here.
         if (this.projectedEdges[0] == 6)
         {
            if (left >= 0 && left < 128 && top < 53)
            {
               holeCell = top * 128 + left;
            }
         }
         else if (left < 128 && top < 53 && right >= 0 && this.projectedEdges[0] != 7)
         {
            if (left < 0)
            {
               left = 0;
            }

            if (right >= 128)
            {
               right = 127;
            }

            if (bottom >= 53)
            {
               bottom = 52;
            }

            // The doubled layout matches renderViews, but y keeps its 8 fraction bits, so one row
            // is 512 and the loop lowers every y by 512 per row.
            for (int k = 3; k < length; k += 2)
            {
               this.edgeTemp[k - 1] = (this.projectedEdges[k + 2] - left << 1) - 1;
               this.edgeTemp[k] = (this.projectedEdges[k + 3] - (top << 8) << 1) + 1;
            }

            for (int row = top; row <= bottom; ++row)
            {
               int gap = 999;
               int crossings = 0;
               this.edgeTemp[3] -= 512;

               for (int k = 5; k < length; k += 2)
               {
                  this.edgeTemp[k] -= 512;
                  if ((this.edgeTemp[k - 2] < 0 && this.edgeTemp[k] > 0 || this.edgeTemp[k - 2] > 0 && this.edgeTemp[k] < 0) && (this.edgeTemp[k - 3] > 0 || this.edgeTemp[k - 1] > 0))
                  {
                     int edgeDx = this.edgeTemp[k - 1] - this.edgeTemp[k - 3];
                     int edgeY = this.edgeTemp[k - 2];
                     int edgeDy = this.edgeTemp[k] - this.edgeTemp[k - 2];

                     // Scale down to keep the product within int range
                     while ((edgeDx > 1024 || edgeDx < -1024) && edgeDy > 1)
                     {
                        edgeDx >>= 1;
                        edgeDy >>= 1;
                     }

                     while ((edgeY > 1024 || edgeY < -1024) && edgeDy > 1)
                     {
                        edgeY >>= 1;
                        edgeDy >>= 1;
                     }

                     int cross = this.edgeTemp[k - 3] - edgeDx * edgeY / edgeDy;
                     if (cross > 0)
                     {
                        this.crossingXs[crossings] = cross;
                        ++crossings;
                        if (cross < gap)
                        {
                           gap = cross;
                        }
                     }
                  }
               }

               if (crossings != 0)
               {
                  int total = crossings;
                  int col = left;
                  int cell = row * 128 + col;

                  while (col <= right)
                  {
                     int lastGap = gap;
                     int lastCol = col;

                     if ((crossings & 1) == 1)
                     {
                        // run is the number of cells up to the next crossing, cut at the grid's
                        // right edge.
                        int run = 128 - col < gap + 1 >> 1 ? 128 - col : gap + 1 >> 1;
                        if (run > 0)
                        {
                           int jitter = 0;
                           // Types 5, 1, 9, 4 and 10 get up to 2 random cells added on each side
                           // of a run and type 2 up to 1, roughening their edges. shift is capped
                           // at col and extra at the cells left, so runs stay within columns
                           // 0..127.
                           if (this.projectedEdges[0] != 5 && this.projectedEdges[0] != 1 && this.projectedEdges[0] != 9 && this.projectedEdges[0] != 4 && this.projectedEdges[0] != 10)
                           {
                              if (this.projectedEdges[0] == 2)
                              {
                                 jitter = 2;
                              }
                           }
                           else
                           {
                              jitter = 3;
                           }

                           if (jitter != 0)
                           {
                              int shift = this.randomBelow(jitter);
                              if (shift > col)
                              {
                                 shift = col;
                              }

                              col -= shift;
                              cell -= shift;
                              int extended = run + shift;
                              int extra = this.randomBelow(jitter);
                              if (extra > 128 - col - extended)
                              {
                                 extra = 128 - col - extended;
                              }

                              run = extended + extra;
                           }

                           col += run;

                           while (run > 0)
                           {
                              this.cellTypes[cell] = (byte) this.projectedEdges[0];
                              ++cell;
                              --run;
                           }
                        }
                     }
                     else
                     {
                        col += gap + 1 >> 1;
                        cell += gap + 1 >> 1;
                     }

                     if (crossings != 1)
                     {
                        gap = 4096;

                        for (int c = 0; c < total; ++c)
                        {
                           int d = this.crossingXs[c] - (col + 1 - left << 1);
                           if (d > 0 && d < gap)
                           {
                              gap = d;
                           }
                           else if (d <= 0 && d >= lastGap + (lastCol - col - 1 << 1))
                           {
                              --crossings;
                           }
                        }
                     }
                     else
                     {
                        col = right;
                     }

                     ++col;
                     ++cell;
                  }
               }
            }
         }
      }

      // The hole cell is written last, so polygons filled later cannot overwrite it.
      if (holeCell != -1)
      {
         this.cellTypes[holeCell] = 6;
      }

      int[] rayX = new int[2];
      int[] rayY = new int[2];
      int[] stepX = new int[2];
      int[] stepY = new int[2];
      int noise = 0;
      int noiseCount = 7;
      int[] darken = new int[] {7, 1, 3, 7, 7, 7, 0, 0, 1, 7, 3};
      // Three sprite shape tables with 5 bytes per primitive, and their colour tables; each render
      // reads them again.
      byte[][] treeShapes = new byte[][] {this.midlet.readBytes(20115, 170), this.midlet.readBytes(20285, 170), this.midlet.readBytes(20455, 85)};
      int[][] treeColors = new int[][] {this.midlet.readInts(20540, 16), this.midlet.readInts(20556, 16), this.midlet.readInts(20572, 16)};
      int[] colorSteps;
      int[] colorBases;
      // During a hazard run a second pair of per-type colour tables is used; a cell's colour is
      // base plus step times a tint.
      if (this.hazardTimer[this.curPlayer] > 0)
      {
         colorSteps = this.midlet.readInts(21000, 52);
         colorBases = this.midlet.readInts(21104, 52);
      }
      else
      {
         colorSteps = this.midlet.readInts(20948, 52);
         colorBases = this.midlet.readInts(21052, 52);
      }

      for (int k = 0; k < 128; ++k)
      {
         this.columnDepth[k] = 0;
         this.lineTops[k] = 999;
      }

      // Terrain rows are drawn 24 pixels below the image top, under the band filled earlier.
      g.translate(0, 24);

      // Ray-cast the terrain row by row from near to far
      for (int row = 0; row < 53; ++row)
      {
         int scale = 0;
         int ray = 0;
         // Row r samples distance 204800/r (row 0 uses 409600), the inverse of the projection row
         // = 204800/depth. scale = 819200/dist therefore equals 4r; for example, row 10 is at
         // distance 20480 with scale 40.
         int dist = row + ray == 0 ? 409600 : 204800 / (row + ray);
         // spread places the row's first sample 64 column steps to the left of the aim line, and
         // stepX/stepY move it one column to the right each time. The step is 65536/(1 + 32r), so
         // steps shrink as rows come nearer.
         int spread = -64 * (65536 / (1 + 6553600 / dist));
         rayX[ray] = ((dist - 5120) * dirX - spread * dirY >> 8) + (this.camX << 4);
         rayY[ray] = ((dist - 5120) * dirY + spread * dirX >> 8) + (this.camY << 4);
         int step = spread / -64;
         stepX[ray] = -step * dirY >> 8;
         stepY[ray] = step * dirX >> 8;
         if (ray == 0)
         {
            scale = 819200 / dist;
         }

         // fog runs from 0 to 252, and fade = 256 − (256 − fog)²/256 goes from 0 at row 0 to 256
         // at row 52 (row 26 gives 190), so lower rows move further along their colour ramp.
         int fog = row * 257 / 53;
         int fade = 256 - ((256 - fog) * (256 - fog) >> 8);
         int col = 0;

         while (col < 128)
         {
            // The ray position is in 1/16 ball units, so >> 7 gives heightMap units; clamping
            // keeps the four samples inside the grid.
            int hx = rayX[0] >> 7;
            if (hx < 0)
            {
               hx = 0;
            }
            else if (hx > (this.mapWidth << 8) - 257)
            {
               hx = (this.mapWidth << 8) - 257;
            }

            int hy = rayY[0] >> 7;
            if (hy < 0)
            {
               hy = 0;
            }
            else if (hy > (this.mapHeight << 8) - 257)
            {
               hy = (this.mapHeight << 8) - 257;
            }

            int idx = (hy >> 8) * this.mapWidth + (hx >> 8);
            int h0 = (this.heightMap[idx] << 4) + ((this.heightMap[idx + 1] - this.heightMap[idx]) * (hx & 255) >> 4);
            // lift is the height above groundLevel in pixels: the bilinear height with 8 fraction
            // bits, minus groundLevel·256, times scale >> 15. This matches drawScene's (height −
            // groundLevel)·zoom >> 7.
            int lift = ((((this.heightMap[idx + this.mapWidth] << 4) + ((this.heightMap[idx + this.mapWidth + 1] - this.heightMap[idx + this.mapWidth]) * (hx & 255) >> 4) - h0) * (hy & 255) >> 4) + (h0 << 4) - (this.groundLevel << 8)) * scale >> 15;
            // Capping lift at row − 44 keeps the drawn row, row − lift, at 44 or above, the last
            // terrain row in the image.
            if (lift < row - 44)
            {
               lift = row - 44;
            }

            // A sample is drawn only if it sits lower on screen than the previous row's sample in
            // the same column, or if it is on row 0; higher samples count as hidden.
            if (row == 0 || row - lift > this.columnDepth[col])
            {
               int s0 = this.shadeMap[idx] + ((this.shadeMap[idx + 1] - this.shadeMap[idx]) * (hx & 255) >> 8);
               int shade = s0 + ((this.shadeMap[idx + this.mapWidth] + ((this.shadeMap[idx + this.mapWidth + 1] - this.shadeMap[idx + this.mapWidth]) * (hx & 255) >> 8) - s0) * (hy & 255) >> 8) + 7;
               // Noise is used 4 bits at a time: noise shifts right 4 per use, and a fresh random
               // int is taken each time the wrapping counter returns to 0, with two uses per
               // sample.
               int nextCount = noiseCount + 1 & 7;
               int bits;
               if (nextCount == 0)
               {
                  bits = this.random.nextInt();
               }
               else
               {
                  bits = noise >> 4;
               }

               int tint = fade + (bits & 15) >> 4;
               byte type = this.cellTypes[row * 128 + col];
               byte colorType = type;
               int light = shade;
               if (colorType == 1)
               {
                  // Type 1 alternates colour entries 11 and 12 by bit 12 of the ray's y, which
                  // gives bands across map y.
                  colorType = (byte) (11 + (rayY[0] >> 12 & 1));
               }

               int color = colorBases[colorType] + colorSteps[colorType] * tint;
               if (colorType == 3)
               {
                  // Type 3 mixes toward 16777215 by 0 to 3 sixteenths chosen by noise, and uses
                  // the fixed light 64 instead of the terrain shade.
                  color += ((16777215 - color & ~0xf0f0f) >> 4) * ((bits & 15) >> 2);
                  light = 64;
               }
               else if (colorType == 8)
               {
                  // Type 8 is darkened where its masked ray coordinates match, giving grid lines,
                  // and gets flatter lighting of 48 + shade/4.
                  if ((rayY[0] & 3584) == 2048 || (rayX[0] & 3584) == 2048)
                  {
                     color -= 1118481;
                  }

                  light = 48 + (shade >> 2);
               }

               noiseCount = nextCount + 1 & 7;
               if (noiseCount == 0)
               {
                  noise = this.random.nextInt();
               }
               else
               {
                  noise = bits >> 4;
               }

               // Light minus the type's darken value and its noise-masked bits, divided by 8 and
               // plus 8, multiplies channels already cut to 0..15, so the multiplier is at most
               // 16.
               int shaded = ((color & 15790320) >> 4) * (8 + (light - darken[type] - (noise & darken[type]) >> 3));
               // Each column keeps one open vertical run. On a colour change the old run is drawn
               // from its top down to this sample, if it starts above the previous sample, and the
               // new run begins just below the previous sample.
               if (shaded != this.lineColors[col])
               {
                  if (this.lineTops[col] < this.columnDepth[col] + 1)
                  {
                     g.setColor(this.lineColors[col]);
                     g.drawLine(col, this.lineTops[col], col, row - lift);
                  }

                  this.lineColors[col] = shaded;
                  this.lineTops[col] = this.columnDepth[col] + 1;
               }
               else if (this.columnDepth[col] + 1 < this.lineTops[col])
               {
                  this.lineTops[col] = this.columnDepth[col] + 1;
               }
            }

            byte cellType = this.cellTypes[row * 128 + col];
            // At a hole cell the column's open run is drawn and closed with 999. A pole is drawn
            // with height 35·scale/256 (at least 8) and width height/20 (at least 1); row 40, with
            // scale 160, gives a 21-pixel pole one pixel wide.
            if (cellType == 6)
            {
               g.setColor(this.lineColors[col]);
               g.drawLine(col, this.lineTops[col], col, row - lift);
               this.lineTops[col] = 999;
               int poleHeight = 35 * scale >> 8;
               if (poleHeight < 8)
               {
                  poleHeight = 8;
               }

               int poleWidth = poleHeight / 20;
               if (poleWidth == 0)
               {
                  poleWidth = 1;
               }

               // If the hole lies below the previous sample, the pole base moves halfway back
               // toward that sample.
               int base = row - lift;
               if (base > this.columnDepth[col])
               {
                  base = base + this.columnDepth[col] >> 1;
               }

               for (int k = 0; k < poleWidth; ++k)
               {
                  g.setColor(1052688 * (((poleWidth - 1 - k << 1) + 1 << 1) / poleWidth + 12));
                  g.drawLine(col - (poleWidth >> 1) + k, base, col - (poleWidth >> 1) + k, base - poleHeight);
               }

               if (poleWidth > 1)
               {
                  g.setColor(6710886);
                  g.drawLine(col - (poleWidth >> 1) - 1, base, col - (poleWidth >> 1) + poleWidth, base);
               }

               int flagSize = (poleHeight + 2) / 5;
               g.setColor(16711680);

               for (int k = 0; k < flagSize; ++k)
               {
                  if (k <= flagSize >> 1)
                  {
                     g.drawLine(col, base - poleHeight + k, col + (k * 5 >> 1) + 1, base - poleHeight + k);
                  }
                  else
                  {
                     g.drawLine(col, base - poleHeight + k, col + ((flagSize - 1 - k) * 5 >> 1) + 1, base - poleHeight + k);
                  }
               }
            }
            else if ((cellType == 5 || cellType == 9) && row < 39 && this.randomBelow((scale * scale * 9216 >> 18) + 12) < 6)
            {
               // Types 5 and 9 above row 39 spawn a sprite with chance 6 in (scale²·9216 >> 18) +
               // 12. That is one in two at row 1 (scale 4) but 6 in 824 at row 38 (scale 152), so
               // near rows get sparse, large sprites.
               switch (cellType)
               {
                  case 5:
                  case 9:
                  {
                     // Sprite size is 12·scale times a random 224..287/256. Shape coordinates run
                     // 0..255, with x centred on 128 and the base at y 240, and are scaled by size
                     // >> 13.
                     int size = (96 * scale >> 3) * (224 + this.randomMask(64)) >> 8;
                     int shape;
                     if (cellType == 5)
                     {
                        // randomBelow(255) >> 7 picks shape 0 or 1 for type 5; type 9 uses shape
                        // 2.
                        shape = this.randomBelow(255) >> 7;
                     }
                     else
                     {
                        shape = 2;
                     }

                     int rectFrom = treeColors[shape][0] & 15790320;
                     int rectTo = treeColors[shape][1] & 15790320;
                     int blobFrom = treeColors[shape][2] & 15790320;
                     int blobTo = treeColors[shape][3] & 15790320;

                     // Each shape entry: kind, x, y, width, height
                     for (int k = 0; k < treeShapes[shape].length; k += 5)
                     {
                        byte kind = treeShapes[shape][k];
                        int px = treeShapes[shape][k + 1] & 255;
                        int py = treeShapes[shape][k + 2] & 255;
                        int pw = treeShapes[shape][k + 3] & 255;
                        int ph = treeShapes[shape][k + 4] & 255;
                        // Kinds 3 and above are drawn as a cluster of discs, and lower kinds as
                        // one filled rectangle.
                        if (kind >= 3)
                        {
                           int diameter = pw + ph >> 1;
                           int inverse = 65536 / diameter;
                           // Disc count grows with size·diameter² >> 20, and fewer than 8
                           // collapses to a single disc. Discs are placed from the outside in as
                           // offset shrinks with b, each at a random angle with a colour shifted
                           // by that angle, its offset and the centre.
                           int blobs = size * diameter * diameter >> 20;
                           if (blobs < 8)
                           {
                              blobs = 1;
                           }

                           int blobSize = (diameter * size >> 13) / sqrt(blobs) + 1 + scale / 80;
                           int radius = diameter * (blobs - 1) / (blobs << 1);
                           int count = (blobs - 1 << 1) + 1;
                           int centerX = px + (diameter >> 1);
                           int centerY = py + (diameter >> 1);

                           for (int b = 0; b < count; ++b)
                           {
                              int r = this.randomMask(256);
                              int offset = radius * (count - 1 - b) / count;
                              int tri = r << 1;
                              if (tri > 256)
                              {
                                 tri = 512 - tri;
                              }

                              int blobLight = (tri - 128) * (offset + 1) / (radius + 1) + 128;
                              int angle = (r * 360 >> 8) + 135;
                              int offX = offset * sinDeg(angle) >> 10;
                              int offY = offset * cosDeg(angle) >> 10;
                              g.setColor(((blobFrom + ((blobTo >> 4) - (blobFrom >> 4)) * (blobLight + offX + centerX >> 5) & 15790320) >> 4) * (9 + (scale >> 5)));
                              g.fillArc(col + ((centerX + offX - 128) * size >> 13) - (blobSize >> 1), row - lift - ((240 - (centerY + offY)) * size >> 13) - (blobSize >> 1), blobSize, blobSize, 0, 360);
                           }
                        }
                        else
                        {
                           g.setColor(((rectFrom + ((rectTo >> 4) - (rectFrom >> 4)) * (kind * 112 + this.randomMask(32) >> 4) & 15790320) >> 4) * (9 + (scale >> 5)));
                           // Rectangles blend between the shape's two rectangle colours by
                           // kind·112 plus noise. Both drawing forms multiply brightness by 9 +
                           // scale/32, so nearer sprites come out brighter.
                           g.fillRect(col + ((px - 128) * size >> 13), row - lift - ((240 - py) * size >> 13), pw * size >> 13, ph * size >> 13);
                        }
                     }
                     break;
                  }
                  default:
                     break;
               }
            }

            // This is recorded even when the sample was hidden, so the next row is compared
            // against this sample's screen row.
            this.columnDepth[col] = row - lift;
            ++col;
            rayX[0] += stepX[0];
            rayY[0] += stepY[0];
            rayX[1] += stepX[1];
            rayY[1] += stepY[1];
         }

         if ((row & 3) == 0)
         {
            this.midlet.showProgress(10 + row * 90 / 52);
         }
      }

      // Closing pass: every column's open run is drawn down to its last sample, and any gap
      // between that and row 44 is filled with colour 0.
      for (int k = 0; k < 128; ++k)
      {
         g.setColor(this.lineColors[k]);
         g.drawLine(k, this.lineTops[k], k, this.columnDepth[k]);
         if (this.columnDepth[k] < 44)
         {
            g.setColor(0);
            g.drawLine(k, this.columnDepth[k] + 1, k, 44);
         }
      }

      g.translate(0, -24);
      this.lastAim = this.aimAngle[this.curPlayer];

      // −64 in each particle's height slot tells drawScene to give it a fresh random height on its
      // next pass.
      for (int k = 0; k < 64; ++k)
      {
         this.particles[k * 3 + 1] = -64;
      }
   }

   /**
    * Bilinear ground height at a point given in ball units. >> 3 gives heightMap units with 8
    * fraction bits per cell, clamped so the four samples stay inside the grid. Example: top-row
    * heights 10 and 20 at half a cell across give h0 = 160 + 80 = 240; with an equal bottom row
    * the result is 240·16 >> 8 = 15.
    */
   public final int heightAt(int x, int y)
   {
      int hx = x >> 3;
      if (hx < 0)
      {
         hx = 0;
      }
      else if (hx > (this.mapWidth << 8) - 257)
      {
         hx = (this.mapWidth << 8) - 257;
      }

      int hy = y >> 3;
      if (hy < 0)
      {
         hy = 0;
      }
      else if (hy > (this.mapHeight << 8) - 257)
      {
         hy = (this.mapHeight << 8) - 257;
      }

      int idx = (hy >> 8) * this.mapWidth + (hx >> 8);
      int h0 = (this.heightMap[idx] << 4) + ((this.heightMap[idx + 1] - this.heightMap[idx]) * (hx & 255) >> 4);
      return (((this.heightMap[idx + this.mapWidth] << 4) + ((this.heightMap[idx + this.mapWidth + 1] - this.heightMap[idx + this.mapWidth]) * (hx & 255) >> 4) - h0) * (hy & 255) >> 4) + (h0 << 4) >> 8;
   }

   /**
    * Points the current player at the hole or at a waypoint and picks the club whose simulated
    * carry best matches the distance. It writes clubIndex while scoring because computeAccuracy
    * and estimateDistance read the current club, and leaves the winner there. lieState is cleared
    * first so clubs are scored on a clean lie.
    */
   public final void autoAim()
   {
      int targetX = this.holeX;
      int targetY = this.holeY;
      int best = 0;
      int distance = JavaGolfMIDlet.distanceMetric(targetX - this.ballX[this.curPlayer], targetY - this.ballY[this.curPlayer]);

      for (int k = 0; k < this.pinCount; ++k)
      {
         // A waypoint qualifies if it is more than 12800 ball units (50 raw units) nearer the hole
         // than the ball; among those, the one farthest from the hole wins, which makes it the
         // first stop on the way.
         int d = JavaGolfMIDlet.distanceMetric((this.pinPositions[k << 1] << 8) - this.holeX, (this.pinPositions[(k << 1) + 1] << 8) - this.holeY);
         if (d < distance - 12800 && d > best)
         {
            targetX = this.pinPositions[k << 1] << 8;
            targetY = this.pinPositions[(k << 1) + 1] << 8;
            best = d;
         }
      }

      // range is the ball-to-hole distance shifted right 8, used for scoring even when a waypoint
      // sets the aim.
      int range = distance >> 8;
      this.aimAngle[this.curPlayer] = (short) angleOf(targetX - this.ballX[this.curPlayer], targetY - this.ballY[this.curPlayer]);
      this.locateTerrain();
      this.lieState[this.curPlayer] = 0;
      this.ballHeight = this.heightAt(this.ballX[this.curPlayer], this.ballY[this.curPlayer]) << 1;
      byte club = 0;
      if (this.terrain != 8)
      {
         int bestScore = -1000000;

         for (int k = 0; k < 17; ++k)
         {
            // Clubs 1, 3 and 5 are skipped here, as in handleInput's club cycling.
            if (k != 1 && k != 3 && k != 5)
            {
               this.clubIndex[this.curPlayer] = (byte) k;
               int acc = this.computeAccuracy();
               int reach = this.estimateDistance() * acc / 100;
               int score;
               // An overshoot costs half its size and a shortfall its full size, and each point of
               // accuracy below 100 costs half a point. Clubs 0..4 lose 128 away from the tee, and
               // club 16 loses 24. Example: range 200 with reach 220 at 90% accuracy scores −10 −
               // 5 = −15.
               if (reach > range)
               {
                  score = range - reach >> 1;
               }
               else
               {
                  score = reach - range;
               }

               score -= 100 - acc >> 1;
               if ((this.ballX[this.curPlayer] != this.teeX || this.ballY[this.curPlayer] != this.teeY) && k <= 4)
               {
                  score -= 128;
               }

               if (k == 16)
               {
                  score -= 24;
               }

               if (score > bestScore)
               {
                  club = (byte) k;
                  bestScore = score;
               }
            }
         }
      }
      else
      {
         // Terrain 8 selects club 16 without scoring.
         club = 16;
      }

      this.clubIndex[this.curPlayer] = club;
      this.lastAim = -100000;
   }

   /**
    * Applies the latched keys once per frame. Outside screenState 11 it re-renders the view if the
    * aim has drifted more than 23 degrees from lastAim, turns the aim one degree per frame with
    * keys 4 and 6, cycles clubs with 2 and 8, and moves the wind direction by −1, 0 or +1. In
    * state 11 before landing, keys 2 and 8 move spinSpeed within −4..4.
    */
   public final void handleInput()
   {
      if (this.midlet.screenState != 11)
      {
         // setScreen(20) surrounds the slow render and previousScreen is restored afterward; the
         // re-render is suppressed for player slot 2 on screen 15 and on terrain 3.
         if ((this.aimAngle[this.curPlayer] < this.lastAim - 23 || this.aimAngle[this.curPlayer] > this.lastAim + 23) && (this.curPlayer != 2 || this.midlet.screenState != 15) && this.terrain != 3)
         {
            this.midlet.setScreen(20);
            this.renderView();
            this.midlet.setScreen(this.midlet.previousScreen);
         }

         if (this.midlet.keyPressed[4])
         {
            --this.aimAngle[this.curPlayer];
         }

         if (this.midlet.keyPressed[6])
         {
            ++this.aimAngle[this.curPlayer];
         }

         if (this.terrain != 8)
         {
            int step = (this.midlet.keyPressed[8] ? 1 : 0) - (this.midlet.keyPressed[2] ? 1 : 0);
            if (step != 0)
            {
               // Clearing both flags makes one press move one club while the key stays down,
               // because updateFrame sets them again only on a new press.
               this.midlet.keyPressed[8] = false;
               this.midlet.keyPressed[2] = false;

               do
               {
                  // Adding 17 before the modulo keeps a −1 step from going negative: from club 0,
                  // −1 gives 16, and +1 gives 1, which the loop skips to 2.
                  this.clubIndex[this.curPlayer] = (byte) ((this.clubIndex[this.curPlayer] + 17 + step) % 17);
               }
               while (this.clubIndex[this.curPlayer] == 1 || this.clubIndex[this.curPlayer] == 3 || this.clubIndex[this.curPlayer] == 5);
            }
         }

         // randomBelow(384) >> 7 is 0, 1 or 2 with roughly equal odds, so the direction byte
         // shifts by −1, 0 or +1.
         this.windData[(this.curPlayer << 1) + 1] += (this.randomBelow(384) >> 7) - 1;
      }
      else if (!this.landed)
      {
         if (this.spinSpeed < 4 && this.midlet.keyPressed[2])
         {
            ++this.spinSpeed;
         }
         else if (this.spinSpeed > -4 && this.midlet.keyPressed[8])
         {
            --this.spinSpeed;
         }
      }
   }

   /**
    * Draws the text twice: first in colour 0 one pixel down and right, then in the given colour on
    * top.
    */
   public final void drawShadowedText(Graphics g, String text, int x, int y, int anchor, int color)
   {
      g.setColor(0);
      g.drawString(text, x + 1, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   /**
    * Composes the play screen: background band and first-person image, a range marker and moving
    * dot, hazard particles, the chosen overhead map with aim line and ball, the 3D ball, and text
    * for distance, wind, club, accuracy and player. Most parts depend on screenState and animTick,
    * and the clip is reset to 128×112 between sections.
    */
   public final void drawScene(Graphics g)
   {
      // Until renderView has run for the current aim (lastAim is −100000), screen 9 draws nothing.
      if (midlet.screenState == 9 && lastAim == -100000)
      {
         return;
      }

      // On screen 10 the upper part is drawn only for the first five animTick steps.
      if (midlet.screenState != 10 || midlet.animTick < 5)
      {
         g.setColor(colors[hazardTimer[curPlayer] > 0 ? 1 : 0]);
         g.fillRect(0, 0, 128, 43);
         g.drawImage(infoImage, 0, 43, Graphics.TOP | Graphics.LEFT);
         if (midlet.screenState == 9 || midlet.screenState == 32)
         {
            // reach is two fifths of the carry estimate. Pass 0 draws a two-colour post at full
            // reach; pass 1 draws a dot that steps from 0 toward reach as animTick advances, in
            // steps of reach/8 (at least 1) below 32 and of 4 otherwise.
            int reach = (estimateDistance() << 1) / 5;

            for (int pass = 0; pass < 2; ++pass)
            {
               if (pass == 1)
               {
                  int step;
                  if (reach < 32)
                  {
                     step = reach >> 3;
                     if (step == 0)
                     {
                        step = 1;
                     }
                  }
                  else
                  {
                     step = 4;
                  }

                  reach = midlet.animTick % (reach / step) * step;
               }

               // Projected against lastAim, the angle the view was rendered for, so turning the
               // aim slides the marker across the image until handleInput re-renders.
               int side = reach * cosDeg(aimAngle[curPlayer] - lastAim);
               int depth = reach * sinDeg(aimAngle[curPlayer] - lastAim) + 5120;
               int sx = (side * 1 >> 16) + side * 100 / depth + 64;
               // 67 is infoImage's top at 43 plus the 24-row offset renderView uses for terrain,
               // so these rows line up with the rendered image.
               int sy = 67 + 204800 / depth;
               int height = heightAt(camX + (reach * cosDeg(aimAngle[curPlayer]) >> 2), camY - (reach * sinDeg(aimAngle[curPlayer]) >> 2));
               int zoom = 819200 / depth;
               int ground = sy - ((height - groundLevel) * zoom >> 7);
               if (pass == 0)
               {
                  g.setColor(10066176);
                  g.drawLine(sx, ground, sx, ground - (30 * zoom >> 8) - 4);
                  g.setColor(13421568);
                  g.drawLine(sx + 1, ground, sx + 1, ground - (30 * zoom >> 8) - 4);
               }
               else
               {
                  g.setColor(15658632);
                  g.drawLine(sx, ground, sx, ground);
               }
            }
         }

         if (hazardTimer[curPlayer] > 0)
         {
            // Subtracting lastAim turns the wind into the view's frame; driftX moves particles
            // sideways and driftZ moves them along the depth axis.
            int driftX = windData[curPlayer << 1] * cosDeg((windData[(curPlayer << 1) + 1] << 2) - lastAim) >> 10;
            int driftZ = -(windData[curPlayer << 1] * sinDeg((windData[(curPlayer << 1) + 1] << 2) - lastAim)) >> 10;
            g.setColor(13421772);
            g.setClip(0, 21, 128, 69);

            // Each particle: x, height, depth
            for (int k = 0; k < 192; k += 3)
            {
               // Live particles drift and fall 16 + strength/4 per frame. A particle with height
               // or depth at or below 0 respawns at a random x in −192..191, a depth from 1 to
               // 512, and a height near 240, or anywhere in 0..255 after a render.
               if (particles[k + 1] > 0 && particles[k + 2] > 0)
               {
                  particles[k] += driftX >> 1;
                  particles[k + 1] -= 16 + (windData[curPlayer << 1] >> 2);
                  particles[k + 2] += driftZ >> 1;
               }
               else
               {
                  particles[k] = (short) (randomBelow(384) - 192);
                  particles[k + 1] = particles[k + 1] == -64 ? (short) randomMask(256) : (short) (240 + randomMask(16));
                  particles[k + 2] = (short) (randomBelow(randomMask(512) + 1) + 1);
               }

               if (particles[k + 1] > 0 && particles[k + 2] > 0)
               {
                  // Perspective shrinks with depth as 65536/(256 + 8·depth) + 16; depth 32 gives
                  // 128 + 16 = 144. Streak length follows the drift.
                  int perspective = 65536 / (256 + (particles[k + 2] << 3)) + 16;
                  int px = 64 + (particles[k] * perspective * 128 >> 12);
                  int py = 45 + (67 * perspective >> 8) - (particles[k + 1] * perspective * 69 >> 14);
                  g.drawLine(px, py, px + (driftX * perspective * 128 >> 14), py + (perspective * 69 >> 11));
                  // A particle that leaves the screen on the side it drifts toward is zeroed so it
                  // respawns.
                  if (px < 0 && driftX < 0 || px > 128 && driftX > 0)
                  {
                     particles[k + 1] = 0;
                  }
               }
            }

            g.setClip(0, 0, 128, 112);
         }

         int mapW;
         int mapH;
         int image;
         int scale;
         int ballSX;
         int ballSY;
         // The zoomed map is used when the ball lies inside the zoom window with a 2-raw-unit
         // margin (4194304/viewScale is the window width in ball units); otherwise the whole-hole
         // map is shown.
         if (ballX[curPlayer] > viewOffX + 2 << 8 && ballX[curPlayer] < (viewOffX - 2 << 8) + 4194304 / viewScale && ballY[curPlayer] > viewOffY + 2 << 8 && ballY[curPlayer] < (viewOffY - 2 << 8) + 2359296 / viewScale)
         {
            mapW = 64;
            mapH = 36;
            image = 1;
            scale = viewScale;
            int offX = viewOffX * scale >> 8;
            int offY = viewOffY * scale >> 8;
            // ballX·scale >> 16 gives pixels; +2 +30 places the ball inside the 64-wide image,
            // which is drawn at x 32.
            ballSX = (ballX[curPlayer] * scale >> 16) - offX + 2 + 30;
            ballSY = (ballY[curPlayer] * scale >> 16) - offY + 2;
         }
         else
         {
            mapW = (boundRight - boundLeft) * mapScale >> 8;
            mapH = (boundBottom - boundTop) * mapScale >> 8;
            image = 0;
            scale = mapScale;
            int offX = boundLeft * scale >> 8;
            int offY = boundTop * scale >> 8;
            // The full map is centred: its image sits at (128 − mapW)/2, which equals 2 + (124 −
            // mapW)/2.
            ballSX = (ballX[curPlayer] * scale >> 16) - offX + 2 + (124 - mapW >> 1);
            ballSY = (ballY[curPlayer] * scale >> 16) - offY + 2 + (36 - mapH >> 1);
         }

         g.setClip(128 - mapW >> 1, 2 + (36 - mapH >> 1), mapW, mapH);
         g.drawImage(viewImages[image], 128 - mapW >> 1, 2 + (36 - mapH >> 1), Graphics.TOP | Graphics.LEFT);
         if (midlet.screenState == 9 || midlet.screenState == 10 || midlet.screenState == 32)
         {
            // The aim line's length is the carry estimate at map scale, and a radius-3 circle
            // marks its end.
            int len = (estimateDistance() * scale >> 7) / 5;
            int tx = ballSX + (len * cosDeg(aimAngle[curPlayer]) >> 10);
            int ty = ballSY - (len * sinDeg(aimAngle[curPlayer]) >> 10);
            g.setColor(16711680);
            g.drawLine(ballSX, ballSY, tx, ty);
            g.setColor(16776960);
            g.drawLine(tx, ty, tx, ty);
            g.drawArc(tx - 3, ty - 3, 6, 6, 0, 360);
         }

         int groundHeight = heightAt(ballX[curPlayer], ballY[curPlayer]);
         // The map ball is hidden outside the bounds, in the hole, or when resting on type-3
         // terrain. Otherwise a shadow is drawn at the ground and the ball raised by its
         // altitude·scale >> 14.
         if (terrain != -2 && (terrain != 3 || ballHeight >> 1 != groundHeight) && (ballX[curPlayer] != holeX || ballY[curPlayer] != holeY))
         {
            g.setColor(4473924);
            g.drawLine(ballSX - 1, ballSY - 1, ballSX, ballSY - 1);
            g.drawLine(ballSX - 2, ballSY, ballSX + 1, ballSY);
            g.drawLine(ballSX - 1, ballSY + 1, ballSX, ballSY + 1);
            int ballSZ = ballSY - ((ballHeight - (groundHeight << 1)) * scale >> 14);
            g.setColor(8947848);
            g.drawLine(ballSX - 1, ballSZ - 1, ballSX, ballSZ - 1);
            g.drawLine(ballSX - 2, ballSZ, ballSX - 2, ballSZ + 1);
            g.drawLine(ballSX + 1, ballSZ, ballSX + 1, ballSZ + 1);
            g.drawLine(ballSX - 1, ballSZ + 2, ballSX, ballSZ + 2);
            g.setColor(16777215);
            g.drawLine(ballSX - 1, ballSZ, ballSX, ballSZ);
            g.drawLine(ballSX - 1, ballSZ + 1, ballSX, ballSZ + 1);
         }

         g.setClip(0, 0, 128, 112);
         int frameX = 128 - mapW >> 1;
         int frameY = 36 - mapH >> 1;
         g.setColor(10070698);
         g.drawRect(frameX - 2, frameY, mapW + 3, mapH + 3);
         g.setColor(7833736);
         g.drawLine(frameX - 1, frameY + 1, frameX + mapW, frameY + 1);
         g.drawLine(frameX - 1, frameY + 1, frameX - 1, frameY + mapH + 1);
         g.setColor(12307660);
         g.drawLine(frameX - 1, frameY + mapH + 2, frameX + mapW, frameY + mapH + 2);
         g.drawLine(frameX + mapW, frameY + 2, frameX + mapW, frameY + mapH + 2);
      }

      g.setClip(2, 41, 128, 69);
      if ((ballX[curPlayer] != holeX || ballY[curPlayer] != holeY) && lastAim != -100000)
      {
         int dx = ballX[curPlayer] - camX;
         int dy = ballY[curPlayer] - camY;
         // The 3D ball shrinks with distance from the camera as 14000/(distance + 5120); right
         // after a render the camera is at the ball, which gives 2 pixels.
         int size = 14000 / (sqrt(dx * dx + dy * dy) + 5120);
         if (size > 0)
         {
            int dirX = cosDeg(lastAim);
            int dirY = -sinDeg(lastAim);
            int depth = (dx * dirX + dy * dirY >> 8) + 5120;
            int side = -dx * dirY + dy * dirX >> 8;
            if (depth <= 0)
            {
               depth = 64;
            }

            int sx = 64 + (side * 1 >> 16) + side * 100 / depth;
            int sy = 67 + 204800 / depth;
            int zoom = 819200 / depth;
            g.setColor(0);
            // A black square marks the ground under the ball and a white one the ball at
            // ballHeight/2, both lifted by the same zoom rule as the terrain.
            g.fillRect(sx - (size >> 1), sy - ((heightAt(ballX[curPlayer], ballY[curPlayer]) - groundLevel) * zoom >> 7), size, size - 1);
            g.setColor(16777215);
            g.fillRect(sx - (size >> 1), sy - (((ballHeight >> 1) - groundLevel) * zoom >> 7) - 1, size, size);
         }
      }

      if (midlet.screenState == 10)
      {
         midlet.sprites[0].paint(g, 34, 61);
      }

      g.setFont(midlet.fonts[2]);
      if (midlet.screenState != 10 || midlet.animTick < 10)
      {
         int distance = JavaGolfMIDlet.distanceMetric(holeX - ballX[curPlayer], holeY - ballY[curPlayer]);
         // With settings bit 1 set, distance is scaled by 117/128 and shown with string 13 (as
         // distance >> 8, from 256 up) or string 14 (as distance·100 >> 8). Otherwise it uses
         // string 10 (from 256 up and not on terrain 8) or string 11 (as distance·3 >> 8).
         if ((midlet.settingsFlags & 1) != 0)
         {
            distance = distance * 117 >> 7;
         }

         String text = (midlet.settingsFlags & 1) != 0 ? (distance >= 256 ? JavaGolfMIDlet.fillPlaceholder(midlet.getString(13), String.valueOf(distance >> 8)) : JavaGolfMIDlet.fillPlaceholder(midlet.getString(14), String.valueOf(distance * 100 >> 8))) : (distance >= 256 && terrain != 8 ? JavaGolfMIDlet.fillPlaceholder(midlet.getString(10), String.valueOf(distance >> 8)) : JavaGolfMIDlet.fillPlaceholder(midlet.getString(11), String.valueOf(distance * 3 >> 8)));
         g.setClip(0, 0, 128, 112);
         if (midlet.screenState != 10 && midlet.screenState != 11 && midlet.screenState != 15 && midlet.screenState != 25 && midlet.screenState != 32)
         {
            if (midlet.screenState != 23 && midlet.screenState != 33 && midlet.screenState != 38 && (ballX[curPlayer] != holeX || ballY[curPlayer] != holeY))
            {
               byte hole = midlet.currentHoleIndex[curPlayer];
               String title = JavaGolfMIDlet.fillPlaceholder(midlet.getString(49), String.valueOf(hole + 1));
               // Stroke counts sit in rows of 18 per player slot in midlet.strokes, and slot 2
               // uses row 3 when playerNo is 1; the hole's parValues entry follows in parentheses,
               // then the distance text.
               String info = midlet.strokes[(curPlayer == 2 && playerNo == 1 ? 3 : curPlayer) * 18 + hole] + 1 + "(" + midlet.parValues[hole] + ") " + text;
               int titleWidth = midlet.fonts[2].stringWidth(title);
               int infoWidth = midlet.fonts[2].stringWidth(info);
               int width = titleWidth > infoWidth ? titleWidth : infoWidth;
               drawShadowedText(g, title, 2 + (width - titleWidth >> 1), 42, Graphics.TOP | Graphics.LEFT, 16777215);
               drawShadowedText(g, info, 2 + (width - infoWidth >> 1), 43 + midlet.fonts[2].getHeight(), Graphics.TOP | Graphics.LEFT, 16772778);
            }
         }
         else
         {
            drawShadowedText(g, text, 2, 42, Graphics.TOP | Graphics.LEFT, 16772778);
         }
      }

      if (midlet.screenState == 9 || midlet.screenState == 10 || midlet.screenState == 32)
      {
         if (terrain != 8)
         {
            String windText;
            if ((midlet.settingsFlags & 1) == 0)
            {
               // Wind strength is shown as strength·10/16 + 3 when settings bit 1 is clear and as
               // strength + 3 when it is set.
               windText = JavaGolfMIDlet.fillPlaceholder(midlet.getString(15), String.valueOf((windData[curPlayer << 1] * 10 >> 4) + 3));
            }
            else
            {
               windText = JavaGolfMIDlet.fillPlaceholder(midlet.getString(16), String.valueOf(windData[curPlayer << 1] + 3));
            }

            int windWidth = midlet.fonts[2].stringWidth(windText);
            drawShadowedText(g, windText, 126 - windWidth, 110, Graphics.BOTTOM | Graphics.LEFT, 11197951);
            if (midlet.screenState != 10 || midlet.animTick < 10)
            {
               int arrowX = 114 - (windWidth - 12 >> 1);
               int arrowY = 99 - midlet.fonts[2].getHeight();
               int windAngle = (windData[(curPlayer << 1) + 1] << 2) - lastAim;
               // The arrow is a triangle whose tip points along the wind angle in the view's
               // frame, with its other corners ±140 degrees away, 6 pixels across and 4 high; 33
               // lines fanning from the tip fill it.
               int[] directions = new int[] {cosDeg(windAngle), -sinDeg(windAngle), cosDeg(windAngle - 140), -sinDeg(windAngle - 140), cosDeg(windAngle + 140), -sinDeg(windAngle + 140)};
               int[] points = new int[6];

               for (int k = 0; k < 3; ++k)
               {
                  points[k << 1] = arrowX + 6 + (directions[k << 1] * 6 >> 10);
                  points[(k << 1) + 1] = arrowY + 4 + (directions[(k << 1) + 1] * 4 >> 10);
               }

               g.setColor(0);
               g.drawLine(points[0], points[1] + 1, points[2], points[3] + 1);
               g.drawLine(points[0], points[1] + 1, points[4], points[5] + 1);
               g.drawLine(points[2], points[3] + 1, points[4], points[5] + 1);

               for (int k = 0; k <= 32; ++k)
               {
                  int x1 = points[0] + ((points[2] - points[0]) * k >> 5);
                  int y1 = points[1] + ((points[3] - points[1]) * k >> 5);
                  int x2 = points[0] + ((points[4] - points[0]) * k >> 5);
                  int y2 = points[1] + ((points[5] - points[1]) * k >> 5);
                  // Each fill line is darker than the last by a fixed step, and a hazard run uses
                  // a different step.
                  g.setColor(16777215 - (hazardTimer[curPlayer] > 0 ? 328964 : 328961) * k);
                  g.drawLine(x1, y1, x2, y2);
               }
            }
         }

         g.setClip(0, 0, 128, 112);
         byte club = clubIndex[curPlayer];
         int textX = 0;
         if (midlet.screenState != 10 && midlet.screenState != 32)
         {
            int icon;
            // Icons: clubs 0..4 use icon 0, clubs 5..15 icon 1 and club 16 icon 2; names number
            // clubs 0..4 as 1..5 and clubs 5..13 as 1..9.
            if (club <= 4)
            {
               icon = 0;
            }
            else if (club != 16)
            {
               icon = 1;
            }
            else
            {
               icon = 2;
            }

            g.drawImage(clubIcons[icon], 2 + (12 - clubIcons[icon].getWidth() >> 1), 112 - clubIcons[icon].getHeight(), Graphics.TOP | Graphics.LEFT);
            textX = 14;
         }

         String clubName;
         if (club <= 4)
         {
            clubName = JavaGolfMIDlet.fillPlaceholder(midlet.getString(34), String.valueOf(clubIndex[curPlayer] + 1 - 0));
         }
         else if (club <= 13)
         {
            clubName = JavaGolfMIDlet.fillPlaceholder(midlet.getString(35), String.valueOf(clubIndex[curPlayer] + 1 - 5));
         }
         else if (club == 14)
         {
            clubName = midlet.getString(36);
         }
         else if (club == 15)
         {
            clubName = midlet.getString(37);
         }
         else
         {
            clubName = midlet.getString(38);
         }

         int reach = estimateDistance();
         if ((midlet.settingsFlags & 1) != 0)
         {
            reach = reach * 117 >> 7;
         }

         if (terrain != 8)
         {
            if (midlet.screenState != 10 && midlet.screenState != 32)
            {
               drawShadowedText(g, JavaGolfMIDlet.fillPlaceholder(midlet.getString((midlet.settingsFlags & 1) != 0 ? 13 : 10), String.valueOf(reach)), textX + 4, 109 - midlet.fonts[2].getHeight(), Graphics.BOTTOM | Graphics.LEFT, 11197951);
               drawShadowedText(g, clubName, textX + 4, 110, Graphics.BOTTOM | Graphics.LEFT, 11197951);
            }
            else
            {
               drawShadowedText(g, JavaGolfMIDlet.fillPlaceholder(midlet.getString((midlet.settingsFlags & 1) != 0 ? 13 : 10), String.valueOf(reach)), textX + 4, 110, Graphics.BOTTOM | Graphics.LEFT, 11197951);
            }
         }

         if (midlet.screenState != 10 || midlet.animTick < 10)
         {
            int acc = computeAccuracy();
            // Accuracy is shown only when it is below 100.
            if (acc < 100)
            {
               String accText = acc + "%";
               if (midlet.screenState != 10 && midlet.screenState != 32)
               {
                  String label = midlet.getString(167);
                  int labelWidth = midlet.fonts[2].stringWidth(label);
                  int accWidth = midlet.fonts[2].stringWidth(accText);
                  int width = labelWidth > accWidth ? labelWidth : accWidth;
                  drawShadowedText(g, label, 126 - (width + labelWidth >> 1), 42, Graphics.TOP | Graphics.LEFT, 16772778);
                  drawShadowedText(g, accText, 126 - (width + accWidth >> 1), 43 + midlet.fonts[2].getHeight(), Graphics.TOP | Graphics.LEFT, 16772778);
               }
               else
               {
                  drawShadowedText(g, accText, 124 - midlet.fonts[2].stringWidth(accText), 44, Graphics.TOP | Graphics.LEFT, 16772778);
               }
            }
         }

         if (curPlayer == 2)
         {
            // Player slot 2 shows P1 or P2 according to playerNo.
            drawShadowedText(g, "P" + String.valueOf(playerNo + 1), 64, 43, Graphics.TOP | Graphics.HCENTER, 16777215);
         }
      }

      // In flight on screen 11, for any club but 16 and after more than 6 idle frames, a spinner
      // shows the spin. Its phase moves by 5 + 3·spinSpeed modulo 45 per frame, from −7 to 17
      // degrees for spin −4..4.
      if (!landed && midlet.screenState == 11 && clubIndex[curPlayer] != 16 && idleFrames > 6)
      {
         int x = 102;
         int y = 86;
         g.drawImage(spinnerImage, x, y, Graphics.TOP | Graphics.LEFT);
         spinnerPhase = (spinnerPhase + 50 + spinSpeed * 3) % 45;

         for (int k = 0; k < 4; ++k)
         {
            int angle = spinnerPhase + k * 45;
            int front = sinDeg(angle);
            int side = cosDeg(angle);
            g.setColor(6715272 - 65793 * ((side >> 5) + (front >> 4)));
            g.drawLine(x + 5 - (side >> 9), y + 10 + (front * 7 >> 10), x + 10, y + 10 + (front * 10 >> 10));
            g.drawLine(x + 15 + (side >> 9), y + 10 + (front * 7 >> 10), x + 10, y + 10 + (front * 10 >> 10));
         }
      }
   }

   /**
    * Predicts the current club's carry plus roll by simulating a straight shot without wind, curve
    * or accuracy loss. setVelocity(false) aims along direction 180, so all horizontal speed goes
    * into velY. It overwrites the shared velX, velY and velZ.
    */
   public final int estimateDistance()
   {
      int height = 0;
      int total = 0;
      // Terrain 8 uses its own clubData row; everywhere else row 1 stands in.
      int surface = this.terrain == 8 ? 8 : 1;
      this.setVelocity(false);

      // Each step adds velY >> 8 to the total, gravity takes 5 from velZ, and speed drops to
      // 250/256 while in the air. A ground hit scales velY by byte 0 (16 less during a hazard run)
      // and reflects velZ divided by byte 3. The loop ends on the ground once velY is 4096 or
      // below.
      while (this.velY > 4096 || height > 0)
      {
         total += this.velY >> 8;
         this.velZ -= 5;
         height += this.velZ;
         if (height < 0)
         {
            int bounce = clubData[surface * 5 + 0] & 255;
            if (this.hazardTimer[this.curPlayer] > 0 && bounce > 16)
            {
               bounce -= 16;
            }

            height = 0;
            this.velY = this.velY * bounce >> 8;
            this.velZ = -this.velZ / clubData[surface * 5 + 3];
         }
         else
         {
            this.velY = this.velY * 250 >> 8;
         }
      }

      // Rounds total/256 to the nearest multiple of 5: 148 → 150 and 147 → 145.
      return ((total >> 8) + 2) / 5 * 5;
   }

   /**
    * Returns the shot accuracy in percent by blending lie quality a = accuracy[] with club skill:
    * (a² + (100 − a)·skill²/100)/100. With a = 100 the result is 100 for any club; with a = 50 and
    * skill 40 it is (2500 + 800)/100 = 33.
    */
   public final int computeAccuracy()
   {
      byte current = this.accuracy[this.curPlayer];
      byte club = this.clubIndex[this.curPlayer];
      int base;
      // Club bases: clubs 0..4 give 11..15, clubs 5..13 give 28..52 in steps of 3, club 14 gives
      // 60, club 15 gives 70 and club 16 gives 5.
      if (club <= 4)
      {
         base = 10 + (club + 1 - 0);
      }
      else if (club <= 13)
      {
         base = 25 + (club + 1 - 5) * 3;
      }
      else if (club == 14)
      {
         base = 60;
      }
      else if (club == 15)
      {
         base = 70;
      }
      else
      {
         base = 5;
      }

      // A non-zero lieState halves the distance to 100, so base 28 becomes 64.
      if (this.lieState[this.curPlayer] != 0)
      {
         base = 100 - (100 - base >> 1);
      }

      // Stats scale the base by (256 + 6·stat2 + 2·stat3 + 2·stat4 or stat5)/256, using slot 4 for
      // clubs 0..4 and slot 5 for the rest.
      int skill = base * (256 + this.stats[2] * 6 + this.stats[3] * 2 + this.stats[club <= 4 ? 4 : 5] * 2) >> 8;
      return (current * current + (100 - current) * (skill * skill) / 100) / 100;
   }

   /**
    * Sets terrain to the type of the last polygon in holePolygons that contains the ball, using a
    * bounding-box test and then an even-odd crossing count. It sets 0 when the ball is inside the
    * bounds but on no polygon, and −2 when it is outside them.
    */
   public final void locateTerrain()
   {
      int x = this.ballX[this.curPlayer] >> 4;
      int y = this.ballY[this.curPlayer] >> 4;
      if (x >= this.boundLeft << 4 && y >= this.boundTop << 4 && x < this.boundRight << 4 && y < this.boundBottom << 4)
      {
         for (int p = this.holePolygons.length - 1; p >= 0; --p)
         {
            if (x >= this.holePolygons[p][1] && y >= this.holePolygons[p][2] && x <= this.holePolygons[p][3] && y <= this.holePolygons[p][4])
            {
               int end = this.holePolygons[p].length - 2;
               // y values are doubled and reduced by one relative to the ball, so they are odd and
               // never zero, and no vertex can sit exactly on the test line.
               int prevY = (this.holePolygons[p][6] - y << 1) - 1;
               boolean inside = false;

               for (int k = 5; k < end; k += 2)
               {
                  int nextY = (this.holePolygons[p][k + 3] - y << 1) - 1;
                  if (prevY * nextY < 0)
                  {
                     if (prevY > 0)
                     {
                        // For an edge crossing the ball's row, the cross-product sign shows
                        // whether the crossing lies to the right of the ball. The two branches
                        // take the endpoints in opposite order by edge direction so one sign test
                        // serves both, and each crossing to the right toggles inside.
                        if (((this.holePolygons[p][k] - x << 1) - 1) * (prevY - nextY) - prevY * (this.holePolygons[p][k] - this.holePolygons[p][k + 2] << 1) > 0)
                        {
                           inside = !inside;
                        }
                     }
                     else if (((this.holePolygons[p][k + 2] - x << 1) - 1) * (nextY - prevY) - nextY * (this.holePolygons[p][k + 2] - this.holePolygons[p][k] << 1) > 0)
                     {
                        inside = !inside;
                     }
                  }

                  prevY = nextY;
               }

               if (inside)
               {
                  this.terrain = this.holePolygons[p][0];
                  return;
               }
            }
         }

         this.terrain = 0;
      }
      else
      {
         this.terrain = -2;
      }
   }

   /**
    * Begins a shot: records the starting and last good spot, clears landing, wall and spin state,
    * scatters the aim by the curve, sets the launch velocity and decays the curve. Scatter with
    * stat 1 at 0 and curve 100 reaches up to 100·10·23 >> 10 = 22 degrees, or 69 with club 16.
    * With stats 1, 2 and 6 at 5, the factor is 70·306 >> 8 = 83, so the curve keeps 83%.
    */
   public final void startShot()
   {
      this.startX[this.curPlayer] = this.ballX[this.curPlayer];
      this.startY[this.curPlayer] = this.ballY[this.curPlayer];
      this.lastGoodX[this.curPlayer] = this.ballX[this.curPlayer];
      this.lastGoodY[this.curPlayer] = this.ballY[this.curPlayer];
      this.lastTerrain = this.terrain;
      this.landed = false;
      this.hitWall = false;
      this.spinSpeed = 0;
      // The aim is knocked off by the curve times a random amount. Stat 1 reduces it, and club 16
      // gets three times the range.
      this.aimAngle[this.curPlayer] += this.curve * (10 - this.stats[1]) * this.randomBelow(this.clubIndex[this.curPlayer] == 16 ? 72 : 24) >> 10;
      // setVelocity runs after the scatter so the launch follows the scattered aim; the decay
      // below then changes the curve updateBall uses to bend this flight.
      this.setVelocity(true);
      // Most calls shrink the curve each shot to 70% times a stat factor. Large stats can leave it
      // unchanged or make it grow.
      this.curve = this.curve * (70 * (256 + this.stats[1] * 2 + this.stats[2] * 7 + this.stats[6]) >> 8) / 100;
   }

   /**
    * Sets velX, velY and velZ from stat-based power, the club's launch figures and the lie. swing
    * true is a real shot along aimAngle, shaped by powerScale and accuracy and scaled into flight
    * units. false gives the estimate along direction 180 at full power, reduced only by the lie.
    */
   public final void setVelocity(boolean swing)
   {
      int power = 1300 + (this.stats[0] * 12 + this.stats[this.clubIndex[this.curPlayer] <= 4 ? 4 : 5] * 6 + this.stats[6] * 4);
      if (swing)
      {
         // Below full power the meter is eased as power·(256 − (256 − p)²/256)/256, so p = 128
         // gives 192/256, or 75%. Above 256, or for club 16, it scales linearly.
         if (this.powerScale <= 256 && this.clubIndex[this.curPlayer] != 16)
         {
            power = power * (256 - ((256 - this.powerScale) * (256 - this.powerScale) >> 8)) >> 8;
         }
         else
         {
            power = power * this.powerScale >> 8;
         }
      }
      else if (this.clubIndex[this.curPlayer] != 16)
      {
         // For the estimate, the lie cuts power to 244/256 for lie 1 or 228/256 for lie 2.
         if (this.lieState[this.curPlayer] == 1)
         {
            power = power * 244 >> 8;
         }
         else if (this.lieState[this.curPlayer] == 2)
         {
            power = power * 228 >> 8;
         }
      }

      if (swing)
      {
         int acc = this.computeAccuracy();
         // Accuracy costs (100 − acc)²/100 percent of power, so 80% accuracy keeps 96%.
         power = power * (100 - (100 - acc) * (100 - acc) / 100) / 100;
      }

      int speed;
      int loft;
      // Clubs 0..4 use a launch figure of 11..23 degrees, speed proportional to sinDeg(2·deg − 5),
      // and loft 15 + (deg − 15)/2. Club 0 at power 1300 gets 1300·350·980 >> 18 = 1700 and loft
      // 13.
      if (this.clubIndex[this.curPlayer] <= 4)
      {
         int degrees = 11 + this.clubIndex[this.curPlayer] * 3;
         speed = power * 350 * sinDeg(degrees * 2 - 5) >> 18;
         loft = 15 + (degrees - 15 >> 1);
      }
      else if (this.clubIndex[this.curPlayer] != 16)
      {
         int degrees;
         // Clubs 5..13 use 4k − 5 degrees (15..47) and clubs 14 and 15 use 6k − 32 (52 and 58);
         // speed follows sinDeg(deg + 5), and loft is 25 + (deg − 25)/2.
         if (this.clubIndex[this.curPlayer] <= 13)
         {
            degrees = this.clubIndex[this.curPlayer] * 4 - 5;
         }
         else
         {
            degrees = this.clubIndex[this.curPlayer] * 6 - 32;
         }

         speed = power * 280 * sinDeg(degrees + 5) >> 18;
         loft = 25 + (degrees - 25 >> 1);
      }
      else
      {
         loft = 0;
         // Club 16 launches flat, at loft 0, with 200/256 of the power.
         speed = power * 200 >> 8;
      }

      if (this.clubIndex[this.curPlayer] != 16)
      {
         // Lie 1 halves the loft, and lie 2 moves it an eighth of the way toward 50, so 13 becomes
         // 18.
         if (this.lieState[this.curPlayer] == 1)
         {
            loft >>= 1;
         }
         else if (this.lieState[this.curPlayer] == 2)
         {
            loft = 50 - ((50 - loft) * 7 >> 3);
         }
      }

      short direction = swing ? this.aimAngle[this.curPlayer] : 180;
      // sinDeg returns the cosine and cosDeg the sine, so loft 0 puts all speed into velX/velY and
      // none into velZ. The direction makes 90 point along +x and 180 along +y, matching angleOf.
      this.velX = (speed * cosDeg(direction) >> 2) * sinDeg(loft) >> 10;
      this.velY = (speed * -sinDeg(direction) >> 2) * sinDeg(loft) >> 10;
      this.velZ = (speed * cosDeg(loft) >> 10) / 3;
      if (swing)
      {
         // A real swing keeps 2/5 of the horizontal speed and 1/5 of the vertical, then adds the
         // ground rise over the first step so the ball leaves in line with a slope.
         this.velX = (this.velX << 1) / 5;
         this.velY = (this.velY << 1) / 5;
         this.velZ = (this.velZ << 1) / 10;
         this.velZ += this.heightAt(this.ballX[this.curPlayer] + (this.velX >> 8), this.ballY[this.curPlayer] + (this.velY >> 8)) - this.heightAt(this.ballX[this.curPlayer], this.ballY[this.curPlayer]);
      }
   }

   /**
    * Advances the ball one or two substeps, one for club 16, and returns false once it has sunk,
    * stopped, left the bounds or landed on type 3. On the ground each substep applies landing,
    * hole capture, friction, slope and spin; in the air it applies drag, wind, curve and obstacle
    * effects. When the shot ends in bounds and off type 3, the next lie's accuracy is rolled.
    */
   public final boolean updateBall()
   {
      int startVelZ = this.velZ;
      int done = 0;
      int steps = this.clubIndex[this.curPlayer] == 16 ? 1 : 2;

      while (steps-- != 0 && done == 0)
      {
         this.ballX[this.curPlayer] += this.velX >> 8;
         this.ballY[this.curPlayer] += this.velY >> 8;
         --this.velZ;
         // ballHeight gains velZ at double resolution, because ground comparisons use ballHeight
         // >> 1.
         this.ballHeight += this.velZ;
         this.locateTerrain();
         if (this.terrain != -2)
         {
            int ground = this.heightAt(this.ballX[this.curPlayer], this.ballY[this.curPlayer]);
            int toHoleX = this.holeX - this.ballX[this.curPlayer] >> 4;
            int toHoleY = this.holeY - this.ballY[this.curPlayer] >> 4;
            int holeDist = toHoleX * toHoleX + toHoleY * toHoleY;
            if (this.ballHeight >> 1 <= ground)
            {
               int oldVelX = this.velX;
               int oldVelY = this.velY;
               this.ballHeight = ground << 1;
               if (!this.landed)
               {
                  byte club = this.clubIndex[this.curPlayer];
                  int backspin;
                  if (club <= 4)
                  {
                     backspin = (club - 0) * 5;
                  }
                  else if (club <= 13)
                  {
                     backspin = 10 + (club - 5) * 5;
                  }
                  else if (club == 14)
                  {
                     backspin = 65;
                  }
                  else if (club == 15)
                  {
                     backspin = 70;
                  }
                  else
                  {
                     backspin = 0;
                  }

                  // The first touchdown turns the spin input into backspin: spinSpeed·64 times a
                  // club factor, times the stat factor /256, all over 100. The club factor is
                  // 0..20 for clubs 0..4, 10..50 for clubs 5..13, 65 and 70 for clubs 14 and 15,
                  // and 0 for club 16. The landing velocity is kept so later spin pushes along it.
                  this.spinSpeed = ((this.spinSpeed << 6) * backspin * (256 + this.stats[1] * 2 + this.stats[2] * 7 + this.stats[6]) >> 8) / 100;
                  this.hitVelX = this.velX;
                  this.hitVelY = this.velY;
                  this.landed = true;
                  if (this.velZ < -5)
                  {
                     if (this.terrain != 1 && this.terrain != 8)
                     {
                        if (this.terrain == 4)
                        {
                           this.midlet.playSound(6);
                        }
                        else if (this.terrain != 3)
                        {
                           this.midlet.playSound(10);
                        }
                     }
                     else
                     {
                        this.midlet.playSound(9);
                     }
                  }
               }

               // Near the hole the ball drops in when (velX >> 8)² + (velY >> 8)² is under 16384,
               // a ground speed under 128 ball units per substep. A faster ball is slowed by half,
               // pulled toward the hole and given a small hop.
               if (holeDist < 6)
               {
                  if ((this.velX >> 8) * (this.velX >> 8) + (this.velY >> 8) * (this.velY >> 8) < 16384)
                  {
                     done = 1;
                     this.ballX[this.curPlayer] = this.holeX;
                     this.ballY[this.curPlayer] = this.holeY;
                     this.midlet.playSound(12);
                  }
                  else
                  {
                     this.velX = (this.velX >> 1) + (this.holeX - this.ballX[this.curPlayer] << 7);
                     this.velY = (this.velY >> 1) + (this.holeY - this.ballY[this.curPlayer] << 7);
                     this.velZ += this.randomMask(2) + 1;
                  }
               }
               else if (this.terrain == 3)
               {
                  // Touching type-3 ground ends the shot at once.
                  done = 1;
                  this.midlet.playSound(11);
               }
               else
               {
                  // Byte 0 scales speed on every ground step, 16 less during a hazard run. The
                  // rebound settles toward the slope using byte 3, and a height difference across
                  // ±128 ball units pushes the ball downhill.
                  int friction = clubData[this.terrain * 5 + 0] & 255;
                  if (this.hazardTimer[this.curPlayer] > 0 && friction > 16)
                  {
                     friction -= 16;
                  }

                  this.velX = this.velX * friction >> 8;
                  this.velY = this.velY * friction >> 8;
                  int slope = this.heightAt(this.ballX[this.curPlayer] + (this.velX >> 8), this.ballY[this.curPlayer] + (this.velY >> 8)) - this.heightAt(this.ballX[this.curPlayer], this.ballY[this.curPlayer]);
                  this.velZ = slope + (slope - this.velZ) / clubData[this.terrain * 5 + 3];
                  this.velX -= (this.heightAt(this.ballX[this.curPlayer] + 128, this.ballY[this.curPlayer]) - this.heightAt(this.ballX[this.curPlayer] - 128, this.ballY[this.curPlayer])) * 3 << 6;
                  this.velY -= (this.heightAt(this.ballX[this.curPlayer], this.ballY[this.curPlayer] + 128) - this.heightAt(this.ballX[this.curPlayer], this.ballY[this.curPlayer] - 128)) * 3 << 6;
                  if (this.spinSpeed != 0)
                  {
                     if (this.spinSpeed > 0)
                     {
                        // Spin decays with friction while keeping its sign and pushes along the
                        // landing velocity: forward when positive, back when negative.
                        this.spinSpeed = this.spinSpeed * friction >> 8;
                     }
                     else
                     {
                        this.spinSpeed = -(-this.spinSpeed * friction >> 8);
                     }

                     this.velX += this.hitVelX * this.spinSpeed >> 11;
                     this.velY += this.hitVelY * this.spinSpeed >> 11;
                  }
               }

               int deltaX = oldVelX - this.velX;
               int deltaY = oldVelY - this.velY;
               // Rest needs zero spin, a speed under 4096 (tested on values shifted right 6), and
               // a velocity change under about 256 in this step.
               if (this.spinSpeed == 0 && (this.velX >> 6) * (this.velX >> 6) + (this.velY >> 6) * (this.velY >> 6) < 4096 && (deltaX >> 6) * (deltaX >> 6) + (deltaY >> 6) * (deltaY >> 6) < 16)
               {
                  done = 1;
               }
            }
            else
            {
               this.velX = this.velX * 250 >> 8;
               this.velY = this.velY * 250 >> 8;
               // Wind push grows with altitude through (ballHeight >> 6) + 128 and shrinks by 1/16
               // per point of stat 6; the 4-degree direction uses the same compass as the aim.
               int push = this.windData[this.curPlayer << 1] * (((this.ballHeight >> 6) + 128) * (256 - this.stats[6] * 16) >> 8);
               this.velX += cosDeg(this.windData[(this.curPlayer << 1) + 1] << 2) * push >> 13;
               this.velY -= sinDeg(this.windData[(this.curPlayer << 1) + 1] << 2) * push >> 13;
               if (this.curve != 0)
               {
                  // Curve turns the velocity by about 3·curve/8192 radians per substep, using the
                  // small-angle rotation x − a·y, y + a·x.
                  int curvedX = this.velX - (3 * this.curve * this.velY >> 13);
                  int curvedY = this.velY + (3 * this.curve * this.velX >> 13);
                  this.velX = curvedX;
                  this.velY = curvedY;
               }

               int altitude = (this.ballHeight >> 1) - ground;
               // Low near the hole (squared 16-unit distance under 5, altitude under 35), the ball
               // is pushed away from it and hitWall is set.
               if (holeDist < 5 && altitude < 35)
               {
                  this.velX -= this.holeX - this.ballX[this.curPlayer] << 8;
                  this.velY -= this.holeY - this.ballY[this.curPlayer] << 8;
                  this.velZ -= this.randomMask(8);
                  this.hitWall = true;
                  this.midlet.playSound(7);
               }
               else if (this.terrain == 5 && altitude < 96)
               {
                  // Within 96 above type 5, a roll of 1 in 32 + stat3 sends the ball off in a
                  // random direction at half speed and drops it. Otherwise, above 24, it is slowed
                  // to 240/256 and jittered by −4..4 times 256; type 9 below 24 jitters harder, by
                  // −16..16.
                  if (this.randomBelow(32 + this.stats[3]) == 16)
                  {
                     int speed = sqrt((this.velX >> 8) * (this.velX >> 8) + (this.velY >> 8) * (this.velY >> 8)) >> 1;
                     int angle = this.randomBelow(360);
                     this.velX = speed * sinDeg(angle) >> 2;
                     this.velY = speed * cosDeg(angle) >> 2;
                     this.velZ -= 8 + this.randomMask(16);
                     this.midlet.playSound(8);
                  }
                  else if (altitude > 24)
                  {
                     this.velX = (this.velX * 240 >> 8) + (this.randomBelow(9) - 4 << 8);
                     this.velY = (this.velY * 240 >> 8) + (this.randomBelow(9) - 4 << 8);
                     this.velZ -= this.randomMask(2);
                  }
               }
               else if (this.terrain == 9 && altitude < 24)
               {
                  this.velX = (this.velX * 240 >> 8) + (this.randomBelow(33) - 16 << 8);
                  this.velY = (this.velY * 240 >> 8) + (this.randomBelow(33) - 16 << 8);
                  this.velZ -= this.randomMask(4);
               }
            }

            // lastGood follows the ball except on type 3, so it holds the last spot before the
            // ball entered such terrain.
            if (this.terrain != 3)
            {
               this.lastGoodX[this.curPlayer] = this.ballX[this.curPlayer];
               this.lastGoodY[this.curPlayer] = this.ballY[this.curPlayer];
            }
         }
         else
         {
            done = 1;
         }
      }

      if (done != 0 && this.terrain != -2 && this.terrain != 3)
      {
         // roll, clamped to 0..256, places the next lie's accuracy between clubData bytes 1 and 2.
         // A higher stat 3 and a steeper final descent (negative startVelZ) both raise it.
         // Example: roll 128 with bytes 60 and 100 gives 80.
         int roll = this.randomBelow(257) - (5 - this.stats[3] << 3) - (startVelZ << 1);
         if (roll < 0)
         {
            roll = 0;
         }
         else if (roll > 256)
         {
            roll = 256;
         }

         this.accuracy[this.curPlayer] = (byte) (clubData[this.terrain * 5 + 1] + ((clubData[this.terrain * 5 + 2] - clubData[this.terrain * 5 + 1]) * roll >> 8));
         if (this.hazardTimer[this.curPlayer] > 0 && this.accuracy[this.curPlayer] != 100)
         {
            // During a hazard run any result other than 100 is cut to 224/256 of itself.
            this.accuracy[this.curPlayer] = (byte) (this.accuracy[this.curPlayer] * 224 >> 8);
         }
      }

      return done == 0;
   }

   /**
    * Integer square root by Newton's iteration, started at the value itself and stopped when the
    * estimate no longer falls. It returns the floor, so sqrt(10) goes 10 → 5 → 3 → 3, and zero or
    * negative input is returned unchanged.
    */
   public static int sqrt(final int value)
   {
      int result = value;
      int lastResult;
      if (result > 0)
      {
         do
         {
            lastResult = result;
            result = result + value / result >> 1;
         }
         while (result < lastResult && result > 0);
      }

      return result;
   }

   /**
    * Heading in degrees of the vector (x, y) in the game's compass: (1, 0) gives 90, (0, 1) gives
    * 180, (0, −1) gives 0 and the zero vector gives 0. It divides the smaller component by the
    * length to get a sine, applies the arcsine series s + s³/6, and converts from radians·1024 to
    * degrees with ·8/143. Example: (1, 1) yields 133, near the exact 135.
    */
   public static int angleOf(int x, int y)
   {
      if (x == 0 && y == 0)
      {
         return 0;
      }

      // These loops bring the larger magnitude into 2048..4096, so x² + y² stays within int range
      // and the ratio keeps precision.
      while (x < 2048 && y < 2048 && x > -2048 && y > -2048)
      {
         x <<= 1;
         y <<= 1;
      }

      while (x > 4096 || y > 4096 || x < -4096 || y < -4096)
      {
         x >>= 1;
         y >>= 1;
      }

      int absX = x > 0 ? x : -x;
      int absY = y > 0 ? y : -y;
      int angle = absY > absX ? 0 : -90;
      int ratio = ((absY > absX ? x : y) << 10) / sqrt(x * x + y * y);
      if (absY > absX)
      {
         if (y > 0)
         {
            angle += 180;
         }
         else
         {
            ratio = -ratio;
         }
      }
      else if (x > 0)
      {
         angle += 180;
      }
      else
      {
         ratio = -ratio;
      }

      return angle + (absY > absX ? -1 : 1) * (ratio + ((ratio * (ratio * ratio >> 8) >> 10) * 171 >> 12) << 3) / 143;
   }

   /**
    * Returns 1024 times the sine of an angle in degrees: cosDeg(0) = 0, cosDeg(30) = 512,
    * cosDeg(90) = 1024. It wraps the angle into −180..180, folds it into −45..45 through sinDeg
    * and symmetry, and sums x − x³/6 + x⁵/120 − x⁷/5040 with x = angle·143/8, in radians scaled by
    * 1024.
    */
   public static int cosDeg(int angle)
   {
      while (angle > 180)
      {
         angle -= 360;
      }

      while (angle < -180)
      {
         angle += 360;
      }

      if (angle > 135)
      {
         return cosDeg(180 - angle);
      }
      else if (angle > 45)
      {
         return sinDeg(angle - 90);
      }
      else if (angle < -135)
      {
         return -cosDeg(angle + 180);
      }
      else if (angle < -45)
      {
         return -sinDeg(angle + 90);
      }
      else
      {
         // Odd power series on the angle in 1024-scaled radians
         int x = angle * 143 >> 3;
         // Trace for 30 degrees: x = 536, the x³/6 term is 24 and the next terms are 0, so the
         // result is 512.
         int sum = 0;
         int term = x;
         sum += term;
         term = (term * x >> 11) * x / 3 >> 10;
         sum -= term;
         term = (term * x >> 12) * x / 5 >> 10;
         return sum + term - ((term * x / 6 >> 10) * x / 7 >> 10);
      }
   }

   /**
    * Returns 1024 times the cosine of an angle in degrees: sinDeg(0) = 1024, sinDeg(60) = 512,
    * sinDeg(180) = −1024. It uses the same wrapping and folding as cosDeg, with the series 1 −
    * x²/2 + x⁴/24 − x⁶/720.
    */
   public static int sinDeg(int angle)
   {
      while (angle > 180)
      {
         angle -= 360;
      }

      while (angle < -180)
      {
         angle += 360;
      }

      if (angle > 135)
      {
         return -sinDeg(180 - angle);
      }
      else if (angle > 45)
      {
         return cosDeg(90 - angle);
      }
      else if (angle < -135)
      {
         return -sinDeg(angle + 180);
      }
      else if (angle < -45)
      {
         return cosDeg(90 + angle);
      }
      else
      {
         // Even power series on the angle in 1024-scaled radians
         int x = angle * 143 >> 3;
         // Trace for 17 degrees: x = 303, the x²/2 term is 44 and later terms are 0, so the result
         // is 980.
         int sum = 1024;
         int term = x * x >> 11;
         sum -= term;
         term = (term * x / 3 >> 10) * x >> 12;
         return sum + term - ((term * x / 5 >> 10) * x / 6 >> 10);
      }
   }

   /**
    * Returns 0..limit − 1 from the low 24 bits, which are never negative, so the remainder cannot
    * be negative; limit must be positive.
    */
   public final int randomBelow(final int limit)
   {
      return (random.nextInt() & 16777215) % limit;
   }

   /**
    * ANDs with limit − 1, so a power-of-two limit yields 0..limit − 1; every caller in this class
    * passes a power of two.
    */
   public final int randomMask(final int limit)
   {
      return random.nextInt() & limit - 1;
   }

   /**
    * Lets the midlet paint the screen, then draws the 16-pixel soft-key bar at y 112 with a
    * divider at x 64 and centres each label in its half.
    */
   public final void paint(Graphics g)
   {
      midlet.paintScreen(g);
      g.setClip(0, 112, 128, 16);
      g.setColor(16777215);
      g.fillRect(0, 112, 128, 16);
      g.setColor(0);
      g.drawLine(0, 112, 128, 112);
      g.drawLine(64, 112, 64, 128);
      if (menuRight != null)
      {
         menuRight.paint(g, 64 - menuRight.getWidth() >> 1, 113 + (15 - midlet.fonts[0].getHeight() >> 1));
      }

      if (menuLeft != null)
      {
         menuLeft.paint(g, 64 + (64 - menuLeft.getWidth() >> 1), 113 + (15 - midlet.fonts[0].getHeight() >> 1));
      }
   }

   /**
    * Once per frame it turns the key latches into midlet.keyPressed, chooses soft-key labels for
    * the screen state, and requests a repaint.
    */
   public final void updateFrame()
   {
      // keyDown is checked and cleared first, so a press registers for one frame even if the key
      // was released before that frame; the release then takes effect on the next frame through
      // keyUp.
      for (int k = 0; k < 12; ++k)
      {
         if (keyDown[k])
         {
            keyDown[k] = false;
            midlet.keyPressed[k] = true;
         }
         else if (keyUp[k])
         {
            midlet.keyPressed[k] = false;
         }
      }

      switch (midlet.screenState)
      {
         case 0:
         case 8:
         case 11:
         case 19:
         case 20:
         case 25:
            // Label arguments are string ids for midlet.getString, and −1 leaves that side empty.
            setMenus(-1, -1);
            break;
         case 1:
         case 2:
         case 14:
         case 15:
         case 23:
         case 24:
         case 26:
         case 27:
         case 31:
         case 33:
         case 38:
         case 42:
            setMenus(-1, 181);
            break;
         case 3:
            setMenus(32, 181);
            break;
         case 4:
         {
            int selected = -1;
            int item = midlet.headerCount;

            // The selected item is the one whose sprite has mode bit 16; its index k advances in
            // steps of 3 through menuItems.
            for (int k = 0; k < midlet.menuItems.length; k += 3)
            {
               if ((midlet.sprites[item].mode & 16) != 0)
               {
                  selected = k;
               }

               ++item;
            }

            if (selected != -1)
            {
               setMenus(17, selected > 3 ? 18 : 181);
            }
            break;
         }
         case 5:
         case 7:
         case 39:
            setMenus(17, 181);
            break;
         case 6:
            // On screen 6 the labels change only when scrollX sits on a whole multiple of 256;
            // pages 0 and 1 sell stat levels.
            if ((midlet.scrollX & 255) == 0)
            {
               switch (midlet.scrollX >> 8)
               {
                  case 0:
                  case 1:
                  {
                     int rightId = -1;
                     // Page 0 covers stats 0..3 at 7500 per level and page 1 covers stats 4..6 at
                     // 5000. The buy label appears only below level 9 when money covers price ×
                     // (level + 1); level 2 on page 0 costs 22500.
                     int count = midlet.scrollX == 0 ? 4 : 3;
                     int statBase = midlet.scrollX == 0 ? 0 : 4;
                     int price = midlet.scrollX == 0 ? 7500 : 5000;
                     int chosen = 0;

                     for (int k = 0; k < count; ++k)
                     {
                        if ((midlet.sprites[(k << 2) + 5].mode & 16) != 0)
                        {
                           chosen = k;
                        }
                     }

                     if (stats[chosen + statBase] < 9 && midlet.money >= price * (stats[chosen + statBase] + 1))
                     {
                        rightId = 115;
                     }

                     setMenus(17, rightId);
                     break;
                  }
                  case 2:
                     setMenus(17, -1);
                     break;
                  case 3:
                     setMenus(17, 117);
                     break;
                  case 4:
                     setMenus(17, 92);
                     break;
                  default:
                     break;
               }
            }
            break;
         case 9:
            setMenus(166, 181);
            break;
         case 10:
            setMenus(midlet.animPhase == 2 ? -1 : 17, 181);
            break;
         case 13:
         case 45:
         {
            int selected = -1;
            int item = midlet.headerCount;

            for (int k = 0; k < midlet.menuItems.length; k += 3)
            {
               if ((midlet.sprites[item].mode & 16) != 0)
               {
                  selected = k;
               }

               ++item;
            }

            if (selected != -1)
            {
               setMenus(-1, selected == 6 ? 18 : 181);
            }
            break;
         }
         case 16:
            setMenus(156, 157);
            break;
         case 17:
         case 18:
         case 22:
         case 44:
            setMenus(84, 83);
            break;
         case 21:
            setMenus(25, 24);
            break;
         case 28:
         case 29:
         case 30:
         case 32:
         case 35:
         case 43:
            setMenus(17, -1);
            break;
         case 34:
            setMenus(17, 117);
            break;
         case 36:
         case 40:
            setMenus(17, 30);
            break;
         case 37:
         {
            int course = midlet.scrollX >> 8;
            // Course n, counted from 0, needs totalScore ≥ 40000·(n + 1)², which is 160000 for
            // course 1, and every course after the first also needs the previous course completed.
            setMenus(17, midlet.totalScore >= 40000 * (course + 1) * (course + 1) && (course == 0 || midlet.courseCompleted[course - 1] != 0) ? 181 : -1);
            break;
         }
         case 41:
            setMenus(17, midlet.courseCompleted[midlet.stage / 4] != 0 ? 181 : -1);
            break;
         default:
            break;
      }

      // Asks the system to call paint again.
      repaint();
   }

   /**
    * Records a soft-key click for the matching label. The id check stops a null label from
    * matching when that side has no menu.
    */
   public final void onMenuAction(ScoreBoard label, Displayable displayable)
   {
      if (label == menuLeft && leftMenuId != -1)
      {
         leftClicked = true;
      }
      else if (label == menuRight && rightMenuId != -1)
      {
         rightClicked = true;
      }
   }

   /**
    * Replaces the soft-key labels. It returns early when both ids are unchanged, so the per-frame
    * call from updateFrame does not rebuild them; an id of −1 leaves that side null.
    */
   public final void setMenus(int leftId, int rightId)
   {
      if (leftId == this.leftMenuId && rightId == this.rightMenuId)
      {
         return;
      }
      if (menuLeft != null)
      {
         this.menuLeft = null;
         this.leftMenuId = -1;
      }
      if (menuRight != null)
      {
         this.menuRight = null;
         this.rightMenuId = -1;
      }
      if (leftId != -1)
      {
         menuLeft = midlet.setLabel(-1, midlet.getString(leftId), 0, 64);
         menuLeft.mode = 7;
      }
      this.leftMenuId = leftId;
      if (rightId != -1)
      {
         menuRight = midlet.setLabel(-1, midlet.getString(rightId), 0, 64);
         menuRight.mode = 7;
      }
      this.rightMenuId = rightId;
   }

   /**
    * Maps a key code to a latch index from 0 to 11: digits 0..9 map to themselves, pound to 10 and
    * star to 11. The game actions up, left, right, down and fire map to 2, 4, 6, 8 and 5. Codes −6
    * and −7 trigger the soft keys on press and use no latch.
    */
   public final void handleKey(int keyCode, boolean pressed)
   {
      int key = -1;
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
      {
         key = keyCode - Canvas.KEY_NUM0;
      }
      else if (keyCode == Canvas.KEY_STAR)
      {
         key = 11;
      }
      else if (keyCode == Canvas.KEY_POUND)
      {
         key = 10;
      }
      else if (keyCode == -6)
      {
         if (pressed)
         {
            this.onMenuAction(menuRight, null);
         }
      }
      else if (keyCode == -7)
      {
         if (pressed)
         {
            this.onMenuAction(menuLeft, null);
         }
      }
      else
      {
         switch (getGameAction(keyCode))
         {
            case Canvas.UP:
               key = 2;
               break;
            case Canvas.LEFT:
               key = 4;
               break;
            case Canvas.RIGHT:
               key = 6;
               break;
            case Canvas.DOWN:
               key = 8;
               break;
            case Canvas.FIRE:
               key = 5;
               break;
            default:
               break;
         }
      }

      if (key != -1)
      {
         // keyUp follows the current press state, while keyDown is only set on a press and is
         // cleared by updateFrame.
         this.keyUp[key] = !pressed;
         if (pressed)
         {
            this.keyDown[key] = true;
         }
      }
   }

   public final void keyPressed(final int keyCode)
   {
      this.handleKey(keyCode, true);
   }

   public final void keyReleased(final int keyCode)
   {
      this.handleKey(keyCode, false);
   }

   /**
    * Losing visibility pauses the midlet.
    */
   public final void hideNotify()
   {
      midlet.pauseApp();
   }
}
