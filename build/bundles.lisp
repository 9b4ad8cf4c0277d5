;;;; build/bundles.lisp -- build the Lisp library bundles under data/lib/.
;;;;
;;;; Run from the repo root (exits 0 on success, 1 on any error):
;;;;   java -cp abcl-1.9.2.jar org.armedbear.lisp.Main --noinit --batch --load build/bundles.lisp
;;;; For each entry of *BUNDLES* it compiles the systems with ABCL's ASDF (fasls go to
;;;; target/lisp-fasl/), copies each of the bundle's OWN cl-source-file fasls, in plan
;;;; order, to data/lib/<folder>/NN-<name>.abcl and writes data/lib/<folder>/__loader__._,
;;;; which LOADs them in order without needing ASDF.  Dependencies are left out: they
;;;; have bundles of their own, which the Java side loads first.  *FEATURES* pushed
;;;; while loading the systems (by their .asd files too) are re-pushed by the loader.
;;;; The loader lists the sources it was built from; when every loader is newer than
;;;; its sources and this script, nothing is done (and ASDF is not even loaded).
;;;; A lock file in target/lisp-fasl/ serializes concurrent runs.

(defparameter *bundles*
  ;; (folder under data/lib/  (systems, in load order)  [.asd file; entry skipped if absent])
  '(("fcfs--all-systems/alexandria--system"           ("alexandria"))
    ("fcfs--all-systems/bordeaux-threads--system"     ("bordeaux-threads"))
    ("fcfs--all-systems/cl-fad--system"               ("cl-fad"))
    ("fcfs--all-systems/trivial-gray-streams--system" ("trivial-gray-streams"))
    ("fcfs--all-systems/lparallel--system"            ("lparallel"))
    ("usocket--system"                                ("split-sequence" "usocket"))
    ("fcfs--all-systems/fcfs--system" ("fcfs")     "fcfs/src/main/lisp/fcfs.asd")
    ("fcfs-net--system"               ("fcfs-net") "fcfs/src/main/lisp/fcfs-net.asd")
    ("fcdb--system"                   ("fcdb")     "fcdb/src/main/lisp/fcdb.asd")))

(setf *debugger-hook* ; any unhandled error: report it and exit 1 (--batch would exit 0)
      (lambda (c hook)
        (declare (ignore hook))
        (format *error-output* "~&build/bundles.lisp failed: ~A~%" c)
        (finish-output *error-output*)
        (ext:exit :status 1)))

(defparameter *lib-sources* "/usr/share/common-lisp/source/") ; Debian cl-* packages
(defparameter *fasl-dir* (merge-pathnames "target/lisp-fasl/"))
(defparameter *lib-dir* (merge-pathnames "data/lib/"))
(defparameter *script* *load-truename*)
(defparameter *sources-tag* ";;; sources: ")

(defparameter *lock* ; one build at a time (e.g. concurrent Maven runs); freed at exit
  (java:jcall "lock" (java:jcall "getChannel" (java:jnew "java.io.RandomAccessFile"
    (namestring (ensure-directories-exist (merge-pathnames "bundles.lock" *fasl-dir*))) "rw"))))

(defun active-bundles ()
  (remove-if (lambda (b) (and (third b) (not (probe-file (third b))))) *bundles*))

(defun loader-of (folder)
  (merge-pathnames (concatenate 'string folder "/__loader__._") *lib-dir*))

(defun fresh-p (folder)
  "True if FOLDER's loader is newer than this script and all the sources it lists."
  (ignore-errors
   (with-open-file (in (loader-of folder))
     (let ((built (file-write-date in)))
       (read-line in)
       (every (lambda (f) (let ((date (file-write-date f))) (and date (< date built))))
              (cons *script* (read-from-string (read-line in) t nil
                                               :start (length *sources-tag*))))))))

(unless (remove-if #'fresh-p (active-bundles) :key #'first)
  (format t "~&; data/lib/: all bundles up to date~%")
  (ext:exit :status 0))

(require :asdf)

(defun own-files (system)
  "SYSTEM's own cl-source-file components, in ASDF plan (load) order."
  (let ((sys (asdf:find-system system)))
    (remove-if-not (lambda (c) (and (typep c 'asdf:cl-source-file)
                                    (eq (asdf:component-system c) sys)))
                   (asdf:required-components sys :other-systems nil
                                             :goal-operation 'asdf:load-op
                                             :keep-operation 'asdf:compile-op))))

(defun copy-file (from to)
  (with-open-file (in from :element-type '(unsigned-byte 8))
    (with-open-file (out to :element-type '(unsigned-byte 8)
                            :direction :output :if-exists :supersede)
      (let ((buf (make-array (file-length in) :element-type '(unsigned-byte 8))))
        (write-sequence buf out :end (read-sequence buf in))))))

(defun build-bundle (folder systems)
  "Load SYSTEMS (compiling as needed); unless FOLDER is fresh, (re)write its bundle."
  (let ((features (copy-list *features*))
        (dir (merge-pathnames (concatenate 'string folder "/") *lib-dir*)))
    (mapc #'asdf:load-system systems) ; also for fresh bundles, so features stay attributed
    (unless (fresh-p folder)
      (ensure-directories-exist dir)
      (mapc #'delete-file (directory (merge-pathnames "*.*" dir)))
      (let* ((files (mapcan #'own-files systems))
             (names (loop for c in files
                          for i from 1
                          for name = (format nil "~2,'0D-~A.abcl" i
                                             (pathname-name (asdf:component-pathname c)))
                          do (copy-file (first (asdf:output-files 'asdf:compile-op c))
                                        (merge-pathnames name dir))
                          collect name))
             (sources (mapcar #'namestring
                              (append (mapcar #'asdf:system-source-file systems)
                                      (mapcar #'asdf:component-pathname files))))
             (new-features (set-difference *features* features)))
        (with-open-file (out (loader-of folder) :direction :output :if-exists :supersede)
          (let ((*print-pretty* nil))
            (format out ";;; Generated by build/bundles.lisp from ~{~A~^, ~}. Do not edit.~%~
                         ~A~S~%" systems *sources-tag* sources)
            (when new-features
              (format out "(dolist (f '~S) (pushnew f *features*))~%" new-features))
            (dolist (name names)
              (format out "(load (merge-pathnames ~S *load-truename*))~%" name))))
        (format t "~&; data/lib/~A: ~D fasls~%" folder (length names))))))

(with-compilation-unit () ; outermost, so the muffler below sees style-warnings before
  (handler-bind ((style-warning #'muffle-warning)) ; ABCL's compiler prints them
    (let ((*compile-verbose* nil) (*compile-print* nil) (*load-verbose* nil)
          (asdf:*compile-file-warnings-behaviour* :ignore))
      (asdf:initialize-source-registry
       `(:source-registry (:tree ,*lib-sources*)
         ,@(loop for b in (active-bundles) when (third b)
                 collect `(:directory ,(directory-namestring (truename (third b)))))
         :ignore-inherited-configuration))
      (asdf:initialize-output-translations
       `(:output-translations (t (,*fasl-dir* :**/ :*.*.*)) :ignore-inherited-configuration))
      (dolist (b (active-bundles))
        (build-bundle (first b) (second b))))))
(ext:exit :status 0)
