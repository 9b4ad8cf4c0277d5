;;;; catalogue.lisp -- what FCDB knows between statements: physical tables, the version tree
;;;; (*CAT*, saved by Java as two strings), and each leaf version's names (*NAMES*, undoable).
(in-package #:fcdb)

(defstruct (catalogue (:constructor %make-catalogue))
  ;; physical table -> (((column . definition) ...) primary-key uniques checks writers), where
  ;; WRITERS are the versions that wrote rows or kills to the table
  (tables (make-hash-table :test 'equal))
  (versions (make-hash-table))          ; version -> parent version (NIL for a root)
  (next 1)
  (tables-dirty t)
  (versions-dirty t))

(defun make-catalogue (&key versions)
  "A new catalogue whose VERSIONS are roots that hold nothing yet."
  (let ((cat (%make-catalogue :next (1+ (reduce #'max versions :initial-value 0)))))
    (dolist (v versions cat)
      (setf (gethash v (catalogue-versions cat)) nil))))

(defvar *cat* (list (make-catalogue :versions '(1)))
  "A cons whose car is the catalogue of the FCDB being called (Java binds it per call).")
(defun initial-names () (make-hash-table))
(defvar *names* (initial-names) "Per leaf version: logical table name -> ((logical physical) columns).")
(defvar *undo-log* (list nil) "A cons whose car lists the closures that undo name changes.")
(defvar *version* nil "The version whose statement API-PHYS-TRANSFORM is transforming.")
(defvar *return-via-db* nil "Kept for the Java side, which sets it; nothing reads it.")

(defun cat () (car *cat*))
(defun tdef (physical) (gethash physical (catalogue-tables (cat))))
(defun (setf tdef) (def physical)
  (setf (catalogue-tables-dirty (cat)) t)
  (if def
      (setf (gethash physical (catalogue-tables (cat))) def)
      (remhash physical (catalogue-tables (cat)))))

;;; The version tree

(defun vtab () (catalogue-versions (cat)))
(defun known-p (v) (nth-value 1 (gethash v (vtab))))
(defun parent (v)
  (multiple-value-bind (p there) (gethash v (vtab))
    (if there p (error "Version ~A of this database does not exist." v))))
(defun versions-changed () (setf (catalogue-versions-dirty (cat)) t))
(defun new-version (parent)
  (let ((v (catalogue-next (cat))))
    (incf (catalogue-next (cat)))
    (setf (gethash v (vtab)) parent)
    (versions-changed)
    v))
(defun children (v)
  (sort (loop for c being the hash-keys of (vtab) using (hash-value p)
              when (eql p v) collect c)
        #'<))
(defun writers (p) (fifth (tdef p)))
(defun set-writers (p vs) (setf (tdef p) (append (subseq (tdef p) 0 4) (list vs))))
(defun mark-writer (v p)
  (unless (member v (writers p)) (set-writers p (cons v (writers p)))))

(defun chain (v p)
  "V, then its ancestors that wrote to table P, nearest first: whose rows of P V may see."
  (cons v (loop for a = (parent v) then (parent a)
                while a when (member a (writers p)) collect a)))

;;; Saving as strings

(defun to-string (x) (with-standard-io-syntax (prin1-to-string x)))
(defun from-string (s) (with-standard-io-syntax (let ((*read-eval* nil)) (read-from-string s))))

(defun api-get-catalogue-tables ()
  (to-string (sort (loop for p being the hash-keys of (catalogue-tables (cat)) using (hash-value d)
                         collect (cons p d))
                   #'string< :key #'car)))

(defun api-get-catalogue-versions ()
  (to-string (cons (catalogue-next (cat))
                   (sort (loop for v being the hash-keys of (vtab) using (hash-value p)
                               collect (list v p))
                         #'< :key #'car))))

(defun api-set-catalogue2 (strings)
  "Installs the catalogue saved as (tables versions) strings."
  (let ((cat (%make-catalogue :tables-dirty nil :versions-dirty nil))
        (versions (from-string (second strings))))
    (dolist (e (from-string (first strings)))
      (setf (gethash (car e) (catalogue-tables cat)) (cdr e)))
    (setf (catalogue-next cat) (car versions))
    (loop for (v parent) in (cdr versions)
          do (setf (gethash v (catalogue-versions cat)) parent))
    (setf (car *cat*) cat)
    nil))

(defun api-catalogue-tables-dirty-p () (catalogue-tables-dirty (cat)))
(defun api-catalogue-versions-dirty-p () (catalogue-versions-dirty (cat)))
(defun api-catalogue-dirty-p ()
  (or (api-catalogue-tables-dirty-p) (api-catalogue-versions-dirty-p)))
(defun api-mark-catalogue-clean ()
  (setf (catalogue-tables-dirty (cat)) nil (catalogue-versions-dirty (cat)) nil))

;;; Names of the leaf versions, kept beside the tabs_/cols_ rows; changes are undone on rollback

(defun put (table key value)
  "Sets KEY of hash TABLE to VALUE (NIL removes it), logging how to undo it."
  (multiple-value-bind (old there) (gethash key table)
    (push (lambda () (if there (setf (gethash key table) old) (remhash key table)))
          (car *undo-log*)))
  (if value (setf (gethash key table) value) (remhash key table)))

(defun nm-commit () (setf (car *undo-log*) nil))
(defun nm-rollback ()
  (mapc #'funcall (car *undo-log*))
  (nm-commit))

(defun nm-init (leaves)
  "LEAVES: ((version (((logical physical) ((column-logical column-physical) ...)) ...)) ...)."
  (clrhash *names*)
  (loop for (v tables) in leaves
        do (let ((h (make-hash-table :test 'equal)))
             (dolist (e tables) (setf (gethash (first (first e)) h) e))
             (setf (gethash v *names*) h))))

(defun vnames (v)
  (or (gethash v *names*) (put *names* v (make-hash-table :test 'equal))))

(defun in-memory-physical-def (logical)
  (let ((h (gethash *version* *names*)))
    (or (and h (gethash logical h)) '((nil nil) nil))))

(defun copy-names (h)
  (let ((c (make-hash-table :test 'equal)))
    (maphash (lambda (k v) (setf (gethash k c) v)) h)
    c))
