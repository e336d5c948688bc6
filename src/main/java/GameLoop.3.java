import app.ui.Layer;
import app.ui.TextLayout;
import game.map.WorldMap;
import c.Dialog;
import c.Panel;
import e.GameCore;
import javax.microedition.lcdui.Image;

/**
 * This class drives in-level play. All of its state is static.
 */
public final class GameLoop extends GameCore
	implements Runnable
{

	private static WorldMap map;

	private static Hero gameEngine;

	private static int mode;

	private static Startup startup;

	private static StringBuffer texts[] = new StringBuffer[21];

	private static StringBuffer hints[] = new StringBuffer[8];

	private static int levelCounter;

	private static boolean compactLayout;

	private static boolean dirty;

	private static boolean levelComplete;

	private static String langCode;

	private static Image fontImage;

	private static Image images[];

	private static Layer effects;

	static Layer sprites;

	private static Layer effectList;

	private static int displayTimer;

	private static int bonusCount;

	private static int boxY;

	private static int bossHealth;

	private static int delay;

	private static int collectedCount;

	private int frameCounter;

	/**
	 * Runs one frame of play: input, hero physics, sprite and bullet updates with drawing, the
	 * HUD, messages, and the game-over and level-end transitions.
	 */
	public final void renderFrame()
	{
		// Only the first frame of a soft-key press marks the menu for relayout.
		if(GameCore.softLeftPressed && !GameCore.softLeftHeld)
			GameCore.menuDirty = true;
		if(GameCore.softRightPressed && !GameCore.softRightHeld)
			GameCore.menuDirty = true;
		if(GameCore.menuDirty)
			layoutMenu();
		if(GameCore.playing)
		{
			Hero heroAlias;
			(heroAlias = gameEngine).upHeld = false;
			heroAlias.leftHeld = false;
			heroAlias.rightHeld = false;
			heroAlias.canClimb = false;
			heroAlias.fireHeld = false;
			// fireHeld is true only on the frame the latch is set. fireLatched is not cleared
			// here, so holding fire does not repeat.
			if(GameCore.keyFire && !GameCore.fireLatched)
			{
				GameCore.fireLatched = true;
				gameEngine.fireHeld = true;
			}
			gameEngine.upHeld = GameCore.keyUp;
			gameEngine.canClimb = GameCore.keyDown;
			gameEngine.leftHeld = GameCore.keyLeft;
			gameEngine.rightHeld = GameCore.keyRight;
			Hero hero = gameEngine;
			Layer effects = GameLoop.effects;
			Hero hero1 = hero;
			// While shootDelay runs, horizontal speed decays by one sub-unit per frame instead of
			// stopping dead. At 0 the visible flag is dropped.
			if(hero.shootDelay > 0)
				hero1.shootDelay--;
			else
				hero1.visible = false;
			if(hero1.lockTimer == 0)
			{
				if(hero1.upHeld)
				{
					if((hero1.onGround || hero1.bouncing) && !hero1.falling)
					{
						// Positions are in 1/16-pixel sub-units. -156 is 9.75 px per frame upward.
						// animTimer is the gravity added to fallSpeed each frame. With 12 while up
						// is held, the jump peaks after 13 frames (156 / 12).
						hero1.fallSpeed = -156;
						hero1.animTimer = 12;
						hero1.pathTile = 1;
					}
					hero1.hitTimer++;
				} else
				{
					if(hero1.pathTile == 1)
						hero1.pathTile = 2;
					// Releasing up within the first 10 held frames raises gravity to 26, which
					// cuts the jump short.
					if(hero1.hitTimer < 10)
						hero1.animTimer = 26;
				}
				if(hero1.fireHeld && hero1.fireCooldown == 0)
					hero1.fireCooldown = 6;
				if(hero1.leftHeld)
				{
					// 48 sub-units is 3 px per frame.
					hero1.xSpeed = -48;
					hero1.facing = -1;
				} else
				if(hero1.rightHeld)
				{
					hero1.xSpeed = 48;
					hero1.facing = 1;
				} else
				if(hero1.shootDelay > 0)
				{
					if(hero1.xSpeed < 0)
						hero1.xSpeed++;
					else
					if(hero1.xSpeed > 0)
						hero1.xSpeed--;
				} else
				{
					hero1.xSpeed = 0;
				}
			} else
			{
				hero1.leftHeld = false;
				hero1.rightHeld = false;
			}
			// The sprite-row animation advances once every three frames, with moveDir counting 2,
			// 1, 0.
			if(hero1.moveDir > 0)
				hero1.moveDir--;
			else
			{
				hero1.moveDir = 2;
				if(hero1.onGround || hero1.bouncing)
				{
					if(hero1.xSpeed != 0)
					{
						// Walk rows advance by verticalSpeed and wrap from above 75 back to 15.
						// For example, a step of 15 cycles 15, 30, 45, 60, 75. Row 0 is standing
						// still, 90 is rising and 105 is falling.
						hero1.jumpHeight += hero1.verticalSpeed;
						if(hero1.jumpHeight > 75)
							hero1.jumpHeight = 15;
					} else
					if(hero1.onGround)
						hero1.jumpHeight = 0;
				} else
				if(hero1.fallSpeed < 0)
					hero1.jumpHeight = 90;
				else
					hero1.jumpHeight = 105;
			}
			if(hero1.fireCooldown > 0)
				hero1.fireCooldown--;
			// While lockTimer runs, input is ignored and the hero moves with no map collision. The
			// camera stops following it.
			if(hero1.lockTimer > 0)
			{
				hero1.lockTimer--;
				// fallSpeed never grows past 156 (9.75 px per frame), both here and in every other
				// gravity step.
				if(hero1.fallSpeed < 156)
					hero1.fallSpeed += hero1.animTimer;
				hero1.fixedX += hero1.xSpeed;
				hero1.fixedY += hero1.fallSpeed;
				hero1.pixelX = hero1.fixedX >> 4;
				hero1.pixelY = hero1.fixedY >> 4;
				// respawn at the last checkpoint once the lock runs out
				if(hero1.lockTimer == 0 && hero1.coins >= 0)
					hero1.spawn(hero1.targetX >> 4, hero1.targetY >> 4, null);
			} else
			{
				// Operator precedence matters here: `+` binds tighter than `>>`, so this is
				// (fixedX + xSpeed) >> 4. It is the predicted pixel position for this frame, and
				// every collision probe below uses it before the speed is applied to the
				// fixed-point position. Example: fixedX 1600 and xSpeed 48 give pixelX 103.
				hero1.pixelX = hero1.fixedX + hero1.xSpeed >> 4;
				hero1.pixelY = hero1.fixedY + hero1.fallSpeed >> 4;
				if(hero1.pixelX < 0)
					hero1.pixelX = 0;
				int probeX = hero1.pixelX + 8 >> 4;
				int probeY = hero1.pixelY + 15 >> 4;
				// The bounds 0..63 by 0..31 match the 64 x 32 tile map. Tile 15 under the hero's
				// centre deals 255 damage.
				if(probeX >= 0 && probeY >= 0 && probeX <= 63 && probeY <= 31 && WorldMap.getTile(probeX, probeY) == 15)
					hero1.takeHit(255, -hero1.facing);
				if(hero1.fallSpeed < 0)
				{
					// The probes sit 4 px and 12 px into the hero's 16-pixel width.
					int leftX = hero1.pixelX + 4 >> 4;
					int rightX = hero1.pixelX + 12 >> 4;
					int rowY;
					if((rowY = hero1.pixelY >> 4) >= 0 && rowY < 31 && leftX >= 0 && rightX < 63)
					{
						if(WorldMap.getTile(leftX, rowY) > WorldMap.cacheLeft && WorldMap.getTile(rightX, rowY) > WorldMap.cacheLeft)
						{
							hero1.onGround = false;
							if(hero1.fallSpeed < 156)
								hero1.fallSpeed += hero1.animTimer;
						} else
						{
							hero1.fallSpeed = 0;
							// This snaps the hero 1 px below the ceiling tile. Row 5 gives pixelY
							// 97.
							hero1.pixelY = (rowY << 4) + 16 + 1;
							hero1.fixedY = hero1.pixelY << 4;
						}
					} else
					{
						hero1.onGround = false;
						if(hero1.fallSpeed < 156)
							hero1.fallSpeed += hero1.animTimer;
					}
				} else
				{
					int leftX = hero1.pixelX + 4 >> 4;
					int rightX = hero1.pixelX + 12 >> 4;
					int rowY;
					if((rowY = hero1.pixelY + 16 >> 4) >= 0 && rowY < 31 && leftX >= 0 && leftX < 64)
					{
						// Holding down (canClimb) swaps the landing threshold from cacheTop to
						// cacheLeft. Tile values between those two thresholds are therefore
						// standable in one case and passable in the other. Tile 15 is never landed
						// on.
						int threshold;
						if(hero1.canClimb)
							threshold = WorldMap.cacheLeft;
						else
							threshold = WorldMap.cacheTop;
						if((WorldMap.getTile(leftX, rowY) > threshold && WorldMap.getTile(rightX, rowY) > threshold) || WorldMap.getTile(leftX, rowY) == 15)
						{
							hero1.onGround = false;
							if(WorldMap.getTile(leftX, rowY) > WorldMap.cacheLeft && hero1.canClimb)
								hero1.fixedY += 48;
							if(hero1.fallSpeed < 156)
								hero1.fallSpeed += hero1.animTimer;
						} else
						{
							if(!hero1.onGround)
								effects.add(new Effect(hero1.pixelX, hero1.pixelY + 4, 0, 1));
							hero1.onGround = true;
							hero1.frameStep = 0;
							hero1.falling = false;
							hero1.hitTimer = 0;
							hero1.fallSpeed = 0;
							hero1.animTimer = 1;
							// This puts the hero's 16-pixel body on the tile top. Row 10 gives
							// pixelY 144. fixedY is rebuilt so both coordinates agree.
							hero1.pixelY = (rowY << 4) - 16;
							hero1.fixedY = hero1.pixelY << 4;
							// standing on a checkpoint tile stores the respawn position
							if(WorldMap.getTile(leftX, rowY) != 0 && WorldMap.getTile(leftX, rowY) < 15)
							{
								hero1.targetX = hero1.fixedX;
								hero1.targetY = hero1.fixedY;
								hero1.respawned = false;
							}
						}
					} else
					if(leftX > 62 && rowY >= 0)
					{
						if(!hero1.onGround)
							effects.add(new Effect(hero1.pixelX, hero1.pixelY + 4, 0, 1));
						hero1.onGround = true;
						hero1.frameStep = 0;
						hero1.falling = false;
						hero1.pixelY = (rowY << 4) - 16;
					} else
					{
						hero1.onGround = false;
						if(hero1.fallSpeed < 156)
							hero1.fallSpeed += hero1.animTimer;
					}
				}
				// Walls are tested on the side the hero faces, not the side it moves toward, at
				// mid-height. Facing left into column 4 snaps pixelX to 80.
				int feetY = hero1.pixelY + (hero1.height >> 1) >> 4;
				if(hero1.facing < 0)
				{
					int wallX = hero1.pixelX >> 4;
					hero1.animFrame = 24;
					if(feetY >= 0 && feetY < 31 && wallX >= 0 && wallX <= 63 && WorldMap.getTile(wallX, feetY) <= WorldMap.cacheLeft)
					{
						hero1.xSpeed = 0;
						hero1.pixelX = (wallX << 4) + 16;
						hero1.fixedX = hero1.pixelX << 4;
					}
				} else
				if(hero1.facing > 0)
				{
					int wallX = hero1.pixelX + 16 >> 4;
					hero1.animFrame = 0;
					if(feetY >= 0 && feetY < 31 && wallX >= 0 && wallX <= 63 && WorldMap.getTile(wallX, feetY) <= WorldMap.cacheLeft)
					{
						hero1.xSpeed = 0;
						hero1.pixelX = (wallX << 4) - 16;
						hero1.fixedX = hero1.pixelX << 4;
					}
				}
				hero1.fixedX += hero1.xSpeed;
				hero1.fixedY += hero1.fallSpeed;
				hero1.pixelX = hero1.fixedX >> 4;
				hero1.pixelY = hero1.fixedY >> 4;
				// The top is clamped at 8 px. Below 496, the top of the last of 32 rows, the hero
				// takes 255 damage.
				if(hero1.pixelY < 8)
				{
					hero1.pixelY = 8;
					hero1.fixedY = hero1.pixelY << 4;
				}
				if(hero1.pixelY > 496)
					hero1.takeHit(255, -hero1.facing);
				hero1.bouncing = false;
			}
			GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
			try
			{
				// The camera only follows the hero when it is not locked.
				if(gameEngine.lockTimer == 0)
					WorldMap.scrollTo(gameEngine.pixelX, gameEngine.pixelY);
				int startY = WorldMap.tileRow + WorldMap.tilesDown + 2;
				int rowCount = WorldMap.tilesDown + 4;
				while(--rowCount >= 0)
				{
					int startX = WorldMap.tileColumn + WorldMap.tilesAcross + 2;
					int colCount = WorldMap.tilesAcross + 4;
					while(--colCount >= 0)
					{
						int tile;
						if(startX >= 0 && startY >= 0 && startX < WorldMap.mapWidth && startY < WorldMap.mapHeight && (tile = WorldMap.getTile(startX, startY)) > 38 && tile < 255)
							WorldMap.setTile(startX, startY, 255);
					}
				}
				drawBackground2();
				WorldMap.drawMap(GameCore.graphics);
				GameLoop gameLoop = this;
				Layer sprites = GameLoop.sprites;
				// count is read once. A removal only clears a slot to null, so the indices stay
				// stable during the pass.
				int spriteIndex = sprites.count;
				while(--spriteIndex >= 0)
				{
					Layer spriteLayer = GameLoop.sprites;
					int slot = spriteIndex;
					Enemy enemy;
					if((enemy = (Enemy)spriteLayer.items[slot]) != null)
					{
						WorldMap worldMap = map;
						Hero hero2 = gameEngine;
						Layer effects1 = GameLoop.effects;
						Layer effectList1 = GameLoop.effectList;
						Layer effects2 = effects1;
						Hero hero3 = hero2;
						WorldMap worldMap1 = worldMap;
						Enemy enemy1 = enemy;
						int inRange = 0;
						int nearRange = 0;
						// The hero box is 21 px wide from pixelX and spans pixelY-8 to pixelY+24.
						// It never overlaps while the hero is locked. nearRange widens the enemy
						// box by 48 px left and above and by 64 px right and below.
						if(hero3.lockTimer == 0 && hero3.pixelX <= enemy1.pixelX + enemy1.width && hero3.pixelX + 21 >= enemy1.pixelX && hero3.pixelY - 8 <= enemy1.pixelY + enemy1.height && hero3.pixelY + 24 >= enemy1.pixelY)
							inRange = 1;
						if(hero3.pixelX <= enemy1.pixelX + 64 && hero3.pixelX + 21 >= enemy1.pixelX - 48 && hero3.pixelY <= enemy1.pixelY + enemy1.height + 64 && hero3.pixelY + 16 >= enemy1.pixelY - 48)
							nearRange = 1;
						int tileRowE = enemy1.pixelY >> 4;
						int tileColE = enemy1.pixelX >> 4;
						enemyDone:
						{
							// A sprite whose tile lies outside the 64 x 32 map is removed.
							if(tileRowE <= 31 && tileColE <= 63 && tileColE >= 0 && tileRowE >= 0)
							{
								kindSwitch:
								switch(enemy1.kind)
								{
								case 0:
									switch(enemy1.state)
									{
									case 0:
										// The sprite is moved 14 px down for the map probe and
										// then moved back, so the stored position stays the same.
										// Kind 27 uses an 8-pixel upward shift instead.
										enemy1.pixelY += 14;
										enemy1.moveOnMap(worldMap1);
										enemy1.pixelY -= 14;
										if(enemy1.xSpeed < 0)
											enemy1.pose = 30;
										else
											enemy1.pose = 0;
										enemy1.animate();
										if(!enemy1.onGround)
											enemy1.animFrame = enemy1.width << 2;
										else
										if(enemy1.xSpeed == 0)
											enemy1.animFrame = 0;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										// variant picks the attack. 0 is a lunge with a
										// 48-pixel-wide box. 1 fires a Bullet at direction * 8 px
										// per frame and pauses 12 frames. 2 is a hop. Each
										// triggers only when the hero is roughly within 32 px in
										// front.
										switch(enemy1.variant)
										{
										case 0:
											if(hero3.pixelY + 16 > enemy1.pixelY && hero3.pixelY < enemy1.pixelY + 24 && hero3.pixelY > enemy1.pixelY - 8 && ((hero3.pixelX < enemy1.pixelX && hero3.pixelX > enemy1.pixelX - 32 && enemy1.direction < 0) || (hero3.pixelX > enemy1.pixelX + 30 && hero3.pixelX < enemy1.pixelX + 62 && enemy1.direction > 0)))
											{
												enemy1.state = 5;
												enemy1.width = 48;
												enemy1.animFrame = 72;
												enemy1.ySpeed = -4;
												if(hero3.pixelX < enemy1.pixelX)
													enemy1.xSpeed = -4;
												else
													enemy1.xSpeed = 4;
												enemy1.homeY = enemy1.pixelY;
											}
											break;

										case 1:
											if(hero3.pixelY + 16 > enemy1.pixelY - 8 && hero3.pixelY < enemy1.pixelY + 24 && hero3.pixelY > enemy1.pixelY - 8 && ((hero3.pixelX < enemy1.pixelX && hero3.pixelX > enemy1.pixelX - 32 && enemy1.direction < 0) || (hero3.pixelX > enemy1.pixelX + 32 && hero3.pixelX < enemy1.pixelX + 62 && enemy1.direction > 0)))
											{
												enemy1.state = 6;
												enemy1.substate = 12;
												enemy1.animFrame = 72;
												effectList1.add(new Bullet(enemy1.pixelX, enemy1.pixelY, enemy1.direction << 3));
											}
											break;

										case 2:
											if(hero3.pixelY + 16 > enemy1.pixelY - 8 && hero3.pixelY < enemy1.pixelY + 24 && hero3.pixelY > enemy1.pixelY - 8 && ((hero3.pixelX < enemy1.pixelX && hero3.pixelX > enemy1.pixelX - 32 && enemy1.direction < 0) || (hero3.pixelX > enemy1.pixelX + 30 && hero3.pixelX < enemy1.pixelX + 62 && enemy1.direction > 0)))
											{
												enemy1.state = 7;
												enemy1.animFrame = 72;
												enemy1.ySpeed = -4;
												if(hero3.pixelX < enemy1.pixelX)
													enemy1.xSpeed = -4;
												else
													enemy1.xSpeed = 4;
												enemy1.homeY = enemy1.pixelY;
											}
											break;

										default:
											break;
										}
										break;

									case 5:
										if(enemy1.ySpeed < 6)
											enemy1.ySpeed++;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > enemy1.homeY)
										{
											enemy1.pixelY = enemy1.homeY;
											enemy1.width = 24;
											enemy1.animFrame = 0;
											enemy1.frameStep = 24;
											enemy1.state = 0;
											enemy1.substate = 12;
											if(enemy1.direction < 0)
												enemy1.xSpeed = -2;
											else
												enemy1.xSpeed = 2;
											enemy1.ySpeed = 0;
										}
										break;

									case 6:
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										enemy1.state = 0;
										enemy1.substate = 14;
										enemy1.animFrame = 0;
										enemy1.frameStep = 24;
										if(enemy1.direction < 0)
										{
											enemy1.xSpeed = -2;
											break;
										}
										enemy1.xSpeed = 2;
										break;

									case 7:
										if(enemy1.ySpeed < 6)
											enemy1.ySpeed++;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > enemy1.homeY)
										{
											enemy1.pixelY = enemy1.homeY;
											enemy1.animFrame = 0;
											enemy1.frameStep = 24;
											enemy1.state = 0;
											enemy1.substate = 12;
											if(enemy1.direction < 0)
												enemy1.xSpeed = -2;
											else
												enemy1.xSpeed = 2;
											enemy1.ySpeed = 0;
										}
										break;

									case 98:
										enemy1.frameCounter = 3;
										enemy1.ySpeed = -4;
										enemy1.width = 24;
										enemy1.height = 30;
										if(enemy1.direction < 0)
											enemy1.xSpeed = -2;
										else
											enemy1.xSpeed = 2;
										switch(enemy1.variant)
										{
										case 0:
											enemy1.animFrame = 120;
											break;

										default:
											enemy1.animFrame = 96;
											break;
										}
										enemy1.state = 99;
										break;

									case 99:
										if(enemy1.ySpeed < 13)
											enemy1.ySpeed++;
										if(enemy1.frameCounter > 0)
										{
											enemy1.frameCounter--;
										} else
										{
											// pose toggles between 0 and 30 every fourth frame
											// while the sprite falls. It is removed below y 512,
											// the bottom of the map.
											enemy1.pose = 30 - enemy1.pose;
											enemy1.frameCounter = 3;
										}
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > 512)
											enemy1.dying = true;
										break;

									default:
										break;
									}
									// Falling sprites (state 98 and up) no longer touch the hero.
									if(inRange != 0 && enemy1.state < 98)
										enemy1.collidePlayer(effects2, hero3);
									break enemyDone;

								case 1:
									switch(enemy1.state)
									{
									case 0:
										if(hero3.pixelX < enemy1.pixelX)
										{
											enemy1.direction = -1;
											enemy1.pose = 30;
										} else
										{
											enemy1.direction = 1;
											enemy1.pose = 0;
										}
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										enemy1.state = 1;
										enemy1.animFrame = 24;
										enemy1.ySpeed = -8;
										break;

									case 1:
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.ySpeed < 12)
											enemy1.ySpeed++;
										if(enemy1.pixelY >= enemy1.homeY)
										{
											enemy1.pixelY = enemy1.homeY;
											enemy1.substate = 24;
											enemy1.state = 0;
											enemy1.animFrame = 0;
										}
										break;

									case 98:
										enemy1.frameCounter = 3;
										enemy1.ySpeed = -4;
										enemy1.width = 24;
										enemy1.height = 30;
										if(enemy1.direction < 0)
											enemy1.xSpeed = -2;
										else
											enemy1.xSpeed = 2;
										enemy1.animFrame = 48;
										enemy1.state = 99;
										break;

									case 99:
										if(enemy1.ySpeed < 13)
											enemy1.ySpeed++;
										if(enemy1.frameCounter > 0)
										{
											enemy1.frameCounter--;
										} else
										{
											enemy1.pose = 30 - enemy1.pose;
											enemy1.frameCounter = 3;
										}
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > 512)
											enemy1.dying = true;
										break;

									default:
										break;
									}
									if(inRange != 0 && enemy1.state < 99)
										enemy1.collidePlayer(effects2, hero3);
									break enemyDone;

								case 2:
									attackSwitch:
									switch(enemy1.state)
									{
									case 0:
										enemy1.pixelY += 14;
										enemy1.moveOnMap(worldMap1);
										enemy1.pixelY -= 14;
										if(enemy1.xSpeed < 0)
											enemy1.pose = 30;
										else
											enemy1.pose = 0;
										enemy1.animate();
										if(enemy1.delay > 0)
											enemy1.delay--;
										else
											GameCore.randomRange(22, 4);
										if(!enemy1.onGround)
											enemy1.animFrame = enemy1.width << 2;
										else
										if(enemy1.xSpeed == 0)
											enemy1.animFrame = 0;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										// The sprite chases at 6 px per frame when the hero's
										// frameStep is above 3, and at 2 otherwise. It turns when
										// the hero is more than 48 px behind on the left or 32 px
										// on the right.
										if(hero3.frameStep > 3)
										{
											enemy1.turnSpeed = 6;
											if(enemy1.xSpeed < 0)
												enemy1.xSpeed = -enemy1.turnSpeed;
											else
												enemy1.xSpeed = enemy1.turnSpeed;
										} else
										{
											enemy1.turnSpeed = 2;
											if(enemy1.xSpeed < 0)
												enemy1.xSpeed = -enemy1.turnSpeed;
											else
												enemy1.xSpeed = enemy1.turnSpeed;
										}
										if(hero3.pixelX < enemy1.pixelX - 48 && enemy1.xSpeed > 0)
											enemy1.xSpeed = -enemy1.xSpeed;
										else
										if(hero3.pixelX > enemy1.pixelX + 32 && enemy1.xSpeed < 0)
											enemy1.xSpeed = -enemy1.xSpeed;
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										// The attack is re-rolled every time the cooldown expires.
										enemy1.variant = GameCore.randomRange(0, 3);
										switch(enemy1.variant)
										{
										case 0:
											if(hero3.pixelY + 24 > enemy1.pixelY - 8 && hero3.pixelY < enemy1.pixelY + 24 && ((hero3.pixelX < enemy1.pixelX && hero3.pixelX > enemy1.pixelX - 32 && enemy1.direction < 0) || (hero3.pixelX > enemy1.pixelX + 30 && hero3.pixelX < enemy1.pixelX + 62 && enemy1.direction > 0)))
											{
												enemy1.state = 5;
												enemy1.width = 48;
												enemy1.ySpeed = -4;
												if(hero3.pixelX < enemy1.pixelX)
												{
													enemy1.xSpeed = -4;
													enemy1.animFrame = 46;
												} else
												{
													enemy1.xSpeed = 4;
													enemy1.animFrame = 0;
												}
												enemy1.pose = 60;
												break;
											}
											break attackSwitch;

										case 1:
											if(hero3.pixelY + 24 > enemy1.pixelY - 8 && hero3.pixelY < enemy1.pixelY + 24 && ((hero3.pixelX < enemy1.pixelX && hero3.pixelX > enemy1.pixelX - 32 && enemy1.direction < 0) || (hero3.pixelX > enemy1.pixelX + 32 && hero3.pixelX < enemy1.pixelX + 62 && enemy1.direction > 0)))
											{
												enemy1.state = 6;
												enemy1.substate = 12;
												enemy1.animFrame = 96;
												effectList1.add(new Bullet(enemy1.pixelX, enemy1.pixelY, enemy1.direction << 3));
											}
											break attackSwitch;

										case 2:
											if(hero3.pixelY + 24 > enemy1.pixelY - 8 && hero3.pixelY < enemy1.pixelY + 24 && ((hero3.pixelX < enemy1.pixelX && hero3.pixelX > enemy1.pixelX - 32 && enemy1.direction < 0) || (hero3.pixelX > enemy1.pixelX + 30 && hero3.pixelX < enemy1.pixelX + 62 && enemy1.direction > 0)))
											{
												enemy1.state = 7;
												enemy1.animFrame = 72;
												enemy1.ySpeed = -4;
												if(hero3.pixelX < enemy1.pixelX)
												{
													enemy1.xSpeed = -4;
													break;
												}
												enemy1.xSpeed = 4;
												break;
											}
											break attackSwitch;

										default:
											break attackSwitch;
										}
										// Only a plain break out of the variant switch reaches
										// this line, which happens when variant 0 or 2 has just
										// started a jump. The "break attackSwitch" paths leave
										// homeY untouched. States 5 and 7 land back on homeY.
										enemy1.homeY = enemy1.pixelY;
										break;

									case 5:
										if(enemy1.ySpeed < 6)
											enemy1.ySpeed++;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > enemy1.homeY)
										{
											enemy1.pixelY = enemy1.homeY;
											enemy1.width = 24;
											enemy1.animFrame = 0;
											enemy1.frameStep = 24;
											enemy1.state = 0;
											enemy1.substate = 12;
											if(enemy1.direction < 0)
												enemy1.xSpeed = -2;
											else
												enemy1.xSpeed = 2;
											enemy1.ySpeed = 0;
										}
										if(nearRange != 0 && enemy1.delay == 0)
											enemy1.delay = 24;
										break;

									case 6:
										if(enemy1.substate > 0)
											enemy1.substate--;
										else
										{
											enemy1.state = 0;
											enemy1.substate = 14;
											enemy1.animFrame = 0;
											enemy1.frameStep = 24;
											if(enemy1.direction < 0)
												enemy1.xSpeed = -2;
											else
												enemy1.xSpeed = 2;
										}
										if(nearRange != 0 && enemy1.delay == 0)
											enemy1.delay = 24;
										break;

									case 7:
										if(enemy1.ySpeed < 6)
											enemy1.ySpeed++;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > enemy1.homeY)
										{
											enemy1.pixelY = enemy1.homeY;
											enemy1.animFrame = 0;
											enemy1.frameStep = 24;
											enemy1.state = 0;
											enemy1.substate = 12;
											if(enemy1.direction < 0)
												enemy1.xSpeed = -2;
											else
												enemy1.xSpeed = 2;
											enemy1.ySpeed = 0;
										}
										if(nearRange != 0 && enemy1.delay == 0)
											enemy1.delay = 24;
										break;

									case 98:
										enemy1.frameCounter = 3;
										enemy1.ySpeed = -4;
										enemy1.width = 24;
										enemy1.height = 30;
										if(enemy1.direction < 0)
											enemy1.xSpeed = -2;
										else
											enemy1.xSpeed = 2;
										switch(enemy1.variant)
										{
										case 0:
											enemy1.animFrame = 120;
											break;

										default:
											enemy1.animFrame = 96;
											break;
										}
										enemy1.state = 99;
										break;

									case 99:
										if(enemy1.ySpeed < 13)
											enemy1.ySpeed++;
										if(enemy1.frameCounter > 0)
										{
											enemy1.frameCounter--;
										} else
										{
											enemy1.pose = 30 - enemy1.pose;
											enemy1.frameCounter = 3;
										}
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > 512)
											enemy1.dying = true;
										break;

									default:
										break;
									}
									if(inRange != 0 && enemy1.state < 99)
										enemy1.collidePlayer(effects2, hero3);
									break enemyDone;

								case 16:
									switch(enemy1.state)
									{
									case 0:
										if(hero3.pixelX > enemy1.pixelX + 8 && hero3.pixelX + 24 < enemy1.pixelX + 40 && hero3.pixelY >= enemy1.pixelY && hero3.pixelY < enemy1.pixelY + 43 && hero3.onGround)
										{
											if(collectedCount <= 0)
											{
												enemy1.state = 1;
												enemy1.substate = 24;
												hero3.visible = true;
												enemy1.heldX = hero3.pixelX;
											} else
											{
												// State 2 makes the draw pass show message 10 and
												// return to state 0. This repeats while the hero
												// stays inside the box.
												enemy1.state = 2;
											}
										}
										break;

									case 1:
										// For 24 frames the hero is pinned at heldX with no speed.
										// An effect is added every 6th frame.
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											if(enemy1.substate % 6 == 0)
												effects2.add(new Effect(enemy1.pixelX + 18, enemy1.pixelY - 10, 0, 3));
											hero3.visible = true;
											hero3.pixelX = enemy1.heldX;
											hero3.fixedX = hero3.pixelX << 4;
											hero3.xSpeed = 0;
											break;
										}
										enemy1.dying = true;
										break;

									case 5:
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										enemy1.dying = true;
										for(int c = 4; --c >= 0;)
											effects2.add(new Effect(enemy1.pixelX, enemy1.pixelY + (c << 3), 0, 1));

										break;

									case 6:
										// This state waits for the boss bar to read 0 and for the
										// hero to touch the sprite. It then pins the hero like
										// state 1.
										if(inRange != 0 && bossHealth == 0)
										{
											enemy1.state = 1;
											enemy1.substate = 24;
											hero3.visible = true;
											enemy1.heldX = hero3.pixelX;
											enemy1.animFrame = 72;
											enemy1.width = 24;
											enemy1.height = 30;
											enemy1.pixelY += 13;
											for(int c = 6; --c >= 0;)
												effects2.add(new Effect(enemy1.pixelX + 20, enemy1.pixelY + 16, 0, 7));

											effects2.add(new Effect(enemy1.pixelX, enemy1.pixelY + 16, 0, 1));
											effects2.add(new Effect(enemy1.pixelX + 24, enemy1.pixelY + 16, 0, 1));
										}
										break;

									case 7:
										if(bossHealth == 0)
										{
											enemy1.visible = true;
											enemy1.state = 0;
										}
										break;

									default:
										break;
									}
									break enemyDone;

								case 17:
									switch(enemy1.state)
									{
									// States 0 to 3 form a lift that stops at tile 38 on the way
									// up and at tile 36 on the way down. A hero more than 32 px
									// above calls it up, and one more than 24 px below calls it
									// down. Standing on it for 16 frames also sends it on.
									case 0:
										if(hero3.pixelX > enemy1.pixelX - 32 && hero3.pixelX < enemy1.pixelX + 56)
										{
											if(hero3.pixelY < enemy1.pixelY - 32)
												enemy1.state = 1;
											else
											if(hero3.pixelY > enemy1.pixelY + 24)
												enemy1.state = 3;
										}
										enemy1.ySpeed = 0;
										enemy1.xSpeed = 0;
										if(inRange != 0)
										{
											if(enemy1.substate > 0)
												enemy1.substate--;
											else
												enemy1.state = 1;
										} else
										{
											enemy1.substate = 16;
										}
										break;

									case 1:
										if(WorldMap.getTile(enemy1.pixelX >> 4, enemy1.pixelY >> 4) == 38)
										{
											enemy1.state = 2;
											enemy1.substate = 24;
											enemy1.ySpeed = 0;
											break;
										}
										enemy1.ySpeed = -2;
										break;

									case 2:
										enemy1.ySpeed = 0;
										if(hero3.pixelX > enemy1.pixelX - 32 && hero3.pixelX < enemy1.pixelX + 56)
										{
											if(hero3.pixelY < enemy1.pixelY - 32)
												enemy1.state = 1;
											else
											if(hero3.pixelY > enemy1.pixelY + 24)
												enemy1.state = 3;
										}
										if(inRange != 0)
										{
											if(enemy1.substate > 0)
												enemy1.substate--;
											else
												enemy1.state = 3;
										} else
										{
											enemy1.substate = 16;
										}
										break;

									case 3:
										if(WorldMap.getTile(enemy1.pixelX >> 4, enemy1.pixelY >> 4) == 36)
										{
											enemy1.ySpeed = 0;
											enemy1.state = 0;
											enemy1.substate = 24;
											break;
										}
										enemy1.ySpeed = 2;
										break;

									case 4:
										enemy1.xSpeed = 0;
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										enemy1.state = 5;
										break;

									case 5:
										// The horizontal run turns back when tile 37 is one column
										// to the right while it moves left. It also turns when
										// tile 35 is two columns to the right while it moves
										// right. It pauses 24 frames at each end.
										if(WorldMap.getTile((enemy1.pixelX >> 4) + 1, enemy1.pixelY >> 4) == 37)
										{
											enemy1.state = 6;
											enemy1.substate = 24;
											enemy1.xSpeed = 2;
											break;
										}
										enemy1.xSpeed = -2;
										break;

									case 6:
										enemy1.xSpeed = 0;
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										enemy1.state = 7;
										break;

									case 7:
										if(WorldMap.getTile((enemy1.pixelX >> 4) + 2, enemy1.pixelY >> 4) == 35)
										{
											enemy1.xSpeed = -2;
											enemy1.state = 4;
											enemy1.substate = 24;
											break;
										}
										enemy1.xSpeed = 2;
										break;

									default:
										break;
									}
									enemy1.pixelX += enemy1.xSpeed;
									enemy1.pixelY += enemy1.ySpeed;
									// the hero rides along on the platform
									if(inRange != 0 && hero3.fallSpeed >= 0 && hero3.pixelY < enemy1.pixelY && !hero3.onGround)
									{
										// The hero is placed 15 px above the platform top. Adding
										// this frame's ySpeed keeps the hero level with a platform
										// that has just moved.
										hero3.pixelY = enemy1.pixelY - 15 + enemy1.ySpeed;
										hero3.pixelX += enemy1.xSpeed;
										hero3.fixedY = hero3.pixelY << 4;
										hero3.fixedX = hero3.pixelX << 4;
										hero3.fallSpeed = 0;
										hero3.onGround = true;
										// bouncing lets the next frame's jump test treat the
										// platform as ground. The hero physics clears it only at
										// the end of that step, after the jump test has already
										// read it.
										hero3.bouncing = true;
										hero3.falling = false;
									}
									break enemyDone;

								case 19:
									switch(enemy1.state)
									{
									case 0:
										enemy1.updatePhysics();
										enemy1.animate();
										if(inRange != 0)
										{
											effects2.add(new Effect(enemy1.pixelX, enemy1.pixelY, 0, 5));
											// From here on the position is in screen pixels,
											// because the camera offset has been subtracted. State
											// 1 therefore steers toward screenWidth - 48 and
											// finishes inside the top 16-pixel strip.
											enemy1.pixelX -= WorldMap.drawX;
											enemy1.pixelY -= WorldMap.drawY;
											enemy1.xSpeed = 0;
											enemy1.ySpeed = -4;
											enemy1.substate = 12;
											enemy1.state = 1;
										}
										break;

									case 1:
										enemy1.animate();
										if(enemy1.pixelX < GameCore.screenWidth - 48 && enemy1.xSpeed < 4)
											enemy1.xSpeed++;
										else
										if(enemy1.pixelX > GameCore.screenWidth - 48 && enemy1.xSpeed > -4)
											enemy1.xSpeed--;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
										} else
										{
											effects2.add(new Effect(enemy1.pixelX + WorldMap.drawX, enemy1.pixelY + WorldMap.drawY, 0, 5));
											enemy1.substate = 12;
										}
										if(enemy1.pixelY > 0 && enemy1.pixelY < 16)
										{
											enemy1.state = 99;
											enemy1.dying = true;
											hero3.addScore(1);
											hero3.fuel += 4;
											Hero hero4 = hero3;
											// clamp the score to three digits
											if(hero3.score + 1 > 999)
											{
												hero4.score = 999;
												hero4.scoreDigits[0] = 9;
												hero4.scoreDigits[1] = 9;
												hero4.scoreDigits[2] = 9;
											} else
											{
												// This loop body runs exactly once. step starts at 2
												// and becomes 0 after the first pass, so the
												// rightmost digit is raised by one.
												for(int step = 2; step > 0; step = 0)
													hero4.scoreDigits[2]++;

												// Carries run from the rightmost digit leftwards.
												// Example: {1,9,9} becomes {1,9,10}, then {1,10,0},
												// then {2,0,0}. An overflow of the leftmost digit
												// drops it to 0.
												int digit = 3;
												while(--digit >= 0)
												{
													while(hero4.scoreDigits[digit] > 9)
													{
														hero4.scoreDigits[digit] -= 10;
														if(digit > 0)
														{
															hero4.scoreDigits[digit - 1]++;
															continue;
														}
														hero4.scoreDigits[digit] = 0;
													}
												}
												// score is rebuilt from the three digits so the two
												// always agree. {2,0,0} gives 200.
												int factor = 1;
												hero4.score = 0;
												for(int d = 2; d >= 0; d--)
												{
													hero4.score += hero4.scoreDigits[d] * factor;
													factor *= 10;
												}
											}
											if(hero3.fuel > 64)
												hero3.fuel = 64;
										}
										break;

									case 2:
										if(enemy1.substate > 0)
											enemy1.substate--;
										enemy1.animate();
										if(enemy1.ySpeed < 10)
											enemy1.ySpeed++;
										if(enemy1.ySpeed < 0)
										{
											int tx = enemy1.pixelX + 8 + enemy1.xSpeed >> 4;
											int ty = enemy1.pixelY + enemy1.ySpeed >> 4;
											if(tx >= 0 && ty >= 0 && tx <= 63 && ty <= 31 && WorldMap.getTile(tx, ty) <= WorldMap.cacheLeft)
											{
												enemy1.ySpeed = -enemy1.ySpeed;
												enemy1.pixelY = (ty << 4) + 17;
											}
										} else
										{
											int tx = enemy1.pixelX + 8 + enemy1.xSpeed >> 4;
											int ty = enemy1.pixelY + 16 + enemy1.ySpeed >> 4;
											if(tx >= 0 && ty >= 0 && tx <= 63 && ty <= 31 && WorldMap.getTile(tx, ty) <= WorldMap.cacheTop)
											{
												// A negative gravity holds the remaining rebounds
												// and becomes the upward ySpeed on each floor hit.
												// Example: -3 rebounds at -2, then -1, then settles.
												// On the next floor contact at 0 it switches to
												// state 3 for 64 frames.
												if(enemy1.gravity < 0)
												{
													enemy1.gravity++;
												} else
												{
													enemy1.state = 3;
													enemy1.substate = 64;
												}
												enemy1.ySpeed = enemy1.gravity;
												enemy1.pixelY = (ty << 4) - 16;
												if(enemy1.xSpeed < 0)
													enemy1.xSpeed++;
												else
												if(enemy1.xSpeed > 0)
													enemy1.xSpeed--;
											}
										}
										if(enemy1.xSpeed < 0)
										{
											int tx = enemy1.pixelX + enemy1.xSpeed >> 4;
											int ty;
											if((ty = enemy1.pixelY + 8 + enemy1.ySpeed >> 4) >= 0 && ty <= 31)
											{
												if(tx < 0)
												{
													enemy1.pixelX = 0;
													enemy1.xSpeed = -enemy1.xSpeed;
												} else
												if(tx > 63)
												{
													enemy1.pixelX = 1008 - enemy1.width;
													enemy1.xSpeed = -enemy1.xSpeed;
												} else
												if(WorldMap.getTile(tx, ty) <= WorldMap.cacheLeft)
												{
													enemy1.xSpeed = -enemy1.xSpeed;
													enemy1.pixelX = (tx << 4) + (17 - enemy1.xSpeed);
												}
											}
										} else
										{
											int tx = enemy1.pixelX + 16 + enemy1.xSpeed >> 4;
											int ty;
											if((ty = enemy1.pixelY + 8 + enemy1.ySpeed >> 4) >= 0 && ty <= 31)
											{
												if(tx < 0)
												{
													enemy1.pixelX = 0;
													enemy1.xSpeed = -enemy1.xSpeed;
												} else
												if(tx > 63)
												{
													enemy1.pixelX = 1008 - enemy1.width;
													enemy1.xSpeed = -enemy1.xSpeed;
												} else
												if(WorldMap.getTile(tx, ty) <= WorldMap.cacheLeft)
												{
													enemy1.xSpeed = -enemy1.xSpeed;
													enemy1.pixelX = (tx << 4) - (9 + enemy1.xSpeed);
												}
											}
										}
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										// In state 2 the pickup waits until substate reaches 0, so
										// a freshly dropped item cannot be collected immediately.
										if(inRange != 0 && enemy1.substate == 0)
										{
											enemy1.pixelX -= WorldMap.drawX;
											enemy1.pixelY -= WorldMap.drawY;
											enemy1.xSpeed = 0;
											enemy1.ySpeed = -4;
											enemy1.state = 1;
										}
										break;

									case 3:
										enemy1.animate();
										if(enemy1.substate > 0)
											enemy1.substate--;
										else
											enemy1.dying = true;
										// blink faster as the pickup is about to vanish
										if(enemy1.substate < 16)
											enemy1.visible = enemy1.substate % 2 == 0;
										else
										if(enemy1.substate < 32)
											enemy1.visible = enemy1.substate % 8 < 4;
										else
											enemy1.visible = true;
										if(inRange != 0)
										{
											enemy1.pixelX -= WorldMap.drawX;
											enemy1.pixelY -= WorldMap.drawY;
											enemy1.xSpeed = 0;
											enemy1.ySpeed = -4;
											enemy1.state = 1;
										}
										break;

									default:
										break;
									}
									break enemyDone;

								case 20:
									switch(enemy1.state)
									{
									case 0:
										if(inRange != 0)
										{
											if(hero3.xSpeed == 0)
												enemy1.substate++;
											else
												enemy1.substate = 0;
											// The launch speed comes from homeY. The fast gravity
											// of 26 applies as after a short jump. The sprite
											// sinks 7 px for 16 frames.
											hero3.fallSpeed = -enemy1.homeY;
											hero3.onGround = false;
											hero3.falling = true;
											hero3.animTimer = 26;
											enemy1.substate = 16;
											enemy1.state = 1;
											enemy1.pixelY += 7;
											enemy1.height -= 7;
										}
										break;

									case 1:
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										enemy1.state = 0;
										enemy1.pixelY -= 7;
										enemy1.height += 7;
										break;

									default:
										break;
									}
									break enemyDone;

								case 21:
									if(enemy1.state == 0)
									{
										enemy1.updatePhysics();
										if(inRange != 0)
										{
											// The sprite adds one new Enemy per frame for 10
											// frames. It is then removed through "break
											// kindSwitch".
											enemy1.substate = 10;
											enemy1.state = 1;
										}
										break enemyDone;
									}
									if(enemy1.state == 1)
									{
										if(enemy1.substate <= 0)
										{
											enemy1.state = 99;
											break kindSwitch;
										}
										enemy1.substate--;
										GameLoop.sprites.add(new Enemy(enemy1.pixelX >> 4, enemy1.pixelY >> 4, 19, 20, 4));
										effects2.add(new Effect(enemy1.pixelX, enemy1.pixelY, 0, 5));
									}
									break enemyDone;

								case 22:
									if(enemy1.state == 0)
									{
										enemy1.animFrame = 0;
										// The map tile under this sprite is 0 while idle and 255
										// while the hero is within the box below it. A hero
										// falling from more than 24 px above resets it.
										WorldMap.setTile(enemy1.pixelX >> 4, enemy1.pixelY >> 4, 0);
										if(hero3.pixelX < enemy1.pixelX + 40 && hero3.pixelX > enemy1.pixelX - 32 && hero3.pixelY > enemy1.pixelY && hero3.pixelY < enemy1.pixelY + 48)
										{
											enemy1.state = 1;
											enemy1.substate = 12;
											enemy1.animFrame = 16;
											WorldMap.setTile(enemy1.pixelX >> 4, enemy1.pixelY >> 4, 255);
										}
										break enemyDone;
									}
									if(enemy1.state == 1)
									{
										if(enemy1.substate > 0)
											enemy1.substate--;
										else
											enemy1.state = 0;
										if(hero3.pixelY < enemy1.pixelY - 24 && hero3.fallSpeed > 0)
											enemy1.state = 0;
										enemy1.animFrame = 16;
										WorldMap.setTile(enemy1.pixelX >> 4, enemy1.pixelY >> 4, 255);
									}
									break enemyDone;

								case 23:
									if(enemy1.variant == 4)
									{
										if(inRange != 0)
										{
											// health works as a once-per-visit flag. It goes from
											// 0 to 99 on entry and back to 0 when the hero leaves.
											// While it is 99, the draw pass shows message `state`.
											if(enemy1.health == 0)
												enemy1.health = 99;
										} else
										{
											enemy1.health = 0;
										}
									}
									break enemyDone;

								case 24:
									if(enemy1.state == 0)
									{
										enemy1.updatePhysics();
										if(inRange != 0)
										{
											enemy1.pixelX -= WorldMap.drawX;
											enemy1.pixelY -= WorldMap.drawY;
											enemy1.xSpeed = 0;
											enemy1.ySpeed = -4;
											hero3.coins++;
											enemy1.state = 1;
											enemy1.substate = 12;
										}
										break enemyDone;
									}
									if(enemy1.state == 1)
									{
										// The coin steers toward x 2..32 at up to 4 px per frame.
										if(enemy1.pixelX < 32 && enemy1.xSpeed < 4)
											enemy1.xSpeed++;
										else
										if(enemy1.pixelX > 2 && enemy1.xSpeed > -4)
											enemy1.xSpeed--;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
										} else
										{
											effects2.add(new Effect(enemy1.pixelX + WorldMap.drawX, enemy1.pixelY + WorldMap.drawY, 0, 5));
											enemy1.substate = 12;
										}
										if(enemy1.pixelY > 0 && enemy1.pixelY < 16)
										{
											enemy1.state = 99;
											break kindSwitch;
										}
									}
									break enemyDone;

								case 25:
									// a respawn puts the falling block back in place
									if(hero3.respawned && enemy1.state != 0)
										enemy1.state = 4;
									switch(enemy1.state)
									{
									case 0:
										// tileX and tileY are shifted right by 4 for tile lookups,
										// so they hold pixel coordinates. The block shakes for 8
										// frames and copies the tile below into its own cell. It
										// then falls and hides past y 496. State 4 restores it and
										// writes tile 16 back.
										if(inRange != 0 && hero3.pixelY < enemy1.pixelY && hero3.onGround)
										{
											enemy1.state = 1;
											enemy1.substate = 8;
										}
										break;

									case 1:
										if(enemy1.substate > 0)
											enemy1.substate--;
										else
										{
											enemy1.state = 2;
											enemy1.ySpeed = 0;
											WorldMap.setTile(enemy1.tileX >> 4, enemy1.pixelY >> 4, WorldMap.getTile(enemy1.tileX >> 4, (enemy1.pixelY >> 4) + 1));
										}
										enemy1.pixelX = enemy1.tileX + GameCore.randomRange(-2, 4);
										break;

									case 2:
										if(enemy1.ySpeed < 12)
											enemy1.ySpeed++;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > 496)
											enemy1.state = 3;
										break;

									case 3:
										enemy1.visible = false;
										break;

									case 4:
										enemy1.state = 0;
										enemy1.pixelX = enemy1.tileX;
										enemy1.pixelY = enemy1.tileY;
										enemy1.visible = true;
										WorldMap.setTile(enemy1.tileX >> 4, enemy1.tileY >> 4, 16);
										break;

									default:
										break;
									}
									break enemyDone;

								case 26:
									switch(enemy1.state)
									{
									case 0:
										// This triggers when the hero is below the sprite within
										// 64 px. The falling sprite deals 32 damage only while it
										// is more than 4 px above the hero.
										if(hero3.pixelX > enemy1.pixelX - 32 && hero3.pixelX + 24 < enemy1.pixelX + 48 && hero3.pixelY > enemy1.pixelY && hero3.pixelY < enemy1.pixelY + 64)
										{
											enemy1.state = 1;
											enemy1.substate = 8;
										}
										break;

									case 1:
										enemy1.pixelX = enemy1.tileX + GameCore.randomRange(-2, 4);
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										enemy1.pixelX = enemy1.tileX;
										enemy1.state = 2;
										break;

									case 2:
										if(enemy1.ySpeed < 12)
											enemy1.ySpeed++;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.pixelY > 496)
											enemy1.dying = true;
										else
										if(WorldMap.getTile(enemy1.pixelX >> 4, enemy1.pixelY >> 4) < WorldMap.cacheLeft)
										{
											enemy1.dying = true;
											effects2.add(new Effect(enemy1.pixelX, enemy1.pixelY - 16, 0, 1));
										}
										if(inRange != 0 && enemy1.state < 99 && enemy1.pixelY < hero3.pixelY - 4)
											hero3.takeHit(32, enemy1.direction);
										break;

									default:
										break;
									}
									break enemyDone;

								case 27:
									switch(enemy1.state)
									{
									case 0:
										enemy1.pixelY -= 8;
										enemy1.moveOnMap(worldMap1);
										enemy1.pixelY += 8;
										if(enemy1.xSpeed < 0)
											enemy1.pose = 72;
										else
											enemy1.pose = 64;
										enemy1.animFrame = 32;
										enemy1.pixelX += enemy1.xSpeed;
										enemy1.pixelY += enemy1.ySpeed;
										if(enemy1.substate > 0)
										{
											enemy1.substate--;
											break;
										}
										// The wander timer re-rolls pauses of 16 to 32 frames or
										// walks of 128 to 192 frames.
										enemy1.substate = GameCore.randomRange(0, 8);
										if(enemy1.substate < 2)
										{
											enemy1.xSpeed = 0;
											enemy1.substate = 16 + GameCore.randomRange(0, 16);
											break;
										}
										if(GameCore.randomRange(0, 16) < 8)
											enemy1.xSpeed = -enemy1.turnSpeed;
										else
											enemy1.xSpeed = enemy1.turnSpeed;
										enemy1.substate = 128 + GameCore.randomRange(0, 64);
										break;

									case 98:
										enemy1.dying = true;
										break;

									case 99:
										break kindSwitch;

									default:
										break;
									}
									break enemyDone;

								default:
									break enemyDone;
								}
								// Only "break kindSwitch" reaches this line: kind 21 after its
								// spawn run, kind 24 on reaching the HUD, and kind 27 in state 99.
								// Every other path leaves through "break enemyDone" and skips the
								// removal.
								enemy1.dying = true;
							} else
							{
								enemy1.dying = true;
							}
						}
						// The boss bar reads kind 2's health after this frame's update.
						if(enemy.kind == 2)
							bossHealth = enemy.health;
						if(enemy.dying)
						{
							// Removing a kind 16 sprite while it is in state 1 ends the level. A
							// kind 19 sprite removed with health 0 lowers collectedCount. Kind 16
							// only captures the hero when collectedCount is 0 or less.
							if(enemy.kind == 16 && enemy.state == 1)
								levelComplete = true;
							if(enemy.kind == 19 && enemy.health == 0 && collectedCount > 0)
								collectedCount--;
							GameLoop.sprites.items[spriteIndex] = null;
							continue;
						}
						int screenX;
						int screenY;
						// carried pickups already hold screen coordinates
						if((enemy.kind == 19 && enemy.state == 1) || (enemy.kind == 24 && enemy.state == 1))
						{
							screenX = enemy.pixelX;
							screenY = enemy.pixelY;
						} else
						{
							screenX = enemy.pixelX - WorldMap.drawX;
							screenY = enemy.pixelY - WorldMap.drawY;
						}
						// The 32-pixel margin keeps partly visible sprites drawn.
						if(screenY < -32 || screenY >= GameCore.screenHeight || screenX < -32 || screenX >= GameCore.screenWidth || !enemy.visible)
							continue;
						// The clip is set to the frame box and then the whole sheet is offset by
						// (animFrame, pose). Anchor 20 is TOP | LEFT.
						GameCore.graphics.setClip(screenX, screenY, enemy.width, enemy.height);
						GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - enemy.animFrame, screenY - enemy.pose, 20);
						if(enemy.kind == 1)
						{
							if(enemy.state == 1)
								screenY -= 12;
							GameCore.graphics.setClip(screenX, screenY, 24, 16);
							if(enemy.pose == 30)
								GameCore.graphics.drawImage(images[4], screenX - 36, screenY - 16, 20);
							else
								GameCore.graphics.drawImage(images[4], screenX - 36, screenY, 20);
						}
						if(enemy.kind == 23)
						{
							screenX += 8;
							screenY += 6;
							GameCore.graphics.setClip(screenX, screenY, 16, 16);
							switch(enemy.variant)
							{
							case 0:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 48, screenY - 16, 20);
								break;

							case 1:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 32, screenY, 20);
								break;

							case 2:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 48, screenY, 20);
								break;

							case 3:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 32, screenY - 16, 20);
								break;

							case 4:
								GameCore.graphics.drawImage(images[enemy.imageIndex], screenX - 64, screenY, 20);
								if(enemy.health == 99)
								{
									displayTimer = 0;
									gameLoop.showMessage(enemy.state);
								}
								break;

							default:
								break;
							}
						}
						if(enemy.kind == 16 && enemy.state == 2)
						{
							enemy.state = 0;
							displayTimer = 0;
							gameLoop.showMessage(10);
						}
					}
				}
				// the hero blinks while invulnerable
				if(gameEngine.shootDelay % 4 < 2)
				{
					// The body is 24 x 15 and drawn 4 px left of pixelX. The head sits 15 px above
					// and bobs 1 px every 8 frames while idle. The 9 x 7 eyes are chosen by
					// vertical motion.
					int faceX = gameEngine.pixelX - WorldMap.drawX - 4;
					int faceY = gameEngine.pixelY - WorldMap.drawY + 1;
					GameCore.graphics.setClip(faceX, faceY, 24, 15);
					GameCore.graphics.drawImage(images[1], faceX - gameEngine.animFrame, faceY - gameEngine.jumpHeight, 20);
					faceY -= 15;
					if(gameEngine.xSpeed == 0 && GameCore.getFrame() % 8 < 4 && gameEngine.onGround)
						faceY++;
					GameCore.graphics.setClip(faceX, faceY, 24, 15);
					if(gameEngine.jumpHeight == 45)
						GameCore.graphics.drawImage(images[0], faceX - gameEngine.animFrame, faceY - 15, 20);
					else
						GameCore.graphics.drawImage(images[0], faceX - gameEngine.animFrame, faceY, 20);
					if(gameEngine.facing > 0)
					{
						faceX += 11;
						faceY += 2;
					} else
					{
						faceX += 4;
						faceY += 2;
					}
					GameCore.graphics.setClip(faceX, faceY, 9, 7);
					if(gameEngine.fallSpeed < 0)
						GameCore.graphics.drawImage(images[0], faceX - 9, faceY - 30, 20);
					else
					if(gameEngine.fallSpeed > 0)
						GameCore.graphics.drawImage(images[0], faceX - 18, faceY - 30, 20);
					else
					if(GameCore.getFrame() % 16 == 0)
						GameCore.graphics.drawImage(images[0], faceX, faceY - 30, 20);
				}
				Layer effectList = GameLoop.effectList;
				int effectIndex = effectList.count;
				while(--effectIndex >= 0)
				{
					Layer effectList2 = GameLoop.effectList;
					int slot = effectIndex;
					Bullet bullet;
					if((bullet = (Bullet)effectList2.items[slot]) != null)
					{
						// The hero's bullet box is 24 x 30 from (pixelX-4, pixelY-14). Only kind 1
						// bullets hurt. Damage is 48 in world 3 level 3 and 8 elsewhere.
						int hx = gameEngine.pixelX - 4;
						int hy = gameEngine.pixelY - 14;
						int by = hy;
						int bx = hx;
						Bullet bullet1 = bullet;
						int touched;
						if(bullet.kind == 1)
						{
							int right = bullet1.posX + bullet1.width;
							int bottom = bullet1.posY + bullet1.height;
							if(bx <= right && bx + 24 >= bullet1.posX && by <= bottom && by + 30 >= bullet1.posY)
							{
								bullet1.dead = true;
								touched = 1;
							} else
							{
								touched = 0;
							}
						} else
						{
							touched = 0;
						}
						if(touched != 0)
						{
							if(GameCore.getWorld() == 3 && GameCore.getLevel() == 3)
								gameEngine.takeHit(48, bullet.facing);
							else
								gameEngine.takeHit(8, bullet.facing);
							bullet.dead = true;
						}
						Bullet bullet2 = bullet;
						if(bullet.speedX < 0)
							bullet2.facing = -1;
						else
							bullet2.facing = 1;
						bullet2.posX += bullet2.speedX;
						bullet2.posY = bullet2.posY;
						int tileX2 = bullet2.posX + (bullet2.width >> 1) >> 4;
						int tileY2 = bullet2.posY + (bullet2.height >> 1) >> 4;
						if(bullet2.posY <= 496 && bullet2.posX >= -16 && bullet2.posX <= 1024 && bullet2.posY >= -16)
						{
							// A bullet lives while its centre tile value is at least cacheLeft and
							// its column is below 61. Its frame toggles between 0 and 14 every 4
							// frames until lifeFrames runs out.
							if(tileX2 < 0 || tileX2 >= 61 || tileY2 < 0 || tileY2 >= 31 || WorldMap.getTile(tileX2, tileY2) >= WorldMap.cacheLeft)
							{
								if(bullet2.bounceTimer > 0)
									bullet2.bounceTimer--;
								else
								{
									bullet2.bounceTimer = 3;
									bullet2.imageOffset += 14;
									if(bullet2.imageOffset > 14)
										bullet2.imageOffset = 0;
								}
								if(bullet2.lifeFrames > 0)
									bullet2.lifeFrames--;
								else
									bullet2.dead = true;
							} else
							{
								bullet2.dead = true;
							}
						} else
						{
							bullet2.dead = true;
						}
						if(bullet.dead)
						{
							GameLoop.effectList.items[effectIndex] = null;
							continue;
						}
						int screenX = bullet.posX - WorldMap.drawX;
						int screenY;
						if((screenY = bullet.posY - WorldMap.drawY) >= -24 && screenY < GameCore.screenHeight && screenX >= -24 && screenX < GameCore.screenWidth)
						{
							GameCore.graphics.setClip(screenX, screenY, bullet.width, bullet.height);
							GameCore.graphics.drawImage(images[bullet.imageIndex], screenX - bullet.imageOffset, screenY, 20);
						}
					}
				}
				effectsUpdate();
				// Screens 128 px wide or narrower use the small icons from images[4]. Wider
				// screens use the images[9] banner.
				if(GameCore.screenWidth < 129)
				{
					GameCore.graphics.setClip(2, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], -22, -10, 20);
					if(gameEngine.coins < 10)
					{
						GameCore.graphics.setClip(14, 2, 8, 16);
						// digitImage is a strip of 8-pixel glyphs, and digit d is drawn by
						// shifting the strip left by d * 8. For coins 10 to 19 the tens glyph is
						// fixed at 1 (offset 14 - 8). For 13, the 3 is drawn at 22 - 24.
						GameCore.graphics.drawImage(GameCore.digitImage, 14 - (gameEngine.coins << 3), 2, 20);
					} else
					{
						GameCore.graphics.setClip(22, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, 22 - ((gameEngine.coins - 10) << 3), 2, 20);
						GameCore.graphics.setClip(14, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, 6, 2, 20);
					}
					int centerX = (GameCore.screenWidth >> 1) - 24;
					GameCore.graphics.setClip(centerX, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], centerX - 24, 2, 20);
					centerX += 14;
					GameCore.graphics.setClip(centerX, 2, 8, 16);
					if(collectedCount < 10)
					{
						GameCore.graphics.drawImage(GameCore.digitImage, centerX - (collectedCount << 3), 2, 20);
					} else
					{
						centerX += 8;
						// Example: 27 draws the 7 and then the 2 just left of it. Values of 100
						// and up keep only the last two digits.
						int ones = collectedCount % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, centerX - (ones << 3), 2, 20);
						centerX -= 8;
						int tens = (collectedCount / 10) % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, centerX - (tens << 3), 2, 20);
					}
					// Three score digits are drawn right to left, with scoreDigits[2] rightmost.
					int digitX = GameCore.screenWidth - 10;
					int digitIdx = 3;
					while(--digitIdx >= 0)
					{
						GameCore.graphics.setClip(digitX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, digitX - (gameEngine.scoreDigits[digitIdx] << 3), 2, 20);
						digitX -= 8;
					}
					digitX -= 12;
					GameCore.graphics.setClip(digitX, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], digitX - 24, 2, 20);
					if(GameCore.getWorld() > 3 && bossHealth > 0)
					{
						int barX = GameCore.screenWidth - 20;
						int barY = (GameCore.screenHeight >> 1) - 30;
						GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
						GameCore.graphics.setColor(190, 0, 0);
						// The 64-pixel bar fills from the bottom. bossHealth 40 starts the fill at
						// barY + 24.
						GameCore.graphics.fillRect(barX, barY + 64 - bossHealth, 8, bossHealth);
						GameCore.graphics.setColor(0, 0, 0);
						GameCore.graphics.drawRect(barX, barY, 8, 64);
					}
				} else
				{
					GameCore.graphics.setClip(2, 2, 35, 24);
					GameCore.graphics.drawImage(images[9], 2, 2, 20);
					if(gameEngine.coins < 10)
					{
						GameCore.graphics.setClip(42, 4, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, 42 - (gameEngine.coins << 3), 4, 20);
					} else
					{
						GameCore.graphics.setClip(50, 4, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, 50 - ((gameEngine.coins - 10) << 3), 4, 20);
						GameCore.graphics.setClip(42, 4, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, 34, 4, 20);
					}
					int centerX = (GameCore.screenWidth >> 1) - 24;
					GameCore.graphics.setClip(centerX, 2, 12, 12);
					GameCore.graphics.drawImage(images[4], centerX - 24, 2, 20);
					centerX += 14;
					GameCore.graphics.setClip(centerX, 2, 8, 16);
					if(collectedCount < 10)
					{
						GameCore.graphics.drawImage(GameCore.digitImage, centerX - (collectedCount << 3), 2, 20);
					} else
					{
						centerX += 8;
						int ones = collectedCount % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, centerX - (ones << 3), 2, 20);
						centerX -= 8;
						int tens = (collectedCount / 10) % 10;
						GameCore.graphics.setClip(centerX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, centerX - (tens << 3), 2, 20);
					}
					int digitX = GameCore.screenWidth - 10;
					int digitIdx = 3;
					while(--digitIdx >= 0)
					{
						GameCore.graphics.setClip(digitX, 2, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, digitX - (gameEngine.scoreDigits[digitIdx] << 3), 2, 20);
						digitX -= 8;
					}
					digitX -= 32;
					GameCore.graphics.setClip(digitX, 0, 33, 20);
					GameCore.graphics.drawImage(images[9], digitX, -24, 20);
					if(GameCore.getWorld() > 3 && bossHealth > 0)
					{
						int barX = GameCore.screenWidth - 20;
						int barY = (GameCore.screenHeight >> 1) - 30;
						GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
						GameCore.graphics.setColor(190, 0, 0);
						GameCore.graphics.fillRect(barX, barY + 64 - bossHealth, 8, bossHealth);
						GameCore.graphics.setColor(0, 0, 0);
						GameCore.graphics.drawRect(barX, barY, 8, 64);
						barY -= 34;
						barX -= 6;
						GameCore.graphics.setClip(barX, barY, 24, 34);
						GameCore.graphics.drawImage(images[9], barX - 35, barY, 20);
					}
				}
				// The text panel waits until the level intro has finished.
				if(displayTimer > 0 && delay == 0)
				{
					displayTimer--;
					Panel.setBounds(4, boxY, GameCore.screenWidth - 8, bonusCount);
					TextLayout.initViewport();
					Panel.draw(GameCore.graphics, GameCore.panelFont);
					GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					GameCore.graphics.setColor(0, 0, 0);
					TextLayout.drawWrapped(texts[0], GameCore.graphics);
				}
				if(delay > 0)
				{
					delay--;
					int msgX = (GameCore.screenWidth >> 1) - 16;
					int msgY = (GameCore.screenHeight >> 1) - 32;
					GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					GameCore.graphics.setColor(0, 0, 0);
					if(langCode == "ru" || langCode == "po" || langCode == "it" || langCode == "cz")
					{
						ScrollText.draw(GameCore.graphics, fontImage);
					} else
					if(compactLayout || dirty)
					{
						ScrollText.draw(GameCore.graphics, fontImage);
					} else
					{
						Dialog.draw(GameCore.graphics);
					}
					if(GameCore.getWorld() == 4)
					{
						msgY += 8;
						if(compactLayout)
						{
							int textX = (GameCore.screenWidth >> 1) - ((texts[9].toString().length() << 4) >> 1);
							GameCore.graphics.setClip(textX, msgY, 8, 16);
							GameCore.graphics.drawImage(GameCore.digitImage, textX - (GameCore.getLevel() << 3), msgY, 20);
							drawText(texts[9], -1, msgY);
						} else
						{
							drawCenteredText(texts[9].toString(), -1, msgY);
						}
					} else
					{
						// The intro reads level, separator glyph, world + 1.
						GameCore.graphics.setClip(msgX, msgY, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, msgX - (GameCore.getLevel() << 3), msgY, 20);
						msgX += 8;
						GameCore.graphics.setClip(msgX, msgY, 16, 8);
						GameCore.graphics.drawImage(GameCore.digitImage, msgX - 32, msgY - 28, 20);
						msgX += 16;
						GameCore.graphics.setClip(msgX, msgY, 8, 16);
						GameCore.graphics.drawImage(GameCore.digitImage, msgX - ((GameCore.getWorld() + 1) << 3), msgY, 20);
					}
					if(delay == 0)
					{
						dirty = true;
						// When the intro ends, string 17 is loaded. ScrollText is used when length
						// * 16 fits the screen and the language is not in the list. Otherwise
						// Dialog is used. dirty records which one is in use.
						texts[9] = new StringBuffer(((GameCore) this).getText((new StringBuffer("/loc_")).append(langCode).toString(), 17));
						if(texts[9].length() << 4 > GameCore.screenWidth)
							dirty = false;
						if(langCode == "ru" || langCode == "po" || langCode == "it" || langCode == "cz")
							dirty = false;
						if(dirty)
						{
							ScrollText.resetIndex();
							ScrollText.addLine(new StringBuffer(((GameCore) this).getText((new StringBuffer("/loc_")).append(langCode).toString(), 17)));
						} else
						{
							Dialog.open();
							Dialog.setText(new StringBuffer(((GameCore) this).getText((new StringBuffer("/loc_")).append(langCode).toString(), 17)));
						}
					}
				}
				if(gameEngine.lockTimer > 0 && gameEngine.coins == 0)
				{
					GameCore.font.getHeight();
					Panel.setBounds(0, (GameCore.screenHeight >> 1) - 24, GameCore.screenWidth, (GameCore.font.getHeight() << 1) + 16);
					Panel.draw(GameCore.graphics, GameCore.panelFont);
					GameCore.graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					GameCore.graphics.setColor(0, 0, 0);
					if(dirty)
					{
						ScrollText.initLayout();
						ScrollText.draw(GameCore.graphics, fontImage);
					} else
					{
						Dialog.reset();
						Dialog.draw(GameCore.graphics);
					}
					// After the physics decrement, this runs on the last locked frame. It switches
					// to screen 0 with nextScreen 56 and mode 55.
					if(gameEngine.lockTimer == 1)
					{
						GameCore core = this;
						if(compactLayout)
						{
							ScrollText.resetIndex();
							ScrollText.addLine(new StringBuffer(core.getText((new StringBuffer("/loc_")).append(langCode).toString(), 18)));
						} else
						{
							Dialog.open();
							Dialog.setText(new StringBuffer(core.getText((new StringBuffer("/loc_")).append(langCode).toString(), 18)));
						}
						GameCore.inMenu = false;
						GameCore.playing = true;
						mode = 55;
						GameCore.nextScreen = 56;
						GameCore.setScreen(0);
					}
				}
				if(levelComplete)
				{
					GameLoop gameLoop1 = this;
					GameCore.setScreen(0);
					GameCore.nextScreen = 56;
					WorldMap.scrollTo(0, 256);
					hints[0] = new StringBuffer(((GameCore) gameLoop1).getText("/loc_uk", 12));
					if(langCode == "ru" || langCode == "it" || langCode == "po" || langCode == "cz")
						hints[1] = new StringBuffer(((GameCore) gameLoop1).getText("/loc_uk", 16));
					else
						hints[1] = new StringBuffer(((GameCore) gameLoop1).getText((new StringBuffer("/loc_")).append(langCode).toString(), 16));
					// Bonus is added as score * 5 plus coins * 100. Score 40 and 3 coins add 200
					// and 300.
					if(gameEngine.score < 0)
						gameEngine.score = 0;
					collectedCount = 0;
					gameLoop1.frameCounter = 0;
					gameEngine.addScore(gameEngine.score * 5);
					gameEngine.addScore(gameEngine.coins * 100);
					gameEngine.updateScore();
					// The text reads as level, dot, world + 1. Level 2 of world 0 gives "2.1".
					hints[2] = new StringBuffer(".");
					hints[2].insert(0, GameCore.getLevel());
					hints[2].append(GameCore.getWorld() + 1);
					// The panel is a centred 128 x 64 box, 40 px down on wider screens and 20 px
					// down otherwise.
					if(GameCore.screenWidth > 128)
						Panel.setBounds((GameCore.screenWidth >> 1) - 64, 40, 128, 64);
					else
						Panel.setBounds((GameCore.screenWidth >> 1) - 64, 20, 128, 64);
					mode = 60;
				}
			}
			catch(Exception ex)
			{
				System.out.println((new StringBuffer("GAMELOOP_ERROR_RENDERING: ")).append(ex).toString());
			}
		}
	}
}
