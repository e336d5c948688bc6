/*
 * Represents one map sprite. The constructor turns tile spawn coordinates into pixels and sets
 * size, sprite offsets, speeds and state for each kind code. It reads WorldMap tiles, and kinds 20
 * and 25 also rewrite them. After that, animate steps the sprite strip and moveOnMap tests the
 * speeds against neighbouring tiles. updatePhysics drives an up-and-down path that needs preciseY
 * from resetVelocity, and collidePlayer resolves contact with a Hero by adding Effect objects to a
 * Layer and paying score through hero.add. Health 0 with state 98 marks a dead enemy.
 */
import app.ui.Layer;
import engine.GameCore;
import game.map.WorldMap;

public final class Enemy {
	public int pixelX;
	public int pixelY;
	public int height;
	public int width;
	public int turnSpeed; // 벽에 부딪혀 방향을 바꿀 때의 속도
	public int xSpeed;
	public int ySpeed;
	private int initialXSpeed;
	public int gravity;
	public int health;
	/**
	 * preciseY is pixelY times 16. Only resetVelocity seeds it (kinds 19, 21 and 24), and
	 * updatePhysics works from that seed.
	 */
	private int preciseY;
	public int tileX;
	public int tileY;
	public int jumpCount;
	public int homeY;
	public int kind;
	public int variant;
	public int direction; // (-1: left, 1: right)
	private boolean pingPong;
	private int frameDelay;
	public int frameCounter;
	public int animFrame;
	private int maxFrame;
	public int frameStep;
	public int pose;
	public boolean dying = false;
	private boolean stunned;
	public boolean onGround;
	public boolean visible;
	public int state;
	public int substate;
	public int imageIndex;
	public int delay;
	public int heldX;

