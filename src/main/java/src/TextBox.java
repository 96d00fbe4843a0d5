package src;

/**
 * A text box: the text is wrapped to the box width and drawn clipped to the box, from the text
 * position. Text taller than the box scrolls by step pixels every delay frames and starts again
 * from the bottom of the box once its last line has left the top.
 */
final class TextBox {

    private final GameCanvas canvas;
    /**
     * The wrapped text. Callers set it to null before they set new text.
     */
    String[] lines;
    private int boxX;
    private int boxY;
    private int width;
    private int height;
    private int textX;
    private int textY;
    private int step;
    private int delay;
    private int anchor;
    private int ticks;

    TextBox(GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void setText(String text, int boxX, int boxY, int textX, int textY, int width, int height, int step, int delay, int anchor) {
        this.lines = this.canvas.wrapText(text, width);
        this.boxX = boxX;
        this.boxY = boxY;
        this.textX = textX;
        this.textY = textY;
        this.width = width;
        this.height = height;
        this.step = step;
        this.delay = delay;
        this.anchor = anchor;
        this.ticks = 0;
    }

    final void draw() {
        if (this.lines == null) {
            return;
        }
        this.canvas.graphics.setClip(this.boxX, this.boxY, this.width, this.height);
        this.canvas.drawStringList(this.lines, this.textX, this.textY, this.anchor, 0, this.lines.length);
        this.canvas.graphics.setClip(0, 0, 176, 208);
        int textHeight = this.lines.length * 15;
        if (textHeight > this.height && ++this.ticks >= this.delay) {
            this.ticks = 0;
            this.textY += this.step;
            if (this.textY + textHeight < this.boxY) {
                this.textY = this.boxY + this.height;
            }
        }
    }
}
