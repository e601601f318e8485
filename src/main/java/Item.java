/**
 * A pickup or hazard placed on the track. A large item is hit within getRadiusSquared, any other
 * within getHitRadiusSquared.
 */
public final class Item extends MeshObject
{
    public boolean large;
    public int[] slots;

    public Item()
    {
        slots = new int[2];
    }

    /**
     * Loads the item flat, so dir is not used and may be null.
     */
    public final void place(int typeId, Vector3D pos, Vector3D dir, float scale, boolean large)
    {
        // The one scale goes to both scale arguments.
        super.loadPositioned(typeId, pos, dir, scale, scale, true, true);
        // Decides which hit radius applies.
        this.large = large;
    }
}
