/*
 * Holds one piece's sprite, position shifts, tilt, speed and state, and draws it each frame.
 * setAnimation picks a row of spriteTable from the sub mode, mode and step count, and setSpriteRow
 * swaps in that row's sprite. advance moves timers forward; draw then renders either the sub
 * mode's effect, for kind-0 rows with positive steps, or the sprite, and puts any overlay started
 * by startEffect on top. The sprite array is static and is rebuilt by each constructor, so all
 * players share the array from the latest construction.
 */
package game2;

import platform.ui.graphics.Graphics;

public final class Player
{

    /**
     * Rows are subMode, kind, then values; column 2 is read by getComboFlag. Kind 0 is the
     * first piece and kind 1 the finale piece, while -1 and 2 select the tilt-based restart in
     * draw. There are four rows per sub mode.
     */
    public static final int[][]spriteTable;
    /**
     * Parallel to spriteTable and spriteIds. Only row 0 and the rows whose sub mode equals the
     * current one at construction are loaded; the other entries stay null.
     */
    public static Animation2[]sprites;

    /**
     * Returns -1 on every path. In state 0 nothing moves. Otherwise the current sub mode's effect
     * is advanced only when the row is kind 0 and steps is positive, matching the case in which
     * draw renders that effect.
     */
    public final int advance(int dtime, int steps) {
        if (state == 0) {
            return -1;
        }
        if (steps > 0 && spriteTable[spriteRow][1] == 0) {
            switch(GameMenu.getSubMode())  {
                case 0:
                    effects[0].advance(dtime);
                    break;
                case 1:
                    effects[1].advance(dtime);
                    break;
                case 2:
                    effects[2].advance(dtime);
                    break;
            }
        }
        stateTime += dtime;
        if (effectIndex >= 0) {
            effectTime += dtime;
            effect.seek(effectTime);
            // Once effectTime reaches the overlay's period, effectIndex -1 stops both this seeking
            // and the overlay render in draw.
            if (effectTime >= effect.getPeriod()) {
                effectIndex = -1;
            }
        }
        idleTime += dtime;
        // A negative dtime, or a sum that wraps past the int range, resets idleTime to 0 rather
        // than leaving it negative.
        if (idleTime < 0) {
            idleTime = 0;
        }
        return -1;
    }

    public final void stopEffects(){

        // Only the current sub mode's effect is loaded, so null slots are skipped.
        for(int i = 0; i<effects.length; i++)
            if(effects[i]!=null)
                effects[i].play(0,1,false);
    }

    public final void setShiftX(int x){shiftX=x;}

    public final void setAnimation(int mode, int subMode, int steps) {
        // kind is 0 for steps 0, 1 in mode 0 when steps is one less than the sub
        // mode's spacing, otherwise -1. Kind-2 rows also match any positive multiple of 5, such as
        // 10.
        int kind = steps == 0 ? 0 : mode == 0 && steps == LayoutTables.SPACINGS[subMode] - 1 ? 1 : -1;
        // index ends on the chosen row. last remembers the latest match, so a scan that runs off
        // the end uses it, or -1 if no row matched. Example: sub mode 1, mode 1, steps 10 gives
        // kind -1. Row 4 matches and sets last, row 5 fails, and row 6 is kind 2 with 10 a
        // multiple of 5, so the scan stops there and row 6 is used.
        int index = 0;
        int last = -1;
        while (true) {
            if (index >= spriteTable.length) {
                index = last;
                break;
            }
            if (spriteTable[index][0] == subMode &&
                    (spriteTable[index][1] == -1 || spriteTable[index][1] == kind || (spriteTable[index][1] == 2 &&
                            steps > 0 && steps % 5 == 0))) {
                // outside mode 0 the first match of a specific kind wins, otherwise the last match
                if (mode != 0 && spriteTable[index][1] != -1) {
                    break;
                }
                last = index;
            }
            index++;
        }
        setSpriteRow(index);
    }

