// Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3): draws nothing and never throws.
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private Graphics target;

    public Graphics3D() {
    }

    public void bind(Graphics g) {
        target = g;
    }

    public void release(Graphics g) {
        target = null;
    }

    public void flush() {
    }

    /**
     * Draws nothing, where the phone's renderer draws the figure.
     */
    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int numPrimitives, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }
}
