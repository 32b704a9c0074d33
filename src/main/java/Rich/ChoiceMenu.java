/*
 * Pops up a centred list of text options with two 24-pixel tap corners at the bottom of the screen
 * that open, confirm or cancel it. The constructor measures the labels to size and centre the box.
 * While the menu is open, the caller moves the selection with selectPrevious/selectNext or passes
 * taps to handlePointer, and calls advanceArrowFrame, draw and repaint each tick. toggleActive
 * marks the menu dirty, so the next repaint covers the whole screen; otherwise only the menu
 * rectangle is repainted.
 */
package Rich;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceMenu {

    private String items[] = null;
    /**
     * Parallel to items and indexed with the same index, so it must be at least as long as items.
     */
    private boolean enabled[] = null;
    private Font font;
    private int left, top, width, height, arrowSize;
    private Image tileImage, arrowImage, cursorImage;
    private static final int CMD_NONE = 0;
    private static final int CMD_UP = 1;
    private static final int CMD_DOWN = 2;
    private static final int CMD_LEFT = 3;
    private static final int CMD_RIGHT = 4;
    private int itemHeight;
    private int selected = 0;
    /**
     * Pointer shift per animation frame: negative values move both pointers toward the label, so
     * the nine frames slide them in by up to 4 px and back out.
     */
    private int arrowOffsets[] =
    {
        0, -1, -2, -3, -4, -3, -2, -1, 0,
    };
    private int arrowFrame = 0;
    private boolean active = false;
    /**
     * Starts true so the first repaint covers the whole screen; toggleActive sets it again on
     * every open or close.
     */
    private boolean dirty = true;

    /**
     * A full-screen repaint is needed once after opening or closing because the corner icons and
     * the area the box covered change too; after that only the box rectangle changes.
     */
    void repaint(Canvas canvas) {
        if (dirty) {
            canvas.repaint(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            dirty = false;
        } else {
            canvas.repaint(left, top, width, height);
        }
    }

    boolean isDirty() {
        return dirty;
    }

    public ChoiceMenu(String options[], boolean canUse[], Image tiles, Image pointer, Font f) throws Exception {

        items = options;
        enabled = canUse;
        // The corner icons are square frames of arrowSize pixels laid side by side in this one
        // strip; draw picks a frame by clipping.
        arrowImage = Image.createImage("/mmm.png");
        tileImage = tiles;
        font = f;
        arrowSize = arrowImage.getHeight();
        cursorImage = pointer;


        int w = 0;
        for (int i = 0; i < items.length; i++) {
            // Empty labels count as zero width without asking the font.
            int newWidth = items[i].length() > 0 ? font.stringWidth(items[i]) : 0;
            if (w < newWidth) {
                w = newWidth;
            }
        }


        // The cursor image holds two pointer frames, one per side. Example: widest label 80 px and
        // a 16 px cursor image give width 112.
        width = w + cursorImage.getWidth() + 16;
        // Font height 12 gives itemHeight 18; with 3 items the height is 3*18+4 = 58, the 4 px
        // leaving room for the border.
        itemHeight = font.getHeight() + 6;
        height = itemHeight * this.items.length + 4;


        // Example: screen width 176 and box width 112 give left = 32.
        left = (BaseCanvas.screenWidth - width) >> 1;
        top = (BaseCanvas.screenHeight - height) >> 1;
    }

    boolean isActive() {
        return active;
    }


    // opens the menu, or closes it and returns the 1-based selected item
    int toggleActive() {
        dirty = true;
        if (active) {
            active = false;
            return selected + 1;
        } else {
            active = true;
            return -1;
        }
    }


    /**
     * Wraps from 0 to the last item, then walks up past disabled items but stops at index 0 even
     * if it is disabled. Example: enabled {true,false,true}, selected 2 moves to 1, which is
     * disabled, so it ends at 0.
     */
    void selectPrevious() {
        selected--;
        if (selected < 0) {
            selected = items.length - 1;
        }
        while (!enabled[selected] && selected > 0) {
            selected--;
        }
    }


    /**
     * Mirror of selectPrevious: it wraps to 0 and skips disabled items downward, stopping at the
     * last index.
     */
    void selectNext() {
        selected++;
        if (selected >= items.length) {
            selected = 0;
        }
        while (!enabled[selected] && selected + 1 < items.length) {
            selected++;
        }
    }


    /**
     * Runs only while the menu is open and cycles through the 9 offsets, going back to frame 0
     * after the last.
     */
    void advanceArrowFrame() {
        if (!active)
        {
            return;
        }
        if (arrowFrame + 1 < arrowOffsets.length) {
            arrowFrame++;
        } else {
            arrowFrame = 0;
        }
    }


    /**
     * Returns selected+1 (1 or more) when a tap confirms a choice. It returns -1 when a tap opens
     * or cancels the menu, moves the highlight or misses every enabled row, and CMD_NONE (0) when
     * the closed menu ignores the tap.
     */
    int handlePointer(int x, int y) {

        int cornerY = BaseCanvas.screenHeight - 24;
        if (BaseCanvas.contains(0, cornerY, 24, 24, x, y)) {
            return toggleActive();
        } else {
            if (BaseCanvas.contains(BaseCanvas.screenWidth - 24, cornerY, 24, 24, x, y)) {
                // A tap on the right corner while the menu is closed falls through to CMD_NONE.
                if (isActive()) {
                    toggleActive();
                    return -1;
                }
            } else {
                if (active) {
                    int h = itemHeight,
                            myX = left + 1,
                            myY = top + 1;


                    // Rows are hit-tested at the same vertical positions draw uses. Disabled rows
                    // never match, so a tap on one closes the menu below.
                    for (int i = 0; i < items.length; i++) {
                        if (enabled[i] && BaseCanvas.contains(myX, myY, width, h, x, y)) {


                            // Selection by touch takes two taps: the first moves the highlight and
                            // the second, on the highlighted row, confirms it.
                            if (i == selected) {
                                return toggleActive();
                            } else {


                                selected = i;
                                return -1;
                            }
                        }
                        myY += h;
                    }


                    // A tap anywhere else while open cancels the menu without reporting an item.
                    toggleActive();
                    return -1;
                }
            }
        }
        return CMD_NONE;
    }

    /**
     * The corner icons are always drawn, but the box only while the menu is open. state only
     * decides whether the right icon shows while the menu is open.
     */
    void draw(Graphics g, int state) {
            int rightArrowX = BaseCanvas.screenWidth - 2 - arrowSize,
                    rightArrowY = BaseCanvas.screenHeight - arrowSize - 6;


            if (!active) {

                // Shifting the strip left by k*arrowSize under an arrowSize-square clip shows
                // frame k, so the closed menu shows frames 2 and 4 and the open one shows frames 0
                // and 1.
                g.setClip(1, rightArrowY, arrowSize, arrowSize);
                g.drawImage(arrowImage, 1- (2 * arrowSize), rightArrowY, Graphics.LEFT|Graphics.TOP);


                g.setClip(rightArrowX, rightArrowY, arrowSize, arrowSize);
                g.drawImage(arrowImage, rightArrowX - (4 * arrowSize), rightArrowY, Graphics.LEFT|Graphics.TOP);
                // The clip stays set on the Graphics, so it is reset to the full screen before
                // returning; otherwise later drawing would be cut to the icon square.
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                return;
            } else
            {
                g.setClip(1, rightArrowY, arrowSize, arrowSize);
                g.drawImage(arrowImage, 1 - (0 * arrowSize), rightArrowY, Graphics.LEFT|Graphics.TOP);

                // The right icon is shown only when the canvas is not idle.
                if (state != BaseCanvas.STATE_IDLE) {
                    g.setClip(rightArrowX, rightArrowY, arrowSize, arrowSize);
                    g.drawImage(arrowImage, rightArrowX - (1 * arrowSize), rightArrowY, Graphics.LEFT|Graphics.TOP);
                }
                g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }





            // The fill starts 2 px right of and below the outline's corner, so it shows past the
            // outline's right and bottom edges.
            g.setColor(0x3F3F3F);
            g.fillRect(left + 2, top + 2, width - 2, height - 2);


            g.setColor(0x000000);
            g.drawRect(left, top, width - 3, height - 3 );
 


            // Rows are inset 1 px inside the outline and are 4 px narrower than the box.
            int w = width - 4,
                    h = itemHeight,
                    myX = left + 1,
                    myY = top + 1;


            g.setFont(font);
            for (int i = 0; i < items.length; i++) {
                drawItem(myX, myY, w, h, g, (i == selected), enabled[i], items[i]);
                myY += h;
            }
    }

    /**
     * Each row is drawn in layers: base colour, tiled image, then either a bevel or the pointers,
     * then the text.
     */
    private void drawItem(int x, int y, int w, int h, Graphics g,
            boolean selected, boolean valid, String text) {

        g.setColor(218, 172, 154);
        g.fillRect(x, y, w, h);


        // tile the background image across the item
        g.setClip(x, y, w, h);
        // Tiles are spaced tile size + 2 px apart. A new row starts when the next tile would pass
        // the right edge, and the loop ends once a row starts below the item; the clip trims
        // partial tiles.
        int tileX = x + 1,
                tileY = y + 1,
                stepX = tileImage.getWidth() + 2,
                stepY = tileImage.getHeight() + 2;
        while (tileY < y + h) {
            g.drawImage(tileImage, tileX, tileY, Graphics.TOP|Graphics.LEFT);
            tileX += stepX;
            if (tileX + tileImage.getWidth() > x + w) {
                tileX = x + 1;
                tileY += stepY;
            }
        }
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);


        // The label is centred in the row both ways, and empty text counts as zero width.
        int textW = text.length() > 0 ? font.stringWidth(text) : 0,
                textX = x + ((w - textW) >> 1),
                textY = y + ((h - font.getHeight()) >> 1);

        if (!selected) {
            // raised bevel
            g.setColor(255, 230, 230);
            g.drawLine(x, y + 1, x, y + h - 2);
            g.drawLine(x + 1, y, x + w - 2, y);
            g.setColor(120, 90, 90);
            g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        } else {
            // animated pointers on both sides of the text; the image holds two frames side by side
            int frameW = cursorImage.getWidth() / 2,
                    frameH = cursorImage.getHeight(),
                    leftX = textX - 5 - arrowOffsets[arrowFrame] - frameW,
                    pointerY = y + (h >> 1) - frameH / 2;
            g.setClip(leftX, pointerY, frameW, frameH);
            g.drawImage(cursorImage, leftX, pointerY, Graphics.LEFT|Graphics.TOP);
            int rightX = textX + textW + 5 + arrowOffsets[arrowFrame];
            g.setClip(rightX, pointerY, frameW, frameH);
            g.drawImage(cursorImage, rightX - frameW, pointerY, Graphics.LEFT|Graphics.TOP);
            g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }

        // A white copy 1 px down and right acts as a shadow. The main text is red for the selected
        // enabled row, black for other enabled rows and grey for disabled rows, whether or not
        // they are selected.
        g.setColor(0xFFFFFF);
        g.drawString(text, textX + 1, textY + 1, Graphics.LEFT|Graphics.TOP);
        if (valid) {
            g.setColor(selected ? 0xBF0000 : 0x000000);
        }
        else {
            g.setColor(0x7F7F7F);
        }
        g.drawString(text, textX, textY, Graphics.LEFT|Graphics.TOP);
    }
}
