/**
 * Java body a Builtin runs; all arguments arrive as one LispObject.
 */
public interface Callable {
    public LispObject Call(LispObject Args) throws LispException;
}
