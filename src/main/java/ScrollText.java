/*
 * Keeps a static list of up to 16 text lines and draws them as a centred column in a 16x16 bitmap
 * font cut from one sprite sheet. It scrolls so the cursor line stays in view and makes that line
 * wobble. The constructor fills the wave tables that draw needs, and initLayout takes the text box
 * from HudPanel.bounds. resetIndex followed by addLine builds the list and resets the cursor.
 * moveUp and moveDown move the cursor and skip lines whose lineWidths entry is 1.
 */
import widgets.HudPanel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollText {
	public static final StringBuffer[] lines = new StringBuffer[16];

	private static int[] lineWidths = new int[16];
	private static int[] waveOffsets;
	private static int[] waveSteps;

	private static int cursor;
	private static int lastIndex;
	private static int firstVisible;
	private static int visibleCount;
	private static int textY;
	private static int textWidth;
	private static int textHeight;

	public ScrollText() {
		waveOffsets = new int[12];
		waveSteps = new int[12];
		int offset = 0;
		int step = -4;

		int idx = 12;

		// Each column starts one pixel from its neighbour so the bump travels along the line:
		// columns 10 down to 5 start at -4, -3, -2, -1, 0 and 1.
		while (--idx >= 0) {
			waveOffsets[idx] = offset;
			waveSteps[idx] = step;
			offset += step;

			if (offset > 0) {
				step = -1;
			}

			if (offset < -2) {
				step = 1;
			}
		}

	}

	public static final void initLayout() {
		textY = HudPanel.bounds[1] + 8;
		textWidth = HudPanel.bounds[2] - 16;
		textHeight = HudPanel.bounds[3] - 16;
	}

	public static final void resetIndex() {
		lastIndex = -1;
	}

	public static final void addLine(StringBuffer buffer) {
		// lastIndex is -1 after resetIndex, so the first line goes into slot 0.
		lastIndex++;
		lines[lastIndex] = buffer;
		lineWidths[lastIndex] = 0;
		cursor = 0;
		firstVisible = 0;
	}

	public static final int getCursor() {
		return cursor;
	}

	public static final int getLastIndex() {
		return lastIndex;
	}

	public static final boolean moveUp() {
		if (--cursor < 0) {
			cursor = 0;
		}

		// A skipped line makes the call recurse, and at the top it bounces back down instead. The
		// result tells whether the cursor can still go up.
		if (lineWidths[cursor] == 1) {
			if (cursor == 0) {
				moveDown();
			} else {
				moveUp();
			}
		}

		if (cursor > 0) {
			return true;
		}

		return false;
	}

	public static final boolean moveDown() {
		if (++cursor >= lastIndex) {
			cursor = lastIndex;
		}

		if (lineWidths[cursor] == 1) {
			if (cursor == lastIndex) {
				moveUp();
			} else {
				moveDown();
			}
		}

		if (cursor < lastIndex) {
			return true;
		}

		return false;
	}

	/**
	 * This is the vertical position of the cursor row: textY plus 16 per row below firstVisible.
	 * With textHeight 112, visibleCount is 6, so cursor 9 gives firstVisible 3 and textY + 96.
	 */
	public static final int getCursorY() {
		visibleCount = (textHeight - 16) / 16;
		firstVisible = cursor - visibleCount;

		if (firstVisible < 0) {
			firstVisible = 0;
		}

		return textY + ((cursor - firstVisible) << 4);
	}

	public static final void draw(Graphics g, Image sprite) {
		visibleCount = (textHeight - 16) / 16;

		int lineY = textY;

		int charY = 0;

		int yPos = 0;

		firstVisible = cursor - visibleCount;
		if (firstVisible < 0) {
			firstVisible = 0;
		}

		while (charY <= textY + textHeight && firstVisible + yPos <= lastIndex) {
			// Characters are drawn right to left from the end of the line. For a 3-letter line and
			// textWidth 160, xPos starts at 80+24-8 = 96, then goes to 80 and 64.
			int xPos = (textWidth >> 1) + (lines[firstVisible + yPos].toString().length() << 3) - 8;
			int charIdx = lines[firstVisible + yPos].toString().length();

			while (--charIdx >= 0) {
				char ch = lines[firstVisible + yPos].charAt(charIdx);
				charY = lineY;

				// 선택된 줄은 글자마다 물결치듯 흔들린다
				if (firstVisible + yPos == cursor) {
					charY = lineY + waveOffsets[charIdx % 12];
				}

				// The clip isolates one 16x16 cell, and the sheet is shifted so that cell lands on
				// xPos.
				g.setClip(xPos, charY, 16, 16);
				switch (ch) {
					case 'Å':
						g.drawImage(sprite, xPos - 80, charY - 48, Graphics.TOP | Graphics.LEFT);
						break;

					case 'Ö':
						g.drawImage(sprite, xPos - 32, charY - 48, Graphics.TOP | Graphics.LEFT);
						break;

					case 'Ü':
						g.drawImage(sprite, xPos - 48, charY - 48, Graphics.TOP | Graphics.LEFT);
						break;

					case 'ß':
						g.drawImage(sprite, xPos - 64, charY - 48, Graphics.TOP | Graphics.LEFT);
						break;

					case ' ':
						ch = '\0';
						break;

					case '?':
						ch = '\0';
						g.drawImage(sprite, xPos - 112, charY - 48, Graphics.TOP | Graphics.LEFT);
						break;
				}

				if (ch > '@' && ch < 'I') {
					g.drawImage(sprite, xPos - ((ch - 65) << 4), charY, Graphics.TOP | Graphics.LEFT);
				} else if (ch > 'H' && ch < 'Q') {
					g.drawImage(sprite, xPos - ((ch - 73) << 4), charY - 16, Graphics.TOP | Graphics.LEFT);
				} else if (ch > 'P' && ch < 'Y') {
					g.drawImage(sprite, xPos - ((ch - 81) << 4), charY - 32, Graphics.TOP | Graphics.LEFT);
				} else if (ch != 0) {
					g.drawImage(sprite, xPos - ((ch - 89) << 4), charY - 48, Graphics.TOP | Graphics.LEFT);
				}

				xPos -= 16;
			}

			lineY += 16;
			yPos++;
		}

		int idx = 12;

		while (--idx >= 0) {
			// Each draw call moves every column one step, keeping the offsets bouncing between -3
			// and 1.
			waveOffsets[idx] += waveSteps[idx];

			if (waveOffsets[idx] > 0) {
				waveSteps[idx] = -1;
			}

			if (waveOffsets[idx] < -2) {
				waveSteps[idx] = 1;
			}
		}
	}
}
