/*
 * Implements a Lisp array of any rank whose elements live in one flat array in row-major order,
 * last index varying fastest. CalculateOffset turns an index tuple into that flat offset for
 * GetElementAt and SetElementAt, checking rank and upper bounds. Print walks the dimensions
 * recursively with a shared index tuple and writes nested parenthesised lists after a # and the
 * rank. Mark and the static freeList tie the class into the toolkit's mark-and-sweep collector and
 * MakeArray's reuse of swept arrays.
 */
import java.io.StringWriter;

public class LispArray extends LispObject {

    // This array contains all contents.
    private LispObject[] contents;

    // The rank and dimensions map a multi-dimensional index onto an offset into contents.
    private int rank;
    private int[] dimensions;

    /**
     * Static, so one list serves every LispArray; GCSweep pushes swept arrays through SetFreeList
     * and MakeArray pops them.
     */
    public static LispObject freeList = null;


    /**
     * Keeps the caller's dimensions array without copying and fills every slot with NIL, so Mark
     * and Print never meet null; dimensions {2, 3} give 6 slots.
     */
    public LispArray(int[] dimensions) {
        this.dimensions = dimensions;
        this.rank = dimensions.length;
        
        int size = 1;
        for (int i = 0; i < rank; i++)
            size *= dimensions[i];

        contents = new LispObject[size];
        for (int i = 0; i < size; i++)
            contents[i] = NIL;
    }


    public String toString() {
        StringWriter newStr = new StringWriter();
        Print(newStr);
        return newStr.toString();
    }

    public void Print(StringWriter str) {
        try {
            str.write('#');  // distinguishes an array's printed form from a list's.

            // Insert the rank of the array into the string.
            str.write(rank + "");

            int i;

            // indices is one counter tuple that PrintElements advances in place, like an odometer.
            // A 2x3 array holding a to f prints as #2((a b c) (d e f)).
            int[] indices = new int[rank];
            for (i = 0; i < rank; i++)
                indices[i] = 0;
            PrintElements(str, 0, indices);
        }
        catch (LispException ex) { }
    }

    /**
     * Each level loops over its own dimension and recurses; the innermost level reads elements
     * through CalculateOffset. The for-init resets a deeper index to 0 on every pass of the outer
     * loop, and no space follows a dimension's last entry.
     */
    private void PrintElements(StringWriter str, int curDimension, int[] indices) throws LispException
    {
        if (curDimension == rank - 1) {
            str.write('(');
            for (indices[curDimension] = 0; // start at 0
                  indices[curDimension] < dimensions[curDimension];
                  indices[curDimension]++ /* increment after call */
             )
            {
                int offset = CalculateOffset(indices);
                 LispObject contentByOffset = contents[offset];
                 contentByOffset.Print(str);
                // don't insert space at the end of the list
                if (indices[curDimension] != dimensions[curDimension] - 1)
                    str.write(' ');
            }
            str.write(')');
        }
        else {
            str.write('(');
            for (indices[curDimension] = 0; // start at 0
                  indices[curDimension] < dimensions[curDimension];
                  indices[curDimension]++ /* increment after call */
             )
            {
                PrintElements(str, curDimension + 1, indices);
                // don't insert space at the end of the list
                if (indices[curDimension] != dimensions[curDimension] - 1)
                    str.write(' ');
            }
            str.write(')');
        }
    }


    public void Mark() {
        // The early return stops recursion when an array holds itself or is reached twice.
        if (marked) return;
        marked = true;
        for (int i=0; i<contents.length; i++) {
            contents[i].Mark();
        }
    }

    public LispObject GetFreeList() {
        return freeList;
    }
    
    public void SetFreeList(LispObject fl) {
        freeList = fl;
    }
    

    
    public LispObject[] GetContents() { return contents; }
    public int GetRank() { return rank; }
    public int[] GetDimensions() { return dimensions; }

    public LispObject GetElementAt(int[] indices) throws LispException {
        int offset = CalculateOffset(indices);
        return contents[offset];
    }

    /**
     * Doesn't check the length against the dimensions; MakeArray sizes the array to their product
     * before calling it.
     */
    public void SetContents(LispObject[] contents) {
        this.contents = contents;
    }
    
    public void SetRank(int rank) {
        this.rank = rank;
     }
    
    public void SetDimensions(int[] dimensions) {
        this.dimensions = dimensions;
    }

    public void SetElementAt(int[] indices, LispObject newValue) throws LispException {
        int offset = CalculateOffset(indices);
        contents[offset] = newValue;
    }

    /**
     * Walks from the last index back while stride grows to the product of the dimensions to the
     * right. For dimensions [11][2][30] and indices [2,1,29]: 29, then stride 30 adds 30 for 59,
     * then stride 60 adds 120 for 179. A tuple of the wrong length, or an index at or past its
     * dimension, throws.
     */
    int CalculateOffset(int[] indices) throws LispException {
        int dimensionality = indices.length;
        if (dimensionality != rank)
            throw new LispException("AREF: Array reference incompatible with array dimensions: " + this);

        int offset = 0;
        int stride = 1;
        int i;
        for (i = dimensionality - 1; i > -1; i--) {
            // ex: length = new Array [11] [2] [30]
            //       00 [0,0,0] -> 00
            //       01 [0,0,1] -> 01
            //       ..
            //       29 [0,0,29] -> 29
            //       30 [0,1,0] -> 30
            //       31 [0,1,1] -> 31
            //       ..
            //       59 [0,1,29] -> 59
            //       60 [1,0,0] -> 60
            //       61 [1,0,1] -> 61
            //       ..
            //      179 [2,1,29] -> 179
            if (indices[i] >= dimensions[i])
                throw new LispException("AREF: Array reference out of bounds: " + this + "\n" + indices);

            // The last index has stride 1, so it is taken as the starting offset.
            if (i == dimensionality - 1) {
                offset = indices[i];
            }
            else {
                // the number of elements spanned by one step in this dimension
                stride *= dimensions[i + 1];
                offset += (indices[i] * stride);
            }
        }
        return offset;
    }

};
