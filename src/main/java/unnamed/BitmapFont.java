/*
 * Draws text onto a MIDP Graphics by copying fixed-size glyph cells out of up to three font sheet
 * images, and measures text by the same rules without drawing. loadFonts fills the image slots and
 * must run before any drawing. selectFont then sets the shared currentFont and colorIndex, falling
 * back to another loaded slot, and drawChar reads that state for every glyph. drawString walks the
 * text, turning '&' escapes into font changes, wrapping and clipping by counts, and mapping each
 * remaining character to a column and row of the sheet. countLines and countVisibleChars repeat
 * the escape and wrap rules so callers can size text before drawing it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont 
{
	public Image fonts[]; // Здесь лежат изображения шрифтов
	/**
	 * Pixel size of one glyph cell, shared by every slot, so cell (c, r) is read at (c *
	 * charWidth, r * charHeight) in whichever sheet is selected.
	 */
	public int charWidth;
	public int charHeight;
	/**
	 * Index into fonts, 0 to 2, set only by selectFont; slot 0 is the only one tinted with the
	 * palette.
	 */
	public int currentFont;
	/**
	 * Palette entry used only while currentFont is 0; digit escapes set it and every other escape
	 * resets it to 0.
	 */
	public int colorIndex;
	
	/**
	 * Each flag turns on one lookup table in drawString; a character whose table is off is drawn
	 * from cell (0, 0), like any character no table maps.
	 */
	public boolean digitsEnabled;
	public boolean punctuationEnabled;
	public boolean lettersEnabled;
	
	/**
	 * RGB values passed to Graphics.setColor; the digit after '&' is the index, so "&3" tints the
	 * following glyphs with entry 3.
	 */
	public final static int palette[] =
	{
		0xffffff,
		0x2020ff,
		0x00ff00,
		0xff0000,
		0x00b0ff,
		0xf00090,
		0xfff000,
		0xff8000,
		0x8000ff,
		0xC0C0C0
	};
	
	
	/**
	 * Starts with every lookup table on and all three slots empty; nothing can be drawn until
	 * loadFonts has stored at least one image.
	 */
	public BitmapFont()
	{
		// Эти ключи зарезервированы для выбора шрифта
		// 0-9 - первый шрифт с цветом из палитры
		// n - normal font
		// s - small font
		// Остальные ключи закинем в обычный шрифт
		
		digitsEnabled = true;
		punctuationEnabled = true;
		lettersEnabled = true;
		
		fonts = new Image[3];
		
		fonts[0] = null;
		fonts[1] = null;
		fonts[2] = null;
	}
	
	/**
	 * Slot 0 gets the tinted sheet, slot 1 the normal sheet and slot 2 the sheet chosen by the 's'
	 * escape. A null name leaves that slot as it was, so images from an earlier call survive. The
	 * leading slash makes each name an absolute resource path.
	 */
	public final void loadFonts(String colorImageName, String normalImageName, String selectedImageName, int width, int height)
		throws IOException
	{
		// Having at least one loaded slot is what lets selectFont always land on an image. A
		// failing createImage also throws IOException, after any earlier slot in this call has
		// already been replaced.
		if((colorImageName == null) && (normalImageName == null) && (selectedImageName == null))
			throw new IOException("At least on font needed");
		
		if(colorImageName != null)
			fonts[0] = Image.createImage("/" + colorImageName);
		if(normalImageName != null)
			fonts[1] = Image.createImage("/" + normalImageName);
		if(selectedImageName != null)
			fonts[2] = Image.createImage("/" + selectedImageName);
		
		// Cell size is stored only after every image loads, so a throwing call keeps the old size.
		charWidth = width;
		charHeight = height;
		
		// Leaves the object on the normal slot, or its fallback, ready to draw.
		selectFont('n');
	}
	
	/**
	 * Fills only slot 1; if no other slot was loaded earlier, every escape falls back to it
	 * because selectFont skips empty slots.
	 */
	public final void load(String imgName, int width, int height) throws IOException
	{
		loadFonts(null, imgName, null, width, height);
	}
	
	/**
	 * Draws the whole text on one line: -1 turns off each limit, multiline false drops '\n' and
	 * '\r' without starting a new line, and skipLines 0 draws from the first line.
	 */
	public final void drawText(Graphics g, String text, int x, int y)
	{
		drawString(g, text, x, y, -1, -1, -1, false, 0);
	}
	
	/**
	 * After this, fonts itself is null, so loadFonts or drawString with non-null text throws
	 * NullPointerException on this object.
	 */
	public final void release()
	{
		fonts[0] = null;
		fonts[1] = null;
		fonts[2] = null;
		fonts = null;
	}
	
	/**
	 * imgX and imgY are pixel offsets into the current sheet, and x and y are the top-left target.
	 * For slot 0 the cell is filled with the palette colour first and the sheet region is drawn
	 * over it, which leaves the Graphics colour changed for the caller.
	 */
	private void drawChar(Graphics g, int imgX, int imgY, int x, int y)
	{
		// Заливаем квадратик цветом текста
		if(currentFont == 0 )
		{
			g.setColor(palette[colorIndex]);
			g.fillRect(x, y, charWidth, charHeight);
		}
		
		g.drawRegion(fonts[currentFont], imgX, imgY, charWidth, charHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Digits choose slot 0 with that palette entry; 'n' and any unlisted character choose slot 1
	 * and 's' slot 2, each with colour 0.
	 */
	private void selectFont(char identifier)
	{
		switch(identifier)
		{
			case '0':
				currentFont = 0;
				colorIndex = 0;
				break;
			case '1':
				currentFont = 0;
				colorIndex = 1;
				break;
			case '2':
				currentFont = 0;
				colorIndex = 2;
				break;
			case '3':
				currentFont = 0;
				colorIndex = 3;
				break;
			case '4':
				currentFont = 0;
				colorIndex = 4;
				break;
			case '5':
				currentFont = 0;
				colorIndex = 5;
				break;
			case '6':
				currentFont = 0;
				colorIndex = 6;
				break;
			case '7':
				currentFont = 0;
				colorIndex = 7;
				break;
			case '8':
				currentFont = 0;
				colorIndex = 8;
				break;
			case '9':
				currentFont = 0;
				colorIndex = 9;
				break;
			case 'n':
				currentFont = 1;
				colorIndex = 0;
				break;
			case 's':
				currentFont = 2;
				colorIndex = 0;
				break;
			default:
				currentFont = 1;
				colorIndex = 0;
				break;
		}
		
		// Если шрифт не загружен, берём следующий
		for(int i=0; i<2; ++i)
		{
			// Starting at slot s, the loop tests s and s+1 and otherwise ends on s+2 without
			// testing it; that slot is loaded whenever any slot is. Example: only slot 0 loaded
			// and 'n' requested moves 1 to 2 to 0.
			if(fonts[currentFont] == null)
				currentFont = (currentFont + 1) % 3;
			else
				break;
		}
	}
	
	/**
	 * Draws from (x, y), one charWidth per visible character and one charHeight per line.
	 * maxLetters caps drawn characters per line, maxLines stops at that line and lineWidth wraps
	 * after that many characters, each off at -1. multiline lets '\n' or '\r' start a line, and
	 * lines numbered below skipLines are counted but not drawn.
	 */
	public final void drawString(Graphics g, String text, int x, int y, int maxLetters, int maxLines, int lineWidth, boolean multiline, int skipLines)
	{
		// Returns before selectFont, so null text leaves the font state untouched.
		if(text == null) return;
		
		final int width = charWidth;
		final int height = charHeight;
		
		int charX = 0; 
		int charY = 0;
		
		int numChars = 0;
		int numLines = 0;
		
		int drawX = x;
		int drawY = y;
		int i = 0;
		char ch = 0;
		
		// Each call starts on the normal slot whatever the previous call ended with, and the font
		// picked by the last escape stays set afterwards.
		selectFont('n');
		
		for(i = 0; i< text.length(); ++i)
		{
			// '&' plus another character switches font and draws nothing, while "&&" draws one
			// '&'. A lone '&' at the end, or an escape forming the last two characters, ends
			// drawing at once.
			if(text.charAt(i) == '&')
			{
				if(i + 1 == text.length())
					return;
				else
				{
					// For "&&" the index moves to the second '&', which falls through and is drawn
					// from the punctuation table.
					if(text.charAt(i + 1) != '&')
					{
						if(i + 2 == text.length())
							return;
						else
							selectFont(text.charAt(++i));
						
						// Skipping the rest of the body keeps the escape out of numChars, so it
						// takes no width.
						continue;
					}
					else
						++i;
				}
			}
			
			// Line breaks are never drawn; the else branch decides whether they start a new line.
			if((text.charAt(i) != '\n') && (text.charAt(i) != '\r'))
			{
				// Wrapping happens only when another character arrives, so text that exactly fills
				// a line adds no empty line after it.
				if(lineWidth != -1 && numChars >= lineWidth )
				{
					numChars = 0;
					numLines++;
				}
				
				// Checked after wrapping, so the first character of line maxLines ends the loop;
				// with maxLines 2 and lineWidth 4, the ninth visible character stops drawing.
				if(maxLines != -1 && numLines >= maxLines)
					break;
				
				// Hidden characters still count toward numChars so lineWidth wrapping stays in
				// step; with maxLetters 3 and lineWidth 5, each line shows three characters and
				// hides two.
				if(maxLetters != -1 && numChars >= maxLetters)
				{
					numChars++;
					continue;
				}
				
				ch = text.charAt(i);
				
				// Cell (0, 0) is the default for any unmapped character, and a charX still at 0 is
				// how the later tables know nothing matched yet.
				charX = 0;
				charY = 0;
				
				// Возня с кодировками
				
				//цифры и пробел
				if(digitsEnabled)
				{
					// Space takes column 1, digits 1 to 9 columns 2 to 10 and 0 column 11, all on
					// row 0.
					switch(ch)
					{
						case '1':
							charX = 2;charY = 0;
							break;
							
						case '2':
							charX = 3;charY = 0;
							break;
							
						case '3':
							charX = 4;charY = 0;
							break;
							
						case '4':
							charX = 5;charY = 0;
							break;
							
						case '5':
							charX = 6;charY = 0;
							break;
							
						case '6':
							charX = 7;charY = 0;
							break;
							
						case '7':
							charX = 8;charY = 0;
							break;
							
						case '8':
							charX = 9;charY = 0;
							break;
							
						case '9':
							charX = 10;charY = 0;
							break;
							
						case '0':
							charX = 11;charY = 0;
							break;
							
						case ' ':
							charX = 1;charY = 0;
							break;
					}				
				}
				
				// Runs only when the digit table left charX at 0; every digit cell is on row 0, so
				// charX alone shows whether one matched.
				if(punctuationEnabled)
					if(charX == 0) // Мы ничего не меняли
						switch(ch)
					{
							// пунктуация
							case '!':
								charX = 17;charY = 0;
								break;
							case '"':
								charX = 26;charY = 0;
								break;
							case '#':
								charX = 19;charY = 0;
								break;
							case '$':
								charX = 20;charY = 0;
								break;
							case '%':
								charX = 21;charY = 0;
								break;
							case '&':
								charX = 23;charY = 0;
								break;
							case '*':
								charX = 24;charY = 0;
								break;
							case '\'':
								charX = 25;charY = 0;
								break;	
							case '/':
								charX = 12;charY = 0;
								break;
							case '|':
								charX = 13;charY = 0;
								break;
							case '`':
								charX = 15;charY = 0;
								break;
							case '~':
								charX = 16;charY = 0;
								break;
							case '^':
								charX = 22;charY = 0;
								break;
							case '@':
								charX = 18;charY = 0;
								break;
							case '\\':
								charX = 14;charY = 0;
								break;
							// Знаки математики
							case '=':
								charX = 29;charY = 0;
								break;
			
							case '+':
								charX = 30;charY = 0;
								break;
							case '(':
								charX = 31;charY = 0;
								break;
							case ')':
								charX = 32;charY = 0;
								break;
							case '-':
								charX = 27;charY = 0;
								break;
							case '_':
								charX = 28;charY = 0;
								break;
								
							// знаки препинания :
							case ',':
								charX = 28;charY = 1;
								break;
							case ';':
								charX = 26;charY = 1;
								break;
							case ':':
								charX = 27;charY = 1;
								break;
							case '.':
								charX = 29;charY = 1;
								break;
							case '?':
								charX = 30;charY = 1;
								break;
							case '[':
								charX = 31;charY = 1;
								break;
							case ']':
								charX = 32;charY = 1;
								break;
								
								
								// Тут опять математика но уже те кривые скобочки
							case '{':
								charX = 31;charY = 2;
								break;
							case '}':
								charX = 32;charY = 2;
								break;
							case '<':
								charX = 29;charY = 2;
								break;
							case '>':
								charX = 30;charY = 2;
								break;
					}
				// Runs only when both coordinates are still 0, meaning no earlier table matched.
				// Latin capitals fill row 1 and lowercase row 2 from column 0; Cyrillic capitals
				// fill row 3 and lowercase row 4.
				if(lettersEnabled)
					if(charX == 0 && charY == 0) // Мы ничего не меняли
					{
						switch(ch)
						{
							case 'A':
								charX = 0;charY = 1;
								break;
							case 'B':
								charX = 1;charY = 1;
								break;
							case 'C':
								charX = 2;charY = 1;
								break;
							case 'D':
								charX = 3;charY = 1;
								break;
							case 'E':
								charX = 4;charY = 1;
								break;
							case 'F':
								charX = 5;charY = 1;
								break;
							case 'G':
								charX = 6;charY = 1;
								break;
							case 'H':
								charX = 7;charY = 1;
								break;
							case 'I':
								charX = 8;charY = 1;
								break;
							case 'J':
								charX = 9;charY = 1;
								break;
							case 'K':
								charX = 10;charY = 1;
								break;
							case 'L':
								charX = 11;charY = 1;
								break;
							case 'M':
								charX = 12;charY = 1;
								break;
							case 'N':
								charX = 13;charY = 1;
								break;
							case 'O':
								charX = 14;charY = 1;
								break;
								
							case 'P':
								charX = 15;charY = 1;
								break;
							case 'Q':
								charX = 16;charY = 1;
								break;
							case 'R':
								charX = 17;charY = 1;
								break;
							case 'S':
								charX = 18;charY = 1;
								break;
							case 'T':
								charX = 19;charY = 1;
								break;
							case 'U':
								charX = 20;charY = 1;
								break;
							case 'V':
								charX = 21;charY = 1;
								break;
							case 'W':
								charX = 22;charY = 1;
								break;
							case 'X':
								charX = 23;charY = 1;
								break;
							case 'Y':
								charX = 24;charY = 1;
								break;
							case 'Z':
								charX = 25;charY = 1;
								break;
								
								// Здесь маленькие
							case 'a':
								charX = 0;charY = 2;
								break;
							case 'b':
								charX = 1;charY = 2;
								break;
							case 'c':
								charX = 2;charY = 2;
								break;
							case 'd':
								charX = 3;charY = 2;
								break;
							case 'e':
								charX = 4;charY = 2;
								break;
							case 'f':
								charX = 5;charY = 2;
								break;
							case 'g':
								charX = 6;charY = 2;
								break;
							case 'h':
								charX = 7;charY = 2;
								break;
							case 'i':
								charX = 8;charY = 2;
								break;
							case 'j':
								charX = 9;charY = 2;
								break;
							case 'k':
								charX = 10;charY = 2;
								break;
							case 'l':
								charX = 11;charY = 2;
								break;
							case 'm':
								charX = 12;charY = 2;
								break;
							case 'n':
								charX = 13;charY = 2;
								break;
							case 'o':
								charX = 14;charY = 2;
								break;
								
							case 'p':
								charX = 15;charY = 2;
								break;
							case 'q':
								charX = 16;charY = 2;
								break;
							case 'r':
								charX = 17;charY = 2;
								break;
							case 's':
								charX = 18;charY = 2;
								break;
							case 't':
								charX = 19;charY = 2;
								break;
							case 'u':
								charX = 20;charY = 2;
								break;
							case 'v':
								charX = 21;charY = 2;
								break;
							case 'w':
								charX = 22;charY = 2;
								break;
							case 'x':
								charX = 23;charY = 2;
								break;
							case 'y':
								charX = 24;charY = 2;
								break;
							case 'z':
								charX = 25;charY = 2;
								break;
								
								// Третья строка. Заглавные русские
							case '\u0401':
								// U+0401 sits at column 6 between U+0415 and U+0416, so U+0416
								// through U+042F are shifted one column right and end at column
								// 32.
								charX = 6;charY = 3;
								break;
							case '\u0410':
								charX = 0;charY = 3;
								break;
							case '\u0411':
								charX = 1;charY = 3;
								break;
							case '\u0412':
								charX = 2;charY = 3;
								break;
							case '\u0413':
								charX = 3;charY = 3;
								break;
							case '\u0414':
								charX = 4;charY = 3;
								break;
							case '\u0415':
								charX = 5;charY = 3;
								break;
							case '\u0416':
								charX = 7;charY = 3;
								break;
							case '\u0417':
								charX = 8;charY = 3;
								break;
							case '\u0418':
								charX = 9;charY = 3;
								break;
							case '\u0419':
								charX = 10;charY = 3;
								break;
							case '\u041a':
								charX = 11;charY = 3;
								break;
							case '\u041b':
								charX = 12;charY = 3;
								break;
							case '\u041c':
								charX = 13;charY = 3;
								break;
							case '\u041d':
								charX = 14;charY = 3;
								break;
								
							case '\u041e':
								charX = 15;charY = 3;
								break;
							case '\u041f':
								charX = 16;charY = 3;
								break;
							case '\u0420':
								charX = 17;charY = 3;
								break;
							case '\u0421':
								charX = 18;charY = 3;
								break;
							case '\u0422':
								charX = 19;charY = 3;
								break;
							case '\u0423':
								charX = 20;charY = 3;
								break;
							case '\u0424':
								charX = 21;charY = 3;
								break;
							case '\u0425':
								charX = 22;charY = 3;
								break;
							case '\u0426':
								charX = 23;charY = 3;
								break;
							case '\u0427':
								charX = 24;charY = 3;
								break;
							case '\u0428':
								charX = 25;charY = 3;
								break;
							case '\u0429':
								charX = 26;charY = 3;
								break;
							case '\u042A':
								charX = 27;charY = 3;
								break;
							case '\u042B':
								charX = 28;charY = 3;
								break;
							case '\u042C':
								charX = 29;charY = 3;
								break;
							case '\u042D':
								charX = 30;charY = 3;
								break;
							case '\u042E':
								charX = 31;charY = 3;
								break;
							case '\u042F':
								charX = 32;charY = 3;
								break;
								
								// Четвёртая строка. Маленькие русские
							case '\u0430':
								// Row 4 repeats the row 3 layout for U+0430 to U+044F, with U+0451
								// taking column 6.
								charX = 0;charY = 4;
								break;
							case '\u0431':
								charX = 1;charY = 4;
								break;
							case '\u0432':
								charX = 2;charY = 4;
								break;
							case '\u0433':
								charX = 3;charY = 4;
								break;
							case '\u0434':
								charX = 4;charY = 4;
								break;
							case '\u0435':
								charX = 5;charY = 4;
								break;
							case '\u0437':
								charX = 8;charY = 4;
								break;
							case '\u0436':
								charX = 7;charY = 4;
								break;
							case '\u0438':
								charX = 9;charY = 4;
								break;
							case '\u0439':
								charX = 10;charY = 4;
								break;
							case '\u043a':
								charX = 11;charY = 4;
								break;
							case '\u043b':
								charX = 12;charY = 4;
								break;
							case '\u043c':
								charX = 13;charY = 4;
								break;
							case '\u043d':
								charX = 14;charY = 4;
								break;
								
							case '\u043e':
								charX = 15;charY = 4;
								break;
							case '\u043f':
								charX = 16;charY = 4;
								break;
							case '\u0440':
								charX = 17;charY = 4;
								break;
							case '\u0441':
								charX = 18;charY = 4;
								break;
							case '\u0442':
								charX = 19;charY = 4;
								break;
							case '\u0443':
								charX = 20;charY = 4;
								break;
							case '\u0444':
								charX = 21;charY = 4;
								break;
							case '\u0445':
								charX = 22;charY = 4;
								break;
							case '\u0446':
								charX = 23;charY = 4;
								break;
							case '\u0447':
								charX = 24;charY = 4;
								break;
							case '\u0448':
								charX = 25;charY = 4;
								break;
							case '\u0449':
								charX = 26;charY = 4;
								break;
							case '\u044a':
								charX = 27;charY = 4;
								break;
							case '\u044b':
								charX = 28;charY = 4;
								break;
							case '\u044c':
								charX = 29;charY = 4;
								break;
							case '\u044d':
								charX = 30;charY = 4;
								break;
							case '\u044e':
								charX = 31;charY = 4;
								break;
							case '\u044f':
								charX = 32;charY = 4;
								break;
							
							case '\u0451':
								charX = 6;charY = 4;
								break;
								
							default:
								// Здесь надо ничего не изменять :)
								break;
						}
					}
				
				// Строки до skipLines не рисуем, но считаем
				if(skipLines <= numLines)
				{
					// Skipped lines keep their space, so with skipLines 2 the first drawn line
					// appears at y + 2 * charHeight. The source pixel is the cell times the cell
					// size: 'B' at (1, 1) with 8 by 10 cells is read from (8, 10).
					drawChar(g, charX * width, charY * height , drawX + (numChars * width),drawY + (numLines * height));
				}
				
				numChars++;
			}
			else
			{
				// Without multiline a break takes no width and starts no line; with it, "\r\n"
				// starts two lines because each character is handled separately.
				if(multiline)
				{
					numChars = 0;
					numLines++;
				}
			}
		}
	}
	
	/**
	 * Returns how many lines drawString would produce for the same settings without needing any
	 * images, or -1 for null text, and returns maxLines once that limit is hit. Example: "abcdefg"
	 * with lineWidth 3 wraps before 'd' and 'g', giving 3; "ab\ncd" with multiline true gives 2.
	 */
	public static int countLines(String text, int maxLetters, int maxLines, int lineWidth, boolean multiline)
	{
		if(text == null) return -1;
		
		int numChars = 0;
		int numLines = 0;
		int i = 0;
		
		for(i = 0; i< text.length(); ++i)
		{
			// Same escape rules as drawString: the escape character is stepped over without
			// selecting anything, and text ending in an escape returns the count reached so far.
			if(text.charAt(i) == '&')
			{
				if(i + 1 == text.length())
					return numLines + 1;
				else
				{
					if(text.charAt(i + 1) != '&')
					{
						if(i + 2 == text.length())
							return numLines + 1;
						else
							i++;
						
						continue;
					}
					else
						++i;
				}
			}
			
			if((text.charAt(i) != '\n') && (text.charAt(i) != '\r'))
			{
				if(lineWidth != -1 && numChars >= lineWidth )
				{
					numChars = 0;
					numLines++;
				}
				
				if(maxLines != -1 && numLines >= maxLines)
					return numLines;
				
				numChars++;
			}
			else
			{
				if(multiline)
				{
					numChars = 0;
					numLines++;
				}
			}
		}	
		
		// numLines counts breaks, so one more gives the line count; empty text gives 1.
		return numLines + 1;
	}
	
	/**
	 * Each "&&" counts once, other escapes count zero and line breaks count like any character;
	 * null gives -1. Example: "&1ab&&" gives 3.
	 */
	public static int countVisibleChars(String text)
	{
		if(text == null) return -1;
		
		int numChars = 0;
		int i = 0;
		
		for(i = 0; i<text.length(); ++i)
		{
			if(text.charAt(i) == '&')
			{
				if(i + 1 == text.length())
					return numChars;
				else
				{
					if(text.charAt(i + 1) != '&')
					{
						if(i + 2 == text.length())
							return numChars;
						else
							i++;
						
						continue;
					}
					else
						++i;
				}
			}
			
			numChars++;
		}
		
		return numChars;	
	}
}
