/*
 * Builds one short visual effect from a type code 0 to 7, setting its position, velocity, sprite
 * cell (frameIndex across, frameY down, frameWidth by frameHeight) and countdown and period
 * timers. The fields stay public for the code that advances and draws the effect.
 * Enemy.collidePlayer creates a type 2 effect on each stomp and three type 0 effects when an enemy
 * dies.
 */
import engine.GameCore;

public final class Effect {
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int frameWidth;
	public int frameHeight;
	public int countdown;
	public int period;
	public int frameIndex;
	public int frameStep;
	public int frameY;
	public boolean hidden;
	public int swingStep;
	public int phase;
	public int imageIndex = 8;
	public int kind;

	public Effect(int posX, int posY, int eventId, int type) {
		this.posX = posX;
		this.posY = posY;
		this.kind = type;

		// These defaults hold for every type that does not override them: no motion, period and
		// countdown 3, and frameStep 0.
		velocityX = 0;
		velocityY = 0;
		period = 3;
		countdown = 3;
		frameStep = 0;

		switch (this.kind) {
		    case 0:
		        countdown = 2;
		        // eventId -99 shows frame 0. Otherwise each ten adds 4 to countdown and the ones
		        // digit picks frame digit*8+8, so eventId 12 gives countdown 6 and frameIndex 24.
		        if (eventId == -99) {
		            this.frameIndex = 0;
		        } else {
		            this.frameIndex = eventId;
		            while (this.frameIndex > 9) {
		                countdown += 4;
		                this.frameIndex -= 10;
		            }
		            this.frameIndex <<= 3;
		            this.frameIndex += 8;
		        }
		        frameY = 0;
		        frameWidth = 8;
		        frameHeight = 12;
		        velocityY = 0;
		        phase = 0;
		        break;

		    case 1:
		        frameWidth = 24;
		        frameHeight = 12;
		        frameY = 12;
		        break;

		    case 2:
	        	frameWidth = 8;
		        frameHeight = 8;
		        // Shifting by 3 turns the random pick into a multiple of 8, which selects an
		        // 8-pixel column in the row at frameY 72.
		        this.frameIndex = GameCore.randomBetween(0, 3) << 3;
		        frameY = 72;
		        countdown = 32;
		        velocityX = GameCore.randomBetween(-8, 16);
		        velocityY = GameCore.randomBetween(-8, 7);
		        this.posY -= GameCore.randomBetween(0, 8);
		        this.posX += GameCore.randomBetween(0, 24);
		        // Types 2, 3 and 4 return before hidden is assigned, so it keeps its default of
		        // false.
		        return;
		        
		    case 3:
		        imageIndex = 4;
		        frameWidth = 12;
		        frameHeight = 11;
		        frameY = 0;
		        frameIndex = 24;
		        countdown = 24;
		        velocityY = -2;
		        velocityX = -2;
		        swingStep = 1;
		        return;
		        
		    case 4:
		        imageIndex = 4;
		        frameWidth = 12;
		        frameHeight = 11;
		        frameY = 0;
		        frameIndex = 24;
		        countdown = 24;
		        velocityY = -GameCore.randomBetween(4, 4);
		        velocityX = GameCore.randomBetween(-8, 16);
		        return;
		        
		    case 5:
		        frameWidth = 16;
		        frameHeight = 16;
		        frameIndex = 40;
		        frameY = 0;
		        velocityY = 1;
		        period = 4;
		        countdown = 4;
		        break;

		    case 6:
		        // imageIndex defaults to 8. Types 3 and 4 use 4, and type 6 uses -1.
		        imageIndex = -1;
		        frameWidth = 12;
		        frameHeight = 8;
		        frameIndex = 48;
		        frameY = 28;
		        // Only type 6 sets a nonzero frameStep, and its 12 equals its frameWidth.
		        frameStep = 12;
		        period = 8;
		        countdown = 8;
		        break;

		    case 7:
		        frameWidth = 16;
		        frameHeight = 16;
		        frameIndex = 24;
		        // Shifting by 4 makes frameY a multiple of 16, so the random pick chooses a whole
		        // 16-pixel row.
		        frameY = GameCore.randomBetween(1, 3) << 4;
		        velocityX = GameCore.randomBetween(-8, 16);
		        velocityY = GameCore.randomBetween(-8, 16);
		        period = 8;
		        countdown = 8;
		        break;
		}

		hidden = false;
	}

}
