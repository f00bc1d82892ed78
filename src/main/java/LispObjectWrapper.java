/**
 * Mutable holder for one LispObject reference, which is null when built with no argument.
 */
public class LispObjectWrapper {

    public LispObject object;

    public LispObjectWrapper(LispObject object) {
        this.object = object;
    }

    public LispObjectWrapper() {
        this(null);
    }
}
