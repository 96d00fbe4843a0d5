package src;

final class Input {
}
