/**
 * Moving mesh object whose render size comes from frameCount and a variant number, which also sets
 * one of eight variant flags. placeAt puts it relative to an origin along a direction, setVelocity
 * gives it a velocity, and advance adds the orientation vector to the position on each call. How
 * much advance damps that velocity, or steers it toward attachedTarget, depends on the band that
 * progress is in.
 */
public final class Unit extends MeshObject
{
    public boolean active;
    private boolean zeroType = false;
    public boolean oneType;
    public boolean threeType;
    public boolean twoType;
    public boolean fourType;
    public boolean fiveType;
    public boolean sixType;
    public boolean sevenType;
    public boolean wasActivated;
    public int progress;
    /**
     * Starts with two entries; setSlots replaces it with the caller's own array.
     */
    public int[] slots;
    public int cooldown;
    public Vector3D attachedTarget;
    public boolean attached;
    public int ownerIndex;
    public boolean finished;
    public int energy;
    public boolean blocked;
    public boolean fixed;

    public Unit()
    {
        wasActivated = false;
        blocked = false;
        slots = new int[2];
    }

    /**
     * Size pair by case: frameCount 8 gives 30/330, frameCount 4 gives 18/120, frameCount 3 with
     * variant 0 or 7 gives 20/80, otherwise variant 7 gives 80/80 and the rest 40/40. Variant
     * flags are only set here, never cleared.
     */
    public final void configure(int index, Vector3D pos, Vector3D dir, boolean active, boolean flag, int variant, int frameCount)
    {
        if(frameCount == 8)
            super.loadPositioned(index, pos, dir, 30F, 330F, true, true);
        else
        if(frameCount == 4)
            super.loadPositioned(index, pos, dir, 18F, 120F, true, true);
        else
        if(frameCount == 3 && (variant == 7 || variant == 0))
            super.loadPositioned(index, pos, dir, 20F, 80F, true, true);
        else
        if(variant == 7)
            super.loadPositioned(index, pos, dir, 80F, 80F, true, true);
        else
            super.loadPositioned(index, pos, dir, 40F, 40F, true, true);

        this.active = active;
        super.frameCount = frameCount;

        if(variant == 0) {
            zeroType = true;
        } else if(variant == 1) {
            oneType = true;
        } else if(variant == 2) {
            twoType = true;
        } else if(variant == 3) {
            threeType = true;
        } else if(variant == 4) {
            fourType = true;
        } else if(variant == 5) {
            fiveType = true;
        } else if(variant == 6) {
            sixType = true;
        } else if(variant == 7) {
            sevenType = true;
        }
    }

    public final void setSlots(int[] slots)
    {
        this.slots = slots;
    }

    public final void deactivate()
    {
        active = false;
    }

    public final void activate()
    {
        active = true;
        // wasActivated stays true after a later deactivate.
        wasActivated = true;
    }

    public final void markFinished()
    {
        finished = true;
    }

    public final void placeAt(Vector3D from, Vector3D target)
    {
        // The caller's target vector is scaled in place and kept as orientation. A three-type unit
        // is placed 20 * Scale.scale along it; two-type and zero-type units are placed the same
        // distance behind; other variants keep their position.
        orientation = target;
        if(threeType)
        {
            target.scale(20 * Scale.scale);
            position = Vector3D.add(from, target);
        } else
        if(twoType || zeroType)
        {
            orientation = target;
            orientation.scale(-20 * Scale.scale);
            position = Vector3D.add(from, target);
        }
    }

    public final void advance()
    {
        // Above 86, with an attached target, velocity keeps 0.9 of itself plus the target
        // direction at 25 * Scale.scale; from 81 to 85 it keeps 0.8 plus 15 * Scale.scale.
        // Progress of exactly 86, or from 60 to 80, leaves velocity unchanged.
        if(progress > 86)
            if(attachedTarget != null && attached)
            {
                orientation.scale(0.9F);
                // Normalizing changes attachedTarget itself.
                attachedTarget.normalize();
                attachedTarget.scale(25F * Scale.scale);
                orientation.add(attachedTarget);
            } else
            {
                orientation.scale(1.1F);
            }
        else
        if(progress < 86 && progress > 80)
            if(attachedTarget != null && attached)
            {
                orientation.scale(0.8F);
                attachedTarget.normalize();
                attachedTarget.scale(15F * Scale.scale);
                orientation.add(attachedTarget);
            } else
            {
                orientation.scale(0.95F);
            }
        else
        if(progress < 60)
            orientation.scale(0.99F);
        // Position moves by the current velocity on every call, whatever the progress.
        position = Vector3D.add(position, orientation);
    }

    public final void setVelocity(Vector3D velocity)
    {
        orientation = velocity;
    }
}
