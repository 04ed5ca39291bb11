public final class MapData
{
    public static final short getTile(int layer, int frame, int slot)
    {
        // Each layer starts a block at offsets[layer]; frames are 6 slots wide, so frame 2, slot 3
        // reads offsets[layer]+15.
        return tiles[offsets[layer] + 6 * frame + slot];
    }

    public static byte layers[][][] = null;
    public static short tiles[] = null;
    public static short offsets[] = null;

}
