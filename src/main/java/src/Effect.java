/*
 * Holds one pop-up effect that is drawn and moved once per call to drawAndMove. configure sets its
 * start position, its per-call velocity and lifeTicks. kind picks what is drawn: a red text label,
 * an animation sequence from the battle scene's popLayers and popFrames tables, or that sequence
 * plus a row of count images chosen through frameIndices. drawSequence keeps the sequenceIndex and
 * frameTick counters and leaves currentGroup set, and drawAndMove then reads currentGroup to
 * choose the image base for the row.
 */
package src;

final class Effect {

    private GameCanvas game;
    private short posX;
    short posY;
    byte layer;
    String label;
    byte kind;
    byte sequenceIndex;
    byte frameTick;
    byte lifeTicks;
    private short currentPart = 0;
    private short currentGroup = 0;
    private byte velocityX;
    private byte velocityY;
    byte count;
    boolean visible;
    /**
     * Each entry is added to a base of 11, 21 or 31 to pick a popImages entry. Only the first
     * count entries are drawn, so count must not exceed 4.
     */
    byte[] frameIndices = new byte[4];

    public Effect(GameCanvas game) {
        this.game = game;
    }

    final void configure(byte lifeTicks, byte velocityX, byte velocityY, int posX, int posY) {
        this.posX = (short)posX;
        this.posY = (short)posY;
        this.velocityX = velocityX;
        this.velocityY = velocityY;
        this.lifeTicks = lifeTicks;
    }

    /**
     * Draw the effect appropriate to its kind and step its animation.
     */
    public final void drawAndMove() {
        switch (kind) {
            case 0:
                game.drawColorText(label, posX, posY, 33, 0xFF0000);
                break;
            case 2:
                drawSequence();
                break;
            case 1:
                if (visible) {
                    drawSequence();
                    // currentGroup was just set by drawSequence above, so the image base follows
                    // the group of the frame drawn in this same call.
                    if (currentGroup < 1) {
                        for (byte idx = 0; idx < count; idx++) {
                            // Entry idx is drawn at x = posX + (count-1)*w/2 - idx*w, so entry 0
                            // lands rightmost. For example, with count 3 and width 8 the x values
                            // are posX+8, posX and posX-8, which centres the row on posX when all
                            // widths match.
                            game.drawSprite(
                                game.battleScene.popImages[31 + frameIndices[idx]],
                                posX + (count - 1) * (
                                    game.battleScene.popImages[31 + frameIndices[idx]].getWidth() >> 1)
                                    - idx * game.battleScene.popImages[31 + frameIndices[idx]].getWidth(),
                                posY, 33, 0);
                        }
                        break;
                    } else {
                        for (byte idx = 0; idx < count; idx++) {
                            game.drawSprite(
                                game.battleScene.popImages[21 + frameIndices[idx]],
                                posX + (count - 1) * (
                                    game.battleScene.popImages[21 + frameIndices[idx]].getWidth() >> 1)
                                    - idx * game.battleScene.popImages[21 + frameIndices[idx]].getWidth(),
                                posY, 33, 0);
                        }
                        break;
                    }
                } else {
                    for (byte idx = 0; idx < count; idx++) {
                        game.drawSprite(
                            game.battleScene.popImages[11 + frameIndices[idx]],
                            posX + (count - 1) * (
                                game.battleScene.popImages[11 + frameIndices[idx]].getWidth() >> 1)
                                - idx * game.battleScene.popImages[11 + frameIndices[idx]].getWidth(),
                            posY, 33, 0);
                    }
                }
                break;
        }
        
        // Ticking and movement happen for every kind, including kinds the switch does not draw.
        // Here lifeTicks only counts down, and this method does nothing when it reaches zero.
        lifeTicks--;
        posX += velocityX;
        posY += velocityY;
    }

    /**
     * Draw one sprite animation frame and advance the counter.
     */
    private void drawSequence() {
        // popLayers rows are {group, ticks}. Each popFrames row is {image index, draw parameter,
        // x, y}, relative to posX/posY.
        currentGroup = (short) game.battleScene.popLayers[layer][sequenceIndex][0];
        for (int i = 0; i < game.battleScene.popFrames[currentGroup].length; i++) {
            currentPart = game.battleScene.popFrames[currentGroup][i][0];
            game.drawFramedSprite(game.battleScene.popImages[currentPart], game.battleScene.popFrames[currentGroup][i][2],
               game.battleScene.popFrames[currentGroup][i][3], 20, game.battleScene.popFrames[currentGroup][i][1], posX, posY);
        }
        
        // A row is held for its tick count of calls. After the last row, sequenceIndex wraps to 0,
        // so the sequence loops.
        if (++frameTick == game.battleScene.popLayers[layer][sequenceIndex][1]) {
            frameTick = 0;
            if (++sequenceIndex == game.battleScene.popLayers[layer].length) {
                sequenceIndex = 0;
            }
        }
    }
}
