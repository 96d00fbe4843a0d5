package src;

final class Actor extends AnimatedSprite {
    Actor(GameCanvas canvas) {
        super(canvas);
    }
}
