/*
 * Represents a cons cell with car and cdr fields, prints chains of cells as parenthesized lists
 * with a dotted tail when the last cdr is not NIL, and sets the marked flag on every cell and
 * element reachable from this one.
 */
import java.io.StringWriter;

public class Cons extends LispObject {
    private LispObject car;
    private LispObject cdr;

    public String toString() {
        StringWriter buff = new StringWriter();

        Print(buff);
        return buff.toString();
    }

    public void Print(StringWriter s) {  /* Print a list */
        LispObject obj = this;

        try {
            s.write("(");
            // Each car except the last is printed with a trailing space; for (1 2 . 3) this writes
            // "1 ", then 2, then " . 3".
            while (Consp(Cdr(obj))) {
                Car(obj).Print(s);
                s.write(" ");
                obj = Cdr(obj);
            }
			/* Print last element of the list */

            Car(obj).Print(s);
            /* Handle dotted pairs */
            if (Cdr(obj) != NIL) {
                s.write(" . ");
                Cdr(obj).Print(s);
            }
            s.write(")");
        } catch (LispException e) {
        }
    }

    public void Mark() {

        LispObject co;        /* Current Object in cons cursor */

        try {
            if (marked) return;

		/* Traverse list, marking CAR's and other elements of list */
            for (co = this; Consp(co); co = Cdr(co)) {
                // Reaching an already marked cell ends the walk, so shared or circular tails are
                // visited once.
                if (co.marked) return;
                co.marked = true;
                Car(co).Mark();
            }
		
		/* Handle dangling pairs */
            co.Mark();
        } catch (LispException e) {
        }
    }

    /**
     * Static, so all Cons instances share one free list through GetFreeList and SetFreeList.
     */
    public static LispObject freeList = null;

    public LispObject GetFreeList() { return freeList; }

    public void SetFreeList(LispObject nfl) { freeList = nfl; }

    public LispObject GetCar() {
        return car;
    }

    public LispObject GetCdr() {
        return cdr;
    }

    public void SetCar(LispObject c) {
        car = c;
    }

    public void SetCdr(LispObject c) {
        cdr = c;
    }
}
