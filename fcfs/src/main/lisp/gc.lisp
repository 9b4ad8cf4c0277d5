;;;; gc.lisp -- the collector (mark and sweep while it holds the GC lock alone), its daemon,
;;;; and making or stopping a store.

(in-package #:fcfs)

(defun live-chunks ()
  "hex -> T for every chunk that something needs: reachable from the root, or held or
reachable by an unfinished deserialization, or being written by Java."
  (let ((live (make-hash-table :test 'equal)))
    (walk-chunks (constantly nil) (rootdir-name) :seen live)
    (bt:with-lock-held (*deserializations-lock*)
      (dolist (desc *deserializations*)
        (when (deserialization-root desc)
          (walk-chunks (constantly nil) (deserialization-root desc) :seen live)))
      (dolist (desc *deserializations*)
        (loop for hex being the hash-keys of (deserialization-held desc)
              do (setf (gethash hex live) t))))
    (bt:with-lock-held (*outstanding-lock*)
      (loop for hex being the hash-keys of *outstanding*
            do (setf (gethash hex live) t)))
    live))

(defun collect-garbage ()
  "Deletes the chunk files that nothing needs (and leftover temporary ones).  Returns how
many files it deleted."
  (with-gc-exclusive
    ;; The root stored for the next run becomes the current one, so it is what is kept.
    (funcall 'fcfs-sync)
    (let ((live (if (rootdir-name) (live-chunks) (return-from collect-garbage 0)))
          (deleted 0))
      (loop for name across (java:jcall "list" (java:jnew "java.io.File"
                                                          (native-namestring *chunks-dir*)))
            do (when (if (hash-name-p name)
                         (not (gethash name live))
                         (search "-tmp" name))
                 (when (java:jcall "delete" (java:jnew "java.io.File"
                                                       (native-namestring (chunk-path name))))
                   (incf deleted))))
      deleted)))

;;; The daemon

(defvar *gc-thread* nil)
(defvar *gc-stop* nil)
(defvar *gc-daemon-lock* (bt:make-lock "fcfs collector daemon"))
(defvar *gc-daemon-wakeup* (bt:make-condition-variable))

(defun gc-daemon-wait (seconds)
  "Waits SECONDS or until the daemon is stopped; true when stopped."
  (let ((deadline (+ (get-internal-real-time) (* seconds internal-time-units-per-second))))
    (bt:with-lock-held (*gc-daemon-lock*)
      (loop (let ((left (- deadline (get-internal-real-time))))
              (when (or *gc-stop* (<= left 0))
                (return *gc-stop*))
              (bt:condition-wait *gc-daemon-wakeup* *gc-daemon-lock*
                                 :timeout (/ left internal-time-units-per-second)))))))

(defun start-gc-daemon (seconds)
  "Collects every SECONDS seconds in a (daemon) thread until STOPFS."
  (stop-gc-daemon)
  (setf *gc-stop* nil
        *gc-thread* (bt:make-thread
                     (lambda ()
                       (loop until (gc-daemon-wait seconds)
                             do (handler-case (collect-garbage)
                                  (error (e)
                                    (format *error-output* "~&fcfs collector: ~A~%" e)))))
                     :name "fcfs collector"))
  t)

(defun stop-gc-daemon ()
  (let ((thread *gc-thread*))
    (when thread
      (bt:with-lock-held (*gc-daemon-lock*)
        (setf *gc-stop* t)
        (bt:condition-notify *gc-daemon-wakeup*))
      (unless (eq thread (bt:current-thread))
        (bt:join-thread thread))
      (setf *gc-thread* nil))))

(defun stopfs ()
  "Stops the store's background threads."
  (stop-gc-daemon)
  nil)

(defun mkfcfs (&optional physical-dir)
  "A new empty store, in PHYSICAL-DIR (its chunks in chunks/ there) or in the current folder."
  (when physical-dir
    (set-chunks-dir (merge-pathnames "chunks/" (cl-fad:pathname-as-directory
                                                 (merge-pathnames physical-dir)))))
  (with-tree-lock
    (set-root (store-dir '()))))
