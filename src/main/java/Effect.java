import engine.GameCore;

public final class Effect {
	public int posX;
	public int posY;
	public int velocityX;
	public int velocityY;
	public int lifeFrames;
	public int frameHeight;
	public int maxSpeed;
	public int acceleration;
	public int frameIndex;
	public int baseOffset;
	public int duration;
	public boolean hidden;
	public int flag;
	public int phase;
	public int fadeSpeed = 8;
	public int kind;

	/**
	 * type picks the effect, and only type 0 reads eventId.
	 */
	public Effect(int posX, int posY, int eventId, int type) {
		this.posX = posX;
		this.posY = posY;
		this.kind = type;

		velocityX = 0;
		velocityY = 0;
		acceleration = 3;
		maxSpeed = 3;
		baseOffset = 0;

		switch (this.kind) {
		    case 0:
		        maxSpeed = 2;
		        // eventId -99 shows frame 0. Otherwise each ten adds 4 to maxSpeed and the ones
		        // digit picks frame digit*8+8, so eventId 12 gives maxSpeed 6 and frameIndex 24.
		        if (eventId == -99) {
		            this.frameIndex = 0;
		        } else {
		            this.frameIndex = eventId;
		            while (this.frameIndex > 9) {
		                maxSpeed += 4;
		                this.frameIndex -= 10;
		            }
		            this.frameIndex <<= 3;
		            this.frameIndex += 8;
		        }
		        duration = 0;
		        lifeFrames = 8;
		        frameHeight = 12;
		        velocityY = 0;
		        phase = 0;
		        break;

		    case 1:
		        lifeFrames = 24;
		        frameHeight = 12;
		        duration = 12;
		        break;

		    case 2:
	        	lifeFrames = 8;
		        frameHeight = 8;
		        this.frameIndex = GameCore.randomBetween(0, 3) << 3;
		        duration = 72;
		        maxSpeed = 32;
		        velocityX = GameCore.randomBetween(-8, 16);
		        velocityY = GameCore.randomBetween(-8, 7);
		        this.posY -= GameCore.randomBetween(0, 8);
		        this.posX += GameCore.randomBetween(0, 24);
		        // Types 2, 3 and 4 return early, so hidden is still false from the field default.
		        return;
		        
		    case 3:
		        fadeSpeed = 4;
		        lifeFrames = 12;
		        frameHeight = 11;
		        duration = 0;
		        frameIndex = 24;
		        maxSpeed = 24;
		        velocityY = -2;
		        velocityX = -2;
		        flag = 1;
		        return;
		        
		    case 4:
		        fadeSpeed = 4;
		        lifeFrames = 12;
		        frameHeight = 11;
		        duration = 0;
		        frameIndex = 24;
		        maxSpeed = 24;
		        velocityY = -GameCore.randomBetween(4, 4);
		        velocityX = GameCore.randomBetween(-8, 16);
		        return;
		        
		    case 5:
		        lifeFrames = 16;
		        frameHeight = 16;
		        frameIndex = 40;
		        duration = 0;
		        velocityY = 1;
		        acceleration = 4;
		        maxSpeed = 4;
		        break;

		    case 6:
		        // fadeSpeed defaults to 8. Types 3 and 4 use 4, and type 6 uses -1.
		        fadeSpeed = -1;
		        lifeFrames = 12;
		        frameHeight = 8;
		        frameIndex = 48;
		        duration = 28;
		        baseOffset = 12;
		        acceleration = 8;
		        maxSpeed = 8;
		        break;

		    case 7:
		        lifeFrames = 16;
		        frameHeight = 16;
		        frameIndex = 24;
		        duration = GameCore.randomBetween(1, 3) << 4;
		        velocityX = GameCore.randomBetween(-8, 16);
		        velocityY = GameCore.randomBetween(-8, 16);
		        acceleration = 8;
		        maxSpeed = 8;
		        break;
		}

		hidden = false;
	}

}
