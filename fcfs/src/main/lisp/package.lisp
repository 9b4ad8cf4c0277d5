;;;; package.lisp -- the FCFS package.  Java finds its functions with findExternalSymbol, so
;;;; every name the Java side calls (or replaces) is exported here.

(defpackage #:fcfs
  (:use #:common-lisp)
  (:export
   ;; paths
   #:resolve-path #:print-path
   ;; operations
   #:ls #:mkdir #:rm #:cp #:cp-h #:fc-namei #:fc-namei-hex #:slurp-s #:dump-s
   #:size-dedup #:load-header #:header-type #:header-depth #:header-metadata-size
   #:header-entity+metadata-size #:header-tree-size #:file #:dir
   #:open/output #:open/io #:fc-file-length
   #:call/io/meta-vars #:add-val #:get-vals #:remove-first-val #:set-vals
   #:import-rec #:export-rec #:merkle-path #:call/chunks
   #:acquire-gc-shared #:release-gc-shared #:mkfcfs #:*volume-dir* #:stopfs
   ;; moving entities between stores
   #:serialize-chunks #:serialize-entity-h #:deserialize-entity #:begin-deserialization
   #:deserialize-chunks #:compute-remainder #:finish-deserialization
   #:deserialization-protocol
   ;; network (defined by the fcfs-net system)
   #:start-server #:stop-server #:connect #:disconnect #:tree-get-hashes
   #:tree-get-full-hash #:net-send #:net-receive
   ;; hooks that Java replaces
   #:hash #:file-to-chunks #:export-entity-file-h #:save-root-hash #:rootdir-name-real
   #:fcfs-sync #:os-sync #:os-sync-dir
   ;; called by Java
   #:chunk-path-name-h #:chunk-path-name-h2 #:chunk-path-name-h3
   #:note-outstanding-java-write #:remove-outstanding-java-write #:pending-write
   #:write-chunk-data #:call-with-leaf-hashes #:call-w-gc-state-shared
   #:call-w-gc-evacuate-shared #:gc-state-normal-p #:gc-evacuating #:gc-await-evac-end
   #:init-gc-state #:start-gc-daemon #:rootdir-name #:sync-bg-write #:set-chunks-dir
   #:ensure-default-file-system #:*chunk-size*
   ;; beyond the contract: one collection, now
   #:collect-garbage))
