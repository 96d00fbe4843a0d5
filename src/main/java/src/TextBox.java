package src;

final class TextBox {
    TextBox(GameCanvas canvas) {
    }
}
