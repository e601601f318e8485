/**
 * Row-major 4x4 float matrix, in which the translation is held in elements 3, 7 and 11.
 */
public final class Matrix4 {
    private float[] values;
    /**
     * The shared static scratch arrays make these methods unsafe to run on more than one thread at
     * a time.
     */
    private static float[] scratchA = new float[16];
    private static float[] scratchB = new float[16];
    
    public Matrix4() {
        this.values = new float[16];
        this.setIdentity();
    }
    
    public final void copyFrom(final Matrix4 matrix4) {
        // Copying through scratchA lets a matrix copy from itself.
        matrix4.toArray(Matrix4.scratchA);
        for (int i = 0; i < 16; ++i) {
            this.values[i] = Matrix4.scratchA[i];
        }
    }
    
    public final void toArray(final float[] array) {
        for (int i = 0; i < 16; ++i) {
            array[i] = this.values[i];
        }
    }
    
    public final void setIdentity() {
        for (int i = 0; i < 16; ++i) {
            if (i != 0 && i != 5 && i != 10 && i != 15) {
                this.values[i] = 0.0f;
            }
            else {
                this.values[i] = 1.0f;
            }
        }
    }
    
    /**
     * Post-multiplies in place, so this = this × matrix4. Both operands are copied to scratch
     * arrays first, so passing this is allowed.
     */
    private void multiply(final Matrix4 matrix4) {
        this.toArray(Matrix4.scratchA);
        matrix4.toArray(Matrix4.scratchB);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                float n = 0.0f;
                for (int k = 0; k < 4; ++k) {
                    n += Matrix4.scratchA[(i << 2) + k] * Matrix4.scratchB[(k << 2) + j];
                }
                this.values[(i << 2) + j] = n;
            }
        }
    }
    
    public final void translate(final float n, final float n2, final float n3) {
        final Matrix4 matrix4 = new Matrix4();
        matrix4.values[3] = n;
        matrix4.values[7] = n2;
        matrix4.values[11] = n3;
        this.multiply(matrix4);
    }
    
    public final void rotate(final float n, final float n2, final float n3, final float n4) {
        // The angle n is in degrees. For example, 90 becomes π/2. The axis (n2, n3, n4) must be
        // unit length for the result to be a pure rotation.
        final float n5 = (float)(3.141592653589793 * n / 180.0);
        final float sin = (float)Math.sin(n5);
        final float cos = (float)Math.cos(n5);
        // This copy is overwritten straight away, since all 16 elements are set below.
        this.toArray(Matrix4.scratchA);
        Matrix4.scratchA[0] = n2 * n2 * (1.0f - cos) + cos;
        Matrix4.scratchA[1] = n2 * n3 * (1.0f - cos) - n4 * sin;
        Matrix4.scratchA[2] = n2 * n4 * (1.0f - cos) + n3 * sin;
        Matrix4.scratchA[3] = 0.0f;
        Matrix4.scratchA[4] = n3 * n2 * (1.0f - cos) + n4 * sin;
        Matrix4.scratchA[5] = n3 * n3 * (1.0f - cos) + cos;
        Matrix4.scratchA[6] = n3 * n4 * (1.0f - cos) - n2 * sin;
        Matrix4.scratchA[7] = 0.0f;
        Matrix4.scratchA[8] = n2 * n4 * (1.0f - cos) - n3 * sin;
        Matrix4.scratchA[9] = n3 * n4 * (1.0f - cos) + n2 * sin;
        Matrix4.scratchA[10] = n4 * n4 * (1.0f - cos) + cos;
        Matrix4.scratchA[11] = 0.0f;
        Matrix4.scratchA[12] = 0.0f;
        Matrix4.scratchA[13] = 0.0f;
        Matrix4.scratchA[14] = 0.0f;
        Matrix4.scratchA[15] = 1.0f;
        final Matrix4 matrix4 = new Matrix4();
        final float[] scratchA = Matrix4.scratchA;
        for (int i = 0; i < 16; ++i) {
            matrix4.values[i] = scratchA[i];
        }
        this.multiply(matrix4);
    }
}
