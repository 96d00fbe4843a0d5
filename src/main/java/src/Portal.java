package src;

final class Portal {
}
