package src;

final class RandomUtil {
}
