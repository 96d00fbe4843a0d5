package src;

final class SoundManager {
}
