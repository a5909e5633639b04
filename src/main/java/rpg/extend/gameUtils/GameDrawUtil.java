/*
 * Static helpers for the game screens: drawing text, bars, digit sprites and translucent panels,
 * saving and loading three save slots, and parsing packed resource bytes. A translucent panel
 * first goes through setFill, which fills one of two ARGB row buffers. drawBufferA or drawBufferB
 * then sets the clip and passes that buffer to drawBufferRegion and drawBufferRows.
 * parseHighlights must run on a string before drawHighlightedText, which colors the positions
 * recorded in highlightIndexes. loadResources must run before anything draws from hudSprites or
 * digitSprites, which stay null until then.
 */
package rpg.extend.gameUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import module.ekernel.animation.Animation;
import module.ekernel.sptset.midp2image.SpriteSet;
import module.utils.DataUtil;
import rpg.basic.util.RandomUtil;
import rpg.extend.game.GameData;
import rpg.extend.game.GameScene;

public class GameDrawUtil
{
    public static SpriteSet hudSprites  = null;

    public static SpriteSet digitSprites = null;

    public static Animation[] animations = null;

    /**
     * This is static and parseHighlights does not reset it, so an opening marker left unclosed
     * keeps highlighting on into the next string parsed.
     */
    public static boolean inHighlight = false;
    /**
     * Positions are stored as Strings, so lookups use String.valueOf of the index.
     */
    public static Vector highlightIndexes = new Vector();
    
    private static SaveRecords saveStore = new SaveRecords();
    
    /**
     * Per-slot preview data, indexed by slot 0 to 2; slotMembers holds four flags per slot.
     */
    public static boolean[][] slotMembers = new boolean[3][4];
    public static int[] slotHours = new int[3];
    public static int[] slotSceneId = new int[3];
    public static int[] slotMinutes = new int[3];
    public static int[] slotLevel = new int[3];
    
    public static boolean[] slotSaved = new boolean[3];
    
    /**
     * Pixels the scrolling text has moved up; starting at the font height puts the first line just
     * inside the bottom of the area.
     */
    private static int scrollOffset = RandomUtil.fontHeight;
    static int scrollTick = 0;

    public static final int[] hpBarColors = { 0xFF5A4A, 0xCE2921, 0x8E202F };
    public static final int[] mpBarColors = { 0x5280F1, 0x2045B7, 0x2045B7 };
    public static final int[] expBarColors = { 0x6CF048, 0x28C61F, 0x05A602 };

    public static int bufferRowsA = 30;
    public static int bufferRowsB = 10;
    public static int fillColor;
    public static int fillAlpha;
    /**
     * Both buffers are 240 pixels wide; A holds 30 rows and B holds 10, and taller areas are drawn
     * in strips that reuse these rows.
     */
    public static int[] bufferA = new int[240 * bufferRowsA];
    public static int[] bufferB = new int[240 * bufferRowsB];
    /**
     * Together with fillColor and fillAlpha, this records the last setFill call so that a repeat
     * can return early.
     */
    private static int fillTarget;
    private static int blinkTick;

    public GameDrawUtil()
    {
    }

    public static void loadResources()
    {
        hudSprites = SpriteSet.load("/res/spt.bin", 81, 1);
        digitSprites = SpriteSet.load("/res/spt.bin", 82, 1);
        animations = new Animation[5];
        for (int i = 0; i < animations.length; ++i)
        {
            animations[i] = Animation.load("/res/ani.bin", i + 51, 1);
        }
    }
    
    // Strips the \u2018 and \u2019 markers and records the indexes of the characters between them.
    public static String parseHighlights(String string)
    {
    	StringBuffer t = new StringBuffer();
    	int m = 0;

    	int i;
		highlightIndexes.removeAllElements();
    	for (i = 0; i < string.length(); ++i)
    	{
    		char ch = string.charAt(i);
			if ("\u2018".equals(String.valueOf(ch)))
			{
				++m;
				inHighlight = true;
			}
			else if ("\u2019".equals(String.valueOf(ch)))
			{
				++m;
				inHighlight = false;
			}
			else
			{
				t.append(ch);
				if (inHighlight)
				{
					// The index subtracts the markers skipped so far: for a‘bc’d the result is
					// abcd, and b and c are stored as 1 and 2.
					highlightIndexes.addElement(String.valueOf(i-m));
				}
			}
		}

    	return t.toString();
	}
    
