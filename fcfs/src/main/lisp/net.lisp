;;;; net.lisp -- the fcfs network.
;;;;
;;;; A request frame: the byte 1, the length of the hashes (4 bytes, big-endian), the hashes.
;;;; It is answered with a batch (transfer.lisp) of the requested chunks that are stored here;
;;;; those that are not are left out, so a client asking for them gets none and signals an
;;;; error.  The byte 0 ends a conversation (NET-RECEIVE sends it when it has the entity).
;;;; The fetching side asks only for what it lacks, until the entity is complete.

(in-package #:fcfs)

;;; Serving

(defmacro with-peer (&body body)
  "A failing connection (such as an early end) signals an error that Java can report."
  `(handler-case (progn ,@body)
     (stream-error (e) (error "the connection to the peer failed (~A)" (type-of e)))))

(defun read-len (stream)
  (read-uint stream 4))

(defun read-hashes (stream)
  (let ((len (read-len stream)))
    (unless (and (zerop (mod len +hash-size+)) (<= len (* +hash-size+ 1000000)))
      (error "bad request length ~D" len))
    (split-hashes (read-fully stream (make-octets len)) 0)))

(defun handle-get-hashes (hashes stream)
  (with-gc-shared
    (serialize-chunks (remove-if-not #'chunk-available-p hashes) stream)))

(defun serve-requests (stream)
  "Answers request frames until the end frame (then T) or the end of STREAM (then NIL)."
  (loop (case (read-byte stream nil nil)
          ((nil) (return nil))
          (0 (return t))
          (1 (handle-get-hashes (read-hashes stream) stream))
          (t (error "bad request frame")))))

(defvar *server* nil "The listening socket.")
(defvar *clients* '() "Sockets of the clients being served.")
(defvar *server-lock* (bt:make-lock "fcfs server"))

(defun srv-handler (socket)
  "Serves one client until it leaves; an error ends its connection only."
  (unwind-protect
       (handler-case (serve-requests (usocket:socket-stream socket))
         (error (e)
           (when (member socket *clients*) ; not closed by STOP-SERVER
             (format *error-output* "~&fcfs server: client dropped: ~A~%" e))))
    (bt:with-lock-held (*server-lock*)
      (setf *clients* (remove socket *clients*)))
    (ignore-errors (usocket:socket-close socket))))

(defun accept-loop (listener)
  (loop (let ((socket (handler-case (usocket:socket-accept listener)
                        (error () (return))))) ; closed by STOP-SERVER
          (bt:with-lock-held (*server-lock*)
            (unless (eq *server* listener) ; stopped meanwhile
              (usocket:socket-close socket)
              (return))
            (push socket *clients*))
          (bt:make-thread (lambda () (srv-handler socket)) :name "fcfs client"))))

(defun start-server (host port)
  "Serves the chunks of this store on HOST and PORT until STOP-SERVER."
  (stop-server)
  (let ((listener (usocket:socket-listen host port :reuse-address t
                                                   :element-type '(unsigned-byte 8))))
    (setf *server* listener)
    (bt:make-thread (lambda () (accept-loop listener)) :name "fcfs server")
    nil))

(defun stop-server ()
  "Closes the listening socket and the clients' connections."
  (bt:with-lock-held (*server-lock*)
    (dolist (s (if *server* (cons *server* *clients*) *clients*))
      (ignore-errors (usocket:socket-close s)))
    (setf *server* nil *clients* '()))
  nil)

;;; Fetching

(defun request (hashes stream)
  (write-byte 1 stream)
  (write-uint (* +hash-size+ (length hashes)) 4 stream)
  (dolist (h hashes) (write-sequence h stream))
  (finish-output stream))

(defun unheld-chunks (desc)
  "All chunks of the entity not received by DESC (stored here or not)."
  (let ((missing '()))
    (walk-chunks (lambda (h kind bytes size)
                   (declare (ignore kind bytes size))
                   (unless (gethash (hex h) (deserialization-held desc))
                     (push h missing)))
                 (deserialization-root desc))
    (nreverse missing)))

(defun fetch (root dir name stream remainder)
  "Asks the peer on STREAM for the chunks (REMAINDER desc) until none is missing; then the
entity ROOT becomes dir/name."
  (let ((desc (make-deserialization :dir dir :root (octets root)))
        (path (append dir (list name))))
    (bt:with-lock-held (*deserializations-lock*)
      (push desc *deserializations*))
    (with-peer
      (unwind-protect
           (loop (let ((missing (with-gc-shared
                                  (or (funcall remainder desc)
                                      (progn (link (deserialization-root desc) path) nil)))))
                   (unless missing (return))
                   (request missing stream)
                   (unless (deserialize-chunks desc stream)
                     (error "the peer has none of the ~D chunks asked for, e.g. ~A"
                            (length missing) (hex (first missing))))))
        (finish-deserialization desc nil)))))

(defvar *connection* nil)
(defvar *connection-lock* (bt:make-recursive-lock "fcfs connection"))

(defun connect (host port)
  (disconnect)
  (setf *connection* (usocket:socket-connect host port :element-type '(unsigned-byte 8)))
  nil)

(defun disconnect ()
  (when *connection*
    (ignore-errors (usocket:socket-close *connection*))
    (setf *connection* nil))
  nil)

(defun call-connected (fn)
  (bt:with-recursive-lock-held (*connection-lock*)
    (funcall fn (usocket:socket-stream (or *connection* (error "not connected"))))))

(defun tree-get-hashes (hashes dir)
  "Fetches each entity into dir/0, dir/1 ..., asking only for chunks not stored here."
  (call-connected (lambda (stream)
                    (loop for h in hashes
                          for i from 0
                          do (fetch h dir (princ-to-string i) stream #'compute-remainder))))
  nil)

(defun tree-get-full-hash (hash dir)
  "Fetches every chunk of the entity HASH again; it becomes dir/0."
  (call-connected (lambda (stream) (fetch hash dir "0" stream #'unheld-chunks)))
  nil)

;;; One entity over a two-way stream

(defun net-send (path stream)
  "Sends the entity at PATH: its hash, then answers requests until the receiver has it."
  (let ((hash (with-gc-shared (lookup-or-error path))))
    (with-peer
      (write-uint (length hash) 4 stream)
      (write-sequence hash stream)
      (finish-output stream)
      (unless (serve-requests stream)
        (error "the receiver closed the connection early")))
    nil))

(defun net-receive (dir name stream)
  "Receives the entity that NET-SEND sends as dir/name."
  (with-peer
    (unless (= (read-uint stream 4) +hash-size+)
      (error "bad entity hash length"))
    (fetch (read-fully stream (make-octets +hash-size+)) dir name stream #'compute-remainder)
    (write-byte 0 stream)
    (finish-output stream))
  nil)
