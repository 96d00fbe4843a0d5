package src;

import javax.microedition.lcdui.Image;

/**
 * The logo splash of game state 0: images[1] for the first 20 frames, images[0] for the next 20.
 */
final class IntroScene {

    GameCanvas canvas;
    Image[] images;
    int frameCount;

    IntroScene(GameCanvas canvas) {
        this.canvas = canvas;
        this.images = new Image[2];
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = RandomUtil.loadImage("/ui/logo" + i + ".png");
        }
    }
}
