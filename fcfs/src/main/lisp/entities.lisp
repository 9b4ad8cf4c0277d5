;;;; entities.lisp -- files and directories as chunks.
;;;;
;;;; An entity is named by the hash of its top chunk:
;;;;   byte 0      type: 1 file, 2 directory
;;;;   byte 1      depth: levels of index chunks between the top chunk and the leaves
;;;;   bytes 2-9   size: a file's length in bytes, a directory's number of entries
;;;;   bytes 10-13 metadata length M, then M bytes of metadata (none when there is none)
;;;;   then        the hashes (32 bytes each) of its children: leaves, or index chunks that
;;;;               hold the hashes of the level below.
;;;; A file's leaves are its data cut into chunks of *CHUNK-SIZE* bytes.  A directory's leaves
;;;; hold its entries, sorted by name, each: 2-byte name length, UTF-8 name, 32-byte hash.
;;;; Metadata: number of keys (4 bytes), then per key, sorted: 2-byte key length, UTF-8 key,
;;;; number of values (4 bytes), then per value its 4-byte length and its bytes.

(in-package #:fcfs)

(defconstant +hash-size+ 32)
(defconstant +top-header-size+ 14)

(defun fanout ()
  "How many hashes a top or index chunk holds."
  (max 2 (floor *chunk-size* +hash-size+)))

(defun split-hashes (bytes start)
  "The hashes packed in BYTES from START."
  (loop for i from start below (length bytes) by +hash-size+
        collect (subseq bytes i (+ i +hash-size+))))

(defun group (list n)
  (loop while list
        collect (loop repeat n while list collect (pop list))))

;;; Metadata: an alist of (key . values), keys sorted, no key without values

(defun normalize-metadata (alist)
  (sort (remove-if (lambda (entry) (null (cdr entry))) (copy-list alist))
        #'string< :key #'car))

(defun encode-metadata (alist)
  (let ((alist (normalize-metadata alist))
        (buffer (make-buffer)))
    (when alist
      (put-uint (length alist) 4 buffer)
      (loop for (key . values) in alist
            do (let ((k (utf8-encode key)))
                 (put-uint (length k) 2 buffer)
                 (put-octets k buffer)
                 (put-uint (length values) 4 buffer)
                 (dolist (v values)
                   (put-uint (length v) 4 buffer)
                   (put-octets v buffer)))))
    (buffer-octets buffer)))

(defun decode-metadata (bytes start end)
  (when (< start end)
    (let ((i start))
      (flet ((next (n) (prog1 (get-uint bytes i n) (incf i n)))
             (take (n) (prog1 (subseq bytes i (+ i n)) (incf i n))))
        (loop repeat (next 4)
              collect (let ((key (let ((n (next 2))) (prog1 (utf8-decode bytes :start i :end (+ i n))
                                                       (incf i n)))))
                        (cons key (loop repeat (next 4) collect (take (next 4))))))))))

;;; Entities

(defstruct entity
  hash type depth size metadata top
  (index '())    ; the index chunks, as (hash . bytes)
  (leaves '()))  ; the leaf hashes, in order

(defun type-code (type) (ecase type (file 1) (dir 2)))

(defun children-start (top)
  (+ +top-header-size+ (get-uint top 10 4)))

(defun parse-top (top)
  "Returns type, depth, size, metadata alist, child hashes and the metadata's end."
  (let ((type (case (aref top 0) (1 'file) (2 'dir) (t (error "not an entity chunk"))))
        (mend (+ +top-header-size+ (get-uint top 10 4))))
    (values type (aref top 1) (get-uint top 2 8)
            (decode-metadata top +top-header-size+ mend)
            (split-hashes top mend)
            mend)))

(defun store-entity (type size metadata leaves)
  "Stores an entity over the stored LEAVES (hashes) and returns its hash."
  (let ((children leaves)
        (depth 0))
    (loop while (> (length children) (fanout))
          do (setf children (mapcar (lambda (g) (store-chunk (concat-octets g)))
                                    (group children (fanout))))
             (incf depth))
    (let ((md (encode-metadata metadata))
          (buffer (make-buffer)))
      (put-uint (type-code type) 1 buffer)
      (put-uint depth 1 buffer)
      (put-uint size 8 buffer)
      (put-uint (length md) 4 buffer)
      (put-octets md buffer)
      (dolist (h children) (put-octets h buffer))
      (store-chunk (buffer-octets buffer)))))

(defun load-entity (hash)
  (let ((top (load-chunk hash))
        (index '()))
    (multiple-value-bind (type depth size metadata children) (parse-top top)
      (loop repeat depth
            do (setf children (loop for h in children
                                    nconc (let ((bytes (load-chunk h)))
                                            (push (cons h bytes) index)
                                            (split-hashes bytes 0)))))
      (make-entity :hash hash :type type :depth depth :size size :metadata metadata :top top
                   :index (nreverse index) :leaves children))))

(defun entity-metadata-size (entity)
  (+ +top-header-size+ (length (encode-metadata (entity-metadata entity)))))

;;; Files

(defun data-leaf-size (i size)
  (min *chunk-size* (- size (* i *chunk-size*))))

(defun store-file-octets (bytes &optional metadata)
  (let ((n (length bytes)))
    (store-entity 'file n metadata
                  (loop for start from 0 below n by *chunk-size*
                        collect (store-chunk (subseq bytes start (min n (+ start *chunk-size*))))))))

(defun file-octets (entity)
  (concat-octets (mapcar #'load-chunk (entity-leaves entity))))

;;; Directories: entries are (name . hash), sorted by name

(defun parse-entries (bytes)
  "The entries of an entry chunk, as (name hash offset-of-hash)."
  (let ((i 0))
    (loop while (< i (length bytes))
          collect (let* ((n (get-uint bytes i 2))
                         (name (utf8-decode bytes :start (+ i 2) :end (+ i 2 n)))
                         (at (+ i 2 n)))
                    (setf i (+ at +hash-size+))
                    (list name (subseq bytes at (+ at +hash-size+)) at)))))

(defun dir-entries (entity)
  (loop for h in (entity-leaves entity)
        nconc (loop for (name hash) in (parse-entries (load-chunk h))
                    collect (cons name hash))))

(defun store-dir (entries &optional metadata)
  (let ((chunks '())
        (buffer (make-buffer)))
    (dolist (entry (sort (copy-list entries) #'string< :key #'car))
      (let* ((name (utf8-encode (car entry)))
             (size (+ 2 (length name) +hash-size+)))
        (when (and (plusp (fill-pointer buffer)) (> (+ (fill-pointer buffer) size) *chunk-size*))
          (push (store-chunk (buffer-octets buffer)) chunks)
          (setf buffer (make-buffer)))
        (put-uint (length name) 2 buffer)
        (put-octets name buffer)
        (put-octets (cdr entry) buffer)))
    (when (plusp (fill-pointer buffer))
      (push (store-chunk (buffer-octets buffer)) chunks))
    (store-entity 'dir (length entries) metadata (nreverse chunks))))

(defun load-dir (hash)
  "The directory entity HASH; an error when it is not a directory."
  (let ((entity (load-entity hash)))
    (unless (eq (entity-type entity) 'dir)
      (error "not a directory"))
    entity))

;;; Walking all chunks of an entity

(defun chunk-available-p (hash)
  (or (chunk-stored-p hash) (pending-write hash)))

(defun walk-chunks (fn hash &key (deep t) (seen (make-hash-table :test 'equal)))
  "Calls FN once per distinct chunk of the entity HASH, and when DEEP of the entities below it,
top chunks first, with (hash kind bytes size).  KIND is :top, :index, :entries or :data.  BYTES
are given for all but :data chunks, NIL when the chunk is not here (then nothing below it is
visited).  SEEN (hex -> :STRUCT or :DATA) holds the chunks visited."
  (labels ((first-visit-p (h &optional (as :struct))
             ;; A chunk met as data and then as structure (a file holding an entity's chunk)
             ;; is visited as both, so what is below the structure is not missed.
             (let* ((hex (hex h))
                    (old (gethash hex seen)))
               (unless (or (eq old :struct) (and old (eq as :data)))
                 (setf (gethash hex seen) as))))
           (structural (h kind)
             (let ((bytes (and (chunk-available-p h) (load-chunk h))))
               (funcall fn h kind bytes (and bytes (length bytes)))
               bytes))
           (expand (hashes depth)
             ;; Index chunks seen before are read again (not reported): a file's leaves must
             ;; all be known to tell their sizes.
             (if (zerop depth)
                 hashes
                 (loop for h in hashes
                       nconc (let ((bytes (if (first-visit-p h)
                                              (structural h :index)
                                              (and (chunk-available-p h) (load-chunk h)))))
                               (when bytes
                                 (expand (split-hashes bytes 0) (1- depth)))))))
           (entity (h)
             (when (first-visit-p h)
               (let ((top (structural h :top)))
                 (when top
                   (multiple-value-bind (type depth size metadata children) (parse-top top)
                     (declare (ignore metadata))
                     (let ((leaves (expand children depth)))
                       (if (eq type 'file)
                           (loop for leaf in leaves
                                 for i from 0
                                 do (when (first-visit-p leaf :data)
                                      (funcall fn leaf :data nil (data-leaf-size i size))))
                           (dolist (leaf leaves)
                             (when (first-visit-p leaf)
                               (let ((bytes (structural leaf :entries)))
                                 (when (and bytes deep)
                                   (loop for (nil child) in (parse-entries bytes)
                                         do (entity child))))))))))))))
    (entity hash)
    seen))
