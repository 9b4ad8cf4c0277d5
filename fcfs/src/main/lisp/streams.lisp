;;;; streams.lisp -- OPEN/OUTPUT and OPEN/IO: a binary stream over a temporary file that holds
;;;; the content (OPEN/IO fills it with EXPORT-ENTITY-FILE-H); CLOSE cuts it into chunks
;;;; (FILE-TO-CHUNKS) and stores the file at its path.

(in-package #:fcfs)

(defun file-to-chunks (pathname)
  "Stores the content of the file PATHNAME as data chunks: (size #(hashes))."
  (with-open-file (in pathname :element-type '(unsigned-byte 8))
    (let ((size (file-length in)))
      (list size
            (coerce (loop for start from 0 below size by *chunk-size*
                          collect (store-chunk (read-fully in (make-octets
                                                               (min *chunk-size* (- size start))))))
                    'vector)))))

(defun export-entity-file-h (hash phys-dest)
  "Writes the content of the file HASH to the file PHYS-DEST."
  (with-open-file (out phys-dest :direction :output :element-type '(unsigned-byte 8)
                                 :if-exists :supersede)
    (call-with-leaf-hashes (lambda (leaf) (write-sequence (load-chunk leaf) out)) hash)))

(defun store-physical-file (pathname &optional metadata)
  "Stores the content of the file PATHNAME as a file entity; returns its hash."
  (destructuring-bind (size hashes) (funcall 'file-to-chunks pathname)
    (store-entity 'file size metadata (coerce hashes 'list))))

;;; The content is in a java.io.RandomAccessFile.  Vectors that Java hands to Lisp streams
;;; (LispInputStream, LispOutputStream) are kept by ABCL in a Java byte array: reading and
;;; writing straight from and to that array is what makes large files fast.

(defvar *ub8-vector-class* (java:jclass "org.armedbear.lisp.BasicVector_UnsignedByte8"))
(defvar *ub8-vector-elements*
  (let ((field (java:jcall "getDeclaredField" *ub8-vector-class* "elements")))
    (java:jcall "setAccessible" field t)
    field))
(defvar *field-get* (java:jmethod "java.lang.reflect.Field" "get" "java.lang.Object"))
(defvar *raf-read* (java:jmethod "java.io.RandomAccessFile" "read" "[B" "int" "int"))
(defvar *raf-write* (java:jmethod "java.io.RandomAccessFile" "write" "[B" "int" "int"))
(defvar *raf-read-byte* (java:jmethod "java.io.RandomAccessFile" "read"))
(defvar *raf-write-byte* (java:jmethod "java.io.RandomAccessFile" "write" "int"))

(defun backing-array (vector)
  "The Java byte array that holds VECTOR, when ABCL keeps it in one; else NIL."
  (let ((object (java:jcoerce vector "java.lang.Object")))
    (when (java:jcall "isInstance" *ub8-vector-class* object)
      (java:jcall *field-get* *ub8-vector-elements* object))))

(defun raf-read (raf array start end)
  "Reads into the Java byte ARRAY from START until END or the end of the file; returns the
index after the last byte read."
  (let ((i start))
    (loop while (< i end)
          do (let ((n (java:jcall *raf-read* raf array i (- end i))))
               (if (plusp n) (incf i n) (return))))
    i))

(defclass fc-stream (trivial-gray-streams:fundamental-binary-input-stream
                     trivial-gray-streams:fundamental-binary-output-stream)
  ((path :initarg :path :reader fc-stream-path)
   (temp :initarg :temp :reader fc-stream-temp)
   (file :initarg :file :reader fc-stream-file)
   (changed :initarg :changed :accessor fc-stream-changed)
   (open :initform t :accessor fc-stream-open)))

(defun open-temp (temp)
  (java:jnew "java.io.RandomAccessFile" (native-namestring temp) "rw"))

(defun check-file-path (path)
  "An error unless PATH can name a file: its directory exists, and it is not a directory."
  (when (endp path)
    (error "the root is not a file"))
  (load-dir (lookup-or-error (butlast path)))
  (let ((old (lookup path)))
    (when (and old (eq (entity-type (load-entity old)) 'dir))
      (error "~A is a directory" (print-path path)))))

(defun open/output (path)
  "A stream that writes the file at PATH (created or emptied) when it is closed."
  (with-gc-shared (check-file-path path))
  (let ((temp (make-temp-file)))
    (make-instance 'fc-stream :path path :temp temp :file (open-temp temp) :changed t)))

(defun open/io (path)
  "A stream over the file at PATH, at position 0; a change is stored when it is closed."
  (let ((temp (make-temp-file)))
    (with-gc-shared
      (funcall 'export-entity-file-h (entity-hash (load-file path)) temp))
    (make-instance 'fc-stream :path path :temp temp :file (open-temp temp) :changed nil)))

(defun fc-file-length (stream)
  (java:jcall "length" (fc-stream-file stream)))

(defmethod trivial-gray-streams:stream-read-byte ((s fc-stream))
  (let ((b (java:jcall *raf-read-byte* (fc-stream-file s))))
    (if (minusp b) :eof b)))

(defmethod trivial-gray-streams:stream-write-byte ((s fc-stream) byte)
  (setf (fc-stream-changed s) t)
  (java:jcall *raf-write-byte* (fc-stream-file s) byte)
  byte)

(defmethod trivial-gray-streams:stream-read-sequence ((s fc-stream) sequence start end &key)
  (let* ((end (or end (length sequence)))
         (array (backing-array sequence)))
    (if array
        (raf-read (fc-stream-file s) array start end)
        (let* ((temp (java:jnew-array "byte" (- end start)))
               (n (raf-read (fc-stream-file s) temp 0 (- end start))))
          (replace sequence (lisp-bytes temp) :start1 start :end2 n)
          (+ start n)))))

(defmethod trivial-gray-streams:stream-write-sequence ((s fc-stream) sequence start end &key)
  (let* ((end (or end (length sequence)))
         (array (backing-array sequence)))
    (setf (fc-stream-changed s) t)
    (if array
        (java:jcall *raf-write* (fc-stream-file s) array start (- end start))
        (java:jcall *raf-write* (fc-stream-file s) (java-bytes (subseq sequence start end))
                    0 (- end start)))
    sequence))

(defmethod trivial-gray-streams:stream-file-position ((s fc-stream))
  (java:jcall "getFilePointer" (fc-stream-file s)))

(defmethod (setf trivial-gray-streams:stream-file-position) (position (s fc-stream))
  ;; Writing past the end fills the gap with zeros.
  (java:jcall "seek" (fc-stream-file s) (case position
                                           (:start 0)
                                           (:end (fc-file-length s))
                                           (t position)))
  t)

(defmethod stream-element-type ((s fc-stream))
  '(unsigned-byte 8))

(defmethod open-stream-p ((s fc-stream))
  (fc-stream-open s))

(defmethod close ((s fc-stream) &key abort)
  (when (fc-stream-open s)
    (setf (fc-stream-open s) nil)
    (java:jcall "close" (fc-stream-file s))
    (unwind-protect
         (when (and (fc-stream-changed s) (not abort))
           (with-gc-shared
             (let ((hash (store-physical-file (fc-stream-temp s))))
               (update-path (fc-stream-path s) (lambda (old) (with-metadata-of old hash))))))
      (delete-file (fc-stream-temp s))))
  t)
