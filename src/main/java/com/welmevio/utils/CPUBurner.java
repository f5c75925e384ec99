/*
 * Keeps one thread busy indefinitely, computing log, sinh, acos and asin of a growing counter and
 * discarding the results. It prints a timestamped line whenever MathUtil.modulus(counter, 1000)
 * returns 1.
 */
package com.welmevio.utils;

import com.welmevio.util.MathUtil;

import java.io.IOException;
import java.util.Date;

public class CPUBurner {
    public void execute() throws IOException {
        try {
            long counter = 0;
            while (true) {
                // These Math methods return NaN or infinities for out-of-range input rather than
                // throwing, so they never end the loop. Because of the post-increment, log first
                // sees 0.
                Math.log(counter++ / 1.353345343);
                Math.sinh(counter / 1.353345343);
                Math.acos(counter / 1.353345343);
                Math.asin(counter / 1.353345343);
                if (MathUtil.modulus(counter, 1000) == 1) {
                    System.out.println(new Date() + "Executed 1000 rounds...");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static void main(String[] args) throws Exception {
        try {

            final CPUBurner app = new CPUBurner();
            app.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
