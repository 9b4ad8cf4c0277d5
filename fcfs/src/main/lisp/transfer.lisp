;;;; transfer.lisp -- entities in and out: local files and folders, and chunks over streams.
;;;;
;;;; A batch of chunks on a stream: per chunk the byte 1, its length (4 bytes, big-endian) and
;;;; its bytes; then the byte 0, which ends the batch.

(in-package #:fcfs)

;;; Local files and folders

(defun physical-name (pathname)
  (if (cl-fad:directory-pathname-p pathname)
      (car (last (pathname-directory pathname)))
      (file-namestring pathname)))

(defun import-entity (pathname)
  "Stores the local file or folder tree PATHNAME; returns its hash."
  (let ((dir (cl-fad:directory-exists-p pathname)))
    (cond (dir
           (store-dir (mapcar (lambda (child) (cons (physical-name child) (import-entity child)))
                              (cl-fad:list-directory dir))))
          ((cl-fad:file-exists-p pathname)
           (store-physical-file (cl-fad:pathname-as-file pathname)))
          (t (error "no such local file or folder: ~A" pathname)))))

(defun import-rec (phys path)
  (with-gc-shared
    (link (import-entity (merge-pathnames phys)) path))
  nil)

(defun export-entity (hash pathname)
  (let ((entity (load-entity hash)))
    (if (eq (entity-type entity) 'dir)
        (let ((dir (cl-fad:pathname-as-directory pathname)))
          (ensure-directories-exist dir)
          (loop for (name . child) in (dir-entries entity)
                do (export-entity child (merge-pathnames name dir))))
        (let ((file (cl-fad:pathname-as-file pathname)))
          (ensure-directories-exist file)
          (funcall 'export-entity-file-h hash file)))))

(defun export-rec (path phys)
  (with-gc-shared
    (export-entity (lookup-or-error path) (merge-pathnames phys)))
  nil)

;;; Batches of chunks

(defun write-chunk-frame (bytes stream)
  (write-byte 1 stream)
  (write-uint (length bytes) 4 stream)
  (write-sequence bytes stream))

(defun end-batch (stream)
  (write-byte 0 stream)
  (finish-output stream))

(defun read-batch (stream fn)
  "Calls FN on the bytes of each chunk of the batch on STREAM, reading no further than its end."
  (loop (ecase (read-byte stream)
          (0 (return))
          (1 (funcall fn (read-fully stream (make-octets (read-uint stream 4))))))))

(defun serialize-chunks (hashes stream)
  "Writes exactly the chunks HASHES, as one batch."
  (with-gc-shared
    (dolist (h hashes)
      (write-chunk-frame (load-chunk h) stream)))
  (end-batch stream)
  nil)

(defun serialize-entity-h (hash stream)
  "Writes all chunks of the entity HASH and of everything below it as one batch, its top chunk
first."
  (with-gc-shared
    (walk-chunks (lambda (h kind bytes size)
                   (declare (ignore kind size))
                   (write-chunk-frame (or bytes (load-chunk h)) stream))
                 hash))
  (end-batch stream)
  nil)

;;; Receiving: the chunks of a batch are stored at once and held (the collector keeps them)
;;; until the deserialization finishes.

(defstruct deserialization
  dir root
  (held (make-hash-table :test 'equal)))

(defvar *deserializations* '() "Those not finished.")
(defvar *deserializations-lock* (bt:make-lock "fcfs deserializations"))

(defun receive-batch (desc stream)
  "Stores and holds the chunks of one batch; returns their hashes."
  (let ((hashes '()))
    (read-batch stream
                (lambda (bytes)
                  (with-gc-shared
                    (let ((h (store-chunk bytes)))
                      (setf (gethash (hex h) (deserialization-held desc)) h)
                      (push h hashes)))))
    (nreverse hashes)))

(defun begin-deserialization (dir stream)
  "Reads one batch, whose first chunk is the root of the entity; NIL when it is empty."
  (let ((desc (make-deserialization :dir (coerce dir 'list)))
        (ok nil))
    (bt:with-lock-held (*deserializations-lock*)
      (push desc *deserializations*))
    (unwind-protect
         (let ((hashes (receive-batch desc stream)))
           (when hashes
             (setf (deserialization-root desc) (first hashes)
                   ok t)))
      (unless ok
        (finish-deserialization desc nil)))
    (and ok desc)))

(defun deserialize-chunks (desc stream)
  (receive-batch desc stream))

(defun compute-remainder (desc)
  "The hashes of the chunks the entity still lacks."
  (with-gc-shared
    (let ((missing '()))
      (walk-chunks (lambda (h kind bytes size)
                     (declare (ignore size))
                     (when (if (eq kind :data) (not (chunk-available-p h)) (null bytes))
                       (push h missing)))
                   (deserialization-root desc))
      (nreverse missing))))

(defun finish-deserialization (desc ok)
  "OK: the entity becomes dir/0.  Either way what DESC held is released."
  (with-gc-shared
    (unwind-protect
         (when (and ok (deserialization-root desc))
           (link (deserialization-root desc) (append (deserialization-dir desc) (list "0"))))
      (bt:with-lock-held (*deserializations-lock*)
        (setf *deserializations* (remove desc *deserializations*)))))
  nil)

(defun deserialize-entity (dir stream)
  "Reads an entity written by SERIALIZE-ENTITY-H; it becomes dir/0."
  (let ((desc (or (begin-deserialization dir stream) (error "no entity on the stream")))
        (ok nil))
    (unwind-protect
         (progn
           (when (compute-remainder desc)
             (error "the entity on the stream is incomplete"))
           (setf ok t))
      (finish-deserialization desc ok))))

(defun deserialization-protocol (dir stream request-fn)
  "Reads a batch from the two-way STREAM, asks REQUEST-FN (with the missing hashes and the
stream) for the chunks still missing, reads their batch, and so on; then the entity becomes
dir/0."
  (let ((desc (or (begin-deserialization dir stream) (error "no entity on the stream")))
        (ok nil))
    (unwind-protect
         (loop (let ((missing (compute-remainder desc)))
                 (when (null missing)
                   (setf ok t)
                   (return))
                 (funcall request-fn missing stream)
                 (finish-output stream)
                 (unless (deserialize-chunks desc stream)
                   (error "the peer sent none of the ~D chunks asked for" (length missing)))))
      (finish-deserialization desc ok))))
