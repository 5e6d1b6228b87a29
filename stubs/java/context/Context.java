package context;

/**
 * Stand-in for the outside context library that app/job is written against: a context holds
 * elements under keys. Only the members that app/job uses are here; callers implement it.
 */
public interface Context {
    Element get(Key key);

    interface Key {
    }

    interface Element {
    }
}
