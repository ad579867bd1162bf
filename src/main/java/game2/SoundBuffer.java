package game2;

/**
 * The ghost of a time attack run (mode 2): the step times in 100 ms units of the longest run so
 * far (ghostTimes) and of the current one (stepTimes), with elapsed ms of the current run.
 */
public final class SoundBuffer
{

    Animation2 marker;
    public int elapsed;

    int stepCount,
            ghostCount,
            shownCount;

    short
            ghostTimes[],
            stepTimes[];

    int[]jitter;

    /**
     * The marker is loaded through SpriteCache on each construction.
     */
    public SoundBuffer()
    {
        ghostTimes = null;
        shownCount = 0;
        marker = new Animation2(SpriteCache.loadSprite(131261, true));
    }
}
