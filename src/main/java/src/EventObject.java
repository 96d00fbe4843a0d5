package src;

final class EventObject extends MapObject {
}