	public Enemy(int spawnX, int spawnY, int kind, int health, int imageIndex) {
		this.kind = kind;
		// Spawn arguments are tile coordinates, and shifting by 4 turns them into pixels at 16 per
		// tile.
		this.pixelX = spawnX << 4;
		this.pixelY = spawnY << 4;
		this.imageIndex = imageIndex;
		this.health = health;
		this.stunned = false;
		this.visible = true;
		this.frameDelay = 3;
		this.frameCounter = this.frameDelay;
		
		switch (this.kind) {
			case 0:
				width = 24;
				height = 30;
				state = 0;

				turnSpeed = 2;

				animFrame = 0;
				frameStep = width;
				maxFrame = 48;

				pingPong = true;

				// For kind 0 the health argument selects variant 0, 1 or 2 and is then replaced by
				// GameCore.nextRandom(). Any other value keeps the health as passed. Variant 2
				// also raises turnSpeed to 3.
				variant = health;
				switch (variant) {
					case 0:
						this.health = GameCore.nextRandom();
						GameCore.randomBetween(1, 6);
						break;
					case 1:
						this.health = GameCore.nextRandom();
						GameCore.randomBetween(7, 6);
						break;
					case 2:
						this.health = GameCore.nextRandom();
						turnSpeed = 3;
						GameCore.randomBetween(18, 3);
						break;
					default:
						break;
				}
				// This draw picks the starting direction, and pose follows its sign: 30 for left,
				// 0 for right.
				if (GameCore.randomBetween(0, 10) < 5) {
					xSpeed = -turnSpeed;
				} else {
					xSpeed = turnSpeed;
				}
				if (xSpeed < 0) {
					pose = 30;
				} else {
					pose = 0;
				}
				return;

			case 1:
				width = 24;
				height = 30;

				animFrame = 0;
				// Lifting by 14 puts the bottom of the 30-high sprite at tile*16+16, the bottom
				// edge of its spawn tile.
				pixelY -= 14;
				health = GameCore.nextRandom();
				state = 0;
				substate = 12;
				// homeY keeps this starting height.
				homeY = pixelY;

				GameCore.randomBetween(13, 6);
				return;

			case 2:
				width = 24;
				height = 30;
				state = 0;
				turnSpeed = 2;
				animFrame = 0;
				frameStep = width;
				maxFrame = 48;
				pingPong = true;
				this.health = 64;
				GameCore.randomBetween(22, 4);
				if (GameCore.randomBetween(0, 10) < 5) {
					xSpeed = -turnSpeed;
				} else {
					xSpeed = turnSpeed;
				}
				if (xSpeed < 0) {
					pose = 30;
				} else {
					pose = 0;
				}
				delay = 0;
				return;

			case 15:
				state = imageIndex;
				substate = 16;
				// Health 1 makes a visible 24x30 sprite whose strip offset comes from imageIndex, so
				// imageIndex 3 gives animFrame 48. Any other health makes a hidden 32x32 box
				// centered on the tile.
				if (health == 1) {
					variant = imageIndex;
					this.imageIndex = 5;
					animFrame = (state - 1) * 24;
					pixelY -= 14;
					width = 24;
					height = 30;
					visible = true;
					state = 0;
					return;
				}
				pixelX -= 8;
				pixelY -= 8;
				width = 32;
				height = 32;
				visible = false;
				return;

			case 16:
				width = 40;
				height = 43;
				// Moving left 12 centres the 40-wide box on its 16-wide tile, since (16-40)/2 is
				// -12.
				pixelY -= 8;
				pixelX -= 12;
				animFrame = 0;
				pose = 0;
				// With health 1, a nextRandom of 3 gives a visible 32-wide sprite at frame 40 in
				// state 6, and any other result gives a hidden one in state 7. Health 99 instead
				// gives state 5 with substate 24.
				if (health == 1) {
					if (GameCore.nextRandom() == 3) {
						animFrame = 40;
						width = 32;
						pixelX += 4;
						state = 6;
					} else {
						visible = false;
						state = 7;
					}
				}
				if (health == 99) {
					substate = 24;
					state = 5;
					return;
				}
				return;

			case 17:
				animFrame = 16 * 3;
				pose = 32;
				width = 32;
				height = 16;
				stunned = true;
				state = 0;
				substate = 48;
				xSpeed = 0;
				ySpeed = 0;

				// The checks run in order: the right neighbour being tile 35, the left being 37,
				// then the one above being 38. The first match sets state 4, 6 or 2, and with no
				// match state stays 0.
				if (WorldMap.getTile((pixelX >> 4) + 1, pixelY >> 4) == 35) {
					state = 4;
					return;
				}
				if (WorldMap.getTile((pixelX >> 4) - 1, pixelY >> 4) == 37) {
					state = 6;
					return;
				}
				if (WorldMap.getTile(pixelX >> 4, (pixelY >> 4) - 1) == 38) {
					state = 2;
					return;
				}
				return;
				
			case 19:
				animFrame = GameCore.randomBetween(0, 3) * 16;
				frameStep = 12;
				maxFrame = 36;
				width = 12;
				height = 12;
				resetVelocity();
				pose = width * 3;
				substate = 0;
				state = 0;
				// Health 10 launches the piece with a random upward speed and sideways drift in
				// state 2, which is how Hero.takeHit drops lost score. Health 20 subtracts
				// WorldMap.drawX and drawY from the position and rises at 4 per step in state 1.
				if (health == 10) {
					gravity = -GameCore.randomBetween(2, 6);
					initialXSpeed = GameCore.randomBetween(-4, 8);
					xSpeed = initialXSpeed;
					ySpeed = gravity;
					substate = 48;
					state = 2;
				}
				if (health == 20) {
					pixelX -= WorldMap.drawX;
					pixelY -= WorldMap.drawY;
					xSpeed = 0;
					ySpeed = -4;
					substate = 12;
					state = 1;
				}
				return;
				
			case 20:
				width = 24;
				height = 16;
				state = 0;
				substate = 0;
				animFrame = 0;
				pose = 0;

				tileY = spawnY;
				tileX = spawnX;
				// The scan climbs from the spawn tile to the nearest tile 38 above it, or to row
				// 0. A found 38 is overwritten with 255, and tileY ends one row below where the
				// scan stopped.
				while (WorldMap.getTile(this.tileX, this.tileY) != 38 && this.tileY > 0) {
					this.tileY--;
				}

				if (WorldMap.getTile(this.tileX, this.tileY) == 38) {
					WorldMap.setTile(this.tileX, this.tileY, 255);
				}
				this.tileY++;
				// Subtraction binds before the shift, so homeY is the climb in pixels. Row 1
				// doubles it, and the scan reaches row 1 when the 38 sat in row 0 or when no 38
				// was found.
				homeY = spawnY - this.tileY << 4;

				if (this.tileY == 1)
					homeY <<= 1;

				jumpCount = 0;
				// The loop subtracts 0, 1, 2 and so on while the remainder exceeds the next step,
				// counting steps in jumpCount with a floor of 4. homeY then becomes one and a half
				// times that count, in pixels. Spawn row 5 under a 38 in row 2 gives 32 pixels,
				// jumpCount 8 and homeY (8+4)*16 = 192.
				while ((homeY - jumpCount) > 0) {
					homeY -= jumpCount;
					jumpCount++;
				}

				if (jumpCount < 4)
					jumpCount = 4;
				homeY = jumpCount + (jumpCount >> 1) << 4;

				return;
				
			case 21:
				pose = 16;
				width = 20;
				height = 20;
				animFrame = 0;
				resetVelocity();
				return;

			case 22:
				width = 16;
				height = 16;
				animFrame = 0;
				pose = 30;
				return;

			case 23:
				width = 32;
				height = 32;
				animFrame = 0;
				pose = 0;
				health = 0;
				// The tile above sets the look: tiles 35 to 38 give variant 0 to 3, and tiles 65
				// to 75 give variant 4 with state 1 to 11.
				if (WorldMap.getTile(spawnX, spawnY - 1) > 34 && WorldMap.getTile(spawnX, spawnY - 1) < 39) {
					variant = WorldMap.getTile(spawnX, spawnY - 1) - 35;
				}
				if (WorldMap.getTile(spawnX, spawnY - 1) > 64 && WorldMap.getTile(spawnX, spawnY - 1) < 76) {
					variant = 4;
					state = WorldMap.getTile(spawnX, spawnY - 1) - 64;
				}
				return;

			case 24:
				pose = 0;
				width = 23;
				height = 24;
				animFrame = 0;
				resetVelocity();
				return;
				
			case 25:
				width = 16;
				height = 16;
				animFrame = width * 4;
				// The spawn cell is rewritten to tile 16. tileX and tileY then store the spawn
				// position in pixels, not tiles.
				WorldMap.setTile(spawnX, spawnY, 16);
				state = 0;
				substate = 0;
				tileX = pixelX;
				tileY = pixelY;
				return;

			case 26:
				width = 16;
				height = 16;
				animFrame = width * 4;
				pose = width * 1;
				state = 0;
				tileX = pixelX;
				return;

			case 27:
				state = 0;
				
				width = 16;
				height = 8;
				pixelY += 8;
				animFrame = 32;
				pose = 64;
				substate = GameCore.randomBetween(24, 16);
				turnSpeed = 1;
				if (GameCore.randomBetween(0, 10) < 5) {
					xSpeed = -turnSpeed;
					return;
				}
				xSpeed = turnSpeed;
				return;

			default:
				return;
		}
	}

