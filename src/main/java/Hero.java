import game.map.DigitCounter;
import game.map.WorldMap;

public final class Hero extends DigitCounter {
	public int animTimer;
	public int pixelX;
	public int pixelY;
	public int targetX;
	public int targetY;
	public int moveDir;
	public int jumpHeight;
	public int verticalSpeed;
	public int state;
	public int hitTimer;
	public int fuel;
	public int kills;
	boolean facingLeft;
	boolean falling;
	int pathTile;
	int shootDelay;
	public boolean visible;
	public int[] scoreDigits;
	public int score;

	public Hero() {
		super(21);
	}

	public final void reset() {
		super.reset();
		this.hitCount = 1;
		this.verticalSpeed = 0;
		// Full HP is 3; takeHit lowers maxValue by one for each hit that score does not absorb.
		this.maxValue = 3;
		// Digits are stored hundreds, tens, ones; a new array already holds zeros.
		this.scoreDigits = new int[3];
		int score = 2;
		while (--score >= 0)
			this.scoreDigits[score] = 0;
		this.score = 0;

	}

	public final void takeHit(int lives, int direction) {
		// lives가 255이면 스코어와 상관없이 HP가 감소한다
		// direction => 튕겨 나갈 방향

		if (this.facingLeft || this.frameCount > 0)
			return; // 무적이면 return

		this.facingLeft = true; // 무적 상태
		this.shootDelay = 32;

		// 맞는 방향으로 튕겨 나가는 모션
		this.rowY = direction << 1 << 4;
		this.lastValue = -4;

		// 스코어가 6 이상이면 스코어의 절반만 잃는다
		int half = this.score / 2;

		// Score 10 loses 5 and keeps its HP. Score 4, or lives 255, loses all 4 and one HP.
		// Dropped sprites are half the loss, so 2 here.
		if (this.score < 6 || lives == 255) { // HP 감소
			this.maxValue--; // HP 1 감소, 최대 HP는 3
			this.frameCount = 32; // 무적시간 할당
			this.lastValue = -78; // 위로 튕겨지는 모션
			this.animTimer = 12;
			this.rowY = 0; // 모션 요소 초기화
			this.facingLeft = true; // 무적 상태
			half = this.score; // 스코어를 전부 잃는다
		}

		this.score -= half;
		if (this.score < 0)
			this.score = 0;

		// Only the low three decimal digits are shown: 1234 displays as 234.
		for (int lives2 = 3; --lives2 >= 0;)
			this.scoreDigits[lives2] = 0;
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
		int Gems = half / 2;
		// Kind 19 with health 10 gives each dropped item a random burst. The position is shifted
		// to tiles because Enemy shifts it back to pixels.
		while (--Gems >= 0)
			GameLoop.sprites.add(new Enemy(selectedIndex >> 4, columnX >> 4, 19, 10, 4));
	}

	// 리스폰
	public final void spawn(int tileX, int tileY, WorldMap map) {
		selectedIndex = tileX;
		columnX = tileY;
		lastValue = 0;
		rowY = 0;
		isMuted = false;
		isPaused = false;
		this.falling = false;
		
		// 옆 타일이 비어 있으면 위치를 8만큼 보정
		if (WorldMap.getTile((tileX + 16 >> 4) + 1, tileY >> 4) == 0)
			tileX -= 8;
		if (WorldMap.getTile((tileX >> 4) - 1, tileY >> 4) == 0)
			tileX += 8;

		mode = 0;
		this.hitTimer = 0;
	
		// pixelX and pixelY hold the position times 16; selectedIndex and columnX hold the whole
		// value.
		this.pixelX = tileX << 4;
		this.pixelY = tileY << 4;
		this.targetX = this.pixelX;
		this.targetY = this.pixelY;
		this.selectedIndex = tileX;
		this.columnX = tileY;
		this.kills = 0;
		
		// 바로 위 타일이 37인지 확인
		if (WorldMap.getTile(tileX >> 4, (tileY >> 4) - 1) == 37) {
			this.verticalSpeed = 24;
			this.hitCount = 1;
		} else { 
			this.verticalSpeed = 0;
			this.hitCount = -1;
		}

		this.moveDir = 0;
		this.jumpHeight = 15;
		// This is the same guard takeHit sets, so a fresh spawn ignores hits until facingLeft is
		// cleared.
		this.facingLeft = true;
		this.shootDelay = 32;
		this.fuel = 64;
		this.pathTile = 0;
		this.visible = true;
	}
}
