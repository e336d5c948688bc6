/**
 * An enemy's shot: it flies level at speedX until it hits a wall or its life runs out, and hurts
 * the hero it touches. It is drawn from images[7] in 14-pixel frames.
 */
public final class Bullet {
	public int kind = 1;
	public int posX;
	public int posY;
	public int speedX;
	public int width = 14;
	public int height = 14;
	public int facing;
	public int frameTimer;
	public int imageOffset;
	public int lifeFrames = 48;
	public int imageIndex = 7;
	public boolean dead;

	/**
	 * Only position and speed are set here; size, image, kind and lifeFrames keep their defaults.
	 * The test places one 24 pixels left of the hero at speed 8.
	 */
	public Bullet(int posX, int posY, int speedX) {
		this.posX = posX;
		this.posY = posY;
		this.speedX = speedX;
	}
}
