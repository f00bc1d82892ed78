; init.lisp: the file that Lisp51 loads at start-up, before the listener takes input.
; Run as an application, Lisp51 reads it from the working directory;
; run as an applet, from the applet's code base.
; Definitions put here are made at every start; it holds none.
