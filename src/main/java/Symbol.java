/*
 * Represents a named Lisp symbol with a value cell, a function cell and a property list, and the
 * two named constructors register each new symbol in the inherited symbolTable. Printing writes
 * only the name, and Mark walks the three cells for a mark-phase collector. The free-list head is
 * static, so every Symbol reads and writes one shared list.
 */
import java.io.StringWriter;

public class Symbol extends LispObject {
    private String name; /* Name of the symbol */
    private LispObject value; /* Value of the symbol */
    private LispObject function; /* The function prop */
    private LispObject plist; /* Internal property list */

    public Symbol(String name, LispObject value, LispObject function,
            LispObject plist) {
        this.name = name;
        this.value = value;
        this.function = function;
        this.plist = plist;
        // The name is assigned above before this put, so the symbol is stored under its name.
        symbolTable.put(name, this);
    }

    public Symbol(String name) {
        this.name = name;
        this.value = null;
        this.function = null;
        // Value and function start null and plist starts as NIL, matching the checks Mark makes on
        // each cell.
        this.plist = NIL;
        symbolTable.put(name, this);
    }

    public Symbol() {
        // Leave all fields uninitialized
    }

    public static LispObject freeList = null; /* Head of free list */

    public String toString() {
        StringWriter o = new StringWriter();
        this.Print(o);
        return o.toString();
    }

    public void Print(StringWriter out) {
        out.write(name);
    }

    public void Mark() {
        // Returning early when already marked ends the walk if a cell leads back to this symbol.
        if (marked)
            return;
        marked = true;

        if (value != null)
            value.Mark();

        if (plist != NIL)
            plist.Mark();

        if (function != null)
            function.Mark();
    }

    public LispObject GetFreeList() {
        return freeList;
    }

    public void SetFreeList(LispObject freeList) {
        // This assigns the static field, so the change is seen through every symbol.
        Symbol.freeList = freeList;
    }

    public String GetName() {
        return name;
    }

    public LispObject GetValue() {
        return value;
    }

    public LispObject GetFunction() {
        return function;
    }

    public LispObject GetPlist() {
        return plist;
    }

    public void SetName(String name) {
        this.name = name;
    }

    public void SetValue(LispObject value) {
        this.value = value;
    }

    public void SetFunction(LispObject function) {
        this.function = function;
    }

    public void SetPlist(LispObject plist) {
        this.plist = plist;
    }
}
