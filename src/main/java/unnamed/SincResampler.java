/*
 * Changes the sample rate of a float stream by a ratio chosen on each call, within a range fixed
 * at construction. It uses a windowed-sinc filter read from a precomputed table with linear
 * interpolation. The constructor builds the table and sizes the buffers from the ratio range.
 * resample then flushes leftover output, appends input, computes as many outputs as the buffered
 * input allows and keeps the input tail. Positions, pending output and the fractional phase
 * persist between calls, so one instance serves one stream in order.
 */
package unnamed;

import java.nio.FloatBuffer;

public final class SincResampler {
   public final double minFactor;
   public final double maxFactor;
   public final int filterLength;
   public final int tableSize;
   public final float[] table;
   public final float[] tableDelta;
   public final int halfWidth;
   public final int bufferSize;
   public final float[] inputBuffer;
   public int writeIndex;
   public int readIndex;
   public final float[] outputBuffer;
   public int pendingCount;
   public double phase;

   public SincResampler(double minFactor, double maxFactor) {
      // Both factors must be positive and minFactor must not exceed maxFactor, otherwise
      // construction fails.
      if (!(minFactor <= 0.0) && !(maxFactor <= 0.0)) {
         if (maxFactor < minFactor) {
            Logger2.fail("minFactor must be <= maxFactor");
            throw null;
         } else {
            this.minFactor = minFactor;
            this.maxFactor = maxFactor;
            // The filter has 35 taps. tableSize is 17 times 4096, so at 4096 table steps per input
            // sample the table reaches 17 samples out from the centre.
            this.filterLength = 35;
            this.tableSize = 69632;
            double[] table = new double[this.tableSize];
            // Index 0 would divide by zero; sin(0.9x)/x tends to 0.9 as x goes to 0, so that limit
            // is stored instead.
            table[0] = 0.9;

            // Low-pass sinc with cutoff 0.45, shaped below by a Kaiser window (beta 6).
            int i;
            for(i = 1; i < this.tableSize; ++i) {
               double x = (double)i * 3.141592653589793 / 4096.0;
               table[i] = Math.sin(2.0 * x * 0.45) / x;
            }

            double lobeCoefficient = 1.0 / ResamplerMath.besselI0(6.0);

            for(i = 1; i < this.tableSize; ++i) {
               // x rises with i, and xWindow is clamped at 0 so that a negative value past the
               // window edge never reaches sqrt.
               double x = (double)i * 1.436141948270167e-05;
               double xWindow = 1.0 - x * x;
               if (xWindow < 0.0) {
                  xWindow = 0.0;
               }

               // Dividing by I0(6) makes the window equal 1 at the centre and smaller further out.
               table[i] *= ResamplerMath.besselI0(6.0 * Math.sqrt(xWindow)) * lobeCoefficient;
            }

            this.table = new float[this.tableSize];
            this.tableDelta = new float[this.tableSize];

            for(i = 0; i < this.tableSize; ++i) {
               this.table[i] = (float)table[i];
            }

            // Differences between neighbouring table entries, used for interpolation.
            for(i = 0; i < this.tableSize - 1; this.tableDelta[i - 1] = this.table[i] - this.table[i - 1]) {
               ++i;
            }

            // The last entry has no right neighbour, so its delta steps down to 0.
            this.tableDelta[this.tableSize - 1] = -this.table[this.tableSize - 1];
            // The history needed on each side grows with 1/factor when downsampling. For example,
            // minFactor 0.5 gives 2 * 18 + 10 = 46 and maxFactor 2 gives 18 + 10 = 28, so
            // halfWidth is 46.
            int upSize = (int)(Math.max(1.0, 1.0 / minFactor) * ((this.filterLength + 1) / 2.0) + 10.0);
            int downSize = (int)(Math.max(1.0, 1.0 / maxFactor) * ((this.filterLength + 1) / 2.0) + 10.0);
            this.halfWidth = Math.max(upSize, downSize);
            // The buffer holds at least 4096 samples and always has room for two half widths plus
            // slack. The input array adds halfWidth more slots for the zero padding written at end
            // of stream.
            this.bufferSize = Math.max(4096, 2 * this.halfWidth + 10);
            this.inputBuffer = new float[this.bufferSize + this.halfWidth];
            // Reading starts after halfWidth zeroed slots, which act as silent history before the
            // first sample.
            this.readIndex = this.writeIndex = this.halfWidth;
            // Sized for a full buffer of input at the largest factor; in the example above this is
            // 4096 * 2 + 2 = 8194.
            this.outputBuffer = new float[(int)((double)this.bufferSize * maxFactor + 2.0)];
            this.pendingCount = 0;
            // The first output sample is centred on the first real input sample.
            this.phase = (double)this.halfWidth;
         }
      } else {
         Logger2.fail("minFactor and maxFactor must be positive");
         throw null;
      }
   }

