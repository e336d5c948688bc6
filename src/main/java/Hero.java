import game.map.DigitCounter;
import game.map.WorldMap;

public final class Hero extends DigitCounter {
	public int gravity;
	public int fixedX;
	public int fixedY;
	public int checkpointX;
	public int checkpointY;
	public int animDelay;
	public int rowStep;
	public int spriteColumn;
	public int fireCooldown;
	public int upFrames;
	public int fuel;
	public int kills;
	boolean invulnerable;
	boolean falling;
	int jumpPhase;
	int invulnerableTimer;
	public boolean respawned;
	public int[] scoreDigits;
	public int score;

	public Hero() {
		super(21);
	}

	public final void reset() {
		super.reset();
		this.facing = 1;
		this.spriteColumn = 0;
		// Full HP is 3; takeHit lowers hearts by one for each hit that score does not absorb.
		this.hearts = 3;
		// Digits are stored hundreds, tens, ones; a new array already holds zeros.
		this.scoreDigits = new int[3];
		int i = 2;
		while (--i >= 0)
			this.scoreDigits[i] = 0;
		this.score = 0;

	}

	public final void takeHit(int lives, int direction) {
		// lives가 255이면 스코어와 상관없이 HP가 감소한다
		// direction => 튕겨 나갈 방향

		if (this.invulnerable || this.lockTimer > 0)
			return; // 무적이면 return

		this.invulnerable = true; // 무적 상태
		this.invulnerableTimer = 32;

		// 맞는 방향으로 튕겨 나가는 모션
		this.xSpeed = direction << 1 << 4;
		this.fallSpeed = -4;

		// 스코어가 6 이상이면 스코어의 절반만 잃는다
		int half = this.score / 2;

		// Score 10 loses 5 and keeps its HP. Score 4, or lives 255, loses all 4 and one HP.
		// Dropped sprites are half the loss, so 2 here.
		if (this.score < 6 || lives == 255) { // HP 감소
			this.hearts--; // HP 1 감소, 최대 HP는 3
			this.lockTimer = 32; // 무적시간 할당
			this.fallSpeed = -78; // 위로 튕겨지는 모션
			this.gravity = 12;
			this.xSpeed = 0; // 모션 요소 초기화
			this.invulnerable = true; // 무적 상태
			half = this.score; // 스코어를 전부 잃는다
		}

		this.score -= half;
		if (this.score < 0)
			this.score = 0;

		// Only the low three decimal digits are shown: 1234 displays as 234.
		for (int i = 3; --i >= 0;)
			this.scoreDigits[i] = 0;
		// 1의 자리
		lives = this.score;
		this.scoreDigits[2] = lives % 10;
		// 10의 자리
		if ((lives /= 10) != 0)
			this.scoreDigits[1] = lives % 10;
		// 100의 자리
		if ((lives /= 10) != 0)
			this.scoreDigits[0] = lives % 10;

		// 잃은 스코어의 절반만큼 스프라이트를 생성
		int gems = half / 2;
		// Kind 19 with health 10 gives each dropped item a random burst. The position is shifted
		// to tiles because Enemy shifts it back to pixels.
		while (--gems >= 0)
			GameLoop.sprites.add(new Enemy(pixelX >> 4, pixelY >> 4, 19, 10, 4));
	}

	// 리스폰
	public final void spawn(int x, int y, WorldMap map) {
		pixelX = x;
		pixelY = y;
		fallSpeed = 0;
		xSpeed = 0;
		onLift = false;
		onGround = false;
		this.falling = false;
		
		// 옆 타일이 비어 있으면 위치를 8만큼 보정
		if (WorldMap.getTile((x + 16 >> 4) + 1, y >> 4) == 0)
			x -= 8;
		if (WorldMap.getTile((x >> 4) - 1, y >> 4) == 0)
			x += 8;

		spriteRow = 0;
		this.upFrames = 0;
	
		// fixedX and fixedY hold the position times 16; pixelX and pixelY hold the whole value.
		this.fixedX = x << 4;
		this.fixedY = y << 4;
		this.checkpointX = this.fixedX;
		this.checkpointY = this.fixedY;
		this.pixelX = x;
		this.pixelY = y;
		this.kills = 0;
		
		// 바로 위 타일이 37인지 확인
		if (WorldMap.getTile(x >> 4, (y >> 4) - 1) == 37) {
			this.spriteColumn = 24;
			this.facing = 1;
		} else { 
			this.spriteColumn = 0;
			this.facing = -1;
		}

		this.animDelay = 0;
		this.rowStep = 15;
		// This is the same guard takeHit sets, so a fresh spawn ignores hits until invulnerable is
		// cleared.
		this.invulnerable = true;
		this.invulnerableTimer = 32;
		this.fuel = 64;
		this.jumpPhase = 0;
		this.respawned = true;
	}
}
