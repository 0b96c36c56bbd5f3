/*
 * Integer trigonometry in whole degrees, scaled by 1000 and read from a quarter-wave table, plus
 * an integer square root and a minimum.
 */
package unnamed;

public final class MathUtil {
   // Sine of 0..89 degrees, scaled by 1000
   private static final int[] sinTable = new int[]{0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242, 259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559, 574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809, 819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961, 966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000};

   static {
      int[] sinSquaredTable = new int[]{0, 305, 1218, 2739, 4866, 7596, 10926, 14852, 19369, 24472, 30154, 36408, 43227, 50603, 58526, 66987, 75976, 85481, 95491, 105995, 116978, 128428, 140330, 152671, 165435, 178606, 192169, 206107, 220404, 235040, 250000, 265264, 280814, 296632, 312697, 328990, 345491, 362181, 379039, 396044, 413176, 430413, 447736, 465122, 482550, 500000, 517450, 534878, 552264, 569587, 586824, 603956, 620961, 637819, 654508, 671010, 687303, 703368, 719186, 734736, 750000, 764960, 779596, 793893, 807831, 821394, 834565, 847329, 859670, 871572, 883022, 894005, 904508, 914519, 924024, 933013, 941474, 949397, 956773, 963592, 969846, 975528, 980631, 985148, 989074, 992404, 995134, 997261, 998782, 999695};
   }

   /**
    * Takes the sign out, reduces the angle below 360, then reads the table by quadrant. For
    * example, sin(-200) uses angle 200; the third quadrant gives -(-1) * sinTable[20] = 342. 1001
    * is returned only for Integer.MIN_VALUE, which stays negative after negation.
    */
   public static int sin(int angle) {
      int sign = 1;
      if (angle < 0) {
         angle = -angle;
         sign = -1;
      }

      for (; angle >= 360; angle -= 360) {
      }

      if (angle >= 0 && angle < 90) {
         return sign * sinTable[angle];
      } else if (angle >= 90 && angle < 180) {
         return sign * sinTable[179 - angle];
      } else if (angle >= 180 && angle < 270) {
         return -sign * sinTable[angle - 180];
      } else {
         return angle >= 270 && angle < 360 ? -sign * sinTable[359 - angle] : 1001;
      }
   }

   public static int cos(int angle) {
      // For example, cos(0) = sin(90) = sinTable[89] = 1000.
      return sin(90 - angle);
   }

   // Integer square root, bit by bit
   public static int isqrt(int value) {
      int root = 0;
      int bit = 32768;
      int shift = 15;

      do {
         // trial is (root + bit)^2 - root^2, written as (2*root + bit) * bit. Taking the bit only
         // when trial fits keeps value equal to the input minus root squared. For 16 only the bit
         // 4 fits, giving 4. Negative input returns 0, since every trial is positive.
         int trial = root + root + bit << shift;
         if (value >= trial) {
            root |= bit;
            value -= trial;
         }

         --shift;
      } while ((bit >>= 1) != 0);

      return root;
   }

   public static int min(int first, int second) {
      return first < second ? first : second;
   }
}
