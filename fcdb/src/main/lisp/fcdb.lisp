;;;; fcdb.lisp -- versions over one Derby schema: a caller's statement in physical names, the
;;;; SQL Derby runs for a version, cloning and deleting versions, garbage tables, export/import.
(in-package #:fcdb)

;;; Each physical table P holds the user's columns plus FCV_, the version that wrote the row,
;;; and FCR_, a row id; P_K holds kills: (FCR_, FCV_) hides row FCR_ from version FCV_ and its
;;; descendants. Version V sees the rows of P written by (CHAIN V P), V and those of its
;;; ancestors that wrote to P, that no version of that chain killed. V changes only rows it
;;; wrote: before changing an inherited row it kills it and copies it to V.
;;; P's user keys become UNIQUE (FCV_, key...), and the ancestors' rows are checked through
;;; the error table: a duplicate key that versioning would hide still fails.

(defparameter *error-table-def*
  "CREATE TABLE FCDB_ERROR_(DUPLICATE_KEY INTEGER CONSTRAINT DUPLICATE_KEY CHECK (DUPLICATE_KEY IS NULL))")

(defvar *uniq* 0)
(defun gen-uniq-name ()
  "A new physical table name (the Java side puts its own function here)."
  (format nil "W~D" (incf *uniq*)))

(defun kills (p) (ident (concatenate 'string p "_K")))
(defun in-list (vs) (format nil "(~{~D~^, ~})" vs))
(defun sep (word items) (loop for (x . more) on items collect x when more collect word))
(defun all-keys (def) (remove nil (cons (second def) (third def))))

(defun key-names (toks)
  (mapcar (lambda (seg) (name-of (first seg))) (split-commas (group toks))))

(defun parse-table (toks)
  "The columns ((name . definition) ...), primary key, unique keys and checks of the element
list of a CREATE TABLE that TOKS starts with. Foreign keys are left out: rows of one version
cannot refer to rows of another."
  (let (cols pk uniques checks)
    (dolist (el (split-commas (group toks)))
      (when (kw-p (first el) "CONSTRAINT") (setf el (cddr el)))
      (cond ((kw-p (first el) "PRIMARY") (setf pk (key-names (cddr el))))
            ((kw-p (first el) "UNIQUE") (push (key-names (cdr el)) uniques))
            ((kw-p (first el) "CHECK") (push (sql (up el)) checks))
            ((kw-p (first el) "FOREIGN"))
            (t (let ((name (name-of (first el))) (def '()) (r (rest el)))
                 (loop while r
                       do (let ((tok (pop r)))
                            (cond ((kw-p tok "CONSTRAINT") (pop r))
                                  ((kw-p tok "PRIMARY") (pop r) (setf pk (list name)))
                                  ((kw-p tok "UNIQUE") (push (list name) uniques))
                                  ((kw-p tok "REFERENCES")
                                   (pop r)
                                   (when (op-p (car r) "(") (setf r (nth-value 1 (group r))))
                                   (loop while (kw-p (car r) "ON")
                                         do (setf r (nthcdr (if (kw-p (third r) "NO" "SET") 4 3) r))))
                                  (t (push tok def)))))
                 (push (cons name (sql (up (nreverse def)))) cols)))))
    (values (nreverse cols) pk (nreverse uniques) (nreverse checks))))

;;; Logical -> physical

(defun api-phys-transform (sql version physical-def-fn)
  "SQL in physical names: a table T of a FROM list or an UPDATE becomes `P AS T'; CREATE and DROP
TABLE also write the tabs_/cols_ rows and the version's names."
  (let ((*version* version) (toks (tokenize sql)))
    (flet ((def (tok)
             (let ((d (funcall physical-def-fn (name-of tok))))
               (and (second (first d)) d))))
      (cond ((and (kw-p (first toks) "CREATE") (kw-p (second toks) "TABLE"))
             (let ((name (name-of (third toks)))
                   (phys (funcall 'gen-uniq-name))
                   (cols (mapcar #'car (parse-table (cdddr toks)))))
               (when (def (third toks))
                 (error "Table/View '~A' already exists in Schema 'APP'." name))
               (put (vnames version) name
                    (list (list name phys) (mapcar (lambda (c) (list c c)) cols)))
               (list (sql "CREATE TABLE" (ident phys) (cdddr toks))
                     (sql "INSERT INTO TABS_ (LOGICAL, PHYSICAL) VALUES ("
                          (quote-str name) "," (quote-str phys) ")")
                     (sql "INSERT INTO COLS_ (TAB, LOGICAL, PHYSICAL) VALUES"
                          (commas (mapcar (lambda (c)
                                            (list "(" (commas (mapcar #'quote-str (list name c c))) ")"))
                                          cols))))))
            ((and (kw-p (first toks) "DROP") (kw-p (second toks) "TABLE"))
             (let ((name (name-of (third toks))))
               (unless (def (third toks))
                 (error "'DROP TABLE' cannot be performed on '~A' because it does not exist." name))
               (put (vnames version) name nil)
               (list (sql "DELETE FROM COLS_ WHERE TAB =" (quote-str name))
                     (sql "DELETE FROM TABS_ WHERE LOGICAL =" (quote-str name)))))
            (t (list (sql (map-refs toks
                                    (lambda (tok alias kind)
                                      (let ((d (or (def tok)
                                                   (error "Table/View '~A' does not exist."
                                                          (name-of tok)))))
                                        (if (eq kind :into)
                                            (ident (second (first d)))
                                            (list (ident (second (first d))) "AS" (or alias tok)))))))))))))

;;; Physical -> what Derby runs for a version

(defun visible (x p own seen)
  "SQL: row X of table P was written by a version of OWN and no version of SEEN killed it."
  (sql (format nil "~A.FCV_ IN ~A" x (in-list own))
       (when (cdr seen)
         (format nil "AND NOT EXISTS (SELECT 1 FROM ~A FCK_ WHERE FCK_.FCR_ = ~A.FCR_ AND FCK_.FCV_ IN ~A)"
                 (kills p) x (in-list seen)))))

(defun columns (x def) (commas (mapcar (lambda (c) (format nil "~A.~A" x (ident (car c)))) (first def))))

(defun views (toks v)
  "TOKS with each versioned table of a FROM list replaced by the rows that V sees."
  (map-refs toks
            (lambda (tok alias kind)
              (let* ((p (name-of tok)) (def (tdef p)))
                (if (and def (eq kind :from))
                    (list "(SELECT" (columns "FCX_" def) "FROM" (ident p) "FCX_ WHERE"
                          (visible "FCX_" p (chain v p) (chain v p)) ") AS" (or alias tok))
                    (list tok (and alias (list "AS" alias))))))))

(defun where-and (x v where)
  (list (format nil "WHERE ~A.FCV_ = ~D" x v) (and where (list "AND (" (views where v) ")"))))

(defun dup-checks (p v keys)
  "SQL failing when a key of V's own rows of P is also a key of a row that V inherits."
  (let ((c (chain v p)))
    (loop for key in keys
          collect (sql "INSERT INTO FCDB_ERROR_ SELECT 1 FROM" (ident p) "FCN_ WHERE FCN_.FCV_ =" v
                       "AND EXISTS (SELECT 1 FROM" (ident p) "FCX_ WHERE" (visible "FCX_" p (cdr c) c)
                       (mapcar (lambda (k) (format nil "AND FCX_.~A = FCN_.~:*~A" (ident k))) key) ")"))))

(defun hide-inherited (p v x where)
  "SQL killing, as version -V, the inherited rows of P (named X) that V sees and WHERE selects."
  (let ((c (chain v p)))
    (sql "INSERT INTO" (kills p) "(FCR_, FCV_) SELECT" (format nil "~A.FCR_," x) (- v)
         "FROM" (ident p) x "WHERE" (visible x p (cdr c) c)
         (and where (list "AND (" (views where v) ")")))))

(defun claim (p v) (sql "UPDATE" (kills p) "SET FCV_ =" v "WHERE FCV_ =" (- v)))

(defun target (toks)
  "The alias token that TOKS (after an UPDATE's or DELETE's table) starts with, and the rest."
  (cond ((kw-p (car toks) "AS") (values (second toks) (cddr toks)))
        ((and (ident-p (car toks)) (not (kw-p (car toks) "SET" "WHERE")))
         (values (car toks) (cdr toks)))
        (t (values nil toks))))

(defun v-create (p toks)
  (when (tdef p) (error "Table/View '~A' already exists in Schema 'APP'." p))
  (multiple-value-bind (cols pk uniques checks) (parse-table toks)
    (setf (tdef p) (list cols pk uniques checks))
    (flet ((key (names) (format nil "UNIQUE (FCV_~{, ~A~})" (mapcar #'ident names)))
           (column (c)
             (let* ((def (cdr c)) (i (search "GENERATED ALWAYS" def)))
               (sql (ident (car c))
                    (if i (concatenate 'string (subseq def 0 i) "GENERATED BY DEFAULT" (subseq def (+ i 16))) def)
                    (and (member (car c) pk :test #'string=) (not (search "NOT NULL" def)) "NOT NULL")))))
      (list (sql "CREATE TABLE" (ident p) "("
                 (commas (append (mapcar #'column cols)
                                 '("FCV_ INTEGER NOT NULL" "FCR_ BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY")
                                 (mapcar #'key (all-keys (list cols pk uniques)))
                                 checks))
                 ")")
            (sql "CREATE TABLE" (kills p) "(FCR_ BIGINT NOT NULL, FCV_ INTEGER NOT NULL, PRIMARY KEY (FCR_, FCV_))")))))

(defun v-insert (toks p def v)
  (let* ((rest (nthcdr 3 toks))
         (cols (if (and (op-p (car rest) "(") (not (kw-p (cadr rest) "SELECT")))
                   (multiple-value-bind (in after) (group rest)
                     (setf rest after)
                     (mapcar (lambda (seg) (name-of (first seg))) (split-commas in)))
                   (mapcar #'car (first def))))
         (anc (cdr (chain v p)))
         (head (sql "INSERT INTO" (ident p) "(" (commas (mapcar #'ident (append cols '("FCV_")))) ")")))
    (if (kw-p (car rest) "VALUES")
        (let ((rows (mapcar (lambda (seg)
                              (mapcar (lambda (e) (views e v))
                                      (if (and (op-p (car seg) "(") (null (nth-value 1 (group seg))))
                                          (split-commas (group seg))
                                          (list seg))))
                            (split-commas (cdr rest)))))
          (append (and anc (insert-checks p def v cols rows))
                  (list (sql head "VALUES" (commas (mapcar (lambda (row) (list "(" (commas (append row (list v))) ")"))
                                                           rows))))))
        (cons (sql head "SELECT FCQ_.*," v "FROM (" (views rest v) ") FCQ_")
              (and anc (dup-checks p v (all-keys def)))))))

(defun insert-checks (p def v cols rows)
  "SQL failing when a key given in ROWS is the key of a row that V inherits."
  (let ((c (chain v p)))
    (loop for key in (all-keys def)
          for conds = (loop for row in rows
                            for es = (mapcar (lambda (k) (let ((i (position k cols :test #'string=)))
                                                           (and i (nth i row))))
                                             key)
                            unless (some (lambda (e) (or (null e) (and (null (cdr e)) (kw-p (car e) "DEFAULT" "NULL")))) es)
                              collect (list "(" (sep "AND" (mapcar (lambda (k e) (list (format nil "FCX_.~A = (" (ident k)) e ")"))
                                                                   key es))
                                            ")"))
          when conds
            collect (sql "INSERT INTO FCDB_ERROR_ SELECT 1 FROM" (ident p) "FCX_ WHERE"
                         (visible "FCX_" p (cdr c) c) "AND (" (sep "OR" conds) ")"))))

(defun v-update (toks p def v)
  (multiple-value-bind (alias rest) (target (cddr toks))
    (multiple-value-bind (set where) (split-at (cdr rest) "WHERE")
     (let ((x (cdr (or alias (second toks)))) (keys (all-keys def)) (anc (cdr (chain v p))))
      (append (and anc
                   (list (hide-inherited p v x where)
                         (sql "INSERT INTO" (ident p) "(" (commas (mapcar (lambda (c) (ident (car c))) (first def)))
                              ", FCV_) SELECT" (columns "FCX_" def) "," v "FROM" (ident p)
                              "FCX_ WHERE FCX_.FCR_ IN (SELECT FCR_ FROM" (kills p) "WHERE FCV_ =" (- v) ")")
                         (claim p v)))
              (list (sql "UPDATE" (ident p) "AS" x "SET" (views set v) (where-and x v where)))
              (and anc
                   (some (lambda (a) (and (ident-p (car a)) (member (name-of (car a)) (reduce #'append keys)
                                                                     :test #'string=)))
                         (split-commas set))
                   (dup-checks p v keys)))))))

(defun v-delete (toks p v)
  (multiple-value-bind (alias rest) (target (cdddr toks))
    (let ((x (cdr (or alias (third toks))))
          (where (nth-value 1 (split-at rest "WHERE")))
          (anc (cdr (chain v p))))
      (append (and anc (list (hide-inherited p v x where)))
              (list (sql "DELETE FROM" (ident p) "AS" x (where-and x v where)))
              (and anc (list (claim p v)))))))

(defun api-versioned-sql (sql version)
  "The statements Derby runs for physical statement SQL in VERSION."
  (let* ((toks (tokenize sql))
         (verb (and (eq (car (first toks)) :id) (name-of (first toks))))
         (target (cond ((equal verb "UPDATE") (second toks))
                       ((member verb '("INSERT" "DELETE") :test #'equal) (third toks))))
         (p (and (ident-p target) (name-of target)))
         (def (and p (tdef p))))
    (parent version)
    (cond ((and (equal verb "CREATE") (kw-p (second toks) "TABLE"))
           (v-create (name-of (third toks)) (cdddr toks)))
          ((and (equal verb "DROP") (kw-p (second toks) "TABLE"))
           (error "DROP TABLE of a physical table is not supported: ~A" sql))
          ((null def) (list (sql (views toks version))))
          (t (mark-writer version p)
             (cond ((equal verb "INSERT") (v-insert toks p def version))
                   ((equal verb "UPDATE") (v-update toks p def version))
                   (t (v-delete toks p version)))))))

;;; Versions

(defun api-clone-version (v)
  "Two new versions that see what V sees; V's names move to them."
  (parent v)
  (let ((c1 (new-version v)) (c2 (new-version v)) (names (gethash v *names*)))
    (when names
      (put *names* c1 (copy-names names))
      (put *names* c2 (copy-names names))
      (put *names* v nil))
    (list c1 c2)))

(defun api-delete-version (v)
  "Removes leaf V, and the ancestors left with no child; returns the SQL deleting their data."
  (when (and (known-p v) (null (children v)))
    (let ((gone (list v)))
      (loop for p = (parent v) then (parent p)
            while (and p (subsetp (children p) gone))
            do (push p gone))
      (put *names* v nil)
      (dolist (g gone) (remhash g (vtab)))
      (versions-changed)
      (loop for p in (loop for p being the hash-keys of (catalogue-tables (cat)) collect p)
            for ws = (intersection gone (writers p))
            when ws
              do (set-writers p (set-difference (writers p) ws))
              and collect (sql "DELETE FROM" (kills p) "WHERE FCV_ IN" (in-list ws))
              and collect (sql "DELETE FROM" (ident p) "WHERE FCV_ IN" (in-list ws))))))

(defun api-leaves ()
  (let ((parents (make-hash-table)))
    (maphash (lambda (v p) (declare (ignore v)) (setf (gethash p parents) t)) (vtab))
    (sort (loop for v being the hash-keys of (vtab) unless (gethash v parents) collect v) #'<)))

(defun api-rec-min-child (v)
  (loop for c = (and (known-p v) (first (children v)))
        while c do (setf v c))
  v)

(defun api-squash-versions ()
  "Takes out of the tree the inner versions that wrote nothing: no version sees otherwise."
  (let ((writers (loop for d being the hash-values of (catalogue-tables (cat)) append (fifth d))))
    (dolist (v (loop for v being the hash-keys of (vtab) unless (member v writers) collect v))
      (let ((kids (children v)))
        (when kids
          (dolist (c kids) (setf (gethash c (vtab)) (parent v)))
          (remhash v (vtab))
          (versions-changed))))))

(defun api-compress-chains ()
  "SQL folding each version that has one child into that child, which keeps its number."
  (loop for p in (sort (loop for v being the hash-keys of (vtab) collect v) #'<)
        for kids = (children p)
        when (and (known-p p) (= (length kids) 1))
          append (let ((c (first kids)))
                   (setf (gethash c (vtab)) (parent p))
                   (remhash p (vtab))
                   (versions-changed)
                   (loop for tab in (loop for tab being the hash-keys of (catalogue-tables (cat)) collect tab)
                         for k = (kills tab)
                         when (member p (writers tab))
                           do (set-writers tab (adjoin c (remove p (writers tab))))
                           and append (list (sql "DELETE FROM" (ident tab) "WHERE FCV_ =" p
                                             "AND FCR_ IN (SELECT FCR_ FROM" k "WHERE FCV_ =" c ")")
                                        (sql "DELETE FROM" k "WHERE FCV_ =" c "AND NOT EXISTS (SELECT 1 FROM"
                                             (ident tab) (format nil "FCX_ WHERE FCX_.FCR_ = ~A.FCR_)" k))
                                        (sql "UPDATE" (ident tab) "SET FCV_ =" c "WHERE FCV_ =" p)
                                        (sql "UPDATE" k "SET FCV_ =" c "WHERE FCV_ =" p))))))

(defun api-delete-catalogue-tables-except (physical-names)
  "DROP TABLE statements for the physical tables that no name in PHYSICAL-NAMES refers to."
  (loop for p in (loop for p being the hash-keys of (catalogue-tables (cat))
                       unless (member p physical-names :test #'string=) collect p)
        do (setf (tdef p) nil)
        collect (sql "DROP TABLE" (kills p))
        collect (sql "DROP TABLE" (ident p))))

;;; Export and import

(defparameter +numeric+
  '("SMALLINT" "INTEGER" "INT" "BIGINT" "DECIMAL" "DEC" "NUMERIC" "REAL" "DOUBLE" "FLOAT" "BOOLEAN"))

(defun api-export (v)
  "For each user table of V by name: (0 create-text) and (1 select ncols printer)."
  (loop for ((logical physical)) in (sort (loop for e being the hash-values of (or (gethash v *names*) (error "Version ~A has no tables." v))
                                                unless (member (caar e) '("TABS_" "COLS_") :test #'string=)
                                                  collect e)
                                          #'string< :key #'caar)
        for (cols pk uniques checks) = (tdef physical)
        for name = (ident logical)
        for numeric = (mapcar (lambda (c) (member (subseq (cdr c) 0 (position #\Space (cdr c))) +numeric+
                                                  :test #'string=))
                              cols)
        collect (list 0 (prin1-to-string
                         (format nil "CREATE TABLE ~A(~{~A~^,~})" name
                                 (append (mapcar (lambda (c) (format nil "~A ~A" (ident (car c)) (cdr c))) cols)
                                         (and pk (list (format nil "PRIMARY KEY (~{~A~^,~})" (mapcar #'ident pk))))
                                         (mapcar (lambda (u) (format nil "UNIQUE (~{~A~^,~})" (mapcar #'ident u)))
                                                 uniques)
                                         checks))))
        collect (list 1 (format nil "SELECT ~{~A~^, ~} FROM ~A ORDER BY ~{~A~^, ~}"
                                (mapcar (lambda (c) (ident (car c))) cols) name
                                (if pk (mapcar #'ident pk) (loop for i from 1 to (length cols) collect i)))
                      (length cols)
                      (let ((name name) (numeric numeric))
                        (lambda (row)
                          (prin1-to-string
                           (format nil "INSERT INTO ~A VALUES(~{~A~^,~})" name
                                   (mapcar (lambda (val num) (cond ((null val) "NULL") (num val) (t (quote-str val))))
                                           row numeric))))))))

(defun api-import (stream fn)
  "Calls FN with each string read from STREAM, up to NIL."
  (let ((*read-eval* nil))
    (loop for s = (read stream nil nil) while s do (funcall fn s))))
