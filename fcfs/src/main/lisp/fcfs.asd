;;;; fcfs.asd -- the content-addressed file store that com.fensavio.platform.fcfs.FCFS drives.

(asdf:defsystem "fcfs"
  :description "Content-addressed, persistent file store (package FCFS)."
  :depends-on ("bordeaux-threads" "cl-fad" "trivial-gray-streams")
  :serial t
  :components ((:file "package")
               (:file "util")
               (:file "chunks")
               (:file "entities")
               (:file "tree")
               (:file "streams")
               (:file "transfer")
               (:file "gc")))