    // Draws up to charLimit characters on a grid; returns true once the whole text is shown.
    public static final boolean drawHighlightedText(Graphics g, final int startX, final int startY, final int charSpace, final int lineSpace, final String text, final int charLimit, final int charsPerLine, final int color, final int page)
    {
    	// Highlight positions count over the whole text, while text holds one page of two lines;
    	// page 1 with 10 characters per line starts the lookup at 20.
    	int index = page*charsPerLine*2;
    	// Replaces any clip set by the caller with the full 240 by 320 screen.
    	g.setClip(0, 0, 240, 320);
    	g.setColor(color);
        int x = startX;
        int y = startY;

        int length = text.length();
        int N = Math.min(length, charLimit);
        for (int i = 0; i < N; ++i)
        {
        	if (highlightIndexes.contains(String.valueOf(i+index)))
        	{
        		g.setColor(0xFC8C04);
        	}
        	else
        	{
        		g.setColor(color);
        	}
        	
            char c = text.charAt(i);
            // Centers each glyph in its cell: with charSpace 12 and a glyph 8 wide, the shift is
            // 2.
            g.drawChar(c, x + (charSpace - g.getFont().charWidth(c) >> 1), y, (Graphics.LEFT | Graphics.TOP));
            
            // Wraps after every charsPerLine characters, whatever the word boundaries.
            if (((1 + i) % charsPerLine) == 0)
            {
                x = startX;
                y += lineSpace;
            }
            else
            {
                x += charSpace;
            }
        }

        return charLimit >= length;
    }

    public static void applyDarkFill()
    {
    	// Black at 50 percent into buffer B; percentToAlpha turns 50 into alpha 127.
    	setFill(0, 50, 2);
    }

    public static void drawFramedPanel(Graphics g, int y, int h)
    {
        // drawBufferB leaves the clip on this panel, and the lines at y and y + h - 1 fall inside
        // it.
        drawBufferB(g, 0, y, 240, h);
        g.setColor(0x86F2CC);
        g.drawLine(0, y, 240, y);
        g.setColor(0x86F2CC);
        g.drawLine(0, y + h - 1, 240, y + h - 1);
    }

    public static void drawFramedBar(Graphics g, int y, int h)
    {
        drawBufferB(g, 0, y, 240, h);
        g.setColor(0x86F2CC);
        g.drawLine(0, y, 240, y);
        g.setColor(0x86F2CC);
        g.drawLine(0, y + h - 1, 240, y + h - 1);
    }

	public static final void saveSlot(final int slotIndex)
	{
		try
		{

			// The record is built in memory first, so SaveRecords only receives a complete byte
			// array.
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
			
			if (!GameData.getInstance().save(dos, slotIndex)) {
				// A false result from GameData.save becomes an exception, so it takes the same
				// recovery path as a failed write.
				throw new IOException();
			}

			saveStore.saveRecord(byteArrayOutputStream.toByteArray(), slotIndex);
			// Set only once the record is written.
			slotSaved[slotIndex] = true;
		}
		catch (Exception e) {
			e.printStackTrace();
			// The preview that save already changed goes back to what the store holds.
			loadSlotPreview(slotIndex);
		}
	}

