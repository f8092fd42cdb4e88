package com.syleno.casual.raceto25;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.List;

/**
 * SpecialEffect class
 */
public class SpecialEffect {

	/** The list to which this effects belongs to. */
	private List<SpecialEffect> m_temps;
	/** The bitmap used for this effect. */
	private Bitmap m_bmp;
	/** The number of frames of animation in the effect. */
	private int frameNr;
	/** The current frame. */
	private int currentFrame = 0;
	/** The width of a single frame. */
	public int spriteWidth;
	/** The height of the bitmap. */
	public int spriteHeight;
	/** The X-coordinate of the top-left of the image. */
	private int m_x;
	/** The Y-coordinate of the top-left of the image. */
	private int m_y;
	/** The amount of time to stay between animation frames. */
	private int framePeriod;
	/** The time of the last frame update. */
	private long frameTicker;

	/**
	 * The rect of where to copy the bitmap from.
	 */
	private Rect sourceRect;

	/**
	 * The constructor method. Default action is to have the effect cycle only
	 * once before removing itself.
	 * 
	 * @param temps
	 *            The list to which these effects belong to.
	 * @param gameView
	 *            The game view.
	 * @param newX
	 *            The X-coordinate of where to draw the effect in pixels.
	 * @param newY
	 *            The Y-coordinate of where to draw the effect in pixels.
	 * @param bmp
	 *            The bitmap to use for this effect.
	 * @param fps
	 *            The frames per second for the animation.
	 * @param frameCount
	 *            The number of frames for the animation.
	 */
	public SpecialEffect(List<SpecialEffect> temps,
			MainGame.GameView gameView, float newX, float newY, Bitmap bmp,
			int fps, int frameCount) {

		this.m_bmp = bmp;
		m_temps = temps;

		this.frameNr = frameCount;

		// The bitmap is a horizontal strip of equal frames. At 400 px wide with 4 frames, each
		// frame is 100 px. A frameCount of 0 throws ArithmeticException.
		spriteWidth = m_bmp.getWidth() / frameCount;
		spriteHeight = m_bmp.getHeight();

		sourceRect = new Rect(0, 0, spriteWidth, spriteHeight);

		// Integer division: 20 fps gives 50 ms per frame, 3 fps gives 333 ms, and 0 throws.
		framePeriod = 1000 / fps;
		frameTicker = 0l;

		// Centres the frame on (newX, newY). A 100x60 frame at (200,150) gets its top-left at
		// (150,120).
		this.m_x = (int) (newX - spriteWidth / 2);
		this.m_y = (int) (newY - spriteHeight / 2);
	}

	/**
	 * The effect update method.
	 */
	private void update() {

		// check when the last frame was displayed and if it is time to cycle
		// again
		long gameTime = System.currentTimeMillis();
		if (gameTime > frameTicker + framePeriod) {
			frameTicker = gameTime;
			// increment the frame
			currentFrame++;
			if (currentFrame >= frameNr) {
				// remove this effect from the list once it has cycled through
				// all its frames
				m_temps.remove(this);
			}
		}

		// define the section of the image that should be used in this
		// animation cycle
		sourceRect.left = currentFrame * spriteWidth;
		// The source window slides one frame width per step, so frame 2 of 100 px frames covers x
		// 200 to 300.
		sourceRect.right = sourceRect.left + spriteWidth;
	}

	public void sizedChanged(int w, int h) {
		// Scales the whole strip and cuts its frames from it anew. The draw position stays as
		// computed from the original bitmap.
		m_bmp = Bitmap.createScaledBitmap(m_bmp, w, h, true);
		spriteWidth = m_bmp.getWidth() / frameNr;
		spriteHeight = m_bmp.getHeight();
		sourceRect.bottom = spriteHeight;
	}
	
	public void onDraw(Canvas canvas) {

		update();

		// The destination rect for what the current frame should occupy
		Rect destRect = new Rect(m_x, m_y, m_x + spriteWidth, m_y
				+ spriteHeight);
		
		canvas.drawBitmap(m_bmp, sourceRect, destRect, null);
	}
}
