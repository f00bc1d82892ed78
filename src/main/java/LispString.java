/*
 * Lisp string value that prints its raw text and shares one static free list across all instances.
 */
import java.io.StringWriter;

public class LispString extends LispObject {

    private String string;

    public static LispObject freeList = null;


    public String toString() {
        return string;
    }

    public void Print(StringWriter newStr) {
        newStr.write(string);
    }

    /**
     * Only sets the flag, since a string holds no other Lisp objects to mark.
     */
    public void Mark() { marked = true; }


    public LispObject GetFreeList() {
        return freeList;
    }
    
    public void SetFreeList(LispObject fl) {
        freeList = fl;
    }
    

    
    public String GetString() { return string; }

    public void SetString(String str) { string = str; }

};
