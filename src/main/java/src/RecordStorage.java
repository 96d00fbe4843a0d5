package src;

final class RecordStorage {
    RecordStorage(String name) {
    }
}
