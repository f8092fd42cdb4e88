/*
 * Wraps one number tile: its bitmap is drawn at a fixed top-left point, tested against touch
 * points and can be rescaled in place, while number_flag is kept for callers.
 */
package com.syleno.casual.raceto25;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BmpNumbers {
	public Bitmap bmpNumber;
	private MainGame m_mainGame;
	public int number_flag;
	private float m_x=0, m_y=0;
	
	public BmpNumbers(MainGame mainGame, Bitmap bmpNumber, float x, float y, int number_flag) {
		m_mainGame=mainGame;
		this.number_flag=number_flag;
		this.bmpNumber=bmpNumber;
		m_x=x;
		m_y=y;
	}
	
	public void onDraw(Canvas canvas) {
		canvas.drawBitmap(bmpNumber, m_x, m_y, null);
	}
	
	/**
	 * Edges are exclusive, so a tile at x=10 that is 40 px wide accepts only 10 < x < 50.
	 */
	public boolean isCollision(float x, float y) {
        return x > m_x && x < m_x + bmpNumber.getWidth() &&
               y > m_y && y < m_y + bmpNumber.getHeight();
    }
	
	public void sizedChanged(int w, int h) {
		bmpNumber = Bitmap.createScaledBitmap(bmpNumber, w, h, true);
	}
}