    public final void draw(Graphics g, int x, int y, int displayLevel, Camera hook, int steps, boolean isColumn) {
        if(state != 0 && state !=4){
            // Shifts are scaled by 20/256: shiftX 512 gives 512*20>>8 = 40 pixels right of x. dy
            // subtracts, so a shiftY above displayLevel draws higher on screen.
            int dx =x+(shiftX*20>>8);
            int dy = y-((shiftY-displayLevel)*20>>8);
            // Rows of kind -1 or 2 that are not showing the effect restart their sprite on a frame
            // chosen from the current tilt, on every draw.
            if(steps<=0||spriteTable[spriteRow][1]!=0){
                if(spriteTable[spriteRow][1]==-1||spriteTable[spriteRow][1]==2){
                    int level = 3;
                    // Tilt is stored times 256, so setTilt(5) gives 1280 and level 1; levels
                    // run from 0 (furthest right) to 6 (furthest left), with 3 for near
                    // upright.
                    if(tilt > 364) {
                        level = tilt >= 1274 ? (tilt >=2184?0:1):2;
                    }else if(tilt <= -1274){
                        level = tilt <= -2184?6:5;
                    }else if(tilt <= -364){
                        level = 4;
                    }sprite.restart(level);
                }
            }
            g.setColor(0,255,0);
            // In states 1, 3 and 6 the position follows the hook plus an offset scaled by the
            // first joint's length.
            if(state==1||state==6||state==3){
                Animation2 motion = hook.rope;
                int offset = NumberRenderer.sineAt(tilt);
                // The sine and negated-cosine lookups are each scaled by the first rope frame's y
                // and shifted down 10 bits. The sine term moves hangY, and the cosine term is
                // added to dx.
                offset = -motion.getFrame(0).y*offset>>10;
                int hangY = hook.holdY-((offset<<8)/20);
                // This replaces the shiftX-based dx completely and uses holdX with the same 20/256
                // scale.
                dx = (hook.holdX*20>>8) + x;
                motion = hook.rope;
                offset = NumberRenderer.negCosineAt(tilt);
                offset = -motion.getFrame(0).y*offset>>10;
                dy = y-((hangY-displayLevel)*20>>8);
                dx += offset;
            }
            // A kind-0 row with positive steps draws the current sub mode's effect, and only when
            // isColumn is set; otherwise nothing is drawn for the piece. Every other case draws
            // the sprite.
            if(steps >0&&spriteTable[spriteRow][1]==0){
                if(isColumn)
                    switch(GameMenu.getSubMode()){
                        case 0:
                            effects[0].render(g,dx,dy);
                            break;
                        case 1:
                            effects[1].render(g,dx,dy);
                            break;
                        case 2:
                            effects[2].render(g,dx,dy);
                            break;
                    }
            }else sprite.render(g,dx,dy);
            // The overlay is drawn last at the same position, so it sits on top of the sprite or
            // effect.
            if(effectIndex>=0) effect.render(g,dx,dy);
        }
    }

    public final int getShiftY(){return shiftY;}

    public final void setShiftY(int y){shiftY=y;}

    public final void setShift(int x, int y){shiftX=x;shiftY=y;}

    public final int getShiftX(){return shiftX;}

    public final void setStartY(int y){startY=y;}

    public final void setSpeed(int x, int y){speedX=x;speedY=y;}

    public final int getSpeedX(){return speedX;}

    /**
     * Stores the value times 256; setTiltRaw stores it unscaled.
     */
    public final void setTilt(int angle){tilt = angle<<8;}

    public final int getSpeedY(){return speedY;}

    public final void setTiltRaw(int rawTilt){tilt=rawTilt;}

    public final int getStartY(){return startY;}

    /**
     * Scaled by 256 like setTilt; getTargetTilt returns the scaled value.
     */
    public final void setTargetTilt(int angle){targetTilt = angle<<8;}

    public final int getTilt(){return tilt;}

    /**
     * stateTime restarts so that it counts from the latest state change.
     */
    public final void setState(int newState){state=newState;stateTime=0;}

    public final int getTargetTilt(){return targetTilt;}

    /**
     * The sprite is replaced only when the index changes, so setting the same index keeps its
     * playback state while still clearing carriedBonus and stateTime.
     */
    public final void setSpriteRow(int index){
        carriedBonus = -1;
        if(index!=spriteRow)sprite=sprites[index];
        spriteRow=index;stateTime=0;
    }

    public final int getState(){return state;}

    public final void setCarriedBonus(int bonus){carriedBonus=bonus;}

    public final Point getFrame(){
        return sprite.getFrame(0);
    }

