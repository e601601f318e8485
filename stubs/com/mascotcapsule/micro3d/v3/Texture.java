// Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3): a texture that reads no file.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    private final String name;
    private final boolean forModel;

    /**
     * Reads nothing and never throws, unlike the phone's Texture, which loads the named file.
     */
    public Texture(String name, boolean forModel) throws IOException {
        this.name = name;
        this.forModel = forModel;
    }
}
