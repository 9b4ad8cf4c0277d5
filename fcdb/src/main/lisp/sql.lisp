;;;; sql.lisp -- Derby SQL as tokens: tokenizer, identifiers, and the table references of a statement.
(in-package #:fcdb)

;;; A token is (KIND . TEXT): KIND is :ID (word), :QID ("quoted" identifier), :STR ('string'),
;;; :NUM or :OP; TEXT is exactly what the statement holds, so literals pass through untouched.

(defun tokenize (s)
  (let ((i 0) (n (length s)) (toks '()))
    (labels ((at (j) (if (< j n) (char s j) #\Nul))
             (span (j pred) (loop while (and (< j n) (funcall pred (char s j))) do (incf j)) j)
             (quoted (q start)
               (loop with j = (1+ start)
                     do (cond ((>= j n) (error "Unterminated ~A in: ~A" q s))
                              ((char/= (char s j) q) (incf j))
                              ((char= (at (1+ j)) q) (incf j 2))
                              (t (return (1+ j))))))
             (word-char-p (c) (or (alphanumericp c) (char= c #\_))))
      (loop
        (setf i (span i (lambda (c) (char<= c #\Space))))
        (when (>= i n) (return (nreverse toks)))
        (let* ((c (char s i)) (c2 (at (1+ i))) (kind nil)
               (end (cond ((and (char= c #\-) (char= c2 #\-))
                           (or (position #\Newline s :start i) n))
                          ((and (char= c #\/) (char= c2 #\*))
                           (let ((e (search "*/" s :start2 (+ i 2))))
                             (if e (+ e 2) (error "Unterminated comment in: ~A" s))))
                          ((char= c #\') (setf kind :str) (quoted #\' i))
                          ((and (char-equal c #\x) (char= c2 #\')) (setf kind :str) (quoted #\' (1+ i)))
                          ((char= c #\") (setf kind :qid) (quoted #\" i))
                          ((alpha-char-p c) (setf kind :id) (span i #'word-char-p))
                          ((or (digit-char-p c) (and (char= c #\.) (digit-char-p c2)))
                           (setf kind :num)
                           (let ((j (span i #'digit-char-p)))
                             (when (char= (at j) #\.) (setf j (span (1+ j) #'digit-char-p)))
                             (when (and (char-equal (at j) #\e)
                                        (or (digit-char-p (at (1+ j)))
                                            (and (find (at (1+ j)) "+-") (digit-char-p (at (+ j 2))))))
                               (setf j (span (+ j 2) #'digit-char-p)))
                             j))
                          (t (setf kind :op)
                             (if (member (subseq s i (min n (+ i 2))) '("<=" ">=" "<>" "!=" "||")
                                         :test #'string=)
                                 (+ i 2)
                                 (1+ i))))))
          (when kind (push (cons kind (subseq s i end)) toks))
          (setf i end))))))

(defun token-p (x) (and (consp x) (keywordp (car x)) (stringp (cdr x))))
(defun kw-p (tok &rest words)
  (and (eq (car tok) :id) (member (cdr tok) words :test #'string-equal)))
(defun op-p (tok text) (and (eq (car tok) :op) (string= (cdr tok) text)))
(defun ident-p (tok) (member (car tok) '(:id :qid)))

(defun name-of (tok)
  "The name Derby gives identifier TOK: a word upcased, a quoted one as written."
  (let ((s (cdr tok)))
    (ecase (car tok)
      (:id (string-upcase s))
      (:qid (with-output-to-string (o)
              (loop with i = 1 while (< i (1- (length s)))
                    do (write-char (char s i) o)
                       (incf i (if (char= (char s i) #\") 2 1))))))))

(defun ident (name)
  "SQL text naming NAME: plain when Derby would read it back as NAME, else quoted."
  (if (and (plusp (length name)) (alpha-char-p (char name 0))
           (every (lambda (c) (or (upper-case-p c) (digit-char-p c) (char= c #\_))) name))
      name
      (with-output-to-string (o)
        (write-char #\" o)
        (loop for c across name do (write-char c o) (when (char= c #\") (write-char c o)))
        (write-char #\" o))))

(defun quote-str (s)
  "S as a SQL string literal."
  (with-output-to-string (o)
    (write-char #\' o)
    (loop for c across s do (write-char c o) (when (char= c #\') (write-char c o)))
    (write-char #\' o)))

(defun sql (&rest parts)
  "PARTS (strings, numbers, tokens, lists of these; NIL skipped) joined by single spaces."
  (let ((out (make-string-output-stream)) (first t))
    (labels ((walk (x)
               (cond ((null x))
                     ((token-p x) (walk (cdr x)))
                     ((consp x) (mapc #'walk x))
                     (t (unless first (write-char #\Space out))
                        (setf first nil)
                        (princ x out)))))
      (walk parts))
    (get-output-stream-string out)))

(defun up (toks)
  "TOKS with words upcased (keywords, type names), other tokens as they are."
  (mapcar (lambda (tok) (if (eq (car tok) :id) (string-upcase (cdr tok)) tok)) toks))

(defun commas (items)
  (loop for (x . more) on items collect x when more collect ","))

(defun group (toks)
  "The tokens inside the parenthesized group that TOKS starts with, and the tokens after it."
  (loop with depth = 0
        for rest on toks
        for tok = (car rest)
        do (cond ((op-p tok "(") (incf depth))
                 ((and (op-p tok ")") (zerop (decf depth)))
                  (return (values (subseq toks 1 (- (length toks) (length rest))) (cdr rest)))))
        finally (error "Unbalanced parentheses in: ~A" (sql toks))))

(defun split-top (toks pred)
  "TOKS split at the tokens of nesting depth 0 that satisfy PRED: a list of segments; with
the second value, the separators."
  (let ((depth 0) (segs '()) (seps '()) (cur '()))
    (dolist (tok toks)
      (cond ((and (zerop depth) (funcall pred tok))
             (push (nreverse cur) segs) (push tok seps) (setf cur '()))
            (t (cond ((op-p tok "(") (incf depth)) ((op-p tok ")") (decf depth)))
               (push tok cur))))
    (values (nreverse (cons (nreverse cur) segs)) (nreverse seps))))

(defun split-commas (toks) (split-top toks (lambda (tok) (op-p tok ","))))

(defun split-at (toks word)
  "The tokens before the first depth-0 keyword WORD, and those after it (NIL if none)."
  (let ((segs (split-top toks (lambda (tok) (kw-p tok word)))))
    (values (first segs)
            (and (cdr segs) (nthcdr (1+ (length (first segs))) toks))
            (and (cdr segs) t))))

(defparameter +from-end+
  '("WHERE" "GROUP" "HAVING" "ORDER" "UNION" "EXCEPT" "INTERSECT" "FETCH" "OFFSET" "FOR" "SET"
    "VALUES" "SELECT" "WITH"))
(defparameter +not-alias+
  (append '("JOIN" "INNER" "LEFT" "RIGHT" "FULL" "CROSS" "NATURAL" "ON" "USING") +from-end+))

(defun map-refs (toks fn)
  "TOKS with each table reference NAME [[AS] ALIAS] replaced by (FN NAME-TOKEN ALIAS-TOKEN KIND):
KIND is :FROM (a FROM list or a JOIN), :INTO (INSERT) or :UPDATE (the target of UPDATE).
References with a schema are left as they are."
  (let ((out '()) (from (list nil)) (expect nil))
    (when (kw-p (car toks) "UPDATE")
      (push (pop toks) out)
      (setf expect :update))
    (loop while toks
          do (let ((tok (pop toks)))
               (cond ((and expect (ident-p tok) (not (op-p (car toks) "."))
                           (not (kw-p tok "VALUES" "TABLE")))
                      (let ((alias (cond ((kw-p (car toks) "AS") (pop toks) (pop toks))
                                         ((and (ident-p (car toks))
                                               (not (apply #'kw-p (car toks) +not-alias+)))
                                          (pop toks)))))
                        (push (funcall fn tok alias expect) out)
                        (setf expect nil)))
                     (t
                      (push tok out)
                      ;; A parenthesis pushes T (a join in a FROM list), NIL (a query) or
                      ;; :PAREN (an expression, such as TRIM(LEADING c FROM col): its FROM is
                      ;; no table's).
                      (cond ((op-p tok "(")
                             (push (cond ((kw-p (car toks) "SELECT") nil)
                                         ((eq expect :from) t)
                                         (t :paren))
                                   from)
                             (unless (eq (car from) t) (setf expect nil)))
                            ((op-p tok ")") (when (cdr from) (pop from)) (setf expect nil))
                            ((eq (car from) :paren))
                            ((kw-p tok "FROM") (setf (car from) t expect :from))
                            ((kw-p tok "INTO") (setf expect :into))
                            ((and (car from) (or (kw-p tok "JOIN") (op-p tok ",")))
                             (setf expect :from))
                            ((apply #'kw-p tok +from-end+) (setf (car from) nil expect nil))
                            (t (setf expect nil)))))))
    (nreverse out)))
