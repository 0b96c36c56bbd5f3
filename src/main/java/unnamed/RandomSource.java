/*
 * Draws integers from 0 to max-1 using a Random seeded by the clock.
 */
package unnamed;

import java.util.Random;

public final class RandomSource {

    private Random random = new Random();

    public RandomSource() {
        random.setSeed(System.currentTimeMillis());
    }

    public final int nextInt(int max) {
        int value = 0;
        while (true) {
            // Zero remainders are redrawn: max 3 keeps 1 to 3 and returns 0 to 2.
            value = Math.abs(random.nextInt()) % (max + 1);
            if (value != 0) {
                return value - 1;
            }
        }
    }
}
