package src;

final class MapScene {
    MapScene(GameCanvas canvas) {
    }
}
