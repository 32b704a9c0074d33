/*
 * Reveals a string one character at a time in a black box near the top of the screen, then fades
 * the box out and reports done. start resets all state; each update turns elapsed milliseconds
 * into counted stepChar calls. stepChar advances charIndex and the cursor, adds pauses and finally
 * lowers alpha. draw lays out the revealed prefix from scratch each time, applying "[x]" colour
 * and image codes and the shared scrollOffset. skip sets a flag that the next update uses to
 * reveal almost all the text at once.
 */
package Rich;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TypewriterBox {


    private int left, top, right, bottom, cursorX, cursorY;

    private String text;

    private Image[] images = null;

    /**
     * Number of characters revealed so far; draw renders text[0..charIndex).
     */
    private int charIndex;

    /**
     * Steps that only let time pass without revealing anything.
     */
    private int pauseTicks;

    /**
     * Zero or negative: the amount the text has scrolled up once the cursor reached the last line.
     */
    private int scrollOffset;

    /**
     * Drops from 255 to 0 during the fade; it scales the border, cursor and text colours.
     */
    private int alpha;

    private int blinkTicks;
    private boolean cursorVisible;

    private boolean wrapped;

    private Font font;

    private int lineDelay = 4;

    /**
     * The cursor toggles every blinkPeriod+1 steps, which is 3 steps with the value 2.
     */
    private int blinkPeriod = 2;


    private GameFlow owner;



    private long startTime = 0;
    /**
     * One counted step is allowed per msPerChar of elapsed time, and charCount holds the number of
     * counted steps taken so far.
     */
    private long msPerChar = 80;
    private int charCount = 0;

    private boolean skipRequested = false;

    /**
     * Indexed by the codes 'A'..'Q' in draw; its 17 rows cover exactly that range.
     */
    private int palette[][] = {
        { 255, 255, 255 },
        { 127, 127, 127 },
        { 255,   0,   0 },
        {   0, 255,   0 },
        {   0,   0, 255 },
        { 255, 255,   0 },
        { 255,   0, 255 },
        {   0, 255, 255 },
        { 127,   0,   0 },
        {   0, 127,   0 },
        {   0,   0, 127 },
        { 127, 127,   0 },
        { 127,   0, 127 },
        {   0, 127, 127 },
        { 255, 127, 127 },
        { 127, 255, 127 },
        { 127, 127, 255 },
    };

    public TypewriterBox(GameFlow owner, Font font)
    {
        this.owner = owner;
        left = 4;
        top = 4;
        this.font = font;
        right = BaseCanvas.screenWidth - 4;
        // This starting bottom lies below the screen, but start always calls setRows, which clamps
        // it.
        bottom = (BaseCanvas.screenHeight * 3) / 2;
    }

    void clear()
    {
        images = null;
        text = null;
    }

    void setRows(int rows)
    {
        // Example: font height 12 and 3 rows give bottom = 4 + 3*13 + 4 = 47, clamped to 4 px
        // above the screen's bottom.
        bottom = top + rows * (font.getHeight() + 1) + 4;
        if(bottom > BaseCanvas.screenHeight - 4)
            bottom = BaseCanvas.screenHeight - 4;
    }

    void start(String str, Image[] i, int rows)
    {
        setRows(rows);
        skipRequested = false;
        text = str;
        wrapped = false;
        images = i;
        charIndex = 0;
        // Two pause steps pass before the first character appears.
        pauseTicks = 2;
        scrollOffset = 0;
        alpha = 255;
        blinkTicks = blinkPeriod;
        cursorVisible = true;
        cursorX = left;
        cursorY = top;
        charCount = 0;
        startTime = System.currentTimeMillis();
    }

    /**
     * When the next line would cross bottom, the cursor stays on the last line and everything
     * scrolls up one line instead.
     */
    private void advanceLine(int leftOffset, int heightRes)
    {
        cursorX = leftOffset;
        cursorY += heightRes;
        if(cursorY + heightRes > bottom)
        {
            cursorY -= heightRes;
            scrollOffset -= heightRes;
        }
    }

    void update()
    {
        if(text == null)
            return;
        
        
        // Stops one character short of the end; stepping past pauses is fine because they do not
        // move charIndex.
        if(skipRequested)
        {
            while(charIndex + 1 < text.length())
                stepChar();
            skipRequested = false;
        }
        
        // Example: 250 ms after start with charCount 0, the loop steps until 80*4 = 320 passes
        // 250, so 4 counted steps run.
        long timeToPause = msPerChar * charCount;
        long curTime = System.currentTimeMillis() - startTime;
        // always advance at least one step per update
        if(curTime < timeToPause)
            curTime = timeToPause + 1;
        // Newlines, letter codes and blink-only steps leave charCount unchanged, so the loop keeps
        // going through them. After a skip, charCount runs ahead of the clock, so each update
        // advances one counted step.
        while(timeToPause < curTime)
        {
            stepChar();
            timeToPause = msPerChar * charCount;
            // The fade has ended and the box is done.
            if(text == null)
                break;
        }
    }

    private void stepChar()
    {
        if(text == null)
            return;


        if(blinkTicks > 0)
            blinkTicks--;
        else
        {
            blinkTicks = blinkPeriod;
            cursorVisible = !cursorVisible;
        }


        // Pause steps are counted, so they take msPerChar each.
        if(pauseTicks > 0)
        {
            pauseTicks--;
            charCount++;
            return;
        }


        if(charIndex >= text.length())
        {
            // fade out once all text has been shown
            if(alpha <= 0)
            {
                alpha = 0;
                text = null;
                return;
            }
            // Example: alpha goes 255, 215, …, 15, then 0, and the step after that clears text.
            alpha -= 40;
            if(alpha < 0)
                alpha = 0;
            charCount++;
        }
        else
        {
            int charWidth = 0;
            int lineHeight = (font.getHeight() + 1);

            char c = text.charAt(charIndex);
            charIndex++;

            if(c == '\n')
            {
                // After an automatic wrap, a newline does not add a second line break.
                if(!wrapped)
                    advanceLine(top, lineHeight);
                pauseTicks = lineDelay;
            }
            else
            {
                // "[x]" escape sequence
                if(c == '[' && charIndex + 1 < text.length() && text.charAt(charIndex + 1) == ']')
                {
                    // charIndex already points past '[', so format is the code character; adding 2
                    // skips it and the ']'.
                    char format = text.charAt(charIndex);
                    charIndex += 2;


                    // Letter codes take no width and no counted step; only 'Z' adds a pause.
                    if(format >= 'A' && format <= 'Z')
                    {
                        if(format == 'Z')
                            pauseTicks = lineDelay;
                        return;
                    }
                    // Digit codes take the width of the matching image.
                    int index = format - '0';
                    if(images != null && index < images.length)
                        charWidth = images[index].getWidth();

                }
                else
                {
                    charWidth = font.charWidth(c);
                    wrapped = false;
                }
                // A character that overflows moves to the next line with its own width. The second
                // check breaks the line early when the 6 px cursor block would not fit.
                cursorX += charWidth;
                charCount++;
                if(cursorX > right)
                    advanceLine(top + charWidth, lineHeight);
                if(cursorX + 6 > right)
                {
                    advanceLine(top, lineHeight);
                    wrapped = true;
                }
            }

            // Waits 8 steps before the fade begins.
            if(charIndex >= text.length())
                pauseTicks = lineDelay * 2;
        }
    }

    boolean isDone()
    {
        return text == null;
    }

    void draw(Graphics g)
    {
        if(text == null)
            return;

        int x = left;
        // scrollOffset shifts every line up, and lines that end up above top are skipped.
        int y = top + scrollOffset;
        int lineHeight = (font.getHeight() + 1);


        g.setColor(0);
        g.fillRect(left - 1, top - 1, right - left + 2, bottom - top + 2);

        // The border fades from red to black along with alpha.
        g.setColor(alpha, 0, 0);
        g.drawRect(left - 1, top - 1, (right - left) + 1, (bottom - top) + 1);


        g.setColor(alpha, alpha, alpha);
        if(cursorVisible)
            g.fillRect(cursorX, cursorY, 6, lineHeight);


        for(int i = 0; i < charIndex;)
        {
            char c = text.charAt(i);
            i++;


            if(c == '\n')
            {
                x = left;
                y += lineHeight;
                if(y + lineHeight > bottom)
                    break;
                continue;
            }


            // "[x]" escape: 'A'..'Q' select a palette colour, '0'..'9' insert an image
            if(c == '[' && (i + 1 < charIndex) && text.charAt(i + 1) == ']')
            {
                char format = text.charAt(i);
                if(format == 'Z')
                {
                    i += 2;
                    continue;
                }


                if(format >= 'A' && format <= 'Q')
                {
                    // Example: palette red 255 at alpha 135 gives 255*135/255 = 135.
                    int colorIndex = format - 'A';
                    if(colorIndex < palette.length)
                    g.setColor(
                            (palette[colorIndex][0]*alpha/255),
                            (palette[colorIndex][1]*alpha/255),
                            (palette[colorIndex][2]*alpha/255));
                }
                else if(format >= '0' && format <= '9')
                {

                   int index = format - '0';
                     if (images != null && index < images.length)
                     {
                         int imageWidth = images[index].getWidth();

                         // Images and characters are anchored on their right edge, so x is
                         // advanced first and then used as that edge.
                         x += imageWidth;


                         if(x > right)
                         {
                             // Wrapping puts the item at the start of the next line, so x becomes
                             // left plus its width.
                             x = left + imageWidth;
                             y += lineHeight;
                             if(y + lineHeight > bottom)
                                 break;
                         }


                         // Lines scrolled above the box are laid out but not drawn.
                         if(y >= top)
                             g.drawImage(images[index], x, y, Graphics.TOP | Graphics.RIGHT);
                     }
                }
                i += 2;
                continue;
            }


            int charWidth = font.charWidth(c);
            x += charWidth;


            if(x > right)
            {
                x = left + charWidth;
                y += lineHeight;
                if(y + lineHeight > bottom)
                    break;
            }


            if(y >= top)
                g.drawChar(c, x, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    void skip()
    {
        if(text == null)
            return;
        // Acted on by the next update call; nothing changes if no text is showing.
        skipRequested = true;
    }
}
