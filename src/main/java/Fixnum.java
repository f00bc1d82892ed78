/*
 * Holds a Lisp integer as a Java long and prints it in decimal; every Fixnum shares one static
 * free list.
 */
import java.io.StringWriter;

public class Fixnum extends LispObject {

    private long value;    /* long number value */

    public String toString() {
        StringWriter buff = new StringWriter();
        Print(buff);
        return buff.toString();
    }

    public void Print(StringWriter s) {
        // The empty-string concatenation turns the long into decimal text, so -7 prints as -7.
        s.write("" + value);
    }

    public void Mark() {
        marked = true;
    }

    public static LispObject freeList = null;

    public LispObject GetFreeList() { return freeList; }

    public void SetFreeList(LispObject nfl) { freeList = nfl; }

    public long GetValue() {
        return value;
    }

    public void SetValue(long v) {
        value = v;
    }
}
