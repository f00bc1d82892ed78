/*
 * Abstract base for Lisp values: each new object is pushed onto a shared chain through link, and
 * subclasses supply printing, marking and free-list access.
 */
import java.io.StringWriter;

abstract class LispObject extends Lisp51ToolKit {

    public static LispObject usedList = null;
    public LispObject link;

    // used by the GC
    public boolean marked = false;


    abstract public void Print(StringWriter newStr);

    abstract public void Mark();

    abstract public LispObject GetFreeList();
    abstract public void SetFreeList(LispObject fl);
    


    public LispObject() {
        // Links to the old head first, then becomes the new head of usedList.
        link = usedList;
        usedList = this;
    }

};
