package src;

final class IntroScene {
    IntroScene(GameCanvas canvas) {
    }
}
