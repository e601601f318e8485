// Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3): the view set-up, which
// keeps the AffineTrans it is given (not a copy).
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affine;
    private int near, far, angle;
    private int centerX, centerY;

    public FigureLayout() {
        setAffineTrans(null);
    }

    public void setAffineTrans(AffineTrans trans) {
        if (trans == null) {
            trans = new AffineTrans();
            trans.setIdentity();
        }
        affine = trans;
    }

    public AffineTrans getAffineTrans() {
        return affine;
    }

    public void setPerspective(int near, int far, int angle) {
        this.near = near;
        this.far = far;
        this.angle = angle;
    }

    public void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }
}
