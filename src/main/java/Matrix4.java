/**
 * Row-major 4×4 float matrix with column vectors: translation sits in elements 3, 7 and 11.
 * translate and rotate each build a temporary matrix and post-multiply it, so this = this × T and
 * the last call acts first on a transformed point. rotate takes degrees, converts them to radians,
 * and fills a rotation about the given axis, which must be unit length for a pure rotation. All
 * instances share the static scratchA and scratchB buffers, which multiply, rotate and copyFrom
 * overwrite. copyFrom takes its values from the other matrix through scratchA.
 */
public final class Matrix4 {
    private float[] values;
    private static float[] scratchA = new float[16];
    private static float[] scratchB = new float[16];
    
    public Matrix4() {
        this.values = new float[16];
        this.setIdentity();
    }
    
    public final void copyFrom(final Matrix4 matrix4) {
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
    
    private void multiply(final Matrix4 matrix4) {
        this.toArray(Matrix4.scratchA);
        matrix4.toArray(Matrix4.scratchB);
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                float sum = 0.0f;
                for (int k = 0; k < 4; ++k) {
                    sum += Matrix4.scratchA[(i << 2) + k] * Matrix4.scratchB[(k << 2) + j];
                }
                this.values[(i << 2) + j] = sum;
            }
        }
    }
    
    public final void translate(final float x, final float y, final float z) {
        final Matrix4 matrix4 = new Matrix4();
        matrix4.values[3] = x;
        matrix4.values[7] = y;
        matrix4.values[11] = z;
        this.multiply(matrix4);
    }
    
    public final void rotate(final float angle, final float axisX, final float axisY, final float axisZ) {
        // The angle is in degrees. For example, 90 becomes π/2. The axis (axisX, axisY, axisZ) must be
        // unit length for the result to be a pure rotation.
        final float radians = (float)(3.141592653589793 * angle / 180.0);
        final float sin = (float)Math.sin(radians);
        final float cos = (float)Math.cos(radians);
        this.toArray(Matrix4.scratchA);
        Matrix4.scratchA[0] = axisX * axisX * (1.0f - cos) + cos;
        Matrix4.scratchA[1] = axisX * axisY * (1.0f - cos) - axisZ * sin;
        Matrix4.scratchA[2] = axisX * axisZ * (1.0f - cos) + axisY * sin;
        Matrix4.scratchA[3] = 0.0f;
        Matrix4.scratchA[4] = axisY * axisX * (1.0f - cos) + axisZ * sin;
        Matrix4.scratchA[5] = axisY * axisY * (1.0f - cos) + cos;
        Matrix4.scratchA[6] = axisY * axisZ * (1.0f - cos) - axisX * sin;
        Matrix4.scratchA[7] = 0.0f;
        Matrix4.scratchA[8] = axisX * axisZ * (1.0f - cos) - axisY * sin;
        Matrix4.scratchA[9] = axisY * axisZ * (1.0f - cos) + axisX * sin;
        Matrix4.scratchA[10] = axisZ * axisZ * (1.0f - cos) + cos;
        Matrix4.scratchA[11] = 0.0f;
        Matrix4.scratchA[12] = 0.0f;
        Matrix4.scratchA[13] = 0.0f;
        Matrix4.scratchA[14] = 0.0f;
        Matrix4.scratchA[15] = 1.0f;
        final Matrix4 matrix4 = new Matrix4();
        for (int i = 0; i < 16; ++i) {
            matrix4.values[i] = Matrix4.scratchA[i];
        }
        this.multiply(matrix4);
    }
}
