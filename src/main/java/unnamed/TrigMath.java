/*
 * Integer trigonometry and square root without floating point. sin and cos take whole degrees and
 * return the value scaled by 1000 from a quarter-wave table, cos being sin shifted by 90 degrees.
 * sqrt returns the integer floor root, and min clamps folded table indices.
 */
package unnamed;

public final class TrigMath {
    
    // Lookup table for SIN and COS   
    private final static int[] sinTab = {
      0, 17, 35, 52, 70, 87, 105, 122,
      139, 156, 174, 191, 208, 225, 242, 259,
      276, 292, 309, 326, 342, 358, 375, 391,
      407, 423, 438, 454, 469, 485, 500, 515,
      530, 545, 559, 574, 588, 602, 616, 629,
      643, 656, 669, 682, 695, 707, 719, 731,
      743, 755, 766, 777, 788, 799, 809, 819,
      829, 839, 848, 857, 866, 875, 883, 891,
      899, 906, 914, 921, 927, 934, 940, 946,
      951, 956, 961, 966, 970, 974, 978, 982,
      985, 988, 990, 993, 995, 996, 998, 999,
      999, 1000
    };

static {
    // This table is built but never used
    int[] sinSquaredTab = {
	  0,  305, 1218, 2739, 4866, 7596,10926,14852,
      19369,24472,30154,36408,43227,50603,58526,66987,
      75976,85481,95491,105995,116978,128428,140330,152671,
      165435,178606,192169,206107,220404,235040,250000,265264,
      280814,296632,312697,328990,345491,362181,379039,396044,
      413176,430413,447736,465122,482550,500000,517450,534878,
      552264,569587,586824,603956,620961,637819,654508,671010,
      687303,703368,719186,734736,750000,764960,779596,793893,
      807831,821394,834565,847329,859670,871572,883022,894005,
      904508,914519,924024,933013,941474,949397,956773,963592,
      969846,975528,980631,985148,989074,992404,995134,997261,
      998782,999695
    };
}
  

  // Usage :
  // Argument :  any angle in degrees
  // Return values between -1000 and 1000 (means -1 and 1)
  // =========================================================
  public static int sin(int angle) 
  {
    // The sign is pulled out first so the table only sees 0 to 359, and each quarter is then
    // folded onto 0 to 89: sin(135) reads entry 45 for 707, sin(200) gives -342 and sin(-30) gives
    // -500.
    int returnValue = 1;
    
    // Negative values
    if (angle < 0)
    {
      returnValue = -1;
      angle = -angle;
    }
    
    // Out of bounds
    while (angle >= 360)
      angle -= 360;
    
    // Calculation
    if      (angle >= 0 && angle < 90)
      returnValue *= sinTab[angle];
    else if (angle >= 90 && angle < 180)
      returnValue *= sinTab[min(180 - angle, 89)];
    else if (angle >= 180 && angle < 270)
      returnValue *= -sinTab[angle - 180];
    else if (angle >= 270 && angle < 360)
      returnValue *= -sinTab[min(360 - angle, 89)];
    else
      return 1001;

    return returnValue;
  }
  
  // Usage :
  // Argument :  any angle in degrees
  // Return value = Cos(angle)
  // =========================================================
  public static int cos(int angle) 
  {
     // cos(0) is sin(90), which folds to entry 89 and returns 1000; cos(180) is sin(-90), giving
     // -1000.
     return sin(90 - angle);
  }

  // Usage :
  // Return value = sqrt(value)
  // =========================================================  
  public static int sqrt(int value) 
  {
    // Each step tries the next lower result bit, with trial equal to (root + bit)² - root², so
    // value always holds the input minus root². sqrt(10): bit 2 gives root 2 and value 6, bit 1
    // gives root 3 and value 1, result 3. Negative input returns 0 because every trial is
    // positive.
    int root = 0;
    int bit = 32768;
    int shift = 15;

    // Bit-by-bit square root, from the highest result bit down
    do
    {
      int trial = (root + root + bit) << shift;
      if (value >= trial)
      {
        root |= bit;
        value -= trial;
      }
      // Keeps shift equal to log2(bit) as bit halves, so trial stays correct.
      shift--;
    } while ((bit >>= 1) != 0);

    return root;
  }
  
    /**
     * Clamps the folded index at 89; angles 90 and 270 would otherwise index 90, one past the last
     * table entry.
     */
    static public int min(int a, int b)
    {
        return a < b ? a : b; 
    }
}