   /**
    * Returns the numbers of floats read from inputArray and written to outputArray. Output left
    * from an earlier call goes out first, and new input is read only once none is pending; input
    * left unread when outputArray is full is for the next call. Throws if factor lies outside
    * [minFactor, maxFactor].
    */
   public final CustomTabsLog resample(double factor, float[] inputArray, int inputLength, boolean endOfStream, float[] outputArray, int outputLength) {
      FloatBuffer in = FloatBuffer.wrap(inputArray, 0, inputLength);
      FloatBuffer out = FloatBuffer.wrap(outputArray, 0, outputLength);
      if (factor < this.minFactor || factor > this.maxFactor) {
         throw new IllegalArgumentException("factor " + factor + " is not between minFactor=" + this.minFactor + " and maxFactor=" + this.maxFactor);
      }

      int dstRemaining = out.remaining();
      int srcRemaining = in.remaining();
      int dstToWrite = 0;
      // Leftover output goes out first and the rest slides down to index 0; for example, 10
      // pending with room for 4 writes 4 and leaves 6.
      if (this.pendingCount != 0 && dstRemaining > 0) {
         int totalForwarded = Math.min(dstRemaining, this.pendingCount);
         out.put(this.outputBuffer, 0, totalForwarded);

         for(int i = 0; i < this.pendingCount - totalForwarded; ++i) {
            this.outputBuffer[i] = this.outputBuffer[i + totalForwarded];
         }

         this.pendingCount -= totalForwarded;
         dstToWrite = totalForwarded;
      }

      if (this.pendingCount == 0) {
         float scaleFactor = 1.0F;
         // When downsampling, each output sample is multiplied by factor, so 0.5 halves it; at a
         // factor of 1 or above it is left unscaled.
         if (factor < 1.0) {
            scaleFactor = (float)((double)scaleFactor * factor);
         }

         int srcAvailable = 0;
         do {
            // Reads only what fits before bufferSize and what is still unread in this call; input
            // that does not fit stays in the caller's array.
            int toRead = Math.min(this.bufferSize - this.readIndex, srcRemaining - srcAvailable);
            in.get(this.inputBuffer, this.readIndex, toRead);
            srcAvailable += toRead;
            this.readIndex += toRead;
            int forwardable;
            // At end of stream, once all input has been taken, outputs may run up to halfWidth
            // before the end, and the halfWidth slots after it are zeroed so the right half of the
            // filter reads silence. Otherwise halfWidth more samples are held back as look-ahead.
            // For example, with halfWidth 46 and readIndex 146 this gives 100 at the end and 54
            // otherwise.
            if (endOfStream && srcAvailable == srcRemaining) {
               forwardable = this.readIndex - this.halfWidth;

               for(int i = 0; i < this.halfWidth; ++i) {
                  this.inputBuffer[this.readIndex + i] = (float)0;
               }
            } else {
               forwardable = this.readIndex - 2 * this.halfWidth;
            }

            // If there is too little input for even one output position, the loop stops and the
            // input stays buffered for a later call.
            if (forwardable <= 0) {
               break;
            }

            int pendingWrite = 0;
            // Each output position advances 1/factor input samples. For example, factor 2 gives a
            // step of 0.5, so 54 positions yield 108 outputs.
            double step = 1.0 / factor;
            double abs = this.phase;
            double offset = abs + (double)forwardable;
            if (factor >= 1.0) {
               while (abs < offset) {
                  // The fraction weights the left wing at index, and 1 - gain weights the right
                  // wing at index + 1; the two results are added.
                  double gain = abs - Math.floor(abs);
                  int index = (int)abs;
                  this.outputBuffer[pendingWrite] = (ResamplerMath.filterSample(this.table, this.tableDelta, this.tableSize, this.inputBuffer, index, gain, -1)
                        + ResamplerMath.filterSample(this.table, this.tableDelta, this.tableSize, this.inputBuffer, index + 1, 1.0 - gain, 1)) * scaleFactor;
                  abs += step;
                  ++pendingWrite;
               }

               this.phase = abs;
            } else {
               // The table step is scaled by factor when downsampling; for example, 0.5 gives 2048
               // instead of 4096.
               double sincScale = Math.min(4096.0, factor * 4096.0);

               while (abs < offset) {
                  double gain = abs - Math.floor(abs);
                  int index = (int)abs;
                  this.outputBuffer[pendingWrite] = (ResamplerMath.filterSampleScaled(this.table, this.tableDelta, this.tableSize, this.inputBuffer, index, gain, -1, sincScale)
                        + ResamplerMath.filterSampleScaled(this.table, this.tableDelta, this.tableSize, this.inputBuffer, index + 1, 1.0 - gain, 1, sincScale)) * scaleFactor;
                  abs += step;
                  ++pendingWrite;
               }

               this.phase = abs;
            }

            // Rebases the phase by the consumed span, then moves any whole samples above halfWidth
            // into writeIndex, so the phase stays between halfWidth and halfWidth + 1.
            this.phase -= (double)forwardable;
            this.writeIndex += forwardable;
            int shift = (int)this.phase - this.halfWidth;
            if (shift != 0) {
               this.phase -= (double)shift;
               this.writeIndex += shift;
            }

            // Move the still needed input samples to the front of the buffer.
            int kept = this.readIndex - (this.writeIndex - this.halfWidth);

            for(int i = 0; i < kept; ++i) {
               this.inputBuffer[i] = this.inputBuffer[this.writeIndex - this.halfWidth + i];
            }

            // After the move, new input is appended after the kept samples, and the next output is
            // centred halfWidth in.
            this.readIndex = kept;
            this.writeIndex = this.halfWidth;
            // Whatever the destination cannot take now stays pending. A nonzero count ends the
            // loop, and that output is flushed first on the next call.
            this.pendingCount = pendingWrite;
            if (pendingWrite != 0 && dstRemaining - dstToWrite > 0) {
               int totalForwarded = Math.min(dstRemaining - dstToWrite, pendingWrite);
               out.put(this.outputBuffer, 0, totalForwarded);
               dstToWrite += totalForwarded;

               for(int i = 0; i < this.pendingCount - totalForwarded; ++i) {
                  this.outputBuffer[i] = this.outputBuffer[i + totalForwarded];
               }

               this.pendingCount -= totalForwarded;
            }
         } while (this.pendingCount == 0);
      }

      return new CustomTabsLog(in.position(), out.position());
   }
}
