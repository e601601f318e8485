// Stand-in for the phone's 3D renderer (com.mascotcapsule.micro3d.v3): a 3x4 fixed-point matrix,
// 4096 = 1.0 in the rotation part, translation in world units. The math is done for real.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** this = this x a */
    public void mul(AffineTrans a) {
        int[] r = {
            row(m00, m01, m02, a.m00, a.m10, a.m20), row(m00, m01, m02, a.m01, a.m11, a.m21),
            row(m00, m01, m02, a.m02, a.m12, a.m22), row(m00, m01, m02, a.m03, a.m13, a.m23) + m03,
            row(m10, m11, m12, a.m00, a.m10, a.m20), row(m10, m11, m12, a.m01, a.m11, a.m21),
            row(m10, m11, m12, a.m02, a.m12, a.m22), row(m10, m11, m12, a.m03, a.m13, a.m23) + m13,
            row(m20, m21, m22, a.m00, a.m10, a.m20), row(m20, m21, m22, a.m01, a.m11, a.m21),
            row(m20, m21, m22, a.m02, a.m12, a.m22), row(m20, m21, m22, a.m03, a.m13, a.m23) + m23 };
        m00 = r[0]; m01 = r[1]; m02 = r[2]; m03 = r[3];
        m10 = r[4]; m11 = r[5]; m12 = r[6]; m13 = r[7];
        m20 = r[8]; m21 = r[9]; m22 = r[10]; m23 = r[11];
    }

    /** Camera at position, looking along look, with up as the up direction. */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        long[] z = unit(look.x, look.y, look.z);
        long[] x = unit(look.y * (long) up.z - look.z * (long) up.y,
                look.z * (long) up.x - look.x * (long) up.z, look.x * (long) up.y - look.y * (long) up.x);
        long[] y = unit(z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]);
        m00 = (int) x[0]; m01 = (int) x[1]; m02 = (int) x[2];
        m10 = (int) y[0]; m11 = (int) y[1]; m12 = (int) y[2];
        m20 = (int) z[0]; m21 = (int) z[1]; m22 = (int) z[2];
        m03 = (int) -((x[0] * position.x + x[1] * position.y + x[2] * position.z) >> 12);
        m13 = (int) -((y[0] * position.x + y[1] * position.y + y[2] * position.z) >> 12);
        m23 = (int) -((z[0] * position.x + z[1] * position.y + z[2] * position.z) >> 12);
    }

    private static int row(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }

    private static long[] unit(long x, long y, long z) {
        double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (len == 0) {
            return new long[] {0, 0, 0};
        }
        return new long[] {Math.round(x * 4096 / len), Math.round(y * 4096 / len), Math.round(z * 4096 / len)};
    }
}
