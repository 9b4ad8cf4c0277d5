;;;; chunks.lisp -- the chunk store: one file per chunk under *CHUNKS-DIR*, named by the hex
;;;; SHA-256 of its bytes, written once and never changed.  Also the hooks that Java replaces,
;;;; the collector's lock, and the chunk writes that Java has outstanding.

(in-package #:fcfs)

(defvar *chunk-size* 65536
  "Data is cut into chunks of this many bytes (FileToChunks reads it once).")

(defvar *chunks-dir* nil "The folder of the chunk files.")
(defvar *volume-dir* nil "The store's folder (the parent of *CHUNKS-DIR*).")

;;; Hooks.  Java replaces these functions at start; call them through their symbols.

(defun hash (bytes end)
  "SHA-256 of the first END bytes of BYTES."
  (let ((md (java:jstatic "getInstance" "java.security.MessageDigest" "SHA-256")))
    (java:jcall "update" md (java-bytes (subseq bytes 0 end)))
    (lisp-bytes (java:jcall "digest" md))))

(defun os-sync (file-stream)
  (finish-output file-stream)
  file-stream)

(defun os-sync-dir (pathname)
  pathname)

(defun save-root-hash (hash dir)
  (declare (ignore hash dir))
  nil)

(defun rootdir-name-real ()
  nil)

(defun fcfs-sync ()
  (sync-bg-write))

(defun chunk-hash (bytes)
  (funcall 'hash bytes (length bytes)))

;;; Where chunks live

(defun set-chunks-dir (pathname)
  (let ((dir (cl-fad:pathname-as-directory (merge-pathnames pathname))))
    (ensure-directories-exist dir)
    (setf *chunks-dir* (truename dir)
          *volume-dir* (make-pathname :directory (butlast (pathname-directory *chunks-dir*))
                                      :defaults *chunks-dir*))
    (clear-temp-files)
    *chunks-dir*))

(defun chunk-path (hex)
  (merge-pathnames hex *chunks-dir*))

(defun chunk-path-name-h (hash)
  "The chunk file of HASH."
  (chunk-path (hex hash)))

;; The collector marks and sweeps in place while it holds the GC lock alone, so it has no
;; to-space and no chunk is written during a collection: H2 and H3 are the chunk's own file.
(defun chunk-path-name-h2 (hash) (chunk-path-name-h hash))
(defun chunk-path-name-h3 (hash) (chunk-path-name-h hash))

(defun native-namestring (pathname)
  (namestring (merge-pathnames pathname)))

(defun file-exists-p (pathname)
  (java:jcall "isFile" (java:jnew "java.io.File" (native-namestring pathname))))

;;; The collector's lock: every operation holds it shared, the collector alone.

(defvar *gc-lock* (java:jnew "java.util.concurrent.locks.ReentrantReadWriteLock"))
(defvar *gc-shared-lock* (java:jcall "readLock" *gc-lock*))
(defvar *gc-exclusive-lock* (java:jcall "writeLock" *gc-lock*))
(defvar *lock-method* (java:jmethod "java.util.concurrent.locks.Lock" "lock"))
(defvar *unlock-method* (java:jmethod "java.util.concurrent.locks.Lock" "unlock"))

(defun acquire-gc-shared ()
  (java:jcall *lock-method* *gc-shared-lock*)
  t)

(defun release-gc-shared ()
  (java:jcall *unlock-method* *gc-shared-lock*)
  t)

(defmacro with-gc-shared (&body body)
  `(progn (acquire-gc-shared)
          (unwind-protect (progn ,@body) (release-gc-shared))))

(defmacro with-gc-exclusive (&body body)
  `(progn (java:jcall *lock-method* *gc-exclusive-lock*)
          (unwind-protect (progn ,@body) (java:jcall *unlock-method* *gc-exclusive-lock*))))

(defun init-gc-state () t)

(defun gc-state-normal-p () t)
(defun gc-evacuating (hash) (declare (ignore hash)) nil)
(defun gc-await-evac-end (hash) (declare (ignore hash)) nil)

(defun call-w-gc-state-shared (fn)
  (with-gc-shared (funcall fn)))

(defun call-w-gc-evacuate-shared (fn)
  (funcall fn))

;;; Chunk writes that Java has outstanding (FileToChunks writes the chunk files itself)

(defvar *outstanding* (make-hash-table :test 'equal) "hex -> chunk bytes being written by Java")
(defvar *outstanding-lock* (bt:make-lock "fcfs outstanding writes"))

(defun note-outstanding-java-write (data len hash)
  "True when the caller must write the chunk HASH (the first LEN bytes of DATA)."
  (let ((hex (hex hash)))
    (bt:with-lock-held (*outstanding-lock*)
      (unless (or (gethash hex *outstanding*) (file-exists-p (chunk-path hex)))
        (setf (gethash hex *outstanding*) (subseq data 0 len))
        t))))

(defun remove-outstanding-java-write (hash)
  (bt:with-lock-held (*outstanding-lock*)
    (remhash (hex hash) *outstanding*))
  nil)

(defun pending-write (hash)
  "The bytes of chunk HASH while its write is outstanding, else NIL."
  (bt:with-lock-held (*outstanding-lock*)
    (gethash (hex hash) *outstanding*)))

(defun write-chunk-data (chunk stream)
  (write-sequence chunk stream)
  (finish-output stream)
  nil)

;;; Reading and writing chunks

(defun chunk-stored-p (hash)
  (file-exists-p (chunk-path-name-h hash)))

(defun read-file-octets (pathname)
  (lisp-bytes (java:jstatic "readAllBytes" "java.nio.file.Files"
                            (java:jcall "toPath" (java:jnew "java.io.File"
                                                            (native-namestring pathname))))))

(defun load-chunk (hash)
  "The bytes of chunk HASH (from its file, or from Java's outstanding write of it)."
  (let ((path (chunk-path-name-h hash)))
    (flet ((from-file () (and (file-exists-p path) (read-file-octets path))))
      (or (from-file)
          (pending-write hash)
          (from-file)                   ; written meanwhile
          (error "chunk ~A is not stored" (hex hash))))))

(defvar *counter* 0)
(defvar *counter-lock* (bt:make-lock "fcfs counter"))

(defun next-number ()
  (bt:with-lock-held (*counter-lock*) (incf *counter*)))

(defun rename-replacing (from to)
  (java:jcall "renameTo" (java:jnew "java.io.File" (native-namestring from))
              (java:jnew "java.io.File" (native-namestring to))))

(defvar *chunks-dir-unsynced* nil "Whether chunk files were made since the folder was synced.")

(defun store-chunk (bytes)
  "Stores BYTES as a chunk (unless it is there) and returns its hash.  Callers hold the GC
lock shared until what they store is reachable."
  (let* ((hash (chunk-hash bytes))
         (hex (hex hash))
         (path (chunk-path hex)))
    (unless (file-exists-p path)
      ;; Written to a temporary name, forced to disk, then renamed: a chunk file is whole.
      (let ((tmp (chunk-path (format nil "~A-tmp~D" hex (next-number)))))
        (with-open-file (out tmp :direction :output :element-type '(unsigned-byte 8)
                                 :if-exists :supersede)
          (write-sequence bytes out)
          (finish-output out)
          (funcall 'os-sync out))
        (rename-replacing tmp path)
        (setf *chunks-dir-unsynced* t)))
    hash))

(defun sync-bg-write ()
  "Makes the chunk files written so far durable (their folder entries)."
  (when *chunks-dir-unsynced*
    (setf *chunks-dir-unsynced* nil)
    (funcall 'os-sync-dir *chunks-dir*))
  nil)

;;; Temporary files (stream contents, exports) live in <volume>/tmp/

(defun temp-dir ()
  (merge-pathnames "tmp/" *volume-dir*))

(defun make-temp-file ()
  (let ((path (merge-pathnames (format nil "t~D" (next-number))
                               (temp-dir))))
    (ensure-directories-exist path)
    path))

(defun clear-temp-files ()
  (let ((names (java:jcall "list" (java:jnew "java.io.File" (native-namestring (temp-dir))))))
    (when names
      (loop for name across names
            do (ignore-errors (delete-file (merge-pathnames name (temp-dir))))))))