	public static final boolean loadSlot(final int slotIndex) {
		try {
			// An empty slot also clears the running game state before false is returned.
			if (!hasSlot(slotIndex)) {
				resetState();
				return false;
			}

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(saveStore.loadRecord(slotIndex));

			DataInputStream dis = new DataInputStream(byteArrayInputStream);

			return GameData.getInstance().load(dis);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A record that cannot be read gives false, as an empty slot does.
		return false;
	}

	public static final boolean loadSlotPreview(final int slotIndex) {
		try {
			if (!hasSlot(slotIndex)) {
				return false;
			}

			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(saveStore.loadRecord(slotIndex));

			DataInputStream dis = new DataInputStream(byteArrayInputStream);
			
			GameData gameData = GameData.getInstance();
			
			// The four reads consume one stream in turn, so their order must follow the record
			// layout.
			gameData.readSlotLevel(dis, slotIndex);
			gameData.readSlotPlayTime(dis, slotIndex);
			gameData.readSlotMembers(dis, slotIndex);
			gameData.readSlotSceneId(dis, slotIndex);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public static final void resetState() {

		GameData.getInstance().resetData();

		GameScene.clearVariables();
	}

    public static final boolean hasAnySave()
    {
        return saveStore.countAllRecords() > 0;
    }

    public static final boolean hasSlot(int slotIndex)
    {
        return saveStore.countRecords(slotIndex) > 0;
    }

    // Scrolls the wrapped text upwards when it does not fit; returns true after a full pass.
    public static boolean drawScrollingText(Graphics g, String text, int x, int y, int height, int color)
    {
            int lineHeight = RandomUtil.fontHeight + 1;
            // Characters per line come from the width left after a margin of x on each side: x 20
            // and charWidth 12 give 200 / 12 = 16.
            String[] lines = RandomUtil.splitLines(text, (240 - (x << 1)) / RandomUtil.charWidth);
            int lineCount = lines.length;
            int visibleLines = height / lineHeight;
            if(lineCount <= visibleLines)
            {
                // Text that fits stays fixed: an offset equal to height puts the first line at y,
                // and the offset is never advanced.
                scrollOffset = height;
            }

            // The clip adds 5 pixels of slack on each side of the text column, so lines outside
            // the area are cut off.
            g.setClip(x - 5, y, 240 - x * 2 + 10, height);
            for(int i = 0; i < lineCount; ++i)
            {
                g.setColor(color);
                g.drawString(lines[i], x, y + height + i * lineHeight - scrollOffset, (Graphics.LEFT | Graphics.TOP));
            }

            g.setClip(0, 0, 240, 320);
            if(lineCount > visibleLines)
            {
                // Traced from tick 0: the offset grows, the tick resets, then counts 1, 2 and 3
                // before the next step, so the text moves one pixel per three calls.
                if(scrollTick % 3 == 0)
                {
                    ++scrollOffset;
                    scrollTick = 0;
                }

                // The pass ends once the last line has gone above the top; the offset restarts at
                // 1, near the bottom, and true is returned for that one call.
                if(scrollOffset > lineHeight * lineCount + height)
                {
                    scrollOffset = 1;
                    return true;
                }

                ++scrollTick;
            }

            return false;

    }

    public static void resetScroll()
    {
        scrollOffset = RandomUtil.fontHeight;
    }

    /**
     * Items are gap pixels apart; a selected index outside the range leaves every item in the
     * plain color.
     */
    public static void drawMenuItems(Graphics g, int x, int y, String[] items, int gap, int selected, int anchor)
    {
        for(int i = 0; i < items.length; ++i)
        {
            if(i == selected)
            {
                g.setColor(0xFFE880);
            }
            else
            {
                g.setColor(0x5FF46D);
            }

            g.drawString(items[i], x, y + i * gap, anchor);
        }
    }

    public static final void drawBar(Graphics g, int x, int y, final int value, final int max, final int type, final int barWidth)
    {
        // The bar is drawn 10 pixels left of the given x.
        x -= 10;

        int[] colors;
        // Only types 1, 2 and 3 have colors; any other type draws nothing.
        switch (type)
        {
            case 1:
            	colors = hpBarColors;
                break;
            case 2:
            	colors = mpBarColors;
                break;
            case 3:
            	colors = expBarColors;
                break;
            default:
                return;
        }

        // Filled length in pixels: 30 of 120 on a 60-wide bar fills 15. max must not be zero.
        final int fillWidth = value * barWidth / max;

        g.setClip(0, 0, 240, 320);

        // Three one-pixel rows, each a white track with its colored fill drawn over the left part.
        for (int i = 0; i < colors.length; ++i)
        {
            g.setColor(0xffffff);
            g.drawLine(x, y, x + barWidth, y);

            g.setColor(colors[i]);
            g.drawLine(x, y, x + fillWidth, y);

            y += 1;
        }
    }

    public static int percentToAlpha(final int percent)
    {
        // Fixed-point scaling of 0 to 100 onto 0 to 255: 50 gives 130560 >> 10 = 127, and 100
        // gives 255.
        return (percent * (255 << 10) / 100) >> 10;
    }

    // Fills buffer 1 (A) or 2 (B) with a translucent ARGB color.
    public static void setFill(final int color, final int alpha, final int type)
    {
        // Repeating the last color, alpha and target does nothing, so calling this every frame
        // costs nothing after the first call.
        if ((fillColor == color) && (fillAlpha == alpha) && (fillTarget == type))
        {
            return;
        }

        fillTarget = type;
        fillColor = color;
        fillAlpha = alpha;

        // color must keep its top byte clear, since the alpha is ORed into bits 24 to 31.
        int argb = fillColor | (percentToAlpha(fillAlpha) << 24);

        // A buffer whose first pixel already holds this ARGB value is not rewritten; a type other
        // than 1 or 2 only updates the stored values.
        if ((bufferA[0] != argb) && (fillTarget == 1))
        {
            for (int i = 0; i < bufferA.length; ++i)
            {
                bufferA[i] = argb;
            }
        }

        if ((bufferB[0] != argb) && (fillTarget == 2))
        {
            for (int i = 0; i < bufferB.length; ++i)
            {
                bufferB[i] = argb;
            }
        }
    }

    public static void drawBufferA(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        drawBufferRegion(g, 0, 240, x, y, w, h, true, 1);
    }

    public static void drawBufferB(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        drawBufferRegion(g, 0, 240, x, y, w, h, true, 2);
    }

    public static void drawBufferRegion(Graphics g, int offset, int stride, int x, int y, int w, int h, boolean alpha, int type)
    {
        // Nothing is drawn for an empty size, or for an area lying wholly left of or above the
        // screen.
        if ((w <= 0) || (h <= 0) || (x + w <= 0) || (y + h <= 0))
        {
            return;
        }

        // Parts off the left or top are cut away: x -10 with w 50 becomes x 0 with w 40. Overflow
        // on the right or bottom is left to the clip.
        if (x < 0)
        {
            w += x;
            x = 0;
        }

        if (y < 0)
        {
            h += y;
            y = 0;
        }

        if (type == 1)
        {
            drawBufferRows(g, offset, stride, x, y, w, h, alpha, bufferRowsA, bufferA);
        }
        else if (type == 2)
        {
            drawBufferRows(g, offset, stride, x, y, w, h, alpha, bufferRowsB, bufferB);
        }
        else
        {
            return;
        }
    }

    // Draws the buffer in strips of at most "rows" lines, since it only holds that many.
    public static void drawBufferRows(Graphics g, int offset, int stride, int x, int y, int w, int h, boolean alpha, int rows, int[] rgb)
    {
        // h 25 with 10 rows draws strips of 10, 10 and 5. Each strip reads the same buffer rows,
        // which setFill fills with one color.
        if (h >= rows)
        {
            for (int i = 0; i < h; i += rows)
            {
                if (i + rows > h)
                {
                    g.drawRGB(rgb, offset, stride, x, y + i, w, h - i, alpha);
                }
                else
                {
                    g.drawRGB(rgb, offset, stride, x, y + i, w, rows, alpha);
                }
            }
        }
        else
        {
            g.drawRGB(rgb, offset, stride, x, y, w, h, alpha);
        }
    }

    // Draws the digits right to left, ending at x.
    public static final void drawNumber(Graphics g, int x, int y, final int value, final int style, final int anchor)
    {
        // Zero gives the loop no digits, so it draws frame style, the zero digit, directly.
        if (value == 0)
        {
            digitSprites.drawFrame(g, x, y, style, anchor);
            return;
        }

        int digit = 0;

        int spriteWidth = digitSprites.getFrameWidth(style);

        // The sign is dropped, so negative values draw as their magnitude.
        int n = (value > 0) ? value : -value;

        while (n > 0)
        {
            digit = n % 10;
            n /= 10;

            // Style 25 packs digits tighter: a 1 by 4 pixels and other digits by 2.
            if (style == 25)
            {
                if (digit == 1)
                {
                    x -= spriteWidth - 4;
                }
                else
                {
                    x -= spriteWidth - 2;
                }
            }
            else
            {
                x -= spriteWidth;
            }

            // Digit frames follow style in order, so frame style + d shows digit d. 42 with width
            // 8 and x 100 draws 2 at 92, then 4 at 84.
            digitSprites.drawFrame(g, x, y, style + digit, anchor);
        }

    }

    public static final void drawFloatingDamage(Graphics g, int[] x, int[] y, int[] damage, int style, int anchor, int cutOff, int[] ily)
    {
        int digit = 0;

        for(int i = 0; i < damage.length; ++i)
        {
            // An entry is drawn while it is above cutOff. When ily is given, it is also drawn
            // while its y exceeds ily[i] and is less than 20 pixels past cutOff.
            if(y[i] < cutOff || (ily != null && y[i] - ily[i] > 0 && y[i] < cutOff + 20))
            {
                // A zero entry draws the style's zero digit, and the later entries are still drawn.
                if(damage[i] == 0)
                {
                    digitSprites.drawFrame(g, x[i], y[i], style, anchor);
                    continue;
                }

                int n = (damage[i] > 0) ? damage[i] : -damage[i];
                while(n > 0)
                {
                    // x[i] moves left in place by one frame width per digit, so after the call it
                    // holds the number's left edge.
                    x[i] -= digitSprites.getFrameWidth(style);

                    digit = n % 10;
                    n /= 10;

                    digitSprites.drawFrame(g, x[i], y[i], style + digit, anchor);
                }
            }
        }
    }

    public static final boolean isBlinkOn(final int period)
    {
        ++blinkTick;
        // Period 2 from tick 0 gives true, false, false, true on successive calls: period calls
        // on, then period calls off.
        return blinkTick % (period << 1) < period;
    }

    public static final void drawBlinkingSprite(Graphics g, int x, int y, int index)
    {
        // The sprite rises 2 pixels during the on phase.
        int offset = isBlinkOn(2)?2:0;
        hudSprites.drawFrame(g, x, y - offset, index, 0);
    }

    // Draws up to five digits right to left from x; padZero adds a leading zero to a single digit.
    public static int drawNumberWith(Graphics g, SpriteSet sprites, int x, int y, int value, int baseFrame, boolean padZero)
    {
        int frame = baseFrame;
        if(value < 0)
        {
            // Negative values clamp to 0.
            value = 0;
        }

        // At most five digits are drawn; higher digits of larger values are not.
        for(int i = 0; i < 5; ++i)
        {
            int digit = value % 10;
            value /= 10;
            // Each digit sits one pixel left of the previous one.
            x -= sprites.getFrameWidth(frame + digit) + 1;
            sprites.drawFrame(g, x, y, frame + digit, 0);
            if(value == 0)
            {
                // padZero only acts when the value has a single digit: 7 draws as 07.
                if(padZero && i < 1)
                {
                    x -= sprites.getFrameWidth(baseFrame) + 1;
                    sprites.drawFrame(g, x, y, baseFrame, 0);
                }

                // Returns the left edge of the leftmost digit drawn.
                return x;
            }
        }

        return x;
    }
    
    public static int countDigits(int value)
    {
        int count;
        count = 0;

        // 0 and negative values give a count of 0.
        for(int n = value; n > 0; ++count)
        {
            n /= 10;
        }

        return count;
    }

    public static void drawTime(Graphics g, int x, int y, int hours, int minutes, int baseFrame)
    {
        SpriteSet sprites = digitSprites;
        // Frame 59 of digitSprites is drawn as the colon.
        byte colonFrame = 59;
        int frame = baseFrame;
        int colonX;
        int ones;
        // drawNumberWith draws leftward from its x. So the tens digit ends at x, and the ones
        // digit ends 1.5 frame widths further right, where the colon starts; with width 8, that is
        // x + 12.
        if (hours < 10)
        {
            drawNumberWith(g, sprites, x, y, 0, frame, false);
            colonX = x + sprites.getFrameWidth(frame) * 3 / 2;
            drawNumberWith(g, sprites, colonX, y, hours, frame, false);
        }
        else
        {
            ones = hours % 10;
            drawNumberWith(g, sprites, x, y, hours / 10, frame, false);
            colonX = x + sprites.getFrameWidth(frame) * 3 / 2;
            drawNumberWith(g, sprites, colonX, y, ones, frame, false);
        }

        sprites.drawFrame(g, colonX, y, colonFrame, 0);
        // Minutes start after the colon's width plus another 1.5 digit widths, and are laid out
        // the same way as the hours.
        int minutesX = colonX + sprites.getFrameWidth(colonFrame) + sprites.getFrameWidth(frame) * 3 / 2;
        if (minutes < 10)
        {
            drawNumberWith(g, sprites, minutesX, y, 0, frame, false);
            drawNumberWith(g, sprites, minutesX + sprites.getFrameWidth(frame) * 3 / 2, y, minutes, frame, false);
        }
        else
        {
            ones = minutes % 10;
            drawNumberWith(g, sprites, minutesX, y, minutes / 10, frame, false);
            drawNumberWith(g, sprites, minutesX + sprites.getFrameWidth(frame) * 3 / 2, y, ones, frame, false);
        }

    }

    private static int arrowTick = 0;
    private static final String[] arrowLabels = new String[]{"<", ">"};

    public static void drawArrows(Graphics g, int x, int y, int gap)
    {
            // The tick reaches 5 on every fifth call; only then are the arrows drawn 4 pixels
            // further apart, and the count restarts.
            if(++GameDrawUtil.arrowTick / 5 == 1) {
                gap += 4;
                GameDrawUtil.arrowTick = 0;
            }

            g.setColor(0xffffff);
            g.drawString(GameDrawUtil.arrowLabels[0], x - gap / 2, y, Graphics.TOP | Graphics.RIGHT);
            g.drawString(GameDrawUtil.arrowLabels[1], x + gap / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    public static byte[] readResource(String path) {
        try {
            // path.getClass() is String.class, so an absolute path such as /res/... is resolved
            // from the root of the class path.
            InputStream is = path.getClass().getResourceAsStream(path);
            // Read to the end, since available() and one read need not give the whole resource.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            is.close();
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads entry fileID from a pack: a count, then a table of offsets, then the data.
    public static byte[] extractEntry(byte[] src, int fileID) {
        // Traced with 3 entries and offsets 0, 10, 25: entry 1 starts at 10 and is 25 - 10 = 15
        // bytes long. It is copied from 10 + 16, since offsets count from the end of the 4 + 3 * 4
        // byte table.
        int cursor = 0;
        int offsetBegin = 0, offsetEnd = 0;
        int fileCount = readInt(src, cursor, 4);
        cursor += 4;
        for (int i = 0; i < fileCount; i++) {
            if (i == fileID) {
                offsetBegin = readInt(src, cursor, 4);
            } else if (i == fileID + 1) {
                offsetEnd = readInt(src, cursor, 4);
                offsetEnd -= offsetBegin;
            }
            cursor += 4;
        }
        byte[] data = new byte[offsetEnd];
        System.arraycopy(src, offsetBegin + cursor, data, 0, offsetEnd);
        return data;
    }

    public static String loadTextHeader(String dataPath, int id, int[] header) {
        byte[] data = null;
        String res = null;
        try {
            // A failed load is printed and leaves data null, so the method returns null and header
            // is unchanged.
            data = DataUtil.loadEntry(dataPath, id);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        if (data != null) {
            // header needs room for five values: one 2-byte field, then four single bytes.
            header[0] = readInt(data, 0, 2);
            header[1] = readInt(data, 2, 1);
            header[2] = readInt(data, 3, 1);
            header[3] = readInt(data, 4, 1);
            header[4] = readInt(data, 5, 1);
            // The stored length is in bytes, two per character; the characters follow from byte 8
            // as 2-byte little-endian values.
            int charLen = readInt(data, 6, 2) / 2;
            char[] dst = new char[charLen];
            for (int i = 0; i < charLen; i++) {
                dst[i] = (char) readInt(data, 8 + i * 2, 2);
            }
            data = null;
            res = new String(dst);
            dst = null;
        }

        return res;
    }

    // Little-endian read; the most significant byte keeps its sign.
    public static int readInt(byte[] data, int index, int byteLen) {
        // Bytes {0x34, 0x12} give 0x1234; with {0xFF, 0xFF}, the top byte's sign makes the result
        // -1.
        int result = 0;

        for (int i = byteLen - 1; i >= 0; --i) {
            result = result << 8;

            if (i == byteLen - 1) {
                result |= (int) data[i + index];
            } else {
                result |= ((int) data[i + index]) & 0xFF;
            }
        }
        return result;
    }
}
