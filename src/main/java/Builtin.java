/*
 * Wraps a Java Callable as a named Lisp function object, with a flag telling whether it is a
 * special form. Calling it passes the whole actual-argument list straight to the Callable.
 */
import java.io.StringWriter;

public class Builtin extends LispObject {
    private Callable code;
    private String name;
    private boolean special;        /* special form flag */

    public Builtin(String name, Callable code, boolean special) {
        this.name = name;
        this.code = code;
        this.special = special;
    }

    public String toString() {
        StringWriter buff = new StringWriter();
        Print(buff);
        return buff.toString();
    }

    public void Print(StringWriter s) {
        s.write("#<System-Function " + name + ">");
    }

    /**
     * Mark sets only this object's flag and follows nothing further.
     */
    public void Mark() {
        marked = true;
    }

    /**
     * Static, so GetFreeList and SetFreeList share one list across every Builtin.
     */
    public static LispObject freeList;

    public LispObject GetFreeList() { return freeList; }

    public void SetFreeList(LispObject nfl) { freeList = nfl; }

    public LispObject Call(LispObject actuals) throws LispException {
		/* Call the builtin */
        return code.Call(actuals);
    }

    public String GetName() {
        return name;
    }

    public Callable GetCode() {
        return code;
    }

    public boolean GetSpecial() {
        return special;
    }

    public void SetName(String n) {
        name = n;
    }

    public void SetCode(Callable c) {
        code = c;
    }

    public void SetSpecial(boolean s) {
        special = s;
    }
}
