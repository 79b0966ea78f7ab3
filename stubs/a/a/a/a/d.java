// Stands in for the shrunk FFT class a.a.a.a.d, which no registry serves: a forward real FFT of n
// samples, done in place by JTransforms (org.jtransforms.fft.DoubleFFT_1D.realForward).
package a.a.a.a;

import org.jtransforms.fft.DoubleFFT_1D;

public final class d {
    private final DoubleFFT_1D fft;

    public d(int n) {
        fft = new DoubleFFT_1D(n);
    }

    /** Forward FFT of the first n values of x, in place, in JTransforms' realForward layout. */
    public void a(double[] x) {
        fft.realForward(x);
    }
}
