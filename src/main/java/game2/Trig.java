/*
 * Fixed-point sine and cosine from a table built on first use, where a full turn is 65536 input
 * units and a peak of 1.0 is 32768. A linear congruential generator supplies random numbers.
 */
package game2;

public final class Trig
{

    private static int[]sineTable;
    private static int randomSeed=0;

    public static final int sin(int i){
        if(sineTable==null){
            sineTable= new int[256];
            int s=0,c=32768,n=0;
            // first quarter by incremental rotation, the rest by symmetry
            for(;n<64;n++){
                sineTable[n]=s;
                c-= s *804>>15;s+= c *804>>15;
            }
            sineTable[n++]=32768;
            while(n <=128)
            {
                sineTable[n]= sineTable[64 -(n -64)];
                n++;
            }
            while(n <256)
            {
                sineTable[n]=-sineTable[n -128];
                n++;
            }
        }
        int frac = i&0xff;i>>=8;
        // This interpolates linearly between neighbouring table entries; for example, an input of
        // 64*256+128 averages entries 64 and 65.
        return(256 - frac)* sineTable[i& 0xff]+ sineTable[(i+1)&255]*frac>>8;
    }
    public static final int cos(int i){return sin(i+16384);}
    public static final int nextRandom(int i){randomSeed= randomSeed *1103515245+12345;return(randomSeed >>>15)* i >>>17;}
}
