// Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3): a model that reads no file.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    private final String name;
    private Texture texture;

    /**
     * Reads nothing and never throws, unlike the phone's Figure, which loads the named model.
     */
    public Figure(String name) throws IOException {
        this.name = name;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
