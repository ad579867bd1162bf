package game2;

public final class Combo
{

    public final void finishCombo(){
        if(bonus==0)bonus = baseScore *streak;
        streak=0;
        cooldown=0;
    }

    /**
     * Mode 2 is ignored. An active combo gets its cooldown refreshed to 6000 and is extended.
     * Otherwise it restarts, and in state 1 the cooldown stays 0. Returns true only on a
     * restart.
     */
    public final boolean startCombo(int mode, int state)
    {
        boolean restarted = false;
        if(mode==2)return restarted;
        if(cooldown>0){
            cooldown=6000;
            extendCombo();
        }else{
            idleTime=0;
            baseScore =0;
            chain=0;
            multiplier=streak=1;
            label.play(0,-1,true);
            if(state!=1)cooldown=6000;
            restarted = true;
        }
        return restarted;
    }

    public final void extendCombo(){
        if(cooldown>0){
            idleTime=0;
            bestChain=Math.max(bestChain,++chain);
            // Streak and multiplier stop at 3.
            if(streak<3){
                streak++;
                multiplier++;
            }
        }
    }

    Animation2 icon = IconCache.getIcon(131246);
    Animation2 banner= IconCache.getIcon(131501);
    Animation2 label = IconCache.getIcon(131248);
    Animation2 digits = IconCache.getIcon(131260);

    int streak,
            multiplier,
            cooldown,
            idleTime,
            baseScore,
            bonus,
            bestChain;
    private int chain;
}
