// An entry of a menu list.
public class Entry {
}
