// Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3): holds the draw settings.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private boolean transparency = true;

    public Effect3D() {
    }

    public void setTransparency(boolean transparency) {
        this.transparency = transparency;
    }
}