	/**
	 * Seeds what updatePhysics needs: preciseY from the current pixelY, gravity 4 and no vertical
	 * speed. It also picks a random xSpeed scaled by 16.
	 */
	private void resetVelocity() {
		preciseY = pixelY << 4;
		gravity = 4;
		ySpeed = 0;
		xSpeed = GameCore.randomBetween(-1, 3) << 4;
	}

	/**
	 * ySpeed and preciseY are in sixteenths of a pixel. Each call adds 2 while ySpeed is under 20,
	 * then adds gravity, and gravity flips sign past ±20, so the sprite bobs. From rest with
	 * gravity 4, ySpeed runs 6, 12, 18, 24 and flips gravity to -4. It then eases down through 20,
	 * 16, 14 until it drops below -20, where gravity turns back to 4.
	 */
	public final void updatePhysics() {
		if (ySpeed < 20) {
			ySpeed += 2;
		}

		ySpeed += gravity;
		if (ySpeed > 20 && gravity > 0) {
			gravity = -4;
		} else if (ySpeed < -20 && gravity < 0) {
			gravity = 4;
		}

		preciseY += ySpeed;
		pixelY = preciseY >> 4;
	}

	/**
	 * The frame advances every frameDelay+1 calls, which is 4 by default. With pingPong the
	 * strip plays back and forth, so kind 0 steps 0, 24, 48, 24, 0. Without it, the strip wraps to
	 * 0.
	 */
	final void animate() {
		if (frameCounter > 0) {
			frameCounter--;
			return;
		}

		frameCounter = frameDelay;
		animFrame += frameStep;

		// Kinds that keep frameStep and maxFrame at 0 without pingPong, such as 15 and 16, land
		// here on every step, so their animFrame drops back to 0.
		if (animFrame >= maxFrame) {
			if (pingPong) {
				frameStep = -frameStep;
				animFrame = maxFrame;
				return;
			}
			animFrame = 0;
			return;
		}

		// Reaching 0 on the way back turns the step forward again.
		if (animFrame <= 0) {
			frameStep = -frameStep;
			animFrame = 0;
		}
	}

