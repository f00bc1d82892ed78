// Stand-in for the browser's Java plug-in: hosts Lisp51 as an applet, with the code base URL as its one argument.
//
// Run from the repository root after the build:
//     java -cp target/classes stubs/AppletHost.java "file:$PWD/"

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletHost {
	static public void main(String args[]) throws Exception {
		final URL codeBase = new URL(args[0]);
		final Lisp51 applet = new Lisp51();

		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});

		Frame f = new Frame("JLisp51");
		f.add(applet, "Center");
		applet.init();
		applet.start();
		f.pack();
		f.setVisible(true);
		f.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					applet.stop();
					applet.destroy();
					System.exit(0);
				}
			});
	}
}
