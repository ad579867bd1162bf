package game2;

import platform.ui.graphics.Graphics;

/**
 * One of the 25 figures of the stacking game, started by a scoring landing. It follows a curve
 * in to the new top step (state 1) and shows its arrival effect (state 4), or falls away (state 2
 * when the stack has lost that step, state 5 when its floor topples); state 0 is idle.
 */
public final class Vehicle {
   /**
    * Sprite icon ids, indexed by spriteIndex. setState picks one of them at random when a run
    * starts with a sprite restart.
    */
   private static final int[] spriteIds = new int[]{131241, 131228, 196637, 196638};
   private static int curveCounter;
   /**
    * Each row is five x,y control points in thousandths of the screen width (x) and play height (y). A
    * row of 10 values gives (10 - 6) / 2 = 2 cubic spans.
    */
   private static final int[][] curves = new int[][]{{-1000, -1000, -500, 250, -250, 333, 0, 500, 333, 700}, {1000, -1000, 500, 250, 250, 333, 0, 500, -333, 700}, {-1000, -166, -500, 0, 250, 333, 0, 500, -333, 700}, {1000, -166, 500, 0, -250, 333, 0, 500, 333, 700}, {0, -166, 0, 0, -250, 500, 250, 1000, -250, 1300}};
   /**
    * Duration in ms of each curve in curves, with the same index. Index 4 is used only by
    * startFall.
    */
   private static final int[] segmentLengths = new int[]{2000, 2000, 3000, 3000, 3000};
   private int posX;
   private int posY;
   private int velocityX;
   private int velocityY;
   private int baseX;
   private int baseY;
   private int spriteIndex;
   private int state;
   private int targetStep;
   private int elapsed;
   private int curveIndex;
   private Animation2[] sprites = new Animation2[spriteIds.length];
   private int holdTime;
   private Animation2 effect;

   Vehicle() {
      for(int index = spriteIds.length - 1; index >= 0; --index) {
         this.sprites[index] = IconCache.getIcon(spriteIds[index]);
      }

      this.effect = IconCache.getIcon(131210);
      this.setState(0, false);
   }

   public final int getState() {
      return this.state;
   }

   public final void startFall(int baseY) {
      this.baseX = 0;
      this.baseY = baseY;
      this.setState(5, false);
      this.elapsed = 0;
      this.curveIndex = 4;
   }

   public final void start(int step, int columnY) {
      // Cycles through 0..3 so consecutive starts use the four side curves in turn. Curve 4 is
      // never chosen here.
      ++curveCounter;
      if(curveCounter >= 4) {
         curveCounter = 0;
      }

      this.baseX = 0;
      // Kept in 8-bit fixed point, and draw scales it by 20 >> 8. Example: play height 300 gives 600 /
      // 3 / 20 = 10, then 10 << 8 = 2560.
      this.baseY = (GameScreen2.getPlayHeight() << 1) / 3 / 20 << 8;
      this.baseY = this.baseY + columnY - RhythmGame.tileScale / 2;
      this.targetStep = step + 1;
      this.setState(1, true);
      this.elapsed = 0;
      this.curveIndex = curveCounter;
   }

   public final void update(int delta, int currentStep, Player[] columns) {
      if(this.state != 0) {
         this.elapsed += delta;
         this.sprites[this.spriteIndex].advance(delta);
         // State 4 shows the effect for 1000 ms, then hides the vehicle.
         if(this.state == 4) {
            this.holdTime += delta;
            if(this.holdTime >= 1000) {
               this.setState(0, false);
            } else {
               this.effect.seek(this.holdTime);
            }
         } else if(this.state != 1 && this.state != 5) {
            if(this.state == 2) {
               this.elapsed += delta;
               // Velocity is per second and delta is in ms, hence the / 1000.
               this.posX += this.velocityX * delta / 1000;
               this.velocityY = 150;
               this.posY += this.velocityY * delta / 1000;
               if(this.elapsed > 4000) {
                  this.setState(0, false);
               }
            }
         } else {
            int curve = this.curveIndex;
            int step = this.targetStep;
            // In state 1, reaching this check with targetStep above currentStep sends the vehicle into
            // the falling state 2 instead of following the curve.
            if(this.state == 1 && step > currentStep) {
               this.elapsed = 0;
               this.setState(2, false);
            } else {
               if(this.elapsed < segmentLengths[curve]) {
                  // progress along the curve in 8-bit fixed point; each whole step moves on to the next control points
                  int t = (this.elapsed * (curves[curve].length - 6) / 2 << 8) / segmentLengths[curve];

                  int point;
                  // t runs 0..512 over a two-span curve. Each whole 256 moves two values along, so
                  // point ends at 0 or 2, and t == 256 stays on the first span.
                  for(point = 0; t > 256; point += 2) {
                     t -= 256;
                  }

                  // Example: currentStep 3 and step 3 give min(4, 2) - 0 = 2. Out-of-range indexes
                  // get no shift.
                  int columnIndex = Math.min(4, currentStep - 1) - (currentStep - step);
                  int shift;
                  if(columnIndex < columns.length && columnIndex >= 0) {
                     shift = columns[columnIndex].getShiftX() * 20;
                  } else {
                     shift = 0;
                  }

                  int tSquared = t * t >> 8;
                  int tCubed = tSquared * t >> 8;
                  int[] controlPoints = curves[curve];
                  int width = GameScreen2.getWidth();
                  int height = GameScreen2.getPlayHeight();
                  // The old position is parked in velocityX/velocityY so the new position can be
                  // turned into units per second below.
                  this.velocityX = this.posX;
                  this.velocityY = this.posY;
                  this.posX = NumberRenderer.cubicInterpolate(controlPoints[point] * width / 1000, controlPoints[point + 2] * width / 1000, controlPoints[point + 4] * width / 1000, width * controlPoints[point + 6] / 1000, t, tSquared, tCubed);
                  this.posY = NumberRenderer.cubicInterpolate(controlPoints[point + 1] * height / 1000, controlPoints[point + 2 + 1] * height / 1000, controlPoints[point + 4 + 1] * height / 1000, controlPoints[point + 6 + 1] * height / 1000, t, tSquared, tCubed);
                  this.velocityX = (this.posX - this.velocityX) * 1000 / delta;
                  this.velocityY = (this.posY - this.velocityY) * 1000 / delta;
                  // The player shift is applied only on the second span (point 2), growing with t.
                  if(point + 1 > 2) {
                     this.posX += shift * t >> 8 >> 8;
                     return;
                  }
               } else if(this.state == 5) {
                  this.setState(0, false);
               } else {
                  this.setState(4, false);
               }
            }
         }

      }
   }

   /**
    * Only entering state 1 with restartSprite picks a new sprite. Entering state 4 resets both
    * timers for the effect.
    */
   public final void setState(int newState, boolean restartSprite) {
      if(newState == 1 && restartSprite) {
         this.spriteIndex = NumberRenderer.nextRandomBelow(spriteIds.length);
         this.sprites[this.spriteIndex].play(0, -1, false);
      } else if(newState == 4) {
         this.holdTime = 0;
         this.elapsed = 0;
      }

      this.state = newState;
   }

   public final void draw(Graphics g, int x, int y, int viewOffset) {
      if(this.state != 0) {
         x += this.posX + (this.baseX * 20 >> 8);
         y += this.posY - ((this.baseY - viewOffset) * 20 >> 8);
         if(this.state == 4) {
            this.effect.render(g, x, y);
         } else {
            this.sprites[this.spriteIndex].render(g, x, y);
         }
      }

   }
}
