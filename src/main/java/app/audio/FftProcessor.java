package app.audio;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.util.Arrays;

/**
 * Hann window by default. Holds the tables for a real-input FFT of size samples, handled as size/2
 * complex pairs. initTables must run before the other methods, because the tables start null or
 * empty.
 */
public final class FftProcessor
{
    private int[] bitReverse = null;
    private double[] twiddle = new double[0];
    private int windowType = 2; // Hann
    private double[] window = null;

    /**
     * Window function coefficient at the given index.
     * @param index data index, from 0 .. N-1
     * @param size window size
     * @param type window type
     * @return window coefficient
     */
    public static final double windowCoefficient(int index, int size, int type)
    {
        // The Hann and Blackman cases use (2*index+1)/size, a half-sample offset, so neither end
        // is exactly zero. The other cosine windows use index/(size-1), so they need size of at
        // least 2 or they divide 0 by 0.
        switch (type)
        {
        case 2: // Hann
            // Symmetric: index i and size-1-i give the same value, which is what the mirrored half
            // table in applyWindow relies on.
            return 0.5 - 0.5 * cos((PI / size) * (1.0 + 2.0 * index));

        case 3: // Hamming
            double x = (2 * PI) * index / (size - 1);
            return 0.54 - 0.46 * cos(x);

        case 5: // Blackman-Harris
            x = (2 * PI) * index / (size - 1);
            return 0.35875 - 0.48829 * cos(x) + 0.14128 * cos(2 * x) - 0.01168 * cos(3 * x);

        case 6: // Four-term cosine window
            x = (2 * PI) * index / (size - 1);
            return 0.35819 - 0.4891775 * cos(x) + 0.1365995 * cos(2 * x) - 0.0106411 * cos(3 * x);

        case 4: // Blackman
            x = (PI / size) * (1.0 + 2.0 * index);
            return 0.5 * (0.84 - cos(x) + 0.16 * cos(2 * x));

        case 7: // Nuttall
            x = (2 * PI) * index / (size - 1);
            return 0.355768 - 0.487396 * cos(x) + 0.144232 * cos(2 * x) - 0.012604 * cos(3 * x);

        // Example, size 8: the ends get 0.125 and the two centre samples 0.875.
        case 1: // Triangular
            x = (index - (size - 1) / 2.0);
            if (x < 0)
                x = -x;
            return (2.0 / size) * (size / 2.0 - x);

        // Any unknown type falls back to rectangular.
        default: // Rectangular
            return 1.0;
        }
    }

    // Initialize the bit reverse indeices table and twiddle factors table for a given size.
    /**
     * Initialize the tables for an FFT transform
     * @param size the size of the FFT
     */
    public final void initTables(int size)
    {
        if (size < 2 && (size & (size - 1)) != 0)
            return;

        int size2 = size >> 1;
        bitReverse = new int[size2];
        // Only the first half of the window is stored. applyWindow mirrors it for the second half,
        // which holds because every window here is symmetric.
        window = new double[size2];
        // Until setWindowType runs, the coefficients are all 1 (rectangular), whatever windowType
        // says.
        Arrays.fill(window, 1);

        twiddle = new double[size];
        for (int i = size2; i-- > 0; )
        {
            // Initialize the bit reverse table
            int ix = 0;
            // Builds twice the bit-reversed value of i, so the result is always an even (real)
            // slot. Example, size 8: i = 0,1,2,3 gives 0,4,2,6.
            for (int bit = size2 >> 1; bit > 0; bit >>= 1)
                ix = (ix >> 1) + (((i & bit) != 0) ? size2 : 0);
            bitReverse[i] = ix;

            // Create trigonometric table
            double phi = 2 * PI * i / size;
            // Each entry is a pair (sin, -cos) for angle 2*PI*i/size, stored at the bit-reversed
            // slot ix.
            twiddle[ix++] = sin(phi);
            twiddle[ix] = -cos(phi);
        }
    }

    /**
     * Get the bit reverse table
     * @return int[] Table containing the bit reverse indexes
     */
    public final int[] getBitReverse()
    {
        return bitReverse;
    }

    /**
     * Set the current window type
     * @param type window type
     */
    public final void setWindowType(int type)
    {
        windowType = type;
        // Uses the full size, not window.length, so the stored half is the first half of a
        // size-point window.
        for (int i = 0; i < window.length; i++)
            window[i] = windowCoefficient(i, twiddle.length, type);
    }

    /**
     * Get the FFT size
     * @return FFT size
     */
    public final int getSize()
    {
        // Returns 0 before initTables runs.
        return twiddle.length;
    }

