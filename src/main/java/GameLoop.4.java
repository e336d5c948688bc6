import engine.GameCore;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import menu.MenuList;
import menu.MenuPanel;
import app.ui.GradientPainter;
import app.ui.Layer;
import ui.NameEntry;
import app.ui.RecordBuffer;
import app.ui.TextLayout;
import game.map.WorldMap;

public final class GameLoop extends GameCore implements Runnable {
	private static int levelCounter;
	private static StringBuffer texts[] = new StringBuffer[21];

	private static Hero gameEngine;
	private static boolean musicEnabled = true;
	private static int volume = 80;

	private static int arrowOffset;
	private static boolean compactLayout;
	private static int highScoreCount;
	private static int selectedIndex = -1;
	private static int bonusCount;

	private static String langCode;
	private static Image images[];
	private static Layer effectList;
	static Layer sprites;
	private static Layer effects;
	private static int[] highScores;
	private static String[] highScoreNames;
	private static String playerName;

	public static void init() {
		GameCore.prepare();
		clearLists();
	}

	private static void clearLists() {
		effects.clear();
		sprites.clear();
		effectList.clear();
		// Runs after the lists drop their references, so the collector can reclaim the removed
		// items.
		System.gc();
	}

	private static void drawCenteredText(String text, int x, int y) {
		int textWidth = GameCore.font.stringWidth( text);
		int startX = (GameCore.width >> 1) - (textWidth >> 1);

		// Resets the clip, since earlier drawing may leave a narrow one. The text is always
		// centred horizontally; width 176 and text width 60 start at x 58.
		GameCore.graphics.setClip(0, 0, GameCore.width, GameCore.height);
		GameCore.graphics.drawString(text, startX, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Writes five score/name pairs, then player name, music flag, volume and selected index.
	 * Whatever reads this store must read the fields in exactly this order. Every failure is
	 * swallowed, so a failed save leaves the previous record as it was.
	 */
	private static void saveRecords() {
		RecordBuffer recordBuffer = new RecordBuffer("jansheep");


		try {
			for (int i = 0; i < 5; i++) {
				recordBuffer.writer.writeInt(highScores[i]);
				recordBuffer.writer.writeUTF(highScoreNames[i]);
			}

			recordBuffer.writer.writeUTF(playerName);
			recordBuffer.writer.writeBoolean(musicEnabled);
			recordBuffer.writer.writeInt(volume);
			recordBuffer.writer.writeInt(selectedIndex);

			try {
				try {
					byte recordData[] = recordBuffer.buffer.toByteArray();
					// Opening without create fails when the store does not exist yet. The fallback
					// then creates it and adds the data as its first record.
					RecordStore recordStore = RecordStore.openRecordStore(recordBuffer.storeName,
							false);
					recordStore.setRecord(1, recordData, 0, recordData.length);
					recordStore.closeRecordStore();
				} catch (Exception openEx) {
					byte recordData[] = recordBuffer.buffer.toByteArray();
					RecordStore recordStore = RecordStore.openRecordStore(recordBuffer.storeName, true);
					recordStore.addRecord(recordData, 0, recordData.length);
					recordStore.closeRecordStore();
				}
			} catch (Exception addEx) {

			} finally {
				try {
					recordBuffer.writer.close();
					recordBuffer.buffer.close();
				} catch (Exception ioEx) {
				}

			}
		} catch (Exception ioEx) {
		}
	}

	private void layoutMenu() {
		System.gc();
		if (GameCore.font.getHeight() > 15) {
			// Keeps at least 16 pixels for the bottom line when the font is shorter.
			levelCounter = GameCore.height - GameCore.font.getHeight();
		} else {
			levelCounter = GameCore.height - 16;
		}

		GameCore.setDelay(300);
		System.gc();
		MenuPanel.backColor = 0xffffff;
		MenuPanel.textColor = 0x303030;
		if (GameCore.height < 200) {
			MenuPanel.setBounds(0, 64, GameCore.width, GameCore.height - 88);
		} else {
			MenuPanel.setBounds(0, 64, GameCore.width, GameCore.height - 172);
		}
		setLangCode();
		// Only widths above 160 turn on the compact layout.
		if (GameCore.width > 128 && GameCore.width > 160) {
			compactLayout = true;
		} else {
			compactLayout = false;
		}
		if (langCode == "ru" || langCode == "po" || langCode == "cz") {
			compactLayout = false;
		}
		// fall back to the plain menu when a line is too wide for the screen
		if (!buildMenu()) {
			compactLayout = false;
			buildMenu();
		}
		arrowOffset = 0;
		if (musicEnabled && GameCore.state != 50) {
			playMusic(0, false);
		}
		GameCore.paused = false;
		GameCore.setDelay(0);
		GameCore.state = 1;
	}

	private boolean buildMenu() {
		GameCore.needsRedraw = true;
		boolean fits = true;

		if (compactLayout) {
			ScrollText.resetIndex();
			ScrollText.initLayout();
			if (GameCore.newRecord) {
				ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 6)));
			} else {
				ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 1)));
			}
			// Allows 16 pixels per character. A 10-character line needs 160 pixels and fits a
			// 176-wide screen; 12 characters (192) clears the flag.
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.width) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 2)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.width) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 3)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.width) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 4)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.width) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 10)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.width) {
				fits = false;
			}
		} else {
			MenuList.reset();
			MenuList.clear();
			if (GameCore.newRecord) {
				MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 6)));
			} else {
				MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 1)));
			}
			MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 2)));
			MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 3)));
			MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 4)));
			MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 10)));
		}
		texts[0] = new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 7));
		if (musicEnabled) {
			if (compactLayout) {
				texts[0].append(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 9));
			} else {
				// volume shown as a row of bars
				switch (volume) {
					case 20:
						texts[0].append("|");
						break;
					case 40:
						texts[0].append("||");
						break;
					case 60:
						texts[0].append("|||");
						break;
					case 100:
						texts[0].append("||||");
						break;
					default:
						break;
				}
			}
		} else {
			texts[0].append(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 8));
		}
		if (compactLayout) {
			ScrollText.addLine(texts[0]);
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.width) {
				fits = false;
			}
			ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 5)));
			if (ScrollText.lines[ScrollText.getLastIndex()].length() << 4 > GameCore.width) {
				fits = false;
			}
		} else {
			MenuList.addItem(texts[0]);
			MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/mnu_").append(langCode).toString(), 5)));
		}
		return fits;
	}

	private static void updateParticles() {
		// Walks backwards because finished effects are nulled in place. Slots are never compacted,
		// so empty entries must be skipped.
		for (int i = effects.count; --i >= 0;) {
			Effect effect;
			if ((effect = (Effect) effects.items[i]) != null) {
				// maxSpeed counts down ticks. When it reaches 0 it is reloaded from acceleration
				// and the frame advances by baseOffset.
				effect.maxSpeed--;

				if (effect.maxSpeed == 0) {
					effect.maxSpeed = effect.acceleration;
					effect.frameIndex += effect.baseOffset;
					switch (effect.kind) {
						case 5:
							effect.frameIndex = 40;
							// Steps of 16 hide the effect once past 48; starting from 0 that is
							// the fourth step.
							effect.duration += 16;
							if (effect.duration > 48) {
								effect.hidden = true;
							}
							break;
						case 1:
							effect.frameIndex = 0;
							effect.duration += 12;
							if (effect.duration > 60) {
								effect.hidden = true;
							}
							break;
						case 6:
							if (effect.frameIndex > 72) {
								effect.hidden = true;
							}
							break;
						case 0:
							if (effect.phase == 0) {
								effect.phase = 1;
								effect.velocityY = 4;
								effect.maxSpeed = 8;

							}
							break;
						// Kinds without a case here end when their countdown first expires.
						default:
							effect.hidden = true;
					}
				}
				switch (effect.kind) {
					case 2:
						// Slows drift on every even tick until both velocities are 0, then lets
						// the countdown expire on the next tick.
						if (effect.maxSpeed % 2 == 0) {
							if (effect.velocityX > 0) {
								effect.velocityX--;
							} else if (effect.velocityX < 0) {
								effect.velocityX++;
							}
							if (effect.velocityY < 0) {
								effect.velocityY++;
							}
							if (effect.velocityX == 0 && effect.velocityY == 0)
								effect.maxSpeed = 1;
						}
						break;
					case 4:
						// Gravity is capped at 12 pixels per tick. Hitting a tile inside the 63 by
						// 31 map bounces the effect up at -6.
						if (effect.velocityY < 12) {
							effect.velocityY++;
						}
						int mapX = (effect.posX + effect.velocityX) >> 4;
						int mapY = (effect.posY + effect.velocityY) >> 4;
						if (mapX >= 0 && mapY >= 0 && mapX < 63 && mapY < 31 &&
								WorldMap.getTile(mapX, mapY) < WorldMap.cacheTop) {
							effect.posY = (mapY >> 4) << 4;
							effect.velocityY = -6;
						}
						break;
					case 3:
						effect.velocityX += effect.flag;
						// Swings horizontal velocity back and forth between -2 and 2.
						if (effect.velocityX == 2 || effect.velocityX == -2) {
							effect.flag = -effect.flag;
						}
						break;
					case 0:
						if (effect.phase == 1) {
							effect.maxSpeed = 8;
							if (effect.velocityY > -3) {
								effect.velocityY--;
							} else {
								effect.phase = 2;
							}
						} else if (effect.phase == 2) {
							if (effect.velocityY < 0) {
								effect.velocityY++;
							} else {
								effect.hidden = true;
							}
						}
						break;
				}
				effect.posX += effect.velocityX;
				effect.posY += effect.velocityY;
				if (effect.hidden) {
					effects.items[i] = null;
				} else {
					int screenX, screenY;
					// Only in state 2 are positions world coordinates that need the map scroll
					// removed.
					if (GameCore.state == 2) {
						screenX = effect.posX - WorldMap.drawX;
						screenY = effect.posY - WorldMap.drawY;
					} else {
						screenX = effect.posX;
						screenY = effect.posY;
					}
					// The -24 margin keeps effects drawn while they are partly off the top or left
					// edge.
					if (screenY >= -24 && screenY < GameCore.height &&
							screenX >= -24 && screenX < GameCore.width) {
						// Clips to one frame, then shifts the sheet by frameIndex and duration so
						// only that frame shows. A negative fadeSpeed selects the spark sheet.
						GameCore.graphics.setClip(screenX, screenY, effect.lifeFrames, effect.frameHeight);
						if (effect.fadeSpeed < 0) {
							GameCore.graphics.drawImage(GameCore.sparkImage, screenX -
									effect.frameIndex, screenY - effect.duration, Graphics.TOP |
									Graphics.LEFT);
						} else {
							GameCore.graphics.drawImage(images[effect.fadeSpeed], screenX -
									effect.frameIndex, screenY - effect.duration,
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
	}

	private void insertHighScore() {
		highScoreCount = 10;

		boolean isNewRecord = false;
		GameCore.newRecord = false;
		gameEngine.finishGame();
		// Scanning from slot 4 down to 0 leaves highScoreCount at the best slot the score
		// qualifies for. A score of 0 never enters, and 10 means no entry.
		for (int i = 4; i >= 0; i--) {
			if (gameEngine.finalScore >= highScores[i] && gameEngine.finalScore > 0) {
				isNewRecord = true;
				highScoreCount = i;
			}
		}
		if (isNewRecord) {
			// Shifts lower entries down one slot from the insert point, dropping the old slot 4.
			for (int i = 3; i >= highScoreCount; i--) {
				highScores[i + 1] = highScores[i];
				highScoreNames[i + 1] = highScoreNames[i];
			}

			highScores[highScoreCount] = gameEngine.finalScore;
			highScoreNames[highScoreCount] = "";
			texts[0] = new StringBuffer(playerName);
			// Pads the name with dots to 9 characters, so "ANN" becomes "ANN......".
			while (texts[0].length() < 9) {
				texts[0].append(".");
			}
			NameEntry.clear();
			NameEntry.text = new StringBuffer(playerName);
			NameEntry.open();
			MenuPanel.setBounds(0, 2, GameCore.width, GameCore.height);
			if (compactLayout) {
				ScrollText.initLayout();
				ScrollText.resetIndex();
				ScrollText.addLine(new StringBuffer(loadText(new StringBuffer().append("/loc_")
						.append(langCode).toString(), 5)));
			} else {
				MenuList.clear();
				MenuList.reset();
				MenuList.addItem(new StringBuffer(loadText(new StringBuffer().append("/loc_").append(langCode).toString(), 5)));
			}
			// This replaces the bounds set a few lines above. It removes eight font heights
			// vertically; a 12-pixel font leaves height minus 96.
			MenuPanel.setBounds(4, GameCore.font.getHeight() << 1, GameCore.width -
					8, GameCore.height - (GameCore.font.getHeight() << 2) - (GameCore.font.getHeight() << 2));
			TextLayout.initViewport();
			GameCore.needsRedraw = true;
			GameCore.state = 58;
		} else {
			layoutMenu();
		}
	}

	private static void drawBackground() {
		GameCore.graphics.setClip(0, 0, GameCore.width, GameCore.height);
		GradientPainter.drawGradient(GameCore.graphics, GameCore.height, GameCore.width, 200);

		int groundY = GameCore.height - 128;
		int tileX = WorldMap.offsetX + GameCore.width;
		// Two extra 64-pixel tiles cover the gap left by the scroll offset; width 176 draws 4.
		for (int i = (GameCore.width >> 6) + 2; --i >= 0;) {
			GameCore.graphics.drawImage(WorldMap.tileImages[4], tileX, groundY, Graphics.TOP | Graphics.LEFT);
			tileX -= 64;
		}
		GameCore.graphics.setColor(0xffffff);
		groundY += 64;

		if ((GameCore.height - 64) + ((64 - WorldMap.drawY) >> 2) > groundY - 16) {
			GameCore.graphics.fillRect(0, groundY, GameCore.width, GameCore.height - groundY);
		}
		groundY = GameCore.height - 64;
		tileX = WorldMap.offsetY + GameCore.width;
		for (int i = (GameCore.width >> 6) + 2; --i >= 0;) {
			GameCore.graphics.drawImage(WorldMap.tileImages[5], tileX, groundY, Graphics.TOP | Graphics.LEFT);
			tileX -= 64;
		}
		GameCore.graphics.setColor(0xb5849c);
		groundY += 64;
		GameCore.graphics.fillRect(0, groundY, GameCore.width, GameCore.height - groundY);
		groundY = GameCore.height - 32;

		for (int i = (GameCore.width >> 4) + 2; --i >= 0;) {
			// Each 16-pixel cell is clipped. The -16 and -64 offsets pick different parts of the
			// tile sheet for the two rows.
			GameCore.graphics.setClip(i << 4, groundY, 16, 16);
			GameCore.graphics.drawImage(WorldMap.tileImages[0], (i << 4) - 16, groundY, Graphics.TOP | Graphics.LEFT);
			GameCore.graphics.setClip(i << 4, groundY + 16, 16, 16);
			GameCore.graphics.drawImage(WorldMap.tileImages[0], (i << 4) - 64, groundY + 16, Graphics.TOP | Graphics.LEFT);
		}

		// bonusCount is zeroed only for this draw, then restored.
		int savedBonus = bonusCount;
		bonusCount = 0;
		drawPointer((GameCore.width >> 1) - 11, GameCore.height - 46, 1);
		bonusCount = savedBonus;
	}
}
