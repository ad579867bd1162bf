package game2;

public final class Combo
{

    public final void finishCombo(){
        if(bonus==0)bonus = baseScore *streak;
        streak=0;
        cooldown=0;
    }

    /**
     * Type 2 is ignored. An active combo gets its cooldown refreshed to 6000 and is extended.
     * Otherwise it restarts, and with j equal to 1 the cooldown stays 0. Returns true only on a
     * restart.
     */
    public final boolean startCombo(int i, int j)
    {
        boolean flag = false;
        if(i==2)return flag;
        if(cooldown>0){
            cooldown=6000;
            extendCombo();
        }else{
            idleTicks=0;
            baseScore =0;
            chain=0;
            multiplier=streak=1;
            sound.play(0,-1,true);
            if(j!=1)cooldown=6000;
            flag = true;
        }
        return flag;
    }

    public final void extendCombo(){
        if(cooldown>0){
            idleTicks=0;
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
    Animation2 sound = IconCache.getIcon(131248);
    Animation2 glow = IconCache.getIcon(131260);

    int streak,
            multiplier,
            cooldown,
            idleTicks,
            baseScore,
            bonus,
            bestChain;
    private int chain;
}
