/**
 * Checked exception holding a message and an optional LispObject, which is null when built from a
 * message alone.
 */
public class LispException extends Exception {

    private LispObject ob;

    public LispException(String msg) {
        this(msg, /* LispObject */ null);
    }

    public LispException(String msg, LispObject ob) {
        super(msg);
        this.ob = ob;
    }

    public LispObject GetObject() { return ob; }

}
