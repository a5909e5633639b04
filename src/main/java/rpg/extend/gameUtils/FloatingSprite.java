/*
 * A falling snowflake. init picks one of three images, a random starting column, and random wind,
 * fall and sway speeds. draw paints the flake and then moves it through update. The sideways
 * motion swings back and forth within the sway range, and the fall wraps back to the top.
 */
package rpg.extend.gameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameScreen;

public class FloatingSprite
{
	private int x;
	private int y;
	private int dx;
	private int dy;
	private int sx;	
	private int sy;
	private int swayRange;
	private Image sprite;
	private int bound;
	
	private static final int[] WIND_SPEEDS = new int[]{2, 3, 4};
	private static final int[] DROP_SPEEDS = new int[]{3, 4, 5};
	private static final int[] SWAY_RANGE = new int[]{50, 70, 90};

	public FloatingSprite()
	{
		this.init();
	}
	
	public void init()
	{
		int r = RandomUtil.randomInt(3, true);
		if (r == 0)
		{
			sprite = GameScreen.snowSmallImage;
		}
		else if (r == 1)
		{
			sprite = GameScreen.snowMidImage;
		}
		else
		{
			sprite = GameScreen.snowBigImage;
		}
		bound = 60;
		// x is a random offset below bound plus bound times a random multiplier, which spreads
		// flakes over 60-pixel columns.
		x = RandomUtil.randomInt(bound, true) + RandomUtil.randomInt(3, true)*bound;
		y = 0;
		
		dx = WIND_SPEEDS[RandomUtil.randomInt(WIND_SPEEDS.length, true)];
		dy = DROP_SPEEDS[RandomUtil.randomInt(DROP_SPEEDS.length, true)];
		sx = 0;
		sy = 0;
		swayRange = SWAY_RANGE[RandomUtil.randomInt(SWAY_RANGE.length, true)];
	}

	public void update()
	{
		x += dx;
		y += dy;
		
		sx += dx;
		sy += dy;
		
		// Reverse the horizontal drift once it has travelled the sway range.
		if (Math.abs(sx) > swayRange)
		{
			dx = -dx;
			
			sx = 0;
			// The counter restarts one step into the new direction, so the next turn comes after
			// another full sway range.
			sx += dx;
		}
		
		if (sy > 320)
		{
			y = 0;
			sy = 0;
		}
	}
	
	public void draw(Graphics g)
	{
		g.drawImage(sprite, x, y, Graphics.TOP|Graphics.LEFT);
		// Painting comes before the move, so each frame shows the position set by the previous
		// update.
		this.update();
	}
}
