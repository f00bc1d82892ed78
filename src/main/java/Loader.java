/*
 * Loads Lisp source from a local file, or in applet mode from a URL relative to the applet's code
 * base, and evaluates it. Load checks the name and opens the stream, LoadFile reads it into one
 * string, and ReadAndEvaluateAllSexpr parses and evaluates each top-level expression in turn.
 * Failures are appended to the errors TextArea, which SetErrors must set before Load is called.
 */
import java.awt.TextArea;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class Loader extends Lisp51ToolKit {

    Lisp51 parent;
    Evaluater evaluater;
    Parser parser;

    TextArea errors;
    
    public Loader(Lisp51 parent, Parser parser, Evaluater evaluater) {
        this.parent = parent;
        this.parser = parser;
        this.evaluater = evaluater;
    }    
    
    public void SetErrors(TextArea errors){
    	this.errors = errors;
    }

    
    /**
     * Stops when ReadSexpr returns null at end of input; results are discarded and T returned. An
     * exception ends the loop at the first bad expression, leaving earlier expressions' effects in
     * place.
     */
    public LispObject ReadAndEvaluateAllSexpr(String buffer) throws LispException {
        LispStringReader in = new LispStringReader (buffer);
        LispObject val = null;
        while ((val = parser.ReadSexpr(in)) != null) {
            evaluater.EvalSexpr(val);
        }
        return T;
       
    }
    
    
    public LispObject Load(String filename) {
        // The whole load runs under gcLock, so collections on other threads wait until it
        // finishes.
        synchronized (gcLock) { 
            LispObject ret = NIL;
            try {
                // The name needs at least one character before .lisp: a.lisp passes, .lisp alone
                // is rejected.
                if (filename.length() < 6 || !filename.endsWith(".lisp")) { // at least x.lisp
                    throw new LispException("specified URL is not a .lisp file");
                }
                InputStream in = null;
                if (parent.runAsApplet) {
                    // The file name is appended to the code base string to form the URL.
                    String fname = parent.getCodeBase().toString() + filename;
                    URL url = new URL(fname);
                    in = url.openStream();
                }
                else {
                    File f = new File(filename);
                    in = new FileInputStream(f);
                }
                ret = ReadAndEvaluateAllSexpr(LoadFile(in));
            } catch (Exception e) {
                // On any failure, including a failed evaluation, ret stays NIL.
                errors.append("LOAD: " + e.getMessage());
                errors.append("\n");
            } 
            return ret;
        }
    }
    
    // Reads the whole stream into a string and closes it.
    public String LoadFile(InputStream in) throws Exception
    {
      // Copies the stream in 4096-byte chunks and closes it in finally whether or not reading
      // fails; toString decodes the bytes with the platform's default charset.
      ByteArrayOutputStream content = new ByteArrayOutputStream();
  
      try
      {
        byte[] buf = new byte[4096];
        int nRead;              
  
        while ((nRead=in.read(buf)) != -1)
        {
          content.write(buf,0,nRead);
        }              
       
      }
      catch (Exception e)
      {
        throw e;          
      }
      finally
      {
         try{
             if (in != null) in.close();        
         } catch (Exception ce) {}
      }
  
      return content.toString();
    }
    


}