	/**
	 * A hero whose fallSpeed is 0 or less is not coming down, so it is hit. Passing lives 32 lets
	 * score absorb the hit. Otherwise the hero stomps this enemy.
	 */
	public final void collidePlayer(Layer layer, Hero hero) {
		if (hero.fallSpeed <= 0) {
			hero.takeHit(32, this.direction);
			return;
		}
		// A type 2 effect appears at the enemy's top centre on every stomp, before damage is
		// considered.
		layer.add(new Effect(this.pixelX + (this.width >> 1), this.pixelY - 8, 0, 2));

		// Stunned enemies (kind 17) and enemies in state 99 take no damage, but the stomp still
		// counts in kills and still bounces the hero.
		if (!this.stunned && this.state != 99) {
			if (this.kind == 2) {
				// Kind 2 draws twice: a first nextRandom of 1 costs 4 health, otherwise a second
				// draw of 2 costs 2, and anything else costs 1.
				if (GameCore.nextRandom() == 1) {
					this.health -= 4;
				} else if (GameCore.nextRandom() == 2) {
					this.health -= 2;
				} else {
					this.health--;
				}
			} else {
				this.health--;
			}
			// At 0 the enemy is marked dead with state 98. Three type 0 effects appear in a
			// diagonal, each 8 pixels right and 4 pixels lower than the last. hero.add receives
			// the reward: 20, 25 or 15 by variant for kind 0, 10 for kind 1 and 50 for kind 2.
			if (this.health <= 0) {
				this.health = 0;
				this.state = 98;
				if (this.kind == 0) {
					// These cases repeat the constructor's per-variant setup, so health is
					// refilled from nextRandom while state stays 98.
					switch (this.variant) {
						case 0:
							this.health = GameCore.nextRandom();
							GameCore.randomBetween(1, 6);
							layer.add(new Effect(this.pixelX, this.pixelY - 12, -99, 0));
							layer.add(new Effect(this.pixelX + 8, this.pixelY - 8, 12, 0));
							layer.add(new Effect(this.pixelX + 16, this.pixelY - 4, 10, 0));
							hero.add(20);
							break;
						case 1:
							this.health = GameCore.nextRandom();
							GameCore.randomBetween(7, 6);
							layer.add(new Effect(this.pixelX, this.pixelY - 12, -99, 0));
							layer.add(new Effect(this.pixelX + 8, this.pixelY - 8, 12, 0));
							layer.add(new Effect(this.pixelX + 16, this.pixelY - 4, 13, 0));
							hero.add(25);
							break;
						case 2:
							this.health = GameCore.nextRandom();
							this.turnSpeed = 3;
							GameCore.randomBetween(18, 3);
							layer.add(new Effect(this.pixelX, this.pixelY - 12, -99, 0));
							layer.add(new Effect(this.pixelX + 8, this.pixelY - 8, 11, 0));
							layer.add(new Effect(this.pixelX + 16, this.pixelY - 4, 13, 0));
							hero.add(15);
							break;
						default:
							break;
					}
				} else if (this.kind == 1) {
					layer.add(new Effect(this.pixelX, this.pixelY - 12, -99, 0));
					layer.add(new Effect(this.pixelX + 8, this.pixelY - 8, 11, 0));
					layer.add(new Effect(this.pixelX + 16, this.pixelY - 4, 10, 0));
					hero.add(10);
				} else if (this.kind == 2) {
					layer.add(new Effect(this.pixelX, this.pixelY - 12, -99, 0));
					layer.add(new Effect(this.pixelX + 8, this.pixelY - 8, 13, 0));
					layer.add(new Effect(this.pixelX + 16, this.pixelY - 4, 10, 0));
					hero.add(50);
				}
			}
		}

		hero.kills++;

		// On the bounce, a negative fallSpeed moves the hero upward. The hero is placed 30 pixels
		// above this enemy, in its times-16 units.
		hero.fallSpeed = -16;
		hero.fixedY = (this.pixelY - 30) << 4;
		hero.pixelY = hero.fixedY >> 4;
	}

