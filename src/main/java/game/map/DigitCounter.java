/*
 * Keeps a six-digit decimal counter as separate digits. add does digit-wise addition with carry,
 * and updateValue turns the digits into value and a zero-padded string. Callers need updateValue
 * after add, because add alone leaves value and text stale. The class also holds movement and
 * input flags that reset clears along with the digits.
 */
package game.map;

public class DigitCounter {
    private StringBuffer text;
    public int value;
    public boolean upHeld;
    public boolean leftHeld;
    public int height;
    public int pixelY;
    public int xSpeed;
    public boolean rightHeld;
    public boolean downHeld;
    public boolean fireHeld;
    private int[] digits;
    public int pixelX;
    public int fallSpeed;
    public int hearts;
    public boolean onGround;
    public boolean onLift;
    public int facing;
    public int spriteRow;
    public int lockTimer;

    public DigitCounter(int kind) {
        height = 28;
        this.text = new StringBuffer();
        digits = new int[7];
        // Clears indices 5 to 0; index 6 is already zero in a new int array.
        for (int i = 6; --i >= 0; ) {
            digits[i] = 0;
        }
    }

    public void reset() {
        upHeld = false;
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        fireHeld = false;
        onGround = false;
        onLift = false;
        int i = 7;
        while (--i >= 0) {
            digits[i] = 0;
        }
    }

    // Rebuilds value and its text from digits 1..6 (index 6 is the units digit).
    public final void updateValue() {
        int multiplier = 1;
        value = 0;
        text.delete(0, text.length());
        // Index 0 is left out, so only six digits count. Digits ending 1,2,3 give value 123 and
        // text "000123".
        for (int i = 6; i > 0; i--) {
            value += digits[i] * multiplier;
            text.insert(0, digits[i]);
            multiplier *= 10;
        }
    }

    // Adds val digit by digit, then carries; overflow past the top digit wraps to zero.
    public final void add(int val) {
        // add(1234) on zeros adds 4, 3, 2 and 1 to indices 6, 5, 4 and 3, then stops once val
        // reaches 0.
        int i = 6;
        while (i > 0) {
            digits[i] += val % 10;
            val /= 10;
            if (val == 0) {
                i = 0;
            } else {
                i--;
            }
        }
        // Carries run from the units digit upward. Index 0 only takes the carry out of index 1 and
        // is never counted in value.
        for (i = 7; --i >= 0; ) {
            while (digits[i] > 9) {
                digits[i] -= 10;
                if (i > 0) {
                    digits[i - 1]++;
                } else {
                    digits[i] = 0;
                }
            }
        }
    }
}
