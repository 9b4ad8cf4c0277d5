;;;; tree.lisp -- the one tree of the store, its paths and the operations on it.
;;;;
;;;; *ROOT* is the hash of the root directory.  Reading takes it as it is (chunks never
;;;; change); a change rebuilds the directories from the changed entry up to the root while
;;;; holding *TREE-LOCK*, then hands the new root hash to SAVE-ROOT-HASH.  Every operation
;;;; holds the GC lock shared, so nothing it reads or writes is collected under it.

(in-package #:fcfs)

(defvar *root* nil "Hash of the root directory.")
(defvar *tree-lock* (bt:make-recursive-lock "fcfs tree"))

(defmacro with-tree-lock (&body body)
  `(with-gc-shared
     (bt:with-recursive-lock-held (*tree-lock*) ,@body)))

(defun set-root (hash)
  (setf *root* hash)
  (funcall 'save-root-hash hash *volume-dir*)
  hash)

(defun rootdir-name ()
  "The root hash; at first it is read back from where SAVE-ROOT-HASH stored it."
  (or *root*
      (bt:with-recursive-lock-held (*tree-lock*)
        (or *root* (setf *root* (funcall 'rootdir-name-real))))))

(defun ensure-default-file-system ()
  (with-tree-lock
    (or (rootdir-name) (set-root (store-dir '())))))

(defun root ()
  (or (rootdir-name) (error "the file store has no root")))

;;; Paths: lists of component strings from the root

(defun resolve-path (string cwd)
  "The components of STRING, relative to CWD (a path, or NIL for the root) unless it starts
with /.  Empty components and . are dropped, .. goes up."
  (let ((result (if (and (plusp (length string)) (char= (char string 0) #\/))
                    '()
                    (reverse (coerce cwd 'list)))))
    (loop for start = 0 then (1+ end)
          for end = (or (position #\/ string :start start) (length string))
          do (let ((part (subseq string start end)))
               (cond ((or (string= part "") (string= part ".")))
                     ((string= part "..") (pop result))
                     (t (push part result))))
          while (< end (length string)))
    (nreverse result)))

(defun print-path (path)
  (if (endp path)
      "/"
      (format nil "~{/~A~}" (coerce path 'list))))

(defun lookup (path &optional (root (root)))
  "The hash at PATH, or NIL."
  (let ((hash root))
    (dolist (name path hash)
      (let ((entity (load-entity hash)))
        (unless (eq (entity-type entity) 'dir)
          (return nil))
        (setf hash (cdr (assoc name (dir-entries entity) :test #'string=)))
        (unless hash
          (return nil))))))

(defun lookup-or-error (path &optional (root (root)))
  (or (lookup path root) (error "no such file or directory: ~A" (print-path path))))

(defun update-path (path fn)
  "Replaces the entity at PATH by (FN old-hash-or-NIL), removing it when that is NIL.  The
directories above PATH must exist."
  (with-tree-lock
    (labels ((update (hash path)
               (if (endp path)
                   (funcall fn hash)
                   (let* ((entity (load-dir hash))
                          (entries (dir-entries entity))
                          (name (first path))
                          (old (cdr (assoc name entries :test #'string=)))
                          (new (if (or old (endp (rest path)))
                                   (update old (rest path))
                                   (error "no such directory: ~A" name))))
                     (if (equalp old new)
                         hash
                         (store-dir (if new
                                        (acons name new (remove name entries :key #'car
                                                                             :test #'string=))
                                        (remove name entries :key #'car :test #'string=))
                                    (entity-metadata entity)))))))
      (let ((new-root (update (root) path)))
        (unless new-root
          (error "the root cannot be removed"))
        (unless (equalp new-root *root*)
          (set-root new-root))
        new-root))))

(defun link (hash path)
  "PATH names HASH (an existing entry is replaced)."
  (when (endp path)
    (error "the root cannot be replaced"))
  (update-path path (constantly hash)))

;;; Operations

(defun ls (path)
  (with-gc-shared
    (mapcar #'car (dir-entries (load-dir (lookup-or-error path))))))

(defun mkdir (path)
  (with-tree-lock
    (let ((old (lookup path)))
      (cond ((null old) (link (store-dir '()) path))
            ((eq (entity-type (load-entity old)) 'dir) old)
            (t (error "~A exists and is not a directory" (print-path path)))))))

(defun rm (path)
  (with-tree-lock
    (when (endp path)
      (error "the root cannot be removed"))
    (when (lookup path)
      (update-path path (constantly nil)))
    nil))

(defun cp (src dest)
  (with-tree-lock
    (link (lookup-or-error src) dest)))

(defun cp-h (hash dest)
  (with-tree-lock
    (unless (chunk-available-p hash)
      (error "no entity ~A is stored" (hex hash)))
    (link (octets hash) dest)))

(defun fc-namei (path)
  "The hash at PATH (a copy: Java may use the vector's bytes as its own), or NIL."
  (let ((hash (with-gc-shared (lookup path))))
    (and hash (octets hash))))

(defun fc-namei-hex (path)
  (let ((hash (fc-namei path)))
    (and hash (hex hash))))

(defun load-file (path)
  (let ((entity (load-entity (lookup-or-error path))))
    (unless (eq (entity-type entity) 'file)
      (error "~A is not a file" (print-path path)))
    entity))

(defun store-file-at (path bytes)
  "Stores BYTES as the file at PATH, keeping the metadata of a file that is there."
  (with-gc-shared
    (let ((hash (store-file-octets bytes)))
      (update-path path (lambda (old) (with-metadata-of old hash))))))

(defun with-metadata-of (old new)
  "NEW (a stored file) to replace OLD: with the metadata of OLD when that is a file with some."
  (let ((old-entity (and old (load-entity old))))
    (when (and old-entity (eq (entity-type old-entity) 'dir))
      (error "a directory is in the way"))
    (if (and old-entity (entity-metadata old-entity))
        (let ((entity (load-entity new)))
          (store-entity 'file (entity-size entity) (entity-metadata old-entity)
                        (entity-leaves entity)))
        new)))

(defun slurp-s (path)
  (with-gc-shared
    (utf8-decode (file-octets (load-file path)))))

(defun dump-s (string path)
  (store-file-at path (utf8-encode string))
  nil)

;;; Sizes and headers

(defun size-dedup (hash)
  "Bytes of the distinct chunks reachable from HASH."
  (with-gc-shared
    (let ((total 0))
      (walk-chunks (lambda (h kind bytes size)
                     (declare (ignore h kind bytes))
                     (incf total (or size 0)))
                   hash)
      total)))

(defstruct header type depth metadata-size entity+metadata-size tree-size)

(defun entity-own-size (entity)
  "Bytes of the entity's own chunks: top, index chunks and leaves."
  (+ (length (entity-top entity))
     (reduce #'+ (entity-index entity) :key (lambda (i) (length (cdr i))))
     (if (eq (entity-type entity) 'file)
         (entity-size entity)
         (reduce #'+ (entity-leaves entity) :key (lambda (h) (length (load-chunk h)))))))

(defun tree-size (entity)
  (+ (entity-own-size entity)
     (if (eq (entity-type entity) 'dir)
         (reduce #'+ (dir-entries entity) :key (lambda (e) (tree-size (load-entity (cdr e)))))
         0)))

(defun load-header (hash)
  (unless hash
    (error "no entity"))
  (with-gc-shared
    (let ((entity (load-entity hash)))
      (make-header :type (entity-type entity)
                   :depth (entity-depth entity)
                   :metadata-size (entity-metadata-size entity)
                   :entity+metadata-size (entity-own-size entity)
                   :tree-size (tree-size entity)))))

;;; Metadata values

(defstruct (meta-vars (:constructor make-meta-vars (alist))) alist)

(defun get-vals (md key)
  (copy-list (cdr (assoc key (meta-vars-alist md) :test #'string=))))

(defun set-vals (md key values)
  (setf (meta-vars-alist md)
        (acons (coerce key 'simple-string) (mapcar #'octets (coerce values 'list))
               (remove key (meta-vars-alist md) :key #'car :test #'string=)))
  nil)

(defun add-val (md key bytes)
  (set-vals md key (append (get-vals md key) (list bytes))))

(defun remove-first-val (md key bytes)
  (set-vals md key (remove bytes (get-vals md key) :test #'equalp :count 1)))

(defun call/io/meta-vars (fn path)
  "Calls FN with the metadata of the entity at PATH; a change is stored at PATH."
  (with-tree-lock
    (let* ((entity (load-entity (lookup-or-error path)))
           (md (make-meta-vars (mapcar (lambda (e) (cons (car e) (copy-list (cdr e))))
                                       (entity-metadata entity))))
           (result (funcall fn md)))
      (unless (equalp (encode-metadata (entity-metadata entity))
                      (encode-metadata (meta-vars-alist md)))
        (let ((new (store-entity (entity-type entity) (entity-size entity)
                                 (meta-vars-alist md) (entity-leaves entity))))
          (if (endp path)
              (set-root new)
              (link new path))))
      result)))

;;; Merkle paths

(defun chain-to-leaf (chunk start depth leaf)
  "The chunks from CHUNK (its hashes from START; DEPTH index levels above the leaves) down to
the one holding the hash LEAF, as (chunk offset-of-next-hash) from the bottom up, or NIL."
  (loop for h in (split-hashes chunk start)
        for at from start by +hash-size+
        do (if (zerop depth)
               (when (equalp h leaf)
                 (return (list (list chunk at))))
               (let ((below (chain-to-leaf (load-chunk h) 0 (1- depth) leaf)))
                 (when below
                   (return (append below (list (list chunk at)))))))))

(defun parent-records (parent-hash name)
  "Records (hash chunk offset) from the chunk holding the entry NAME of the directory
PARENT-HASH up to its top chunk."
  (let ((entity (load-dir parent-hash)))
    (dolist (leaf (entity-leaves entity) (error "~A is not in its directory" name))
      (let* ((chunk (load-chunk leaf))
             (entry (find name (parse-entries chunk) :key #'first :test #'string=)))
        (when entry
          (return (loop for (c at) in (cons (list chunk (third entry))
                                            (chain-to-leaf (entity-top entity)
                                                           (children-start (entity-top entity))
                                                           (entity-depth entity) leaf))
                        collect (list (chunk-hash c) c at))))))))

(defun merkle-path (entity-path ancestor-path)
  "Records (hash chunk offset) from the entity up to the ancestor: the first is the entity's
hash and top chunk; each later chunk holds the previous hash at offset and hashes to its hash."
  (with-gc-shared
    (let ((n (length ancestor-path)))
      (unless (and (<= n (length entity-path))
                   (every #'string= ancestor-path entity-path))
        (error "~A is not below ~A" (print-path entity-path) (print-path ancestor-path)))
      (let* ((root (root))
             (hashes (loop for i from n to (length entity-path)
                           collect (lookup-or-error (subseq entity-path 0 i) root)))
             (entity-hash (car (last hashes))))
        (cons (list (octets entity-hash) (load-chunk entity-hash) 0)
              (loop for i from (1- (length entity-path)) downto n
                    nconc (parent-records (nth (- i n) hashes) (nth i entity-path))))))))

;;; Chunks of an entity

(defun call/chunks (fn path deep)
  "Calls FN on the bytes of each chunk of the entity at PATH (DEEP: and of all below it)."
  (with-gc-shared
    (walk-chunks (lambda (h kind bytes size)
                   (declare (ignore size))
                   (funcall fn (if (eq kind :data) (load-chunk h) bytes)))
                 (lookup-or-error path)
                 :deep deep)
    nil))

(defun call-with-leaf-hashes (fn hash)
  "Calls FN on each data chunk hash of the file HASH, in order."
  (dolist (leaf (entity-leaves (load-entity hash)))
    (funcall fn leaf))
  nil)