	public final void moveOnMap(WorldMap map) {
		int midRow, probeX, probeY, tile, nextX, nextY, leftX, rightX;

		// The probe sits at the horizontal centre (+8) and the foot row (+15) after the step. Rows
		// outside 1 to 30 read as tile 255.
		nextX = this.pixelX + 8 + this.xSpeed >> 4;
		if ((nextY = this.pixelY + 15 + this.ySpeed >> 4) > 0 && nextY < 31) {
			tile = WorldMap.getTile(nextX, nextY);
		} else {
			tile = 255;
		}

		// Tile 15 kills outright, with the same health 0 and state 98 as a stomp death, before any
		// movement.
		if (tile == 15) {
			this.health = 0;
			this.state = 98;
			return;
		}

		if (this.xSpeed < 0) {
			this.direction = -1;
		} else {
			this.direction = 1;
		}

		// For tiles risingSlopeTile to fallingSlopeTile while moving down, the height follows x
		// inside the tile: it rises to the right on the first and falls on the second. The wall
		// checks below are skipped on these tiles.
		if (tile >= WorldMap.risingSlopeTile && tile <= WorldMap.fallingSlopeTile && this.ySpeed >= 0) {
			if (nextY >= 0) {
				if (tile == WorldMap.risingSlopeTile) {
					// Example: on row 5 with the centre 4 pixels into the tile, the rising slope
					// gives pixelY 96-14-4 = 78 and the falling slope gives 96-14-12 = 70.
					this.pixelY = (nextY + 1 << 4) - 14 - ((this.pixelX + 8 + this.xSpeed) % 16);
					this.onGround = true;
					this.ySpeed = 0;
				}
				if (tile == WorldMap.fallingSlopeTile) {
					this.pixelY = (nextY + 1 << 4) - 14 - (16 - ((this.pixelX + 8 + this.xSpeed) % 16));
					this.onGround = true;
					this.ySpeed = 0;
				}
			}

		} else {

			// When rising, both top corners must be above lastSolidTile to keep going. Otherwise the
			// enemy stops one pixel below that row.
			if (this.ySpeed < 0) {
				// Both top corners, the left edge and x+15, are probed at the head row after the
				// step.
				leftX = this.pixelX + this.xSpeed >> 4;
				rightX = this.pixelX + 15 + this.xSpeed >> 4;
				if ((nextY = this.pixelY + this.ySpeed >> 4) >= 0 && nextY < 31) {
					if (WorldMap.getTile(leftX, nextY) > WorldMap.lastSolidTile
							&& WorldMap.getTile(rightX, nextY) > WorldMap.lastSolidTile) {
						this.onGround = false;
						// ySpeed grows only while it is under 13, which caps the speed near 13
						// plus gravity.
						if (this.ySpeed < 13) {
							this.ySpeed += this.gravity;
						}
					} else {
						this.ySpeed = 0;
						this.pixelY = (nextY << 4) + 17;
					}
				} else {
					this.onGround = false;
					if (this.ySpeed < 13) {
						this.ySpeed += this.gravity;
					}
				}
			} else {
				probeX = this.pixelX + 8 + this.xSpeed >> 4;
				// When falling, the probe is the tile just under the feet at the centre column.
				if ((nextY = this.pixelY + 16 + this.ySpeed >> 4) >= 0 && nextY < 31) {
					tile = WorldMap.getTile(probeX, nextY);
					// Tiles up to lastFloorTile are solid floor. Landing snaps the feet to the tile top
					// and resets gravity to 1. While airborne the enemy shows frame width*4.
					if (tile <= WorldMap.lastFloorTile) {
						if (!this.onGround) {
							this.animFrame = 0;
						}
						this.onGround = true;
						this.ySpeed = 0;
						this.gravity = 1;
						// This puts the feet on the tile top: with a 16-high box, pixelY is the
						// row top minus 16.
						this.pixelY = (nextY << 4) - 16;
					} else {
						this.onGround = false;
						this.animFrame = this.width << 2;
						if (this.ySpeed < 13) {
							this.ySpeed += this.gravity;
						}
					}
				} else {
					this.onGround = false;
					this.animFrame = this.width << 2;
					if (this.ySpeed < 13) {
						this.ySpeed += this.gravity;
					}
				}
			}

			// Walls are tested at mid height. Moving left, a solid tile or tile 37 sends the enemy
			// right at turnSpeed and places it just past that tile. Moving right, the probe at
			// x+16 treats tile 35 the same way and places the enemy one tile to the left. pixelX
			// changes here only on such a hit.
			midRow = this.pixelY + 8 + this.ySpeed >> 4;
			if (this.direction < 0) {
				probeX = this.pixelX + this.xSpeed >> 4;
				if ((probeY = midRow) >= 0 && probeY < 31 && (WorldMap.getTile(probeX, probeY) <= WorldMap.lastSolidTile
						|| WorldMap.getTile(probeX, probeY) == 37)) {
					this.xSpeed = this.turnSpeed;
					this.pixelX = (probeX << 4) + 16;
					return;
				}
			} else {
				if (this.direction > 0) {
					probeX = this.pixelX + 16 >> 4;
					if ((probeY = midRow) >= 0 && probeY < 31
							&& (WorldMap.getTile(probeX, probeY) <= WorldMap.lastSolidTile || WorldMap.getTile(probeX, probeY) == 35)) {
						this.xSpeed = -this.turnSpeed;
						this.pixelX = (probeX << 4) - 16;
						return;
					}
				}
			}

		}

	}
}