    /**
     * Get the current window type
     * @return window type
     */
    public final int getWindowType()
    {
        return windowType;
    }

    /**
     * Perform an FFT with reals stored on even and imag on odd indices of the inp array.
     */
    public final void transform(double[] inp)
    {
        // Get things in local variables for speed
        double[] wfac = this.twiddle;
        int[] bitRev = this.bitReverse;
        int size2 = bitRev.length;
        // inp needs size doubles: size/2 pairs, real on even slots and imaginary on odd ones.
        int n = inp.length;

        // Conventional FT algorithm
        for (int n2 = size2; n2 > 1; n2 >>= 1)
        {
            int dst = 0;
            int tw = 0;
            int dst3 = n2;
            while (dst < n)
            {
                double rtmp = wfac[tw++];
                double itmp = wfac[tw++];
            
                int dp = dst3;
                while (dst < dp)
                {
                    double jtmp = inp[dst3] * itmp + inp[dst3 + 1] * rtmp;
                    double qtmp = inp[dst3] * rtmp - inp[dst3 + 1] * itmp;
                    // Order matters: the next line reads this new inp[dst3], 0.5*(a+j), and
                    // subtracts j to get 0.5*(a-j) without a temporary. The halving keeps values
                    // from growing across stages.
                    inp[dst3] = 0.5 * (inp[dst] + jtmp);
                    inp[dst++] = inp[dst3++] - jtmp;
                    inp[dst3] = 0.5 * (inp[dst] - qtmp);
                    inp[dst++] = inp[dst3++] + qtmp;
                }
                // Skips the upper half, which was already written through dst3.
                dst = dst3;
                dst3 += n2;
            }
        }

        // Now reorder inp in bit reverse
        int n3m1 = bitRev.length - 1;
        // Pairs bin i with bin size/2-i, working from both ends. When they meet, the middle entry
        // is paired with itself.
        for (int i = 1; i <= n3m1; )
        {
            int iix = bitRev[n3m1--];
            int jix = bitRev[i++];
            double xlow = inp[jix];
            double ylow = inp[jix + 1];
            double islow = xlow - inp[iix];
            // ishigh equals xlow + inp[iix]; islow is their difference.
            double ishigh = islow + inp[iix] * 2.0;
            double jslow = ylow - inp[iix + 1];
            double jshigh = jslow + inp[iix + 1] * 2.0;
            // twiddle[bitRev[i]] holds the angle 2*PI*i/size, so this is the twiddle for bin i.
            double rt = wfac[jix];
            double it = wfac[jix + 1];
            double jtmp = rt * islow - it * jshigh;
            double qtmp = it * islow + rt * jshigh;
            inp[jix] = 0.5 * (ishigh + jtmp);
            inp[iix] = inp[jix] - jtmp;
            inp[jix + 1] = 0.5 * (jslow + qtmp);
            inp[iix + 1] = inp[jix + 1] - jslow;
        }

        // Fix first element
        inp[0] += inp[1];
        inp[1] = 0;
    }
        
    /**
     * Apply the window to the input data, and transform the audio samples into real and imaginary parts
     * @param din input stereo audio samples
     * @param channel The audio channel, 0 left, 1 right, 2 mixed
     * @param out Output buffer, containing a complex number, reals on even and imaginaries on odd indices
     */
    public final void applyWindow(short[] din, int channel, double[] out)
    {
        // Apply window function
        double[] wnd = this.window;
        int halfsz = wnd.length;
        int size = twiddle.length;

        int i = 0, dix = 0;
        if (channel == 2)
        {
            // Apply window function 
            do
            {
                // Adds left then right, since operands are evaluated left to right. The sum is not
                // halved, so mixed input spans twice the range of a single channel.
                int sum = din[dix++] + din[dix++];
                out[i] = wnd[i] * sum;
                i++;
            } while (i < halfsz);
            int i0 = halfsz - 1;
            do
            {
                int sum = din[dix++] + din[dix++];
                out[i] = wnd[i0--] * sum;
                i++;
            } while (i < size);
        }
        else
        {
            // Any channel other than 0 or 2 reads the right channel.
            dix = (channel == 0) ? 0 : 1;
            do
            {
                out[i] = wnd[i] * din[dix];
                dix += 2;
                i++;
            } while (i < halfsz);
            int i0 = halfsz - 1;
            do
            {
                out[i] = wnd[i0--] * din[dix];                    
                dix += 2;
                i++;
            } while (i < size);
        }

        // Perform transform
        transform(out);
    }
}
