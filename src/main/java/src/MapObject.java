package src;

class MapObject {
}
