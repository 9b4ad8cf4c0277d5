;;;; package.lisp -- package FCDB: the names that the Java side (fcdb.FCDB and friends) calls.
(defpackage #:fcdb
  (:use #:common-lisp)
  (:export #:*cat* #:*names* #:*undo-log* #:*error-table-def* #:*return-via-db*
           #:make-catalogue #:initial-names #:gen-uniq-name #:in-memory-physical-def
           #:nm-init #:nm-commit #:nm-rollback
           #:api-phys-transform #:api-versioned-sql #:api-clone-version #:api-delete-version
           #:api-rec-min-child #:api-leaves #:api-compress-chains #:api-squash-versions
           #:api-delete-catalogue-tables-except #:api-get-catalogue-tables
           #:api-get-catalogue-versions #:api-set-catalogue2 #:api-catalogue-dirty-p
           #:api-catalogue-tables-dirty-p #:api-catalogue-versions-dirty-p
           #:api-mark-catalogue-clean #:api-export #:api-import))