    /**
     * Ids from 12 up select overlay id minus 12, so 13 plays overlayIds[1]; -1 clears the effect.
     */
    public final void startEffect(int id){
        effectTime=0;
        if(id==-1){
            effectIndex = -1;
        }else{
            effectIndex=id-12;
            // overlayIds and overlayFrames have four entries, so only ids 12 to 15 are in range;
            // overlayFrames supplies the second argument to play.
            effect=IconCache.getIcon(overlayIds[effectIndex]);
            effect.play(0,overlayFrames[effectIndex],true);
        }
    }

    public final int getSpriteWidth(){
        return sprite.getWidth();
    }

    public final int getSpriteRow(){return spriteRow;}

    public final boolean isFinalePiece() {return this.spriteTable[this.spriteRow][1] == 1;}

    public final boolean isBasePiece(){return spriteTable[spriteRow][1]==0;}

    public final int getComboFlag() {
        return this.spriteTable[this.spriteRow][2];
    }

    public final int getCarriedBonus(){return carriedBonus;}

    /**
     * -1 marks no bonus. setSpriteRow sets it back to -1, so a bonus must be set again after each
     * row change.
     */
    public final boolean hasCarriedBonus(){return carriedBonus!=-1;}

    public final void clearEffect(){effectIndex=-1;}

    Player()
    {
        state = 0;
        stateTime = 0;
        // Starting at -1 means the first setSpriteRow with a real row index always differs and so
        // loads a sprite.
        spriteRow = -1;
        effect = null;
        effectIndex = -1;
        effectTime = 0;
        idleTime = 0;
        sprites = new Animation2[spriteIds.length];
        for (int i = 0; i < spriteIds.length; i++) {
            // spriteIds has 12 entries, so i >= 12 never holds. Row 0 is always loaded, and the
            // other rows only when their sub mode column equals the current sub mode.
            if (i == 0 || i >= 12) {
                sprites[i] = IconCache.getIcon(spriteIds[i]);
            } else {
                if (i < 12 && spriteTable[i][0] == GameMenu.getSubMode()) {
                    sprites[i] = IconCache.getIcon(spriteIds[i]);
                }
            }
        }

        effects = new Animation2[effectIds.length];
        // Only the effect whose index equals the current sub mode is loaded. advance, draw and
        // stopEffects index effects the same way.
        for (int i = 0; i < effectIds.length; i++) {

            boolean loadEffect = false;

            int curSubMode = GameMenu.getSubMode();

            switch (curSubMode) {
                case 0:

                    if (i != 0) break;
                    loadEffect = true;

                    break;
                case 1:

                    if (i != 1) break;
                    loadEffect = true;

                    break;
                case 2:

                    if (i !=  2) break;
                    loadEffect = true;

                    break;
                default:

                    break;
            }

            if (loadEffect) {
                effects[i] = IconCache.getIcon(effectIds[i]);
            }
        }


        // setState also resets stateTime, which the field assignments above already did.
        setState(0);

        spriteRow = -1;
        effectIndex = -1;
    }

    private Animation2 effect,
            effects[],
            sprite;
    private int shiftX,
            shiftY,
            speedX,
            speedY,
            tilt,
            targetTilt,
            startY,
            stateTime,
            state,
            idleTime,
            carriedBonus,
            effectTime,
            effectIndex,
            spriteRow;
    private static final int[]spriteIds;
    private static final int[]effectIds;
    private static final int[]overlayIds;
    private static final int[]overlayFrames;

    static{
        spriteTable = new int[][]{{0, -1, 0, 1, 5},
                {0, 1, 0, 5, 10},
                {0, 2, 1, 5, 10},
                {0, 0, 0, 1, 3},
                {1, -1, 0, 1, 5},
                {1, 1, 0, 5, 10},
                {1, 2, 1, 5, 10},
                {1, 0, 0, 1, 3},
                {2, -1, 0, 1, 5},
                {2, 1, 0, 5, 10},
                {2, 2, 1, 5, 10},
                {2, 0, 0, 1, 3}};



        // One sprite id for each of the 12 spriteTable rows, in the same order.
        spriteIds=new int[]{131232,131227,131222,131198,131216,131199,131233,131240,131242,131231,131205,131224};
        // One effect id per sub mode, indexed 0 to 2 like GameMenu.getSubMode.
        effectIds=new int[]{131732,131731,131730};
        overlayIds=new int[]{131256,131252,131254,131258};
        overlayFrames=new int[]{1,1,1,1};
    }
}
