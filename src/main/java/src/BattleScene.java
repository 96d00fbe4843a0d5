package src;

final class BattleScene {
    BattleScene(GameCanvas canvas) {
    }
}
