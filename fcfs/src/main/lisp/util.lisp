;;;; util.lisp -- byte vectors, hex, UTF-8, big-endian integers.

(in-package #:fcfs)

(deftype octets () '(simple-array (unsigned-byte 8) (*)))

(defun make-octets (n)
  (make-array n :element-type '(unsigned-byte 8)))

(defun octets (vector)
  "VECTOR as a fresh simple (unsigned-byte 8) vector."
  (let ((result (make-octets (length vector))))
    (replace result vector)
    result))

(defun make-buffer ()
  (make-array 64 :element-type '(unsigned-byte 8) :adjustable t :fill-pointer 0))

(defun put-octets (bytes buffer)
  (let* ((start (fill-pointer buffer))
         (end (+ start (length bytes))))
    (when (< (array-dimension buffer 0) end)
      (setf buffer (adjust-array buffer (max end (* 2 (array-dimension buffer 0))))))
    (setf (fill-pointer buffer) end)
    (replace buffer bytes :start1 start)
    buffer))

(defun put-uint (n nbytes buffer)
  "Appends N as NBYTES big-endian bytes."
  (loop for shift from (* 8 (1- nbytes)) downto 0 by 8
        do (vector-push-extend (ldb (byte 8 shift) n) buffer))
  buffer)

(defun buffer-octets (buffer)
  (octets buffer))

(defun get-uint (bytes offset nbytes)
  "The big-endian integer of NBYTES bytes at OFFSET."
  (let ((n 0))
    (loop for i from offset below (+ offset nbytes)
          do (setf n (logior (ash n 8) (aref bytes i))))
    n))

(defun concat-octets (vectors)
  (let ((result (make-octets (reduce #'+ vectors :key #'length)))
        (start 0))
    (dolist (v vectors result)
      (replace result v :start1 start)
      (incf start (length v)))))

;;; Hex

(defun hex (bytes)
  "Lower-case hex string of BYTES."
  (let ((digits "0123456789abcdef")
        (result (make-string (* 2 (length bytes)))))
    (loop for b across bytes
          for i from 0 by 2
          do (setf (char result i) (char digits (ash b -4))
                   (char result (1+ i)) (char digits (logand b 15))))
    result))

(defun unhex (string)
  (let ((result (make-octets (floor (length string) 2))))
    (dotimes (i (length result) result)
      (setf (aref result i) (parse-integer string :start (* 2 i) :end (+ 2 (* 2 i)) :radix 16)))))

(defun hash-name-p (name)
  "Whether NAME is the hex name of a chunk."
  (and (= (length name) 64)
       (every (lambda (c) (digit-char-p c 16)) name)))

;;; UTF-8 (characters are UTF-16 code units on ABCL: surrogate pairs are joined and split)

(defun utf8-encode (string)
  (let ((buffer (make-buffer))
        (n (length string))
        (i 0))
    (loop while (< i n)
          do (let ((c (char-code (char string i))))
               (when (and (<= #xD800 c #xDBFF) (< (1+ i) n)
                          (<= #xDC00 (char-code (char string (1+ i))) #xDFFF))
                 (incf i)
                 (setf c (+ #x10000 (ash (- c #xD800) 10) (- (char-code (char string i)) #xDC00))))
               (cond ((< c #x80) (vector-push-extend c buffer))
                     ((< c #x800)
                      (vector-push-extend (logior #xC0 (ash c -6)) buffer)
                      (vector-push-extend (logior #x80 (ldb (byte 6 0) c)) buffer))
                     ((< c #x10000)
                      (vector-push-extend (logior #xE0 (ash c -12)) buffer)
                      (vector-push-extend (logior #x80 (ldb (byte 6 6) c)) buffer)
                      (vector-push-extend (logior #x80 (ldb (byte 6 0) c)) buffer))
                     (t
                      (vector-push-extend (logior #xF0 (ash c -18)) buffer)
                      (vector-push-extend (logior #x80 (ldb (byte 6 12) c)) buffer)
                      (vector-push-extend (logior #x80 (ldb (byte 6 6) c)) buffer)
                      (vector-push-extend (logior #x80 (ldb (byte 6 0) c)) buffer)))
               (incf i)))
    (buffer-octets buffer)))

(defun utf8-decode (bytes &key (start 0) (end (length bytes)))
  "Malformed bytes decode as U+FFFD."
  (let ((out (make-array (- end start) :element-type 'character :fill-pointer 0))
        (i start))
    (flet ((cont (k) (let ((j (+ i k)))
                       (if (and (< j end) (= (logand (aref bytes j) #xC0) #x80))
                           (logand (aref bytes j) #x3F)
                           nil))))
      (loop while (< i end)
            do (let* ((b (aref bytes i))
                      (n (cond ((< b #x80) 0) ((= (logand b #xE0) #xC0) 1)
                               ((= (logand b #xF0) #xE0) 2) ((= (logand b #xF8) #xF0) 3)
                               (t nil)))
                      (c (and n (let ((c (logand b (aref #(#x7F #x1F #x0F #x07) n))))
                                  (loop for k from 1 to n
                                        for x = (cont k)
                                        do (if x (setf c (logior (ash c 6) x)) (return nil))
                                        finally (return c))))))
                 (cond ((null c) (vector-push-extend (code-char #xFFFD) out) (incf i))
                       ((< c #x10000) (vector-push-extend (code-char c) out) (incf i (1+ n)))
                       (t (let ((d (- c #x10000)))
                            (vector-push-extend (code-char (+ #xD800 (ash d -10))) out)
                            (vector-push-extend (code-char (+ #xDC00 (logand d #x3FF))) out))
                          (incf i (1+ n)))))))
    (coerce out 'simple-string)))

;;; Java byte arrays

(defun java-bytes (octets)
  (java:jnew-array-from-array "byte" octets))

(defun lisp-bytes (java-byte-array)
  (java:jnew "org.armedbear.lisp.BasicVector_UnsignedByte8" java-byte-array))

;;; Streams

(defun read-fully (stream buffer)
  "Fills BUFFER from STREAM; an error when the stream ends first."
  (let ((n (read-sequence buffer stream)))
    (unless (= n (length buffer))
      (error "unexpected end of stream: ~D of ~D bytes" n (length buffer)))
    buffer))

(defun read-uint (stream nbytes)
  (get-uint (read-fully stream (make-octets nbytes)) 0 nbytes))

(defun write-uint (n nbytes stream)
  (write-sequence (buffer-octets (put-uint n nbytes (make-buffer))) stream))
