package game2;

public final class SoundBuffer
{

    Animation2 clip;
    public int volume;

    int length,
            loopStart,
            readPos;

    short
            cache[],
            samples[];

    int[]envelope;

    /**
     * The clip is loaded through SpriteCache on each construction.
     */
    public SoundBuffer()
    {
        cache = null;
        readPos = 0;
        clip = new Animation2(SpriteCache.loadSprite(131261, true));
    }
}
