package src;

final class Role {
}
