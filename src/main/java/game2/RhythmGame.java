/*
 * Runs a stacking game in which a player piece hangs from a swinging hook, jumps when jump() is
 * called, and lands on a stack whose top five steps are laid out as columns. start() allocates the
 * sprites and pools, and reset() then sets the per-difficulty sizes and the mode's state, hangs
 * the player and runs one tick. Each tick(delta) moves the flying pieces and resolves a landing
 * through findColumn. The landing then goes to changeLevel, addScore, rateStep or topple, and tick
 * re-lays the swaying columns and advances the effect, combo and bonus timers. paint, paintHud and
 * paintIcons draw that state, and save writes a mode-1 checkpoint or a mode-2 step-time record.
 * Mode 0 grades landings and spawns floating bonuses, mode 1 resumes from saved progress, and mode
 * 2 runs a countdown clock and replays a recorded ghost.
 */
package game2;

import platform.ui.graphics.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RhythmGame {
	/**
	 * Delays in ms, the unit of tick deltas, indexed by trail piece. topple(-1) copies entries 1
	 * to 4 into fallDelay, so the lowest toppled column falls last, 750 ms after checkTime.
	 */
	private static final int[] FALL_DELAYS = new int[]{0, 150, 350, 550, 750};

	// Row sizes in 8-bit fixed point
	public static int tileScale;
	/**
	 * Set in reset() as (pixel height << 8) / 20, which turns pixels into the world units the
	 * pieces use. Rendering converts back with * 20 >> 8.
	 */
	public static int gapScale;
	public static int lastStepScale;
	/**
	 * Pixel heights chosen by difficulty in reset(). They are static like the scales, so every
	 * instance shares the values set by the last reset().
	 */
	private static int tileHeight;
	private static int gapHeight;
	private static int lastStepHeight;

	// Mode and difficulty
	private int mode;
	/**
	 * Takes the values 0 to 2 in reset()'s switch and indexes LayoutTables.SPACINGS,
	 * PERFECT_RANGES and SWING_PERIODS.
	 */
	private int difficulty;

	private GameMenu gameState;

	// Game state
	private int state;
	/**
	 * Screen origin, recomputed at the start of each tick from the screen width and tileHeight,
	 * and jittered by up to 2 px while shakeTime is positive.
	 */
	private int originX;
	private int originY;
	private int steps;
	/**
	 * Clamped at zero when a negative delta arrives outside the finale. In the finale (state 1) it
	 * is changed without clamping or history.
	 */
	private int score;
	/**
	 * Points per landing. A perfect landing raises it up to column 4 of the piece's spriteTable
	 * row, any other landing lowers it down to column 3. reset() sets it to 1.
	 */
	private int combo;
	private int[] gradeHistory; // hit grades used for the rating icons
	/**
	 * Derived in changeLevel from the average of gradeHistory: 0 below 1000 thousandths, 1 below
	 * 1500, 2 below 2500, otherwise 3.
	 */
	private int grade;
	private boolean bonusFloating;
	/**
	 * Equals tileScale - 64 and is added to each column's Y, so each laid-out column sits that far
	 * above the one below it.
	 */
	private int colOffset;
	/**
	 * Sampled at the end of each mode-0 tick. rateStep runs inside the landing code before the
	 * sampling, so it compares positions from the previous tick.
	 */
	private int lastPlayerX;
	/**
	 * X of the highest visible column, sampled together with lastPlayerX once at least one step
	 * exists.
	 */
	private int lastColumnX;
	/**
	 * Null in mode 0, Bonus(0) in mode 1 and Bonus(1) in mode 2. Its stage indexes the matching
	 * row of LayoutTables.STEP_TABLES.
	 */
	private Bonus bonusTrack;
	/**
	 * Mode-2 clock in ms. It starts at 30000, gains 1000 per perfect landing and 12000 when the
	 * bonus track is reached, and counts down only after the first jump.
	 */
	private int timeLeft;
	/**
	 * Time of the last landing. The recoil of the top column in tick is timed from it.
	 */
	private int lastActionTime;
	/**
	 * Run of consecutive perfect landings, reported through gameState.setCounter(1) and reset to 0
	 * by any imperfect landing or knock-off.
	 */
	private int perfectCount;
	private int fallCount;
	/**
	 * Per-piece delay used by the state-7 branch in tick. Entry i belongs to pieces[i].
	 */
	private int[] fallDelay = new int[5];
	private String livesText;
	private String scoreText;
	private String stepText;
	private String timeText;
	private String colonText;
	private String zeroPadText;
	/**
	 * Shared scratch buffer for the refresh methods. Each method appends, copies the text out and
	 * empties the buffer, so it is empty between calls.
	 */
	private StringBuffer textBuffer;
	/**
	 * Sine sample for the current sway phase. It is zeroed while there are 4 or fewer steps,
	 * restored from slot 1 of a mode-1 save, and frozen while freezeTime runs.
	 */
	private int swaySine;
	private int lives;
	private int shakeTime;
	/**
	 * Bonuses caught this run. In mode 0 no further bonus is launched once it reaches
	 * plannedCount.
	 */
	private int collectedCount;
	/**
	 * Remaining freeze time in ms, set to 7000 by a carried bonus 13. While positive, sway stops
	 * and column tilts are forced to 0.
	 */
	private int freezeTime;
	/**
	 * Kept at -1 during play. Setting it to 0 ends the run: the next tick returns 0, makes the
	 * player inactive and resets the field to -1.
	 */
	private int result;

	// Timer state
	private boolean timerRunning;
	/**
	 * Run clock in ms from reset(), advanced only by tick. checkTime, levelChangeTime and
	 * lastActionTime are all compared against it.
	 */
	private int referenceTime;
	/**
	 * Start time of the current flight, fall or finish. jump(), each landing, each knock-off and
	 * finishRun set it.
	 */
	private int checkTime;
	/**
	 * Time the scroll target last moved. updateDisplayLevel ramps toward the target over the 500
	 * ms after it.
	 */
	private int levelChangeTime;
	/**
	 * The level the view shows. It is eased toward targetLevel, which each step moves by one
	 * tileScale.
	 */
	private int displayLevel;
	private int targetLevel;
	/**
	 * Set when the jumping player flew off the view and missDrop already ran in this tick, so
	 * topple does not count the miss again.
	 */
	private boolean skipRest;

	// Sway tracking
	private int swayOffset;
	/**
	 * Sway amplitude derived from the step count and |swaySum| in changeLevel. It scales
	 * swayOffset and wobble.
	 */
	private int intensity = 0;
	/**
	 * intensity times swaySine >> 16 during play. After the finish it decays by 1 per tick toward
	 * 0.
	 */
	private int wobble;
	/**
	 * X base from which the column layout accumulates swings. The swings of steps that scroll
	 * below the five visible columns are folded into it.
	 */
	private int stackBaseX = 0;
	/**
	 * Running total of landing offsets. It starts at the first landing's x and gains dx for each
	 * imperfect landing.
	 */
	private int swaySum = 0;
	/**
	 * Average absolute swing of the visible steps, scaled by step count and capped at 100. It
	 * weights the column lean.
	 */
	private int averageSwing;
	/**
	 * Recoil reached when the 100 to 500 ms phase ends. The 500 to 800 ms phase fades it out.
	 */
	private int lastRecoil;

	// Sprites and VFX
	private Player[] pieces; // [0] is the piece on the hook, 1 to 4 are pieces knocked off
	/**
	 * The visible columns, with index 0 the lowest visible step and min(4, steps - 1) the top.
	 * tick rebuilds their positions every frame from recentSwings.
	 */
	private Player[] columns;
	/**
	 * Pool of 25 figures, where state 0 marks a free entry. addScore starts them from
	 * figureCursor, and topple takes the first free one.
	 */
	private Vehicle[] figures;
	/**
	 * Index where the next free-slot search in addScore starts. It moves past each figure started
	 * there.
	 */
	private int figureCursor;
	private Animation2 hintSprite;
	private Animation2 bonusIconSprite;
	private Animation2 carrierSprite;
	private Animation2 iconPlaces;
	private Animation2 offIcons;
	private Animation2 onIcons;

	// Hit interaction
	private int firstVisibleStep;
	/**
	 * Index of the top visible column, recomputed as min(4, steps - 1) by changeLevel.
	 */
	private int topColumn;
	/**
	 * Column index findColumn resumes from. After a hit it is decremented, so focusIndex + 1 is
	 * the column just landed on, which is where the effect slots are placed.
	 */
	private int focusIndex;
	/**
	 * Step count that ends a mode-0 run. Reaching columnCount - 1 starts the finale, and that step
	 * uses lastStepScale.
	 */
	private int columnCount;
	private int[] recentSwings; // 20 swing offsets
	private int[] recentRows; // 20 sprite table rows
	private short[] landingXs;

	// UI & hook
	private DialGauge background;
	/**
	 * Five effect slots, each holding a type, column, position, age and value. A type of -1 marks
	 * a free slot.
	 */
	private IconBar effects;
	private Camera hook;
	private Combo hud;
	/**
	 * Mode-0 rating icons: 1 means on and 0 means off. iconTimers drives each icon's animation,
	 * clamped to onPeriod or offPeriod.
	 */
	private int[] iconStates;
	private int[] iconTimers;
	/**
	 * Animation lengths of the off and on icon sets. The icon timers stop there, so each icon
	 * holds its last frame.
	 */
	private int offPeriod;
	private int onPeriod;

	// Score history and ghost tracking
	private int[] history;
	/**
	 * Next write position in the 20-entry history ring. changeLevel walks it back to take scores
	 * away again.
	 */
	private int historyIndex;
	/**
	 * Exists only in mode 2. It records step times for this run and holds the ghost times drawn by
	 * paint.
	 */
	private SoundBuffer ghostRecorder;

	// Floating bonus movement
	private int bonusIcon;
	/**
	 * Time the current bonus icon has been shown. Every 650 ms the icon moves on to the next of 4.
	 */
	private int bonusIconTime;
	/**
	 * Time for the bonus to drift one floatRangeX sideways. reset() picks 500, 400 or 300 ms by
	 * difficulty, and 500 in mode 1.
	 */
	private int floatPeriodX;
	private int floatPeriodY;
	private int floatTimeX;
	private int floatTimeY;
	/**
	 * Set to the carrier sprite width, so each X period moves the bonus one sprite width.
	 */
	private int floatRangeX;
	private int floatRangeY;
	/**
	 * 3 drifts left from the right edge and 4 drifts right from the left edge. The value never
	 * flips during a float.
	 */
	private int floatDirX;
	/**
	 * 1 moves up and 2 moves down. The value flips at each Y period, so the bonus bobs by
	 * floatRangeY.
	 */
	private int floatDirY;
	private int offsetX;
	private int offsetY;
	private int floatBaseX;
	private int floatBaseY;
	private int bonusWidth;
	private int bonusHeight;
	private int bonusX;
	private int bonusY;

	private int phase;
	/**
	 * Bonuses planned for this mode-0 run, 0 to 3, drawn at random in reset().
	 */
	private int plannedCount;
	/**
	 * Ascending step numbers at which mode-0 bonuses spawn. Unused slots hold SPACINGS[2] + 1.
	 */
	private int[] spawnLevels;
	/**
	 * Distinct random step numbers in 3 to SPACINGS[difficulty] - 2, which reset() sorts into
	 * spawnLevels.
	 */
	private int[] spawnRaw;

	// Hit judgement windows
	private int goodWindow;
	/**
	 * Half-widths in world units around lastColumnX, set only in mode 0. The perfect window is the
	 * narrower one.
	 */
	private int perfectWindow;

	RhythmGame(GameMenu gameState) {
		this.gameState = gameState;
		this.textBuffer = new StringBuffer(5);
	}

	/**
	 * Starts a floating bonus entering from the right (floatDirX 3, moving left) or the left (4).
	 * Its vertical start and its first icon are picked at random.
	 */
	private void launchBonus() {
		// The start is placed just off the chosen screen edge, so the bonus drifts in from outside
		// the view.
		int spawnX = GameScreen2.getWidth();
		int spawnY = GameScreen2.getPlayHeight();
		switch (NumberRenderer.randomBetween(1, 2)) {
			case 1:
				this.floatDirX = 3;
				this.floatDirY = 1;
				// From the right, the centre starts bonusWidth + 2 px beyond the edge. From the
				// left it starts at -(bonusWidth + 2).
				spawnX += 2;
				this.bonusX = spawnX + this.bonusWidth;
				break;
			case 2:
				this.floatDirX = 4;
				this.floatDirY = 2;
				this.bonusX = -(this.bonusWidth + 2);
				break;
		}
		// Vertical start: the play height less the background's start and end pixels, plus half a
		// gap, less one bonus height.
		this.bonusY = spawnY;
		this.bonusY -= this.background.getStartPixels();
		this.bonusY -= this.background.getEndPixels();
		this.bonusY += gapHeight >> 1;
		this.bonusY -= this.bonusHeight;
		// A downward first bob starts floatRangeY higher, so both choices bob around the same
		// band.
		switch (NumberRenderer.randomBetween(1, 2)) {
			case 1:
				this.floatDirY = 1;
				break;
			case 2:
				this.floatDirY = 2;
				this.bonusY -= this.floatRangeY;
				break;
		}
		// The bases hold the start of the current period. tick adds the in-period offset to them.
		this.floatBaseX = this.bonusX;
		this.floatBaseY = this.bonusY;
		switch (NumberRenderer.randomBetween(1, 4)) {
			case 1:
				this.bonusIcon = 0;
				break;
			case 2:
				this.bonusIcon = 1;
				break;
			case 3:
				this.bonusIcon = 2;
				break;
			case 4:
				this.bonusIcon = 3;
				break;
		}
		// Restarting the icon sprite with the chosen index shows that icon. tick repeats this as
		// the icon cycles.
		this.bonusIconSprite.restart(this.bonusIcon);
		this.floatTimeX = 0;
		this.floatTimeY = 0;
		this.bonusIconTime = 0;
		this.bonusFloating = true;
	}

	/**
	 * The bonus icon (0 to 3) becomes carried bonus 12 to 15 on the piece and is applied at the
	 * next landing.
	 */
	private void collectBonus() {
		switch (this.bonusIcon) {
			case 0:
				this.pieces[0].setCarriedBonus(12);
				break;
			case 1:
				this.pieces[0].setCarriedBonus(13);
				break;
			case 2:
				this.pieces[0].setCarriedBonus(14);
				break;
			case 3:
				this.pieces[0].setCarriedBonus(15);
				break;
		}
		// The count is raised on every catch, which caps further mode-0 spawns against
		// plannedCount.
		this.collectedCount++;
		this.bonusFloating = false;
	}

	private boolean touchesBonus() {
		// The step just before the last uses lastStepHeight instead of tileHeight, matching the
		// lastStepScale height that findColumn and the physics use for that step.
		int stepHeight = this.steps == this.columnCount - 1 ? lastStepHeight : tileHeight;
		// World positions become screen pixels through * 20 >> 8, the inverse of the (px << 8) /
		// 20 used for the scales.
		int pieceX = this.originX + (this.pieces[0].getShiftX() * 20 >> 8);
		int pieceY = stepHeight + (this.originY - ((this.pieces[0].getShiftY() - this.displayLevel) * 20 >> 8) + this.pieces[0].getSpeedY());
		int bonusLeft = this.bonusX - (this.bonusWidth >> 1);
		int bonusRight = this.bonusX + (this.bonusWidth >> 1);
		// The whole bonus width must fit within 41 px either side of the piece, and the bonus top
		// must be at or above pieceY on screen.
		return bonusLeft >= pieceX - 3 - 38
				&& bonusRight <= pieceX + 3 + 38
				&& this.bonusY - (this.bonusHeight >> 1) <= pieceY;
	}

	private void missDrop() {
		// Mode 2 has no lives, so a miss there changes nothing here.
		if (this.mode == 2) return;
		this.pieces[0].setCarriedBonus(-1);
		// A miss drops any carried bonus and shakes the view for 900 ms.
		this.shakeTime = 900;
		if (this.mode != 2) {
			this.lives--;
			if (this.lives < 0) this.lives = 0;
			this.refreshLives();
		}
		// In the finale, losing the last life saves the run and sets result 0, which the next tick
		// reports. Outside the finale the re-hang in tick checks the lives.
		if (this.state == 1 && this.lives <= 0) {
			this.save();
			this.result = 0;
		}
	}

	/**
	 * Returns the lowest column in a run of consecutive columns, walking down from focusIndex,
	 * that the player overlaps, or -1. For example, a piece within range of columns 4 and 3 but
	 * not 2 returns 3 and leaves focusIndex at 2.
	 */
	private int findColumn(boolean assumeHit) {
		int hit = -1;
		int xPos = this.pieces[0].getShiftX();
		int yPos = this.pieces[0].getShiftY();
		int requiredHeight = tileScale;
		if (this.steps == this.columnCount - 1) {
			requiredHeight = lastStepScale;
		}
		// A previous walk can leave focusIndex at -1, so it is moved back to 0 before it indexes
		// columns.
		if (this.focusIndex == -1) {
			this.focusIndex = 0;
		}
		// autoStep passes true to take the focused column without any range test. The decrement
		// still leaves focusIndex + 1 on the landed column.
		if (assumeHit) {
			if (yPos < this.columns[this.focusIndex].getShiftY() - 64) {
				this.focusIndex = Math.max(0, this.focusIndex - 1);
			}
			hit = this.focusIndex;
			--this.focusIndex;
		} else {
			while (true) {
				int shiftY = this.columns[this.focusIndex].getShiftY() - 64;
				// A piece below the focused column's reference line (its Y less 64) is tested
				// against the column one lower.
				if (yPos < shiftY) {
					this.focusIndex = Math.max(0, this.focusIndex - 1);
					shiftY = this.columns[this.focusIndex].getShiftY() - 64;
				}
				// A hit needs the piece within requiredHeight vertically and within 972 world
				// units horizontally, which is twice the 486 that tick accepts as a landing.
				if (yPos >= shiftY + requiredHeight || yPos <= shiftY - requiredHeight || xPos >= this.columns[this.focusIndex].getShiftX() + 972 || xPos <= this.columns[this.focusIndex].getShiftX() - 972) break;
				hit = this.focusIndex;
				--this.focusIndex;
				if (this.focusIndex < 0) break;
			}
		}
		return hit;
	}

	private void addScore(int scoreDelta, int step, boolean isExtra) {
		// Non-extra points are also added to the combo's baseScore while its cooldown runs. Extra
		// points from bonuses and the combo payout are not.
		if (!isExtra)
			if (this.hud.cooldown > 0) this.hud.baseScore += scoreDelta;
		// Finale scores bypass the history ring, so changeLevel(-n) cannot take them back.
		if (this.state == 1) {
			this.score += scoreDelta;
		} else if (scoreDelta > 0) {
			this.score += scoreDelta;
			this.history[this.historyIndex] = scoreDelta;
			++this.historyIndex;
			if (this.historyIndex > this.history.length - 1) this.historyIndex = 0;
		} else {
			this.score += scoreDelta;
			if (this.score < 0) this.score = 0;
		}
		// Mode 1 reports the score to gameState counter 5 while under 50 steps, counter 6 while
		// under 100 steps, and counter 4 at any step count.
		if (this.mode == 1) {
			if (this.steps < 50) this.gameState.setCounter(5, this.score);
			if (this.steps < 100) this.gameState.setCounter(6, this.score);
			this.gameState.setCounter(4, this.score);
		}
		if (step >= 0) {
			// Emits at most 2 figures, and none for zero or negative deltas. The free-slot
			// search wraps over the 25 figures starting at figureCursor.
			int emitCount = Math.min(scoreDelta * 100 / 100, 2);
			for (int i = 0; i < emitCount; ++i) {
				if (this.mode == 2) continue;
				int slot = this.figureCursor;
				boolean needsFreeSlot = true;
				while (needsFreeSlot) {
					if (this.figures[slot].getState() == 0) {
						// A figure starts at the column for the given step, capped at visible
						// column 4.
						this.figures[slot].start(step, this.columns[Math.min(4, step - 1)].getShiftY());
						++slot;
						if (slot == 25) slot = 0;
						this.figureCursor = slot;
						needsFreeSlot = false;
						continue;
					}
					if (++slot == 25) slot = 0;
				}
			}
		}
		this.refreshScore();
	}

	/**
	 * Moves the step count by stepDelta and keeps the dependent state in step: the sway sums, ghost
	 * steps, score history, hook, target level and the mode-0 grade icons. Negative deltas give
	 * back the scores popped from the history ring.
	 */
	private void changeLevel(int stepDelta) {
		// While growing past 4 steps, the swing of the step that is about to scroll below the five
		// visible columns is folded into stackBaseX, keeping the layout base aligned.
		if (stepDelta > 0 && this.steps > 4) {
			this.stackBaseX += this.recentSwings[this.firstVisibleStep % 20];
		} else if (stepDelta < 0) {
			// Shrinking removes the top step's swing from swaySum before steps is lowered.
			this.swaySum -= this.recentSwings[(this.steps - 1) % 20];
		}
		this.steps += stepDelta;
		this.refreshSteps();
		int i;
		if (this.mode == 2) {
			SoundBuffer soundBuffer = this.ghostRecorder;
			if (stepDelta == 1) {
				// Mode 2 records the time of each new step in tenths of a second, up to the
				// capacity of stepTimes. A removal drops the last record.
				if (soundBuffer.stepCount < soundBuffer.stepTimes.length) soundBuffer.stepTimes[soundBuffer.stepCount++] = (short)(soundBuffer.elapsed / 100);
			} else if (soundBuffer.stepCount > 0)
				--soundBuffer.stepCount;
		}
		if (stepDelta < 0) {
			int removed = -stepDelta;

			// Each removed step pops one history entry and subtracts it. For example, removing 2
			// steps after landings worth 3 and 4 takes 7 points back.
			for (i = 0; i < removed; ++i) {
				--this.historyIndex;
				if (this.historyIndex < 0) this.historyIndex = this.history.length - 1;

				this.addScore(-this.history[this.historyIndex], -1, false);
			}
		}
		if (this.mode == 1)
			this.gameState.setCounter(3, this.steps);
		// Reaching a bonus-track stage launches a bonus and stores a checkpoint in mode 1. In mode
		// 2 it adds 12 s and pops a text of value 10012, which paint shows as 12 with the
		// 10000-range suffix.
		if (this.bonusTrack != null && this.bonusTrack.reached(this.steps)) {
			if (this.mode == 1) {
				this.launchBonus();
				this.bonusTrack.store(this.lives, this.score, this.swaySine, this.stackBaseX, this.swaySum, this.recentSwings);
			} else if (this.mode == 2) {
				// This uses the column just above focusIndex, the one the landing hit.
				this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY() + tileScale / 2, 3, -1, 10012);
				this.timeLeft += 12000;
				this.refreshTime();
			}
		}
		this.firstVisibleStep = Math.max(0, this.steps - 5);
		this.topColumn = Math.min(4, this.steps - 1);
		// Undoes the fold made at growth: the swing of the new lowest visible step leaves
		// stackBaseX again.
		if (stepDelta < 0) this.stackBaseX -= this.recentSwings[this.firstVisibleStep % 20];
		// The sum of the absolute swings over the last up to 5 steps is divided by 5 and scaled by
		// steps / 20, capped at 100. For example, swings summing to 500 at 10 steps give 100,
		// then 10 * 100 / 20 = 50.
		this.averageSwing = 0;
		for (i = this.firstVisibleStep; i < this.steps; ++i)
			this.averageSwing += Math.abs(this.recentSwings[i % 20]);
		this.averageSwing /= 5;
		this.averageSwing = Math.min(this.steps * this.averageSwing / 20, 100);
		// Takes the smaller of a = steps / 2 + |swaySum| / 20 and steps * a / 6. For example,
		// 4 steps and swaySum 200 give a = 12 and 4 * 12 / 6 = 8, so intensity is 8.
		this.intensity = Math.min(this.steps / 2 + Math.abs(this.swaySum) / 20, this.steps * (this.steps / 2 + Math.abs(this.swaySum) / 20) / 6);
		this.hook.update(this.mode, this.difficulty, this.steps, this.columnCount);
		// The scroll target moves by one tileScale per step, but not for the first landing, a
		// shrink to zero steps, or the states 1 and 4.
		if (this.state != 1 && this.state != 4) {
			i = tileScale * stepDelta;
			this.levelChangeTime = this.referenceTime;
			if (i > 0 && this.steps > 1 || i < 0 && this.steps > 0) {
				this.targetLevel = i + this.targetLevel;
			}
		}
		// Grades and icons apply only in mode 0 and need at least two steps, because the average
		// divides by steps - 1.
		if (this.mode != 0 || this.steps < 2) return;
		int lastGrade = this.grade;
		if (this.steps > 0) {
			int gradeSum = 0;
			// Averages the recorded grades (1 to 3) in thousandths over the first steps - 1 entries, stopping
			// at the first unset -1. For example, grades 3, 2, 2 at 4 steps give 7000 / 3 = 2333,
			// which is grade 2.
			for (int entry = 0; entry < this.steps - 1 && this.gradeHistory[entry] != -1; ++entry) {
				gradeSum += this.gradeHistory[entry] * 1000;
			}
			int scaledRating = gradeSum / (this.steps - 1);
			if (scaledRating >= 1000) {
				if (scaledRating >= 1000 && scaledRating < 1500) this.grade = 1;
				else if (scaledRating >= 1500 && scaledRating < 2500) this.grade = 2;
				else if (scaledRating >= 2500) this.grade = 3;
			} else this.grade = 0;
		} else this.grade = 0;
		if (lastGrade == this.grade) return;
		// Icons from the old grade up to the new one turn on, and icons above the new grade down
		// to the old one turn off. Each restarts its timer. For example, a change from 1 to 3
		// turns on icons 1 and 2.
		for (i = 0; i < this.iconStates.length; ++i) {
			if (this.grade >= i + 1 && i + 1 > lastGrade) {
				this.iconStates[i] = 1;
				this.iconTimers[i] = 0;
			} else if (this.grade < i + 1 && i + 1 <= lastGrade) {
				this.iconStates[i] = 0;
				this.iconTimers[i] = 0;
			}
		}
	}

	/**
	 * With a count other than -1, knocks off that many top pieces (at most 4), each flung as a
	 * trail sprite and removed with changeLevel(-1). With -1, topples columns from the top while
	 * each offset from the one below exceeds a threshold that doubles: 50, 100, 200, 400. Those
	 * columns fall after their FALL_DELAYS in the state-7 branch of tick().
	 */
	private void topple(int direction, int count) {
		int pos;
		int threshold;
		if (count != -1) {
			// Knock-offs start at the top column and move down one column per piece.
			pos = this.topColumn;
			if (count > 4) count = 4;
			for (int i = 0; i < count; ++i) {
				// With a single step left the base stays. The rest of the knock-off is counted as
				// a miss and topple returns.
				if (this.steps == 1) {
					this.missDrop();
					return;
				}
				Player trail = this.pieces[i + 1];
				trail.setTargetTilt(-direction * 45);
				// Trails knocked off first fly farther. For i = 0 the speed is direction * 400 -
				// 120 horizontally and 170 vertically, and for i = 3 it is direction * 400 - 30
				// and 80.
				trail.setSpeed(direction * 400 - (4 - i) * 30, (4 - i) * 30 + 50);
				trail.setState(5);
				Player column = this.columns[pos];
				trail.setShift(column.getShiftX(), column.getShiftY());
				trail.setSpriteRow(column.getSpriteRow());
				trail.setStartY(column.getStartY());
				trail.setTiltRaw(column.getTilt());
				this.fallDelay[i + 1] = 0;
				this.changeLevel(-1);
				--pos;
			}
			// skipRest is set by tick() when the jump already counted a miss this tick, so the
			// final missDrop is not applied twice.
			if (this.skipRest) return;
		} else {
			pos = Math.min(4, this.steps - 1); // Starting position - top column of the stack
			int i = 1; // Index in pieces
			for (threshold = 50; pos > 0; --pos) {
				// dx is the offset of a column from the one below. Toppling stops at the first
				// pair within the current threshold.
				int dx = this.columns[pos].getShiftX() - this.columns[pos - 1].getShiftX();
				if (Math.abs(dx) <= threshold) break;
				// The sign of dx, +1 or -1, sets the fall direction. Here |dx| is above the
				// threshold, so it is never zero.
				int dir = dx / Math.abs(dx);
				Player trail = this.pieces[i];
				trail.setTiltRaw(-dir * 45);
				trail.setSpeed(dir * 400, 50);
				trail.setState(7);
				trail.setSpriteRow(this.columns[pos].getSpriteRow());
				this.fallDelay[i] = FALL_DELAYS[i];
				if (this.mode != 2) {
					// Outside mode 2 each toppled column also starts the first free figure falling
					// from its height.
					for (int l = 0; l < 25; ++l) {
						if (this.figures[l].getState() == 0) {
							this.figures[l].startFall(this.columns[pos].getShiftY());
							break;
						}
					}
				}
				++i;
				threshold <<= 1;
			}
		}
		// Both knock-off forms end in a miss, apart from the early returns above.
		this.missDrop();
	}

	/**
	 * Grades the last landing by horizontal distance from the top column. Within perfectWindow it
	 * scores 3, within the wider goodWindow it scores 2, otherwise 1. A bonus landing is always 3.
	 */
	private void rateStep(boolean bonus) {
		if (this.steps <= 0) return;
		if (bonus) {
			this.gradeHistory[this.steps - 1] = 3;
		} else {
			int lowerWindow = this.lastColumnX - this.perfectWindow;
			int upperWindow = this.lastColumnX + this.perfectWindow;
			if (this.lastPlayerX >= lowerWindow && this.lastPlayerX <= upperWindow) {
				this.gradeHistory[this.steps - 1] = 3;
			} else {
				lowerWindow = this.lastColumnX - this.goodWindow;
				upperWindow = this.lastColumnX + this.goodWindow;
				if (this.lastPlayerX >= lowerWindow && this.lastPlayerX <= upperWindow) {
					this.gradeHistory[this.steps - 1] = 2;
				} else {
					this.gradeHistory[this.steps - 1] = 1;
				}
			}
		}
	}

	private void updateDisplayLevel(int delta) {
		this.shakeTime -= delta;
		// The view rises toward a higher target. It sits one tileScale behind at the change time
		// and closes in over 500 ms; for example, 250 ms in with tileScale 998 it is 499 below the
		// target.
		if (this.displayLevel < this.targetLevel) {
			if (this.levelChangeTime == -1) this.levelChangeTime = this.referenceTime;
			this.displayLevel = Math.min(this.targetLevel, this.targetLevel + (this.referenceTime - this.levelChangeTime - 500) * tileScale / 500);
			if (this.displayLevel > this.targetLevel) this.displayLevel = this.targetLevel;
			// A floating bonus is launched only in mode 0, once the scroll has settled, while none
			// is on screen and fewer than plannedCount were caught. It appears when the next
			// step matches a spawn level or lies past the last one.
			if (this.displayLevel >= this.targetLevel && this.mode == 0 && !this.bonusFloating && this.state == 0 && this.collectedCount < this.plannedCount) {
				boolean spawn = false;
				for (int i = 0; i < this.spawnLevels.length; ++i)
					if (this.spawnLevels[i] == this.steps + 1) spawn = true;
				if (!spawn && this.steps + 1 > this.spawnLevels[this.spawnLevels.length - 1]) spawn = true;
				if (spawn) launchBonus();
			}
			if (this.state != 1 && this.state != 4)
				this.hook.setLevel(this.displayLevel, this.steps, this.columnCount);
		} else if (this.displayLevel > this.targetLevel) {
			if (this.levelChangeTime == -1) this.levelChangeTime = this.referenceTime;
			// Mirrors the rise: the view descends from one tileScale above the target to the
			// target over 500 ms.
			this.displayLevel = Math.max(this.targetLevel, this.targetLevel - (this.referenceTime - this.levelChangeTime - 500) * tileScale / 500);
			if (this.displayLevel < this.targetLevel) this.displayLevel = this.targetLevel;
			if (this.state != 1 && this.state != 4)
				this.hook.setLevel(this.displayLevel, this.steps, this.columnCount);
		}
	}

	private void applyEffect(int effectId) {
		// Only the freeze (13) and its end (-1) reach the columns. Other carried bonuses have no
		// column effect here.
		if (effectId != -1 && effectId != 13) return;
		for (int i = 0; i < Math.min(this.steps, 5); ++i)
			this.columns[i].startEffect(effectId);
	}

	private void refreshLives() {
		this.textBuffer.append(this.lives);
		this.livesText = this.textBuffer.toString();
		this.textBuffer.delete(0, this.textBuffer.length());
	}

	private void refreshScore() {
		this.textBuffer.append(this.score);
		this.scoreText = this.textBuffer.toString();
		this.textBuffer.delete(0, this.textBuffer.length());
	}

	private void refreshSteps() {
		this.textBuffer.append(this.steps);
		this.stepText = this.textBuffer.toString();
		this.textBuffer.delete(0, this.textBuffer.length());
	}

	private void refreshTime() {
		// The time is shown as minutes, then seconds after a colon. For example, 65000 ms gives
		// "1:05" through zeroPadText.
		int minutes = this.timeLeft / 1000 / 60;
		int seconds = this.timeLeft / 1000 % 60;
		this.textBuffer.append(minutes);
		if (seconds < 10) this.textBuffer.append(this.zeroPadText);
		else this.textBuffer.append(this.colonText);
		this.textBuffer.append(seconds);
		this.timeText = this.textBuffer.toString();
		this.textBuffer.delete(0, this.textBuffer.length());
	}

	private void finishRun() {
		// State 2 stops the sway, the re-hang and the finale checks. checkTime marks the finish.
		this.state = 2;
		this.result = 0;
		this.checkTime = this.referenceTime;
	}

	private void checkDrift() {
		if (this.pieces[0].getSpeedX() != 0) Math.abs(this.pieces[0].getSpeedX());
	}

	public final int tick(int delta) {
		// A zero delta returns -1 without advancing anything, and result is kept for the next
		// tick.
		if (delta == 0) return -1;
		this.originX = GameScreen2.getWidth() >> 1;
		this.originY = tileHeight / 3;
		// shakeTime is set to 900 on a miss and 600 on the first landing, and counts down in
		// updateDisplayLevel. While it is positive the origin jitters to shake the view.
		if (this.shakeTime > 0) {
			this.originX += NumberRenderer.nextRandomBelow(4) - 2;
			this.originY += NumberRenderer.nextRandomBelow(4) - 2;
		}
		// The clock moves before the scroll and the hook update, so both see this tick's time.
		this.referenceTime += delta;
		this.updateDisplayLevel(delta);
		this.background.advance(delta);
		this.hook.follow(this.pieces[0], delta);
		this.skipRest = false;
		boolean inFlight = false; // Whether any piece is still in flight
		// The labelled block lets the hanging, waiting and finale-fall cases skip the rest of the
		// sweep and the re-hang check below it.
		sweep: {
			for (int i = 0; i < 5; ++i) {
				if (this.pieces[i] == null) continue;
				Player piece = this.pieces[i];
				// The states seen here are set in this class: 2 by jump, 4 after a landing, 5 for
				// knocked-off pieces, 7 for columns waiting to topple, 3 for a failed finale, and
				// 1 or 6 while hanging.
				int pieceState = piece.getState();
				// Also skips the fall-back check after the loop
				if (pieceState == 1 || pieceState == 6) {
					break sweep;
				}
				// Falling after a failed finale landing. The drop speeds up with time since
				// checkTime, and near hook.goalY the player is put back into the waiting state
				// 6.
				if (pieceState == 3) {
					this.pieces[i].setShiftY(this.pieces[i].getShiftY() + ((this.referenceTime - this.checkTime) * 15 >> 8));
					if (this.pieces[i].getShiftY() >= this.hook.goalY - 512 && this.state != 2) {
						this.pieces[0].setState(6);
						this.hook.lift = 0;
						this.focusIndex = Math.min(4, this.steps - 1);
						this.hook.reset();
					}
					this.hook.holdX = this.pieces[0].getShiftX();
					this.hook.holdY = this.pieces[0].getShiftY();
					break sweep;
				}
				if (pieceState == 7) {
					// A toppling column waits for its fallDelay after checkTime. It then leaves
					// the top of the stack as a flying trail and removes one step.
					if (this.checkTime + this.fallDelay[i] < this.referenceTime) {
						Player trail = this.pieces[i];
						trail.setShift(this.columns[this.topColumn].getShiftX(), this.columns[this.topColumn].getShiftY());
						trail.setState(5);
						trail.setCarriedBonus(this.columns[this.topColumn].getCarriedBonus());
						trail.setStartY(trail.getShiftY());
						trail.setTiltRaw(this.columns[this.topColumn].getTilt());
						this.changeLevel(-1);
					}
					inFlight = true;
				} else if (pieceState == 2 || pieceState == 5) {
					// The flight time is measured from checkTime, which jump and the knock-offs
					// set.
					int duration = this.referenceTime - this.checkTime;
					int tilt = this.pieces[i].getTilt();
					int targetTilt = this.pieces[i].getTargetTilt();
					// Eases the tilt toward the target tilt over 5000 ms. The value 999 is
					// left untouched.
					if (tilt < targetTilt && tilt != 999) this.pieces[i].setTiltRaw(Math.min(targetTilt, tilt + (targetTilt - tilt) * duration / 5000));
					else if (tilt > targetTilt && tilt != 999) this.pieces[i].setTiltRaw(Math.max(targetTilt, tilt - (tilt - targetTilt) * duration / 5000));
					int heightBefore = piece.getShiftY();
					int scale = tileScale;
					if (this.steps == this.columnCount - 1) scale = lastStepScale;
					// Parabolic flight: startY + speedY * t / scale - t² / 100. The fall per tick is
					// capped at 3/4 of a step; for example, a scale of 998 allows at most 748.
					piece.setShiftY(piece.getStartY() + piece.getSpeedY() * duration / scale - duration * duration / 100);
					int maxDrop = scale * 3 >> 2;
					if (piece.getShiftY() < heightBefore - maxDrop) piece.setShiftY(heightBefore - maxDrop);
					piece.setShiftX(piece.getShiftX() + piece.getSpeedX() * delta / 256);
					// A piece more than 1.5 play heights below the view's level stops flying. For
					// the jumping player this counts as a miss.
					if (piece.getShiftY() < this.displayLevel - (GameScreen2.getPlayHeight() << 8) / 20 * 3 / 2) {
						piece.setState(4);
						if (pieceState == 2) {
							this.hud.finishCombo();
							this.missDrop();
							this.skipRest = true;
						}
					}
					// Catching a bonus and resolving a landing apply only to the jumping player,
					// state 2.
					if (pieceState == 2) {
						if (this.bonusFloating && this.touchesBonus()) {
							this.collectBonus();
						}
						boolean finished;
						resolve: {
							int column;
							// The first landing waits until the piece is within one tileScale
							// above the background start offset. The stack is empty, so no column
							// is searched.
							if (this.steps == 0) {
								if (this.pieces[0].getShiftY() - tileScale >= this.background.getStartOffset()) {
									finished = false;
									break resolve;
								}
								column = 1;
							} else {
								column = this.findColumn(false);
							}
							// In the finale only column 4 counts. Any other result sends the
							// player into the state-3 fall and counts a miss.
							if (this.state == 1 && this.focusIndex != 4 && column != 4) {
								this.pieces[0].setState(3);
								this.missDrop();
								finished = false;
							} else if (column != -1) {
								// A landing resets checkTime, so the re-hang delay and any
								// knock-off flights are timed from it.
								this.checkTime = this.referenceTime;
								int dx = this.pieces[0].getShiftX() - this.columns[column].getShiftX();
								int dxAbs = Math.abs(dx);
								// The first landing sets the stack base and swaySum to the landing
								// x, shakes the view for 600 ms and adds step 1.
								if (this.steps == 0) {
									switch (this.pieces[0].getComboFlag()) {
										case 2: this.hud.startCombo(this.mode, this.state); break;
									}
									this.lastActionTime = this.referenceTime;
									this.shakeTime = 600;
									int landingX = this.pieces[0].getShiftX();
									this.pieces[0].setState(4);
									this.pieces[0].setTiltRaw(0);
									this.stackBaseX = landingX;
									this.swaySum = landingX;
									this.landingXs[0] = (short)landingX;
									this.recentRows[0] = this.pieces[0].getSpriteRow();
									this.changeLevel(1);
									finished = true;
								} else if (column != Math.min(4, this.steps - 1)) {
									// The player came down below the top column, so the columns
									// from there up are knocked off. For example, with top 4 and a
									// hit on 2, 3 pieces fall and the player flies off the other
									// way.
									this.perfectCount = 0;
									int dir = dx / dxAbs;
									this.topple(-dir, Math.min(4, this.steps - 1) - column + 1);
									this.hud.finishCombo();
									this.pieces[0].setState(5);
									this.pieces[0].setSpeed(dir * 250, 50);
									this.pieces[0].setStartY(this.pieces[0].getShiftY());
									this.pieces[0].setTargetTilt(-dir * 45);
									this.checkTime = this.referenceTime;
									finished = true;
								} else {
									this.checkDrift();
									// A landing on the top column counts within 486 world units of
									// its centre. Beyond that the player slides off and columns
									// topple by the sway thresholds.
									if (dx <= 486 && dx >= -486) {
										// The perfect range depends only on difficulty, apart from
										// the mode-0 rating windows.
										boolean perfect = dxAbs < LayoutTables.PERFECT_RANGES[this.difficulty];
										// A bonus carried since the catch takes effect now. Its
										// slot is placed on the column just landed on.
										if (this.pieces[0].hasCarriedBonus()) {
											int carried = this.pieces[0].getCarriedBonus();
											if (carried == 12) {
												this.hud.startCombo(this.mode, this.state);
											} else if (carried == 13) {
												this.freezeTime = 7000;
											} else if (carried == 14) {
												++this.lives;
												this.refreshLives();
											} else if (carried == 15) {
												this.addScore(50, this.steps, true);
											}
											this.applyEffect(carried);
											int slotX = this.columns[this.focusIndex + 1].getShiftX();
											int slotY = this.columns[this.focusIndex + 1].getShiftY();
											// Carried bonuses 12 to 15 become slot types 4 to 7,
											// which paint() does not render in the per-column
											// pass.
											carried += 4;
											this.effects.addSlot(slotX, slotY, carried - 12, this.focusIndex + 1, 0);
										}
										switch (this.pieces[0].getComboFlag()) {
											case 2: this.hud.startCombo(this.mode, this.state); break;
										}
										this.pieces[0].setState(4);
										this.lastActionTime = this.referenceTime;
										// A perfect landing adds dx and then subtracts it again,
										// so only imperfect landings shift swaySum and store a
										// swing.
										this.swaySum += dx;
										if (perfect) {
											this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY(), 1, this.focusIndex + 1, 0);
											this.swaySum -= dx;
											if (this.steps > 0) {
												this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY(), 2, this.focusIndex + 1, 0);
											}
											++this.combo;
											// The combo is capped by column 4 of the piece's
											// spriteTable row.
											int maxCombo = Player.spriteTable[this.pieces[0].getSpriteRow()][4];
											if (this.combo > maxCombo) this.combo = maxCombo;
											++this.perfectCount;
											this.gameState.setCounter(1, this.perfectCount);
											if (this.mode == 2 && this.timeLeft >= 0) {
												this.timeLeft += 1000;
												this.refreshTime();
												// The +1 s pop is skipped when the next step reaches
												// the current track stage, which adds its own +12 s
												// pop in changeLevel.
												if (this.bonusTrack == null || this.bonusTrack.stage == -1 || this.steps + 1 < LayoutTables.STEP_TABLES[1][this.bonusTrack.stage])
													this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY() + tileScale / 2, 3, -1, 10001);
											}
											this.recentSwings[this.steps % 20] = 0;
											this.recentRows[this.steps % 20] = this.pieces[0].getSpriteRow();
											this.hud.startCombo(this.mode, this.state);
											this.addScore(this.combo, this.steps, false);
										} else {
											this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY(), 1, this.focusIndex + 1, 0);
											this.hud.finishCombo();
											--this.combo;
											// The combo floor is column 3 of the same spriteTable
											// row.
											int minCombo = Player.spriteTable[this.pieces[0].getSpriteRow()][3];
											if (this.combo < minCombo) this.combo = minCombo;
											this.perfectCount = 0;
											// The stored swing later shifts the column's x in the
											// layout loop and feeds the sway sums.
											this.recentSwings[this.steps % 20] = dx;
											this.recentRows[this.steps % 20] = this.pieces[0].getSpriteRow();
											this.addScore(this.combo, this.steps, false);
										}
										// rateStep runs before changeLevel, so the grade average
										// there already includes this landing.
										if (this.mode == 0) this.rateStep(false);
										this.changeLevel(1);
										if (this.state == 1) this.hud.finishCombo();
										finished = true;
									} else {
										// A slide-off ends the combo and the perfect run.
										this.hud.finishCombo();
										this.perfectCount = 0;
										// In the finale a slide-off becomes the state-3 fall.
										// Otherwise the player flies off in the slide direction
										// and columns topple.
										if (this.state == 1) {
											this.pieces[0].setState(3);
											this.missDrop();
										} else {
											this.pieces[0].setState(5);
											int dir = dx / Math.abs(dx);
											// With -1 the number of columns that fall depends on
											// how far each leans from the one below.
											this.topple(dir, -1);
											this.pieces[0].setSpeed(dir * 250, 50);
											this.pieces[0].setStartY(this.pieces[0].getShiftY());
											this.pieces[0].setTargetTilt(dir * 45);
											this.checkTime = this.referenceTime;
										}
										finished = false;
									}
								}
							} else {
								finished = false;
							}
						}
						// On a completed landing, reaching columnCount - 1 steps in mode 0 starts
						// the finale: the player is hung at the hook goal again. A landing made in
						// the finale ends the run through finishRun.
						if (finished) {
							if (this.state == 4) this.state = 0;
							else if (this.steps == this.columnCount - 1 && this.mode == 0 && this.state != 1) {
								this.state = 1;
								this.hud.finishCombo();
								this.pieces[0].setShiftY(this.hook.goalY);
								this.pieces[0].setState(6);
								this.pieces[0].setAnimation(this.mode, this.difficulty, this.steps);
								this.hook.lift = 0;
								this.hook.reset();
								this.hook.follow(this.pieces[0], 1);
								this.focusIndex = Math.min(4, this.steps - 1);
							} else if (this.state == 1) this.finishRun();
						}
					}
					inFlight = true;
				}
			}
			// After a landing with nothing in flight, the player is re-hung at the hook hold
			// point after 100 ms in mode 2 or 400 ms otherwise.
			int timeout = this.mode == 2 ? 100 : 400;
			// Only after the landing delay, with no trail in flight and before the finish, is the
			// player hung back on the hook at its hold point and angle.
			if (this.pieces[0].getState() == 4 && this.checkTime < this.referenceTime - timeout && !inFlight && this.state != 2) {
				this.pieces[0].setState(1);
				this.pieces[0].setShiftX(this.hook.holdX);
				this.pieces[0].setShiftY(this.hook.holdY);
				this.pieces[0].setTiltRaw(this.hook.swingAngle);
				this.pieces[0].setSpeed(0, 0);
				this.pieces[0].setAnimation(this.mode, this.difficulty, this.steps);
				++this.fallCount;
				// An empty life count ends the run when the player would hang again.
				if (this.lives <= 0) {
					this.save();
					this.result = 0;
				}
				// The next search starts at the top column, clamped to 0 for an empty stack.
				this.focusIndex = Math.max(0, Math.min(4, this.steps - 1));
			}
		}
		// The sway is frozen while a freeze effect runs, and the column effects stop when it
		// expires. The phase wraps at 2560 ms so phase / 10 stays within 0 to 255 for sin.
		if (this.freezeTime > 0) {
			// When the freeze expires, applyEffect(-1) stops the column effects.
			this.freezeTime -= delta;
			if (this.freezeTime <= 0) this.applyEffect(-1);
		} else {
			this.swaySine = 0;
			if (this.state == 2) {
				// After the finish the wobble decays by 1 per tick toward 0 instead of following
				// the sine.
				if (this.wobble > 0) --this.wobble;
				else if (this.wobble < 0) ++this.wobble;
			} else {
				this.phase = (this.phase + delta) % 2560;
				this.swaySine = NumberRenderer.sineAt(this.phase / 10);
				// wobble is intensity times the sine sample, shifted right by 16.
				this.wobble = this.intensity * this.swaySine >> 16;
			}
			// Columns do not sway until there are more than 4 steps.
			if (this.steps <= 4) this.swaySine = 0;
			// For example, swaySine 100 with intensity 8 gives a swayOffset of -8.
			this.swayOffset = -(this.swaySine * this.intensity) / 100;
		}
		// Lays out the visible steps bottom to top. Each column's x adds its swing and lean to the
		// one below, and its y sits colOffset plus leanY above the one below.
		int columnIndex = 0;
		int stackX = this.stackBaseX + this.swayOffset;
		int firstVisible = Math.max(0, this.steps - 5);
		int hiddenHeight = tileScale * firstVisible;
		// Steps hidden below the view still count toward the height, one tileScale each.
		int stackY = this.background.getStartOffset() + hiddenHeight;
		int leanSum = 0;
		for (int i = firstVisible; i < this.steps; ++i) {
			int swing = this.recentSwings[i % 20];
			this.columns[columnIndex].setSpriteRow(this.recentRows[i % 20]);
			// Swings against the sway direction count fully and swings with it count half, both
			// weighted by averageSwing and the sine sample.
			if (this.swaySine > 0) {
				if (swing < 0) leanSum += this.averageSwing * swing * this.swaySine;
				else leanSum += -(this.averageSwing * swing * this.swaySine) / 2;
			} else if (swing > 0) leanSum -= this.averageSwing * swing * this.swaySine;
			else leanSum += this.averageSwing * swing * this.swaySine / 2;
			// Halving on each column makes the lower columns' lean fade by half per level up.
			leanSum /= 2;
			// Dividing by 30500 brings the sum into the column tilt's fixed point, where tilt >> 8
			// is the lean.
			int tilt = leanSum / 30500;
			int recoil = 0;
			// Only the top column recoils after a landing, and not on the final step. It rises
			// until 100 ms, eases until 500 ms, then fades to zero at 800 ms. For example, a swing
			// of 400 gives 15 at 50 ms, 20 at 100 ms and 10 at 500 ms.
			if (i == this.steps - 1 && i != this.columnCount - 1) {
				int swingDuration = this.referenceTime - this.lastActionTime;
				if (swingDuration < 100) {
					recoil = swing / 40 + swingDuration * swing / 4000;
				} else if (swingDuration < 500) {
					recoil = swing / 40 + (400 - (swingDuration - 100)) * swing / 16000;
					this.lastRecoil = recoil;
				} else if (swingDuration < 800) {
					recoil = this.lastRecoil - (swingDuration - 500) * this.lastRecoil / 300;
				}
			}
			tilt += recoil << 8;
			int lean = tilt >> 8;
			// The lean lifts or lowers the column by 3 units per lean step, with the sign set by
			// the sway direction.
			int leanY = this.swaySine > 0 ? lean * 300 / 100 : -lean * 300 / 100;
			this.columns[columnIndex].setTiltRaw(tilt);
			if (this.freezeTime > 0) this.columns[columnIndex].setTiltRaw(0);
			// Each lean step moves the column and all above it 11 units sideways.
			stackX += swing + lean * 1100 / 100;
			this.columns[columnIndex].setState(9);
			this.columns[columnIndex].setShiftX(stackX);
			this.columns[columnIndex].setShiftY(stackY + leanY + this.colOffset);
			stackY = this.columns[columnIndex].getShiftY();
			++columnIndex;
		}
		// The hint animates only before the first landing, while the player is not hanging.
		if (this.steps == 0 && this.pieces[0] != null && this.pieces[0].getState() != 6 && this.pieces[0].getState() != 1) this.hintSprite.advance(delta);
		IconBar effBar = this.effects;
		// Slots whose type has duration -1 end when their icon's animation finishes. Others end
		// once their age reaches the type's duration in ms.
		for (int i = 0; i < 5; ++i) {
			if (effBar.effectTypes[i] != -1) {
				int type = effBar.effectTypes[i];
				if (effBar.icons[type] != null) effBar.icons[type].advance(delta);
				if (effBar.durations[type] == -1 && effBar.icons[type] != null) {
					if (effBar.icons[type].isFinished()) effBar.effectTypes[i] = -1;
				} else {
					effBar.effectAges[i] += delta;
					if (effBar.effectAges[i] >= effBar.durations[type]) effBar.effectTypes[i] = -1;
				}
			}
		}

		Combo comboBar = this.hud;
		if (comboBar.cooldown > 0) {
			// Longer streaks drain the combo faster. For example, streak 4 with delta 60 takes 60
			// + 30 = 90.
			comboBar.cooldown = comboBar.cooldown - delta - (comboBar.streak - 1) * delta / 6;
			comboBar.idleTime += delta;
			comboBar.label.advance(delta);
			comboBar.banner.advance(delta);
			if (comboBar.cooldown <= 0) comboBar.finishCombo();
		} else {
			// After ending, the cooldown keeps falling until it passes -2000, and the idle display
			// clears after 3000 ms.
			if (comboBar.cooldown > -2000) comboBar.cooldown -= delta;
			if (comboBar.idleTime > 0) {
				comboBar.idleTime += delta;
				if (comboBar.idleTime > 3000) comboBar.idleTime = 0;
			}
		}

		// The combo's pending bonus is paid into the score once and cleared.
		int bonusScore = comboBar.bonus;
		comboBar.bonus = 0;
		if (bonusScore > 0) this.addScore(bonusScore, this.steps, true);
		if (this.bonusTrack != null) {
			Bonus track = this.bonusTrack;
			track.backSprite.advance(delta);
			track.frontSprite.advance(delta);
		}
		for (int i = 0; i < 5; ++i)
			this.pieces[i].advance(delta, this.steps);
		for (int i = 0; i < Math.min(this.steps, 5); ++i)
			this.columns[i].advance(delta, this.steps);
		// Positions are sampled after all moves, so the next landing's rating uses them.
		if (this.mode == 0) {
			this.lastPlayerX = this.pieces[0].getShiftX();
			if (this.steps > 0) this.lastColumnX = this.columns[Math.min(this.steps, 5) - 1].getShiftX();
		}
		for (int i = 0; i < 25; ++i)
			this.figures[i].update(delta, this.steps, this.columns);
		// The mode-2 clock runs only after the first jump. It clamps at 0 and ends the run on the
		// tick it reaches 0.
		if (this.mode == 2 && this.timeLeft > 0 && this.timerRunning) {
			this.timeLeft -= delta;
			if (this.timeLeft < 0) this.timeLeft = 0;
			this.refreshTime();
			if (this.timeLeft <= 0) {
				this.save();
				this.result = 0;
			}
		}
		// Ghost elapsed time counts from the first landing, matching the times that changeLevel
		// records.
		if (this.mode == 2 && this.steps > 0) this.ghostRecorder.elapsed += delta;
		if (this.bonusFloating) {
			this.carrierSprite.advance(delta);
			this.bonusIconTime += delta;
			// The bonus cycles through the 4 icons every 650 ms. The icon held at the catch sets
			// the carried bonus.
			if (this.bonusIconTime >= 650) {
				this.bonusIconTime = 0;
				++this.bonusIcon;
				if (this.bonusIcon >= 4) this.bonusIcon = 0;
				this.bonusIconSprite.restart(this.bonusIcon);
			}
			// When a period ends its time is carried over and the base moves one range, so the
			// drift continues without a jump.
			this.floatTimeX += delta;
			if (this.floatTimeX > this.floatPeriodX) {
				this.floatTimeX -= this.floatPeriodX;
				if (this.floatDirX == 3) this.floatBaseX -= this.floatRangeX;
				else if (this.floatDirX == 4) this.floatBaseX += this.floatRangeX;
			}
			this.floatTimeY += delta;
			if (this.floatTimeY > this.floatPeriodY) {
				this.floatTimeY -= this.floatPeriodY;
				if (this.floatDirY == 1) {
					this.floatBaseY -= this.floatRangeY;
					this.floatDirY = 2;
				} else if (this.floatDirY == 2) {
					this.floatBaseY += this.floatRangeY;
					this.floatDirY = 1;
				}
			}
			// The offset inside the current period is interpolated linearly. For example, 250 ms
			// into a 500 ms period gives half a range.
			this.offsetX = this.floatRangeX * this.floatTimeX / this.floatPeriodX;
			this.offsetY = this.floatRangeY * this.floatTimeY / this.floatPeriodY;
			if (this.floatDirX == 3) this.bonusX = this.floatBaseX - this.offsetX;
			else if (this.floatDirX == 4) this.bonusX = this.floatBaseX + this.offsetX;
			if (this.floatDirY == 1) this.bonusY = this.floatBaseY - this.offsetY;
			else if (this.floatDirY == 2) this.bonusY = this.floatBaseY + this.offsetY;
			// The float ends when the bonus leaves past the far edge or drops below the play area.
			switch (this.floatDirX) {
				case 3: if (this.bonusX < -(this.bonusWidth >> 1)) this.bonusFloating = false; break;
				case 4: if (this.bonusX > GameScreen2.getWidth() + (this.bonusWidth >> 1)) this.bonusFloating = false; break;
			}
			if (this.bonusY > GameScreen2.getPlayHeight() + (this.bonusHeight >> 1)) this.bonusFloating = false;
		}
		// Icon timers stop at their animation period, so each icon holds its final frame.
		if (this.mode == 0) {
			for (int i = 0; i < this.iconTimers.length; ++i) {
				this.iconTimers[i] += delta;
				switch (this.iconStates[i]) {
					case 0: if (this.iconTimers[i] > this.offPeriod) this.iconTimers[i] = this.offPeriod; break;
					case 1: if (this.iconTimers[i] > this.onPeriod) this.iconTimers[i] = this.onPeriod; break;
				}
			}
		}
		// result is reported once: it is returned, then cleared to -1. An end result makes the
		// player inactive and closes the combo.
		int lastResult = this.result;
		this.result = -1;
		if (lastResult == 0) {
			this.pieces[0].setState(0);
			this.hud.finishCombo();
		}
		return lastResult;
	}

	public final String getLivesText() {
		return this.livesText;
	}

	/**
	 * Must run before reset(), which uses the pools, hook, background, effects and mode arrays
	 * that are allocated here.
	 */
	public final void start(int mode, int difficulty) {
		this.mode = mode;
		this.difficulty = difficulty;
		this.hook = new Camera();
		this.background = new DialGauge();
		this.figures = new Vehicle[25];
		int i;
		for (i = 0; i < 25; ++i) {
			this.figures[i] = new Vehicle();
		}
		this.pieces = new Player[5];
		for (i = 0; i < 5; ++i) {
			this.pieces[i] = new Player();
		}
		this.columns = new Player[5];
		for (i = 0; i < 5; ++i) {
			this.columns[i] = new Player();
		}
		// Holds 512 x positions. The first landing writes entry 0.
		this.landingXs = new short[512];
		this.hud = new Combo();
		this.effects = new IconBar();
		// The recorder and ghost exist only in mode 2. paint, reset and save read them only in
		// that mode.
		if (this.mode == 2) {
			this.ghostRecorder = new SoundBuffer();
		}
		this.history = new int[20];
		// Modes 0 and 1 have floating bonuses. The float ranges come from the carrier's first
		// frame: one width sideways and half a height up and down.
		if (this.mode != 2) {
			this.bonusIconSprite = IconCache.getIcon(131277);
			this.carrierSprite = IconCache.getIcon(131276);
			this.carrierSprite.play(0, -1, false);
			this.carrierSprite.restart(0);
			this.bonusWidth = this.carrierSprite.getFrame(0).width;
			this.bonusHeight = this.carrierSprite.getFrame(0).height;
			this.floatRangeX = this.bonusWidth;
			this.floatRangeY = this.bonusHeight >> 1;
			this.spawnLevels = new int[3];
			this.spawnRaw = new int[3];
		}
		// The rating array is sized by SPACINGS[2] for every difficulty.
		if (this.mode == 0) {
			this.gradeHistory = new int[LayoutTables.SPACINGS[2]];
			this.offIcons = IconCache.getIcon(131279);
			this.onIcons = IconCache.getIcon(131278);
			this.offIcons.play(0, 1, false);
			this.onIcons.play(0, 1, false);
			this.offPeriod = this.offIcons.getPeriod();
			this.onPeriod = this.onIcons.getPeriod();
			this.iconPlaces = IconCache.getIcon(131510);
		}
		// The rating windows are set only in mode 0, the only mode that calls rateStep.
		if (this.mode == 0) {
			this.goodWindow = 150660;
			this.goodWindow = GameScreen.roundedThousands(this.goodWindow);
			this.perfectWindow = 48600;
			this.perfectWindow = GameScreen.roundedThousands(this.perfectWindow);
		}
	}

	/**
	 * Draws back to front: the background, hint, floating bonus, mode-2 ghost markers, track back
	 * sprite, columns with their effects, the hook under or over the pieces, the effect bar,
	 * figures and the track front sprite.
	 */
	public final void paint(Graphics g) {
		this.background.draw(g, this.originX, this.originY, this.displayLevel);
		if (this.steps == 0 && this.pieces[0] != null) {
			int x = this.originX + (this.pieces[0].getShiftX() * 20 >> 8);
			int y = this.originY - ((-this.background.getBaseLevel() + (this.background.getBaseLevel() - this.displayLevel) * DialGauge.parallaxFactors[0] / 1000) * 20 >> 8);
			this.hintSprite.render(g, x, y - this.background.getStartPixels());
		}
		if (this.bonusFloating) {
			this.carrierSprite.render(g, this.bonusX, this.bonusY);
			this.bonusIconSprite.render(g, this.bonusX, this.bonusY);
		}
		if (this.mode == 2) {
			SoundBuffer ghost = this.ghostRecorder;
			int startPixels = this.background.getStartPixels();
			int left = this.originX;
			int top = this.originY;
			int level = this.displayLevel;
			GameScreen2.getPlayHeight();
			// World level 0 mapped to a screen y with the same * 20 >> 8 conversion.
			int groundY = top - ((0 - level) * 20 >> 8);
			g.setColor(255, 0, 0);
			int count;
			if (ghost.ghostTimes == null) {
				count = 0;
			} else {
				// At most one more ghost marker appears per frame, once the elapsed time passes
				// that step's recorded tenths times 100.
				if (ghost.shownCount < ghost.ghostCount && ghost.elapsed > ghost.ghostTimes[ghost.shownCount] * 100) {
					ghost.shownCount++;
				}
				count = ghost.shownCount;
			}
			// Markers are drawn from the highest step down, one tileHeight apart, each shifted by
			// its own jitter.
			int markerY = groundY - startPixels - (count - 1) * tileHeight;
			int drawn = 0;
			while (drawn < count) {
				ghost.marker.render(g, ghost.jitter[count - drawn] + left, markerY);
				drawn++;
				markerY += tileHeight;
			}
		}
		if (this.bonusTrack != null) {
			Bonus track = this.bonusTrack;
			int startPixels = this.background.getStartPixels();
			if (track.stage != -1) {
				// The track marker sits at the table height of its current stage, counted in
				// tileHeight pixels above the start line.
				int trackY = this.originY - (-this.displayLevel * 20 >> 8) - startPixels + tileHeight / 2 - LayoutTables.STEP_TABLES[track.table][track.stage] * tileHeight;
				track.backSprite.render(g, this.originX, trackY);
			}
		}
		int visible = Math.min(this.steps, 5);
		for (int i = 0; i < visible; ++i) {
			this.columns[i].draw(g, this.originX, this.originY, this.displayLevel, this.hook, this.steps, true);
			IconBar bar = this.effects;
			for (int slot = 0; slot < 5; ++slot) {
				int type = bar.effectTypes[slot];
				// Slots with a negative column are drawn in the pass of every visible column.
				// Others are drawn only with their own column.
				if (type != -1 && (bar.effectColumns[slot] < 0 || i == bar.effectColumns[slot])) {
					int x = this.originX + (bar.effectX[slot] * 20 >> 8);
					int y = this.originY - ((bar.effectY[slot] - this.displayLevel) * 20 >> 8);
					if (type == 3) {
						int value = bar.effectValues[slot];
						int suffix = 32;
						// The value's range picks the suffix character and is subtracted. For
						// example, 10012 is drawn as 12 with the 10000-range suffix.
						if (value >= 20000) {
							value -= 20000;
							suffix = 112;
						} else if (value >= 10000) {
							value -= 10000;
							suffix = 115;
						}
						// Grows in over the first 500 ms and shrinks over the last 500 ms
						int zoom = Math.min(1024, (bar.effectAges[slot] << 10) / 500);
						// For example, an age of 250 ms gives a zoom of 512, half size. The same
						// ramp runs in reverse over the last 500 ms.
						if (bar.effectAges[slot] > bar.durations[type] - 500) {
							zoom = Math.min(1024, (bar.durations[type] - bar.effectAges[slot] << 10) / 500);
						}
						GameScreen2.getRenderer().setScale(zoom, zoom);
						if (bar.icons[type] != null) {
							NumberRenderer.drawNumber(g, bar.icons[type], value, (char) suffix, true, x, y, 3);
						} else {
							// The text is rebuilt only when the value changes, so repeated frames
							// reuse it.
							if (bar.shownValue != value) {
								bar.shownValue = value;
								bar.shownValueText = null;
								bar.shownValueText = "+" + value + (char) suffix;
							}
							GameScreen.font.drawString(g, bar.shownValueText, x, y, 17);
						}
						GameScreen2.getRenderer().setRotation(0);
						GameScreen2.getRenderer().setScale(1024, 1024);
					} else if (!(type >= 4 && type <= 7 || bar.icons[type] == null)) {
						bar.icons[type].render(g, x, y);
					}
				}
			}
		}
		// While the player hangs or falls (states 6, 1, 3) the hook is drawn over the pieces,
		// otherwise under them.
		boolean hookOnTop;
		// States 6 and 1 are the hanging states and 3 is the finale fall.
		if (this.pieces[0].getState() != 6
				&& this.pieces[0].getState() != 1
				&& this.pieces[0].getState() != 3) {
			hookOnTop = false;
		} else {
			hookOnTop = true;
		}
		if (!hookOnTop) {
			this.hook.draw(g, this.originX, this.originY, this.displayLevel, hookOnTop, this.pieces[0]);
		}
		for (int j = 0; j < 5; ++j) {
			this.pieces[j].draw(g, this.originX, this.originY, this.displayLevel, this.hook, this.steps, false);
		}
		this.effects.draw(g, this.originX);
		if (hookOnTop) {
			this.hook.draw(g, this.originX, this.originY, this.displayLevel, hookOnTop, this.pieces[0]);
		}
		for (int i = 0; i < 25; ++i) {
			this.figures[i].draw(g, this.originX, this.originY, this.displayLevel);
		}
		if (this.bonusTrack != null) {
			Bonus track = this.bonusTrack;
			int startPixels = this.background.getStartPixels();
			if (track.stage != -1) {
				int trackY = this.originY - (-this.displayLevel * 20 >> 8) - startPixels + tileHeight / 2 - LayoutTables.STEP_TABLES[track.table][track.stage] * tileHeight;
				track.frontSprite.render(g, this.originX, trackY);
			}
		}
	}

	public final String getScoreText() {
		return this.scoreText;
	}

	/**
	 * Draws the combo display only while its cooldown is positive. In modes 1 and 2 it is shifted
	 * down by the label height.
	 */
	public final void paintHud(Graphics g) {
		Combo hud = this.hud;
		int width = GameScreen2.getWidth();
		int centerX = width >> 1;
		int height = GameScreen2.getPlayHeight();
		if (hud.cooldown > 0) {
			int iconY;
			switch (GameMenu.getMode()) {
				case 1:
				case 2:
					iconY = hud.label.getHeight();
					break;
				default:
					iconY = 0;
					break;
			}
			hud.icon.render(g, centerX, iconY);
			// The bar is clipped to a width proportional to the cooldown over 6000. For example,
			// 3000 with a 100 px icon shows 50 px.
			int barWidth = hud.cooldown * hud.icon.getWidth() / 6000;
			g.setClip(centerX - hud.icon.getWidth() / 2, 0, barWidth, height);
			hud.banner.render(g, centerX, iconY);
			g.setClip(0, 0, width, height);
			hud.label.render(g, centerX, iconY);
			// The multiplier count is shown with its suffix while idleTime is positive.
			if (hud.idleTime > 0) {
				int countX = GameScreen2.getWidth() >> 1;
				int countY = -hud.icon.getHeight() + hud.digits.getHeight() / 2;
				switch (GameMenu.getMode()) {
					case 1:
					case 2:
						countY += hud.label.getHeight();
						break;
				}
				NumberRenderer.drawNumber(g, hud.digits, hud.multiplier, 'x', false, countX, countY, 33);
			}
		}
	}

	public final String getStepText() {
		return this.stepText;
	}

	public final void paintIcons(Graphics g) {
		int centerX = GameScreen2.getWidth() >> 1;
		// This relies on the icon arrays that reset() builds in mode 0 and start() loads in mode
		// 0.
		for (int i = 0; i < this.iconStates.length; ++i) {
			Point offset = this.iconPlaces.getFrame(i);
			switch (this.iconStates[i]) {
				case 0:
					this.offIcons.seek(this.iconTimers[i]);
					this.offIcons.render(g, offset.x + centerX, offset.y);
					break;
				case 1:
					this.onIcons.seek(this.iconTimers[i]);
					this.onIcons.render(g, offset.x + centerX, offset.y);
					break;
			}
		}
	}

	public final String getTimeText() {
		return this.timeText;
	}

	public final void reset() {
		// Pixel heights per difficulty for a normal step, the gap and the final step.
		switch (this.difficulty) {
			case 0:
				tileHeight = 78;
				gapHeight = 76;
				lastStepHeight = 81;
				break;
			case 1:
				tileHeight = 74;
				gapHeight = 76;
				lastStepHeight = 73;
				break;
			case 2:
				tileHeight = 76;
				gapHeight = 79;
				lastStepHeight = 71;
				break;
		}
		// For example, tileHeight 78 gives (78 << 8) / 20 = 998 world units.
		tileScale = (tileHeight << 8) / 20;
		gapScale = (gapHeight << 8) / 20;
		lastStepScale = (lastStepHeight << 8) / 20;
		this.colOffset = tileScale - 64;
		this.originX = GameScreen2.getWidth() >> 1;
		this.originY = tileHeight / 3;
		GameScreen.refreshRequested = true;
		this.hintSprite = IconCache.getIcon(131245);
		this.hintSprite.play(0, 1, false);
		int k;
		for (k = 0; k < 25; ++k) {
			this.figures[k].setState(0, false);
		}
		this.figureCursor = 0;
		for (k = 0; k < 5; ++k) {
			this.pieces[k].setState(0);
		}
		for (k = 0; k < 5; ++k) {
			this.columns[k].setState(0);
			this.columns[k].clearEffect();
			this.columns[k].stopEffects();
		}
		this.lives = 3;
		this.timerRunning = false;
		this.referenceTime = 0;
		// The last landing time is set 100 ms before the clock start.
		this.lastActionTime = this.referenceTime - 100;
		this.averageSwing = 0;
		this.result = -1;
		this.state = 0;
		this.steps = 0;
		this.refreshSteps();
		this.stackBaseX = 0;
		this.swayOffset = 0;
		this.swaySum = 0;
		// Searches start at column 1 until the first re-hang or finale resets focusIndex.
		this.focusIndex = 1;
		this.fallCount = 0;
		this.freezeTime = 0;
		this.score = 0;
		this.refreshScore();
		this.combo = 1;
		this.collectedCount = 0;
		this.perfectCount = 0;
		this.recentSwings = new int[20];
		this.recentRows = new int[20];
		IconBar eff = this.effects;
		for (int j = 0; j < 5; ++j) {
			eff.effectTypes[j] = -1;
		}
		// The starting view is the play height in world units plus the background start offset,
		// less twice its end offset and one and a half gaps. The target equals it, so there is no
		// initial scroll.
		this.displayLevel = (GameScreen2.getPlayHeight() << 8) / 20;
		this.displayLevel += this.background.getStartOffset();
		this.displayLevel -= this.background.getEndOffset() * 2;
		this.displayLevel -= gapScale + (gapScale >> 1);
		this.targetLevel = this.displayLevel;
		this.shakeTime = 0;
		this.background.setBaseLevel(this.displayLevel);
		this.updateDisplayLevel(0);
		// The hook span is the free height above the first step, but at least one tileScale.
		int freeHeight = (GameScreen2.getPlayHeight() << 8) / 20 - this.background.getStartOffset() - this.background.getEndOffset() + (gapScale >> 1) - tileScale;
		this.hook.span = freeHeight < tileScale ? tileScale : freeHeight;
		Camera c = this.hook;
		c.setLevel(this.displayLevel, this.steps, this.columnCount);
		c.lift = c.span / 3;
		c.swingAngle = 0;
		c.swingTime = 0;
		c.dropOffset = 0;
		c.swingPeriod = LayoutTables.SWING_PERIODS[this.difficulty];
		c.amplitudeX = 128;
		c.amplitudeY = 64;
		// The hold point starts at swing time 0, scaled by amplitudes 128 and 64 around the goal
		// less the lift.
		c.holdX = c.amplitudeX * NumberRenderer.sineAt(c.swingTime * 200 / c.swingPeriod % 256) >> 8;
		c.holdY = -(c.amplitudeY * NumberRenderer.negCosineAt(c.swingTime * 200 / c.swingPeriod % 256) >> 8) + (c.goalY - c.dropOffset - c.lift);
		Combo h = this.hud;
		h.cooldown = -2000;
		h.idleTime = 0;
		h.streak = 0;
		h.multiplier = 0;
		h.baseScore = 0;
		h.bestChain = 0;
		h.bonus = 0;
		for (int j = 0; j < this.history.length; ++j) {
			this.history[j] = 0;
		}
		this.historyIndex = 0;
		switch (this.mode) {
			case 0: {
				this.bonusTrack = null;
				this.columnCount = LayoutTables.SPACINGS[this.difficulty];
				int i;
				for (i = 0; i < this.gradeHistory.length; ++i) {
					this.gradeHistory[i] = -1;
				}
				this.iconStates = new int[3];
				this.iconTimers = new int[3];
				// All three icons start on when gameState reports state 45, and off otherwise.
				if (this.gameState.getState() == 45) {
					for (i = 0; i < this.iconStates.length; ++i) {
						this.iconStates[i] = 1;
					}
				} else {
					for (i = 0; i < this.iconStates.length; ++i) {
						this.iconStates[i] = 0;
					}
				}
				for (i = 0; i < this.iconStates.length; ++i) {
					this.iconTimers[i] = 0;
				}
				// Bonus counts by difficulty: 30% none and 70% one at 0; 20/60/20% for none, one
				// and two at 1; and 20/30/30/20% for none to three at 2.
				int rand = NumberRenderer.randomBetween(1, 100);
				switch (this.difficulty) {
					case 0:
						if (rand <= 30) this.plannedCount = 0;
						else this.plannedCount = 1;
						break;
					case 1:
						if (rand <= 20) this.plannedCount = 0;
						else if (rand <= 80) this.plannedCount = 1;
						else this.plannedCount = 2;
						break;
					case 2:
						if (rand <= 20) this.plannedCount = 0;
						else if (rand <= 50) this.plannedCount = 1;
						else if (rand <= 80) this.plannedCount = 2;
						else this.plannedCount = 3;
						break;
				}
				// Unused spawn slots sit past the largest table spacing.
				for (i = 0; i < this.spawnLevels.length; ++i) {
					this.spawnLevels[i] = LayoutTables.SPACINGS[2] + 1;
				}
				for (i = 0; i < this.spawnLevels.length; ++i) {
					this.spawnRaw[i] = -1;
				}
				// Draws distinct random steps. Later picks are redrawn until they differ from all
				// earlier ones.
				for (i = 0; i < this.plannedCount; ++i) {
					if (i > 0) {
						boolean needAnother = true;
						while (needAnother) {
							this.spawnRaw[i] = NumberRenderer.randomBetween(3, LayoutTables.SPACINGS[this.difficulty] - 2);
							needAnother = false;
							for (int j = 0; j < i; ++j) {
								if (this.spawnRaw[i] == this.spawnRaw[j]) needAnother = true;
							}
						}

					} else this.spawnRaw[i] = NumberRenderer.randomBetween(3, LayoutTables.SPACINGS[this.difficulty] - 2);
				}
				// Sorts the raw picks into spawnLevels in ascending order. Slot 0 takes the
				// smallest, middle slots the smallest above the slot below, and the last slot the
				// pick not yet used. For example, raw picks 7 and 4 give 4 and 7.
				for (i = 0; i < this.plannedCount; ++i) {
					for (int j = 0; j < this.plannedCount; ++j) {
						if (i != 0) {
							if (i < this.plannedCount - 1) {
								if (this.spawnRaw[j] < this.spawnLevels[i]) {
									for (int l = 0; l < i; ++l) {
										if (this.spawnRaw[j] > this.spawnLevels[l])
											this.spawnLevels[i] = this.spawnRaw[j];
									}
								}
							} else {
								boolean same = false;
								for (int k1 = 0; k1 < this.spawnLevels.length - 1; ++k1) {
									if (this.spawnRaw[j] == this.spawnLevels[k1])
										same = true;
								}
								if (!same) this.spawnLevels[i] = this.spawnRaw[j];

							}
						} else if (this.spawnRaw[j] < this.spawnLevels[i])
							this.spawnLevels[i] = this.spawnRaw[j];

					}
				}
				// Harder difficulties drift and bob faster.
				switch (this.difficulty) {
					case 0:
						this.floatPeriodX = 500;
						this.floatPeriodY = 800;
						break;
					case 1:
						this.floatPeriodX = 400;
						this.floatPeriodY = 700;
						break;
					case 2:
						this.floatPeriodX = 300;
						this.floatPeriodY = 600;
						break;
				}
				break;
			}
			case 1: {
				this.floatPeriodX = 500;
				this.floatPeriodY = 800;
				SettingsStore save = SettingsStore.getInstance();
				// A saved progress above 0 resumes a mode-1 run. Keys are 0 progress, 1 swaySine, 2
				// lives, 3 score, 4 swaySum, 5 stackBaseX, and swings from 6. The two changeLevel
				// calls bring the steps to STEP_TABLES[0][progress - 1].
				int progress = save.getValue(0);
				if (progress > 0) {
					for (int i = 0; i < this.recentSwings.length; ++i)
						this.recentSwings[i] = save.getValue(i + 6);
					this.swaySum = save.getValue(4);
					this.stackBaseX = save.getValue(5);
					this.swaySine = save.getValue(1);
					this.lives = save.getValue(2);
					this.score = save.getValue(3);
					this.refreshScore();
					this.changeLevel(1);
					this.changeLevel(LayoutTables.STEP_TABLES[0][progress - 1] - 1);
					this.focusIndex = Math.max(0, Math.min(4, this.steps - 1));
				}
				// The new track is checked against the current steps, and its first checkpoint is
				// stored before play.
				this.bonusTrack = new Bonus(0);
				this.bonusTrack.reached(this.steps);
				this.bonusTrack.store(this.lives, this.score, this.swaySine, this.stackBaseX, this.swaySum, this.recentSwings);
				break;
			}
			case 2: {
				SoundBuffer sb = this.ghostRecorder;
				// The ghost is loaded only once per recorder. Each stored step time is a two-byte
				// short, so the count is half the record length.
				if (sb.ghostTimes == null) {
					byte[] saved = GameScreen2.readRecord("GHST");
					if (saved != null) {
						try {
							ByteArrayInputStream bais = new ByteArrayInputStream(saved);
							DataInputStream input = new DataInputStream(bais);
							sb.ghostCount = saved.length / 2;
							sb.ghostTimes = new short[500];
							for (int i = 0; i < sb.ghostCount; i++) sb.ghostTimes[i] = input.readShort();
						} catch (IOException e) {
						}
					}
					// Marker jitter is within -19 to 18 px, with entry 0 fixed at 0.
					sb.jitter = new int[500];
					sb.jitter[0] = 0;
					for (int i = 1; i < 500; i++)
						sb.jitter[i] = NumberRenderer.nextRandomBelow(38) - 19;
				}
				// A run with more steps than the loaded ghost becomes the new ghost for the next
				// run.
				if (sb.ghostCount < sb.stepCount) {
					sb.ghostTimes = sb.stepTimes;
					sb.ghostCount = sb.stepCount;
				}
				sb.shownCount = 0;
				sb.stepTimes = new short[500];
				sb.stepCount = 0;
				sb.elapsed = 0;
				this.colonText = ":";
				this.zeroPadText = ":0";
				// Mode 2 gives 30 s and shows it at once.
				this.timeLeft = 30000;
				this.refreshTime();
				this.bonusTrack = new Bonus(1);
				break;
			}
		}
		this.refreshLives();
		// Every mode starts with the player hanging in state 6, animated for the current step
		// count.
		this.pieces[0].setState(6);
		this.pieces[0].setAnimation(this.mode, this.difficulty, this.steps);
		this.hook.update(this.mode, this.difficulty, this.steps, this.columnCount);
		this.hook.follow(this.pieces[0], 1);
		// A one-ms tick lays out the columns and hook before the first frame. A zero delta would
		// return early.
		this.tick(1);
	}

	/**
	 * Jumping is allowed only while waiting (states 1 or 6). It starts the mode-2 clock and lifts
	 * off from the hook hold point, converted to world units.
	 */
	public final void jump() {
		if (this.pieces[0] != null && (this.pieces[0].getState() == 1 || this.pieces[0].getState() == 6)) {
			this.timerRunning = true;
			this.checkTime = this.referenceTime;
			this.pieces[0].setState(2);
			// The rope's first-frame offset, scaled by the sine of the swing angle and shifted
			// right by 10, is converted to world units with << 8 / 20 to set the launch height.
			int heightOffset = -this.hook.rope.getFrame(0).y * NumberRenderer.sineAt(this.hook.swingAngle) >> 10;
			int alignedY = this.hook.holdY - (heightOffset << 8) / 20;
			this.pieces[0].setStartY(alignedY);
			this.pieces[0].setTargetTilt(0);
		}
	}

	public final void clearIcons() {
		for (int i = 0; i < this.iconStates.length; ++i)
			this.iconStates[i] = 0;

	}

	/**
	 * Returns 0 outside mode 0, where the on icons are not loaded.
	 */
	public final int getIconHeight() {
		int height;
		if (this.onIcons != null) height = this.onIcons.getHeight();
		else height = 0;
		return height;
	}

	public final int getGrade() {
		return this.grade;
	}

	/**
	 * Compares against SPACINGS for the difficulty, which is columnCount in mode 0.
	 */
	public final boolean isComplete() {
		return this.steps == LayoutTables.SPACINGS[this.difficulty];
	}

	/**
	 * Lands the hanging player directly as a perfect landing on the focused column without a
	 * flight. It mirrors the perfect branch in tick, and mode 0 rates it as a bonus landing of
	 * grade 3.
	 */
	public final void autoStep() {
		if (this.steps == 0 || this.pieces[0].getState() != 1) return;
		if (this.bonusFloating && this.touchesBonus()) {
			this.collectBonus();
		}
		// findColumn(true) takes focusIndex without a range test and decrements it, so focusIndex
		// + 1 is the landed column below.
		this.findColumn(true);
		this.checkTime = this.referenceTime;
		this.checkDrift();
		switch (this.pieces[0].getComboFlag()) {
			case 2: this.hud.startCombo(this.mode, this.state); break;
		}
		this.pieces[0].setState(4);
		this.lastActionTime = this.referenceTime;
		this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY(), 1, this.focusIndex + 1, 0);
		if (this.steps > 0)
			this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY(), 2, this.focusIndex + 1, 0);
		++this.combo;
		int maxCombo = Player.spriteTable[this.pieces[0].getSpriteRow()][4];
		if (this.combo > maxCombo) this.combo = maxCombo;
		++this.perfectCount;
		this.gameState.setCounter(1, this.perfectCount);
		if (this.mode == 2 && this.timeLeft >= 0) {
			this.timeLeft += 1000;
			this.refreshTime();
			if (this.bonusTrack == null || this.bonusTrack.stage == -1 || this.steps + 1 < LayoutTables.STEP_TABLES[1][this.bonusTrack.stage])
				this.effects.addSlot(this.columns[this.focusIndex + 1].getShiftX(), this.columns[this.focusIndex + 1].getShiftY() + tileScale / 2, 3, -1, 10001);
		}
		this.recentSwings[this.steps % 20] = 0;
		this.recentRows[this.steps % 20] = this.pieces[0].getSpriteRow();
		this.hud.startCombo(this.mode, this.state);
		this.addScore(this.combo, this.steps, false);
		if (this.mode == 0) this.rateStep(true);
		this.changeLevel(1);
		if (this.state == 1) {
			this.hud.finishCombo();
		}
		if (this.state == 4) this.state = 0;
		else if (this.steps == this.columnCount - 1 && this.mode == 0 && this.state != 1) {
			this.state = 1;
			this.hud.finishCombo();
			this.pieces[0].setShiftY(this.hook.goalY);
			this.pieces[0].setState(6);
			this.pieces[0].setAnimation(this.mode, this.difficulty, this.steps);
			this.hook.lift = 0;
			this.hook.reset();
			this.hook.follow(this.pieces[0], 1);
			this.focusIndex = Math.min(4, this.steps - 1);
		} else if (this.state == 1) this.finishRun();
	}

	/**
	 * Mode 1 saves the last stored checkpoint from bonusTrack, not the live values. A stage of -1
	 * saves the last STEP_TABLES[0] entry as progress.
	 */
	public final void save() {
		SettingsStore store = SettingsStore.getInstance();
		if (this.mode == 1) {
			int progress = this.bonusTrack.stage;
			if (progress == -1) {
				progress = LayoutTables.STEP_TABLES[0][LayoutTables.STEP_TABLES[0].length - 1];
			}
			store.setRun(this.bonusTrack.savedSwings, this.bonusTrack.savedSwaySine, progress, this.bonusTrack.savedSwaySum, this.bonusTrack.savedStackBaseX);
			store.setValue(2, this.bonusTrack.savedLives);
			store.setValue(3, this.bonusTrack.savedScore);
		} else if (this.mode == 2) {
			SoundBuffer sb = this.ghostRecorder;
			// The record is replaced only when this run has more steps than the ghost. Times are
			// written as shorts in the format reset() reads.
			if (sb.ghostCount < sb.stepCount) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					for (int i = 0; i < sb.stepCount; i++) dos.writeShort(sb.stepTimes[i]);
				} catch (IOException ioe) {
				}
				GameScreen2.saveRecord("GHST", baos.toByteArray());
			}
		}
	}

	public final int getResult() {
		return this.result;
	}

	public final int getSteps() {
		return this.steps;
	}

	public final int getScore() {
		return this.score;
	}

	/**
	 * Returns -1 in mode 0. A track stage of -1 maps to the last entry of the mode's STEP_TABLES
	 * row.
	 */
	public final int getProgress() {
		int progress;
		if (this.mode != 1 && this.mode != 2) {
			progress = -1;
		} else {
			progress = this.bonusTrack.stage;
			if (progress == -1) {
				if (this.mode == 1) {
					progress = LayoutTables.STEP_TABLES[0][LayoutTables.STEP_TABLES[0].length - 1];
				} else if (this.mode == 2) {
					progress = LayoutTables.STEP_TABLES[1][LayoutTables.STEP_TABLES[1].length - 1];
				}
			}
		}
		return progress;
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getDifficulty() {
		return this.difficulty;
	}

	public final int getTimeLeft() {
		return this.timeLeft;
	}

	/**
	 * Drops the references this instance holds, including the static Player.sprites, and then
	 * requests a collection. A new start() is needed before the object can be used again.
	 */
	public final void release() {
		if (this.textBuffer != null) {
			this.textBuffer.delete(0, this.textBuffer.length());
			this.textBuffer = null;
		}
		this.livesText = null;
		this.scoreText = null;
		this.stepText = null;
		this.timeText = null;
		this.colonText = null;
		this.zeroPadText = null;
		this.fallDelay = null;
		if (Player.sprites != null) Player.sprites = null;
		if (this.background != null) {
			this.background.releaseLevels();
			this.background = null;
		}
		if (this.hook != null) {
			this.hook = null;
		}
		int i;
		if (this.figures != null) {
			for (i = 0; i < 25; ++i)
				this.figures[i] = null;
			this.figures = null;
		}
		if (this.pieces != null) {
			for (i = 0; i < 5; ++i)
				this.pieces[i] = null;
			this.pieces = null;
		}
		if (this.columns != null) {
			for (i = 0; i < 5; ++i)
				this.columns[i] = null;
			this.columns = null;
		}
		if (this.hintSprite != null) {
			this.hintSprite = null;
		}
		this.landingXs = null;
		this.recentSwings = null;
		this.recentRows = null;
		if (this.hud != null) {
			this.hud = null;
		}
		if (this.effects != null) {
			this.effects = null;
		}
		if (this.ghostRecorder != null) {
			this.ghostRecorder = null;
		}
		this.history = null;
		if (this.bonusIconSprite != null) {
			this.bonusIconSprite = null;
		}
		if (this.carrierSprite != null) {
			this.carrierSprite = null;
		}
		this.spawnLevels = null;
		this.spawnRaw = null;
		if (this.mode == 0) {
			this.gradeHistory = null;
			this.iconStates = null;
			this.iconTimers = null;
			if (this.offIcons != null) {
				this.offIcons = null;
			}
			if (this.onIcons != null) {
				this.onIcons = null;
			}
			if (this.iconPlaces != null) {
				this.iconPlaces = null;
			}
		}
		// System.gc() only requests a collection. The Java runtime may decide when, or whether, to
		// run it.
		System.gc();
	}
}
