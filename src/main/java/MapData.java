public final class MapData
{
    public static final short getTile(int i, int j, int k)
    {
        // Each index i starts a block at offsets[i]; rows are 6 wide, so j=2, k=3 reads
        // offsets[i]+15.
        return tiles[offsets[i] + 6 * j + k];
    }

    public static byte layers[][][] = null;
    public static short tiles[] = null;
    public static short offsets[] = null;

}
